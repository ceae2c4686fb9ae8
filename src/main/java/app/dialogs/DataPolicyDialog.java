/*
 * Shows the data policy as HTML in a WebView and, depending on stored consent and the adFree flag,
 * offers either a single Close button or Accept, Decline and, when not ad-free, Buy. Accepting
 * stores consent under a preference key picked by EpgController.alarmsSuspended and runs the
 * controller's consent task. Declining shows a notice whose dismissal asks the controller to
 * reopen the policy dialog, so the user is led back until they accept. The Back key is consumed,
 * so a button is the way out.
 */
package app.dialogs;

public final class DataPolicyDialog extends BaseDialogFragment {
    /**
     * Set by the caller before showing. False adds the Buy button and shows Accept and Decline
     * even when consent is already stored.
     */
    public boolean adFree = true;

    @Override
    public final android.app.Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
        android.app.Activity context = resolveActivity();
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(context);
        android.view.View view = inflater.inflate(de.zenrotec.dreamepg.premium.R.layout.fragment_dialog_datapolicy, null);
        android.webkit.WebView webView = (android.webkit.WebView) view.findViewById(de.zenrotec.dreamepg.premium.R.id.webviewpolicy);
        try {
            app.core.EpgController controller = app.core.EpgController.getOrCreateInstance(context);
            // The inline style string makes the page white with black text; if loading throws, the
            // WebView simply stays empty and the dialog still opens.
            String html = controller.loadDataPolicy(context, "background-color:#ffffff;color:#000000", adFree);
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } catch (IllegalStateException ignored) { // the controller wraps the IOException of reading the text
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context)
                .setTitle(de.zenrotec.dreamepg.premium.R.string.datapolicy)
                .setView(view)
                .setCancelable(true);
        app.core.EpgController controller2 = app.core.EpgController.getOrCreateInstance(context);
        // The same flag picks the key again when Accept is clicked, so the read here and the write
        // there use the same preference.
        String prefKey = app.core.EpgController.alarmsSuspended ? "data_policy_consent" : "data_policy_checked";
        app.prefs.PreferencesManager prefs = app.prefs.PreferencesManager.init(context);
        boolean consented = prefs.getBoolean2(prefKey, false);
        // Example: consent stored and adFree true gives only Close; consent stored and adFree
        // false still gives Accept, Decline and Buy; no consent stored gives Accept and Decline,
        // plus Buy when adFree is false.
        if (!consented || !adFree) {
            builder.setPositiveButton(de.zenrotec.dreamepg.premium.R.string.accept,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            app.core.EpgController controller3 = app.core.EpgController.getOrCreateInstance(resolveActivity());
                            String key = app.core.EpgController.alarmsSuspended ? "data_policy_consent" : "data_policy_checked";
                            app.prefs.PreferencesManager prefs2 = app.prefs.PreferencesManager.init(resolveActivity());
                            // Once true is stored, a later open with adFree true shows only the
                            // Close button.
                            prefs2.putBoolean(key, true);
                            app.core.EpgController controller4 = app.core.EpgController.getOrCreateInstance(resolveActivity());
                            controller4.runTask(null, "CONSENT_ACCEPTED");
                        }
                    });
            builder.setNegativeButton(de.zenrotec.dreamepg.premium.R.string.decline,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            // The decline notice explains why consent is needed; its dismiss
                            // listener, not its OK button, triggers the reopening of the policy
                            // dialog with the same adFree value.
                            androidx.appcompat.app.AlertDialog.Builder declineBuilder = new androidx.appcompat.app.AlertDialog.Builder(resolveActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
                            declineBuilder.setTitle(de.zenrotec.dreamepg.premium.R.string.need_datapolicy_title);
                            declineBuilder.setMessage(de.zenrotec.dreamepg.premium.R.string.need_datapolicy_msg);
                            declineBuilder.setPositiveButton(de.zenrotec.dreamepg.premium.R.string.ok, new app.dialogs.AcknowledgeListener());
                            android.content.DialogInterface.OnDismissListener dismissListener = new android.content.DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(android.content.DialogInterface dialog) {
                                    app.core.EpgController controller5 = app.core.EpgController.getOrCreateInstance(resolveActivity());
                                    controller5.showDataDialog(resolveActivity(), adFree);
                                }
                            };
                            declineBuilder.setOnDismissListener(dismissListener);
                            // If creating or showing the notice throws, nothing is shown and the
                            // dismiss listener never runs, so the policy is not reopened.
                            try {
                                androidx.appcompat.app.AlertDialog dialog2 = declineBuilder.create();
                                dialog2.show();
                            } catch (Exception ignored) {
                            }
                        }
                    });
            if (!adFree) {
                builder.setNeutralButton(de.zenrotec.dreamepg.premium.R.string.buy_adfree,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                app.core.EpgController controller7 = app.core.EpgController.getOrCreateInstance(resolveActivity());
                                controller7.runTask(null, "PURCHASE_REQUESTED");
                            }
                        });
            }
        } else {
            // Consent is already stored and the user is ad-free, so only an informational Close
            // button is offered.
            builder.setPositiveButton(de.zenrotec.dreamepg.premium.R.string.close, new app.dialogs.CloseListener());
        }
        android.app.AlertDialog alert = builder.create();
        alert.setCancelable(false);
        // BackKeyListener returns true for Back, so that key cannot close the dialog.
        alert.setOnKeyListener(new app.dialogs.BackKeyListener());
        return alert;
    }
}
