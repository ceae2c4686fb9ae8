/*
 * Folder picker that queues SSH file-move tasks once a target location is selected in the tree.
 * Callers either set a list of movies, which takes precedence, or set a single movie together with
 * its source dir, id, name and target dir through the setters. selectLocation then adds one
 * SshMoveFileTask per movie to the TaskManager instance, each moving to the chosen path.
 */
package app.dialogs;

import java.util.ArrayList;
import java.util.List;

import app.model2.EpgEvent;
import app.tasks.SshMoveFileTask;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.treeview.IconTreeItemHolderDialog;

public final class MoveMovieDialog extends RecordingPathDialog2 {

    public List<EpgEvent> movies;
    public EpgEvent movie;
    public String sourceDir;
    public Long sourceId;
    public String sourceName;
    public String targetDir;

    @Override
    public void selectLocation(IconTreeItemHolderDialog.IconTreeItemDialog target) {
        String destinationPath = target.path;

        // In list mode each entry supplies its own service name, title, event id and subtitle, and
        // the single-movie fields are ignored even if they are set.
        if (movies != null) {
            for (EpgEvent entry : movies) {
                TaskManager.getInstance(resolveActivity()).addTask(
                        new SshMoveFileTask(
                                "Move file " + entry.serviceName,
                                5,
                                entry.serviceName,
                                destinationPath,
                                entry.getTitle(),
                                entry.eventId,
                                entry.subtitle,
                                entry
                        )
                );
            }
        } else if (movie != null) {
            // Single-movie mode takes the source dir, target dir, id and name from the separately
            // set fields rather than from the movie, so those setters must be called before a
            // location is selected.
            TaskManager.getInstance(resolveActivity()).addTask(
                    new SshMoveFileTask(
                            "Move file " + movie.serviceName,
                            5,
                            sourceDir,
                            destinationPath,
                            targetDir,
                            sourceId,
                            sourceName,
                            movie
                    )
            );
        }
    }

    /**
     * The positive button carries the cancel label; a move starts only from selectLocation.
     */
    @Override
    public int getPositiveButtonLabel() {
        return R.string.cancel;
    }

    @Override
    public int getTitleLabel() {
        return R.string.move_movie;
    }

    public void setMovie(EpgEvent movie) {
        this.movie = movie;
    }

    public void setMovies(ArrayList movies) {
        this.movies = movies;
    }

    public void setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setTargetDir(String targetDir) {
        this.targetDir = targetDir;
    }
}
