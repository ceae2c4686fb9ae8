package app.epg.list;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.model2.RowHolder;

/** Views and cursor column indexes of one row of the single channel list ({@link EpgSingleAdapter}). */
public final class RowViewHolder implements RowHolder {
    public TextView nameLabel;
    public TextView timeLabel;
    public TextView dateLabel;
    public TextView detailsLabel;
    public TextView dayLabel;
    public View daySeparator;
    public ImageButton movieButton;
    public ImageButton timerButton;
    public TableLayout leftTable;
    public TableRow progressRow;
    public ProgressBar progressBar;

    /**
     * Column indexes, read once per query and reused for each row, so they are valid only with the
     * cursor they were read from.
     */
    public int titleIndex;
    public int startIndex;
    public int endIndex;
    public int durationIndex;
    public int serviceRefIndex;
    public int serviceNameIndex;
    public int descriptionIndex;
    public int extendedDescriptionIndex;
    public int currentTimeIndex;
    public int eventIdIndex;
    public int movieIndex;
    public int timerIndex;
    public int genreIndex;
}
