/*
 * Reads a recordings listing. parse walks the top-level object, hands each element of "movies" to
 * parseMovie to build one RecordingInfo, and records the "directory" value, which it then copies
 * into every recording's status. Errors on single fields inside a movie are logged, so one bad
 * field does not drop the recording.
 */
package app.json;

import android.util.JsonReader;
import android.util.JsonToken;

import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.RecordingInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MovieListParser extends JsonValueParser {
    /**
     * Fills a RecordingInfo from one movie object. Name-like fields pass through unescapeXml, the
     * rest keep readText's output, and unknown names are skipped.
     */
    public static RecordingInfo parseMovie(JsonReader strm) throws IOException {
        RecordingInfo recording = new RecordingInfo();

        strm.beginObject();

        try {
            while (strm.hasNext()) {
                if (JsonToken.NAME.equals(strm.peek())) {
                    String name = strm.nextName();

                    try {
                        if ("eventname".equals(name)) {
                            recording.name = EpgEvent.unescapeXml(readText(strm));
                        }
                        else if ("serviceref".equals(name)) {
                            recording.description = readText(strm);
                        }
                        else if ("servicename".equals(name)) {
                            recording.channel = EpgEvent.unescapeXml(readText(strm));
                        }
                        else if ("description".equals(name)) {
                            recording.serviceRef = EpgEvent.unescapeXml(readText(strm));
                        }
                        else if ("descriptionExtended".equals(name)) {
                            recording.eventId = EpgEvent.unescapeXml(readText(strm));
                        }
                        else if ("recordingtime".equals(name)) {
                            recording.startTimestamp = readText(strm);
                        }
                        else if ("length".equals(name)) {
                            recording.durationText = readText(strm);
                        }
                        else if ("filename".equals(name)) {
                            recording.filePath = readText(strm);
                        }
                        else if ("tags".equals(name)) {
                            recording.details = readText(strm);
                        }
                        else if ("filesize".equals(name)) {
                            recording.folder = readText(strm);
                        }
                        else if ("lastseen".equals(name)) {
                            recording.extraInfo = readText(strm);
                        }
                        else {
                            strm.skipValue();
                        }
                    }
                    catch (Exception ex) {
                        // A failure on one field is logged and a value is skipped before reading
                        // continues with the next property.
                        EpgController.log("JSON Exception: " + name + " " + ex.getMessage(), false, false, false);
                        strm.skipValue();
                    }
                }
                else {
                    strm.skipValue();
                }
            }
        }
        catch (Exception ex) {
            // A failure of hasNext or peek ends the field loop early; endObject below then closes
            // the object or throws to parse.
            EpgController.log("JSON Exception HasNext: " + ex.getMessage(), false, false, false);
        }

        strm.endObject();
        return recording;
    }

    /**
     * Set by parse when the payload carries a "directory" key. Neither field is reset at the start
     * of parse, so a reused instance keeps values from an earlier response.
     */
    public boolean hasDirectory = false;
	public String directory;

    @Override
    public List<?> parse(JsonReader strm) {
		ArrayList<RecordingInfo> recordings = new ArrayList<>();

		try {
			strm.beginObject();

			while (strm.hasNext()) {
				if (JsonToken.NAME.equals(strm.peek())) {
					String name = strm.nextName();

					if ("movies".equals(name)) {
						try {
							strm.beginArray();

							while (strm.hasNext()) {
								RecordingInfo recording = parseMovie(strm);
								recordings.add(recording);
							}

							strm.endArray();
						}
						catch (Exception ex) {
							// A failure inside the array skips a value and continues with the
							// remaining top-level names; recordings already added are kept.
							strm.skipValue();
						}
					}
					else if ("directory".equals(name)) {
						directory = readText(strm);
						hasDirectory = true;
					}
					else {
						strm.skipValue();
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
			EpgController.logException("JSON Exception Complete ", ex);
		}

		// Runs even after a failure. Each returned recording gets the directory field's current
		// value, which is null on a fresh instance when no "directory" was read.
		for (RecordingInfo rec : recordings) {
			rec.status = directory;
		}

		return recordings;
	}

}
