/*
 * Collects cut marks from a response's "cuts" array, grouping each entry's position under its
 * numeric type, and returns them only when the response's "result" flag is true. parse walks the
 * top-level object and hands each array element to readCutEntry, which appends into the shared map
 * of a single LongListMap.
 */
package app.json;

import android.util.JsonReader;
import android.util.JsonToken;

import app.core.EpgController;
import app.model2.LongListMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class CutListParser extends JsonValueParser {
    /**
     * Reads one cut object. A position is stored only once both "type" and "pos" have been read,
     * in either order, and the pair is then cleared so a later pair in the same object starts
     * fresh. Example: entries {type 0, pos 100}, {type 1, pos 200}, {type 0, pos 300} leave {0:
     * [100, 300], 1: [200]}.
     */
    public static void readCutEntry(JsonReader strm, HashMap<Integer, List<Long>> idsByKey) throws IOException {
        Integer key = null;
        Long value = null;

        strm.beginObject();

        whileloop1: while (true) {
            try {
                while (strm.hasNext()) {
                    if (JsonToken.NAME.equals(strm.peek())) {
                        String name = strm.nextName();

                        try {
							if ("type".equals(name)) {
								key = Integer.valueOf(readText(strm));
							}
							else if ("pos".equals(name)) {
								value = Long.valueOf(readText(strm));
							}
                            else {
                                strm.skipValue();
                            }
                        }
                        catch (Exception ex) {
                            EpgController.log("JSON Exception: " + name + " " + ex.getMessage(), false, false, false);
                            strm.skipValue();
                        }

                        if (key != null && value != null) {
                            if (idsByKey.get(key) == null) {
                                idsByKey.put(key, new ArrayList<Long>());
                            }
                            idsByKey.get(key).add(value);
                            key = null;
                            value = null;
                            // Restarting the labelled loop just resumes reading this object's
                            // remaining properties with the cleared pair.
                            continue whileloop1;
                        }
                    }
                    else {
                        strm.skipValue();
                    }
                }
            }
            catch (Exception ex) {
                EpgController.log("JSON Exception HasNext: " + ex.getMessage(), false, false, false);
            }
            // Reached once the properties run out or hasNext fails, ending the outer loop.
            break;
        }
		strm.endObject();
	}

    @Override
    public List<?> parse(JsonReader strm) {
		ArrayList<LongListMap> cutlists = new ArrayList<>();
		LongListMap oldCutList = new LongListMap();

		try {
			strm.beginObject();
			while (strm.hasNext()) {
				if (JsonToken.NAME.equals(strm.peek())) {
					String name = strm.nextName();

					if ("cuts".equals(name)) {
						try {
							strm.beginArray();

							while (strm.hasNext()) {
								readCutEntry(strm, oldCutList.idsByKey);
							}

							strm.endArray();
						}
						catch (Exception ex) {
							strm.skipValue();
						}
					}
					else if ("result".equals(name)) {
						String result = readBooleanText(strm);
						oldCutList.changed = "true".equalsIgnoreCase(result);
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

		// A missing or false "result" gives an empty list, even when cuts were read.
		if (oldCutList.changed) {
			cutlists.add(oldCutList);
		}

		return cutlists;
	}

}
