/*
 * Parses XMLTV-style guide data in one SAX pass and stores it per matched service. startElement
 * records a channel id, or starts an EpgEvent with start and stop times for a programme whose
 * channel attribute is known. endElement gathers each channel's display names into channelGroups
 * through the alias maps and fills in titles and descriptions. On each programme end it hands the
 * event to the base handler, and flushes items through saveEvents once there are over 1000 and the
 * channel changes. saveEvents groups events by channel name, resolves services with
 * addEventsForService and writes each service's list to the database; finishSaving flushes the
 * rest and returns the running count.
 */
package app.epg;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

import org.apache.commons.lang3.time.FastDateFormat;
import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.ServiceEntry;

public final class EpgXmlHandler extends BaseXmlHandler {
	/**
	 * FastDateFormat instances are thread-safe, so one static formatter serves every handler; the
	 * pattern expects fourteen digits, a space and a numeric zone offset.
	 */
	public static final FastDateFormat DATE_FORMAT =
			FastDateFormat.getInstance("yyyyMMddHHmmss Z");
	public final Context context;
	public final Map<String, List<String>> aliases;
	/**
	 * Maps a channel id to alias names collected from its display names; saveEvents treats a key
	 * here like an alias key.
	 */
	public final HashMap channelGroups = new HashMap();
	public final Map<String, List<String>> fixedAliases;
	/**
	 * Normalized alias keys that are not themselves raw alias keys, built once in the constructor
	 * and used for loose matching.
	 */
	public final HashSet normalizedKeys;
	/**
	 * Cache for normalizeId, so each distinct input is normalized only once per handler.
	 */
	public final HashMap normalizedIds = new HashMap();
	public final HashSet matchedChannels = new HashSet();
	/**
	 * Service keys already written; the first save of a key passes true to the database, later
	 * batches pass false.
	 */
	public final HashSet savedKeys = new HashSet();
	/**
	 * Channel id to its display names in document order; saveEvents tries them when the alias
	 * lookups find no service.
	 */
	public final HashMap displayNames = new HashMap();
	public String currentChannelId;
	/**
	 * Hours added to both start and stop times; zero skips the calendar arithmetic.
	 */
	public int timeOffsetHours = 0;
	public EpgEvent previousEvent = null;
	/**
	 * Sum of the event counts of groups that reached at least one service; reported as progress
	 * and returned by finishSaving.
	 */
	public int totalEvents = 0;
	public final HashSet unmatchedServices = new HashSet();
	public final HashSet foundServices = new HashSet();

	public EpgXmlHandler(HashMap fixedAliases, HashMap aliases, Context ctx) {
		super("programme");
		this.fixedAliases = fixedAliases;
		this.aliases = aliases;
		this.normalizedKeys = new HashSet();

		// Only normalized forms that differ from every raw alias key are kept, since a key present
		// as-is is already matched through aliases directly.
		for (Map.Entry e : (Set<Map.Entry>) aliases.entrySet()) {
			String key = EpgController.normalizeChannelName((String) e.getKey(), true);
			if (!aliases.containsKey(key)) {
				this.normalizedKeys.add(key);
			}
		}

		this.context = ctx;
	}

