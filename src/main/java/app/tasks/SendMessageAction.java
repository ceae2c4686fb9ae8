/*
 * Holds a message text and two integers for sending. execute shows a snackbar on success and does
 * nothing on failure.
 */
package app.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.premium.R;

public final class SendMessageAction extends AppTask {

    public final String message;
    public final int id;
    public final int count;

    public SendMessageAction(String message, int id, int count) {
        super("Send message", 4);
        this.message = message;
        this.id = id;
        this.count = count;
    }

    @Override
    public void execute(Activity activity) {
        if (succeeded) {
            // Passes -1 as the third argument, the same value the offline timer messages use.
            showSnackbar(activity, activity.getString(R.string.message_sent_successfully), -1);
        }
    }

    public int getCount() {
        return count;
    }

    public String getMessage() {
        return message;
    }

    public int getId() {
        return id;
    }

}
