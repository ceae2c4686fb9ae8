/*
 * Reads a status object with a "message" text and a "result" flag into one ResultState, returned
 * in a one-element list even after a logged read failure.
 */
package app.json;

import android.util.JsonReader;
import android.util.JsonToken;

import app.core.EpgController;
import app.epg.ResultState;

import java.util.Collections;
import java.util.List;

public final class MessageResultParser extends JsonValueParser {
    @Override
    public List<?> parse(JsonReader strm) {
		ResultState result = new ResultState();

		try {
			strm.beginObject();
			while (strm.hasNext()) {
				// Names other than these two are consumed here, and the else branch skips their
				// values on the following pass.
				if (JsonToken.NAME.equals(strm.peek())) {
					String name = strm.nextName();

					if ("message".equals(name)) {
						result.text = readText(strm);
					}
					else if ("result".equals(name)) {
						String str = readBooleanText(strm);
						// A string such as "TRUE", or the number 1, also counts as success.
						result.success = "true".equalsIgnoreCase(str);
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

		return Collections.singletonList(result);
	}

}