	/**
	 * Returns true when at least one service is found and the event list is non-empty, even if
	 * every copy is later skipped. Ids count up from eventIdOffset, so three events starting at 0
	 * get ids 0, 1 and 2.
	 */
	public final boolean addEventsForService(HashMap outputMap, int eventIdOffset,
									 List events, String serviceName,
										   boolean normalize, HashSet aliasNames) {
		ArrayList services = new ArrayList();
		// With alias names, services from every name are merged without duplicates; otherwise only
		// serviceName is looked up. Either way serviceName is what gets recorded as found or
		// unmatched.
		if (aliasNames != null) {
			Iterator nameIterator = aliasNames.iterator();

			while (nameIterator.hasNext()) {
				String name = (String) nameIterator.next();
				EpgController controller = EpgController.getInstance();
				if (normalize) {
					name = this.normalizeId(name);
				}

				ArrayList filtered = controller.getServicesByName(name, normalize);
				Iterator filteredIterator = filtered.iterator();

				while (filteredIterator.hasNext()) {
					ServiceEntry service = (ServiceEntry) filteredIterator.next();
					if (!services.contains(service)) {
						services.add(service);
					}
				}
			}
		} else {
			services = EpgController.getInstance().getServicesByName(
					normalize ? this.normalizeId(serviceName) : serviceName,
					normalize);
		}

		if (services != null) {
			if (services.size() == 0) {
				this.unmatchedServices.add(serviceName);
			} else {
				this.foundServices.add(serviceName);
				boolean anyAdded = false;
				EpgEvent event;
				Iterator serviceIterator;
				ServiceEntry service;
				for (Iterator eventIterator = events.iterator(); eventIterator.hasNext(); ) {
					event = (EpgEvent) eventIterator.next();
					// The id is set on the caller's event object, and the per-service copies below
					// inherit it.
					event.id = String.valueOf(eventIdOffset++);
					serviceIterator = services.iterator();

					while (serviceIterator.hasNext()) {
						service = (ServiceEntry) serviceIterator.next();
						// Each service gets its own copy, so reference and name can be set per
						// service without touching the shared event.
						event = new EpgEvent(event);
						event.setReference(service.getReference());
						if (!outputMap.containsKey(service)) {
							outputMap.put(service, new ArrayList());
						}

						event.setName(service.serviceName2);
						List entries = (List) outputMap.get(service);
						if (entries != null) {
							long start = event.getStartMillis();
							// events that ended more than two hours ago are skipped
							long end = event.getEndMillis() + 3600000L + 3600000L;
							// Two hours of 3600000 ms are added; an event that ended three hours
							// ago gives a value one hour in the past and is dropped.
							if (end >= System.currentTimeMillis()) {
								// only add the event if it does not overlap one already stored for this service
								boolean overlaps = false;
								Iterator overlap = entries.iterator();

								// The scan stops at the first stored entry that fails the
								// condition; only when no entry fails is the event appended.
								while (true) {
									if (!overlap.hasNext()) {
										if (!overlaps) {
											entries.add(event);
										}
										break;
									}

									EpgEvent e = (EpgEvent) overlap.next();
									long es = e.startEpoch;
									long ee = e.endEpoch;
									// A stored entry with the same start always counts as a
									// conflict, so a second event with an identical start is
									// dropped.
									if ((es > start || ee <= start)
											&& (es >= event.getEndSeconds() || ee < end)
											&& es != start) {
										continue;
									}

									overlaps = true;
									break;
								}
							}
						}

						// Set for every service visited, whether or not the copy was stored.
						anyAdded = true;
					}
				}

				return anyAdded;
			}
		}

		return false;
	}

	@Override
	public final void createItem() {
		this.current = new EpgEvent();
	}

	@Override
	public final void endElement(String uri, String localName, String qName) {
		try {
			// Display names are taken only while a channel id is set; any other closing tag clears
			// the id below, so a display name after another closed child of the channel is not
			// recorded.
			if ("display-name".equals(localName) && this.currentChannelId != null) {
				String key = this.getText();
				if (key != null) {
					if (!this.displayNames.containsKey(this.currentChannelId)) {
						this.displayNames.put(this.currentChannelId, new ArrayList());
					}

					((List) this.displayNames.get(this.currentChannelId)).add(key);
					// A channel whose id is already an alias key needs no group; its display name
					// is still recorded above.
					if (this.aliases.containsKey(this.currentChannelId)
							|| this.fixedAliases.containsKey(this.currentChannelId)) {
						return;
					}

					// If the normalized display name is not in normalizedKeys, matching is exact:
					// first as an alias key, else as a member of any alias list, adding every list
					// that contains it.
					if (!this.normalizedKeys.contains(
							EpgController.normalizeChannelName(key, true))) {
						if (this.aliases.containsKey(key)) {
							if (!this.channelGroups.containsKey(this.currentChannelId)) {
								this.channelGroups.put(this.currentChannelId, new ArrayList());
							}

							((List) this.channelGroups.get(this.currentChannelId)).addAll(
									this.aliases.get(key));
							return;
						}

						Iterator entryIterator = this.aliases.entrySet().iterator();

						while (entryIterator.hasNext()) {
							Map.Entry entry = (Map.Entry) entryIterator.next();
							if (((List) entry.getValue()).contains(key)) {
								if (!this.channelGroups.containsKey(this.currentChannelId)) {
									this.channelGroups.put(this.currentChannelId, new ArrayList());
								}

								((List) this.channelGroups.get(
										this.currentChannelId)).addAll((Collection) entry.getValue());
							}
						}

						return;
					}

					if (!this.channelGroups.containsKey(this.currentChannelId)) {
						this.channelGroups.put(this.currentChannelId, new ArrayList());
					}

					// Loose match: every alias whose key normalizes to the same string as the
					// display name contributes its whole list.
					String normKey = EpgController.normalizeChannelName(key, true);
					for (Map.Entry<String, List<String>> aliasEntry : this.aliases.entrySet()) {
						if (normKey.equals(EpgController.normalizeChannelName(aliasEntry.getKey(), true))) {
							((List) this.channelGroups.get(this.currentChannelId)).addAll(
									aliasEntry.getValue());
						}
					}
					return;
				}
			} else {
				this.currentChannelId = null;
			}

			EpgEvent event = (EpgEvent) this.current;
			if (event != null) {
				if ("title".equals(localName)) {
					event.setTitle(this.getText());
					return;
				}

				if ("sub-title".equals(localName)) {
					event.setShortDescription(this.getText());
					return;
				}

				if ("desc".equals(localName)) {
					event.setLongDescription(this.getText());
					return;
				}

				if ("category".equals(localName)) {
					// Category text is read but not stored.
					this.getText();
					return;
				}

				if (this.tagName.equals(localName)) {
					if (this.previousEvent != null && "".equals(this.previousEvent.getName())) {
						this.previousEvent.parent = event;
					} else if (this.isKnownChannel(event.getName())) {
						this.matchedChannels.add(event.getName());
						super.endElement(uri, localName, qName);
						// The flush needs both more than 1000 items and a channel change from the
						// previous event, so a long run of one channel keeps growing the batch
						// until another channel starts.
						if (this.items.size() > 1000 && this.previousEvent != null
								&& !this.previousEvent.getName().equals(event.getName())) {
							int batchSize = this.items.size();
							this.saveEvents(this.items);
							this.items.clear();
							EpgController.getOrCreateInstance(this.context).runTask(
									(Object) null, "REFRESH_EPG_ROWS");
						}

						this.previousEvent = event;
					} else {
						// An unknown channel clears previousEvent, so the next flush check and
						// parent link start fresh.
						this.previousEvent = null;
					}
				}
			}

		} catch (Exception ex) {
			// Any exception is logged and swallowed so parsing carries on with the next element.
			EpgController.log("Exception in endElement - " + ex, false, false, false);
		}
	}

