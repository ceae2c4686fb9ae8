/*
 * Lists every bouquet of the active profile with controls to reorder them. LoadBouquetsTask reads
 * radioOffset and the bouquet cursor together in the background. On the main thread it stores the
 * offset before changing the cursor, so rows bound from a new cursor use the matching offset. The
 * up and down rules treat positions below radioOffset as TV and positions from radioOffset on as
 * radio. A move therefore stays within its group, and each move is queued as a
 * ServiceMarkerAction. A row tap opens the bouquet's detail view while nothing is selected; long
 * presses build a selection.
 */
package app.list;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.ContentFragment;
import app.core.EpgController;
import app.decor.BaseEventAdapter;
import app.decor.Listener;
import app.dialogs.MovePositionDialog;
import app.model2.EpgEvent;
import app.model2.RowHolder;
import app.model2.ServiceBouquet;
import app.prefs.PreferencesManager;
import app.tasks.ServiceMarkerAction;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

/**
 * The adapter between bouquets and visual list item components.
 */
public final class BouquetListAdapter extends BaseEventAdapter {

	/** The radio offset. */
	public int radioOffset;

	@Nullable
	public final TextView emptyText;

	/**
	 * Instantiates a new bouquet list adapter.
	 *
	 */
	public BouquetListAdapter(MainActivity activity, String[] columns,
							  int[] layout, Activity mainActivity,
							  ContentFragment actionListener, ListView listView, Listener listener) {
		super(activity, R.layout.listitem_bouquet, columns, layout,
				mainActivity, actionListener, listView, listener, 0);

		// Key under which the scroll position is saved and restored.
		this.currentFilter = "BouquetList";
		this.emptyText = null;

		int id = listView.getId();
		int id2 = listView.getId();
		// radioOffset stays at its default 0 until this first load completes.
		loadTask = new LoadBouquetsTask(this, context);
		((LoadBouquetsTask) loadTask).executeOnExecutor(EpgController.getOrCreateInstance(context).getThreadPool());
	}

	@Override
	public void refresh(int listType) {
		// Saved only when a fragment is attached, which matches the guard in onPostExecute.
		if (actionListener != null) {
			ContentFragment.savePosition((ListView) listView, currentFilter);
		}

		loadTask = new LoadBouquetsTask(this, context);
		((LoadBouquetsTask) loadTask).executeOnExecutor(EpgController.getOrCreateInstance(context).getThreadPool());
	}

