package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.ServiceEntry;
import app.search.SearchQuery;
import app.timer.AutoTimer;

import de.zenrotec.dreamepg.premium.R;

import format.DateFormatter;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

// Excerpt of EpgDatabaseHelper: the part that writes and reads events, timers,
// search requests, movie flags, picons and provider data. Members used here but declared
// elsewhere in the class:
//   public static DateFormatter getTimestampFormat()
//   public static DateFormatter getTimestampFormatLocal()
//   public static Date parseDate(String s) throws ParseException
//   public static String sanitizeBouquetName(String s)
//   public static String escapeSqlString(Object o)
//   public final Cursor getSearchRequests()
//   public final String moveMovieFile(String s, String s1)
//   public final String buildSelectionSuffix(boolean z)
public final class EpgDatabaseHelper extends SQLiteOpenHelper {

  public static DateFormatter displayFormatter = null;
  public static DateFormatter shortDateFormat = null;
  public static DateFormatter dateFormat = null;
  public static DateFormatter dateTimeShortFormat = null;

  public final Context context;
  public SQLiteDatabase database;

  public final HashMap bitmapCache = new HashMap();
  public final HashSet seenKeys = new HashSet();
  public final ArrayList cacheOrder = new ArrayList();

  public final EpgEvent getNowPlayingEvent(String str, String str2, String str3) {
    String str4 = "currenttime";
    try {
      String now = getTimestampFormatLocal().format(new Date());
      StringBuilder sb = new StringBuilder();
      sb.append("serviceref IN (?)");
      sb.append(" AND ");
      sb.append("((");
      sb.append("start");
      sb.append(" <= \"");
      sb.append(now);
      sb.append("\"");
      sb.append(" AND ");
      sb.append("end");
      sb.append(" > \"");
      sb.append(now);
      sb.append("\")");
      sb.append(" OR ");
      sb.append("start");
      sb.append(" IS NULL)");
      sb.append(" AND ");
      sb.append("title");
      sb.append(" !=\"*****\" ");
      String sb2 = sb.toString();
      Cursor query = this.database.query("events", null, sb2, new String[]{str}, "eventid", null, "_id");
      try {
        StringBuilder sb3 = new StringBuilder();
        sb3.append("SQL Count: ");
        sb3.append(query.getCount());
        EpgController.log(sb3.toString(), false, false, false);
        if (query.getCount() > 0) {
          query.moveToFirst();
          String string = query.getString(query.getColumnIndexOrThrow("title"));
          // Skip rows without a title or with the title that is to be skipped
          while (true) {
            if (string != null && !string.equals(str3)) {
              break;
            } else if (!query.isAfterLast()) {
              query.moveToNext();
              if (!query.isAfterLast()) {
                string = query.getString(query.getColumnIndexOrThrow("title"));
              }
            } else {
              break;
            }
          }
          if (!query.isAfterLast()) {
            EpgEvent epgEvent2 = new EpgEvent();
            epgEvent2.sourceId = query.getString(query.getColumnIndexOrThrow(str4));
            epgEvent2.setTitle(query.getString(query.getColumnIndexOrThrow("title")));
            epgEvent2.setShortDescription(query.getString(query.getColumnIndexOrThrow("description")));
            epgEvent2.setLongDescription(query.getString(query.getColumnIndexOrThrow("description_extended")));
            epgEvent2.id = query.getString(query.getColumnIndexOrThrow("eventid"));
            EpgEvent epgEvent3 = new EpgEvent();
            epgEvent3.setTitle(query.getString(query.getColumnIndexOrThrow("nextevent_title")));
            epgEvent2.parent = epgEvent3;
            epgEvent2.setName(query.getString(query.getColumnIndexOrThrow("servicename")));
            epgEvent2.setReference(query.getString(query.getColumnIndexOrThrow("serviceref")));
            epgEvent2.bouquetRef = query.getString(query.getColumnIndexOrThrow("bouquet"));
            try {
              epgEvent2.setStart(parseDate(query.getString(query.getColumnIndexOrThrow("start"))));
            } catch (ParseException unused) {
            }
            epgEvent2.setDurationMinutes(query.getString(query.getColumnIndexOrThrow("duration")));
            query.close();
            return epgEvent2;
          }
        }
        StringBuilder sb4 = new StringBuilder();
        sb4.append("No event found for query: ");
        sb4.append(sb2);
        EpgController.log(sb4.toString(), false, false, false);
        EpgEvent epgEvent4 = new EpgEvent();
        epgEvent4.setReference(str);
        epgEvent4.setName(str2);
        epgEvent4.setTitle(this.context.getString(R.string.no_details));
        query.close();
        return epgEvent4;
      } catch (Throwable th) {
        if (query != null) {
          query.close();
        }
        throw th;
      }
    } catch (Exception e) {
      EpgController.logException("Exception in getNowPlayingServiceEvent", e);
      return null;
    }
  }

