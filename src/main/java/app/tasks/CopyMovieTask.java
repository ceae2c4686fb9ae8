/*
 * Reacts to copying a recording. On success it confirms with a toast and queues two recordings
 * refreshes, one for the source directory and one for fileName. On failure it shows a fixed error
 * dialog. movieId and movie are only carried for readers through the getters.
 */
package app.tasks;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import app.model2.EpgEvent;
import de.zenrotec.dreamepg.premium.R;

public final class CopyMovieTask extends AppTask {
    public final String path;
    public final String fileName;
    public final Long movieId;
    public final EpgEvent movie;

    public CopyMovieTask(String name, final String path, final String fileName, Long movieId, EpgEvent movie) {
        super(name, 6);
        this.path = path;
        this.fileName = fileName;
        this.movieId = movieId;
        this.movie = movie;
    }

    @Override
    public final void execute(final Activity activity) {
        if (this.succeeded) {
            showToast(activity, activity.getString(R.string.movie_copied_successfully), -1);
            // The directory part keeps its trailing slash: "/hdd/movie/a.ts" gives "/hdd/movie/".
            // A path without any slash gives "", because lastIndexOf returns -1 and the end
            // becomes 0.
            final String subStr1 = path.substring(0, path.lastIndexOf("/") + 1);
            // Each refresh task's name embeds its directory or fileName, so the two queued tasks
            // get different names.
            TaskManager.getInstance(activity).addTask(new RecordingsTask(4, "Movie update" + subStr1, subStr1, false));
            TaskManager.getInstance(activity).addTask(new RecordingsTask(4, "Movie update" + fileName, fileName, false));
        } else {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, EpgController.getOrCreateInstance(activity).getDarkDialog());
            alertDialog.setTitle(R.string.movie_copy_failed);
            alertDialog.setMessage(R.string.movie_copy_failed_msg);
            alertDialog.setPositiveButton(R.string.close, null);
            final AlertDialog alert = alertDialog.create();
            try {
                alert.show();
            } catch (Exception ignore) {

            }
        }
    }

    public final String getFileName() {
        return this.fileName;
    }

    public final EpgEvent getMovie() {
        return this.movie;
    }

    public final Long getMovieId() {
        return this.movieId;
    }

    public final String getPath() {
        return this.path;
    }
}
