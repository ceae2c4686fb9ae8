/*
 * Builds the premium purchase dialog and sends the user to the store listing. Both the buy image
 * and the positive button open the configured premium link. If that launch throws and isAmazonType
 * holds, a fixed alternate page is opened instead. With showInstallMessage set, the dialog shows
 * the install text, hides the feature lines and swaps the later button for a support action that
 * queues a contact task and reopens the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import app.tasks.ImportTask;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.premium.R;

public final class PremiumDialogFragment extends BaseDialogFragment {

    public boolean showInstallMessage = false;

    /**
     * Any exception from the first launch is caught. Outside the isAmazonType case, the failure is
     * dropped without any further action.
     */
    public static void openPremiumLink(PremiumDialogFragment premiumDialogFragment) {
        String updateUrl = premiumDialogFragment.getResources().getString(R.string.premium_link);
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(updateUrl));
            premiumDialogFragment.resolveActivity().startActivity(intent);
        } catch (Exception ex) {
            // Fallback for amazon
            if (EpgController.getOrCreateInstance(premiumDialogFragment.resolveActivity()).isAmazonType()) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.amazon.de/dp/B00EQX8LDU"));
                premiumDialogFragment.resolveActivity().startActivity(intent);
            }
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        View inflate = LayoutInflater.from(this.resolveActivity()).inflate(R.layout.fragment_dialog_premium, null);
        ((ImageView) inflate.findViewById(R.id.imageViewBuy)).setOnClickListener(
                v -> {
                    PremiumDialogFragment.openPremiumLink(this);
                }
        );
        AlertDialog.Builder builder = new AlertDialog.Builder(this.resolveActivity(), EpgController.getOrCreateInstance(this.resolveActivity()).getDialogTheme()).setTitle(R.string.premium_available_title).setView(inflate).setCancelable(true).setPositiveButton(R.string.buy_now, (dialogInterface, i) -> {
            PremiumDialogFragment.openPremiumLink(this);
            // After the store opens, a fresh instance is shown under the same tag. Its install
            // text appears only while the controller is not busy: for example, busy set to true
            // gives a plain premium dialog.
            if (this.showInstallMessage) {
                PremiumDialogFragment premiumDialogFragment1 = new PremiumDialogFragment();
                premiumDialogFragment1.activity = this.resolveActivity();
                premiumDialogFragment1.showInstallMessage = !EpgController.getInstance().busy;
                try {
                    premiumDialogFragment1.show(this.getFragmentManager(), "fragment_buy_dialog");
                } catch (Exception ex) {
                    // Ignore
                }
            }
        }).setNegativeButton(R.string.buy_later, new CancelClickListener());
        // Install mode replaces the second text line, hides lines three to seven and overrides the
        // negative button set above, because the builder keeps only the last negative listener.
        if (this.showInstallMessage) {
            ((TextView) inflate.findViewById(R.id.textView2)).setText(R.string.install_msg);
            inflate.findViewById(R.id.textView3).setVisibility(View.GONE);
            inflate.findViewById(R.id.textView4).setVisibility(View.GONE);
            inflate.findViewById(R.id.textView5).setVisibility(View.GONE);
            inflate.findViewById(R.id.textView6).setVisibility(View.GONE);
            inflate.findViewById(R.id.textView7).setVisibility(View.GONE);
            builder.setNegativeButton(R.string.menu_support, (dialogInterface, i) -> {
                String str;
                String str2 = "";
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append(str2);
                    // The installer package name is appended to the support subject. If the lookup
                    // throws, the fallback value is used.
                    sb.append(this.resolveActivity().getApplication().getPackageManager().getInstallerPackageName(this.resolveActivity().getApplication().getPackageName()));
                    str = sb.toString();
                } catch (Exception e) {
                    str = str2;
                }
                TaskManager.getInstance(this.resolveActivity()).addTask(new ImportTask("Contact", "dream EPG Premium (" + str + ")", str, this.resolveActivity()));
                PremiumDialogFragment premiumDialogFragment1 = new PremiumDialogFragment();
                premiumDialogFragment1.activity = this.resolveActivity();
                // The reopened dialog is not cancelable, so it can only be left through its
                // buttons. Failures to show it are ignored.
                premiumDialogFragment1.showInstallMessage = !EpgController.getInstance().busy;
                try {
                    premiumDialogFragment1.setCancelable(false);
                    premiumDialogFragment1.show(this.getFragmentManager(), "fragment_buy_dialog");
                } catch (Exception ex2) {
                    // Ignore
                }
            });
        }
        return builder.create();
    }
}
