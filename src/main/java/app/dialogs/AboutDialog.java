/*
 * Builds the About box as an AlertDialog around an inflated layout. The dialog shows the version
 * string, the last and next auto-update times taken from preferences, the active profile (or
 * "offline"), and the buy rows only in the free variant. Tapping the version five or more times
 * turns on logging, and tapping the last-update time opens a status dialog built from stored
 * update preferences. The negative button opens the changelog and the neutral button shows a
 * licenses dialog built from a fixed notice list. Every context access goes through
 * resolveActivity() from BaseDialogFragment.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.changelog.ChangelogDialog;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.prefs.PreferencesManager;
import org.apache.commons.lang3.time.DateUtils;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.BSD3ClauseLicense;
import de.psdev.licensesdialog.licenses.GnuLesserGeneralPublicLicense21;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import java.text.ParseException;
import java.util.Date;

/**
 * About dialog
 */
public final class AboutDialog extends BaseDialogFragment {
    /**
     * Static, so all instances share one counter; it is reset to 0 each time a dialog is built and
     * raised by the version tap listener.
     */
    public static int clickCount;

    /**
     * Read only when the controller's alarmsSuspended flag is set; it then prefixes the CPU ABI
     * text with "Premium".
     */
    public boolean premium;

    /**
     * All values are read once, when the dialog is created, so they do not refresh while it stays
     * open; only the last-update status popup rereads preferences on each tap.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Build dialog
        final LayoutInflater factory = LayoutInflater.from(resolveActivity());
        // A null root is passed because the view is attached later through setView on the builder.
        final View view = factory.inflate(R.layout.fragment_dialog_about, null);

        final TextView lastUpdateView = (TextView) view.findViewById(R.id.textViewLastUpdate);
        final TextView nextUpdateView = (TextView) view.findViewById(R.id.textViewNextUpdate);
        final TextView activeProfileView = (TextView) view.findViewById(R.id.textViewActiveProfile);
        final TextView versionView = (TextView) view.findViewById(R.id.textViewVersion);
        final TextView versionView2 = (TextView) view.findViewById(R.id.textViewVersion2);
        // Any exception in this block, such as a failed package lookup, is swallowed; the version
        // text then keeps its layout default and no tap listener is attached.
        try {
            // Produces "<versionName> (Build <versionCode>)", for example "2.1 (Build 210)"; the
            // package info is fetched twice for the two parts.
            final String version = resolveActivity().getPackageManager().getPackageInfo(resolveActivity().getPackageName(), 0).versionName + " (Build " + resolveActivity().getPackageManager().getPackageInfo(resolveActivity().getPackageName(), 0).versionCode + ")";
            // versionView2 is written only while alarms are suspended; otherwise it keeps the text
            // from the layout.
            if (EpgController.getOrCreateInstance(resolveActivity()).alarmsSuspended)
                versionView2.setText(premium ? "Premium (" + Build.CPU_ABI + ")" : Build.CPU_ABI);
            versionView.setText(resolveActivity().getString(R.string.version) + " " + version);
            // The row tableRowTitle33 is hidden when either the dvbPlayer flag or isZapOrExtra()
            // is true.
            if (EpgController.getOrCreateInstance(resolveActivity()).dvbPlayer || EpgController.getOrCreateInstance(resolveActivity()).isZapOrExtra()) {
                view.findViewById(R.id.tableRowTitle33).setVisibility(View.GONE);
            }
            // The reset means each newly built About dialog needs its own five taps.
            clickCount = 0;
            versionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickCount++;

                    // The counter is not reset here, so the fifth tap and every later one enable
                    // logging and show the toast again.
                    if (clickCount >= 5) {
                        EpgController.setLoggingEnabled(resolveActivity(), true);

                        // A failing toast is ignored so that the menu invalidation below still
                        // runs.
                        try {
                            Toast.makeText(resolveActivity(), R.string.debug_enabled, Toast.LENGTH_LONG).show();
                        } catch (final Exception e) {
                            // Ignore
                        }
                        // Makes the activity rebuild its options menu after logging has been
                        // switched on.
                        resolveActivity().invalidateOptionsMenu();
                    }
                }
            });
        } catch (final Exception e) {
            // Nothing
        }

        // Both update rows are hidden for version B or while alarms are suspended.
        if (EpgController.getOrCreateInstance(resolveActivity()).isVersionB() || EpgController.getOrCreateInstance(resolveActivity()).alarmsSuspended) {
            view.findViewById(R.id.tableRowLastUpdate).setVisibility(View.GONE);
            view.findViewById(R.id.tableRowNextUpdate).setVisibility(View.GONE);
        }

        lastUpdateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new builder is made on each tap, so the popup shows the preference values
                // current at that moment.
                final AlertDialog.Builder builder = new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).getDialogTheme());
                builder.setTitle(resolveActivity().getString(R.string.update_last_status));

                StringBuilder message = new StringBuilder();
                message.append(resolveActivity().getString(R.string.update_last_start));
                message.append(": ");
                // Each of the three status fields falls back to the localized "unknown" string
                // when its key holds no value.
                message.append(PreferencesManager.init(resolveActivity()).getString2("updateStatusStart", resolveActivity().getString(R.string.unknown)));
                message.append("\n");
                message.append(resolveActivity().getString(R.string.update_last_end));
                message.append(": ");
                message.append(PreferencesManager.init(resolveActivity()).getString2("updateStatusEnd", resolveActivity().getString(R.string.unknown)));
                message.append("\n");
                message.append(resolveActivity().getString(R.string.update_last_status));
                message.append(": ");
                message.append(PreferencesManager.init(resolveActivity()).getString2("updateStatus", resolveActivity().getString(R.string.unknown)));

                // The "Error:" line is added only when updateError is non-empty; the empty default
                // therefore means no error line.
                final String lastAutoupdateError = PreferencesManager.init(resolveActivity()).getString2("updateError", "");
                if (lastAutoupdateError != null && lastAutoupdateError.length() > 0) {
                    message.append("\n");
                    message.append("Error: ");
                    message.append(lastAutoupdateError);
                }

                builder.setMessage(message.toString());
                builder.setPositiveButton(R.string.close, null);
                builder.create().show();
            }
        });

        // Default values
        lastUpdateView.setText(R.string.unknown);
        // These defaults stay in place when the matching preference is empty or fails to parse
        // below.
        nextUpdateView.setText(R.string.disabled);

        final String lastUpdateValue = PreferencesManager.init(resolveActivity()).getString2("last_autoupdate", "");
        final String nextUpdateValue = PreferencesManager.init(resolveActivity()).getString2("next_autoupdate", "");
        if (lastUpdateValue != null && lastUpdateValue.length() > 0) {
            try {
                // The stored string is parsed with the database timestamp pattern and re-rendered
                // in the short date-time format; a ParseException leaves the "unknown" default.
                final Date value = DateUtils.parseDate(lastUpdateValue, EpgDatabaseHelper.getTimestampFormat().getPattern());
                // The text is underlined through HTML, marking the view that carries the status
                // click listener.
                lastUpdateView.setText(Html.fromHtml("<u>" + EpgDatabaseHelper.getDateTimeShortFormat().format(value) + "</u>"));
            } catch (ParseException e) {
                // nothing
            }
        }

        if (nextUpdateValue != null && nextUpdateValue.length() > 0) {
            try {
                final Date value = DateUtils.parseDate(nextUpdateValue, EpgDatabaseHelper.getTimestampFormat().getPattern());
                // Same parse as above, but shown without underline; a parse failure keeps
                // "disabled".
                nextUpdateView.setText(EpgDatabaseHelper.getDateTimeShortFormat().format(value));
            } catch (ParseException e) {
                // nothing
            }
        }

        // When profileFlag is set, "offline" is shown instead of the active profile name.
        if (PreferencesManager.init(resolveActivity()).profileFlag) {
            activeProfileView.setText(R.string.offline);
        } else {
            activeProfileView.setText(PreferencesManager.init(resolveActivity()).getActiveProfileName());
        }

        final TableRow tableRowBuy = (TableRow) view.findViewById(R.id.tableRowBuy1);
        final TableRow tableRowBuy2 = (TableRow) view.findViewById(R.id.tableRowBuy2);
        // Only the rows' visibility depends on the free version; the buy button's listener is
        // attached in every case.
        if (EpgController.getOrCreateInstance(resolveActivity()).isFreeVersion()) {
            tableRowBuy.setVisibility(View.VISIBLE);
            tableRowBuy2.setVisibility(View.VISIBLE);
        } else {
            tableRowBuy.setVisibility(View.GONE);
            tableRowBuy2.setVisibility(View.GONE);
        }

        final ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButtonBuy);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EpgController.getOrCreateInstance(resolveActivity()).openPremiumLink(resolveActivity());
            }
        });

        // A null positive listener means OK only closes the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).getDialogTheme()).setTitle(resolveActivity().getString(R.string.app_name)).setView(view).setCancelable(true).setPositiveButton(R.string.ok, null);

        builder.setNegativeButton(R.string.changelog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The changelog opens only when the host is MainActivity; otherwise the button
                // just closes the About dialog.
                if (resolveActivity() instanceof MainActivity) {
                    final Dialog chlDlg = new ChangelogDialog(resolveActivity()).createDialog(resolveActivity(),
                            false);
                    chlDlg.show();
                }
            }
        });
        builder.setNeutralButton(R.string.licenses_short, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The notice list is rebuilt on every press of the licenses button.
                final Notices notices = new Notices();
                notices.addNotice(new Notice("Apache Commons Lang", "", "Copyright 2001-2016 The Apache Software Foundation", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("Apache Commons Net", "", "Copyright 2001-2016 The Apache Software Foundation", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("ViewPagerIndicator", "", "Copyright (C) 2011 Erik Sandvall Copyright (C) 2011 Sam Porter", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("material-intro", "", "Copyright 2016 Anton Weber", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("FloatingActionButton", "", "Copyright 2015 Oleh Koval", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("MemorizingTrustManager", "", "Copyright (c) 2010 Max Muster <max@mail.example>", new MITLicense()));
                notices.addNotice(new Notice("libVLC", "https://wiki.videolan.org/LibVLC/", "Copyright \u00a9 2016 VLC authors, VideoLAN and VideoLabs", new GnuLesserGeneralPublicLicense21()));
                notices.addNotice(new Notice("FFmpeg", "https://www.ffmpeg.org/", "", new GnuLesserGeneralPublicLicense21()));
                notices.addNotice(new Notice("opus", "https://www.opus-codec.org/", "", new BSD3ClauseLicense()));
                notices.addNotice(new Notice("mpeg123", "http://www.mpg123.de/", "", new GnuLesserGeneralPublicLicense21()));
                notices.addNotice(new Notice("Standout", "", "Copyright 2012 by Tom Lin", new MITLicense()));
                notices.addNotice(new Notice("TapTargetView", "", "Copyright 2016 Keepsafe Software Inc.", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("ParallaxScroll", "", "Copyright (c) 2014 Ben Adler", new MITLicense()));
                // JSch uses the custom JschLicenseNotice, whose text comes from a raw resource.
                notices.addNotice(new Notice("JCraft JSch", "", "", new JschLicenseNotice()));
                notices.addNotice(new Notice("MPAndroidChart", "", "Copyright 2016 Paul Brenner", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("SimpleStorage", "", "Copyright \u00a9 2020-2022 Rudi Santoso S.", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("Spectrum", "", "Copyright (c) 2016 The Blue Alliance", new MITLicense()));
                notices.addNotice(new Notice("bare-bones-digest", "", "Copyright (c) 2015, 2016, 2017 Nils Ekholm", new MITLicense()));
                notices.addNotice(new Notice("AndroidTreeView", "", "Ivan Petrenko", new ApacheSoftwareLicense20()));
                notices.addNotice(new Notice("Material Design Icons", "", "Google", new ApacheSoftwareLicense20()));

                final Context context = resolveActivity();
                final String title = context.getString(R.string.notices_title);
                final String closeText = context.getString(R.string.notices_close);
                final String style = context.getString(R.string.notices_default_style);
                // Adds the licensing library's own license, shows full license texts, and applies
                // the CSS style from a string resource.
                final LicensesDialog noticesDialog = new LicensesDialog.Builder(context)
                        .setNotices(notices)
                        .setIncludeOwnLicense(true)
                        .setShowFullLicenseText(true)
                        .setNoticesCssStyle(style)
                        .setTitle(title)
                        .setCloseText(closeText)
                        .build();
                noticesDialog.show();
            }
        });

        // Returns the built dialog, which DialogFragment then displays.
        return builder.create();
    }
}
