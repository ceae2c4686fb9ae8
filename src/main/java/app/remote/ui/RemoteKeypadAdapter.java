package app.remote.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.math.BigDecimal;
import java.util.ArrayList;

import app.core.EpgController;
import app.model2.ChannelRef;
import app.prefs.PreferencesManager;

/**
 * Wires up remote keypad buttons that already exist in mainView instead of inflating them; getItem
 * and getView hand back those same button instances.
 */
public final class RemoteKeypadAdapter extends BaseAdapter {
    public final RemoteKeyList keys;
    public final ArrayList buttons;

    public RemoteKeypadAdapter(MainActivity activity, View mainView) {
        // Berechnen
        int buttonHeight;
        // The "remotecontrol_fit" preference defaults to false; when on, button heights are forced
        // through their layout params.
        boolean fit = PreferencesManager.init(activity).getBoolean2("remotecontrol_fit", false);
        View v = mainView.findViewById(R.id.tableLayoutMainLandscape);
        // Landscape is detected only by whether the landscape table exists in mainView.
        boolean isLandscape = v != null;

        if (!isLandscape) {
            // Example: screen height 1920 gives 1920 / 11 = 174, then 174 - 174 / 8 - 1 = 152. In
            // landscape, 1080 / 7 = 154 becomes 134.
            buttonHeight = EpgController.getOrCreateInstance(activity).getScreenHeight() / 11;
            buttonHeight = (int) BigDecimal.valueOf(buttonHeight).setScale(2, BigDecimal.ROUND_HALF_UP).intValue();
        } else {
            buttonHeight = EpgController.getOrCreateInstance(activity).getScreenHeight() / 7;
            buttonHeight = (int) BigDecimal.valueOf(buttonHeight).setScale(2, BigDecimal.ROUND_HALF_UP).intValue();
        }

        int buttonDecrease = buttonHeight / 8;
        buttonHeight = buttonHeight - buttonDecrease - 1;
        // Floor of 100 px, whatever the screen size.
        if (buttonHeight < 100)
            buttonHeight = 100;

        this.buttons = new ArrayList();
        this.keys = new RemoteKeyList(activity);

        ImageButton b1, b2, b3, b4;
        if (fit) {
            // With fit on, these four buttons must exist in mainView.
            b1 = mainView.findViewById(R.id.imageButtonRCRed);
            b2 = mainView.findViewById(R.id.imageButtonRCGreen);
            b3 = mainView.findViewById(R.id.imageButtonRCBlue);
            b4 = mainView.findViewById(R.id.imageButtonRCYellow);

            // getHeight is 0 until the view has been laid out; then the colour buttons keep their
            // size. This block only ever shrinks them.
            int h = b1.getHeight();

            if (h > buttonHeight) {
                b1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ViewGroup.LayoutParams lp1 = b1.getLayoutParams();
                lp1.height = buttonHeight;

                b2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ViewGroup.LayoutParams lp2 = b2.getLayoutParams();
                lp2.height = buttonHeight;

                b3.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ViewGroup.LayoutParams lp3 = b3.getLayoutParams();
                lp3.height = buttonHeight;

                b4.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ViewGroup.LayoutParams lp4 = b4.getLayoutParams();
                lp4.height = buttonHeight;
            }
        }


        for (ChannelRef key : (ArrayList<ChannelRef>) this.keys.keys) {
            // Keys without a button id, or whose id is missing from this layout, are left out of
            // buttons, so buttons can be shorter than the key list.
            if (key.rank == 0)
                continue;

            ImageButton b = mainView.findViewById(key.rank);
            if (b == null)
                continue;

            if (isLandscape) {
                ViewGroup.LayoutParams lp = b.getLayoutParams();
                // Fixed width of 50 px in landscape.
                lp.width = 50;
            }

            if (b.getDrawable() != null) {
                // buttonHeight only grows and carries over to later keys. A tall icon raises the
                // minimum for every key after it, and the fit pass at the end applies the largest
                // value to all keys.
                int iconHeight = b.getDrawable().getBounds().height() + 10;

                if (buttonHeight < iconHeight)
                    buttonHeight = iconHeight;

                b.setMinimumHeight(buttonHeight);
                if (fit) {
                    ViewGroup.LayoutParams lp = b.getLayoutParams();
                    lp.height = buttonHeight;
                    b.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            } else {
                b.setMinimumHeight(buttonHeight);

                if (fit) {
                    ViewGroup.LayoutParams lp = b.getLayoutParams();
                    lp.height = buttonHeight;
                    b.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }

            // Both listeners keep the button so its background can be switched to the active
            // drawable.
            b.setOnClickListener(new RemoteClickListener(b, activity, key));
            b.setOnLongClickListener(new RemoteLongClickListener(b, activity, key));

            this.buttons.add(b);
        }

        Typeface boldFont = ResourcesCompat.getFont(activity, R.font.opensans_semibold);

        int color = EpgController.getOrCreateInstance(activity).getThemeColor(R.attr.color_remote_text);
        int colorRecord = EpgController.getOrCreateInstance(activity).getThemeColor(R.attr.color_timeline_record);

        int heightBmp = EpgController.dpToPx(48);
        int textSizeRC = EpgController.dpToPx(24);
        int textSizeNums = EpgController.dpToPx(35);
        int textSizeSmall = EpgController.dpToPx(16);

        // Textwidth
        int textwidth = (int) (EpgController.getOrCreateInstance(activity).getActivityFlagsWithView() / 5.0);
        int textwidthNum = (int) (EpgController.getOrCreateInstance(activity).getActivityFlagsWithView() / 6.0);

        if (isLandscape) {
            textwidth = (int) (EpgController.getOrCreateInstance(activity).getActivityFlagsWithView() / 10.0);
            textwidthNum = (int) (EpgController.getOrCreateInstance(activity).getActivityFlagsWithView() / 10.0);
        }

        // These labels are set after the sizing loop, so the icon-height check above never saw
        // these bitmaps. Every labelled button must exist in mainView in both orientations.
        b1 = mainView.findViewById(R.id.imageButtonRCMenu);
        b1.setImageBitmap(renderLabel(activity.getString(R.string.rc_menu), color, boldFont, textwidth, textSizeRC, heightBmp));

        b2 = mainView.findViewById(R.id.imageButtonRCInfo);
        b2.setImageBitmap(renderLabel(activity.getString(R.string.rc_info), color, boldFont, textwidth, textSizeRC, heightBmp));

        b3 = mainView.findViewById(R.id.imageButtonRCHelp);
        b3.setImageBitmap(renderLabel(activity.getString(R.string.rc_help), color, boldFont, textwidth, textSizeRC, heightBmp));

        b4 = mainView.findViewById(R.id.imageButtonRCOK);
        b4.setImageBitmap(renderLabel(activity.getString(R.string.rc_ok), color, boldFont, textwidth, textSizeRC, heightBmp));

        ImageButton b5 = mainView.findViewById(R.id.imageButtonRCExit);
        b5.setImageBitmap(renderLabel(activity.getString(R.string.rc_exit), color, boldFont, textwidth, textSizeRC, heightBmp));

        ImageButton bn5 = mainView.findViewById(R.id.imageButtonRC1);
        bn5.setImageBitmap(renderLabel("1", color, boldFont, textwidthNum, textSizeNums, heightBmp));

        ImageButton bn6 = mainView.findViewById(R.id.imageButtonRC2);
        bn6.setImageBitmap(renderLabel("2", color, boldFont, textwidthNum, textSizeNums, heightBmp));

        ImageButton bn7 = mainView.findViewById(R.id.imageButtonRC3);
        bn7.setImageBitmap(renderLabel("3", color, boldFont, textwidthNum, textSizeNums, heightBmp));

        ImageButton bn8 = mainView.findViewById(R.id.imageButtonRC4);
        bn8.setImageBitmap(renderLabel("4", color, boldFont, textwidthNum, textSizeNums, heightBmp));

        ImageButton bn9 = mainView.findViewById(R.id.imageButtonRC5);
        bn9.setImageBitmap(renderLabel("5", color, boldFont, textwidthNum, textSizeNums, heightBmp));

        ImageButton bn10 = mainView.findViewById(R.id.imageButtonRC6);
        bn10.setImageBitmap(renderLabel("6", color, boldFont, textwidthNum, textSizeNums, heightBmp));

        ImageButton bn11 = mainView.findViewById(R.id.imageButtonRC7);
        bn11.setImageBitmap(renderLabel("7", color, boldFont, textwidthNum, textSizeNums, heightBmp));

        ImageButton bn12 = mainView.findViewById(R.id.imageButtonRC8);
        bn12.setImageBitmap(renderLabel("8", color, boldFont, textwidthNum, textSizeNums, heightBmp));

        ImageButton bn13 = mainView.findViewById(R.id.imageButtonRC9);
        bn13.setImageBitmap(renderLabel("9", color, boldFont, textwidthNum, textSizeNums, heightBmp));

        ImageButton bn14 = mainView.findViewById(R.id.imageButtonRC0);
        bn14.setImageBitmap(renderLabel("0", color, boldFont, textwidthNum, textSizeNums, heightBmp));

        ImageButton bn15 = mainView.findViewById(R.id.imageButtonRCVideo);
        bn15.setImageBitmap(renderLabel("PVR", color, boldFont, textwidthNum, textSizeSmall, heightBmp));

        ImageButton bn16 = mainView.findViewById(R.id.imageButtonRCTV);
        bn16.setImageBitmap(renderLabel("TV", color, boldFont, textwidthNum, textSizeSmall, heightBmp));

        ImageButton bn17 = mainView.findViewById(R.id.imageButtonRCAudio);
        bn17.setImageBitmap(renderLabel("Audio", color, boldFont, textwidthNum, textSizeSmall, heightBmp));

        ImageButton bn18 = mainView.findViewById(R.id.imageButtonRCVideoText);
        bn18.setImageBitmap(renderLabel("Text", color, boldFont, textwidthNum, textSizeSmall, heightBmp));

        ImageButton bn19 = mainView.findViewById(R.id.imageButtonRCRadio);
        bn19.setImageBitmap(renderLabel("Radio", color, boldFont, textwidthNum, textSizeSmall, heightBmp));

        ImageButton bn20 = mainView.findViewById(R.id.imageButtonRCRecord);
        // Record is drawn in the timeline record colour instead of the normal remote text colour.
        bn20.setImageBitmap(renderLabel("Record", colorRecord, boldFont, textwidthNum, textSizeSmall, heightBmp));

        // Maximale buttonhöhe setzen
        if (fit) {
            // Final pass: every bound button gets the largest buttonHeight reached and width 50,
            // in portrait as well as landscape.
            for (ChannelRef key : (ArrayList<ChannelRef>) this.keys.keys) {
                if (key.rank == 0)
                    continue;

                ImageButton b = mainView.findViewById(key.rank);
                if (b != null) {
                    ViewGroup.LayoutParams lp = b.getLayoutParams();
                    lp.height = buttonHeight;
                    lp.width = 50;
                    b.setScaleType(ImageView.ScaleType.FIT_CENTER);

                }
            }
        }
    }

    /**
     * Draws text centred in a width x height ARGB bitmap. It returns null when the bitmap cannot
     * be allocated, and callers pass that result straight to setImageBitmap. A width or height of
     * 0 makes createBitmap throw.
     */
    public static Bitmap renderLabel(String print, int textColour, Typeface myFont, int width, int textSize, int height) {
        final Paint testPaint = new Paint();

        Bitmap myBitmap;
        try {
            myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            testPaint.setTextSize(textSize);

            Canvas myCanvas = new Canvas(myBitmap);
            TextPaint textpaint = new TextPaint(testPaint);
            textpaint.setAntiAlias(true);

            StaticLayout textLayout;
            textpaint.setTypeface(myFont);
            textpaint.setColor(textColour);
            testPaint.setTypeface(myFont);
            // Wrapping at the full bitmap width centres each line horizontally; the 0.8 spacing
            // pulls multi-line labels closer together.
            textLayout = new StaticLayout(print, textpaint, width, Layout.Alignment.ALIGN_CENTER, 0.8f, 1.0f, false);

            // Zeichnung starten
            myCanvas.save();
            // Shifts the text so one line sits roughly mid-height. Example: height 144 and text
            // size 72 give an offset of 72 - 36 - 10 = 26.
            myCanvas.translate(0, height / 2.0f - textSize / 2.0f - 10f);
            // Anything the layout draws beyond the bitmap bounds is cut off.
            myCanvas.clipRect(new Rect(0, 0, width, height));
            textLayout.draw(myCanvas);
            myCanvas.restore();

            myCanvas.drawBitmap(myBitmap, 0, 0, testPaint);
            // Zeichnung beendet
        } catch (OutOfMemoryError e) {
            return null;
        }

        return myBitmap;
    }

    /** A remote command is done: every key shows its normal background again (a pressed key shows the active one). */
    public final void updateButtons() {
        for (Object button : buttons) {
            ImageButton b = (ImageButton) button;
            int id = b.getId();
            // Colour keys are skipped here, the same set the click listeners leave unchanged.
            if (id != R.id.imageButtonRCRed && id != R.id.imageButtonRCGreen && id != R.id.imageButtonRCBlue && id != R.id.imageButtonRCYellow) {
                b.setBackgroundDrawable(EpgController.getOrCreateInstance(b.getContext()).getThemeDrawable(R.attr.remote_button));
            }
        }
    }

    @Override
    public final int getCount() {
        return keys.keys.size() - 1;
    }

    @Override
    public final Object getItem(int position) {
        return buttons.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return (View) buttons.get(position);
    }
}
