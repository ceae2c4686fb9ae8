/*
 * Turns a flat JSON object into a translation table, storing each property name with its value as
 * text; nested objects or arrays become empty strings through readText.
 */
package app.json;

import android.util.JsonReader;
import android.util.JsonToken;

import app.core.EpgController;
import app.epg.TranslationMap;

import java.util.Collections;
import java.util.List;

public final class MapParser extends JsonValueParser {
    @Override
    public List<TranslationMap> parse(JsonReader strm) {
		TranslationMap map = new TranslationMap();
		String key, value;

		try {
			strm.beginObject();
			while (strm.hasNext()) {
				if (JsonToken.NAME.equals(strm.peek())) {
					key = strm.nextName();
					value = readText(strm);
					map.translations.put(key, value);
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

		// A parse failure still returns the entries read so far.
		return Collections.singletonList(map);
	}

}
