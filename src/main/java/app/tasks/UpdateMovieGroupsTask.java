package app.tasks;

/**
 * Movie group update task with a fixed name and no behavior here.
 */
public final class UpdateMovieGroupsTask extends AppTask {

	public UpdateMovieGroupsTask() {
		super("Update movie groups", 4);
	}

}
