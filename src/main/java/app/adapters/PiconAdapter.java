/*
 * Grid adapter that shows one ImageButton per service of a bouquet. Each button shows the
 * service's picon, or the service name drawn into a bitmap when picons are off or absent. The
 * constructor sizes the grid's columns and cells from the screen width, then publishes the service
 * list through LoadPiconsTask on the UI thread. The cell size, text size, typeface, backgrounds
 * and selected reference are static, so the last constructed adapter sets them for every instance.
 * The static selected reference decides which button gets the active background.
 */
package app.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.util.concurrent.CopyOnWriteArrayList;

import app.core.EpgController;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;

public final class PiconAdapter extends BaseAdapter {

	/**
	 * Has no background work; its only effect is in onPostExecute, which runs on the UI thread
	 * after the pool thread finishes.
	 */
	public final static class LoadPiconsTask extends AsyncTask<Void, Void, Void> {

		public final PiconAdapter adapter;
		public final CopyOnWriteArrayList<ServiceEntry> loaded;

		public LoadPiconsTask(PiconAdapter adapter, CopyOnWriteArrayList<ServiceEntry> loaded) {
			this.adapter = adapter;
			this.loaded = loaded;
		}

		@Override
		public Void doInBackground(Void... params) {
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Installs the prepared list and re-sets the adapter on the grid so that the grid
			// queries getCount and getView again.
			adapter.items = loaded;
			adapter.gridView.setAdapter(adapter);
			adapter.gridView.invalidateViews();

			// Announces through EpgController that the grid now has its items.
			EpgController.getOrCreateInstance(adapter.activity).runTask(null, "PICON_ADAPTER_LOADED");
		}

		@Override
		public void onPreExecute() {
		}
	}

	/**
	 * Cell size in pixels, shared by all instances and recomputed by each constructor.
	 */
	public static int itemHeight;
	public static int itemWidth;
	public final Activity activity;

	public CopyOnWriteArrayList<ServiceEntry> items = new CopyOnWriteArrayList<>();
	public static Typeface typeface;
	final public GridView gridView;
	final public int textColor;
	public static int textSize = 0;
	public final boolean enabled;
	public final boolean usePicons;

	/**
	 * Reference of the highlighted service; shared across instances, and null means no highlight.
	 */
	public static String selectedKey = null;

	public static Drawable activeBackground;
	public static Drawable inactiveBackground;

	public PiconAdapter(MainActivity activity, ServiceBouquet bouquet, boolean enabled, GridView gridView) {
		this.gridView = gridView;
		this.activity = activity;
		this.enabled = enabled;

		final PreferencesManager pcm = PreferencesManager.init(activity);
		usePicons = pcm.getBoolean2("check_usepicons", true);

		EpgController.getOrCreateInstance(activity).isHdIconEnabled();

		textColor = EpgController.getOrCreateInstance(activity).getThemeColor(R.attr.color_text_title);

		// default text size
		textSize = 20;

		typeface = ResourcesCompat.getFont(activity, R.font.opensans_semibold);

		// Example: a 1080 px screen with a 200 px minimum cell gives 5 columns. 500 px gives 2,
		// raised to 3, and 2000 px gives 10, capped at 7.
		int minWidth = 200;
		if (EpgController.getOrCreateInstance(activity).isHdIconEnabled()) {
			minWidth = 300;
		}

		int numCols = EpgController.getOrCreateInstance(activity).getScreenWidth() / minWidth;
		if (numCols > 7) numCols = 7;
		if (numCols < 3) numCols = 3;

		gridView.setNumColumns(numCols);

		// Example: with 5 columns on 1080 px, the cell is 216 px minus EpgController.dp(15), and
		// the text size is a tenth of that, but never below 20.
		itemWidth = (EpgController.getOrCreateInstance(activity).getScreenWidth() / numCols) - (EpgController.dp(15));
		textSize = (itemWidth / 10);

		if (textSize < 20)
			textSize = 20;

		activeBackground = EpgController.getOrCreateInstance(activity).getThemeDrawable(R.attr.picon_button_active);
		inactiveBackground = EpgController.getOrCreateInstance(activity).getThemeDrawable(R.attr.picon_button);

			// Cells are 90 px high, or 160 px when HD icons are enabled.
			int defaultHeight = 90;
			itemHeight = defaultHeight;
			if (EpgController.getOrCreateInstance(activity).isHdIconEnabled()) {
				defaultHeight = 160;
				itemHeight = defaultHeight;
			}

		// With a null bouquet, items stays the empty list from the field initializer and no task
		// runs. getServices is called before bouquet.services is read.
		if (bouquet != null) {
			items = new CopyOnWriteArrayList<>();
			CopyOnWriteArrayList<ServiceEntry> tmpItems = items;
			bouquet.getServices();
			tmpItems.addAll(bouquet.services);

			final LoadPiconsTask loadTask = new LoadPiconsTask(this, items);

            loadTask.executeOnExecutor(EpgController.getOrCreateInstance(activity).getThreadPool());
		}
	}

