/*
 * Converts a timer listing into AutoTimer objects. parse walks the top-level object, feeds each
 * element of "timers" to parseTimer, and closes the reader in a finally block. parseTimer maps
 * each known key onto a timer field, converting epoch seconds to Date, seconds to minutes and text
 * to integers, and it scans log lines to pick up added timer names. Any vpsplugin key it meets
 * sets the shared hasVpsPlugin flag on the parser instance.
 */
package app.json;

import android.util.JsonReader;
import android.util.JsonToken;

import app.core.EpgController;
import app.model2.EpgEvent;
import app.timer.AutoTimer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TimerListParser extends JsonValueParser {
    /**
     * This class only sets it to true and parse never resets it, so once a response with VPS keys
     * is read the instance keeps reporting it.
     */
    public boolean hasVpsPlugin = false;

    @Override
    public List<?> parse(JsonReader strm) {
		ArrayList<AutoTimer> timers = new ArrayList<>();

		try {
			strm.beginObject();
			while (strm.hasNext()) {
				if (JsonToken.NAME.equals(strm.peek())) {
					String name = strm.nextName();

					if ("timers".equals(name)) {
						try {
							strm.beginArray();

							while (strm.hasNext()) {
								AutoTimer timer = parseTimer(strm);
								timers.add(timer);
							}

							strm.endArray();
						}
						catch (Exception ex) {
							// A failure inside the array skips a value and moves on; timers
							// already parsed stay in the result.
							strm.skipValue();
						}
					}
				}
				else {
					strm.skipValue();
				}
			}
			strm.endObject();
		}
		catch (Exception ex) {
			EpgController.logException("JSON Exception Complete", ex);
		}
		finally {
			try {
				// Because the close happens in finally, the reader is released even when parsing
				// throws, and a failure to close is only logged.
				strm.close();
			}
			catch (Exception ex) {
				EpgController.log("JSON Exception Closing Reader", false, false, false);
			}
		}

		return timers;
	}

    /**
     * Builds one timer from a timer object. Most unparsable numbers leave their field at its prior
     * value. A failure on any other field is logged before a value is skipped, so the remaining
     * fields are still read.
     */
    public AutoTimer parseTimer(JsonReader strm) throws IOException {
        AutoTimer timer = new AutoTimer();

        strm.beginObject();

        whileloop1: while (true) {
            try {
                while (strm.hasNext()) {
                    if (JsonToken.NAME.equals(strm.peek())) {
                        String name = strm.nextName();

                        try {
							switch (name) {
								case "eit":
									timer.uniqueId = readText(strm);
									break;
								case "disabled": {
									String text = readText(strm);

									try {
										timer.keepCount = Integer.parseInt(text);
									} catch (Exception ex) {
										// unparsable numbers are ignored
									}
									break;
								}
								case "begin": {
									String text = readText(strm);

									try {
										// Times arrive as epoch seconds and are multiplied by 1000
										// for Date, so "3600" becomes a Date one hour after the
										// epoch. The same Date is stored and also passed through
										// truncateSeconds.
										timer.eventId = AutoTimer.truncateSeconds(timer.startTime = new Date(Long.parseLong(text) * 1000));
									} catch (Exception ex) {
										// unparsable numbers are ignored
									}
									break;
								}
								case "end": {
									String text = readText(strm);

									try {
										timer.serviceId = AutoTimer.truncateSeconds(timer.endTime = new Date(Long.parseLong(text) * 1000));
									} catch (Exception ex) {
										// unparsable numbers are ignored
									}
									break;
								}
								case "startprepare": {
									String text = readText(strm);

									try {
										timer.created = new Date(Long.parseLong(text) * 1000);
									} catch (Exception ex) {
										// unparsable numbers are ignored
									}
									break;
								}
								case "justplay": {
									String text = readText(strm);

									try {
										timer.startMargin = Integer.parseInt(text);
									} catch (Exception ex) {
										// Unlike most numeric fields, unparsable text here resets
										// the value to 0.
										timer.startMargin = 0;
									}
									break;
								}
								case "afterevent": {
									String text = readText(strm);

									try {
										timer.endMargin = Integer.parseInt(text);
									} catch (Exception ex) {
										// unparsable numbers are ignored
									}
									break;
								}
								case "duration": {
									String text = readText(strm);

									try {
										// Converts to whole minutes by integer division: "5400"
										// gives 90, "90" gives 1 and "59" gives 0.
										timer.durationMinutes = Integer.parseInt(text) / 60;
									} catch (Exception ex) {
										// unparsable numbers are ignored
									}
									break;
								}
								case "name":
									timer.title = EpgEvent.unescapeXml(readText(strm));
									break;
								case "descriptionextended":
									timer.setDescription(readText(strm));
									break;
								case "description":
									timer.setName(readText(strm));
									break;
								case "servicename":
									timer.directory = EpgEvent.unescapeXml(readText(strm));
									break;
								case "servicereference":
									timer.channelName = readText(strm);
									break;
								case "serviceref":
									timer.channelName = readText(strm);
									break;
								case "dirname": {
									String dir = readText(strm);

									// The literal "None", in any letter case, means no directory
									// and is stored as an empty string.
									if ("None".equalsIgnoreCase(dir)) {
										timer.note = "";
									} else {
										timer.note = dir;
									}
									break;
								}
								case "tags":
									timer.profileId = readText(strm);
									break;
								case "filename":
									timer.serviceRef = readText(strm);
									break;
								case "nextactivation":
									timer.label = readText(strm);
									break;
								case "firsttryprepare":
									// Stored as the normalized "True" or "False", or as the raw
									// text when the value was a string.
									timer.path = readBooleanText(strm);
									break;
								case "state": {
									String text = readText(strm);

									try {
										timer.recordType = Integer.parseInt(text);
									} catch (Exception ex) {
										// unparsable numbers are ignored
									}
									break;
								}
								case "repeated": {
									String text = readText(strm);

									try {
										timer.priority = Integer.parseInt(text);
									} catch (Exception ex) {
										// unparsable numbers are ignored
									}
									break;
								}
								case "dontsave": {
									String text = readText(strm);

									try {
										timer.sortOrder = Integer.parseInt(text);
									} catch (Exception ex) {
										// unparsable numbers are ignored
									}
									break;
								}
								case "cancled":
									timer.extra = readBooleanText(strm);
									break;
								case "toggledisabled": {
									String text = readText(strm);

									try {
										timer.quality = Integer.parseInt(text);
									} catch (Exception ex) {
										// unparsable numbers are ignored
									}
									break;
								}
								case "toggledisabledimg":
									timer.format = readText(strm);
									break;
								case "always_zap": {
									String text = readText(strm);

									try {
										timer.sourceType = Integer.parseInt(text);
									} catch (Exception ex) {
										timer.sourceType = 0;
									}
									break;
								}
								case "logentries":
									try {
										// Log entries are an array of arrays. Each inner element
										// is read as text, and only lines with the AutoTimer add
										// marker are handed to parseAddedTimerName. An error here
										// is logged inside this case, so the outer handler does
										// not skip a further value.
										strm.beginArray();

										while (strm.hasNext()) {
											strm.beginArray();
											while (strm.hasNext()) {
												String logLine = readText(strm);

												if (logLine != null && logLine.contains("[AutoTimer] Try to add new timer")) {
													timer.parseAddedTimerName(logLine);
												}
											}
											strm.endArray();
										}

										strm.endArray();
									} catch (Exception ex) {
										EpgController.logException("Error reading logentries", ex);
									}
									break;
								case "vpsplugin_enabled":
									// Any of the three vpsplugin keys marks the plugin as present
									// before its value is read, even if that value later proves
									// unusable.
									hasVpsPlugin = true;
									timer.setEnabled(readBooleanText(strm));
									break;
								case "vpsplugin_overwrite":
									hasVpsPlugin = true;
									timer.setRepeating(readBooleanText(strm));
									break;
								case "vpsplugin_time":
									hasVpsPlugin = true;
									String str = readText(strm);

									try {
										// Only positive seconds set lastRun; zero or a negative
										// value leaves it unchanged.
										if (Long.parseLong(str) > 0)
											timer.lastRun = new Date(Long.parseLong(str) * 1000);
									} catch (Exception ex) {
										// unparsable numbers are ignored
									}
									break;
								default:
									strm.skipValue();
									break;
							}
						}
                        catch (Exception ex) {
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
                // A failure of hasNext or peek ends field reading. The labelled break that follows
                // makes this outer loop run exactly once.
                EpgController.log("JSON Exception HasNext: " + ex.getMessage(), false, false, false);
            }

            break whileloop1;
        }

		strm.endObject();
		return timer;
	}
	
}
