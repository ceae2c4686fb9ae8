package app.model2;

import android.util.JsonReader;

import java.util.List;

/**
 * A parser the connection runs over a web-interface answer: the SAX handlers (app.epg.BaseXmlHandler) collect their
 * records while the body is parsed and hand them out through {@link #getItems()}; the JSON parsers
 * (app.json.JsonValueParser) return them from {@link #parse(JsonReader)}.
 */
public interface Parser {

    /** Reads the records of a JSON answer. Only the JSON parsers can. */
    default List<?> parse(JsonReader reader) {
        // Throws rather than returning an empty list, so using the wrong parser is not mistaken
        // for an empty answer.
        throw new UnsupportedOperationException(getClass().getName() + " does not parse JSON");
    }

    /** The records collected by a SAX run. Only the XML handlers collect them. */
    default List<?> getItems() {
        // Throws for the same reason: an empty list would read as "no records".
        throw new UnsupportedOperationException(getClass().getName() + " collects no SAX records");
    }
}