	public final int finishSaving() {
		EpgController.log("EPG: Finish saving", false, false, false);
		// Writes whatever remains after the last flush made during parsing, then empties the
		// controller's servicesByName map.
		this.saveEvents(this.items);
		EpgController.getInstance().servicesByName.clear();
		Iterator iter = this.unmatchedServices.iterator();

		String key;
		while (iter.hasNext()) {
			key = (String) iter.next();
			EpgController.log("EPG: No service found for: " + key, false, false, false);
		}

		iter = this.foundServices.iterator();

		while (iter.hasNext()) {
			key = (String) iter.next();
			EpgController.log("EPG: Found service found for: " + key, false, false, false);
		}

		iter = this.matchedChannels.iterator();

		while (iter.hasNext()) {
			key = (String) iter.next();
		}

		return this.totalEvents;
	}

	public final boolean isKnownChannel(String name) {
		// A name is known if it was already matched, is a key of either alias map or
		// channelGroups, or its cached normalized form is in normalizedKeys.
		return this.matchedChannels.contains(name)
				|| this.fixedAliases.containsKey(name)
				|| this.aliases.containsKey(name)
				|| this.channelGroups.containsKey(name)
				|| this.normalizedKeys.contains(this.normalizeId(name));
	}

	public final String normalizeId(String input) {
		if (!this.normalizedIds.containsKey(input)) {
			this.normalizedIds.put(input, EpgController.normalizeChannelName(input, true));
		}

		return (String) this.normalizedIds.get(input);
	}

