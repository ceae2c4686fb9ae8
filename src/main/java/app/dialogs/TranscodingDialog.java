/*
 * Asks whether to stream plainly or transcode, then starts the work either for a file or for a
 * service. The caller fills the public fields before showing the dialog. A non-null streamFile
 * sends both buttons to a StreamTask for that file; otherwise EpgController.zapAndStream runs with
 * requestId, timer and the subtitle and audio flags. The Custom and Default radio buttons show or
 * hide the transcoding settings, and with Custom checked the four spinners start from stored
 * preferences. Only the Transcode button writes preferences back.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import de.zenrotec.dreamepg.premium.R;

import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import app.tasks.StreamTask;
import app.tasks.TaskManager;

public final class TranscodingDialog extends BaseDialogFragment {
    /**
     * allowAudio and allowSubtitles, like requestId and timer, reach only zapAndStream, while
     * filePath and options go to both paths.
     */
    public boolean allowAudio;
    public boolean allowSubtitles;
    public String filePath;
    public EpgEvent options;
    public int requestId;
    /**
     * Null selects the service path through zapAndStream in both button handlers.
     */
    public String streamFile = null;
    public ServiceEntry timer;

    /**
     * Shows the transcoding_settings section when z is true and hides it otherwise.
     */
    public static void setTranscodingVisible(View layout, boolean z) {
        if (z) {
            layout.findViewById(R.id.transcoding_settings).setVisibility(View.VISIBLE);
        } else {
            layout.findViewById(R.id.transcoding_settings).setVisibility(View.GONE);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        final LayoutInflater layoutInflaterFrom = LayoutInflater.from(resolveActivity());
        final View view = layoutInflaterFrom.inflate(R.layout.fragment_dialog_transcoding, null);
        final RadioButton custom = view.findViewById(R.id.radioButtonCustom);
        Spinner framerateSpinner = (Spinner) view.findViewById(R.id.spinner_wizard_transcode_framerate);
        Spinner bitrateSpinner  = (Spinner) view.findViewById(R.id.spinner_wizard_transcode_bitrate);
        Spinner resolutionSpinner = (Spinner) view.findViewById(R.id.spinner_wizard_transcode_resolution);
        Spinner codecSpinner = (Spinner) view.findViewById(R.id.spinner_wizard_transcode_codec);

        // The Transcode handler indexes these arrays by spinner position, so each spinner's
        // entries must follow the same order as its array.
        String[] streamingframerates = getSafeResources().getStringArray(R.array.pref_transcoding_framerate_value);
        String[] streamingbitrates = getSafeResources().getStringArray(R.array.pref_transcoding_bitrate_value);
        String[] streamingresolutions = getSafeResources().getStringArray(R.array.pref_transcoding_resolution);
        String[] streamingcodecs = getSafeResources().getStringArray(R.array.pref_transcoding_codec);

        // Both listeners keep the settings section in step with the radio choice, whichever button
        // fires.
        custom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                TranscodingDialog.setTranscodingVisible(view, z);
            }
        });

        ((RadioButton) view.findViewById(R.id.radioButtonDefault)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                TranscodingDialog.setTranscodingVisible(view, !z);
            }
        });

        // setChecked also fires the Custom listener, and the direct call sets visibility even when
        // the checked state does not change.
        if (PreferencesManager.init(resolveActivity()).getBoolean2("transcoding_params_enabled", false)) {
            custom.setChecked(true);
            setTranscodingVisible(view, true);
        } else {
            custom.setChecked(false);
            setTranscodingVisible(view, false);
        }

        // Load options
        if (custom.isChecked()) {
            // Spinners are preset only when Custom starts checked; switching to Custom later
            // leaves them at the layout's initial choice. Framerate defaults to 29970 and is
            // matched as an integer against each entry.
            int selectedValue = PreferencesManager.init(resolveActivity()).getIntForProfile(29970, "transcoding_framerate");

            // Linear search for the first entry equal to the stored value; if that is the third
            // entry, index stops at 2. With no match the spinner falls back to position 3, and a
            // non-numeric entry makes parseInt throw.
            int index = 0;
            boolean found = false;
            for (String item : streamingframerates) {
                if (Integer.parseInt(item) == selectedValue) {
                    found = true;
                    break;
                }
                index++;
            }
            if (found) {
                framerateSpinner.setSelection(index);
            } else {
                framerateSpinner.setSelection(3);
            }

            // Resolution and codec are matched as strings and fall back to the first position.
            String selectedValue2 = PreferencesManager.init(resolveActivity()).getString2("transcoding_resolution", "1280x720");

            index = 0;
            found = false;
            for (String item : streamingresolutions) {
                if (item.equals(selectedValue2)) {
                    found = true;
                    break;
                }
                index++;
            }
            if (found) {
                resolutionSpinner.setSelection(index);
            } else {
                resolutionSpinner.setSelection(0);
            }

            String selectedValue3 = PreferencesManager.init(resolveActivity()).getString2("transcoding_codec", "Auto");

            index = 0;
            found = false;
            for (String item : streamingcodecs) {
                if (item.equals(selectedValue3)) {
                    found = true;
                    break;
                }
                index++;
            }
            if (found) {
                codecSpinner.setSelection(index);
            } else {
                codecSpinner.setSelection(0);
            }

            // Bitrate defaults to 500000 and falls back to position 5 when no entry matches.
            int selectedValue4 = PreferencesManager.init(resolveActivity()).getIntForProfile(500000, "transcoding_bitrate");

            index = 0;
            found = false;
            for (String item : streamingbitrates) {
                if (Integer.parseInt(item) == selectedValue4) {
                    found = true;
                    break;
                }
                index++;
            }
            if (found) {
                bitrateSpinner.setSelection(index);
            } else {
                bitrateSpinner.setSelection(5);
            }
        }

        // Build dialog
        return new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).getDialogTheme())
                .setTitle(R.string.stream_or_transcode)
                .setView(view).setCancelable(true)
                .setPositiveButton(R.string.stream_or_transcode_stream, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Stream passes false as the transcode flag and saves no preferences, so
                        // spinner changes made in this dialog are not kept.
                        if (TranscodingDialog.this.streamFile != null) {
                            TaskManager.getInstance(resolveActivity()).addTask(new StreamTask("Stream file", TranscodingDialog.this.streamFile, false, TranscodingDialog.this.filePath, TranscodingDialog.this.options));
                        } else {
                            EpgController.getOrCreateInstance(resolveActivity()).zapAndStream(resolveActivity(), TranscodingDialog.this.requestId, TranscodingDialog.this.timer, false, TranscodingDialog.this.allowSubtitles, TranscodingDialog.this.allowAudio, null, TranscodingDialog.this.options);
                        }
                    }
                }
        ).setNeutralButton(R.string.stream_or_transcode_transcode, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // The Custom state is stored every time. The four values are stored only
                        // when Custom is checked, as the array strings at the selected positions.
                        PreferencesManager.init(resolveActivity()).putBoolean("transcoding_params_enabled", custom.isChecked());

                        if (custom.isChecked()) {
                            PreferencesManager.init(resolveActivity()).putString("transcoding_framerate", streamingframerates[framerateSpinner.getSelectedItemPosition()]);
                            PreferencesManager.init(resolveActivity()).putString("transcoding_bitrate", streamingbitrates[bitrateSpinner.getSelectedItemPosition()]);
                            PreferencesManager.init(resolveActivity()).putString("transcoding_resolution", streamingresolutions[resolutionSpinner.getSelectedItemPosition()]);
                            PreferencesManager.init(resolveActivity()).putString("transcoding_codec", streamingcodecs[codecSpinner.getSelectedItemPosition()]);
                        }

                        // Same routing as the Stream button, but with the transcode flag set to
                        // true and only after the preferences above are written.
                        if (TranscodingDialog.this.streamFile != null) {
                            TaskManager.getInstance(resolveActivity()).addTask(new StreamTask("Transcode file", TranscodingDialog.this.streamFile, true, TranscodingDialog.this.filePath, TranscodingDialog.this.options));
                        } else {
                            EpgController.getOrCreateInstance(resolveActivity()).zapAndStream(resolveActivity(), TranscodingDialog.this.requestId, TranscodingDialog.this.timer, true, TranscodingDialog.this.allowSubtitles, TranscodingDialog.this.allowAudio, null, TranscodingDialog.this.options);
                        }

                        // cancel() closes the dialog and also notifies any cancel listener set on
                        // it.
                        dialog.cancel();
                    }
                }
        ).create();
    }
}
