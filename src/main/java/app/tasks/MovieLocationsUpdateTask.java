/*
 * Movie locations update task with a fixed name and no behavior here.
 */
package app.tasks;

public final class MovieLocationsUpdateTask extends AppTask {

	public MovieLocationsUpdateTask() {
		super("Movie Locations Update", 5);
	}

}
