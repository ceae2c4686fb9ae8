/*
 * Dialog button listener whose mode selects the effect. Mode 0 leaves the dialog alone. Any other
 * mode cancels the dialog, which fires its cancel listener and does not only dismiss it.
 */
package app.prefs;

import android.content.DialogInterface;

import app.dialogs.UpdatePiconsDialog;

public final class DialogCancelListener implements DialogInterface.OnClickListener {

    public final int mode;

    public DialogCancelListener(int mode)
    {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (mode)
        {
            case 0:
                break;
            default:
                final int flag = UpdatePiconsDialog.defaultMode;
                dialog.cancel();
        }
    }
}