  public final void replaceProviders(int i, ArrayList arrayList) {
    String str;
    int i2;
    if (arrayList.size() > 0) {
      HashMap hashMap = new HashMap();
      this.database.beginTransactionNonExclusive();
      if (i != 0) {
        StringBuilder sb = new StringBuilder();
        sb.append("pid = ");
        sb.append(i);
        str = sb.toString();
      } else {
        str = "pid IS NULL";
      }
      this.database.delete("provider", str, null);
      this.database.delete("provider_services", str, null);
      this.database.setTransactionSuccessful();
      this.database.endTransaction();
      Iterator it = arrayList.iterator();
      ArrayList arrayList3 = new ArrayList();
      ArrayList arrayList4 = new ArrayList();
      int i3 = 0;
      int i4 = 0;
      // Providers get consecutive ids by reference; their services point to them via prov_id
      while (it.hasNext()) {
        ServiceEntry serviceEntry = (ServiceEntry) it.next();
        if (serviceEntry.hidden) {
          ContentValues contentValues = new ContentValues();
          contentValues.put("title", serviceEntry.serviceName2.trim());
          contentValues.put("ref", serviceEntry.getReference());
          contentValues.put("radio", Integer.valueOf(serviceEntry.locked ? 1 : 0));
          if (i != 0) {
            contentValues.put("pid", Integer.valueOf(i));
          }
          Object obj = (Integer) hashMap.get(serviceEntry.getReference());
          if (obj == null) {
            hashMap.put(serviceEntry.getReference(), Integer.valueOf(i4));
            obj = Integer.valueOf(i4);
            i4++;
          }
          contentValues.put("_id", (Integer) obj);
          arrayList3.add(contentValues);
          i2 = i3 + 1;
          if (i2 > 100) {
            bulkInsert("provider", arrayList3);
            arrayList3.clear();
            i2 = 0;
          }
          i3 = i2;
        }
      }
      bulkInsert("provider", arrayList3);
      arrayList3.clear();
      Iterator it2 = arrayList.iterator();
      int i5 = 0;
      while (it2.hasNext()) {
        ServiceEntry serviceEntry2 = (ServiceEntry) it2.next();
        if (!serviceEntry2.hidden) {
          ContentValues contentValues2 = new ContentValues();
          contentValues2.put("title", serviceEntry2.serviceName2);
          contentValues2.put("ref", serviceEntry2.getReference());
          contentValues2.put("radio", Integer.valueOf(serviceEntry2.locked ? 1 : 0));
          if (i != 0) {
            contentValues2.put("pid", Integer.valueOf(i));
          }
          contentValues2.put("prov_id", (Integer) hashMap.get(serviceEntry2.sourceRef));
          arrayList4.add(contentValues2);
          i5++;
          if (i5 > 100) {
            bulkInsert("provider_services", arrayList4);
            arrayList4.clear();
            i5 = 0;
          }
        }
      }
      bulkInsert("provider_services", arrayList4);
    }
  }