	/**
	 * Sets the image, background and click handler on a button, which may be a recycled one. If
	 * the picon lookup returns null, the rendered name is used instead. Images wider than the cell
	 * are scaled with FIT_CENTER.
	 */
	public void bindButton(ImageButton button, final ServiceEntry item) {
		// picon found
		if (usePicons && EpgController.getOrCreateInstance(activity).hasPicon(item.getReference())) {
			Bitmap picon = EpgController.getOrCreateInstance(activity).getPicon(item.getReference(), false);

			if (picon == null) {
				picon = renderText(item.getName(), textColor, typeface, itemWidth, itemHeight, textSize);
				button.setImageBitmap(picon);
			}

			if (picon.getWidth() > itemWidth) {
				button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			button.setImageBitmap(picon);

		} else {
			Bitmap picon = renderText(item.getName(), textColor, typeface, itemWidth, itemHeight, textSize);
			button.setImageBitmap(picon);
		}

		// Only the button whose reference equals the static selectedKey gets the active
		// background, and all others get the inactive one. Because recycled buttons pass through
		// here again, every button's background is reset.
		if (item.getReference().equals(selectedKey)) {
			button.setBackgroundDrawable(activeBackground);
		} else {
			button.setBackgroundDrawable(inactiveBackground);
		}


		button.setOnClickListener(new PiconClickListener(this, item));
	}

	/**
	 * Stores only the reference, so selection survives list replacement, and invalidateViews
	 * rebinds every visible button to update backgrounds.
	 */
	public void setSelected(ServiceEntry entry) {
		if (entry != null) {
			selectedKey = entry.getReference();
		} else {
			selectedKey = null;
		}

		gridView.invalidateViews();
	}

	/**
	 * Draws text into a new ARGB_8888 bitmap of the target size. The text is centred horizontally
	 * by a StaticLayout as wide as the bitmap and moved down so that one line sits near the
	 * middle. Null text draws as an empty string. Returns null if the bitmap cannot be allocated.
	 */
	public static Bitmap renderText(String text, final int textColor, final Typeface typeface,
	                                final int targetWidth, final int targetHeight, int textSizePx) {

		final Paint textPaint = new Paint();

		try {
			final Bitmap target = Bitmap.createBitmap(targetWidth, targetHeight,
					Bitmap.Config.ARGB_8888);

			textPaint.setTextSize(textSizePx);

			final Canvas canvas = new Canvas(target);
			final TextPaint textPaint2 = new TextPaint(textPaint);
			textPaint2.setAntiAlias(true);
			textPaint2.setTypeface(typeface);
			textPaint2.setColor(textColor);

			textPaint.setTypeface(typeface);

			String toDisplay = text;

			if (toDisplay == null) {
				toDisplay = "";
			}

			// Line-spacing multiplier passed to StaticLayout, so wrapped lines sit at 0.8 of their
			// normal spacing.
			final float TEXTSCALE2 = (float) 0.8;
			final StaticLayout mTextLayout = new StaticLayout(toDisplay, textPaint2, targetWidth,
					Layout.Alignment.ALIGN_CENTER, TEXTSCALE2, 1.0f, false);

			canvas.save();
			final float textHeight = textSizePx;

			// Example: a 90 px height and 20 px text give a downward shift of 45 - 10 - 3 = 32 px.
			canvas.translate(0, (targetHeight / 2.0f) - (textHeight / 2) - 3);
			canvas.clipRect(new Rect(0, 0, targetWidth, targetHeight));
			mTextLayout.draw(canvas);
			canvas.restore();

			canvas.drawBitmap(target, 0, 0, textPaint);
			return target;
		} catch (final java.lang.OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Returns a new, unbound ImageButton sized to one cell, not the ServiceEntry at that position.
	 */
	@Override
	public Object getItem(int position) {
		ImageButton button = new ImageButton(activity);

		button.setMinimumHeight(itemHeight);
		button.setLayoutParams(new GridView.LayoutParams(itemWidth, itemHeight));

		return button;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageButton button = null;

		// A recycled view is reused as it is, keeping the size set when it was created.
		if (convertView != null ) {
			button = (ImageButton) convertView;
		} else {
			button = new ImageButton(activity);

			button.setMinimumHeight(itemHeight);
			button.setLayoutParams(new GridView.LayoutParams(itemWidth, itemHeight));
		}

		ServiceEntry sse = items.get(position);
		bindButton(button, sse);

		return button;
	}

	/**
	 * Reads the list LoadPiconsTask installed; zero until the task has posted.
	 */
	@Override
	public int getCount() {
		return items.size();
	}
}
