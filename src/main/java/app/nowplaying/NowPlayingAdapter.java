/*
 * Fills a list with the receiver's current event and its timers, loaded off the UI thread.
 * Creating the adapter starts a NowPlayingLoader on the controller's thread pool. In the
 * background the loader takes the current service reference and looks up the now-playing event or
 * a recording, the active timers, up to three future timers and the standby state. onPostExecute
 * replaces the adapter's rows in that order and stores the standby flag. getView then picks each
 * row's layout from the item's fields and that shared flag, and gives only rows with a complete
 * event a click handler.
 */
package app.nowplaying;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

import app.ContentFragment;
import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import org.apache.commons.lang3.time.FastDateFormat;
import app.model2.EpgEvent;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import app.timer.AutoTimer;

/**
 * Adapter for the now-playing list: the current service or movie event,
 * the active timers and up to three upcoming timers.
 */
public final class NowPlayingAdapter extends ArrayAdapter<EpgEvent> {

	public final ContentFragment service;
	@SuppressWarnings("unused")
	public final Activity host;
	/**
	 * May be null; the loader sets its text only when it finds neither a current event nor any
	 * active timer.
	 */
	public final TextView headerLabel;

	/**
	 * The running loader; onPostExecute sets it back to null when the load completes.
	 */
	public NowPlayingLoader loadTask;
	/**
	 * Copied from the loader's result and read by getView for rows that have no complete event.
	 */
	public boolean standby = false;

	public NowPlayingAdapter(MainActivity host, MainActivity activity, ContentFragment service, TextView headerLabel) {
		// Resource id 0 is enough because getView inflates its own row layout.
		super(host, 0);
		this.headerLabel = headerLabel;
		this.service = service;
		this.host = activity;

		// The list stays empty until this loader's onPostExecute runs, because loading starts here
		// in the constructor.
		loadTask = new NowPlayingLoader(this, this.getContext());
		loadTask.executeOnExecutor(EpgController.getOrCreateInstance(this.getContext()).getThreadPool(), new Void[0]);
	}

