package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import d.c_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.autotimer.FilterRule;

import app.core.EpgController;

import app.model2.EpgEvent;
import app.model2.Recording;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.model2.Tuner;

import app.prefs.PreferencesManager;

import app.search.SearchQuery;

import s6.a_2;

public final class EpgDatabaseHelper extends SQLiteOpenHelper {


	public final Context context;

	public SQLiteDatabase database;

	public static a_2 cachedTimeFormat = null;
	public static a_2 cachedDateFormat = null;
	public static a_2 cachedZoneFormat = null;

	public final HashSet seenKeys = new HashSet();

	public final void clearMoviePid(String filePath) {
		if (filePath == null) return;

		String escapedPath = escapeSqlString(filePath);

		ContentValues values = new ContentValues();
		values.put("pid", Integer.valueOf(1));
		String where = "servicereffile IN(\"" + escapeSqlString(escapedPath) + "\")";

		database.beginTransactionNonExclusive();
		database.update("movies", values, where, null);
		database.setTransactionSuccessful();
		database.endTransaction();
	}


	public final synchronized void updateIptvChannels(ArrayList groupIdArray) {
		EpgController inst = EpgController.getOrCreateInstance(context);
		inst.runTask(groupIdArray.size(), "IPTV_GROUP_STARTED");
		EpgController.log("IPTV updateIPTVChannels for Ids " + joinIntegers(groupIdArray, false), false, false, false);

		ArrayList finalBouquets = new ArrayList();

		int ctr = 0;

		HashMap iptvGroupMap = new HashMap();

		for (Integer groupId : (ArrayList<Integer>) groupIdArray) {

			inst = EpgController.getOrCreateInstance(context);
			inst.runTask(ctr++, "IPTV_GROUP_PROGRESS");

			List<Recording> foundGroups = getGroups(groupId);
			if (foundGroups.size() != 1) {
				EpgController.logError("IPTV groupId " + groupId + " resulted in different size " + foundGroups.size());
			}
			Iterator iter = foundGroups.iterator();
			while (iter.hasNext()) {
				Recording playlist = (Recording) iter.next();

				if (getLists(playlist.listId).size() > 0 && !((Tuner) getLists(playlist.listId).get(0)).splitGroups) {
					if (!iptvGroupMap.containsKey(playlist.listId)) {
						iptvGroupMap.put(playlist.listId, new ArrayList<Recording>());
					}

					((List<Recording>) iptvGroupMap.get(playlist.listId)).add(playlist);
				} else {
					// Separate bouquet per group
					if (!playlist.enabled) continue;
					ServiceBouquet bq = new ServiceBouquet(10000);
					bq.setTitle(playlist.name);
					bq.groupId = String.valueOf(playlist.groupId);
					bq.lcnOffset = playlist.lcnOffset;

					boolean isInternal = false;

					ArrayList lists = getLists(playlist.listId);
					if (lists.size() == 1)
						isInternal = ((Tuner) lists.get(0)).combineChannels;

					ArrayList channels = getChannelsForGroup(groupId, playlist, isInternal);

					bq.setServices(channels);

					saveBouquetsAndServices(0, Collections.singletonList(bq), true, true);
					finalBouquets.add(bq.bouquetId);
				}
			}
		}

		int size = iptvGroupMap.size();

		// Now create bouquets for all combined found groups
		for (Map.Entry<Integer, List<Recording>> entry : ((Map<Integer, List<Recording>>) iptvGroupMap).entrySet()) {

			ArrayList list = new ArrayList();

			Tuner list1 = (Tuner) getLists(entry.getKey()).get(0);

			Integer gid = null;
			Integer lcnOffset = null;

			// Add the channels of all groups of that list
			List<Recording> plist = entry.getValue();
			for (Recording playlist : plist) {
				if (gid == null) {
					gid = playlist.groupId;
					lcnOffset = playlist.lcnOffset;
				}

				Integer gid1 = playlist.groupId;
				boolean isInternal = false;
				ArrayList lists = getLists(playlist.listId);
				if (lists.size() == 1)
					isInternal = ((Tuner) lists.get(0)).combineChannels;

				ArrayList channels = getChannelsForGroup(gid1, playlist, isInternal);
				list.addAll(channels);
			}

			ServiceBouquet bq = new ServiceBouquet(10000);
			bq.setTitle(list1.name);
			bq.groupId = String.valueOf(gid);
			bq.lcnOffset = lcnOffset;

			bq.setServices(list);
			saveBouquetsAndServices(0, Collections.singletonList(bq), true, true);
			finalBouquets.add(bq.bouquetId);
		}


		EpgController.log("IPTV updateIPTV save finished", false, false, false);


		EpgController.getOrCreateInstance(context).clearServiceListeners();

		ArrayList<ServiceBouquet> bqs = EpgController.getOrCreateInstance(context).loadBouquets(0, false, true);

		ArrayList resultBqs = new ArrayList();
		for (ServiceBouquet bq : bqs) {
			if (finalBouquets.contains(bq.bouquetId))
				resultBqs.add(bq);
		}
		EpgController.log("IPTV updateIPTV save finished with bqs " + finalBouquets.size(), false, false, false);

	}


