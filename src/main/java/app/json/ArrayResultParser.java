/*
 * Reads a single status object whose "Result" array holds a success flag followed by a message,
 * and wraps the outcome in a one-element list. Any read failure is logged, and the partly filled
 * state is still returned.
 */
package app.json;

import android.util.JsonReader;
import android.util.JsonToken;

import app.core.EpgController;
import app.epg.ResultState;

import java.util.Collections;
import java.util.List;

public final class ArrayResultParser extends JsonValueParser {
    @Override
    public List<?> parse(JsonReader strm) {
		ResultState result = new ResultState();

		try {
			strm.beginObject();
			while (strm.hasNext()) {
				// Names other than "Result" are consumed here without their value; that value
				// fails this check on the next pass and is skipped by the else branch.
				if (JsonToken.NAME.equals(strm.peek())) {
					String name = strm.nextName();

					if ("Result".equals(name)) {
						try {
							strm.beginArray();

							while (strm.hasNext()) {
								String str = readBooleanText(strm);
								result.success = "true".equalsIgnoreCase(str);
								result.text = readText(strm);
							}

							strm.endArray();
						}
						catch (Exception ex) {
							strm.skipValue();
						}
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
			EpgController.log("JSON Exception:" + ex.getMessage(), false, false, false);
		}

		return Collections.singletonList(result);
	}

}
