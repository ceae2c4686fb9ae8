/*
 * Click handler whose action is chosen by an integer kind: kind 0 dismisses the owning
 * EventPopupDialog, and any other kind opens a new TimeSheetFragment with the owner's time label
 * as its title.
 */
package app.dialogs;

import android.app.Fragment;
import android.view.View;

import app.ContentFragment;
import app.alvitra.AlviTraFragment;

public final class DialogButtonListener implements View.OnClickListener {

    public final int kind;
    public final Fragment owner;

    public DialogButtonListener(Fragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                ((EventPopupDialog) owner).dismiss();
                return;
            default:
                // Any non-zero kind casts owner to AlviTraFragment, so it must be of that type or
                // a ClassCastException is thrown.
                AlviTraFragment alviTra = (AlviTraFragment) owner;
                alviTra.timeSheet = new TimeSheetFragment();
                alviTra.timeSheet.selectedTime = "EPG_NOW_TIME_SELECTED";
                alviTra.timeSheet.title = alviTra.timeLabel.getText();
                // Any exception from show is swallowed, so the new sheet stays stored on the owner
                // but is not shown.
                try {
                    alviTra.timeSheet.show(ContentFragment.mainActivity.getSupportFragmentManager(), alviTra.timeSheet.getTag());
                } catch (Exception ignored) {}
                return;
        }
    }
}
