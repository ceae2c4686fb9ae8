/*
 * Extracts the "time" property of a response object as text and returns it in a one-element list.
 * The element is null when the property is absent or reading fails before it.
 */
package app.json;

import android.util.JsonReader;
import android.util.JsonToken;

import app.core.EpgController;

import java.util.Collections;
import java.util.List;

public final class TimeParser extends JsonValueParser {
    @Override
    public List<?> parse(JsonReader strm) {
		String time = null;

		try {
			strm.beginObject();
			while (strm.hasNext()) {
				if (JsonToken.NAME.equals(strm.peek())) {
					String name = strm.nextName();

					if ("time".equals(name)) {
						time = readText(strm);
					}
				}
				else {
					strm.skipValue();
				}
			}
			strm.endObject();

			strm.close();
		}
		catch (Exception ex) {
			EpgController.log("JSON Exception", false, false, false);
		}

		return Collections.singletonList(time);
	}

}
