package app.decor;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.core.EpgController;
import app.model2.EpgEvent;

/**
 * Result of loading a channel logo from the web into a list row: when it is there the logo gets its width and its
 * click actions, when it fails the channel name button is shown instead.
 */
public final class PiconLoadListener implements RequestListener<Drawable> {

    public final EventAdapterBase adapter;
    public final String url;
    public final ImageButton imageButton;
    public final String name;
    public final Button nameButton;
    public final int largeWidth;
    public final int normalWidth;
    public final boolean enableClick;
    public final String serviceRef;
    public final EpgEvent event;
    public final TextView numberView;

    public PiconLoadListener(EventAdapterBase adapter, String url, ImageButton imageButton, String name, Button nameButton,
                             int largeWidth, int normalWidth, boolean enableClick, String serviceRef, EpgEvent event,
                             TextView numberView) {
        this.adapter = adapter;
        this.url = url;
        this.imageButton = imageButton;
        this.name = name;
        this.nameButton = nameButton;
        this.largeWidth = largeWidth;
        this.normalWidth = normalWidth;
        this.enableClick = enableClick;
        this.serviceRef = serviceRef;
        this.event = event;
        this.numberView = numberView;
    }

    @Override
    public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        EpgController.log("Picon from web could not be loaded: " + this.url, false, false, false);
        // View changes are posted to the button, so they run on the UI thread whichever thread
        // calls back.
        this.imageButton.post(new Runnable() {
            @Override
            public void run() {
                // Rows without a name button keep the picon button as it is.
                if (PiconLoadListener.this.nameButton == null) {
                    return;
                }
                PiconLoadListener.this.imageButton.setVisibility(View.GONE);
                PiconLoadListener.this.nameButton.setText(PiconLoadListener.this.name);
                PiconLoadListener.this.nameButton.setVisibility(View.VISIBLE);
                // Without enableClick the name button only shows the name and takes no clicks.
                if (PiconLoadListener.this.enableClick) {
                    PiconClickListener listener = new PiconClickListener(PiconLoadListener.this.adapter,
                            PiconLoadListener.this.serviceRef, PiconLoadListener.this.event);
                    PiconLoadListener.this.nameButton.setOnClickListener(listener);
                    PiconLoadListener.this.nameButton.setOnLongClickListener(listener);
                }
            }
        });
        // false lets Glide go on with its own failure handling of the target.
        return false;
    }

    @Override
    public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
                                         boolean isFirstResource) {
        this.imageButton.post(new Runnable() {
            @Override
            public void run() {
                // 20 dp of padding are added to the picon width, e.g. normalWidth 100 px plus 40
                // px (20 dp at density 2) gives 140 px.
                int padding = EpgController.dpToPx(20);
                // The width setting is read when the logo arrives, not when the listener was
                // built.
                int width = EpgController.getOrCreateInstance(PiconLoadListener.this.imageButton.getContext()).isPiconWidthLarge()
                        ? PiconLoadListener.this.largeWidth : PiconLoadListener.this.normalWidth;
                PiconLoadListener.this.imageButton.getLayoutParams().width = width + padding;
                // The number column gets the same width as the picon button.
                if (PiconLoadListener.this.numberView != null) {
                    PiconLoadListener.this.numberView.getLayoutParams().width = width + padding;
                }
                // Changed layout params take effect only after a new layout pass.
                PiconLoadListener.this.imageButton.requestLayout();
                if (PiconLoadListener.this.enableClick) {
                    PiconClickListener listener = new PiconClickListener(PiconLoadListener.this.adapter,
                            PiconLoadListener.this.serviceRef, PiconLoadListener.this.event);
                    PiconLoadListener.this.imageButton.setOnClickListener(listener);
                    PiconLoadListener.this.imageButton.setOnLongClickListener(listener);
                }
            }
        });
        // false lets Glide put the drawable on the target as usual.
        return false;
    }
}
