/*
 * Plain data holder for a channel task with a tag, a mutable text and two flags, created with
 * status 3. It adds no execute behaviour of its own.
 */
package app.tasks;

public final class ChannelAction extends AppTask {

    public String text;
    public final boolean flagOne;
    public final boolean flagTwo;

    public ChannelAction(String tag, String text, boolean flagOne, boolean flagTwo) {
        super(tag, 3);
        this.flagOne = flagOne;
        this.text = text;
        this.flagTwo = flagTwo;
    }

    public String getText() {
        return text;
    }

    public boolean isFlagOne() {
        return flagOne;
    }

    public boolean isFlagTwo() {
        return flagTwo;
    }

}
