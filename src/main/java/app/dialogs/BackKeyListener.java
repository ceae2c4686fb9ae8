/*
 * Consumes Back (key code 4, KEYCODE_BACK) so the dialog ignores it; other keys pass through.
 */
package app.dialogs;

public final class BackKeyListener implements android.content.DialogInterface.OnKeyListener {
    @Override
    public final boolean onKey(android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
        return keyCode == 4;
    }

    public BackKeyListener() {
    }
}
