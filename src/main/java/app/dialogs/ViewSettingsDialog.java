/*
 * Builds a view-settings dialog whose visible rows and starting values depend on which kind of
 * content screen was handed in through setViewMode, and writes the edited values to
 * PreferencesManager when OK is pressed. onCreateDialog inflates one shared layout and looks up
 * every checkbox, spinner and table row. It then uses instanceof tests on viewMode to hide the
 * rows that do not apply and to load stored values into the rows that do. The OK handler repeats
 * instanceof tests of the same kind to pick the keys it writes, so the type lists on the load side
 * and the save side have to be kept in step. After the writes it asks EpgController to run the
 * VIEWSETTINGS_CHANGED task; the cancel button goes to CancelDialogListener.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;

import app.ContentFragment;
import app.epg.list.EpgSingleFragment;
import app.alvitra.AlviTraFragment;
import app.model.MovieFragment;
import app.timer.TimerFragment;
import app.core.EpgController;
import app.prefs.PreferencesManager;
import app.remote.ui.RemoteMode;
import app.zapper.ZapperFragment;
import app.nowplaying.NowPlayingMode;
import screenshot.ScreenshotMode;
import epg.magazine.EpgMagazineFragment;
import epg.timeline.TimelineFragment;

import de.zenrotec.dreamepg.premium.R;

/**
 * Dialog fragment built on BaseDialogFragment, whose resolveActivity() supplies the context for
 * inflation, for every EpgController lookup and for every PreferencesManager call.
 */
public final class ViewSettingsDialog extends BaseDialogFragment {
    /**
     * Screen the dialog is configured for; only instanceof tests read it. If it is null or of a
     * type not tested here, every check fails: almost every optional row is hidden, and OK writes
     * no preference key, only the change task.
     */
    public ContentFragment viewMode;

