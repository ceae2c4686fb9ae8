/*
 * Parses location replies in one of two shapes chosen by mode. Mode 0 builds a PathHistory and
 * appends the text of every e2location element to its paths. Any other mode builds a ResultState
 * from e2state and e2statetext. mode is fixed at construction, so createItem and endElement always
 * agree on the item type.
 */
package app.epg;

import org.xml.sax.Attributes;

import app.model2.PathHistory;

public final class LocationHandler extends BaseXmlHandler {
    public final int mode;

    public LocationHandler(final String tagName, final int mode) {
        super(tagName);
        this.mode = mode;
    }

    @Override
    public final void createItem() {
        switch (this.mode) {
            default: {
                this.current = new ResultState();
                break;
            }
            case 0: {
                this.current = new PathHistory();
                break;
            }
        }
    }

    @Override
    public final void endElement(final String s, final String s2, final String s3) {
        switch (this.mode) {
            default: {
                final ResultState current = (ResultState)this.current;
                if (current != null) {
                    if ("e2state".equals(s2)) {
                        // Only the text "true", in any letter case, counts as success; anything
                        // else, including empty text, gives false.
                        current.success = "true".equalsIgnoreCase(this.getText());
                    }
                    else if ("e2statetext".equals(s2)) {
                        current.text = this.getText();
                    }
                }
                super.endElement(s, s2, s3);
                break;
            }
            case 0: {
                final PathHistory current2 = (PathHistory)this.current;
                if (current2 != null && "e2location".equals(s2)) {
                    // Each e2location adds one entry in document order, and duplicates are kept.
                    current2.paths.add(this.getText());
                }
                super.endElement(s, s2, s3);
                break;
            }
        }
    }

    @Override
    public final void startElement(final String s, final String s2, final String s3, final Attributes attributes) {
        // Both branches delegate to the base startElement, so mode makes no difference to start
        // tags.
        switch (this.mode) {
            default: {
                super.startElement(s, s2, s3, attributes);
                break;
            }
            case 1: {
                super.startElement(s, s2, s3, attributes);
                break;
            }
        }
    }
}