  public final Bitmap getPicon(String str, boolean z) {
    if (z) {
      StringBuilder sb = new StringBuilder();
      sb.append(str);
      sb.append("_DARK");
      str = sb.toString();
    }
    if (this.seenKeys.contains(str)) {
      return null;
    }
    if (this.bitmapCache.containsKey(str)) {
      return (Bitmap) this.bitmapCache.get(str);
    }
    Cursor cursor = null;
    try {
      StringBuilder sb2 = new StringBuilder();
      sb2.append("serviceid = ?");
      StringBuilder sb3 = new StringBuilder(sb2.toString());
      String[] selectionArgs;
      if (z) {
        sb3.append(" OR serviceid = ?");
        selectionArgs = new String[]{str, str.substring(0, str.length() - 5)};
      } else {
        selectionArgs = new String[]{str};
      }
      cursor = this.database.query("picons", new String[]{"serviceid", "picon"}, sb3.toString(), selectionArgs, null, null, "serviceid DESC");
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
        byte[] blob = cursor.getBlob(cursor.getColumnIndex("picon"));
        if (blob != null) {
          // Keep at most 20 decoded picons, dropping the oldest one first
          if (this.cacheOrder.size() > 0 && this.bitmapCache.size() >= 20) {
            this.bitmapCache.remove(this.cacheOrder.get(0));
            this.cacheOrder.remove(0);
          }
          this.bitmapCache.put(str, BitmapFactory.decodeStream(new ByteArrayInputStream(blob)));
          this.cacheOrder.add(str);
          Bitmap bitmap = (Bitmap) this.bitmapCache.get(str);
          cursor.close();
          return bitmap;
        }
      }
      cursor.close();
      this.seenKeys.add(str);
      return null;
    } catch (Exception unused) {
      if (cursor != null) {
        cursor.close();
      }
      this.seenKeys.add(str);
      return null;
    } catch (Throwable th) {
      if (cursor != null) {
        cursor.close();
      }
      throw th;
    }
  }

  public final void addSearchHistory(String str) {
    this.database.beginTransactionNonExclusive();
    ContentValues contentValues = new ContentValues();
    contentValues.put("title", escapeSqlString(str));
    this.database.insert("searchhistory", null, contentValues);
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  public final void deleteSearchRequest(String str) {
    StringBuilder sb = new StringBuilder();
    sb.append("Deleting search request: ");
    sb.append(str);
    EpgController.log(sb.toString(), false, false, false);
    this.database.beginTransactionNonExclusive();
    SQLiteDatabase sQLiteDatabase = this.database;
    StringBuilder selection = new StringBuilder("title = ?");
    sQLiteDatabase.delete("searchrequests", selection.toString(), new String[]{escapeSqlString(str)});
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  public final void replaceSearchRequests(int i, List list, boolean z) {
    this.database.beginTransactionNonExclusive();
    if (!z) {
      this.database.delete("searchrequests", null, null);
    }
    ArrayList arrayList = new ArrayList();
    Iterator it2 = list.iterator();
    while (it2.hasNext()) {
      SearchQuery searchQuery = (SearchQuery) it2.next();
      ContentValues contentValues2 = new ContentValues();
      DateFormatter timestampFormat = getTimestampFormat();
      Date date = new Date();
      contentValues2.put("timestamp", timestampFormat.format(date));
      contentValues2.put("title", escapeSqlString(searchQuery.title3));
      contentValues2.put("match", escapeSqlString(searchQuery.name3));
      contentValues2.put("dt_from", searchQuery.endTime);
      contentValues2.put("dt_to", searchQuery.channelRef);
      contentValues2.put("fulltext", Boolean.valueOf(searchQuery.flagSet));
      contentValues2.put("bouquets", searchQuery.getSelectedFieldsString());
      contentValues2.put("exclude", searchQuery.encodeIncludeRules());
      contentValues2.put("include", searchQuery.encodeExcludeRules());
      contentValues2.put("type", Integer.valueOf(searchQuery.count2));
      contentValues2.put("servicerefs", searchQuery.getColumnsString());
      if (i != 0) {
        contentValues2.put("pid", Integer.valueOf(i));
      }
      if (searchQuery.enabledFlag) {
        contentValues2.put("enabled", Integer.valueOf(1));
      } else {
        contentValues2.put("enabled", Integer.valueOf(0));
      }
      contentValues2.put("lastbegin", searchQuery.endTimestamp);
      contentValues2.put("endtime", searchQuery.startTimestamp);
      arrayList.add(contentValues2);
    }
    Iterator it3 = arrayList.iterator();
    while (it3.hasNext()) {
      this.database.insert("searchrequests", null, (ContentValues) it3.next());
    }
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  public final void replaceTimers(int i, List recordEntries, boolean z, boolean z2) {
    boolean z3;
    this.database.beginTransactionNonExclusive();
    if (!z) {
      DateFormatter timestampFormat = getTimestampFormat();
      Date date = new Date();
      StringBuilder sb = new StringBuilder();
      sb.append("(end > \"");
      sb.append(timestampFormat.format(date));
      sb.append("\" OR (");
      sb.append("disabled");
      sb.append(" = 1))");
      sb.append(" AND ");
      sb.append("state");
      sb.append(" != -100");
      String sb2 = sb.toString();
      if (z2) {
        sb2 = null;
      }
      StringBuilder sb3 = new StringBuilder();
      sb3.append("Deleted old timer data: ");
      sb3.append(this.database.delete("timer", sb2, null));
      EpgController.log(sb3.toString(), false, false, false);
    }
    Date date2 = new Date();
    ArrayList arrayList = new ArrayList();
    Iterator it2 = recordEntries.iterator();
    while (it2.hasNext()) {
      AutoTimer autoTimer = (AutoTimer) it2.next();
      ContentValues contentValues = new ContentValues();
      DateFormatter timestampFormat2 = getTimestampFormat();
      contentValues.put("timestamp", timestampFormat2.format(date2));
      if (autoTimer.startTime != null) {
        contentValues.put("start", getTimestampFormat().format(autoTimer.startTime));
      }
      if (autoTimer.created != null) {
        contentValues.put("startprepare", getTimestampFormat().format(autoTimer.created));
      }
      if (autoTimer.endTime != null) {
        contentValues.put("end", getTimestampFormat().format(autoTimer.endTime));
      }
      contentValues.put("afterevent", Integer.valueOf(autoTimer.endMargin));
      contentValues.put("backoff", 0);
      contentValues.put("cancelled", autoTimer.extra);
      contentValues.put("description", autoTimer.name);
      contentValues.put("description_extended", autoTimer.description);
      contentValues.put("disabled", Integer.valueOf(autoTimer.keepCount));
      contentValues.put("dontsave", Integer.valueOf(autoTimer.sortOrder));
      contentValues.put("duration", Integer.valueOf(autoTimer.durationMinutes));
      contentValues.put("eit", autoTimer.uniqueId);
      contentValues.put("filename", autoTimer.serviceRef);
      contentValues.put("firsttryprepare", autoTimer.path);
      contentValues.put("justplay", Integer.valueOf(autoTimer.startMargin));
      contentValues.put("alwayszap", Integer.valueOf(autoTimer.sourceType));
      contentValues.put("location", autoTimer.pattern);
      contentValues.put("logentries", autoTimer.channel);
      contentValues.put("nextactivation", autoTimer.label);
      contentValues.put("repeated", Integer.valueOf(autoTimer.priority));
      contentValues.put("servicename", autoTimer.directory);
      contentValues.put("serviceref", autoTimer.getChannelName());
      contentValues.put("state", Integer.valueOf(autoTimer.recordType));
      contentValues.put("tags", autoTimer.profileId);
      contentValues.put("title", autoTimer.title);
      contentValues.put("toggledisabled", Integer.valueOf(autoTimer.quality));
      contentValues.put("toggledisabledimg", autoTimer.format);
      contentValues.put("vps", Integer.valueOf(autoTimer.enabled ? 1 : 0));
      if (autoTimer.repeating) {
        z3 = true;
      } else {
        z3 = false;
      }
      contentValues.put("vpsoverwrite", Integer.valueOf(z3 ? 1 : 0));
      contentValues.put("autotimer", autoTimer.autoTimerName);
      contentValues.put("offset_start", autoTimer.beforeOffset);
      contentValues.put("offset_end", autoTimer.afterOffset);
      if (autoTimer.lastRun != null) {
        contentValues.put("vpstime", getTimestampFormat().format(autoTimer.lastRun));
      }
      if (i != 0) {
        contentValues.put("pid", Integer.valueOf(i));
      }
      arrayList.add(contentValues);
    }
    Iterator it3 = arrayList.iterator();
    while (it3.hasNext()) {
      this.database.insert("timer", null, (ContentValues) it3.next());
    }
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
    updateAutotimerLinks();
  }

  public final void bulkInsert(String str, ArrayList arrayList) {
    if (arrayList.size() > 0) {
      this.database.beginTransactionNonExclusive();
      try {
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
          this.database.insert(str, null, (ContentValues) it.next());
        }
      } finally {
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
      }
    }
  }

  public final void deleteTimer(EpgEvent epgEvent) {
    StringBuilder sb = new StringBuilder("title IN(?)");
    sb.append(" AND ");
    sb.append("start");
    sb.append(" IN (?)");
    sb.append(" AND ");
    sb.append("servicename");
    sb.append(" = ?");
    sb.append(buildSelectionSuffix(false));
    String str = sb.toString();
    String[] selectionArgs = new String[]{epgEvent.getTitle(), getTimestampFormat().format(epgEvent.start), epgEvent.getName()};
    this.database.beginTransactionNonExclusive();
    try {
      this.database.delete("timer", str, selectionArgs);
    } catch (Exception e) {
      EpgController.log(e.getMessage(), false, false, false);
    }
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  public final void updateAutotimerLinks() {
    if (EpgController.instance == null || !(EpgController.getInstance().alarmsSuspended || EpgController.getInstance().streamPlayer || EpgController.getInstance().dvbPlayer || EpgController.getInstance().dvbPlayerAlt)) {
      StringBuilder sb = new StringBuilder();
      sb.append("DB Update Autotimer Timer Link - Start");
      EpgController.log(sb.toString(), false, false, false);
      try {
        this.database.beginTransactionNonExclusive();
        this.database.execSQL("UPDATE autotimer SET link = NULL ");
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
      } catch (Exception e) {
        EpgController.log(e.getMessage(), false, false, false);
      }
      this.database.beginTransactionNonExclusive();
      StringBuilder sb2 = new StringBuilder();
      DateFormatter timestampFormat = getTimestampFormat();
      Date date = new Date();
      String now = timestampFormat.format(date);
      sb2.append("UPDATE ");
      sb2.append("autotimer");
      sb2.append(" SET ");
      sb2.append("link");
      sb2.append(" = 1 ");
      sb2.append(" WHERE ");
      sb2.append("title");
      sb2.append(" IN (SELECT DISTINCT(autotimer) FROM ");
      sb2.append("timer");
      sb2.append(" ");
      sb2.append("WHERE ");
      sb2.append("disabled = 0 ");
      sb2.append(" AND ");
      sb2.append("end");
      sb2.append(" > \"");
      sb2.append(now);
      sb2.append("\" )");
      try {
        this.database.execSQL(sb2.toString());
      } catch (Exception e2) {
        EpgController.log(e2.getMessage(), false, false, false);
      }
      this.database.setTransactionSuccessful();
      this.database.endTransaction();
      StringBuilder sb3 = new StringBuilder();
      sb3.append("DB Update Autotimer Timer Link End");
      EpgController.log(sb3.toString(), false, false, false);
    }
  }

  public final SearchQuery findAutoTimerByName(String str) {
    Iterator it = readAutoTimers().iterator();
    while (it.hasNext()) {
      SearchQuery searchQuery = (SearchQuery) it.next();
      if (searchQuery.title3.equals(str)) {
        return searchQuery;
      }
    }
    return null;
  }

  public final void updateMovieFlags(String str, String str2) {
    StringBuilder sb = new StringBuilder();
    sb.append("DB Update EPG Movie - Start");
    EpgController.log(sb.toString(), false, false, false);
    StringBuilder sb2 = new StringBuilder();
    sb2.append("UPDATE ");
    sb2.append("events");
    sb2.append(" SET ");
    sb2.append("movie");
    sb2.append(" = NULL ");
    Object[] bindArgs = new Object[0];
    if (str != null && str.length() > 0) {
      sb2.append(" WHERE ");
      sb2.append("events.movie IS NOT NULL ");
      sb2.append(" AND ");
      sb2.append("serviceref");
      sb2.append(" = ?");
      bindArgs = new Object[]{str};
    } else if (str2 != null) {
      sb2.append(" WHERE ");
      sb2.append("events.movie IS NOT NULL ");
      sb2.append(" AND ");
      sb2.append("title");
      sb2.append(" = ?");
      bindArgs = new Object[]{str2};
    } else {
      sb2.append(" WHERE ");
      sb2.append("events.movie IS NOT NULL ");
    }
    this.database.beginTransactionNonExclusive();
    try {
      this.database.execSQL(sb2.toString(), bindArgs);
    } catch (Exception e) {
      EpgController.log(e.getMessage(), false, false, false);
    }
    StringBuilder sb3 = new StringBuilder();
    sb3.append("UPDATE ");
    sb3.append("events");
    sb3.append(" SET ");
    sb3.append("movie");
    sb3.append(" = 1 ");
    sb3.append("WHERE ");
    if (str != null && str.length() > 0) {
      sb3.append("serviceref");
      sb3.append(" = ? AND ");
    } else if (str2 != null) {
      sb3.append("title");
      sb3.append(" = ? AND ");
    }
    sb3.append("EXISTS (SELECT * FROM ");
    sb3.append("movies");
    sb3.append(" WHERE ");
    sb3.append("events.title");
    sb3.append(" = ");
    sb3.append("movies.title");
    sb3.append(")");
    try {
      this.database.execSQL(sb3.toString(), bindArgs);
    } catch (Exception e2) {
      EpgController.log(e2.getMessage(), false, false, false);
    }
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
    StringBuilder sb4 = new StringBuilder();
    sb4.append("DB Update EPG Movie - End");
    EpgController.log(sb4.toString(), false, false, false);
  }

  public final void deleteExpiredTimers() {
    StringBuilder sb = new StringBuilder();
    DateFormatter timestampFormat = getTimestampFormat();
    Date date = new Date();
    String now = timestampFormat.format(date);
    sb.append("disabled = 0");
    sb.append(" ");
    sb.append(" AND ");
    sb.append("end");
    sb.append(" < \"");
    sb.append(now);
    sb.append("\"");
    String sb2 = sb.toString();
    this.database.beginTransactionNonExclusive();
    this.database.delete("timer", sb2, null);
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  public final ArrayList readAutoTimers() {
    ArrayList arrayList = new ArrayList();
    Cursor searchRequests = getSearchRequests();
    try {
      for (searchRequests.moveToFirst(); !searchRequests.isAfterLast(); searchRequests.moveToNext()) {
        SearchQuery searchQuery = new SearchQuery();
        searchQuery.title3 = searchRequests.getString(searchRequests.getColumnIndex("title"));
        searchQuery.name3 = searchRequests.getString(searchRequests.getColumnIndex("match"));
        String string = searchRequests.getString(searchRequests.getColumnIndex("bouquets"));
        if (string == null || string.length() == 0) {
          searchQuery.channelList.clear();
        } else {
          Collections.addAll(searchQuery.channelList, string.split(","));
        }
        searchQuery.parseServiceRefs(searchRequests.getString(searchRequests.getColumnIndex("servicerefs")));
        searchQuery.setIncludeRules(searchRequests.getString(searchRequests.getColumnIndex("exclude")));
        searchQuery.setExcludeRules(searchRequests.getString(searchRequests.getColumnIndex("include")));
        searchQuery.setEnabled(searchRequests.getString(searchRequests.getColumnIndex("enabled")));
        searchQuery.endTime = searchRequests.getString(searchRequests.getColumnIndex("dt_from"));
        searchQuery.channelRef = searchRequests.getString(searchRequests.getColumnIndex("dt_to"));
        searchQuery.count2 = searchRequests.getInt(searchRequests.getColumnIndex("type"));
        boolean z = false;
        if (searchRequests.getInt(searchRequests.getColumnIndex("fulltext")) == 1) {
          z = true;
        }
        searchQuery.flagSet = z;
        searchQuery.endTimestamp = searchRequests.getString(searchRequests.getColumnIndex("lastbegin"));
        searchQuery.startTimestamp = searchRequests.getString(searchRequests.getColumnIndex("endtime"));
        arrayList.add(searchQuery);
      }
      return arrayList;
    } finally {
      searchRequests.close();
    }
  }

}
