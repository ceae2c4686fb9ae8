/*
 * Reads the "current", "required" and "notification" strings of a version response into one
 * VersionState, returned in a one-element list. Absent keys leave those fields untouched, and read
 * errors are only logged.
 */
package app.json;

import android.util.JsonReader;
import android.util.JsonToken;

import app.core.EpgController;
import app.epg.VersionState;

import java.util.Collections;
import java.util.List;

public final class UpdateParser extends JsonValueParser {
    @Override
    public List<VersionState> parse(JsonReader strm) {
		VersionState version = new VersionState();

		try {
			strm.beginObject();
			while (strm.hasNext()) {
				// Names other than these three are consumed here, and the else branch skips their
				// values on the following pass.
				if (JsonToken.NAME.equals(strm.peek())) {
					String name = strm.nextName();

					if ("current".equals(name)) {
						version.current = readText(strm);
					}
					else if ("required".equals(name)) {
						version.required = readText(strm);
					}
					else if ("notification".equals(name)) {
						version.notification = readText(strm);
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

		return Collections.singletonList(version);
	}

}