	/**
	 * Shows the picon when the "check_usepicons" preference (default true) is on and the
	 * controller has one for sref. Otherwise it shows a text button with the service name, so
	 * exactly one of the two views is visible.
	 */
	public final void bindLogo(String sref, String sname, ImageButton imageView, Button buttonView) {
		if (PreferencesManager.getInstance().getBoolean2("check_usepicons", true) && EpgController.getOrCreateInstance(this.getContext()).hasPicon(sref)) {
			imageView.setImageBitmap(EpgController.getOrCreateInstance(this.getContext()).getPicon(sref, false));
			buttonView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.GONE);
			buttonView.setVisibility(View.VISIBLE);
			buttonView.setText(sname);
		}
	}

	@NonNull
	@Override
	public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is never reused, so no view state
		// carries over between rows.
		View v = vi.inflate(R.layout.listitem_now_playing, parent, false);

		final TextView textTitle = v.findViewById(R.id.textViewTitleCategory);
		final TextView textName = v.findViewById(R.id.eventNameLabel);
		final TextView textTime = v.findViewById(R.id.eventTimeLabel);
		final TextView textDesc = v.findViewById(R.id.eventAfterlabel);
		final ProgressBar progressBar = v.findViewById(R.id.progressBarEvent);
		final ImageButton imageView = v.findViewById(R.id.imageButtonLogo);
		final ImageButton reminderImageButton = v.findViewById(R.id.imageButtonTimer);
		final Button buttonView = v.findViewById(R.id.buttonLogo);

		EpgEvent item = this.getItem(position);
		// Overwritten on every call, so the field holds the last row bound rather than any fixed
		// row.
		this.currentItem = item;
		// A set serviceName makes the row a movie and the live flag makes it a timer; the movie
		// branch is tested first, so it wins if both hold.
		boolean isMovie = this.currentItem.serviceName != null;
		boolean isTimer = this.currentItem.live;

		reminderImageButton.setVisibility(View.GONE);

		// A row counts as a full event only if it has a non-empty title other than "*****" and has
		// both start and end; an item titled "*****" falls through to the placeholder branches.
		boolean eventSet = this.currentItem != null && this.currentItem.getTitle() != null
				&& this.currentItem.getTitle().length() > 0 && !this.currentItem.getTitle().equals("*****")
				&& this.currentItem.start != null && this.currentItem.end != null;

		// Reset because the placeholder branches indent the name by 10 dp.
		textName.setPadding(0, 0, 0, 0);

		if (eventSet) {
			textTime.setVisibility(View.VISIBLE);
			textDesc.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);

			textName.setText(this.currentItem.getTitle());
			this.bindLogo(this.currentItem.getReference(), this.currentItem.getName(), imageView, buttonView);

			if (isMovie) {
				textTitle.setText(R.string.current_movie);

				Date eventStart = this.currentItem.start;
				String timeStr = EpgController.getOrCreateInstance(this.getContext()).formatDate(eventStart, false)
						+ " " + EpgDatabaseHelper.getTimeFormat().format(eventStart);
				progressBar.setVisibility(View.GONE);
				// eventId is treated as a byte count and shown in units of 1024^3, e.g. 1610612736
				// / 1073741824 = 1.5, shown as "1.5 GB".
				double gb = (double) this.currentItem.eventId.longValue() / (1024 * 1024 * 1024);

				NumberFormat format = new DecimalFormat("#0.0");

				// Integer division drops the remainder, e.g. 5430 seconds gives 90 minutes.
				textTime.setText(timeStr + " (" + this.currentItem.durationSeconds / 60 + " " + this.getContext().getString(R.string.minutes_short) + " / " + format.format(gb) + " GB)");

				String desc = EpgController.joinAndTruncate(this.currentItem.description, this.currentItem.longDesc, 200);
				textDesc.setText(desc);
			} else if (isTimer) {
				// A timer whose start is still in the future is shown as an upcoming timer without
				// a progress bar.
				if (this.currentItem.start.getTime() > new Date().getTime()) {
					textTitle.setText(R.string.next_timer);
					// The heading is shown only for the row at position 2; other upcoming-timer
					// rows show none.
					if (position == 2) {
						textTitle.setVisibility(View.VISIBLE);
					} else {
						textTitle.setVisibility(View.GONE);
					}

					textTime.setText(EpgController.getOrCreateInstance(this.getContext()).formatDate(this.currentItem.start, false) + " "
							+ EpgDatabaseHelper.getTimeFormat().format(this.currentItem.start)
							+ " - " + EpgDatabaseHelper.getTimeFormat().format(this.currentItem.end)
							+ " " + this.getContext().getString(R.string.oclock));

					progressBar.setVisibility(View.GONE);

					String desc = EpgController.joinAndTruncate(this.currentItem.description, this.currentItem.longDesc, 200);
					// An empty description is replaced by the no-description text; the same rule
					// applies in the two branches below.
					if (desc.length() == 0 && this.getContext() != null) {
						desc = this.getContext().getResources().getString(R.string.no_desc);
					}
					textDesc.setText(desc);

					reminderImageButton.setVisibility(View.GONE);
				} else {
					textTitle.setText(R.string.current_timer);
					textTime.setText(EpgDatabaseHelper.getTimeFormat().format(this.currentItem.start)
							+ " - " + EpgDatabaseHelper.getTimeFormat().format(this.currentItem.end)
							+ " " + this.getContext().getString(R.string.oclock) + " ("
							+ this.currentItem.durationSeconds / 60 + " " + this.getContext().getString(R.string.minutes_short) + ")");

					// The bar counts minutes. For example, with a 5400-second duration and a start
					// 45 minutes ago, max is 90 and progress is 45.
					progressBar.setMax(this.currentItem.durationSeconds / 60);
					progressBar.setProgress((int) ((new Date().getTime() - this.currentItem.start.getTime()) / 1000 / 60));

					String desc = EpgController.joinAndTruncate(this.currentItem.description, this.currentItem.longDesc, 200);
					if (desc.length() == 0 && this.getContext() != null) {
						desc = this.getContext().getResources().getString(R.string.no_desc);
					}
					textDesc.setText(desc);

					// The timer button appears only on a timer that is already running.
					reminderImageButton.setVisibility(View.VISIBLE);
				}
			} else {
				textTitle.setText(R.string.current_service);

				FastDateFormat timeFormat = EpgDatabaseHelper.getTimeFormat();
				// Without a time format the time label keeps the text from the layout.
				if (timeFormat != null) {

					textTime.setText(timeFormat.format(this.currentItem.start)
							+ " - " + timeFormat.format(this.currentItem.end)
							+ " " + this.getContext().getString(R.string.oclock) + " ("
							+ this.currentItem.durationSeconds / 60 + " " + this.getContext().getString(R.string.minutes_short) + ")");
				}

				String desc = EpgController.joinAndTruncate(this.currentItem.description, this.currentItem.longDesc, 200);
				if (desc.length() == 0 && this.getContext() != null) {
					desc = this.getContext().getResources().getString(R.string.no_desc);
				}
				textDesc.setText(desc);

				progressBar.setMax(this.currentItem.durationSeconds / 60);
				progressBar.setProgress((int) ((new Date().getTime() - this.currentItem.start.getTime()) / 1000 / 60));
			}
		} else if (isTimer) {
			textTitle.setText(R.string.current_timer);
			textName.setText(R.string.no_timers_active);
			textName.setPadding(EpgController.dp(10), 0, 0, 0);
			textTime.setVisibility(View.GONE);
			textDesc.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
			buttonView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		} else {
			textTitle.setText(R.string.current_service);
			// Standby takes precedence over the item's contents; profileFlag chooses between the
			// no-connection text and the in-standby text.
			if (this.standby) {
				textName.setPadding(EpgController.dp(10), 0, 0, 0);
				if (PreferencesManager.getInstance().profileFlag ) {
					textName.setText(R.string.no_connection);
				} else {
					textName.setText(R.string.receiver_instandby);
				}

				textTime.setVisibility(View.GONE);
				textDesc.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				buttonView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			} else if (this.currentItem.getReference() == null || this.currentItem.getReference().length() == 0) {
				textName.setPadding(EpgController.dp(10), 0, 0, 0);
				textTitle.setText(R.string.current_movie);
				textName.setText(this.currentItem.getTitle());

				textTime.setVisibility(View.GONE);
				textDesc.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				buttonView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			} else if (this.currentItem.getReference() != null && this.currentItem.getReference().length() != 0) {
				textName.setPadding(EpgController.dp(10), 0, 0, 0);
				textName.setText(R.string.no_epg_data2);
				textTime.setVisibility(View.VISIBLE);
				textTime.setText(R.string.waiting_on_update);
				textDesc.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				this.bindLogo(this.currentItem.getReference(), this.currentItem.getName(), imageView, buttonView);
			} else {
				textName.setPadding(EpgController.dp(10), 0, 0, 0);
				textName.setText(R.string.no_service_active);

				textTime.setVisibility(View.GONE);
				textDesc.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				buttonView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		}

		if (eventSet) {
			// The listener receives the item bound to this row, because currentItem changes with
			// each later getView call.
			v.setOnClickListener(new EventClickListener(this, this.currentItem));
			v.setOnLongClickListener(new NoOpLongClickListener());
		} else {
			v.setOnClickListener(new NoOpClickListener());
			v.setOnLongClickListener(new DisabledLongClickListener());
		}

		return v;
	}

	/**
	 * The item bound by the most recent getView call.
	 */
	public EpgEvent currentItem;

	/**
	 * Results are left in fields instead of being returned, and onPostExecute reads those fields.
	 */
	public static final class NowPlayingLoader extends AsyncTask {

		/**
		 * Up to three future timers, in the order the database returns them.
		 */
		public ArrayList nextEvents;
		public EpgEvent currentEvent;
		/**
		 * Active timers, which are added after the current event.
		 */
		public ArrayList upcomingList;
		public boolean inStandby = false;
		public final NowPlayingAdapter adapter;
		public final Context context;

		public NowPlayingLoader(NowPlayingAdapter adapter, Context cx) {
			this.context = cx;
			this.adapter = adapter;
		}

		@Override
		public final void onPreExecute() {
		}

		@Override
		public final Object doInBackground(Object[] unused) {
			// Any exception ends the work early. Fields filled before the failure keep their
			// values, later ones stay null, and onPostExecute still runs and skips null entries.
			try {
				// The result is used as the current service reference; a null or empty value marks
				// standby further down.
				String sref = DreamEpgConnection.getInstance().checkHostReachable();

				ServiceEntry service = EpgController.getOrCreateInstance(this.context).findServiceByRef(sref);
				String serviceRef;
				if (service != null) {
					serviceRef = service.getReference();
				} else {
					serviceRef = null;
				}

				// If the reference matches no known service, the current item is looked up as a
				// recording instead of as a service event.
				if (serviceRef == null) {
					this.currentEvent = EpgController.getOrCreateInstance(this.context).database.findMovie(sref, null);
				} else {
					this.currentEvent = EpgController.getOrCreateInstance(this.context).database.getNowPlayingEvent(serviceRef, sref, this.context.getString(R.string.no_details));
				}

				this.upcomingList = EpgController.getOrCreateInstance(this.context).database.getActiveTimers();

				this.nextEvents = new ArrayList<>();

				ArrayList<AutoTimer> timers = EpgDatabaseHelper.readTimers(EpgController.getOrCreateInstance(this.context).database.getTimers(0));

				// Keeps only timers that start after now and stops at three, e.g. five future
				// timers yield the first three.
				for (AutoTimer timer : timers) {
					if ((timer.startTime.getTime() > new Date().getTime())) {
						EpgEvent te = timer.toTimer();

						this.nextEvents.add(te);

						if (this.nextEvents.size() >= 3) {
							break;
						}
					}
				}

				// Without a current service reference the receiver is treated as in standby.
				if (sref == null || sref.length() == 0) {
					this.inStandby = true;
				} else {
					this.inStandby = DreamEpgConnection.getInstance().isInStandby();
				}

				return null;
			} catch (Exception ignored) {
			}
			return null;
		}

		@Override
		@SuppressWarnings("unchecked")
		public final void onPostExecute(Object unused) {
			NowPlayingAdapter adapter = this.adapter;
			EpgEvent currentEvent = this.currentEvent;
			ArrayList upcomingList = this.upcomingList;
			ArrayList nextEvents = this.nextEvents;
			boolean standby = this.inStandby;

			// Marks the load as finished on the adapter.
			adapter.loadTask = null;

			// nextEvents is not considered, so the header can show the no-now text even when
			// future timers exist.
			if (adapter.headerLabel != null && currentEvent == null && upcomingList != null && upcomingList.size() == 0) {
				adapter.headerLabel.setText(adapter.getContext().getString(R.string.no_now));
			}

			// Clearing first makes each load replace the rows. The order (current event at 0, then
			// active timers, then future timers) is what getView's position check relies on.
			adapter.clear();
			// Set before rows are added, so that getView sees the new state when it redraws.
			adapter.standby = standby;
			if (currentEvent != null) {
				adapter.add(currentEvent);
			}

			if (upcomingList != null) {
				for (EpgEvent e : (ArrayList<EpgEvent>) upcomingList) {
					adapter.add(e);
				}
			}

			if (nextEvents != null) {
				for (EpgEvent e : (ArrayList<EpgEvent>) nextEvents) {
					adapter.add(e);
				}
			}

			adapter.notifyDataSetChanged();
		}
	}
}
