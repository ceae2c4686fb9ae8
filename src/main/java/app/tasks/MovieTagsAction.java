/*
 * Reports the result of a movie tag change. On success it picks the snackbar text from the removed
 * and added flags or from the tag string. When updateSource is set, it also queues a recordings
 * refresh for the source's directory and announces the new tags. On failure it shows a fixed
 * dialog that does not include the error text.
 */
package app.tasks;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;

import de.zenrotec.dreamepg.premium.R;

import java.text.MessageFormat;

public final class MovieTagsAction extends AppTask {

    public String source;
    public final String title;
    public String tags;
    public final boolean added;
    public final boolean removed;
    public final boolean updateSource;
    public final boolean showToast;

    public MovieTagsAction(String name, String source, String title, String tags, boolean updateSource, boolean showToast, boolean added, boolean removed) {
        super(name, 4);
        this.source = source;
        this.tags = tags;
        this.added = added;
        this.removed = removed;
        this.updateSource = updateSource;
        this.showToast = showToast;
        this.title = title;
    }

    @Override
    public void execute(final Activity activity) {
        if (succeeded) {

            String message = "";

            // removed takes precedence over added. With neither flag set, a null or blank tag
            // string, such as "  " after trim, gives the all-removed message; otherwise the
            // message quotes the tags.
            if (removed) {
                message = MessageFormat.format(activity.getString(R.string.movie_tags_toast_removed), this.tags);
            } else if (added) {
                message = MessageFormat.format(activity.getString(R.string.movie_tags_toast_added), this.tags);
            } else {
                if (tags == null || tags.trim().length() == 0) {
                    message = activity.getString(R.string.movie_tags_removed_toast);
                } else {
                    message = MessageFormat.format(activity.getString(R.string.movie_tags_toast), this.tags);
                }
            }

            showSnackbar(activity, message, !showToast ? 1 : 0);

            if (updateSource) {

                // Keeps everything up to and including the last slash, so "/media/hdd/movie/a.ts"
                // gives "/media/hdd/movie/". With no slash, lastIndexOf returns -1 and the result
                // is empty; a null source throws.
                String sourceDir = source.substring(0, source.lastIndexOf("/") + 1);

                TaskManager.getInstance(activity).addTask(new RecordingsTask(4, "Movie update source", sourceDir, false));
                EpgController.getOrCreateInstance(activity).runTask(tags, "MOVIE_TAGS_CHANGED");
            }
        } else {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, EpgController.getOrCreateInstance(activity).getDialogTheme());

            alertDialogBuilder.setTitle(R.string.movie_tags_failed_title);
            alertDialogBuilder.setMessage(activity.getString(R.string.movie_tags_failed));

            alertDialogBuilder.setPositiveButton(activity.getString(R.string.close), null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public String getTags() {
        return tags;
    }

    public boolean isAdded() {
        return added;
    }

    public boolean isRemoved() {
        return removed;
    }

}
