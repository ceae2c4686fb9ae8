/*
 * Runs one wizard step that collects streaming settings: host, two stream ports, HTTPS flags,
 * player choice, optional logins and transcoding options, all read from and written to
 * PreferencesManager. initViews fills the layout from stored values, falling back to the
 * internal-connection keys, and wires listeners that show, hide and retune dependent controls. It
 * also stores the view in the static rootView, which saveSettings and propertyChange read later,
 * so it must run first. saveSettings writes everything back, then either leaves directly or starts
 * ConnectionCheckTask, whose result decides between error dialogs and closeWizard.
 */
package app.wizard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.adapters.StreamingProfileSpinnerAdapter;
import app.core.DreamEpgConnection;
import app.core.EpgController;
import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.dreamepg.premium.R;
import app.dvr.DvrConfig;
import app.prefs.PreferencesManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class StreamingWizardFragment extends WizardStepFragment implements PropertyChangeListener {

    /**
     * Holds the view given to initViews. saveSettings and propertyChange find their controls
     * through it, so both assume initViews has already run for the current layout; being static,
     * each new instance overwrites it.
     */
    public static View rootView;
    /**
     * Once-per-instance flags. After showHttpsWarning or showHttpsServiceWarning has shown its
     * dialog, the flag stays true, so toggling a checkbox again or saving does not repeat that
     * dialog.
     */
    public boolean httpsHintShown = false;
    public boolean httpsSvcHintShown = false;
    /**
     * Created only in initViews when both alarmsSuspended and autotimerPending are set;
     * propertyChange walks its profiles, so it relies on that branch having run.
     */
    public StreamingProfileSpinnerAdapter profileAdapter;

    /**
     * Picks the default service-port text. The checks run in order, so demo mode returns "443"
     * even when autotimerPending is also set; otherwise autotimerPending gives "9981" and every
     * other case "8001". The HTTPS-channels listener compares the service field against this
     * value, so changing it changes which ports that listener treats as the default.
     */
    public static String getDefaultPort() {
        if (EpgController.getOrCreateInstance(getHostActivity()).isDemoMode())
            return "443";
        if (EpgController.autotimerPending)
            return "9981";
        else
            return "8001";
    }

    /**
     * Leaves this step either by finishing the activity or by moving to the next slide. The
     * stream-mode test is separate from the if/else chain below, so after finish() control still
     * reaches the profile-mode checks and may call advanceSlide as well.
     */
    public static void closeWizard() {
        if (getWizardActivity().isStreamMode()) {
            getWizardActivity().finish();
        }
        // A new profile whose stored profile_type is exactly "External" ends the wizard; any other
        // type, including a missing one read as "", moves on to the next slide. Editing an
        // existing profile always finishes, and the plain setup flow always advances.
        if (getWizardActivity().isProfileMode() && WizardActivityMaterial.newProfileMode) {
            if ("External".equals(PreferencesManager.init(getHostActivity()).getString2("profile_type", "")))
                getWizardActivity().finish();
            else
                getWizardActivity().advanceSlide();
        } else if (getWizardActivity().isProfileMode())
            getWizardActivity().finish();
        else
            getWizardActivity().advanceSlide();
    }

    /**
     * Shows or hides the transcoding login fields. Enabling does not force them visible: they
     * follow the main transcoding checkbox, so with transcoding off they stay GONE even when login
     * is on. Disabling also disables both edit texts, so they cannot take input while hidden.
     */
    public static void setTranscodeFieldsEnabled(final View rootView, boolean enabled) {
        final EditText editTextTranscodeUser = (EditText) rootView.findViewById(R.id.editTextWizardTranscodeUser);
        final EditText editTextTranscodePassword = (EditText) rootView.findViewById(R.id.editTextWizardTranscodePassword);
        final TextView textViewUsernameTranscode = (TextView) rootView.findViewById(R.id.textViewUsernameTranscode);
        final TextView textViewTranscodePassword = (TextView) rootView.findViewById(R.id.textViewTranscodePassword);
        final CheckBox checkBoxTranscoding = (CheckBox) rootView.findViewById(R.id.checkBoxWizardTranscoding);

        if (enabled) {
            editTextTranscodeUser.setEnabled(true);
            editTextTranscodePassword.setEnabled(true);
            editTextTranscodeUser.setVisibility(toVisibility(checkBoxTranscoding.isChecked()));
            editTextTranscodePassword.setVisibility(toVisibility(checkBoxTranscoding.isChecked()));
            textViewUsernameTranscode.setVisibility(toVisibility(checkBoxTranscoding.isChecked()));
            textViewTranscodePassword.setVisibility(toVisibility(checkBoxTranscoding.isChecked()));

        } else {
            editTextTranscodeUser.setEnabled(false);
            editTextTranscodePassword.setEnabled(false);
            editTextTranscodeUser.setVisibility(View.GONE);
            editTextTranscodePassword.setVisibility(View.GONE);
            textViewUsernameTranscode.setVisibility(View.GONE);
            textViewTranscodePassword.setVisibility(View.GONE);

        }
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wizard_04_streaming;
    }

    @Override
    public final void initViews(View view) {
        // Published first so that saveSettings, which takes no view argument, and propertyChange
        // reach the same layout later.
        StreamingWizardFragment.rootView = view;
        // Hands this step's Resources to the shared connection object before any reachability
        // check runs.
        DreamEpgConnection.getInstance().resources = getStepResources();
        // Registers for EpgController property events; onDestroyView removes the registration, and
        // propertyChange handles the profile-list event.
        EpgController.getOrCreateInstance(getHostActivity()).addPropertyListener(this);
        int w = getAvailableWidth();
        final EditText editTextHost = (EditText) view.findViewById(R.id.editTextWizardServer);
        final EditText editTextPortMovie = (EditText) view.findViewById(R.id.editTextWizardPortMovie);
        final EditText editTextPortService = (EditText) view.findViewById(R.id.editTextWizardPortService);
        final CheckBox checkBoxDisabled = (CheckBox) view.findViewById(R.id.checkBoxWizardDisableForProfile);
        final CheckBox checkBoxTranscoding = (CheckBox) view.findViewById(R.id.checkBoxWizardTranscoding);
        final CheckBox checkBoxTranscodingParams = (CheckBox) view.findViewById(R.id.checkBoxWizardTranscodingParams);
        final CheckBox checkBoxHTTPS = (CheckBox) view.findViewById(R.id.checkBoxWizardHTTPS);
        final CheckBox checkBoxHTTPSChannels = (CheckBox) view.findViewById(R.id.checkBoxWizardHTTPSChannels);
        final CheckBox checkBoxHTTPSTranscoding = (CheckBox) view.findViewById(R.id.checkBoxWizardHTTPSTranscoding);
        final CheckBox checkBoxStreamAuthentication = (CheckBox) view.findViewById(R.id.checkBoxWizardStreamLogin);
        final CheckBox checkBoxTranscodeAuthentication = (CheckBox) view.findViewById(R.id.checkBoxWizardTranscodeLogin);
        final EditText editTextPortTranscoding = (EditText) view.findViewById(R.id.editTextWizardTranscodingPort);


        final EditText editTextTranscodeUser = (EditText) view.findViewById(R.id.editTextWizardTranscodeUser);
        final EditText editTextTranscodePassword = (EditText) view.findViewById(R.id.editTextWizardTranscodePassword);
        final TextView textViewUsernameTranscode = (TextView) view.findViewById(R.id.textViewUsernameTranscode);
        final TextView textViewTranscodePassword = (TextView) view.findViewById(R.id.textViewTranscodePassword);
        final TextView textViewTranscodingBehaviour = (TextView) view.findViewById(R.id.textViewTranscodingBehaviour);
        final TextView textViewTranscodingPort = (TextView) view.findViewById(R.id.textViewTranscodingPort);
        final TextView textViewTranscodingFrames = (TextView) view.findViewById(R.id.textViewTranscodingFrames);
        final TextView textViewTranscodingType = (TextView) view.findViewById(R.id.textViewTranscodingType);
        final TextView textViewTranscodingResolution = (TextView) view.findViewById(R.id.textViewTranscodingResolution);
        final TextView textViewTranscodingBitrate = (TextView) view.findViewById(R.id.textViewTranscodingBitrate);
        final TextView textViewTranscodingCodec = (TextView) view.findViewById(R.id.textViewTranscodingCodec);

        EpgController.getOrCreateInstance(getHostActivity()).addPropertyListener(this);
        final Spinner spinnerStreamingApp = (Spinner) view.findViewById(R.id.spinner_wizard_streamingapp);
        final Spinner spinnerTranscodeOptions = (Spinner) view.findViewById(R.id.spinner_wizard_transcode_options);
        final Spinner spinnerTranscodeType = (Spinner) view.findViewById(R.id.spinner_wizard_transcode_type);
        final Spinner spinnerTranscodeFramerate = (Spinner) view.findViewById(R.id.spinner_wizard_transcode_framerate);
        final Spinner spinnerTranscodeBitWizard = (Spinner) view.findViewById(R.id.spinner_wizard_transcode_bitrate);
        final Spinner spinnerTranscodeResolutionWizard = (Spinner) view.findViewById(R.id.spinner_wizard_transcode_resolution);
        final Spinner spinnerTranscodeCodecWizard = (Spinner) view.findViewById(R.id.spinner_wizard_transcode_codec);
        final Spinner spinnerProfile = (Spinner) view.findViewById(R.id.spinner_profile);

        // Value arrays that map between stored preference strings and spinner positions.
        // saveSettings indexes the same arrays with the selected positions, so each spinner's
        // entries must be in the same order as its array.
        final String[] streamingApp = getStepResources().getStringArray(R.array.pref_streaming_value);
        final String[] streamingFramerates = getStepResources().getStringArray(R.array.pref_transcoding_framerate_value);
        final String[] streamingBitrates = getStepResources().getStringArray(R.array.pref_transcoding_bitrate_value);
        final String[] streamingResolutions = getStepResources().getStringArray(R.array.pref_transcoding_resolution);
        final String[] streamingCodecs = getStepResources().getStringArray(R.array.pref_transcoding_codec);
        final ViewGroup.LayoutParams lp = editTextPortMovie.getLayoutParams();


        // The port fields and the four transcoding-parameter spinners get 40% of the available
        // width, truncated toward zero: with w = 1001 the width is 400 px.
        lp.width = Double.valueOf(w * 0.4).intValue();
        editTextPortService.getLayoutParams().width = Double.valueOf(w * 0.4).intValue();
        spinnerTranscodeFramerate.getLayoutParams().width = Double.valueOf(w * 0.4).intValue();
        spinnerTranscodeBitWizard.getLayoutParams().width = Double.valueOf(w * 0.4).intValue();
        spinnerTranscodeResolutionWizard.getLayoutParams().width = Double.valueOf(w * 0.4).intValue();
        spinnerTranscodeCodecWizard.getLayoutParams().width = Double.valueOf(w * 0.4).intValue();

        // Master toggle for transcoding. Port, behaviour, type, HTTPS-for-transcoding and the
        // login checkbox follow it directly; the four parameter spinners and their labels also
        // need checkBoxTranscodingParams, and the login fields need
        // checkBoxTranscodeAuthentication.
        CompoundButton.OnCheckedChangeListener listenerTranscoding = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editTextPortTranscoding.setVisibility(toVisibility(isChecked));
                checkBoxTranscodingParams.setVisibility(toVisibility(isChecked));
                spinnerTranscodeFramerate.setVisibility(toVisibility(isChecked && checkBoxTranscodingParams.isChecked()));
                spinnerTranscodeBitWizard.setVisibility(toVisibility(isChecked && checkBoxTranscodingParams.isChecked()));
                spinnerTranscodeResolutionWizard.setVisibility(toVisibility(isChecked && checkBoxTranscodingParams.isChecked()));
                spinnerTranscodeCodecWizard.setVisibility(toVisibility(isChecked && checkBoxTranscodingParams.isChecked()));
                textViewTranscodingBehaviour.setVisibility(toVisibility(isChecked));
                textViewTranscodingType.setVisibility(toVisibility(isChecked));
                textViewTranscodingPort.setVisibility(toVisibility(isChecked));
                spinnerTranscodeOptions.setVisibility(toVisibility(isChecked));
                spinnerTranscodeType.setVisibility(toVisibility(isChecked));
                textViewTranscodingFrames.setVisibility(toVisibility(isChecked && checkBoxTranscodingParams.isChecked()));
                textViewTranscodingResolution.setVisibility(toVisibility(isChecked && checkBoxTranscodingParams.isChecked()));
                textViewTranscodingBitrate.setVisibility(toVisibility(isChecked && checkBoxTranscodingParams.isChecked()));
                textViewTranscodingCodec.setVisibility(toVisibility(isChecked && checkBoxTranscodingParams.isChecked()));
                textViewUsernameTranscode.setVisibility(toVisibility(isChecked && checkBoxTranscodeAuthentication.isChecked()));
                textViewTranscodePassword.setVisibility(toVisibility(isChecked && checkBoxTranscodeAuthentication.isChecked()));
                editTextTranscodeUser.setVisibility(toVisibility(isChecked && checkBoxTranscodeAuthentication.isChecked()));
                editTextTranscodePassword.setVisibility(toVisibility(isChecked && checkBoxTranscodeAuthentication.isChecked()));
                checkBoxTranscodeAuthentication.setVisibility(toVisibility(isChecked));
                checkBoxHTTPSTranscoding.setVisibility(toVisibility(isChecked));
                editTextPortTranscoding.requestFocus();

                // The first time transcoding is switched on, a warning dialog appears.
                // transcoding_hint is written before show(), so the hint is not offered again even
                // if show() throws; that exception is discarded.
                if (isChecked && !PreferencesManager.init(getContext()).getBoolean2("transcoding_hint", false)) {

                    PreferencesManager.init(getContext()).putBoolean("transcoding_hint", true);

                    AppCompatActivity activity = getHostActivity();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                    builder.setTitle(R.string.transcoding_warning_title);
                    builder.setMessage(R.string.transcoding_warning_msg);
                    builder.setPositiveButton(R.string.ok, null);
                    Dialog dialog = builder.create();

                    try {
                        dialog.show();
                    } catch (Exception e) {
                    }

                }
            }
        };

        // The listener is attached before the stored value is applied so that a restored true runs
        // it. setChecked calls the listener only when the state actually changes, which is why the
        // same visibility is set again explicitly further down.
        checkBoxTranscoding.setOnCheckedChangeListener(listenerTranscoding);
        checkBoxTranscoding.setChecked(PreferencesManager.init(getHostActivity()).getBoolean2("transcoding_enabled", false));

        // Recomputes the transcoding login fields from both checkboxes, so they appear only when
        // transcoding and transcoding login are both checked.
        CompoundButton.OnCheckedChangeListener listenerTranscodeAuth = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                textViewUsernameTranscode.setVisibility(toVisibility(checkBoxTranscodeAuthentication.isChecked() && checkBoxTranscoding.isChecked()));
                textViewTranscodePassword.setVisibility(toVisibility(checkBoxTranscodeAuthentication.isChecked() && checkBoxTranscoding.isChecked()));
                editTextTranscodeUser.setVisibility(toVisibility(checkBoxTranscodeAuthentication.isChecked() && checkBoxTranscoding.isChecked()));
                editTextTranscodePassword.setVisibility(toVisibility(checkBoxTranscodeAuthentication.isChecked() && checkBoxTranscoding.isChecked()));
            }
        };

        checkBoxTranscodeAuthentication.setOnCheckedChangeListener(listenerTranscodeAuth);

        // HTTPS for streams falls back to the internal-connection HTTPS flag when no streaming
        // value is saved. All three flags are restored before their listeners are attached below,
        // so restoring them neither rewrites the port fields nor shows warnings.
        checkBoxHTTPS.setChecked(PreferencesManager.init(getHostActivity()).getBoolean2("check_https_stream", PreferencesManager.init(getHostActivity()).getBoolean2("check_https_internal", false)));
        checkBoxHTTPSChannels.setChecked(PreferencesManager.init(getHostActivity()).getBoolean2("check_https_stream_svc", false));
        checkBoxHTTPSTranscoding.setChecked(PreferencesManager.init(getHostActivity()).getBoolean2("check_https_transcode", false));

        // Shows or hides the parameter spinners and labels with the parameters checkbox. Then
        // post() queues a ScrollToBottomRunnable on the scroll view, so it runs after this
        // callback returns and the new rows are already in the view tree.
        CompoundButton.OnCheckedChangeListener listenerTranscodingParams = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                spinnerTranscodeFramerate.setVisibility(toVisibility(isChecked && checkBoxTranscodingParams.isChecked()));
                spinnerTranscodeBitWizard.setVisibility(toVisibility(isChecked));
                spinnerTranscodeCodecWizard.setVisibility(toVisibility(isChecked));
                spinnerTranscodeResolutionWizard.setVisibility(toVisibility(isChecked));
                textViewTranscodingFrames.setVisibility(toVisibility(isChecked));
                textViewTranscodingCodec.setVisibility(toVisibility(isChecked));
                textViewTranscodingResolution.setVisibility(toVisibility(isChecked));
                textViewTranscodingBitrate.setVisibility(toVisibility(isChecked));

                final ScrollView mainScroll = (ScrollView) view.findViewById(androidx.transition.R.id.scrollView);
                mainScroll.post(new ScrollToBottomRunnable(mainScroll));
            }
        };

        // As with the transcoding checkbox, the listener is attached before the stored state is
        // restored so that a stored true passes through it.
        checkBoxTranscodingParams.setOnCheckedChangeListener(listenerTranscodingParams);
        checkBoxTranscodingParams.setChecked(PreferencesManager.init(getHostActivity()).getBoolean2("transcoding_params_enabled", false));

        // The per-profile disable checkbox is offered only while editing a profile with a nonzero
        // activeProfileId and only when alarmsSuspended is false; otherwise it is hidden.
        if (getWizardActivity().isProfileMode() && PreferencesManager.init(getHostActivity()).activeProfileId != 0) {
            if (!EpgController.alarmsSuspended) {
                checkBoxDisabled.setVisibility(View.VISIBLE);

                // The listener receives the host, port, player, HTTPS and transcoding controls. It
                // is attached before streaming_disabled is restored so that a stored true reaches
                // it.
                checkBoxDisabled.setOnCheckedChangeListener(new ToggleEnabledListener(editTextHost, editTextPortMovie, editTextPortService, spinnerStreamingApp, checkBoxHTTPS, checkBoxHTTPSChannels, checkBoxHTTPSTranscoding, checkBoxTranscoding));
                checkBoxDisabled.setChecked(PreferencesManager.init(getHostActivity()).getBoolean2("streaming_disabled", false));
            } else
                checkBoxDisabled.setVisibility(View.GONE);
        } else
            checkBoxDisabled.setVisibility(View.GONE);
        // Each field prefers its streaming key and falls back to the matching internal key, then
        // to a literal: the host ends at an empty string, the movie port at "80", the service port
        // at getDefaultPort() and the transcoding port at "8002".
        editTextHost.setText(PreferencesManager.init(getHostActivity()).getString2("edittext_host_streaming", PreferencesManager.init(getHostActivity()).getString2("edittext_host_internal", "")));
        editTextPortService.setText(PreferencesManager.init(getHostActivity()).getString2("edittext_port_streaming_service", getDefaultPort()));
        editTextPortMovie.setText(PreferencesManager.init(getHostActivity()).getString2("edittext_port_streaming_movie", PreferencesManager.init(getHostActivity()).getString2("edittext_port_internal", "80")));
        editTextPortTranscoding.setText(PreferencesManager.init(getHostActivity()).getString2("port_transcoding", "8002"));

        // The profile picker starts hidden and is shown only in the alarmsSuspended plus
        // autotimerPending branch below.
        view.findViewById(R.id.gridlayout_profile).setVisibility(View.GONE);
        // Three layouts. With alarmsSuspended the player picker is hidden, and autotimerPending
        // also hides transcoding and shows the profile picker. Otherwise a controller that is not
        // isVersionB restores and watches the hidden player spinner, and an isVersionB one hides
        // both the player picker and the transcoding checkbox.
        if (EpgController.getOrCreateInstance(getHostActivity()).alarmsSuspended) {
            spinnerStreamingApp.setVisibility(View.GONE);
            view.findViewById(R.id.text_streamingapp).setVisibility(View.GONE);
            view.findViewById(R.id.gridlayout_streamingapp).setVisibility(View.GONE);
            if (EpgController.getOrCreateInstance(getHostActivity()).autotimerPending) {
                checkBoxTranscoding.setVisibility(View.GONE);
                view.findViewById(R.id.textviewProfile).setVisibility(View.VISIBLE);
                view.findViewById(R.id.gridlayout_profile).setVisibility(View.VISIBLE);
                // The adapter's profiles are filled elsewhere; propertyChange selects the saved
                // profile once the profile-list event arrives.
                profileAdapter = new StreamingProfileSpinnerAdapter(getHostActivity());
                spinnerProfile.setAdapter(profileAdapter);
            }
        } else {

            // The spinner and its label are hidden here, but the selection is still restored and
            // watched, and saveSettings stores its position as global_player.
            if (!EpgController.getOrCreateInstance(getHostActivity()).isVersionB()) {
                spinnerStreamingApp.setVisibility(View.GONE);
                view.findViewById(R.id.text_streamingapp).setVisibility(View.GONE);
                // Default player
                boolean found_a = false;
                // Linear search for the stored player value, default "Internal". id_a counts the
                // entries skipped, so if the saved value sits at index 2 the loop breaks with id_a
                // = 2. When nothing matches, id_a ends at the array length and position 0 is used
                // instead.
                int id_a = 0;
                String saved_a = PreferencesManager.init(getHostActivity()).getString2("global_player", "Internal");
                for (String s_a : streamingApp) {
                    if (s_a.equals(saved_a)) {
                        found_a = true;
                        break;
                    }
                    id_a++;
                }
                if (found_a)
                    spinnerStreamingApp.setSelection(id_a);
                else
                    spinnerStreamingApp.setSelection(0);

                spinnerStreamingApp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view1, int position, long id) {
                        // Finds the label for the dialog by locating the first value equal to the
                        // selected one; with distinct values that index equals position.
                        String[] vals = StreamingWizardFragment.this.getStepResources().getStringArray(R.array.pref_streaming_value);
                        String[] labels = StreamingWizardFragment.this.getStepResources().getStringArray(R.array.pref_streaming_label);
                        String selectedVal = vals[position];
                        String selectedLabel = "";
                        int i = 0;
                        for (String s : vals) {
                            if (s.equals(selectedVal)) {
                                selectedLabel = labels[i];
                                break;
                            }
                            i++;
                        }
                        // The first three positions and the "Ask" and "System" values are never
                        // checked for installation. For any other entry that isPackageInstalled
                        // reports as missing, a dialog names the label and the selection falls
                        // back to position 1; that setSelection calls this listener again with
                        // position 1, which skips the check.
                        if (position > 2 && !EpgController.getOrCreateInstance(getHostActivity()).isPackageInstalled(selectedVal) && !"Ask".equals(selectedVal) && !"System".equals(selectedVal)) {
                            EpgController.showAppNotInstalledDialog(getHostActivity(), selectedLabel);
                            spinnerStreamingApp.setSelection(1);
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else {
                spinnerStreamingApp.setVisibility(View.GONE);
                view.findViewById(R.id.text_streamingapp).setVisibility(View.GONE);
                checkBoxTranscoding.setVisibility(View.GONE);
                view.findViewById(R.id.gridlayout_streamingapp).setVisibility(View.GONE);
            }
        }

        TextView txtDesc = (TextView) view.findViewById(R.id.textViewDesciption);

        // Profile editing with a nonzero activeProfileId gets the external description; the
        // first-run wizard and profile id 0 get the general one.
        if (getWizardActivity().isProfileMode() && PreferencesManager.init(getHostActivity()).activeProfileId != 0) {
            txtDesc.setText(getStepResources().getString(R.string.wizard_streaming_external));
        } else
            txtDesc.setText(getStepResources().getString(R.string.wizard_streaming));

        // Behaviour is saved as a position number, so it is restored directly as a spinner
        // position, defaulting to 1.
        spinnerTranscodeOptions.setSelection(PreferencesManager.init(getHostActivity()).getIntForProfile(1, "transcoding_behaviour"));

        // Framerates are stored as integers and matched by parsing each array entry, so a
        // non-numeric entry would make parseInt throw. The default is 29970; if the stored number
        // is not in the array, index 3 is selected rather than 0.
        int frameId = 3;
        boolean foundFramerate = false;
        int p = 0;
        int framerate = PreferencesManager.init(getHostActivity()).getIntForProfile(29970, "transcoding_framerate");
        for (String s : streamingFramerates) {
            int i = Integer.parseInt(s);
            if (i == framerate) {
                foundFramerate = true;
                break;
            }
            p++;
        }

        if (foundFramerate)
            spinnerTranscodeFramerate.setSelection(p);
        else
            spinnerTranscodeFramerate.setSelection(frameId);

        // foundFramerate and p are reused for the resolution, codec and bitrate searches, so both
        // are reset before each loop. Resolution and codec compare strings, default to "1280x720"
        // and "Auto", and fall back to index 0.
        foundFramerate = false;
        p = 0;
        String saved = PreferencesManager.init(getHostActivity()).getString2("transcoding_resolution", "1280x720");
        for (String s : streamingResolutions) {
            if (s.equals(saved)) {
                foundFramerate = true;
                break;
            }
            p++;
        }
        if (foundFramerate)
            spinnerTranscodeResolutionWizard.setSelection(p);
        else
            spinnerTranscodeResolutionWizard.setSelection(0);

        foundFramerate = false;
        p = 0;
        saved = PreferencesManager.init(getHostActivity()).getString2("transcoding_codec", "Auto");
        for (String s : streamingCodecs) {
            if (s.equals(saved)) {
                foundFramerate = true;
                break;
            }
            p++;
        }
        if (foundFramerate)
            spinnerTranscodeCodecWizard.setSelection(p);
        else
            spinnerTranscodeCodecWizard.setSelection(0);

        foundFramerate = false;
        p = 0;
        // Bitrate defaults to 500000 and falls back to index 5 when the stored value is not one of
        // the array entries.
        int id = 5;
        int bitrate = PreferencesManager.init(getHostActivity()).getIntForProfile(500000, "transcoding_bitrate");
        for (String s : streamingBitrates) {
            int i = Integer.parseInt(s);
            if (i == bitrate) {
                foundFramerate = true;
                break;
            }
            p++;
        }

        if (foundFramerate)
            spinnerTranscodeBitWizard.setSelection(p);
        else
            spinnerTranscodeBitWizard.setSelection(id);

        // Visibility is applied explicitly because the checkbox listeners ran only if setChecked
        // changed their state. Here the login labels follow transcoding alone; the
        // setTranscodeFieldsEnabled call near the end of initViews sets the login labels and
        // fields again.
        editTextPortTranscoding.setVisibility(toVisibility(checkBoxTranscoding.isChecked()));
        checkBoxTranscodingParams.setVisibility(toVisibility(checkBoxTranscoding.isChecked()));
        spinnerTranscodeFramerate.setVisibility(toVisibility(checkBoxTranscoding.isChecked() && checkBoxTranscodingParams.isChecked()));
        spinnerTranscodeBitWizard.setVisibility(toVisibility(checkBoxTranscoding.isChecked() && checkBoxTranscodingParams.isChecked()));
        spinnerTranscodeResolutionWizard.setVisibility(toVisibility(checkBoxTranscoding.isChecked() && checkBoxTranscodingParams.isChecked()));
        spinnerTranscodeCodecWizard.setVisibility(toVisibility(checkBoxTranscoding.isChecked() && checkBoxTranscodingParams.isChecked()));
        textViewTranscodingBehaviour.setVisibility(toVisibility(checkBoxTranscoding.isChecked()));
        textViewTranscodingType.setVisibility(toVisibility(checkBoxTranscoding.isChecked()));
        textViewTranscodingPort.setVisibility(toVisibility(checkBoxTranscoding.isChecked()));
        spinnerTranscodeOptions.setVisibility(toVisibility(checkBoxTranscoding.isChecked()));
        spinnerTranscodeType.setVisibility(toVisibility(checkBoxTranscoding.isChecked()));
        textViewTranscodingFrames.setVisibility(toVisibility(checkBoxTranscoding.isChecked() && checkBoxTranscodingParams.isChecked()));
        textViewTranscodingResolution.setVisibility(toVisibility(checkBoxTranscoding.isChecked() && checkBoxTranscodingParams.isChecked()));
        textViewTranscodingCodec.setVisibility(toVisibility(checkBoxTranscoding.isChecked() && checkBoxTranscodingParams.isChecked()));
        textViewTranscodingBitrate.setVisibility(toVisibility(checkBoxTranscoding.isChecked() && checkBoxTranscodingParams.isChecked()));
        textViewUsernameTranscode.setVisibility(toVisibility(checkBoxTranscoding.isChecked()));
        textViewTranscodePassword.setVisibility(toVisibility(checkBoxTranscoding.isChecked()));
        checkBoxTranscodeAuthentication.setVisibility(toVisibility(checkBoxTranscoding.isChecked()));

        // Checking HTTPS rewrites the movie port to "443" only if it still reads "80", so a custom
        // port survives; unchecking always resets it to "80", custom values included. Checking
        // also shows the HTTPS warning, at most once per instance.
        checkBoxHTTPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if ("80".equals(editTextPortMovie.getText().toString()))
                        editTextPortMovie.setText("443");
                    showHttpsWarning();

                } else {
                    editTextPortMovie.setText("80");
                }
            }
        });

        // Same pattern for the service port, with getDefaultPort() in place of "80": in the
        // default case "8001" becomes "443" when checked, and unchecking writes "8001" back.
        checkBoxHTTPSChannels.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (getDefaultPort().equals(editTextPortService.getText().toString()))
                        editTextPortService.setText("443");
                    showHttpsServiceWarning();

                } else {
                    editTextPortService.setText(getDefaultPort());
                }
            }
        });

        // HTTPS for transcoding changes no port and only triggers the service warning. That
        // warning shares httpsSvcHintShown with the channels checkbox, so whichever of the two is
        // checked first shows it.
        checkBoxHTTPSTranscoding.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showHttpsServiceWarning();
                }
            }
        });

        // The stored type is restored without animation before the listener is attached.
        spinnerTranscodeType.setSelection(PreferencesManager.init(getHostActivity()).getIntForProfile(0, "transcoding_type"), false);
        spinnerTranscodeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // While the spinner is enabled, picking a type fills in a transcoding port:
                // positions 0 and 3 give "8002", 1 gives "554", 2 gives getDefaultPort(), and any
                // later position leaves the field unchanged. A port the user typed earlier is
                // overwritten.
                if (spinnerTranscodeType.isEnabled()) {
                    if (position == 0)
                        editTextPortTranscoding.setText("8002");
                    else if (position == 1)
                        editTextPortTranscoding.setText("554");
                    else if (position == 2)
                        editTextPortTranscoding.setText(getDefaultPort());
                    else if (position == 3)
                        editTextPortTranscoding.setText("8002");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final EditText editTextStreamUser = (EditText) view.findViewById(R.id.editTextWizardStreamUser);
        final EditText editTextStreamPassword = (EditText) view.findViewById(R.id.editTextWizardStreamPassword);

        // Stream login falls back to the internal login: the user to edittext_user_internal and
        // then "root", the password to the internal password and then an empty string.
        editTextStreamUser.setText(PreferencesManager.init(getHostActivity()).getString2("edittext_user_stream", PreferencesManager.init(getHostActivity()).getString2("edittext_user_internal", "root")));
        editTextStreamPassword.setText(PreferencesManager.init(getHostActivity()).getString2("edittext_password_stream", PreferencesManager.init(getHostActivity()).getString2("edittext_password_internal", "")));

        // Focus moves to the password so the user can type it right after turning login on.
        checkBoxStreamAuthentication.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setStreamAuthEnabled(view, isChecked);
                editTextStreamPassword.requestFocus();
            }
        });

        // The stored state is applied through setChecked and again directly through
        // setStreamAuthEnabled, because the listener fires only on a real change.
        boolean streamAuthEnabledStream = PreferencesManager.init(getHostActivity()).getBoolean2("check_useauthentication_stream", PreferencesManager.init(getHostActivity()).getBoolean2("check_useauthentication_internal", false));
        editTextStreamUser.setEnabled(streamAuthEnabledStream);
        editTextStreamPassword.setEnabled(streamAuthEnabledStream);
        checkBoxStreamAuthentication.setChecked(streamAuthEnabledStream);
        setStreamAuthEnabled(view, streamAuthEnabledStream);


        // Transcoding login uses the same fallbacks as stream login: internal user and then
        // "root", internal password and then empty.
        editTextTranscodeUser.setText(PreferencesManager.init(getHostActivity()).getString2("edittext_user_transcode", PreferencesManager.init(getHostActivity()).getString2("edittext_user_internal", "root")));
        editTextTranscodePassword.setText(PreferencesManager.init(getHostActivity()).getString2("edittext_password_transcode", PreferencesManager.init(getHostActivity()).getString2("edittext_password_internal", "")));

        // Routes the login checkbox through setTranscodeFieldsEnabled, which keeps the fields
        // hidden while transcoding is off, and then focuses the password.
        checkBoxTranscodeAuthentication.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTranscodeFieldsEnabled(view, isChecked);
                editTextTranscodePassword.requestFocus();
            }
        });

        // As with stream login, the state is applied both through setChecked and directly, since
        // the listener runs only when the state changes.
        boolean transcodeAuthEnabled = PreferencesManager.init(getHostActivity()).getBoolean2("check_useauthentication_transcode", PreferencesManager.init(getHostActivity()).getBoolean2("check_useauthentication_internal", false));
        editTextTranscodeUser.setEnabled(transcodeAuthEnabled);
        editTextTranscodePassword.setEnabled(transcodeAuthEnabled);
        checkBoxTranscodeAuthentication.setChecked(transcodeAuthEnabled);
        setTranscodeFieldsEnabled(view, transcodeAuthEnabled);
        // autotimerPending hides the movie port field and its label; saveSettings still stores
        // whatever text the field holds.
        if (EpgController.getOrCreateInstance(getHostActivity()).autotimerPending) {
            editTextPortMovie.setVisibility(View.GONE);
            view.findViewById(R.id.textViewWizardPortMovie).setVisibility(View.GONE);

        }
        // The host gets focus last, after the restore steps above, whose listeners may have
        // requested focus for the port or password fields.
        editTextHost.requestFocus();

    }

    /**
     * Writes every field back to preferences, then decides how to leave the step. Always returns
     * false; moving on is done by closeWizard or finish, either here or once ConnectionCheckTask
     * completes.
     */
    @Override
    public final boolean saveSettings() {
        final EditText editTextHost = (EditText) rootView.findViewById(R.id.editTextWizardServer);
        final EditText editTextPortMovie = (EditText) rootView.findViewById(R.id.editTextWizardPortMovie);
        final EditText editTextPortService = (EditText) rootView.findViewById(R.id.editTextWizardPortService);
        final EditText editTextStreamPassword = (EditText) rootView.findViewById(R.id.editTextWizardStreamPassword);
        final EditText editTextStreamUser = (EditText) rootView.findViewById(R.id.editTextWizardStreamUser);
        final CheckBox checkBoxDisabled = (CheckBox) rootView.findViewById(R.id.checkBoxWizardDisableForProfile);
        final CheckBox checkBoxTranscoding = (CheckBox) rootView.findViewById(R.id.checkBoxWizardTranscoding);
        final CheckBox checkBoxTranscodingParams = (CheckBox) rootView.findViewById(R.id.checkBoxWizardTranscodingParams);
        final CheckBox checkBoxHTTPS = (CheckBox) rootView.findViewById(R.id.checkBoxWizardHTTPS);
        final CheckBox checkBoxHTTPSChannels = (CheckBox) rootView.findViewById(R.id.checkBoxWizardHTTPSChannels);
        final CheckBox checkBoxHTTPSTranscoding = (CheckBox) rootView.findViewById(R.id.checkBoxWizardHTTPSTranscoding);
        final CheckBox checkBoxStreamAuthentication = (CheckBox) rootView.findViewById(R.id.checkBoxWizardStreamLogin);
        final EditText editTextPortTranscoding = (EditText) rootView.findViewById(R.id.editTextWizardTranscodingPort);

        final EditText editTextPasswordTranscode = (EditText) rootView.findViewById(R.id.editTextWizardTranscodePassword);
        final EditText editTextUserTranscode = (EditText) rootView.findViewById(R.id.editTextWizardTranscodeUser);
        final CheckBox checkBoxTranscodeLogin = (CheckBox) rootView.findViewById(R.id.checkBoxWizardTranscodeLogin);

        final String[] streamingApp = getStepResources().getStringArray(R.array.pref_streaming_value);
        final String[] streamingFramerates = getStepResources().getStringArray(R.array.pref_transcoding_framerate_value);
        final String[] streamingBitrates = getStepResources().getStringArray(R.array.pref_transcoding_bitrate_value);
        final String[] streamingResolutions = getStepResources().getStringArray(R.array.pref_transcoding_resolution);
        final String[] streamingCodecs = getStepResources().getStringArray(R.array.pref_transcoding_codec);

        final Spinner spinnerStreamingApp = (Spinner) rootView.findViewById(R.id.spinner_wizard_streamingapp);
        // The player is saved from the spinner position even when the spinner is hidden, so the
        // value restored in initViews, or position 0 when nothing was restored, is written back.
        int position = spinnerStreamingApp.getSelectedItemPosition();
        String selectedVal = streamingApp[position];
        PreferencesManager.init(getHostActivity()).putString("global_player", selectedVal);

        final Spinner spinnerWizardTranscoding = (Spinner) rootView.findViewById(R.id.spinner_wizard_transcode_options);
        final Spinner spinnerWizardTranscodingType = (Spinner) rootView.findViewById(R.id.spinner_wizard_transcode_type);
        final Spinner spinnerWizardTranscodingFramerate = (Spinner) rootView.findViewById(R.id.spinner_wizard_transcode_framerate);
        final Spinner spinnerWizardTranscodingBitrate = (Spinner) rootView.findViewById(R.id.spinner_wizard_transcode_bitrate);
        final Spinner spinnerWizardTranscodingResolution = (Spinner) rootView.findViewById(R.id.spinner_wizard_transcode_resolution);
        final Spinner spinnerWizardTranscodingCodec = (Spinner) rootView.findViewById(R.id.spinner_wizard_transcode_codec);

        // Transcoding params
        PreferencesManager.init(getHostActivity()).putString("transcoding_behaviour", "" + spinnerWizardTranscoding.getSelectedItemPosition());
        // Behaviour and type are saved as the position number in string form, so position 2
        // becomes "2". Framerate, bitrate, resolution and codec are saved as the array value at
        // the selected position.
        PreferencesManager.init(getHostActivity()).putString("transcoding_type", "" + spinnerWizardTranscodingType.getSelectedItemPosition());
        PreferencesManager.init(getHostActivity()).putString("transcoding_framerate", streamingFramerates[spinnerWizardTranscodingFramerate.getSelectedItemPosition()]);
        PreferencesManager.init(getHostActivity()).putString("transcoding_bitrate", streamingBitrates[spinnerWizardTranscodingBitrate.getSelectedItemPosition()]);
        PreferencesManager.init(getHostActivity()).putString("transcoding_resolution", streamingResolutions[spinnerWizardTranscodingResolution.getSelectedItemPosition()]);
        PreferencesManager.init(getHostActivity()).putString("transcoding_codec", streamingCodecs[spinnerWizardTranscodingCodec.getSelectedItemPosition()]);
        PreferencesManager.init(getHostActivity()).putBoolean("transcoding_enabled", checkBoxTranscoding.isChecked());
        PreferencesManager.init(getHostActivity()).putBoolean("transcoding_params_enabled", checkBoxTranscodingParams.isChecked());
        // Each HTTPS flag is saved. Its warning appears only outside profile mode, and the hint
        // flags stop it if the checkbox listener already showed it.
        PreferencesManager.init(getHostActivity()).putBoolean("check_https_stream", checkBoxHTTPS.isChecked());
        if (checkBoxHTTPS.isChecked() && !getWizardActivity().isProfileMode())
            showHttpsWarning();
        PreferencesManager.init(getHostActivity()).putBoolean("check_https_stream_svc", checkBoxHTTPSChannels.isChecked());
        if (checkBoxHTTPSChannels.isChecked() && !getWizardActivity().isProfileMode())
            showHttpsServiceWarning();

        PreferencesManager.init(getHostActivity()).putBoolean("check_https_transcode", checkBoxHTTPSTranscoding.isChecked());
        if (checkBoxHTTPSTranscoding.isChecked() && !getWizardActivity().isProfileMode())
            showHttpsServiceWarning();
        PreferencesManager.init(getHostActivity()).putString("port_transcoding", editTextPortTranscoding.getText().toString());
        // Credentials are written only while their login checkbox is on. With it off, the
        // previously stored user and password remain and only the flag is saved as false. User
        // names are trimmed; passwords are stored as typed.
        if (checkBoxStreamAuthentication.isChecked()) {
            PreferencesManager.init(getHostActivity()).putString("edittext_user_stream", editTextStreamUser.getText().toString().trim());
            PreferencesManager.init(getHostActivity()).putString("edittext_password_stream", editTextStreamPassword.getText().toString());
        }
        PreferencesManager.init(getHostActivity()).putBoolean("check_useauthentication_stream", checkBoxStreamAuthentication.isChecked());
        if (checkBoxTranscodeLogin.isChecked()) {
            PreferencesManager.init(getHostActivity()).putString("edittext_user_transcode", editTextUserTranscode.getText().toString().trim());
            PreferencesManager.init(getHostActivity()).putString("edittext_password_transcode", editTextPasswordTranscode.getText().toString());
        }
        PreferencesManager.init(getHostActivity()).putBoolean("check_useauthentication_transcode", checkBoxTranscodeLogin.isChecked());
        // In profile mode, a checked disable box stores streaming_disabled and skips host and
        // ports entirely.
        if (getWizardActivity().isProfileMode() && checkBoxDisabled.isChecked())
            PreferencesManager.init(getHostActivity()).putBoolean("streaming_disabled", true);
        else {
            if (editTextHost.getText().toString().contains("http://") || editTextHost.getText().toString().contains("https://") || editTextHost.getText().toString().contains("ftp://")) {
                editTextHost.setText(editTextHost.getText().toString().replace("http://", "").replace("https://", "").replace("ftp://", "").trim());
            }
            if (!editTextHost.getText().toString().contains("[") || !editTextHost.getText().toString().contains("]")) {
                if (editTextHost.getText().toString().contains(":")) {
                    editTextHost.setText(editTextHost.getText().toString().substring(0, editTextHost.getText().toString().indexOf(":")));
                }
            }
            PreferencesManager.init(getHostActivity()).putBoolean("streaming_disabled", false);
            // Before storing, the http and https prefixes and all spaces are removed again; the
            // ports also lose their spaces.
            PreferencesManager.init(getHostActivity()).putString("edittext_host_streaming", editTextHost.getText().toString().trim().replace("http://", "").replace("https://", "").replace(" ", ""));
            PreferencesManager.init(getHostActivity()).putString("edittext_port_streaming_service", editTextPortService.getText().toString().replace(" ", "").trim());
            PreferencesManager.init(getHostActivity()).putString("edittext_port_streaming_movie", editTextPortMovie.getText().toString().replace(" ", "").trim());
        }

        // An unchecked disable box leads to a connection check behind a progress dialog, run on
        // the controller's thread pool; the task then either reports errors or leaves the step. A
        // checked box skips the check: in profile mode with alarmsSuspended the activity just
        // finishes, and otherwise closeWizard decides.
        if (!checkBoxDisabled.isChecked()) {

            // Makes sure the controller instance exists before showProgressDialog is called.
            EpgController.getOrCreateInstance(getHostActivity());
            ProgressDialog dialog = EpgController.showProgressDialog(R.string.check_connection, getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            new ConnectionCheckTask(this, dialog).executeOnExecutor(EpgController.getOrCreateInstance(getContext()).getThreadPool());
        } else {
            if (getWizardActivity().isProfileMode()) {
                if (EpgController.alarmsSuspended) {
                    // only finish
                    getWizardActivity().finish();
                } else {
                    closeWizard();
                }
            } else
                closeWizard();
        }
        // Only with autotimerPending is the profile picker saved. Position 0, or no selection at
        // all, stores an empty tvhprofile, and any other position stores the item's toString().
        // This runs right after the task is started, not after it completes.
        if (EpgController.autotimerPending) {
            final Spinner spinnerProfile = (Spinner) rootView.findViewById(R.id.spinner_profile);
            if (spinnerProfile.getSelectedItem() != null) {
                String configName = spinnerProfile.getSelectedItem().toString();
                if (spinnerProfile.getSelectedItemPosition() == 0) {
                    PreferencesManager.init(getHostActivity()).putString("tvhprofile", "");
                } else {
                    PreferencesManager.init(getHostActivity()).putString("tvhprofile", configName);
                }
            } else {
                PreferencesManager.init(getHostActivity()).putString("tvhprofile", "");
            }
        }
        return false;
    }

    @Override
    public final void onDestroyView() {
        // Removes the listener added in initViews so that profile events no longer reach a
        // fragment whose view is gone.
        EpgController.getOrCreateInstance(getHostActivity()).removePropertyChangeListener(this);
        super.onDestroyView();
    }

    /**
     * Unlike the transcoding login, the stream login fields depend only on enabled: visible and
     * editable when true, hidden and disabled when false.
     */
    public final void setStreamAuthEnabled(View view, boolean enabled) {
        final EditText editTextStreamUser = (EditText) view.findViewById(R.id.editTextWizardStreamUser);
        final EditText editTextStreamPassword = (EditText) view.findViewById(R.id.editTextWizardStreamPassword);

        final TextView textViewUsername = (TextView) view.findViewById(R.id.textViewUsername);
        final TextView textViewPassword = (TextView) view.findViewById(R.id.textViewPassword);

        if (enabled) {
            editTextStreamUser.setEnabled(true);
            editTextStreamPassword.setEnabled(true);
            editTextStreamUser.setVisibility(View.VISIBLE);
            editTextStreamPassword.setVisibility(View.VISIBLE);
            textViewUsername.setVisibility(View.VISIBLE);
            textViewPassword.setVisibility(View.VISIBLE);
        } else {
            editTextStreamUser.setEnabled(false);
            editTextStreamPassword.setEnabled(false);
            editTextStreamUser.setVisibility(View.GONE);
            editTextStreamPassword.setVisibility(View.GONE);
            textViewUsername.setVisibility(View.GONE);
            textViewPassword.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the HTTPS dialog once per instance and never while autotimerPending is set. The flag
     * is set before show(), so if show() throws, the dialog is not tried again.
     */
    public final void showHttpsWarning() {
        if (!httpsHintShown && !EpgController.getInstance().autotimerPending) {
            httpsHintShown = true;
            AppCompatActivity activity = getHostActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            builder.setTitle(R.string.https_title);
            builder.setMessage(R.string.https_msg);
            builder.setPositiveButton(R.string.ok, null);
            Dialog dialog = builder.create();

            try {
                dialog.show();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Same once-only rule for the service message, without the autotimerPending condition.
     */
    public final void showHttpsServiceWarning() {
        if (!httpsSvcHintShown) {
            httpsSvcHintShown = true;
            AppCompatActivity activity = getHostActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
            builder.setTitle(R.string.https_title);
            builder.setMessage(R.string.https_svc_msg);
            builder.setPositiveButton(R.string.ok, null);
            Dialog dialog = builder.create();

            try {
                dialog.show();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Maps a flag to VISIBLE or GONE rather than INVISIBLE, so hidden controls take no space in
     * the layout.
     */
    public static int toVisibility(boolean enabled) {
        return enabled ? View.VISIBLE : View.GONE;
    }

    /**
     * Tests whether the saved host is reachable on each port off the UI thread, then shows errors
     * or leaves the step. Results travel in fields rather than in the Boolean result, which
     * doInBackground returns as null and onPostExecute ignores.
     */
    public final class ConnectionCheckTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Reachability flags start false and are set by doInBackground; transcodeReachable starts
         * true so that a skipped transcoding check counts as success.
         */
        public boolean serviceReachable = false;
        public boolean movieReachable = false;
        public boolean transcodeReachable = true;
        /**
         * host:port text for the error dialogs, filled only for a check that failed.
         */
        public String serviceErrorAddress = "";
        public String movieErrorAddress = "";
        /**
         * fragment is handed to the dialog button listeners; dialog is the progress dialog
         * dismissed in onPostExecute.
         */
        public final StreamingWizardFragment fragment;
        public final DialogInterface dialog;

        public ConnectionCheckTask(StreamingWizardFragment f, ProgressDialog d) {
            fragment = f;
            dialog = d;
        }

        @Override
        public final Boolean doInBackground(String... params) {
            // Check all addresses
            String host = PreferencesManager.init(getHostActivity()).getString2("edittext_host_streaming", PreferencesManager.init(getHostActivity()).getString2("edittext_host_internal", ""));
            // Reads back the values saveSettings just stored, so the check uses the normalised
            // host. Same fallbacks as initViews, except that the movie port falls back straight to
            // "80".
            String portService = PreferencesManager.init(getHostActivity()).getString2("edittext_port_streaming_service", getDefaultPort());
            String portMovie = PreferencesManager.init(getHostActivity()).getString2("edittext_port_streaming_movie", "80");

            // The checks run one after another on this background thread. For host box.local on
            // port 8001, a failure leaves serviceErrorAddress = "box.local:8001".
            serviceReachable = DreamEpgConnection.getInstance().isReachable2(host, portService, false);
            if (!serviceReachable)
                serviceErrorAddress = host + ":" + portService;
            movieReachable = DreamEpgConnection.getInstance().isReachable2(host, portMovie, false);
            if (!movieReachable)
                movieErrorAddress = host + ":" + portMovie;

            // The transcoding port is tested only when transcoding is enabled.
            if (PreferencesManager.init(getHostActivity()).getBoolean2("transcoding_enabled", false)) {
                String portTranscoding = PreferencesManager.init(getHostActivity()).getString2("port_transcoding", "8002");
                transcodeReachable = DreamEpgConnection.getInstance().isReachable2(host, portTranscoding, false);
            }

            return null;
        }

        @Override
        public final void onPostExecute(Boolean result) {
            // The progress dialog is dismissed first; any exception is ignored so that the result
            // is still handled.
            try {
                if (dialog != null)
                    dialog.dismiss();
            } catch (Exception e) {
                // ignore
            }

            AlertDialog.Builder builder;
            // Stream errors are shown and the method returns, unless transcoding is enabled with
            // behaviour 0. In that case they are passed over and only the transcoding result
            // counts.
            if (!serviceReachable || !movieReachable) {

                if (!PreferencesManager.init(getHostActivity()).getBoolean2("transcoding_enabled", false) || PreferencesManager.init(getHostActivity()).getIntForProfile(1, "transcoding_behaviour") != 0) {
                    // Service failure takes precedence, so when both ports fail only the service
                    // address is reported. Yes on this dialog uses WizardExitListener, and on the
                    // movie dialog ResetWizardListener; no just closes the dialog and leaves the
                    // step open.
                    if (!serviceReachable) {

                        AppCompatActivity activity = getHostActivity();
                        builder = new AlertDialog.Builder(activity, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                        builder.setTitle(R.string.connection_error);
                        builder.setMessage(getHostActivity().getString(R.string.streaming_connection_failed).replace("%s", serviceErrorAddress));
                        builder.setPositiveButton(R.string.yes, new WizardExitListener(fragment));

                        builder.setNegativeButton(R.string.no, null);
                        Dialog dialog = builder.create();
                        try {
                            dialog.show();
                        } catch (Exception e) {
                        }
                    } else if (!movieReachable) {
                        AppCompatActivity activity = getHostActivity();
                        builder = new AlertDialog.Builder(activity, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                        builder.setTitle(R.string.connection_error);
                        builder.setMessage(getHostActivity().getString(R.string.streaming_connection_failed).replace("%s", movieErrorAddress));
                        builder.setPositiveButton(R.string.yes, new ResetWizardListener(fragment));

                        builder.setNegativeButton(R.string.no, null);
                        Dialog dialog = builder.create();
                        try {
                            dialog.show();
                        } catch (Exception e) {
                        }
                    }
                    return;
                }

            }

            // An unreachable transcoding port gives a dialog with only a close button, so the user
            // stays on the step to correct it.
            if (!transcodeReachable) {
                AppCompatActivity activity = getHostActivity();
                builder = new AlertDialog.Builder(activity, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
                builder.setTitle(R.string.connection_error);
                builder.setMessage(R.string.transcoding_connection_failed);
                builder.setNegativeButton(R.string.close, null);
                Dialog dialog = builder.create();
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            } else {
                // Finish wizard
                boolean othersat = PreferencesManager.init(fragment.getActivity()).getString2("profile_type", "Other").equalsIgnoreCase("Other");
                // All checks passed. In profile mode with alarmsSuspended, a new profile of type
                // "Other" goes through closeWizard, with a missing type counting as "Other" and
                // case ignored; any other type finishes the activity. Every remaining case uses
                // closeWizard.
                if (getWizardActivity().isProfileMode()) {
                    if (EpgController.alarmsSuspended) {
                        if (othersat && WizardActivityMaterial.newProfileMode)
                            closeWizard();
                        else
                            getWizardActivity().finish();
                        return;
                    }
                }
                closeWizard();
            }
        }

    }

    /**
     * Handles only the SPINNER_STREAMINGPROFILES_AVAILABLE event and relies on rootView and
     * profileAdapter having been set in initViews.
     */
    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        if ("SPINNER_STREAMINGPROFILES_AVAILABLE".equals(evt.getPropertyName())) {

            final Spinner spinnerProfile = (Spinner) rootView.findViewById(R.id.spinner_profile);

            String saved = PreferencesManager.init(getHostActivity()).getString2("tvhprofile", "");
            if (saved.length() > 0) {
                // Positions start at 1 because position 0 stands for no profile, matching
                // saveSettings, which stores an empty tvhprofile for position 0. With profiles [a,
                // b] and saved "b", position 2 is selected; the loop does not stop early, so the
                // last matching name wins.
                int p = 1;
                for (DvrConfig profile : profileAdapter.profiles) {
                    if (profile.name.equals(saved)) {
                        spinnerProfile.setSelection(p);
                    }
                    p++;
                }
            }
        }
    }

}