	public final ArrayList getChannelsForGroup(Integer grpId, Recording playlist, boolean playStream) {
		ArrayList channels = new ArrayList();

		// Create bouquet from channels of group
		String selection1 = "group_id = " + playlist.groupId;

		Cursor cursor = database.query("iptv_channels",
				null, selection1, null, null, null, "pos");

		try {
			cursor.moveToFirst();

			final int colIdEnabled = cursor.getColumnIndex("enabled");
			final int colIdName = cursor.getColumnIndex("name");
			final int colIdUrl = cursor.getColumnIndex("url");
			final int colIdChannelId = cursor.getColumnIndex("channel_id");
			final int colIdPicon = cursor.getColumnIndex("piconurl");
			final int colIdPos = cursor.getColumnIndex("pos");

			int internalCtr = 0;
			while (!cursor.isAfterLast()) {

				if (cursor.getInt(colIdEnabled) == 1) {

					ServiceEntry channel = new ServiceEntry();

					channel.setName(cursor.getString(colIdName));
					channel.setReference(cursor.getString(colIdUrl));
					channel.channelId = String.valueOf(cursor.getInt(colIdChannelId));
					channel.piconUrl = cursor.getString(colIdPicon);

					if (grpId != null && grpId == -1) {
						// Add incrementing sort index to sort by name
						channel.position = internalCtr++;
					} else {
						// Put channels at playlist position
						channel.position = cursor.getInt(colIdPos);
					}


					channels.add(channel);
				}
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}


		if (playStream && !PreferencesManager.getInstance().getBoolean2("combine_channel_new_mode", false)) {
			// Find duplicate channels and remove them

			HashMap duplicateChecker = new HashMap();

			// Remove version tags and add to duplicate checker map
			for (ServiceEntry entry : (ArrayList<ServiceEntry>) channels) {

				String title = entry.name;

				title = title.replace(" ", "").toUpperCase();
				// Remove terms that are usually not important to detect duplicates
				title = title.replace("FHD", "");
				title = title.replace("UHD", "");
				title = title.replace("4K", "");
				title = title.replace("HEVC", "");
				title = title.replace("HD+", "");
				title = title.replace("HD", "");
				title = title.replace("SD", "");
				title = title.replace("RAW", "");
				title = title.replace("HEVC", "");
				title = title.replace("(WEB)", "");
				title = title.replace("(HQ)", "");
				title = title.replace("*", "");
				title = title.replace("+", "");
				title = title.trim();

				if (!duplicateChecker.containsKey(title))
					duplicateChecker.put(title, new ArrayList<String>());
				((List) duplicateChecker.get(title)).add(entry.name);
			}

			Iterator itr = duplicateChecker.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry pair = (Map.Entry) itr.next();
				String key = (String) pair.getKey();
				((List) pair.getValue()).size();
			}

			HashSet duplicateRemover = new HashSet();
			String prefCodec = PreferencesManager.getInstance().getString2("preferCodec", "FHD");
			boolean isRaw = "RAW".equals(prefCodec);
			boolean is4k = "4K".equals(prefCodec);
			boolean isHevc = "HEVC".equals(prefCodec);
			boolean isFhd = "FHD".equals(prefCodec);
			boolean isHd = "HD".equals(prefCodec);
			boolean isSd = "SD".equals(prefCodec);

			// First find all duplicates
			itr = duplicateChecker.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry pair = (Map.Entry) itr.next();
				List ex = (List) pair.getValue();

				// Sort so the preferred version comes first
				Collections.sort(ex, new PlaybackEngine(isRaw, isHevc, is4k, isFhd, isHd, isSd));
				// Add duplicates to remover map
				int ctr = 0;
				for (String title : (List<String>) ex) {
					if (ctr > 0)
						if (!((List) ex).get(0).equals(title))
							duplicateRemover.add(title);
					ctr++;
				}

			}

			duplicateRemover.size();

			int j = channels.size();

			// Now remove entries from channel list by looking at duplicate remover
			for (int i = j - 1; i >= 0; i--) {
				ServiceEntry entry = (ServiceEntry) channels.get(i);
				if (duplicateRemover.contains(entry.name)) {
					channels.remove(i);
				}
			}
		}
		return channels;

	}

	public final void updateMovieGroups() {
		database.beginTransactionNonExclusive();

		Cursor localCursor = null;
		try {
			localCursor = queryMovieRows(null);

			final int colIdRef = localCursor.getColumnIndex("servicereffile");
			final int colIdTitle = localCursor.getColumnIndex("title");
			final int colIdTimestamp = localCursor.getColumnIndex("timestamp");

			for (localCursor.moveToFirst(); !localCursor.isAfterLast(); localCursor.moveToNext()) {
				String serviceRef = localCursor.getString(colIdRef);
				String title = localCursor.getString(colIdTitle);
				String timestamp = localCursor.getString(colIdTimestamp);

				String grpTitle = EpgController.stripEpisodeSuffix(title);

				StringBuilder update = new StringBuilder();
				update.append("UPDATE ").append("movies")
						.append(" SET ").append("grouptitle")
						.append(" = '").append(escapeSqlString(grpTitle)).append("' ")
						.append("WHERE ").append("servicereffile")
						.append(" = '").append(escapeSqlString(serviceRef)).append("' ")
						.append("AND ").append("title")
						.append(" = '").append(escapeSqlString(title)).append("' ")
						.append("AND ").append("timestamp")
						.append(" = '").append(escapeSqlString(timestamp)).append("' ");

				try {
					database.execSQL(update.toString());
				} catch (Exception e) {
					EpgController.logError(e.getMessage());
				}
			}

			if ((localCursor != null) && (!localCursor.isClosed())) {
				localCursor.close();
				localCursor = null;
			}
		} finally {
			database.setTransactionSuccessful();
			database.endTransaction();
		}

		EpgController.log("updateMovieGroups finished", false, false, false);
	}


	public final void markEventsRecorded(SearchQuery filter) {
		database.beginTransactionNonExclusive();
		ContentValues updateValues = new ContentValues();
		updateValues.put("sr", Integer.valueOf(1));
		String clause = buildEventWhere(filter, false);
		database.update("events", updateValues, clause, null);
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public final String buildEventWhere(SearchQuery filter, boolean withType) {
		StringBuilder query = new StringBuilder();

		String filterText = escapeSqlString(filter.name3);

		if (filter.count2 == 3) {
			query.append("(");

			String s[] = filterText.split(",");

			int ctr = 0;

			for (String name : s) {
				if (ctr > 0)
					query.append(" OR ");

				query.append("(");

				if (filter.flagSet) {
					query.append("(").append("description").append(" LIKE \"%").append(escapeSqlString(name)).append("%\"")
							.append(" OR ").append("description_extended").append(" LIKE \"%").append(escapeSqlString(name)).append("%\") OR ");
				}
				query.append("title").append(" LIKE \"%").append(escapeSqlString(name)).append("%\"");
				query.append(") ");

				ctr++;
			}


			query.append(") AND ");

		} else {
			query.append("(");

			if (filter.flagSet) {
				query.append("(").append("description").append(" LIKE \"%").append(escapeSqlString(filterText)).append("%\"")
						.append(" OR ").append("description_extended").append(" LIKE \"%").append(escapeSqlString(filterText)).append("%\") OR ");
			}

			if (filter.count2 == 0) {
				query.append("title").append(" LIKE \"%").append(escapeSqlString(filterText)).append("%\"");
			} else if (filter.count2 == 1) {
				query.append("title").append(" LIKE \"").append(escapeSqlString(filterText)).append("%\"");
			} else if (filter.count2 == 2) {
				query.append("title").append(" = \"").append(escapeSqlString(filterText)).append("\"");
			}
			query.append(") AND ");
		}

		query.append("end").append(" >= \"").append(getTimestampFormat().c(new Date())).append("\"");

		if (filter.hasTag()) {
			try {
				String start = getTimeFormat().c(c_2.c(filter.endTime, new String[]{getTimeFormat().e.e}));
				String end = getTimeFormat().c(c_2.c(filter.channelRef, new String[]{getTimeFormat().e.e}));
				if (start.compareTo(end) < 0)
					query.append(" AND TIME(").append("start").append(") >= \"").append(start).append("\" AND TIME(").append("start").append(") <= \"").append(end).append("\"");
				else
					query.append(" AND NOT (TIME(").append("start").append(") > \"").append(end).append("\" AND TIME(").append("start").append(") < \"").append(start).append("\")");
			} catch (Exception e) {
				EpgController.log("Time formatting problem TIME: " + e.getMessage() + "Values: " + filter.endTime + " / " + filter.channelRef, false, false, false);
			}
		}

		if ((filter.startTimestamp != null) && (filter.startTimestamp.length() > 0)) {
			try {
				String start = getTimestampFormat().c(filter.getStartDate());
				query.append(" AND ").append("start").append(" >= \"").append(start).append("\"");

				if (filter.getEndDate() != null) {
					String end;
					end = getTimestampFormat().c(filter.getEndDate());
					query.append(" AND ").append("start").append(" <= \"").append(end).append("\"");
				}
			} catch (Exception e) {
				EpgController.log("Time formatting problem DATE: " + (new StringBuilder()).append(e.getMessage()).append("Values: ").append(filter.getEndDate()).append(" / ").append(filter.getStartDate()), false, false, false);
			}
		}

		if (filter.serviceRefs.size() > 0) {
			query.append(" AND ").append("serviceref").append(" IN (");

			query.append(joinQuoted(filter.serviceRefs));

			query.append(")");
		}

		if (filter.channelList.size() > 0) {
			ArrayList bqs = new ArrayList();

			for (String ref : (ArrayList<String>) filter.channelList) {
				ServiceBouquet bq = EpgController.getOrCreateInstance(context).findBouquetById(ref);
				if (bq != null)
					bqs.add(bq.bouquetId);
			}

			if (bqs.size() > 0) {
				query.append(" AND ").append("bouquet").append(" IN (");

				query.append(joinQuoted(bqs));

				query.append(")");
			}
		}

		if (filter.excludeFilters.size() > 0) {
			query.append(" AND (");

			ArrayList weekdays = new ArrayList();

			int j = 0;
			for (FilterRule filt : (ArrayList<FilterRule>) filter.excludeFilters) {
				if ((j > 0) && (filt.getTypeCode() != 3)) {
					query.append(" AND ");
				}

				if (filt.getTypeCode() == 0) {
					query.append("title").append(" LIKE \"%").append(escapeSqlString(filt.getValue())).append("%\"");

					j++;
				} else if (filt.getTypeCode() == 1) {
					query.append("description_extended").append(" LIKE \"%").append(escapeSqlString(filt.getValue())).append("%\"");

					j++;
				} else if (filt.getTypeCode() == 2) {
					query.append("description").append(" LIKE \"%").append(escapeSqlString(filt.getValue())).append("%\"");

					j++;
				} else if (filt.getTypeCode() == 3) {
					weekdays.add(filt);
				}
			}

			if (weekdays.size() > 0) {
				if (j > 0) query.append(" AND (");

				int i = 0;

				for (FilterRule filt : (ArrayList<FilterRule>) weekdays) {
					if (i > 0) {
						query.append(" OR ");
					}

					String val = filt.getValue();
					val = buildWeekdayFilter(val);

					if ((val != null) && (val.trim().length() > 0)) {
						query.append(val);
					} else query.append("1==1 ");

					i++;
				}

				if (j > 0) query.append(")");

			}

			query.append(" )");
		}
		if (filter.includeFilters.size() > 0) {
			query.append(" AND (");

			int j = 0;
			for (FilterRule filt : (ArrayList<FilterRule>) filter.includeFilters) {

				if (j > 0) {
					query.append(" AND ");
				}

				if (filt.getTypeCode() == 0) {
					query.append("title").append(" NOT LIKE \"%").append(escapeSqlString(filt.getValue())).append("%\"");

				} else if (filt.getTypeCode() == 1) {
					query.append("description_extended").append(" NOT LIKE \"%").append(escapeSqlString(filt.getValue())).append("%\"");
				} else if (filt.getTypeCode() == 2) {
					query.append("description").append(" NOT LIKE \"%").append(escapeSqlString(filt.getValue())).append("%\"");
				} else if (filt.getTypeCode() == 3) {
					String val = filt.getValue();
					val = buildWeekdayFilter(val);

					if ((val != null) && (val.trim().length() > 0)) {
						query.append(" NOT ").append(val);
					} else query.append("1==1 ");
				}
				j++;
			}

			query.append(" )");
		}

		String now = getTimestampFormatLocal().c(new Date());
		query.append(" AND start > \"").append(now).append("\" ");

		if (withType) {
			query.append(" AND sr IS NULL ");
		}

		query.append(buildSelectionSuffix(false));
		return query.toString();
	}

	public final Cursor queryGroups() {
		SQLiteDatabase db = database;
		return db.query("iptv_groups",
				null, null, null, null, null, null);
	}

	public final Cursor queryChannels() {
		SQLiteDatabase db = database;
		return db.query("iptv_channels",
				null, null, null, null, null, "pos");
	}

	public final Cursor queryIptvList() {
		SQLiteDatabase db = database;
		return db.query("iptv_list",
				null, null, null, null, null, null);
	}

	public final Cursor queryEpg() {
		SQLiteDatabase db = database;
		return db.query("iptv_epg",
				null, null, null, null, null, null);
	}

	public final ArrayList getAllIptvGroups() {
		return getLists(null);
	}

	public final EpgEvent getServiceByRef(String serviceRef) {
		return findMovie(serviceRef, null);
	}

	public final int savePiconBitmap(String serviceRef, Bitmap picon) {
		return savePicon(serviceRef, picon, true);
	}


	public final Cursor queryEventsSorted(SearchQuery searchQuery, int sortOption, boolean issr) {
		if (searchQuery == null) return null;
		String orderColumn;
		switch (sortOption) {
			case 1:
				orderColumn = "start DESC,title";
				break;
			case 2:
				orderColumn = "title";
				break;
			case 3:
				orderColumn = "title DESC";
				break;
			case 4:
				orderColumn = "servicename,title";
				break;
			case 5:
				orderColumn = "servicename DESC,title";
				break;
			default:
				orderColumn = "start,title";
				break;
		}

		String clause = buildEventWhere(searchQuery, issr);
		SQLiteDatabase db2 = database;
		return db2.query("events",
				null, clause, null, "eventid", null, orderColumn);
	}

	public final Cursor queryEvents(int sortType, String sortOrder, String direction, String timeRange, boolean grouped) {
		return queryMovies(sortOrder, sortType, direction, PreferencesManager.forContext(context).getOtherProfileId(), grouped, timeRange);
	}

	public final String buildSelectionSuffix(boolean includeProfileFilter) {
		return buildPidWhereClause(PreferencesManager.forContext(context).getOtherProfileId(), true, includeProfileFilter);
	}

	public final Cursor queryServices() {
		SQLiteDatabase db = database;

		return db.query("services", null,

				null, null, null, null, null);
	}

	public static Locale getLocale() {
		return new Locale(PreferencesManager.getInstance().getString2("language_id", "de"));
	}

}
