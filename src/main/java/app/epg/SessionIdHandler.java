/*
 * Reads the text of an e2sessionid element into a SessionId. The item tag and the field element
 * share that name, so the same end tag sets sessionId and is then passed to the base handler.
 */
package app.epg;

import org.xml.sax.Attributes;

public final class SessionIdHandler extends BaseXmlHandler {
    public SessionIdHandler() {
        super("e2sessionid");
    }

    @Override
    public final void createItem() {
        this.current = new SessionId();
    }

    @Override
    public final void endElement(final String s, final String s2, final String s3) {
        final SessionId current = (SessionId)this.current;
        if (current != null && "e2sessionid".equals(s2)) {
            current.sessionId = this.getText();
        }
        super.endElement(s, s2, s3);
    }

    @Override
    public final void startElement(final String s, final String s2, final String s3, final Attributes attributes) {
        super.startElement(s, s2, s3, attributes);
    }
}
