package app.channels;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.decor.BaseEventAdapter;
import app.model2.EpgEvent;
import app.model2.RowHolder;
import app.model2.ServiceBouquet;
import de.zenrotec.dreamepg.VideoActivity;
import de.zenrotec.dreamepg.premium.R;

/**
 * The channel list of the player: the services of a bouquet with the event running now. A tap switches the player to
 * the service and closes the list.
 */
public final class ChannelListAdapter extends BaseEventAdapter {

    public final VideoActivity player;
    public final ServiceBouquet bouquet;

    public ChannelListAdapter(Activity context, String[] from, int[] to, Activity activity, VideoActivity player,
                              ListView listView, ServiceBouquet bouquet) {
        super(context, R.layout.listitem_now_playing, from, to, activity, null, listView, null, 0);
        this.player = player;
        this.bouquet = bouquet;
        this.currentFilter = "CHANNEL_LIST";
        // run through the task's own type: the field's wildcard type would hand doInBackground an Object[]
        LoadChannelsTask task = new LoadChannelsTask(this);
        loadTask = task;
        task.executeOnExecutor(EpgController.getOrCreateInstance(activity).getThreadPool());
    }

    /**
     * Column positions are looked up once when the holder is created, not on every bind.
     */
    public static final class ChannelHolder implements RowHolder {
        public TextView nameText;
        public TextView timeText;
        public TextView titleText;
        public ImageButton piconButton;
        public int serviceNamePosition;
        public int serviceRefPosition;
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        ChannelHolder holder = (ChannelHolder) getViewHolder(cursor, view);
        final EpgEvent event = createEvent(cursor, holder);

        holder.nameText.setText(cursor.getString(holder.serviceNamePosition));
        if (event != null && event.start != null && event.end != null) {
            holder.timeText.setText(EpgDatabaseHelper.getTimeFormat().format(event.start) + " - "
                    + EpgDatabaseHelper.getTimeFormat().format(event.end));
        } else {
            holder.timeText.setText("");
        }
        holder.titleText.setText(event != null && event.getTitle() != null ? event.getTitle() : "");
        bindEventViewsSimple(cursor.getString(holder.serviceRefPosition), cursor.getString(holder.serviceNamePosition),
                holder.piconButton, null, cursor.getPosition(), false, null, false, false, 0, android.os.Build.VERSION.SDK_INT >= 24);

        View.OnClickListener switchToService = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row without an event does nothing when tapped.
                if (event != null) {
                    player.hideChannelList();
                    player.switchToEvent(event);
                }
            }
        };
        view.setOnClickListener(switchToService);
        holder.piconButton.setOnClickListener(switchToService);
    }

    @Override
    public Cursor getCursorData() {
        // Without a bouquet there is no cursor, and the list stays as it is.
        if (bouquet == null) {
            return null;
        }
        // The events running at load time; they do not move on until the next refresh.
        return EpgController.getOrCreateInstance(context).database.getOverviewCursor(new Date(), bouquet, false);
    }

    public void refresh(int listType) {
        LoadChannelsTask task = new LoadChannelsTask(this);
        loadTask = task;
        task.executeOnExecutor(EpgController.getOrCreateInstance(context).getThreadPool());
    }

    @Override
    public RowHolder createViewHolder(Cursor cursor, View view) {
        ChannelHolder holder = new ChannelHolder();
        if (view != null) {
            holder.nameText = (TextView) view.findViewById(R.id.eventNameLabel);
            holder.timeText = (TextView) view.findViewById(R.id.eventTimeLabel);
            holder.titleText = (TextView) view.findViewById(R.id.eventAfterlabel);
            holder.piconButton = (ImageButton) view.findViewById(R.id.imageButtonLogo);
        }
        // getColumnIndexOrThrow throws if the cursor lacks the column.
        holder.serviceNamePosition = cursor.getColumnIndexOrThrow("servicename");
        holder.serviceRefPosition = cursor.getColumnIndexOrThrow("serviceref");
        return holder;
    }

    @Override
    public EpgEvent createEvent(Cursor cursor, RowHolder holder) {
        return EpgDatabaseHelper.cursorToEvent(cursor);
    }


    public static final class LoadChannelsTask extends AsyncTask<Void, Void, Void> {
        public final ChannelListAdapter owner;
        public Cursor cursor;

        public LoadChannelsTask(ChannelListAdapter owner) {
            this.owner = owner;
        }

        @Override
        public Void doInBackground(Void... params) {
            // The query runs on the executor thread; the cursor is handed to the adapter in
            // onPostExecute on the UI thread.
            cursor = owner.getCursorData();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            owner.loadTask = null;
            // loadTask is cleared either way. A null cursor leaves the current cursor and the
            // list's visibility unchanged.
            if (cursor != null) {
                owner.changeCursor(cursor);
                ((ListView) owner.listView).setVisibility(View.VISIBLE);
            }
        }
    }
}
