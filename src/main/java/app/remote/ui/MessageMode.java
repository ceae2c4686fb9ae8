package app.remote.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.ContentFragment;
import app.core.EpgController;
import app.model2.EpgEvent;
import app.tasks.SendMessageAction;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.List;

/** Sends a text to the receiver, which shows it on the TV (type and display time as chosen). */
public final class MessageMode extends ContentFragment {

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_control_message, container, false);

        // Information is the default type
        ((Spinner) rootView.findViewById(R.id.spinnerMessageType)).setSelection(1);

        rootView.findViewById(R.id.buttonSendMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        return rootView;
    }

    public void sendMessage() {
        String text = ((EditText) rootView.findViewById(R.id.editTextMessage)).getText().toString().trim();
        // Text that is blank after trimming is never sent; only a toast appears.
        if (text.length() == 0) {
            Toast.makeText(mainActivity, R.string.message_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // The spinner position is sent as the message type, so the order of the entries matters.
        int type = ((Spinner) rootView.findViewById(R.id.spinnerMessageType)).getSelectedItemPosition();
        int timeout = 0;
        // A blank or non-numeric timeout sends 0 instead. Negative numbers pass through unchanged.
        try {
            timeout = Integer.parseInt(((EditText) rootView.findViewById(R.id.editTextMessageTimeout)).getText().toString().trim());
        } catch (NumberFormatException e) {
            EpgController.log("Message timeout is no number, sending without timeout", false, false, false);
        }

        // Queued on the task manager; the send happens there, not here.
        TaskManager.getInstance(mainActivity).addTask(new SendMessageAction(text, type, timeout));
    }

    @Override
    public void reload() {
        // There is nothing to load; this only reports REFRESH_FINISHED under this class's name.
        EpgController.getOrCreateInstance(mainActivity).runTask(MessageMode.class.toString(), "REFRESH_FINISHED");
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.actionbar_message);
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public EpgEvent getCurrentEvent() {
        return null;
    }

    @Override
    public List<EpgEvent> getEvents() {
        return new ArrayList<>();
    }

    @Override
    public void onActionDone() {
    }
}
