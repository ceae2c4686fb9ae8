/*
 * Records the dialog a bottom services sheet is showing: when shown, the dialog is cast to a
 * bottom-sheet dialog and stored in the owner's sheetDialog field.
 */
package app.dialogs;

import android.content.DialogInterface;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class BottomSheetShowListener implements DialogInterface.OnShowListener {
    public final BottomServicesSheet owner;

    public BottomSheetShowListener(BottomServicesSheet servicesSheet) {
        this.owner = servicesSheet;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        owner.sheetDialog = (BottomSheetDialog) dialogInterface;
    }
}
