package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import config.ConfigExporter;
import app.core.EpgController;
import dvr.DvrConfig;
import format.DateFormatter;
import app.model2.EpgEvent;
import app.model2.ExtendedEvent;
import app.model2.Recording;
import app.model2.ServerParams;
import model.Service;
import app.model2.ServiceBouquet;
import app.model2.TimerData;
import app.model2.Tuner;
import app.prefs.PreferencesManager;
import util.DateParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class EpgDatabaseHelper extends SQLiteOpenHelper {

    public static final Locale GERMANY_LOCALE = new Locale("de");
    public static DateFormatter timestampFormat = null;
    public static DateFormatter formatter = null;
    public static DateFormatter formatter2 = null;
    public SQLiteDatabase database;
    public final HashMap bitmapCache = new HashMap<>();
    public final HashSet seenKeys = new HashSet<>();
    public final ArrayList cacheOrder = new ArrayList<>();
    public final Context context;

    public final HashMap<String, List<String>> getChannelNamesByKey(boolean useTvgId) {
        HashMap<String, List<String>> channelMap = new HashMap<>();
        Cursor cursor = database.query("iptv_channels", null, "enabled = 1", null, null, null, null);
        try {
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex("name");
            int keyColumnIndex = cursor.getColumnIndex(useTvgId ? "tvg_id" : "tvg_name");
            while (!cursor.isAfterLast()) {
                String name = cursor.getString(nameIndex);
                String key = cursor.getString(keyColumnIndex);
                // Without a tvg name the channel name is used as key
                if (!useTvgId && (key == null || key.trim().length() == 0)) {
                    key = name;
                }
                if (key != null && key.trim().length() > 0) {
                    if (!channelMap.containsKey(key)) {
                        channelMap.put(key, new ArrayList());
                    }
                    channelMap.get(key).add(name);
                }
                cursor.moveToNext();
            }
            channelMap.size();
            return channelMap;
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public final void saveEvents(List<EpgEvent> events, Service service, int profileId, boolean deleteExisting) {
        int daysToKeep = Integer.parseInt(PreferencesManager.init(context).getString2("epg_data_days", "1"));
        String todayFormatted = getTimestampFormat().format(new Date());
        String effectiveDate = getTimestampFormat().format(DateParser.addToDate(new Date(), 5, -daysToKeep));
        StringBuilder whereClause = new StringBuilder("serviceref = ?");
        whereClause.append(" AND (" + "end" + " IS NULL OR " + "end" + " >= ? OR ");
        whereClause.append("end < ?)");
        String[] whereArgs = new String[]{service.getReference(), todayFormatted, effectiveDate};
        if (profileId == -1) {
            whereClause.append(" AND (pid != 999 OR pid IS NULL)");
        } else if (profileId == 999) {
            whereClause.append(" AND pid = 999");
        } else if (profileId == 0) {
            whereClause.append(" AND (pid IS NULL)");
        } else {
            whereClause.append(" AND (pid = " + profileId + ")");
        }

        ArrayList<String> syncRecEntries = new ArrayList<>();
        Cursor syncRecCursor = database.query("events", null, whereClause.toString() + " AND sr = 1", whereArgs, null, null, null);
        try {
            syncRecCursor.moveToFirst();
            while (!syncRecCursor.isAfterLast()) {
                syncRecEntries.add(syncRecCursor.getString(syncRecCursor.getColumnIndex("start")));
                syncRecCursor.moveToNext();
            }
        } finally {
            if (syncRecCursor != null) {
                syncRecCursor.close();
            }
        }
        database.beginTransactionNonExclusive();
        if (deleteExisting) {
            try {
                database.delete("events", whereClause.toString(), whereArgs);
            } catch (Exception ex) {
                EpgController.log(ex.getMessage(), false, false, false);
            }
        }
        Date insertDate = new Date();
        HashMap<ServiceBouquet, Integer> bouquetSortOrder = new HashMap<>();
        for (ServiceBouquet b : EpgController.getOrCreateInstance(context).getBouquets()) {
            int idx = b.indexOfService(service);
            if (idx >= 0) {
                bouquetSortOrder.put(b, idx);
            }
        }
        ArrayList<ContentValues> insertRows = new ArrayList<>();
        long lastEndTime = 0L;
        for (int ei = 0; ei < events.size(); ei++) {
            EpgEvent epgEvent = events.get(ei);
            ContentValues row = new ContentValues();
            boolean skipEvent = false;
            if (epgEvent.getStartMillis() < lastEndTime) {
                if (epgEvent.getEndMillis() < lastEndTime) {
                    skipEvent = true;
                } else {
                    // Move the start of an overlapping event to the end of the previous one
                    epgEvent.startEpoch = EpgEvent.toEpoch(epgEvent.start = new Date(lastEndTime));
                    if (epgEvent.end != null && epgEvent.start != null) {
                        epgEvent.durationSeconds = (int) ((epgEvent.end.getTime() - epgEvent.start.getTime()) / 1000);
                    }
                }
            }
            if (epgEvent.getStartMillis() == lastEndTime && epgEvent.getEndMillis() == lastEndTime) {
                skipEvent = true;
            }
            if (!skipEvent) {
                row.put("timestamp", getTimestampFormat().format(insertDate));
                row.put("eventid", epgEvent.id);
                if (epgEvent.start != null) {
                    row.put("start", getTimestampFormat().format(epgEvent.start));
                }
                if (epgEvent.end != null) {
                    row.put("end", getTimestampFormat().format(epgEvent.end));
                    lastEndTime = epgEvent.getEndMillis();
                }
                row.put("duration", epgEvent.durationSeconds / 60);
                row.put("currenttime", epgEvent.sourceId);
                row.put("title", epgEvent.getTitle());
                row.put("description", epgEvent.shortDesc);
                row.put("description_extended", epgEvent.longDesc);
                row.put("serviceref", service.getReference());
                row.put("servicename", epgEvent.getName());
                if (epgEvent.timeout != null) {
                    row.put("genre", epgEvent.timeout);
                }
                if (profileId == 999) {
                    row.put("pid", 999);
                } else if (profileId != -1 && profileId != 0) {
                    row.put("pid", profileId);
                }
                if (syncRecEntries.contains(getTimestampFormat().format(epgEvent.start))) {
                    row.put("sr", 1);
                }
                if (ei < events.size() - 1) {
                    EpgEvent nextEvent = events.get(ei + 1);
                    try {
                        if (nextEvent.id != null && !nextEvent.id.equalsIgnoreCase("none")) {
                            row.put("nextevent", Integer.parseInt(nextEvent.id));
                        }
                        if (nextEvent.id == null || !nextEvent.id.equalsIgnoreCase("none")) {
                            row.put("nextevent_title", nextEvent.getTitle());
                        }
                    } catch (NumberFormatException ignored) {}
                }
            } else {
                continue;
            }
            for (ServiceBouquet bouquet : bouquetSortOrder.keySet()) {
                ContentValues mcRow = new ContentValues(row);
                mcRow.put("sortorder", bouquetSortOrder.get(bouquet));
                mcRow.put("bouquet", bouquet.title4);
                insertRows.add(mcRow);
            }
        }
        // Insert all rows
        for (ContentValues cv : insertRows) {
            database.insert("events", null, cv);
        }
        EpgController.log("Saved " + insertRows.size() + " events to database for service " + service.name, false, false, false);
        try {
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception ex2) {
            EpgController.logException("Exception", ex2);
        }
    }

    public final ArrayList<Recording> getGroups(Integer listId) {
        String selection = null;
        if (listId != null) {
            selection = "groupid = " + listId;
        }
        ArrayList<Recording> results = new ArrayList<>();
        Cursor cursor = database.query("iptv_groups", null, selection, null, null, null, "pos");
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Recording entry = new Recording();
                entry.length = cursor.getInt(cursor.getColumnIndex("groupid"));
                entry.name = cursor.getString(cursor.getColumnIndex("name"));
                entry.start = cursor.getInt(cursor.getColumnIndex("pos"));
                entry.end = cursor.getInt(cursor.getColumnIndex("listid"));
                entry.active = cursor.getInt(cursor.getColumnIndex("enabled")) == 1;
                results.add(entry);
                cursor.moveToNext();
            }
            results.size();
            return results;
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public final void saveEventsNow(List<EpgEvent> events, ServiceBouquet bouquet, String fallbackTitle, boolean useProfile999) {
        if (events.size() <= 0) {
            return;
        }
        EpgController.log("saveEventsNowToDatabase " + events.size() + " for bq " + bouquet.title4, false, false, false);
        String selection = "bouquet = ?";
        String[] selectionArgs = new String[]{bouquet.title4};
        if ("Movie".equalsIgnoreCase(bouquet.title4)) {
            selectionArgs = new String[]{String.valueOf(bouquet)};
        }
        if (useProfile999) {
            selection = selection + " AND pid = 999";
        } else if (PreferencesManager.init(context).getOtherProfileId() != 0) {
            selection = selection + " AND pid = " + PreferencesManager.init(context).getOtherProfileId();
        }
        database.beginTransactionNonExclusive();
        try {
            int deleted = database.delete("events", selection, selectionArgs);
            EpgController.log("saveEventsNowToDatabase deleted " + deleted, false, false, false);
        } catch (Exception ex) {
            EpgController.log(ex.getMessage(), false, false, false);
        }
        Date insertDate = new Date();
        ArrayList<ContentValues> insertRows = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            EpgEvent epgEvent = events.get(i);
            ContentValues row = new ContentValues();
            if (useProfile999) {
                row.put("pid", 999);
            } else if (PreferencesManager.init(context).getOtherProfileId() != 0) {
                row.put("pid", PreferencesManager.init(context).getOtherProfileId());
            }
            row.put("timestamp", getTimestampFormat().format(insertDate));
            row.put("eventid", epgEvent.id);
            if (epgEvent.start != null) {
                row.put("start", getTimestampFormat().format(epgEvent.start));
            }
            if (epgEvent.end != null) {
                row.put("end", getTimestampFormat().format(epgEvent.end));
            }
            row.put("duration", epgEvent.durationSeconds / 60);
            row.put("currenttime", epgEvent.sourceId);
            if ("none".equalsIgnoreCase(epgEvent.getTitle())) {
                row.put("title", fallbackTitle);
            } else {
                row.put("title", epgEvent.getTitle());
            }
            row.put("description", epgEvent.shortDesc);
            row.put("description_extended", epgEvent.longDesc);
            row.put("serviceref", epgEvent.getReference());
            row.put("servicename", epgEvent.getName());
            row.put("bouquet", bouquet.title4);
            row.put("servicename", epgEvent.getName());
            if (epgEvent.timeout != null) {
                row.put("genre", epgEvent.timeout);
            }
            if (epgEvent.parent != null) {
                if ("none".equalsIgnoreCase(epgEvent.parent.getTitle())) {
                    row.put("nextevent_title", fallbackTitle);
                } else {
                    row.put("nextevent_title", epgEvent.parent.getTitle());
                }
            }
            if (!"<n/a>".equals(epgEvent.getName())) {
                insertRows.add(row);
            }
        }
        // Insert all collected rows
        for (ContentValues cv : insertRows) {
            database.insert("events", null, cv);
        }
        try {
            EpgController.log("saveEventsNowToDatabase before transaction ", false, false, false);
            database.setTransactionSuccessful();
            database.endTransaction();
            EpgController.log("Written " + insertRows.size() + " entries to " + bouquet.title4, false, false, false);
        } catch (Exception ex2) {
            EpgController.log("ERROR inserting now and next: " + ex2.getMessage(), false, false, false);
        }
    }

    public final void removeBouquetsAndServices(Integer listId) {
        database.beginTransactionNonExclusive();
        String whereClause = "bouquetid IN (SELECT groupid FROM iptv_groups WHERE listid = " + listId + ")";
        int deleted = database.delete("bouquets", whereClause, null);
        EpgController.log("Removed bouquet entries with list id " + listId + " Result: " + deleted, false, false, false);
        String whereClause2 = "bqid IN (SELECT groupid FROM iptv_groups WHERE listid = " + listId + ")";
        int deleted2 = database.delete("services", whereClause2, null);
        EpgController.log("Removed service entries with list id " + listId + " Result: " + deleted2, false, false, false);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public final void saveHbbtvEntries(ArrayList<ServerParams> entries) {
        entries.size();
        database.beginTransactionNonExclusive();
        try {
            database.delete("hbbtv", null, null);
            ArrayList<ContentValues> hbbtvRows = new ArrayList<>();
            for (ServerParams entry : entries) {
                ContentValues row = new ContentValues();
                row.put("hbbtv_id", entry.id);
                row.put("url", entry.url);
                row.put("title", entry.title);
                row.put("pos", entry.count);
                row.put("picon", entry.hint);
                row.put("enabled", entry.secure);
                row.put("html", Boolean.valueOf(entry.visible));
                row.put("exp", Boolean.valueOf(entry.enabled));
                row.put("enabled", entry.secure);
                hbbtvRows.add(row);
            }
            for (ContentValues cv : hbbtvRows) {
                database.insert("hbbtv", null, cv);
            }
        } finally {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        database.beginTransactionNonExclusive();
        try {
            database.delete("hbbtv_channels", null, null);
            ArrayList<ContentValues> hbbtvChannelRows = new ArrayList<>();
            for (ServerParams entry : entries) {
                for (String channelName : entry.tags) {
                    ContentValues row2 = new ContentValues();
                    row2.put("hbbtv_id", entry.id);
                    row2.put("name", channelName);
                    hbbtvChannelRows.add(row2);
                }
            }
            for (ContentValues cv : hbbtvChannelRows) {
                database.insert("hbbtv_channels", null, cv);
            }
        } finally {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    public final void clearMovieCovers() {
        Cursor cursor = database.query("movies", new String[]{"cover"}, "cover IS NOT NULL", null, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                database.beginTransactionNonExclusive();
                ContentValues values = new ContentValues();
                values.putNull("cover");
                database.update("movies", values, null, null);
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        database.delete("cover", null, null);
    }

    public final ArrayList<Tuner> getLists(Integer listId) {
        ArrayList<Tuner> results = new ArrayList<>();
        String whereClause = null;
        if (listId != null) {
            whereClause = "listid = " + listId;
        }
        Cursor cursor = database.query("iptv_list", null, whereClause, null, null, null, "_id");
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Tuner entry = new Tuner();
                entry.index = cursor.getInt(cursor.getColumnIndex("listid"));
                entry.name = cursor.getString(cursor.getColumnIndex("name"));
                entry.type = cursor.getString(cursor.getColumnIndex("url"));
                entry.enabled = cursor.getInt(cursor.getColumnIndex("split_groups")) == 1;
                entry.active = cursor.getInt(cursor.getColumnIndex("combine")) != 0;
                entry.count = Integer.valueOf(cursor.getInt(cursor.getColumnIndex("update_interval")));
                entry.model = cursor.getString(cursor.getColumnIndex("user"));
                try {
                    entry.serial = ConfigExporter.decrypt(cursor.getString(cursor.getColumnIndex("pass")));
                } catch (Exception ignored) {
                }
                results.add(entry);
                cursor.moveToNext();
            }
            return results;
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public final void saveChannels(ArrayList<TimerData> channels) {
        channels.size();
        database.beginTransactionNonExclusive();
        database.delete("iptv_channels", null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
        ArrayList<ContentValues> channelRows = new ArrayList<>();
        int nextChannelId = getMaxId("channel_id", "iptv_channels") + 1;
        int totalSaved = 0;
        for (TimerData channel : channels) {
            ContentValues row = new ContentValues();
            row.put("name", escapeSqlString(channel.title));
            row.put("tvg_name", escapeSqlString(channel.channel));
            row.put("tvg_id", escapeSqlString(channel.startTime));
            row.put("enabled", Boolean.valueOf(channel.enabled));
            row.put("url", escapeSqlString(channel.endTime).replace("%3A", ":"));
            row.put("piconurl", escapeSqlString(channel.genre));
            row.put("group_id", channel.retries);
            row.put("pos", channel.priority);
            row.put("fav_link", channel.keepDays);
            // Channels without an id get the next free one
            int channelId;
            if (channel.padding != null) {
                channelId = channel.padding;
            } else {
                channelId = nextChannelId++;
            }
            row.put("channel_id", channelId);
            channel.padding = channelId;
            channelRows.add(row);
            if (channelRows.size() >= 100) {
                totalSaved += 100;
                EpgController.getOrCreateInstance(context).runTask(totalSaved, "IPTV_CHANNEL_PROGRESS");
                bulkInsert("iptv_channels", channelRows);
                channelRows.clear();
            }
        }
        bulkInsert("iptv_channels", channelRows);
    }

    public final ArrayList<DvrConfig> getDvrConfigs() {
        ArrayList<DvrConfig> entries = new ArrayList<>();
        try {
            Cursor cursor = database.query("keyvalue", null, "type = 'DVRCONFIG'", null, null, null, "value");
            try {
                int keyIndex = cursor.getColumnIndex("key");
                int valueIndex = cursor.getColumnIndex("value");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DvrConfig entry = new DvrConfig();
                    entry.key = cursor.getString(keyIndex);
                    entry.value = cursor.getString(valueIndex);
                    entries.add(entry);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } catch (Exception ignored) {
        }
        return entries;
    }

    public final void saveEpgSources(ArrayList<ExtendedEvent> sources) {
        sources.size();
        database.beginTransactionNonExclusive();
        database.delete("iptv_epg", null, null);
        HashSet<String> seenUrls = new HashSet<>();
        int idx = sources.size();
        while (--idx >= 0) {
            if (seenUrls.contains(sources.get(idx).groupKey)) {
                EpgController.log("Removed duplicate EPG url: " + sources.get(idx).groupKey, false, false, false);
                sources.remove(idx);
            } else {
                seenUrls.add(sources.get(idx).groupKey);
            }
        }
        ArrayList<ContentValues> epgRows = new ArrayList<>();
        for (ExtendedEvent source : sources) {
            ContentValues row = new ContentValues();
            row.put("name", escapeSqlString(source.eventKey));
            row.put("enabled", Integer.valueOf(source.isSeries ? 1 : 0));
            row.put("url", escapeSqlString(source.groupKey));
            row.put("channelid", source.seasonNumber);
            row.put("timezone", (String) null);
            epgRows.add(row);
        }
        for (ContentValues cv : epgRows) {
            database.insert("iptv_epg", null, cv);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public final void clearDefaultServices() {
        database.beginTransactionNonExclusive();
        try {
            database.delete("default_services", null, null);
        } finally {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    public final void saveGroups(ArrayList<Recording> groups) {
        groups.size();
        database.beginTransactionNonExclusive();
        database.delete("iptv_groups", null, null);
        ArrayList<ContentValues> groupRows = new ArrayList<>();
        for (Recording group : groups) {
            ContentValues row = new ContentValues();
            row.put("name", escapeSqlString(group.name));
            row.put("enabled", Boolean.valueOf(group.active));
            row.put("groupid", group.length);
            Integer effectivePos = group.start != null ? group.start : group.length;
            row.put("pos", effectivePos);
            row.put("listid", group.end);
            groupRows.add(row);
        }
        for (ContentValues cv : groupRows) {
            database.insert("iptv_groups", null, cv);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public final void deleteOldEpgData() {
        EpgController.log("Deleting old EPG data start", false, false, false);
        int daysToKeep = Integer.parseInt(PreferencesManager.init(context).getString2("epg_data_days", "1"));
        String whereClause = "end < \"" + getTimestampFormat().format(DateParser.addToDate(new Date(), 5, -daysToKeep)) + "\" OR " + "end" + " IS NULL";
        database.beginTransactionNonExclusive();
        int deleted = database.delete("events", whereClause, null);
        EpgController.log("Deleted old EPG data " + deleted, false, false, false);
        database.setTransactionSuccessful();
        database.endTransaction();
        EpgController.log("Deleting old EPG data finished", false, false, false);
    }
}
