/*
 * Turns an e2remotecontrol reply into a ResultState. e2result sets success when its text is "true"
 * in any letter case, and e2resulttext supplies the message. Every end tag is then passed to the
 * base handler.
 */
package app.epg;

import org.xml.sax.Attributes;

public final class RemoteControlHandler extends BaseXmlHandler {
    public RemoteControlHandler() {
        super("e2remotecontrol");
    }

    @Override
    public final void createItem() {
        this.current = new ResultState();
    }

    @Override
    public final void endElement(final String s, final String s2, final String s3) {
        final ResultState current = (ResultState)this.current;
        if (current != null) {
            if ("e2result".equals(s2)) {
                current.success = "true".equalsIgnoreCase(this.getText());
            }
            else if ("e2resulttext".equals(s2)) {
                current.text = this.getText();
            }
        }
        super.endElement(s, s2, s3);
    }

    @Override
    public final void startElement(final String s, final String s2, final String s3, final Attributes attributes) {
        super.startElement(s, s2, s3, attributes);
    }
}
