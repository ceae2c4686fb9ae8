/*
 * Reacts to moving a recording file. On success it updates the stored location from sourcePath to
 * targetDir, refreshes both places and publishes the moved movie. On failure it announces the
 * move, clears the stored pid for dbKey, signals a deletion and queues a MoveMovieTask.
 */
package app.tasks;

import android.app.Activity;

import app.core.EpgController;
import app.model2.EpgEvent;
import de.zenrotec.dreamepg.premium.R;

public final class SshMoveFileTask extends AppTask {
    public final String targetDir;
    public final String sourcePath;
    public final String dbKey;
    public final String fileName;
    public final Long movieId;
    public final EpgEvent movie;

    public SshMoveFileTask(String name, int taskType, final String sourcePath, final String targetDir, final String fileName, Long movieId, final String moveDbKey, EpgEvent movie) {
        super(name, taskType);
        this.sourcePath = sourcePath;
        this.targetDir = targetDir;
        this.fileName = fileName;
        this.movieId = movieId;
        this.dbKey = moveDbKey;
        this.movie = movie;
    }

    @Override
    public final void execute(final Activity activity) {
        // Every step sits inside one catch-all, so any exception, for example from a null movie,
        // stops the remaining steps without a message.
        try {
            if (this.succeeded) {
                final String msgInfo = activity.getString(R.string.movie_moved_successfully) + ": " + this.movie.getTitle();
                showToast(activity, msgInfo, -1);
                // Source directory with its trailing slash, for example "/hdd/a/x.ts" gives
                // "/hdd/a/".
                final String subStr1 = this.sourcePath.substring(0, this.sourcePath.lastIndexOf("/") + 1);

                final String newPathName = EpgController.getOrCreateInstance(activity).database.moveMovieFile(this.sourcePath, this.targetDir);

                EpgController.getOrCreateInstance(activity).runTask(subStr1, "MOVIE_LOCATION_CURSOR_REFRESH");
                EpgController.getOrCreateInstance(activity).runTask(this.targetDir, "MOVIE_LOCATION_CURSOR_REFRESH");

                // The movie is updated in place, as in MoveMovieTask, before it is published.
                this.movie.serviceName = newPathName;
                EpgController.getOrCreateInstance(activity).runTask(this.movie, "MOVIE_FILE_MOVED");
            } else {
                final String msgMoveInfo = activity.getString(R.string.move_file) + " " + this.fileName;
                EpgController.getOrCreateInstance(activity).runTask(msgMoveInfo, "DATA_UPDATE_MOVE_FILE");
                // clearMoviePid is keyed by dbKey, not by movieId.
                EpgController.getOrCreateInstance(activity).database.clearMoviePid(this.dbKey);
                EpgController.getOrCreateInstance(activity).runTask(null, "MOVIE_DELETED");
                showToast(activity, activity.getString(R.string.move_file_background) + " " + this.fileName, -1);
                // targetDir goes into MoveMovieTask's fileName slot, which that task uses as the
                // destination.
                TaskManager.getInstance(activity).addTask(new MoveMovieTask("SSH move file " + this.sourcePath, this.sourcePath, this.targetDir, this.movieId, this.movie));
            }
        } catch (Exception ignored) {
        }
    }

    public final String getTargetDir() {
        return this.targetDir;
    }

    public final String getSourcePath() {
        return this.sourcePath;
    }
}