	public void setItemListeners(View view, final EpgEvent event) {
		final ServiceBouquet bouquet = (ServiceBouquet) event;

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty selection a tap opens the bouquet; once anything is selected, taps
				// add or remove rows instead.
				if (getSelectedEvents().size() == 0)
					actionListener.showDetailEpgView(activity, bouquet, (ListView) listView, currentFilter, false, true);
				else
					toggleSelection(v, bouquet);
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				toggleSelection(v, bouquet);
				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
		});
	}

	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		// Get holder
		ListItemHolder vh = (ListItemHolder) getViewHolder(cursor, view);
		final ServiceBouquet bouquet = (ServiceBouquet) createEvent(cursor, vh);
		final ListItemHolder holder = vh;
		// Click listener on row
		setItemListeners(view, bouquet);

		updateSelectionBackground(view, bouquet);

		// Set title text
		String title = cursor.getString(vh.fourthPosition);
		// A null title becomes "" so the radio prefix removal and setText can run.
		if (title == null)
			title = "";

		if (bouquet.radio) {
			// Radio titles have every "Radio: " occurrence removed.
			holder.titleText.setText(title.replace("Radio: ", ""));
			holder.firstButton.setImageDrawable(EpgController.getOrCreateInstance(activity).getThemeDrawable(R.attr.icon_bq_radio));
		} else {
			holder.titleText.setText(title);

			holder.firstButton.setImageDrawable(EpgController.getOrCreateInstance(activity).getThemeDrawable(R.attr.icon_bq_tv));
		}

		// Up is shown for TV rows above position 0 and for radio rows above radioOffset. With
		// radioOffset 5, the radio row at 5 has no up button, while the row at 6 can move to 5.
		if ((bouquet.count > 0 && !bouquet.radio) || (bouquet.count > radioOffset && bouquet.radio)) {
			holder.secondButton.setVisibility(View.VISIBLE);

			holder.secondButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Move up. The bouquet count starts with 0
					TaskManager.getInstance(activity).addTask(
							new ServiceMarkerAction("Move bq " + bouquet.getReference() + " to " + (bouquet.count - 1), bouquet, bouquet.getReference(),
									bouquet.count - 1, !bouquet.radio));
				}
			});
		} else
			holder.secondButton.setVisibility(View.INVISIBLE);

		// Down is shown for TV rows below radioOffset - 1, or below the last row when radioOffset
		// is -1, and for radio rows below the last row. With radioOffset 5 and 8 rows, TV rows 0–3
		// and radio rows 5–6 get it; rows 4 and 7 do not.
		if (((bouquet.count < radioOffset - 1 || (radioOffset == -1 && bouquet.count < getCount() - 1)) && !bouquet.radio) || (bouquet.count < getCount() - 1 && bouquet.radio)) {
			holder.thirdButton.setVisibility(View.VISIBLE);

			holder.thirdButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Move down. The bouquet count starts with 0
					TaskManager.getInstance(activity).addTask(
							new ServiceMarkerAction("Move bq " + bouquet.getReference() + " to " + (bouquet.count + 1), bouquet, bouquet.getReference(),
									bouquet.count + 1, !bouquet.radio));
				}
			});
		} else
			holder.thirdButton.setVisibility(View.INVISIBLE);

		holder.subtitleText.setVisibility(View.VISIBLE);
		// Radio rows are numbered from 1 within their own group: with radioOffset 5, count 5 shows
		// "1". TV rows show count + 1.
		if (bouquet.radio)
			holder.subtitleText.setText("" + (bouquet.count + 1 - radioOffset));
		else
			holder.subtitleText.setText("" + (bouquet.count + 1));
		holder.subtitleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at click time, so the dialog gets the offset from the latest load.
				int offset = radioOffset;
				// Let the user enter the new position
				FragmentManager fragmentManager = activity.getFragmentManager();
				MovePositionDialog newFragment = new MovePositionDialog();
				try {
					// The dialog gets the absolute 1-based position plus the offset, not the
					// group-relative number shown in the label. Exceptions while showing it are
					// swallowed.
					newFragment.position = bouquet.count + 1;
					newFragment.bouquet = bouquet;
					newFragment.isBouquetMove = true;
					newFragment.offset = offset;
					newFragment.show(fragmentManager, "fragment_pos_dialog");
				} catch (Exception e) {
					// Ignore
				}
			}
		});

	}

	@Override
	public void onPageChanged(int position) {
		// Not needed
	}

	@Override
	public boolean isMultiSelectMode() {
		return true;
	}

	@Override
	public int getContextMenuResId() {
		return R.menu.menu_actionbar_bouquet;
	}

	@Override
	public Cursor getCursorData() {
		return EpgController.getOrCreateInstance(context).database.queryBouquets(PreferencesManager.init(context).getOtherProfileId());
	}

	@Override
	public RowHolder createViewHolder(Cursor cursor, View view) {
		ListItemHolder vh = new ListItemHolder();
		if (view != null) {
			vh.titleText = (TextView) view.findViewById(R.id.eventNameLabel);
			vh.subtitleText = (TextView) view.findViewById(R.id.textViewPosition);
			vh.firstButton = (ImageButton) view.findViewById(R.id.imageButtonLogo);
			vh.secondButton = (ImageButton) view.findViewById(R.id.imageButtonUp);
			vh.thirdButton = (ImageButton) view.findViewById(R.id.imageButtonDown);
		}

		// Column mapping: pos becomes count, title the title, bouquetid both the id and the
		// reference, and _id the sortOrder.
		vh.secondPosition = cursor.getColumnIndexOrThrow("pos");
		vh.fourthPosition = cursor.getColumnIndexOrThrow("title");
		vh.thirdPosition = cursor.getColumnIndexOrThrow("bouquetid");
		vh.firstPosition = cursor.getColumnIndexOrThrow("_id");

		return vh;
	}

	@Override
	public EpgEvent createEvent(Cursor cursor, RowHolder vh) {
		ServiceBouquet bouquet = new ServiceBouquet(EpgController.getOrCreateInstance(context).getMaxServices());
		ListItemHolder vhi = (ListItemHolder) vh;

		bouquet.setTitle(cursor.getString(vhi.fourthPosition));
		bouquet.id = cursor.getString(vhi.thirdPosition);

		// sortOrder comes from _id; BouquetDetailAdapter passes it to queryServices to list this
		// bouquet's services.
		bouquet.sortOrder = cursor.getInt(vhi.firstPosition);
		bouquet.setReference(cursor.getString(vhi.thirdPosition));
		bouquet.count = cursor.getInt(vhi.secondPosition);

		return bouquet;
	}

	/**
	 * Loads the bouquets in the background.
	 *
	 */
	public static final class LoadBouquetsTask extends AsyncTask<Void, Void, Void> {

		public final Context context;
		public final BouquetListAdapter owner;

		public Cursor cursor;
		public int count;

		public LoadBouquetsTask(BouquetListAdapter owner, Context context) {
			this.context = context;
			this.owner = owner;
		}

		@Override
		public void onPreExecute() {
			// NA
		}

		@Override
		public Void doInBackground(Void... result) {
			// If either query throws, the exception is dropped. count and cursor keep what was set
			// before the throw, so a failure in findBouquetPosition leaves count at 0 and cursor
			// null.
			try {
				count = EpgController.getOrCreateInstance(context).database.findBouquetPosition(PreferencesManager.init(context).getOtherProfileId());
				cursor = owner.getCursorData();
			} catch (Exception e) {
				// Ignore
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			owner.loadTask = null;

			// The offset is set before changeCursor so that rows bound from the new cursor use it.
			owner.radioOffset = count;
			owner.changeCursor(cursor);

			if (owner.actionListener != null) {
				int pos = ContentFragment.getPosition(((ListView) owner.listView).getId(), owner.currentFilter);
				if (pos >= 0) {
					((ListView) owner.listView).setSelectionFromTop(pos, 0);
					owner.actionListener.updateRefreshForView((ListView) owner.listView);
				}
			}

			// Applies when the load produced no cursor or a cursor with no rows.
			if (owner.emptyText != null && (cursor == null || cursor.getCount() == 0)) {
				owner.emptyText.setText(owner.activity.getString(R.string.no_bqs_found));
			}
		}
	}
}