	/**
	 * result is the next id offset; each successful group advances it by its size plus one, so a
	 * first group of 5 events uses ids 0 to 4 and the next group starts at 6.
	 */
	public final void saveEvents(ArrayList epgEvents) {
		StringBuilder sb = (new StringBuilder()).append("EPG: Saving elements ");
		int now = epgEvents.size();
		EpgController.log(sb.append(now).toString(), false, false, false);
		HashMap eventMap = new HashMap();
		HashMap eventsByName = new HashMap();

		int totalCount;
		EpgEvent event;
		List entries;
		for (totalCount = 0; totalCount < epgEvents.size(); ++totalCount) {
			event = (EpgEvent) epgEvents.get(totalCount);
			if (!eventsByName.containsKey(event.getName())) {
				eventsByName.put(event.getName(), new ArrayList());
			}

			entries = (List) eventsByName.get(event.getName());
			entries.add(event);
		}

		int result = 0;

		for (Iterator groupIterator = eventsByName.entrySet().iterator(); groupIterator.hasNext(); ) {
			Map.Entry entry = (Map.Entry) groupIterator.next();
			String service = (String) entry.getKey();
			int eventCount = ((List) entry.getValue()).size();
			String key = ((EpgEvent) ((List) entry.getValue()).get(0)).getName();
			boolean call = false;
			// Raw-name lookups come first, with fixed aliases, regular aliases and group names
			// merged into one set.
			if (!this.fixedAliases.containsKey(key)
					&& !this.aliases.containsKey(key)
					&& !this.channelGroups.containsKey(key)) {
				call = false;
			} else {
				HashSet allNames = new HashSet();
				List fixedNames = (List) this.fixedAliases.get(key);
				List regularAliases = (List) this.aliases.get(key);
				List groupNames = (List) this.channelGroups.get(key);
				if (fixedNames != null) {
					allNames.addAll(fixedNames);
				}

				if (regularAliases != null) {
					allNames.addAll(regularAliases);
				}

				if (groupNames != null) {
					allNames.addAll(groupNames);
				}

				call = this.addEventsForService(
						eventMap, result, (List) entry.getValue(), key, false, allNames);
				if (call) {
					result += ((List) entry.getValue()).size() + 1;
					this.totalEvents += ((List) entry.getValue()).size();
				}
			}

			// Fallback: display names are normalized and tried in order until one finds a service;
			// for names A, B, C where A fails and B succeeds, C is not tried.
			if (!call && this.displayNames.containsKey(key)) {
				List names = (List) this.displayNames.get(key);
				if (names.size() > 0) {
					Iterator iterator = names.iterator();

					// try the display names until one of them matches a service
					nextName:
					while (true) {
						call = false;

						while (iterator.hasNext()) {
							String name = (String) iterator.next();
							names.size();
							if (!call && !this.addEventsForService(
									eventMap, result, (List) entry.getValue(), name, true, (HashSet) null)) {
								// Jumping to the label resets call to false but keeps the same
								// iterator, so the next name is tried.
								continue nextName;
							}

							call = true;
						}

						if (call) {
							result += ((List) entry.getValue()).size() + 1;
							this.totalEvents += ((List) entry.getValue()).size();
						}
						break;
					}
				}
			}

			if (!call) {
				EpgController.logInfo("EPG: No service found for " + key);
			}
		}

		Iterator savedIterator = eventMap.entrySet().iterator();

		while (savedIterator.hasNext()) {
			Map.Entry epgMapEntry = (Map.Entry) savedIterator.next();
			totalCount = 0;
			if (epgMapEntry.getValue() != null) {
				totalCount = ((List) epgMapEntry.getValue()).size();
			}

			if (totalCount > 0) {
				// The key joins serviceName2 and parentRef, so services sharing a name under
				// different parents are tracked apart in savedKeys.
				String epgkey = ((ServiceEntry) epgMapEntry.getKey()).serviceName2 +
						"_" + ((ServiceEntry) epgMapEntry.getKey()).parentRef;
				EpgController.log("EPG: Saving EPG for " + epgkey + " Events: " + totalCount,
						false, false, false);

				EpgController.getOrCreateInstance(this.context).database.saveEvents(
						(List) epgMapEntry.getValue(),
						(ServiceEntry) epgMapEntry.getKey(),
						0, !this.savedKeys.contains(epgkey));
				EpgController.getOrCreateInstance(this.context).runTask(
						this.totalEvents, "EPG_DOWNLOAD_PROGRESS");

				this.savedKeys.add(epgkey);
			}
		}
	}

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attrs) {
		// Collected text is cleared at every start tag so each element's text starts empty.
		this.text = "";
		if ("channel".equals(localName)) {
			this.currentChannelId = attrs.getValue("id");
		} else if (this.tagName.equals(localName)) {
			String startTime = attrs.getValue("start");
			String endTime = attrs.getValue("stop");
			String channelName = attrs.getValue("channel");
			// Programmes for unknown channels create no item.
			if (this.isKnownChannel(channelName)) {
				this.createItem();
				EpgEvent event = (EpgEvent) this.current;
				event.setName(channelName);

				try {
					if (this.timeOffsetHours != 0) {
						GregorianCalendar cal = new GregorianCalendar();
						cal.setTime(DATE_FORMAT.parse(startTime));
						// Field 11 is Calendar.HOUR_OF_DAY; an offset of 2 moves both start and
						// stop two hours later, a negative one earlier.
						cal.add(11, this.timeOffsetHours);
						event.setStart(cal.getTime());
						cal.setTime(DATE_FORMAT.parse(endTime));
						cal.add(11, this.timeOffsetHours);
						event.setEnd(cal.getTime());
					} else {
						event.setStart(DATE_FORMAT.parse(startTime));
						event.setEnd(DATE_FORMAT.parse(endTime));
					}
				} catch (Exception ex) {
					// A parse failure is logged, and the event keeps whatever times were set
					// before it.
					EpgController.logException("Exception in startElement", ex);
				}
			}
		}
	}
}
