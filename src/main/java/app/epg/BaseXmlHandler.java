/*
 * Shared SAX ContentHandler for the XML replies parsed in this package. Each subclass names the
 * element that starts one result item and builds that item in createItem. startElement resets the
 * text buffer and creates the item, characters appends text, and endElement adds the current item
 * to items when its element closes; getItems returns that list.
 */
package app.epg;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

import app.core.EpgController;
import app.model2.Parser;

public abstract class BaseXmlHandler implements ContentHandler, Parser {

    /**
     * Finished items in document order; this code never clears the list, so reusing a handler
     * collects items across documents.
     */
    public final ArrayList<Object> items = new ArrayList<>();
    public Object current;
    public String genreId;
    /**
     * Reset on every start tag, so at an end tag it holds only the characters read since the most
     * recent start tag.
     */
    public String text;
    public final String tagName;

    public BaseXmlHandler(String tag) {
        tagName = tag;
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        try {
            // SAX may deliver one element's text in several chunks, so the chunks are appended; on
            // OutOfMemoryError the buffer is emptied instead.
            text += (new String(ch, start, length));
        } catch (OutOfMemoryError e) {
            text = "";
        }
    }

    public abstract void createItem();

    @Override
    public final void endDocument() {
        // Nothing to do
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        // Subclasses call this last, after they have filled the current item from the closing tag.
        if (tagName.equals(localName) && current != null) {
            items.add(current);
        }
    }

    @Override
    public final void endPrefixMapping(String prefix) {
        // Nothing to do
    }

    public final String getText() {
        return EpgController.removeSpecialChars(text);
    }

    @Override
    public ArrayList getItems() {
        return items;
    }

    @Override
    public final void ignorableWhitespace(char[] ch, int start, int length) {
        // Nothing to do
    }

    @Override
    public final void processingInstruction(String target, String data) {
        // Nothing to do
    }

    @Override
    public final void setDocumentLocator(Locator locator) {
        // Nothing to do
    }

    @Override
    public final void skippedEntity(String name) {
        // Nothing to do
    }

    @Override
    public final void startDocument() {
        // Nothing to do
    }

    @Override
    public void startElement(String namespaceURI, String loc, String raw, Attributes attrs) {
        text = "";

        if (tagName.equals(loc)) {
            createItem();
        }

        // The genre id is recorded in every handler because it comes from an attribute, not from
        // element text.
        if ("e2eventgenre".equals(loc)) {
            genreId = attrs.getValue("id");
        }
    }

    @Override
    public final void startPrefixMapping(String prefix, String uri) {
        // Nothing to do
    }
}