    /**
     * Works in three stages: look up all widgets, build the AlertDialog with its OK and cancel
     * handlers, then set each widget's visibility and starting value from preferences. The last
     * stage runs after create() and still takes effect, because it changes the same inflated view
     * the dialog already holds.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because AlertDialog.setView attaches the view later; with a
        // null root, inflate does not apply the layout params of the root tag.
        LayoutInflater inflater = LayoutInflater.from(resolveActivity());
        View view = inflater.inflate(R.layout.fragment_dialog_view, null);

        // dual is true as soon as any of the four EpgController flags is set. When it is true, the
        // picon click rows, the card view box, the timer line box and the event popup rows are
        // hidden further down. The controller is fetched again through getOrCreateInstance for
        // each flag.
        boolean dual = EpgController.getOrCreateInstance(resolveActivity()).dvbPlayer
                || EpgController.getOrCreateInstance(resolveActivity()).autotimerPending
                || EpgController.getOrCreateInstance(resolveActivity()).isZapOrExtra()
                || EpgController.getOrCreateInstance(resolveActivity()).genreLoaded;

        // Every widget is looked up whatever the mode, because both the visibility stage and the
        // anonymous OK handler capture these locals. Each id must exist in fragment_dialog_view,
        // since findViewById returns null for a missing id and the later calls on it would fail.
        CheckBox showChannelNumber = view.findViewById(R.id.checkBoxChannelNumber);
        CheckBox showStreamButton = view.findViewById(R.id.checkBoxStreamButton);
        CheckBox showChannelName = view.findViewById(R.id.checkBoxChannelName);
        CheckBox showAfter = view.findViewById(R.id.checkBoxShowAfter);
        CheckBox showProgress = view.findViewById(R.id.checkBoxShowProgressbar);
        CheckBox showVirtualFolder = view.findViewById(R.id.checkBoxShowVirtualFolder);
        CheckBox showMovie = view.findViewById(R.id.checkBoxShowMovieIcon);
        CheckBox alwaysDesc = view.findViewById(R.id.checkBoxAlwaysShowDesc);
        CheckBox showTimerline = view.findViewById(R.id.checkBoxShowTunerState);
        CheckBox preview = view.findViewById(R.id.checkBoxPreview);
        CheckBox screenVideo = view.findViewById(R.id.checkBoxShowVideo);
        CheckBox screenOSD = view.findViewById(R.id.checkBoxShowOSD);
        CheckBox fitScreen = view.findViewById(R.id.checkBoxFitScreen);
        CheckBox daySelection = view.findViewById(R.id.checkBoxDaySelector);
        CheckBox fab = view.findViewById(R.id.checkBoxShowFAB);
        CheckBox cards = view.findViewById(R.id.checkBoxShowCards);

        // Spinner settings are stored as the selected position, some of them shifted by a fixed
        // offset that the save side subtracts and the load side adds back. spinnerTimeline,
        // timelineFont and timelineRow are shared by the timeline and magazine screens under
        // different keys.
        Spinner spinner = view.findViewById(R.id.spinner_picon_background);
        Spinner iconSize = view.findViewById(R.id.spinner_picon_size);
        Spinner spinnerTimeline = view.findViewById(R.id.spinner_picon_background_timeline);
        Spinner shortClick = view.findViewById(R.id.spinner_picon_shortclick);
        Spinner longClick = view.findViewById(R.id.spinner_picon_longclick);
        Spinner eventClick = view.findViewById(R.id.spinner_eventPopup);
        Spinner timelineFont = view.findViewById(R.id.spinner_timelineFont);
        Spinner timelineRow = view.findViewById(R.id.spinner_timelineRowHeight);
        Spinner magazineCol = view.findViewById(R.id.spinner_timelineRowWidth);
        Spinner textSize = view.findViewById(R.id.spinner_textsize);

        // Rows come in pairs (x and x2) that are always shown or hidden together. The variable
        // names do not always match the layout ids: timelineRowWidth is layoutTimelineColWidth and
        // timelineRowEventPopup2 is layoutEventPopup.
        TableRow timelineRowBackground = view.findViewById(R.id.layoutPiconBackground);
        TableRow timelineRowBackground2 = view.findViewById(R.id.layoutPiconBackground2);
        TableRow timelineRowBackgroundTimeline = view.findViewById(R.id.layoutPiconBackgroundTimeline);
        TableRow timelineRowBackgroundTimeline2 = view.findViewById(R.id.layoutPiconBackgroundTimeline2);
        TableRow timelineRowShortClick = view.findViewById(R.id.layoutPiconShortClick);
        TableRow timelineRowShortClick2 = view.findViewById(R.id.layoutPiconShortClick2);
        TableRow timelineRowLongClick = view.findViewById(R.id.layoutPiconLongClick);
        TableRow timelineRowLongClicks2 = view.findViewById(R.id.layoutPiconLongClick2);
        TableRow timelineRowFont = view.findViewById(R.id.layoutTimelineFont);
        TableRow timelineRowFont2 = view.findViewById(R.id.layoutTimelineFont2);
        TableRow timelineRowHeight = view.findViewById(R.id.layoutTimelineRowHeight);
        TableRow timelineRowHeight2 = view.findViewById(R.id.layoutTimelineRowHeight2);
        TableRow timelineRowWidth = view.findViewById(R.id.layoutTimelineColWidth);
        TableRow timelineRowWidth2 = view.findViewById(R.id.layoutTimelineRowWidth2);
        TableRow timelineRowEventPopup = view.findViewById(R.id.layoutTimelineEventPopup);
        TableRow timelineRowEventPopup2 = view.findViewById(R.id.layoutEventPopup);
        TableRow timelineRowIconSize = view.findViewById(R.id.layoutPiconSize);
        TableRow timelineRowIconSize2 = view.findViewById(R.id.layoutPiconSize2);
        TableRow timelineRowTextSize = view.findViewById(R.id.layoutTextSize);
        TableRow timelineRowTextSize2 = view.findViewById(R.id.layoutTextSize2);

        // CheckBoxSyncListener gets OSD as its synced box and video as its trigger box. If a click
        // on video leaves both boxes unchecked, OSD is checked again. Example: OSD off and video
        // on, the user unticks video, both are now off, so OSD is set back to checked.
        screenVideo.setOnClickListener(new CheckBoxSyncListener(screenOSD, screenVideo));
        screenOSD.setOnClickListener(new CheckBoxLinkListener(screenOSD, screenVideo));
        // All three boxes get View.OnClickListener instances. These fire only on user clicks, not
        // on the setChecked calls made while loading below, so stored values are shown exactly as
        // they were saved.
        preview.setOnClickListener(new CheckBoxToggleListener(preview, screenVideo, screenOSD));


        // The theme comes from the controller's getDialogTheme. setCancelable(true) lets the back
        // key close the dialog as a cancel, which skips the OK handler and writes nothing.
        AlertDialog dlg = new AlertDialog.Builder(resolveActivity(),
                EpgController.getOrCreateInstance(resolveActivity()).getDialogTheme())
                .setTitle(R.string.view_settings_title)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            // Reads the widgets as they stand when OK is pressed and writes only
                            // the keys that belong to the current viewMode. Values of widgets that
                            // were hidden for this mode are not saved.
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                int which) {

                                // Same three types whose showProgress box is shown by the load
                                // code. The virtual folder flag is limited further to
                                // MovieFragment, the only type that shows that box.
                                if (viewMode instanceof AlviTraFragment
                                        || viewMode instanceof EpgSingleFragment || viewMode instanceof MovieFragment) {
                                    PreferencesManager.init(resolveActivity())
                                            .putBoolean("check_show_progress",
                                                    showProgress.isChecked());

                                    if (viewMode instanceof MovieFragment) {
                                        PreferencesManager.init(resolveActivity())
                                                .putBoolean("virtual_folder",
                                                        showVirtualFolder.isChecked());
                                    }
                                }

                                if (viewMode instanceof AlviTraFragment
                                        || viewMode instanceof EpgSingleFragment
                                        || viewMode instanceof TimerFragment
                                        || viewMode instanceof TimelineFragment) {
                                    PreferencesManager.init(resolveActivity()).putBoolean("check_show_movie",
                                            true);


                                }

                                // Stores the raw spinner position as a decimal string built with +
                                // "", e.g. position 2 becomes "2". The load side hands the read
                                // value straight to setSelection, so no offset is involved.
                                if (viewMode instanceof AlviTraFragment || viewMode instanceof MovieFragment || viewMode instanceof TimerFragment) {
                                    PreferencesManager.init(resolveActivity())
                                            .putString("picon_background",
                                                    spinner.getSelectedItemPosition()
                                                            + "");
                                }

                                // Written for five types even when dual has hidden the click rows.
                                // In that case the spinners still hold the positions loaded from
                                // preferences, so the stored values are written back unchanged.
                                if (viewMode instanceof AlviTraFragment || viewMode instanceof MovieFragment || viewMode instanceof TimerFragment
                                        || viewMode instanceof TimelineFragment || viewMode instanceof EpgMagazineFragment) {
                                    PreferencesManager.init(resolveActivity())
                                            .putString("picon_short_click",
                                                    shortClick.getSelectedItemPosition()
                                                            + "");

                                    PreferencesManager.init(resolveActivity())
                                            .putString("picon_long_click",
                                                    longClick.getSelectedItemPosition()
                                                            + "");
                                }

                                // Same three types that show showStreamButton in the load code.
                                if (viewMode instanceof AlviTraFragment
                                        || viewMode instanceof MovieFragment
                                        || viewMode instanceof EpgSingleFragment) {

                                    PreferencesManager.init(resolveActivity())
                                            .putBoolean(
                                                    "show_stream_button",
                                                    showStreamButton.isChecked());

                                }

                                // AlviTraFragment is the only type that shows showAfter and
                                // showChannelNumber, so these two keys are written only for it.
                                if (viewMode instanceof AlviTraFragment) {
                                    PreferencesManager.init(resolveActivity())
                                            .putBoolean("check_show_after",
                                                    showAfter.isChecked());

                                    PreferencesManager.init(resolveActivity())
                                            .putBoolean("show_channel_number",
                                                    showChannelNumber.isChecked());
                                }

                                // picon_size is saved as position minus one and read back plus
                                // one. Position 0 stores "-1" and position 3 stores "2"; on load,
                                // 0 is passed as the first getInteger argument, which gives
                                // position 1.
                                if (viewMode instanceof AlviTraFragment
                                        || viewMode instanceof TimerFragment
                                        || viewMode instanceof MovieFragment) {
                                    PreferencesManager.init(resolveActivity())
                                            .putBoolean("show_channel_name",
                                                    showChannelName.isChecked());

                                    PreferencesManager.init(resolveActivity())
                                            .putString(
                                                    "picon_size",
                                                    (iconSize.getSelectedItemPosition() - 1)
                                                            + "");
                                }

                                // textsize uses the same minus-one offset as picon_size. On load,
                                // 1 is passed as the first getInteger argument, which gives
                                // position 2.
                                if (viewMode instanceof AlviTraFragment
                                        || viewMode instanceof TimerFragment
                                        || viewMode instanceof MovieFragment
                                        || viewMode instanceof EpgSingleFragment) {

                                    PreferencesManager.init(resolveActivity())
                                            .putString(
                                                    "textsize",
                                                    (textSize.getSelectedItemPosition() - 1)
                                                            + "");

                                }

                                // Timeline font is saved with an offset of two and row height with
                                // an offset of one. Font position 4 stores "2" and height position
                                // 0 stores "-1"; the load code adds two and one back.
                                if (viewMode instanceof TimelineFragment) {

                                    PreferencesManager.init(resolveActivity())
                                            .putString(
                                                    "timeline_font",
                                                    (timelineFont.getSelectedItemPosition() - 2)
                                                            + "");

                                    PreferencesManager.init(resolveActivity())
                                            .putString(
                                                    "timeline_height",
                                                    (timelineRow.getSelectedItemPosition() - 1)
                                                            + "");

                                    PreferencesManager.init(resolveActivity())
                                            .putBoolean("timeline_desc",
                                                    alwaysDesc.isChecked());

                                    PreferencesManager.init(resolveActivity())
                                            .putBoolean("check_show_timerline",
                                                    showTimerline.isChecked());

                                    PreferencesManager.init(resolveActivity())
                                            .putBoolean("check_show_dayselection_timeline",
                                                    daySelection.isChecked());

                                    // check_show_fab and eventpopup_click are written here and
                                    // again in the magazine branch under the same keys, so the
                                    // timeline and magazine screens share these two values.
                                    PreferencesManager.init(resolveActivity())
                                            .putBoolean("check_show_fab",
                                                    fab.isChecked());

                                    // spinnerTimeline fills picon_background_timeline here and
                                    // picon_background_magazine in the magazine branch, both as
                                    // raw positions.
                                    PreferencesManager.init(resolveActivity())
                                            .putString(
                                                    "picon_background_timeline",
                                                    spinnerTimeline
                                                            .getSelectedItemPosition()
                                                            + "");

                                    PreferencesManager.init(resolveActivity())
                                            .putString("eventpopup_click",
                                                    eventClick.getSelectedItemPosition()
                                                            + "");

                                }

                                // Magazine reuses timelineFont and timelineRow under magazine_*
                                // keys. The font keeps the offset of two, but height and width are
                                // saved as raw positions, which matches the load side adding
                                // nothing to them.
                                if (viewMode instanceof EpgMagazineFragment) {

                                    PreferencesManager.init(resolveActivity())
                                            .putString(
                                                    "magazine_font",
                                                    (timelineFont.getSelectedItemPosition() - 2)
                                                            + "");

                                    PreferencesManager.init(resolveActivity())
                                            .putString(
                                                    "magazine_height",
                                                    (timelineRow.getSelectedItemPosition())
                                                            + "");

                                    PreferencesManager.init(resolveActivity())
                                            .putString(
                                                    "magazine_width",
                                                    (magazineCol.getSelectedItemPosition())
                                                            + "");

                                    PreferencesManager.init(resolveActivity())
                                            .putString(
                                                    "picon_background_magazine",
                                                    spinnerTimeline
                                                            .getSelectedItemPosition()
                                                            + "");

                                    PreferencesManager.init(resolveActivity())
                                            .putBoolean("check_show_dayselection_magazine",
                                                    daySelection.isChecked());

                                    PreferencesManager.init(resolveActivity())
                                            .putBoolean("check_show_fab",
                                                    fab.isChecked());

                                    PreferencesManager.init(resolveActivity())
                                            .putString("eventpopup_click",
                                                    eventClick.getSelectedItemPosition()
                                                            + "");

                                }

                                // Preview, video and OSD flags get one key per mode with a suffix
                                // (_remote, _zap, _nowplaying, _screenshot). The else-if chain
                                // picks exactly one suffix. ScreenshotMode saves no preview key
                                // because its preview box is hidden.
                                if (viewMode instanceof RemoteMode
                                        || viewMode instanceof ZapperFragment
                                        || viewMode instanceof NowPlayingMode
                                        || viewMode instanceof ScreenshotMode) {

                                    if (viewMode instanceof RemoteMode) {
                                        PreferencesManager.init(resolveActivity())
                                                .putBoolean(
                                                        "check_showpreview_remote",
                                                        preview.isChecked());

                                        PreferencesManager.init(resolveActivity()).putBoolean(
                                                "check_screen_video_remote",
                                                screenVideo.isChecked());

                                        PreferencesManager.init(resolveActivity()).putBoolean(
                                                "check_screen_osd_remote",
                                                screenOSD.isChecked());
                                    } else if (viewMode instanceof ZapperFragment) {
                                        PreferencesManager.init(resolveActivity()).putBoolean(
                                                "check_showpreview_zap",
                                                preview.isChecked());

                                        PreferencesManager.init(resolveActivity())
                                                .putBoolean("check_screen_video_zap",
                                                        screenVideo.isChecked());

                                        PreferencesManager.init(resolveActivity()).putBoolean(
                                                "check_screen_osd_zap", screenOSD.isChecked());
                                    } else if (viewMode instanceof NowPlayingMode) {
                                        PreferencesManager.init(resolveActivity()).putBoolean(
                                                "check_showpreview_nowplaying",
                                                preview.isChecked());

                                        PreferencesManager.init(resolveActivity()).putBoolean(
                                                "check_screen_video_nowplaying",
                                                screenVideo.isChecked());

                                        PreferencesManager.init(resolveActivity()).putBoolean(
                                                "check_screen_osd_nowplaying",
                                                screenOSD.isChecked());
                                    } else if (viewMode instanceof ScreenshotMode) {
                                        PreferencesManager.init(resolveActivity()).putBoolean(
                                                "check_screen_video_screenshot",
                                                screenVideo.isChecked());

                                        PreferencesManager.init(resolveActivity()).putBoolean(
                                                "check_screen_osd_screenshot",
                                                screenOSD.isChecked());
                                    }
                                }

                                // remotecontrol_fit is written only for RemoteMode, the only mode
                                // that makes fitScreen visible.
                                if (viewMode instanceof RemoteMode) {
                                    PreferencesManager.init(resolveActivity()).putBoolean(
                                            "remotecontrol_fit",
                                            fitScreen.isChecked());

                                }

                                // use_cardview is written only for EpgSingleFragment. When dual
                                // hid the box, its loaded value is saved back unchanged.
                                if (viewMode instanceof EpgSingleFragment) {
                                    PreferencesManager.init(resolveActivity()).putBoolean("use_cardview",
                                            cards.isChecked());

                                }


                                // Runs after every write so that code reacting to
                                // VIEWSETTINGS_CHANGED already sees the new values. It is sent for
                                // every viewMode, even when no key above matched.
                                EpgController.getOrCreateInstance(resolveActivity()).runTask(null, "VIEWSETTINGS_CHANGED");
                            }
                        })
                .setNegativeButton(R.string.cancel, new CancelDialogListener())
                .create();


        // The fit-to-screen box is shown and loaded only for RemoteMode, with false when nothing
        // is stored.
        if (viewMode instanceof RemoteMode) {
            fitScreen.setVisibility(View.VISIBLE);
            fitScreen.setChecked(PreferencesManager.init(resolveActivity())
                    .getBoolean2("remotecontrol_fit", false));
        } else {
            fitScreen.setVisibility(View.GONE);
        }

        // Loads the same suffixed keys the OK handler writes, each with true as its default. The
        // four modes share the preview, video and OSD boxes, and the branch chooses which key set
        // fills them.
        if (viewMode instanceof RemoteMode || viewMode instanceof ZapperFragment
                || viewMode instanceof NowPlayingMode || viewMode instanceof ScreenshotMode) {
            if (viewMode instanceof RemoteMode) {
                preview.setChecked(PreferencesManager.init(resolveActivity())
                        .getBoolean2("check_showpreview_remote",
                                true));

                screenVideo.setChecked(PreferencesManager.init(resolveActivity())
                        .getBoolean2(
                                "check_screen_video_remote", true));

                screenOSD.setChecked(PreferencesManager.init(resolveActivity())
                        .getBoolean2("check_screen_osd_remote", true));
            } else if (viewMode instanceof ZapperFragment) {
                preview.setChecked(PreferencesManager.init(resolveActivity())
                        .getBoolean2("check_showpreview_zap", true));

                screenVideo.setChecked(PreferencesManager.init(resolveActivity())
                        .getBoolean2("check_screen_video_zap", true));

                screenOSD.setChecked(PreferencesManager.init(resolveActivity())
                        .getBoolean2("check_screen_osd_zap", true));
            } else if (viewMode instanceof NowPlayingMode) {
                preview.setChecked(PreferencesManager.init(resolveActivity())
                        .getBoolean2("check_showpreview_nowplaying",
                                true));

                screenVideo.setChecked(PreferencesManager.init(resolveActivity())
                        .getBoolean2(
                                "check_screen_video_nowplaying", true));

                screenOSD.setChecked(PreferencesManager.init(resolveActivity())
                        .getBoolean2("check_screen_osd_nowplaying",
                                true));
            } else if (viewMode instanceof ScreenshotMode) {
                screenVideo.setChecked(PreferencesManager.init(resolveActivity())
                        .getBoolean2(
                                "check_screen_video_screenshot", true));

                screenOSD.setChecked(PreferencesManager.init(resolveActivity())
                        .getBoolean2(
                                "check_screen_osd_screenshot", true));
            }

            // ScreenshotMode has no preview key, so its preview box stays hidden while video and
            // OSD are shown.
            if (viewMode instanceof ScreenshotMode) {
                preview.setVisibility(View.GONE);
            } else {
                preview.setVisibility(View.VISIBLE);
            }
            screenVideo.setVisibility(View.VISIBLE);
            screenOSD.setVisibility(View.VISIBLE);
        } else {
            // For every other mode all three boxes are hidden. Their click listeners are still
            // attached but cannot be reached.
            preview.setVisibility(View.GONE);
            screenVideo.setVisibility(View.GONE);
            screenOSD.setVisibility(View.GONE);
        }

        // check_show_progress defaults to true, so the progress bar box starts ticked when the key
        // was never saved.
        if (viewMode instanceof AlviTraFragment || viewMode instanceof EpgSingleFragment || viewMode instanceof MovieFragment) {
            showProgress.setChecked(PreferencesManager.init(resolveActivity()).getBoolean2(
                    "check_show_progress", true));
            showProgress.setVisibility(View.VISIBLE);
        } else {
            showProgress.setVisibility(View.GONE);
        }

        if (viewMode instanceof MovieFragment) {
            showVirtualFolder.setChecked(PreferencesManager.init(resolveActivity()).getBoolean2(
                    "virtual_folder", true));
            showVirtualFolder.setVisibility(View.VISIBLE);
        } else {
            showVirtualFolder.setVisibility(View.GONE);
        }

        // The value read with 0 as its first argument is used as the spinner position unchanged,
        // matching the raw position that OK stores.
        if (viewMode instanceof AlviTraFragment || viewMode instanceof MovieFragment || viewMode instanceof TimerFragment) {
            spinner.setSelection(PreferencesManager.init(resolveActivity())
                    .getInteger(0,
                            "picon_background"));

            timelineRowBackground.setVisibility(View.VISIBLE);
            timelineRowBackground2.setVisibility(View.VISIBLE);
        } else {
            timelineRowBackground.setVisibility(View.GONE);
            timelineRowBackground2.setVisibility(View.GONE);
        }

        // Positions are read with 1 and 2 as the first getInteger argument. The four click rows
        // are hidden while dual is true, though the spinners are still filled.
        if (viewMode instanceof AlviTraFragment || viewMode instanceof MovieFragment || viewMode instanceof TimerFragment
                || viewMode instanceof TimelineFragment || viewMode instanceof EpgMagazineFragment) {
            shortClick.setSelection(PreferencesManager.init(resolveActivity())
                    .getInteger(1,
                            "picon_short_click"));

            longClick.setSelection(PreferencesManager.init(resolveActivity())
                    .getInteger(2,
                            "picon_long_click"));

            timelineRowShortClick.setVisibility(dual ? View.GONE : View.VISIBLE);
            timelineRowLongClick.setVisibility(dual ? View.GONE : View.VISIBLE);
            timelineRowShortClick2.setVisibility(dual ? View.GONE : View.VISIBLE);
            timelineRowLongClicks2.setVisibility(dual ? View.GONE : View.VISIBLE);
        } else {
            timelineRowShortClick.setVisibility(View.GONE);
            timelineRowLongClick.setVisibility(View.GONE);
            timelineRowShortClick2.setVisibility(View.GONE);
            timelineRowLongClicks2.setVisibility(View.GONE);
        }

        if (viewMode instanceof AlviTraFragment || viewMode instanceof EpgSingleFragment || viewMode instanceof TimerFragment
                || viewMode instanceof TimelineFragment) {
            showMovie.setChecked(PreferencesManager.init(resolveActivity()).getBoolean2(
                    "check_show_movie",
                    true));

            showMovie.setVisibility(View.GONE);
        } else {
            showMovie.setVisibility(View.GONE);
        }

        // show_channel_name defaults to false. Icon size is shown for the same three types, and
        // its picon_size value gets one added before setSelection to undo the save offset.
        if (viewMode instanceof AlviTraFragment || viewMode instanceof TimerFragment || viewMode instanceof MovieFragment) {
            showChannelName.setChecked(PreferencesManager.init(resolveActivity()).getBoolean2(
                    "show_channel_name", false));

            showChannelName.setVisibility(View.VISIBLE);

            // Example: stored "-1" selects position 0, and stored 2 selects position 3.
            iconSize.setSelection(PreferencesManager.init(resolveActivity())
                    .getInteger(0,
                            "picon_size") + 1);

            iconSize.setVisibility(View.VISIBLE);
            timelineRowIconSize.setVisibility(View.VISIBLE);
            timelineRowIconSize2.setVisibility(View.VISIBLE);
        } else {
            showChannelName.setVisibility(View.GONE);
            iconSize.setVisibility(View.GONE);
            timelineRowIconSize.setVisibility(View.GONE);
            timelineRowIconSize2.setVisibility(View.GONE);
        }

        if (viewMode instanceof AlviTraFragment || viewMode instanceof TimerFragment || viewMode instanceof MovieFragment
                || viewMode instanceof EpgSingleFragment) {

            // Stored textsize plus one, e.g. stored 0 selects position 1; the value of 1 passed as
            // the first argument selects position 2.
            textSize.setSelection(PreferencesManager.init(resolveActivity())
                    .getInteger(1,
                            "textsize") + 1);

            textSize.setVisibility(View.VISIBLE);
            timelineRowTextSize.setVisibility(View.VISIBLE);
            timelineRowTextSize2.setVisibility(View.VISIBLE);
        } else {
            textSize.setVisibility(View.GONE);
            timelineRowTextSize.setVisibility(View.GONE);
            timelineRowTextSize2.setVisibility(View.GONE);
        }

        // show_stream_button defaults to true.
        if (viewMode instanceof AlviTraFragment || viewMode instanceof MovieFragment || viewMode instanceof EpgSingleFragment) {
            showStreamButton.setChecked(PreferencesManager.init(resolveActivity()).getBoolean2(
                    "show_stream_button", true));

            showStreamButton.setVisibility(View.VISIBLE);
        } else {
            showStreamButton.setVisibility(View.GONE);
        }

        // Only AlviTraFragment shows these two boxes: showAfter defaults to true and
        // showChannelNumber to false.
        if (viewMode instanceof AlviTraFragment) {
            showAfter.setChecked(PreferencesManager.init(resolveActivity()).getBoolean2(
                    "check_show_after", true));

            showAfter.setVisibility(View.VISIBLE);

            showChannelNumber.setChecked(PreferencesManager.init(resolveActivity()).getBoolean2(
                    "show_channel_number", false));

            showChannelNumber.setVisibility(View.VISIBLE);
        } else {
            showAfter.setVisibility(View.GONE);
            showChannelNumber.setVisibility(View.GONE);
        }

        // use_cardview defaults to false. The box is hidden while dual is true, but its loaded
        // state is still saved on OK.
        if (viewMode instanceof EpgSingleFragment) {
            cards.setChecked(PreferencesManager.init(resolveActivity()).getBoolean2(
                    "use_cardview", false));

            cards.setVisibility(dual ? View.GONE : View.VISIBLE);
        } else {
            cards.setVisibility(View.GONE);
        }

        // The event popup position is read with 1 as the first argument and used raw, matching the
        // raw save.
        if (viewMode instanceof TimelineFragment) {
            eventClick.setSelection(PreferencesManager.init(resolveActivity())
                    .getInteger(1,
                            "eventpopup_click"));

            // The font is read through getIntForProfile on getInstance(), not getInteger on
            // init(), with 8 passed when isVersionB() is true and 2 otherwise. Adding two gives
            // position 10 or 4 for those values, undoing the minus-two offset of the save side.
            timelineFont.setSelection(PreferencesManager.getInstance().getIntForProfile(
                    EpgController.getOrCreateInstance(resolveActivity()).isVersionB() ? 8 : 2,
                    "timeline_font") + 2);

            // The first argument is 0 when isVersionB() is true and 1 otherwise, giving position 1
            // or 2 after the plus-one offset.
            timelineRow.setSelection(PreferencesManager.init(resolveActivity())
                    .getInteger(
                            EpgController.getOrCreateInstance(resolveActivity()).isVersionB() ? 0 : 1,
                            "timeline_height") + 1);

            spinnerTimeline.setSelection(PreferencesManager.init(resolveActivity())
                    .getInteger(0,
                            "picon_background_timeline"));

            // The default for timeline_desc follows isVersionB(), so the box starts ticked only in
            // that case when the key is unset.
            alwaysDesc.setChecked(PreferencesManager.init(resolveActivity())
                    .getBoolean2("timeline_desc",
                            EpgController.getOrCreateInstance(resolveActivity()).isVersionB()));

            showTimerline.setChecked(PreferencesManager.init(resolveActivity()).getBoolean2(
                    "check_show_timerline", false));

            daySelection.setChecked(PreferencesManager.init(resolveActivity()).getBoolean2(
                    "check_show_dayselection_timeline", true));

            fab.setChecked(PreferencesManager.init(resolveActivity()).getBoolean2("check_show_fab", true));

            alwaysDesc.setVisibility(View.VISIBLE);
            // The timer line box and the event popup spinner and rows are hidden while dual is
            // true. The day selection and always-description boxes stay visible.
            showTimerline.setVisibility(dual ? View.GONE : View.VISIBLE);
            daySelection.setVisibility(View.VISIBLE);
            timelineRowFont.setVisibility(View.VISIBLE);
            timelineRowHeight.setVisibility(View.VISIBLE);
            timelineRowBackgroundTimeline2.setVisibility(View.VISIBLE);
            timelineRowFont2.setVisibility(View.VISIBLE);
            timelineRowHeight2.setVisibility(View.VISIBLE);
            timelineRowBackgroundTimeline.setVisibility(View.VISIBLE);
            // The column width rows belong only to the magazine screen, so they are hidden for the
            // timeline.
            timelineRowWidth.setVisibility(View.GONE);
            timelineRowWidth2.setVisibility(View.GONE);
            eventClick.setVisibility(dual ? View.GONE : View.VISIBLE);
            timelineRowEventPopup.setVisibility(dual ? View.GONE : View.VISIBLE);
            timelineRowEventPopup2.setVisibility(dual ? View.GONE : View.VISIBLE);
        } else if (viewMode instanceof EpgMagazineFragment) {
            eventClick.setSelection(PreferencesManager.init(resolveActivity())
                    .getInteger(1,
                            "eventpopup_click"));

            timelineFont.setSelection(PreferencesManager
                    .getInstance().getIntForProfile(
                            EpgController.getOrCreateInstance(resolveActivity()).isVersionB() ? 8 : 2,
                            "magazine_font") + 2);

            timelineRow.setSelection(PreferencesManager.init(resolveActivity())
                    .getInteger(1,
                            "magazine_height"));

            magazineCol.setSelection(PreferencesManager.init(resolveActivity())
                    .getInteger(1,
                            "magazine_width"));

            spinnerTimeline.setSelection(PreferencesManager.init(resolveActivity())
                    .getInteger(0,
                            "picon_background_magazine"));

            // The always-description and timer line boxes are timeline-only and stay hidden here.
            // Width and event popup rows are shown whatever dual is.
            alwaysDesc.setVisibility(View.GONE);
            daySelection.setChecked(PreferencesManager.init(resolveActivity()).getBoolean2(
                    "check_show_dayselection_magazine", true));

            fab.setChecked(PreferencesManager.init(resolveActivity()).getBoolean2("check_show_fab", true));

            daySelection.setVisibility(View.VISIBLE);
            showTimerline.setVisibility(View.GONE);
            timelineRowFont.setVisibility(View.VISIBLE);
            timelineRowHeight.setVisibility(View.VISIBLE);
            timelineRowBackgroundTimeline2.setVisibility(View.VISIBLE);
            timelineRowFont2.setVisibility(View.VISIBLE);
            timelineRowHeight2.setVisibility(View.VISIBLE);
            timelineRowBackgroundTimeline.setVisibility(View.VISIBLE);
            timelineRowWidth.setVisibility(View.VISIBLE);
            timelineRowWidth2.setVisibility(View.VISIBLE);
            eventClick.setVisibility(View.VISIBLE);
            timelineRowEventPopup.setVisibility(View.VISIBLE);
            timelineRowEventPopup2.setVisibility(View.VISIBLE);
        } else {
            // For every other mode the timeline and magazine widgets are hidden, along with the
            // fab box.
            alwaysDesc.setVisibility(View.GONE);
            daySelection.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            showTimerline.setVisibility(View.GONE);
            timelineRowFont.setVisibility(View.GONE);
            timelineRowHeight.setVisibility(View.GONE);
            timelineRowBackgroundTimeline2.setVisibility(View.GONE);
            timelineRowFont2.setVisibility(View.GONE);
            timelineRowHeight2.setVisibility(View.GONE);
            timelineRowBackgroundTimeline.setVisibility(View.GONE);
            timelineRowWidth.setVisibility(View.GONE);
            timelineRowWidth2.setVisibility(View.GONE);
            eventClick.setVisibility(View.GONE);
            timelineRowEventPopup.setVisibility(View.GONE);
            timelineRowEventPopup2.setVisibility(View.VISIBLE);
        }

        return dlg;
    }

    /**
     * Call before the dialog is shown. The OK handler reads this field when OK is pressed, so a
     * later call changes which keys are saved but not which values were loaded.
     */
    public final void setViewMode(ContentFragment viewMode) {
        this.viewMode = viewMode;

    }

}
