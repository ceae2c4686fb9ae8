/*
 * Builds the pop-up for one EPG event. It inflates the event layout into a cancellable
 * AlertDialog, fills the title and description from the event field, and sets up a toolbar whose
 * close icon dismisses the dialog and whose menu items go to a PopupMenuItemClickListener. The
 * caller sets event before the dialog is created; a null event shows empty texts.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.decor.BaseEventAdapter;
import app.model2.EpgEvent;
import de.zenrotec.dreamepg.premium.R;

public final class EventPopupDialog extends BaseDialogFragment {

    public static final int REQUEST_ID = 0;
    public EpgEvent event;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(resolveActivity());
        View eventView = inflater.inflate(R.layout.fragment_dialog_eventpopup, null);

        AlertDialog dialog = new AlertDialog.Builder(resolveActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Event)
                .setView(eventView)
                .setCancelable(true)
                .create();

        TextView tv;

        tv = eventView.findViewById(R.id.textViewTitle);
        // A null event and a null title both fall back to empty text.
        if (event != null && event.getTitle() != null) {
            tv.setText(event.getTitle());
        } else {
            tv.setText("");
        }

        tv = eventView.findViewById(R.id.textViewDesc);
        tv.setText(event != null ? event.getFullDescription() : "");

        Toolbar toolbar = eventView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setOnMenuItemClickListener(new PopupMenuItemClickListener(this));
        // The menu is inflated before updateMenuVisibility runs, because that call works on the
        // items of toolbar.getMenu(), which would otherwise be empty.
        toolbar.inflateMenu(R.menu.menu_actionbar_baseepg_popup);
        toolbar.setNavigationOnClickListener(new DialogButtonListener(this, 0));

        BaseEventAdapter.updateMenuVisibility(this, event, toolbar.getMenu(), resolveActivity(), null);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
