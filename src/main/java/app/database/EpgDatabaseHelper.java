/*
 * Wraps the app's SQLite database through SQLiteOpenHelper: onCreate and onUpgrade keep the
 * schema, and the instance methods query and rewrite its tables through the public database field,
 * which the constructor does not set and which must hold an open database before they run. Rows
 * belong to a profile through pid (pid2 for movies): profile 0 is stored as NULL, and pid 999
 * marks a separate set of events. Most writers delete the target rows and insert rebuilt
 * ContentValues inside a non-exclusive transaction. Dates are stored as yyyy-MM-dd HH:mm:ss text,
 * so SQL string comparison orders them in time. Static helpers build SQL fragments and cache
 * FastDateFormat instances.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.autotimer.FilterRule;
import app.autotimer.SearchCriteria;
import app.config.ConfigExporter;
import app.core.EpgController;
import app.dvr.DvrConfig;
import app.model2.CounterHolder;
import app.model2.DefaultService;
import app.model2.EpgEvent;
import app.model2.ExtendedEvent;
import app.model2.PathHistory;
import app.model2.Recording;
import app.model2.RecordingInfo;
import app.model2.ServerParams;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.model2.Setting;
import app.model2.TimerData;
import app.model2.Tuner;
import app.prefs.PreferencesManager;
import app.search.SearchQuery;
import app.timer.AutoTimer;
import de.zenrotec.dreamepg.premium.R;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public final class EpgDatabaseHelper extends SQLiteOpenHelper
{
   /**
    * German locale used for the fixed machine formats (the storage timestamp and HH:mm); the
    * user-facing formats take their locale from getLocale instead.
    */
   public static final Locale germanLocale;
   /**
    * Cached instance behind getTimestampFormat; null until the first call and again after
    * clearCachedFormats.
    */
   public static FastDateFormat lastFormatter;
   /**
    * Cached instance behind getTimestampFormatLocal, kept apart from lastFormatter although both
    * are built with the same pattern, zone and locale.
    */
   public static FastDateFormat altFormatter;
   public static FastDateFormat eventDateFormat;
   public static FastDateFormat dateTimeFormatOther;
   /**
    * Holds the fixed HH:mm formatter returned by getHourMinuteFormat.
    */
   public static FastDateFormat channelCache;
   /**
    * Backs getTimeFormat, pattern type 1.
    */
   public static FastDateFormat timeFormat2;
   /**
    * Backs getDateFormat, pattern type 2.
    */
   public static FastDateFormat dateFormat;
   public static FastDateFormat dateWeekdayFormat;
   public static FastDateFormat dateWeekdayLongFormat;
   public static FastDateFormat dateTimeShortFormat;
   public static FastDateFormat dateTimeWeekdayFormat;
   public static FastDateFormat displayFormatter;
   public static FastDateFormat cachedTimeFormat;
   public static FastDateFormat cachedDateFormat;
   /**
    * Backs getWeekdayShortFormat with pattern type 10, not getTimeFormat.
    */
   public static FastDateFormat timeFormat;
   public static FastDateFormat dayMonthFormat;
   /**
    * Day-of-month formatter created inside buildDayLabels with pattern type 0, which is always dd.
    */
   public static FastDateFormat dayOfMonthFormat;
   public static FastDateFormat monthNameFormat;
   public static FastDateFormat cachedZoneFormat;
   public static FastDateFormat shortDateFormat;
   /**
    * Bouquets from the last full load by getBouquets; null until then, and returned unchanged by
    * later calls that do not ask for a reload.
    */
   public ArrayList<ServiceBouquet> bouquetCache;
   public SQLiteDatabase database;
   public final Context context;
   /**
    * Decoded picon bitmaps keyed by service id, with _DARK appended for the dark variant; getPicon
    * caps it at about 20 entries with the help of cacheOrder.
    */
   public final HashMap bitmapCache;
   public HashSet dirtyIds;
   /**
    * Negative cache for getPicon: keys whose lookup found no usable picon, so later calls return
    * null without a query; savePicon removes the id again.
    */
   public final HashSet seenKeys;
   /**
    * Keys in the order they entered bitmapCache; the element at index 0 is evicted first.
    */
   public final ArrayList cacheOrder;
   public static Integer cachedCount = null;
   /**
    * Labels built once by buildDayLabels and reused until clearCachedFormats sets this back to
    * null.
    */
   public static ArrayList cachedList = null;
    /**
     * This second group of formatter fields is not reset by clearCachedFormats; of them only
     * dateTimeFormat is filled in this class, by getTimelineCursor.
     */
    public static FastDateFormat timestampFormatter = null;
    public static FastDateFormat localTimestampFormatter = null;
    public static FastDateFormat dateFormatter = null;
    public static FastDateFormat timeFormatter = null;
    public static FastDateFormat displayDateFormatter = null;
    public static FastDateFormat displayTimeFormatter = null;
    public static FastDateFormat dateTimeFormat = null;
    public static final Locale GERMANY_LOCALE = new Locale("de");
    public static FastDateFormat timestampFormat = null;
    public static FastDateFormat formatter = null;
    public static FastDateFormat formatter2 = null;

   static {
      // Every formatter starts null and is created on first request by its getter.
      germanLocale = new Locale("de");
      lastFormatter = null;
      altFormatter = null;
      eventDateFormat = null;
      dateTimeFormatOther = null;
      channelCache = null;
      timeFormat2 = null;
      dateFormat = null;
      dateWeekdayFormat = null;
      dateWeekdayLongFormat = null;
      dateTimeShortFormat = null;
      dateTimeWeekdayFormat = null;
      displayFormatter = null;
      cachedTimeFormat = null;
      cachedDateFormat = null;
      timeFormat = null;
      dayMonthFormat = null;
      dayOfMonthFormat = null;
      monthNameFormat = null;
      cachedZoneFormat = null;
      shortDateFormat = null;
   }

   public EpgDatabaseHelper(Context context) {
      // Opens database.db at schema version 169; the platform calls onUpgrade only when the stored
      // version is lower, so this number has to match the newest step there.
      super(context, "database.db", null, 169);
      this.bitmapCache = new HashMap();
      this.seenKeys = new HashSet();
      this.cacheOrder = new ArrayList();
      this.bouquetCache = null;
      // A null context is only logged, not rejected; later methods still pass this.context to
      // PreferencesManager.init and EpgController.getOrCreateInstance.
      if (context == null) EpgController.logVerbose("!!!!!!!!!! Context for database is NULL !!!!!!!");
      this.context = context;
   }

   /**
    * Returns 20 labels starting at the next day, today included, whose Calendar day of week equals
    * paramInt, which must be 1 (Sunday) to 7 (Saturday) because the first loop stops only on a
    * match: seven two-letter weekday names, then the day-of-month numbers of the 13 days after
    * them. Example: paramInt 2 on a Wednesday the 10th starts at Monday the 15th, giving weekday
    * labels for the 15th to 21st and then numbers from 22 on. The list is built only on the first
    * call; later calls return it whatever paramInt is, until clearCachedFormats clears it.
    */
   public static List<String> buildDayLabels(int paramInt)
   {
      if (EpgDatabaseHelper.cachedList == null) {
         EpgDatabaseHelper.cachedList = new ArrayList();
         Calendar calendar = Calendar.getInstance();

         // Moves forward one day at a time until DAY_OF_WEEK (field 7) equals paramInt.
         for(; calendar.get(7) != paramInt; calendar.add(7, 1)) ;

         int i;
         for(i = 0; i < 7; ++i) {
            // Keeps the first two characters of the EEE weekday name in the user's language.
            EpgDatabaseHelper.cachedList.add(getWeekdayShortFormat().format(calendar).substring(0, 2));
            calendar.add(7, 1);
         }

         for(i = 0; i < 13; ++i) {
            ArrayList list = EpgDatabaseHelper.cachedList;
            // The day-of-month formatter is created here on demand rather than through a getter.
            if (EpgDatabaseHelper.dayOfMonthFormat == null) EpgDatabaseHelper.dayOfMonthFormat = FastDateFormat.getInstance(getTimePattern(0), getLocale());
            list.add(EpgDatabaseHelper.dayOfMonthFormat.format(calendar));
            calendar.add(7, 1);
         }
      }

      return EpgDatabaseHelper.cachedList;
   }

   /**
    * Storage format for every date column: fixed width, zero padded and largest unit first, so SQL
    * text comparisons such as end > "..." order by time. It formats in EpgController.getTimeZone()
    * with the German locale; the instance is cached, so a change of that zone only takes effect
    * after clearCachedFormats.
    */
   public static FastDateFormat getTimestampFormat()
   {
      if (EpgDatabaseHelper.lastFormatter == null) EpgDatabaseHelper.lastFormatter = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", EpgController.getTimeZone(), EpgDatabaseHelper.germanLocale);
      return EpgDatabaseHelper.lastFormatter;
   }

   /**
    * Joins Integers with commas for SQL IN lists; with paramBoolean each value is wrapped in
    * double quotes. Example: [3, 7] gives 3,7 or "3","7". saveBouquetsAndServices uses the quoted
    * form for the text column bouquetid and the bare form for the integer column bqid. An empty
    * list gives an empty string, and any element that is not an Integer makes the cast fail.
    */
   public static String joinInts(ArrayList paramArrayList, boolean paramBoolean)
   {
      Iterator iterator = paramArrayList.iterator();
      StringBuilder stringBuilder = new StringBuilder();

      while(iterator.hasNext()) {
         Integer integer = (Integer)iterator.next();
         // The first element replaces the empty builder, so no leading comma is written.
         if (stringBuilder.length() == 0) {
            if (paramBoolean) {
               stringBuilder = new StringBuilder("\"" + integer + "\"");
            } else {
               stringBuilder = new StringBuilder(String.valueOf(integer));
            }
         } else if (paramBoolean) {
            stringBuilder.append(",\"");
            stringBuilder.append(integer);
            stringBuilder.append("\"");
         } else {
            stringBuilder.append(",");
            stringBuilder.append(integer);
         }
      }

      return stringBuilder.toString();
   }

   /**
    * Same pattern, zone and locale as getTimestampFormat but a separately cached instance; several
    * now-comparisons in queries use this one.
    */
   public static FastDateFormat getTimestampFormatLocal()
   {
      if (EpgDatabaseHelper.altFormatter == null) EpgDatabaseHelper.altFormatter = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", EpgController.getTimeZone(), EpgDatabaseHelper.germanLocale);
      return EpgDatabaseHelper.altFormatter;
   }

   /**
    * Builds a quoted, comma-separated list for SQL IN clauses after passing each String through
    * sanitizeBouquetName, which cuts at FROM BOUQUET and drops double quotes. Example: [a, b"c]
    * gives "a","bc". A null element becomes "" and an empty list an empty string; elements must be
    * Strings.
    */
   public static String joinQuoted(List paramList)
   {
      Iterator iterator = paramList.iterator();
      StringBuilder stringBuilder = new StringBuilder();

      while(iterator.hasNext()) {
         String sanitized = sanitizeBouquetName((String)iterator.next());
         if (stringBuilder.length() == 0) {
            stringBuilder = new StringBuilder("\"" + sanitized + "\"");
         } else {
            stringBuilder.append(",").append("\"").append(sanitized).append("\"");
         }
      }

      return stringBuilder.toString();
   }

   /**
    * Same text pattern as the storage format but created without a time-zone argument, so
    * FastDateFormat formats in the default zone of the JVM.
    */
   public static FastDateFormat getFullDateTimeFormat()
   {
      if (EpgDatabaseHelper.dateTimeFormatOther == null) EpgDatabaseHelper.dateTimeFormatOther = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", EpgDatabaseHelper.germanLocale);
      return EpgDatabaseHelper.dateTimeFormatOther;
   }

   /**
    * User date format, pattern type 2, in the language from getLocale; like the other
    * pattern-based getters it is cached, so a change of the time_format or language_id preference
    * needs clearCachedFormats.
    */
   public static FastDateFormat getDateFormat()
   {
      if (EpgDatabaseHelper.dateFormat == null) EpgDatabaseHelper.dateFormat = FastDateFormat.getInstance(getTimePattern(2), getLocale());
      return EpgDatabaseHelper.dateFormat;
   }

   /**
    * Pattern type 6; which of types 5 and 6 carries weekday and year depends on the style chosen
    * in getTimePattern.
    */
   public static FastDateFormat getDateTimeShortFormat()
   {
      if (EpgDatabaseHelper.dateTimeShortFormat == null) EpgDatabaseHelper.dateTimeShortFormat = FastDateFormat.getInstance(getTimePattern(6), getLocale());
      return EpgDatabaseHelper.dateTimeShortFormat;
   }

   public static FastDateFormat getDateTimeWeekdayFormat()
   {
      if (EpgDatabaseHelper.dateTimeWeekdayFormat == null) EpgDatabaseHelper.dateTimeWeekdayFormat = FastDateFormat.getInstance(getTimePattern(5), getLocale());
      return EpgDatabaseHelper.dateTimeWeekdayFormat;
   }

   public static FastDateFormat getDateWeekdayFormat()
   {
      if (EpgDatabaseHelper.dateWeekdayFormat == null) EpgDatabaseHelper.dateWeekdayFormat = FastDateFormat.getInstance(getTimePattern(3), getLocale());
      return EpgDatabaseHelper.dateWeekdayFormat;
   }

   public static FastDateFormat getDateWeekdayLongFormat()
   {
      if (EpgDatabaseHelper.dateWeekdayLongFormat == null) EpgDatabaseHelper.dateWeekdayLongFormat = FastDateFormat.getInstance(getTimePattern(4), getLocale());
      return EpgDatabaseHelper.dateWeekdayLongFormat;
   }

   /**
    * Pattern type 10, EEE in every style; buildDayLabels uses its first two characters.
    */
   public static FastDateFormat getWeekdayShortFormat()
   {
      if (EpgDatabaseHelper.timeFormat == null) EpgDatabaseHelper.timeFormat = FastDateFormat.getInstance(getTimePattern(10), getLocale());
      return EpgDatabaseHelper.timeFormat;
   }

   /**
    * Pattern type 11, day and month without a year.
    */
   public static FastDateFormat getDayMonthFormat()
   {
      if (EpgDatabaseHelper.dayMonthFormat == null) EpgDatabaseHelper.dayMonthFormat = FastDateFormat.getInstance(getTimePattern(11), getLocale());
      return EpgDatabaseHelper.dayMonthFormat;
   }

   /**
    * Pattern type 1, the user's clock: HH:mm or hh:mm a depending on the style.
    */
   public static FastDateFormat getTimeFormat()
   {
      if (EpgDatabaseHelper.timeFormat2 == null) EpgDatabaseHelper.timeFormat2 = FastDateFormat.getInstance(getTimePattern(1), getLocale());
      return EpgDatabaseHelper.timeFormat2;
   }

   /**
    * Fixed HH:mm with the German locale and the default time zone, independent of the time_format
    * preference.
    */
   public static FastDateFormat getHourMinuteFormat()
   {
      if (EpgDatabaseHelper.channelCache == null) EpgDatabaseHelper.channelCache = FastDateFormat.getInstance("HH:mm", EpgDatabaseHelper.germanLocale);
      return EpgDatabaseHelper.channelCache;
   }

   /**
    * Sums the size column over all rows and returns gibibytes, dividing each byte count by
    * 1,073,741,824 (2^30). Example: two rows of 536,870,912 bytes give 0.5 + 0.5 = 1.0. An empty
    * cursor returns 0.0. The cursor is moved to the first row and left after the last one; closing
    * it is the caller's job, and getColumnIndexOrThrow throws if there is no size column.
    */
   public static double totalSizeGb(Cursor cursor) {
      int colIdx = cursor.getColumnIndexOrThrow("size");
      cursor.moveToFirst();
      double total = 0.0D;

      while(!cursor.isAfterLast()) {
         long bytes = cursor.getLong(colIdx);
         double gb = bytes;
         gb /= 1.073741824E9D;
         total += gb;
         cursor.moveToNext();
      }

      return total;
   }

   /**
    * Converts each row of a timer-table cursor into an AutoTimer and closes the cursor in finally,
    * so it cannot be reused afterwards. Failures are contained at several levels: a bad date
    * leaves that and the later dates unset, each numeric column is parsed in its own try, and any
    * other exception in a row is logged and drops the row if it comes before the timer is added.
    * An exception outside the row loop is swallowed and the timers read so far are returned.
    */
   public static ArrayList readTimers(Cursor paramCursor) {
      ArrayList arrayList = new ArrayList();

      try {
         paramCursor.moveToFirst();

         while(!paramCursor.isAfterLast()){
            AutoTimer autoTimer = new AutoTimer();

            try {
               Date localDate;
               // set times
               localDate = DateUtils.parseDate(paramCursor.getString(paramCursor.getColumnIndex("start")), getTimestampFormat().getPattern());
               autoTimer.startTime = localDate;
               autoTimer.eventId = AutoTimer.truncateSeconds(localDate);
               localDate = DateUtils.parseDate(paramCursor.getString(paramCursor.getColumnIndex("end")), getTimestampFormat().getPattern());
               autoTimer.endTime = localDate;
               autoTimer.serviceId = AutoTimer.truncateSeconds(localDate);
               autoTimer.created = DateUtils.parseDate(paramCursor.getString(paramCursor.getColumnIndex("startprepare")), getTimestampFormat().getPattern());
            } catch (Exception e) {
            }

            // numbers are parsed one by one, so a bad value leaves only that field unset
            try {
               String afterEvent = paramCursor.getString(paramCursor.getColumnIndex("afterevent"));
               try {
                  autoTimer.endMargin = Integer.parseInt(afterEvent);
               } catch (Exception e) {
               }
               autoTimer.extra = paramCursor.getString(paramCursor.getColumnIndex("cancelled"));
               autoTimer.setName(paramCursor.getString(paramCursor.getColumnIndex("description")));
               autoTimer.setDescription(paramCursor.getString(paramCursor.getColumnIndex("description_extended")));
               String disabled = paramCursor.getString(paramCursor.getColumnIndex("disabled"));
               try {
                  autoTimer.keepCount = Integer.parseInt(disabled);
               } catch (Exception e) {
               }
               String dontSave = paramCursor.getString(paramCursor.getColumnIndex("dontsave"));
               try {
                  autoTimer.sortOrder = Integer.parseInt(dontSave);
               } catch (Exception e) {
               }
               String duration = paramCursor.getString(paramCursor.getColumnIndex("duration"));
               try {
                  autoTimer.durationMinutes = Integer.parseInt(duration);
               } catch (Exception e) {
               }
               autoTimer.uniqueId = paramCursor.getString(paramCursor.getColumnIndex("eit"));
               autoTimer.serviceRef = paramCursor.getString(paramCursor.getColumnIndex("filename"));
               autoTimer.path = paramCursor.getString(paramCursor.getColumnIndex("firsttryprepare"));
               String justPlay = paramCursor.getString(paramCursor.getColumnIndex("justplay"));
               // Unlike the other numeric columns, justplay and alwayszap fall back to 0
               // explicitly when their text does not parse; the others keep whatever AutoTimer
               // starts with.
               try{
                  autoTimer.startMargin = Integer.parseInt(justPlay);
               } catch (Exception e) {
                  autoTimer.startMargin = 0;
               }

               String pattern;
               pattern = paramCursor.getString(paramCursor.getColumnIndex("location"));
               // A location stored as None, in any letter case, becomes an empty note.
               if ("None".equalsIgnoreCase(pattern)) {
                  autoTimer.note = "";
               } else {
                  autoTimer.note = pattern;
               }
               autoTimer.channel = paramCursor.getString(paramCursor.getColumnIndex("logentries"));
               autoTimer.label = paramCursor.getString(paramCursor.getColumnIndex("nextactivation"));
               String repeated = paramCursor.getString(paramCursor.getColumnIndex("repeated"));
               try {
                  autoTimer.priority = Integer.parseInt(repeated);
               } catch (Exception e) {
               }
               // servicename and title go through EpgEvent.unescapeXml before they are set on the
               // timer.
               autoTimer.directory = EpgEvent.unescapeXml(paramCursor.getString(paramCursor.getColumnIndex("servicename")));
               autoTimer.channelName = paramCursor.getString(paramCursor.getColumnIndex("serviceref"));
               String alwaysZap = paramCursor.getString(paramCursor.getColumnIndex("alwayszap"));
               try{
                  autoTimer.sourceType = Integer.parseInt(alwaysZap);
               } catch (Exception e) {
                  autoTimer.sourceType = 0;
               }
               String state = paramCursor.getString(paramCursor.getColumnIndex("state"));
               try {
                  autoTimer.recordType = Integer.parseInt(state);
               } catch (Exception e) {
               }
               autoTimer.profileId = paramCursor.getString(paramCursor.getColumnIndex("tags"));
               autoTimer.title = EpgEvent.unescapeXml(paramCursor.getString(paramCursor.getColumnIndex("title")));
               String toggleDisabled = paramCursor.getString(paramCursor.getColumnIndex("toggledisabled"));
               try {
                  autoTimer.quality = Integer.parseInt(toggleDisabled);
               } catch (Exception e) {
               }
               autoTimer.format = paramCursor.getString(paramCursor.getColumnIndex("toggledisabledimg"));
               autoTimer.setEnabled(paramCursor.getString(paramCursor.getColumnIndex("vps")));
               autoTimer.setRepeating(paramCursor.getString(paramCursor.getColumnIndex("vpsoverwrite")));
               autoTimer.beforeOffset = paramCursor.getInt(paramCursor.getColumnIndex("offset_start"));
               autoTimer.afterOffset = paramCursor.getInt(paramCursor.getColumnIndex("offset_end"));
               // The timer is added before vpstime is parsed, so a bad vpstime keeps the timer
               // with lastRun unset.
               arrayList.add(autoTimer);

               // date parser
               try {
                  Date date = DateUtils.parseDate(paramCursor.getString(paramCursor.getColumnIndex("vpstime")), getTimestampFormat().getPattern());
                  autoTimer.lastRun = date;
               } catch (Exception e) {
               }
            } catch (Exception e2) {
               EpgController.logException("Parseexception timer", e2);
            }

            paramCursor.moveToNext();
         }
      } catch (Exception exception2) {
      }
      finally {
         // Closes the cursor whether the loop finished or failed.
         if (paramCursor != null) paramCursor.close();
      }

      return arrayList;}

   /**
    * Returns paramString if no bouquet in paramArrayList has that title4 ignoring case, otherwise
    * the first free variant paramString (2), paramString (3) and so on. Example: with News and
    * news (2) present, News gives News (3). Each candidate is checked against the whole list again
    * until a free one is found. getBouquets passes the bouquets read so far, so the first of two
    * equal titles keeps its name and later ones get the suffix.
    */
   public static String uniqueTitle(String paramString, ArrayList paramArrayList) {
      int i = 2;
      String string1 = paramString;
      while (true) {
         boolean bl = false;
         Iterator iterator = paramArrayList.iterator();
         while (iterator.hasNext()) {
            ServiceBouquet bouquet = (ServiceBouquet)iterator.next();
            if (bouquet.title4.equalsIgnoreCase(string1)) {
               bl = true;
               break;
            }
         }

         if (!bl) {
            return string1;
         }

         string1 = paramString + " (" + i + ")";
         ++i;
      }
   }

   /**
    * Turns a weekday rule value into an SQL condition on start covering the next 30 days. The
    * value is weekend, weekday or a number in which 0 to 4 mean Monday to Friday, 5 Saturday and 6
    * Sunday, mapped to Calendar values (Sunday 1 to Saturday 7). Every matching day from today on
    * adds start LIKE "yyyy-MM-dd%" for that date, joined with OR and wrapped in parentheses.
    * Example: 5 yields four or five Saturday clauses. A value that is not a number makes parseInt
    * throw, which is caught, so the result is empty.
    */
   public static String buildWeekdayFilter(String paramString) {
      StringBuilder stringBuilder = new StringBuilder();
      try {
         ArrayList arrayList = new ArrayList();
         if ("weekend".equals(paramString)) {
            arrayList.add(7);
            arrayList.add(1);
         } else if ("weekday".equals(paramString)) {
            arrayList.add(2);
            arrayList.add(3);
            arrayList.add(4);
            arrayList.add(5);
            arrayList.add(6);
         } else {
            // Number mapping: 0 to 4 become 2 to 6 (Monday to Friday), 5 becomes 7 (Saturday), 6
            // becomes 1 (Sunday); numbers above 6 pass through unchanged.
            int i = Integer.parseInt(paramString);
            if (i < 5) {
               i += 2;
            } else if (i == 5) {
               i = 7;
            } else if (i == 6) {
               i = 1;
            }

            arrayList.add(i);
         }

         Calendar calendar = Calendar.getInstance();
         int matches = 0;

         // Thirty consecutive calendar days starting with today are checked.
         for(int i1 = 0; i1 < 30; ++i1) {
            if (arrayList.contains(calendar.get(7))) {
               if (matches > 0) stringBuilder.append(" OR ");
               stringBuilder.append("start");
               stringBuilder.append(" LIKE \"");
               // The first ten characters of the storage format are the date part, so the LIKE
               // pattern matches any time on that day.
               stringBuilder.append(getTimestampFormat().format(calendar).substring(0, 10));
               stringBuilder.append("%\"");
               ++matches;
            }

            calendar.add(Calendar.DAY_OF_YEAR, 1);
         }
      } catch (Exception exception) {
      }

      // An empty string, not empty parentheses, comes back when no day matched or parsing failed;
      // buildEventWhere then writes 1==1 instead.
      if (stringBuilder.toString().length() > 0) {
         return "(" + stringBuilder + ")";
      } else {
         return "";
      }
   }

   /**
    * Drops every cached formatter of the first group plus the day-label list, so the next getter
    * call rebuilds them from the current time_format and language_id preferences and time zone.
    * The second group of fields, dateTimeFormat included, is not reset here.
    */
   public static void clearCachedFormats() {
      lastFormatter = null;
      dateTimeFormatOther = null;
      altFormatter = null;
      eventDateFormat = null;
      channelCache = null;
      timeFormat2 = null;
      dateFormat = null;
      dateWeekdayFormat = null;
      dateWeekdayLongFormat = null;
      dateTimeShortFormat = null;
      dateTimeWeekdayFormat = null;
      cachedTimeFormat = null;
      cachedDateFormat = null;
      timeFormat = null;
      dayMonthFormat = null;
      dayOfMonthFormat = null;
      monthNameFormat = null;
      cachedZoneFormat = null;
      shortDateFormat = null;
      displayFormatter = null;
      cachedList = null;
      cachedCount = null;
   }

   /**
    * Parses a storage-format timestamp. A null or empty string throws ParseException instead of
    * returning null, so the callers' existing catch blocks cover missing columns as well as
    * malformed text and simply leave the date unset.
    */
   public static Date parseDate(String str) throws ParseException {
      if (str != null && str.length() > 0) {
         Date date = DateUtils.parseDate(str, getTimestampFormat().getPattern());
         return date;
      } else {
         throw new ParseException("Null value", 0);
      }
   }

   /**
    * Maps a pattern type to a FastDateFormat pattern in the date style chosen by the time_format
    * preference ("0" to "6", default "0"). Type 0 is always dd and does not read the preference.
    * Types: 1 and 12 time, 2 date, 3 and 4 weekday with date, 5 and 6 date with time, 7 to 9
    * weekday with day and month, 10 weekday, 11 day and month. Example: style 1 with type 5 gives
    * EEE MM/dd/yyyy hh:mm a. An unknown style or type is logged and returns null.
    */
   public static String getTimePattern(int paramInt) {
      if (paramInt == 0) {
         return "dd";
      } else {
         String str = PreferencesManager.getInstance().getString2("time_format", "0");
         String str3;
         // Style 0: 24-hour clock and day.month.year with dots.
         if ("0".equals(str)) {
            if (paramInt == 1) {
               str3 = "HH:mm";
               return str3;
            }

            if (paramInt == 2) {
               str3 = "dd.MM.yyyy";
               return str3;
            }

            if (paramInt == 3) {
               str3 = "EEE dd.MM.yyyy";
               return str3;
            }

            if (paramInt == 4) {
               str3 = "EEEE dd.MM.yyyy";
               return str3;
            }

            if (paramInt == 5) {
               str3 = "EEE dd.MM.yyyy HH:mm";
               return str3;
            }

            if (paramInt == 6) {
               str3 = "dd.MM. HH:mm";
               return str3;
            }

            if (paramInt == 7) {
               str3 = "EEE dd.MM.";
               return str3;
            }

            if (paramInt == 8) {
               str3 = "EE dd.MM.";
               return str3;
            }

            if (paramInt == 9) {
               str3 = "EEEE dd.MM.";
               return str3;
            }

            if (paramInt == 10) {
               str3 = "EEE";
               return str3;
            }

            if (paramInt == 11) {
               str3 = "dd.MM.";
               return str3;
            }

            if (paramInt == 12) {
               str3 = "HH:mm";
               return str3;
            }
         } else if ("1".equals(str)) {
            // Style 1: 12-hour clock with an AM/PM marker and month/day/year; type 12 has no
            // marker.
            if (paramInt == 1) {
               str3 = "hh:mm a";
               return str3;
            }

            if (paramInt == 2) {
               str3 = "MM/dd/yyyy";
               return str3;
            }

            if (paramInt == 3) {
               str3 = "EEE MM/dd/yyyy";
               return str3;
            }

            if (paramInt == 4) {
               str3 = "EEEE MM/dd/yyyy";
               return str3;
            }

            if (paramInt == 5) {
               str3 = "EEE MM/dd/yyyy hh:mm a";
               return str3;
            }

            if (paramInt == 6) {
               str3 = "MM/dd hh:mm a";
               return str3;
            }

            if (paramInt == 7) {
               str3 = "EEE MM/dd";
               return str3;
            }

            if (paramInt == 8) {
               str3 = "EE MM/dd";
               return str3;
            }

            if (paramInt == 9) {
               str3 = "EEEE dd.MM.";
               return str3;
            }

            if (paramInt == 10) {
               str3 = "EEE";
               return str3;
            }

            if (paramInt == 11) {
               str3 = "MM/dd";
               return str3;
            }

            if (paramInt == 12) {
               str3 = "hh:mm";
               return str3;
            }
         } else if ("2".equals(str)) {
            // Style 2: 12-hour clock and day/month/year. In this style and in styles 3, 4 and 6,
            // type 6 is the long form with weekday and year and type 5 the short one, the reverse
            // of styles 0 and 1.
            if (paramInt == 1) {
               str3 = "hh:mm a";
               return str3;
            }

            if (paramInt == 2) {
               str3 = "dd/MM/yyyy";
               return str3;
            }

            if (paramInt == 3) {
               str3 = "EEE dd/MM/yyyy";
               return str3;
            }

            if (paramInt == 4) {
               str3 = "EEEE dd/MM/yyyy";
               return str3;
            }

            if (paramInt == 5) {
               str3 = "dd/MM hh:mm a";
               return str3;
            }

            if (paramInt == 6) {
               str3 = "EEE dd/MM/yyyy hh:mm a";
               return str3;
            }

            if (paramInt == 7) {
               str3 = "EEE dd/MM";
               return str3;
            }

            if (paramInt == 8) {
               str3 = "EE dd/MM";
               return str3;
            }

            if (paramInt == 9) {
               str3 = "EEEE dd.MM.";
               return str3;
            }

            if (paramInt == 10) {
               str3 = "EEE";
               return str3;
            }

            if (paramInt == 11) {
               str3 = "dd/MM";
               return str3;
            }

            if (paramInt == 12) {
               str3 = "hh:mm";
               return str3;
            }
         } else if ("3".equals(str)) {
            // Style 3: 24-hour clock with month/day/year dates, while type 11 still uses dd.MM.
            // with dots.
            if (paramInt == 1) {
               str3 = "HH:mm";
               return str3;
            }

            if (paramInt == 2) {
               str3 = "MM/dd/yyyy";
               return str3;
            }

            if (paramInt == 3) {
               str3 = "EEE MM/dd/yyyy";
               return str3;
            }

            if (paramInt == 4) {
               str3 = "EEEE MM/dd/yyyy";
               return str3;
            }

            if (paramInt == 5) {
               str3 = "MM/dd HH:mm";
               return str3;
            }

            if (paramInt == 6) {
               str3 = "EEE MM/dd/yyyy HH:mm";
               return str3;
            }

            if (paramInt == 7) {
               str3 = "EEE MM/dd";
               return str3;
            }

            if (paramInt == 8) {
               str3 = "EE MM/dd";
               return str3;
            }

            if (paramInt == 9) {
               str3 = "EEEE dd.MM.";
               return str3;
            }

            if (paramInt == 10) {
               str3 = "EEE";
               return str3;
            }

            if (paramInt == 11) {
               str3 = "dd.MM.";
               return str3;
            }

            if (paramInt == 12) {
               str3 = "HH:mm";
               return str3;
            }
         } else if ("4".equals(str)) {
            // Style 4: 24-hour clock with year-month-day dates.
            if (paramInt == 1) {
               str3 = "HH:mm";
               return str3;
            }

            if (paramInt == 2) {
               str3 = "yyyy-MM-dd";
               return str3;
            }

            if (paramInt == 3) {
               str3 = "EEE yyyy-MM-dd";
               return str3;
            }

            if (paramInt == 4) {
               str3 = "EEEE yyyy-MM-dd";
               return str3;
            }

            if (paramInt == 5) {
               str3 = "MM-dd HH:mm";
               return str3;
            }

            if (paramInt == 6) {
               str3 = "EEE yyyy-MM-dd HH:mm";
               return str3;
            }

            if (paramInt == 7) {
               str3 = "EEE MM-dd";
               return str3;
            }

            if (paramInt == 8) {
               str3 = "EE MM-dd";
               return str3;
            }

            if (paramInt == 9) {
               str3 = "EEEE MM-dd";
               return str3;
            }

            if (paramInt == 10) {
               str3 = "EEE";
               return str3;
            }

            if (paramInt == 11) {
               str3 = "MM-dd";
               return str3;
            }

            if (paramInt == 12) {
               str3 = "HH:mm";
               return str3;
            }
         } else if ("5".equals(str)) {
            // Style 5: 12-hour clock with year-month-day dates; here type 3 is a month-day date
            // with time, type 4 a short-weekday date and type 5 a long-weekday date.
            if (paramInt == 1) {
               str3 = "hh:mm a";
               return str3;
            }

            if (paramInt == 2) {
               str3 = "yyyy-MM-dd";
               return str3;
            }

            if (paramInt == 3) {
               str3 = "MM-dd hh:mm a";
               return str3;
            }

            if (paramInt == 4) {
               str3 = "EEE yyyy-MM-dd";
               return str3;
            }

            if (paramInt == 5) {
               str3 = "EEEE yyyy-MM-dd";
               return str3;
            }

            if (paramInt == 6) {
               str3 = "EEE yyyy-MM-dd hh:mm a";
               return str3;
            }

            if (paramInt == 7) {
               str3 = "EEE MM-dd";
               return str3;
            }

            if (paramInt == 8) {
               str3 = "EE MM-dd";
               return str3;
            }

            if (paramInt == 9) {
               str3 = "EEEE MM-dd";
               return str3;
            }

            if (paramInt == 10) {
               str3 = "EEE";
               return str3;
            }

            if (paramInt == 11) {
               str3 = "MM-dd";
               return str3;
            }

            if (paramInt == 12) {
               str3 = "hh:mm";
               return str3;
            }
         } else if ("6".equals(str)) {
            // Style 6: 24-hour clock with day/month/year dates.
            if (paramInt == 1) {
               str3 = "HH:mm";
               return str3;
            }

            if (paramInt == 2) {
               str3 = "dd/MM/yyyy";
               return str3;
            }

            if (paramInt == 3) {
               str3 = "EEE dd/MM/yyyy";
               return str3;
            }

            if (paramInt == 4) {
               str3 = "EEEE dd/MM/yyyy";
               return str3;
            }

            if (paramInt == 5) {
               str3 = "dd/MM HH:mm";
               return str3;
            }

            if (paramInt == 6) {
               str3 = "EEE dd/MM/yyyy HH:mm";
               return str3;
            }

            if (paramInt == 7) {
               str3 = "EEE dd/MM";
               return str3;
            }

            if (paramInt == 8) {
               str3 = "EE dd/MM";
               return str3;
            }

            if (paramInt == 9) {
               str3 = "EEEE dd/MM";
               return str3;
            }

            if (paramInt == 10) {
               str3 = "EEE";
               return str3;
            }

            if (paramInt == 11) {
               str3 = "dd/MM.";
               return str3;
            }

            if (paramInt == 12) {
               str3 = "HH:mm";
               return str3;
            }
         }

         // Reached for an unknown style or for a type outside 1 to 12.
         EpgController.log("!!!!!!! Unknown time pattern type: " + paramInt, false, false, false);
         String str2 = null;
         return str2;
      }
   }

    /**
     * Builds a downloads row in which every column except status and size is explicitly null. A
     * null counterHolder.count is set to 0 on the holder itself before being stored as status, so
     * the argument is changed by this call; size comes from counterHolder.getCount().
     */
    public static ContentValues downloadToContentValues(CounterHolder counterHolder) {
        ContentValues v = new ContentValues();
        v.put("timestamp", (String) null);
        v.put("uid", (String) null);
        v.put("title", (String) null);
        v.put("url", (String) null);
        v.put("location", (String) null);
        v.put("movie_link", (Integer) null);
        v.put("movie_orig_link", (Integer) null);
        v.put("timer_link", (Integer) null);
        if (counterHolder.count == null) {
            counterHolder.count = 0;
        }

        v.put("status", counterHolder.count);
        v.put("statustext", (String) null);
        v.put("progress", (Integer) null);
        v.put("size", counterHolder.getCount());
        v.put("servicename", (String) null);
        v.put("serviceref", (String) null);
        return v;
    }

    /**
     * Maps the events row at the cursor's current position to an EpgEvent without moving or
     * closing the cursor. getColumnIndexOrThrow makes a missing column throw
     * IllegalArgumentException. The next event is represented only by a parent EpgEvent carrying
     * nextevent_title. A start value that parseDate rejects leaves the start unset, and the
     * duration text is handed to setDurationMinutes as stored.
     */
    public static EpgEvent cursorToEvent(Cursor cursor) {
        EpgEvent eventTemp = new EpgEvent();
        eventTemp.sourceId = cursor.getString(cursor.getColumnIndexOrThrow("currenttime"));
        eventTemp.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        eventTemp.setShortDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        eventTemp.setLongDescription(cursor.getString(cursor.getColumnIndexOrThrow("description_extended")));
        eventTemp.id = cursor.getString(cursor.getColumnIndexOrThrow("eventid"));
        EpgEvent parentTemp = new EpgEvent();
        parentTemp.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("nextevent_title")));
        eventTemp.parent = parentTemp;
        eventTemp.setName(cursor.getString(cursor.getColumnIndexOrThrow("servicename")));
        eventTemp.setReference(cursor.getString(cursor.getColumnIndexOrThrow("serviceref")));
        eventTemp.bouquetRef = cursor.getString(cursor.getColumnIndexOrThrow("bouquet"));
        try {
            eventTemp.setStart(parseDate(cursor.getString(cursor.getColumnIndexOrThrow("start"))));
        } catch (ParseException e) {

        }

        eventTemp.setDurationMinutes(cursor.getString(cursor.getColumnIndexOrThrow("duration")));
        int index = cursor.getColumnIndex("pos");
        if(index != -1) {
            cursor.getInt(index);
        }

        return eventTemp;
    }

    // Maps each listed service that has no stored picon to the name taken from the list.
    public static HashMap findMissingPicons(Cursor cursor, ArrayList serviceList) {
        HashMap missingMap = new HashMap();
        ArrayList foundList = new ArrayList();
        ArrayList expectedList = new ArrayList();

        // The references of all listed services are collected first so each cursor row can be
        // checked against them.
        for (var entry : (ArrayList<ServiceEntry>) serviceList) {
            ServiceEntry service = (ServiceEntry) entry;
            expectedList.add(service.getReference());
        }
            int refIndex = cursor.getColumnIndex("serviceid");
            int imageIndex = cursor.getColumnIndex("picon");
            cursor.moveToFirst();

            // A row counts as found only when its serviceid is in the list and its picon blob is
            // not null, so a stored row without image data still leaves the service missing. The
            // cursor is walked but not closed.
            while (!cursor.isAfterLast()) {
                String ref = cursor.getString(refIndex);
                if (expectedList.contains(ref)) {
                    byte[] imageBytes = cursor.getBlob(imageIndex);
                    if (imageBytes != null) {
                        foundList.add(ref);
                    }
                }

                cursor.moveToNext();
            }

            // For each listed reference without a found picon, the name comes from the first list
            // entry with that reference; a reference listed twice maps to one key.
            for (var expected : (ArrayList<String>) expectedList) {
                String ref = (String) expected;
                if (!foundList.contains(ref)) {
                    String displayName = null;

                    for (var it : (ArrayList<ServiceEntry>) serviceList) {
                        ServiceEntry serviceEntry = (ServiceEntry) it;
                        if (ref.equals(serviceEntry.getReference())) {
                            displayName = serviceEntry.serviceName2;
                            break;
                        }
                    }

                    missingMap.put(ref, displayName);
                }
            }
            return missingMap;
    }

    /**
     * Builds the profile condition for a where clause. Profile 0 becomes IS NULL and any other
     * number an equality; secondary picks pid2, the movies profile column, instead of pid;
     * fromTimestamp prefixes AND so the fragment can be appended to an existing clause. Examples:
     * (5, true, false) gives " AND pid = 5 ", and (0, false, true) gives "pid2 IS NULL ".
     */
    public static String buildPidWhereClause(int pid, boolean fromTimestamp, boolean secondary) {
        String pidField = "pid";
        if(secondary) {
            pidField = "pid2";
        }

        String and = " AND ";

        if(pid == 0) {
            if(!fromTimestamp) {
                and = "";
            }

            return and + pidField + " IS NULL ";
        }


        StringBuilder where = new StringBuilder();
        if(!fromTimestamp) {
            and = "";
        }


        where.append(and);
        where.append(pidField);
        where.append(" = ");
        where.append(pid);
        where.append(" ");
        return where.toString();
    }

    /**
     * Cleans a bouquet or reference string for use inside a double-quoted SQL literal. null gives
     * an empty string. If the text contains FROM BOUQUET, only the part before it is kept and
     * square brackets are removed; then every double quote is removed. Example: [Sat] FROM BOUQUET
     * "b" gives "Sat " with its trailing space.
     */
    public static String sanitizeBouquetName(String input) {
        if (input == null) {
            return "";
        } else {
            String cleaned = input.contains("FROM BOUQUET") ? input.substring(0, input.indexOf("FROM BOUQUET")).replace("[", "").replace("]", "") : input;
            cleaned = cleaned.replace("\"", "");
            return cleaned;
        }
    }

    /**
     * Doubles each double quote so a value can sit inside a "..." SQL literal, e.g. a"b becomes
     * a""b. Anything that is not a String, null included, yields an empty string. Single quotes
     * are left alone, so callers that build '...' literals double them themselves, as queryMovies
     * does for groupFilter; the LIKE wildcards % and _ in a value keep their meaning.
     */
    public static String escapeSqlString(Object value) {
        if (value instanceof String) {
            String str = (String) value;
            str = str.replace("\"", "\"\"");
            return str;
        } else {
            return "";
        }
    }

    /**
     * Fills one autotimer row from a SearchCriteria and stamps it with the current time. Column
     * names and criteria members do not line up by name: exclude receives encodeIncludeRules() and
     * include receives encodeExcludeRules(), so code reading the table back has to use the same
     * pairing. pid is set only for a non-zero profile, leaving profile 0 rows NULL as the pid IS
     * NULL filters expect. Boolean flags are stored as 1 or 0.
     */
    public static void putAutoTimerValues(SearchCriteria criteria, ContentValues values, int pid) {
        values.put("timestamp", getTimestampFormat().format(new Date()));
        values.put("aid", criteria.name);
        values.put("title", criteria.getTitle());
        values.put("match", criteria.getSortBy());
        values.put("after", criteria.getStartDateRaw());
        values.put("afterevent", criteria.getPrimaryValue());
        values.put("before", criteria.getEndDateRaw());
        values.put("counter", criteria.flags2);
        values.put("counterformat", criteria.counterFormat);
        values.put("encoding", criteria.getCharset());
        values.put("timerfrom", criteria.getTag());
        values.put("lastactivation", criteria.summary);
        values.put("lastbegin", criteria.getNotesRaw());
        values.put("left", criteria.title2);
        values.put("location", criteria.label);
        values.put("offset", criteria.range);
        values.put("searchcase", criteria.getCaseSensitivity());
        values.put("searchtype", criteria.getMatchType());
        values.put("timerto", criteria.getStation());
        values.put("avoidduplicate", criteria.offset);
        values.put("maxduration", criteria.limit);
        values.put("overridealtern", criteria.joinMode);
        values.put("searchduplicatedesc", criteria.matchMode);
        values.put("endtime", criteria.revision);
        values.put("bouquets", criteria.getSelectedFieldsString());
        values.put("tags", criteria.getTags());
        values.put("exclude", criteria.encodeIncludeRules());
        values.put("include", criteria.encodeExcludeRules());
        values.put("servicerefs", criteria.getColumnsString());
        if(pid != 0) {
            values.put("pid", pid);
        }

        if(criteria.isEnabled()) {
            values.put("enabled", 1);
        }
        else {
            values.put("enabled", 0);
        }

        if(criteria.inverted) {
            values.put("justplay", 1);
        }
        else {
            values.put("justplay", 0);
        }

        if(criteria.frozen) {
            values.put("series", 1);
        }
        else {
            values.put("series", 0);
        }

        if(criteria.dirty) {
            values.put("vps", 1);
        }
        else {
            values.put("vps", 0);
        }
    }

    /**
     * Returns the enabled timers of the current profile that are running now, start <= now < end,
     * sorted by start, as live EpgEvents. When none match, the list holds a single live
     * placeholder with null reference, name and title, so callers get at least one element. The
     * cursor is closed on the normal and on the exception path.
     */
    public final ArrayList getActiveTimers() {
        ArrayList events = new ArrayList();
        // now is formatted in the storage pattern so the text comparisons below order by time.
        String currentTimeStr = getTimestampFormatLocal().format(new Date());
        String where = "disabled = 0  AND end > \"" + currentTimeStr + "\" AND " + "start" + " <= \"" + currentTimeStr + "\"";
        // Profile 0 is stored with a NULL pid, any other profile by its number.
        if(PreferencesManager.init(this.context).getOtherProfileId() == 0) {
            StringBuilder s = new StringBuilder();
            s.append(where);
            s.append(" AND ");
            s.append("pid");
            s.append(" IS NULL");
            where = s.toString();
        }
        else {
            where = "" + where + " AND " + "pid" + " = " + PreferencesManager.init(this.context).getOtherProfileId();
        }

        String orderBy = "start";
        Cursor cursor = this.database.query("timer", null, where, null, null, null, orderBy);

        try {
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();

                while(true) {
                    if(cursor.isAfterLast()) {
                        break;
                    }

                    EpgEvent eventTemp = new EpgEvent();
                    eventTemp.live = true;
                    eventTemp.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                    eventTemp.setShortDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
                    eventTemp.setLongDescription(cursor.getString(cursor.getColumnIndexOrThrow("description_extended")));
                    eventTemp.parent = null;
                    eventTemp.setName(cursor.getString(cursor.getColumnIndexOrThrow("servicename")));
                    eventTemp.setReference(cursor.getString(cursor.getColumnIndexOrThrow("serviceref")));
                    try {
                        eventTemp.setStart(parseDate(cursor.getString(cursor.getColumnIndexOrThrow("start"))));
                    } catch (ParseException e) {

                    }

                    eventTemp.setDurationMinutes(cursor.getString(cursor.getColumnIndexOrThrow("duration")));
                    eventTemp.setPath(cursor.getString(cursor.getColumnIndexOrThrow("location")));
                    eventTemp.description = cursor.getString(cursor.getColumnIndexOrThrow("tags"));
                    // The eit column is copied to both id and recordStatus.
                    eventTemp.id = cursor.getString(cursor.getColumnIndexOrThrow("eit"));
                    eventTemp.recordStatus = cursor.getString(cursor.getColumnIndexOrThrow("eit"));
                    eventTemp.flags = cursor.getString(cursor.getColumnIndexOrThrow("justplay"));
                    eventTemp.channel = cursor.getString(cursor.getColumnIndexOrThrow("alwayszap"));
                    eventTemp.type = cursor.getString(cursor.getColumnIndexOrThrow("afterevent"));
                    eventTemp.audioMode = cursor.getString(cursor.getColumnIndexOrThrow("repeated"));
                    eventTemp.enabled = cursor.getString(cursor.getColumnIndexOrThrow("disabled"));
                    events.add(eventTemp);
                    cursor.moveToNext();
                }
            }
            else {
                EpgEvent event = new EpgEvent();
                event.live = true;
                event.setReference(null);
                event.setName(null);
                event.setTitle(null);
                events.add(event);
            }
        }
        catch(Throwable throwable) {
            if(cursor != null) {
                cursor.close();
            }

            throw throwable;
        }

        cursor.close();
        return events;
    }

    /**
     * Recomputes the movie flag of every timer: first all flags are cleared, then movie is set to
     * 1 where a movies row has exactly the same title. Each statement's failure is only logged and
     * the transaction is still marked successful, so if the second statement fails the cleared
     * state is committed.
     */
    public final void updateTimerMovieFlags() {
        EpgController.log("DB Update TIMER Movie - Start", false, false, false);
        this.database.beginTransactionNonExclusive();

        try {
            this.database.execSQL("UPDATE timer SET movie = NULL  WHERE timer.movie IS NOT NULL ");
        }
        catch(Exception exception) {
            EpgController.log(exception.getMessage(), false, false, false);
        }

        try {
            this.database.execSQL("UPDATE timer SET movie = 1 WHERE EXISTS (SELECT * FROM movies WHERE timer.title = movies.title)");
        }
        catch(Exception exception) {
            EpgController.log(exception.getMessage(), false, false, false);
        }

        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        EpgController.log("DB Update TIMER Movie - End", false, false, false);
    }

    /**
     * Loads bouquets with their services, or returns the cached list when it is non-empty and
     * useCache is false. With useCache false the query is limited to one profile, orderBy serving
     * as the profile id (0 meaning NULL pid); with useCache true the bouquets of all profiles are
     * read and the cache is left as it was. isRetry true builds the bouquets without reading their
     * services (loaded false) and also leaves the cache untouched. Rows are ordered by pos when
     * EpgController.isZapOrExtra() is true, else by _id. The method is synchronized, so concurrent
     * reloads do not interleave.
     */
    public final synchronized ArrayList getBouquets(int orderBy, boolean useCache, boolean isRetry) {
        ArrayList updatedBouquets = new ArrayList();
        ArrayList existingBouquets = this.bouquetCache;

        if(existingBouquets != null && existingBouquets.size() != 0 && !useCache) {
            return this.bouquetCache;
        }

        EpgController.log("Recreating bouquet list", false, false, false);
        try {
            String orderByClause = "_id";
            EpgController.getOrCreateInstance(this.context).getClass();
            if(EpgController.isZapOrExtra()) {
                orderByClause = "pos";
            }

            if(this.database != null) {
                String selectionClause = null;
                if(!useCache) {
                    selectionClause = "pid IS NULL";
                    if(orderBy != 0) {
                        selectionClause = "pid = " + orderBy;
                    }
                }

                Cursor cursor = this.database.query("bouquets", null, selectionClause, null, null, null, orderByClause);

                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        ServiceBouquet updatedBouquet = new ServiceBouquet(EpgController.getOrCreateInstance(this.context).getMaxServices());
                        updatedBouquet.id = cursor.getString(cursor.getColumnIndex("bouquetid"));
                        // The bouquetid text serves as both id and reference.
                        updatedBouquet.reference = updatedBouquet.id;
                        updatedBouquet.count = cursor.getInt(cursor.getColumnIndex("pos"));
                        // Titles are made unique against the bouquets already read in this call,
                        // so the first of two equal titles keeps its name.
                        updatedBouquet.setTitle(uniqueTitle(cursor.getString(cursor.getColumnIndex("title")), updatedBouquets));
                        // The row's _id becomes sortOrder; getServices uses it as the bqid of the
                        // bouquet's services.
                        updatedBouquet.sortOrder = cursor.getInt(cursor.getColumnIndex("_id"));
                        if (!isRetry) {
                            // orderBy and useCache are handed on so the services get the same
                            // profile filter, and orderByClause sorts them by the same column as
                            // the bouquets.
                            updatedBouquet.setServices(this.getServices(orderBy, useCache, orderByClause, updatedBouquet));
                            updatedBouquet.loaded = true;
                        } else {
                            updatedBouquet.loaded = false;
                        }
                        updatedBouquets.add(updatedBouquet);
                        cursor.moveToNext();
                    }
                } catch (Throwable e) {
                    if (cursor != null) {
                        cursor.close();
                    }

                    throw e;
                }

                cursor.close();
            }
        } catch (Exception e) {
            // Any failure, including a cursor error rethrown above, is logged and the bouquets
            // read so far are returned without touching the cache or running BOUQUETS_LOADED.
            EpgController.logException("Exception in getBouquets", e);
            return updatedBouquets;
        }

        // Callers get a copy of the list, so adding or removing entries does not change
        // bouquetCache; the ServiceBouquet objects themselves are shared.
        ArrayList result = new ArrayList(updatedBouquets);
        if (!useCache && !isRetry) {
            this.bouquetCache = new ArrayList();
            this.bouquetCache.addAll(updatedBouquets);
        }

        // Runs the BOUQUETS_LOADED task on every call that gets this far, including those that did
        // not update the cache.
        EpgController.getOrCreateInstance(this.context).runTask(null, "BOUQUETS_LOADED");
        return result;
    }

    /**
     * Cursor over the autotimer rows of the profile from getOtherProfileId, sorted by title; the
     * caller closes it.
     */
    public final Cursor queryAutoTimers() {
        String where = "pid IS NULL";
        if(PreferencesManager.init(this.context).getOtherProfileId() != 0) {
            StringBuilder s = new StringBuilder();
            s.append("pid = ");
            s.append(PreferencesManager.init(this.context).getOtherProfileId());
            where = s.toString();
        }

        return this.database.query("autotimer", null, where, null, null, null, "title");
    }

    /**
     * Cursor over the services whose bqid equals bouquetPos for the given profile, in pos order.
     * Example: (3, 0) selects pid IS NULL AND bqid = 3. The caller closes it.
     */
    public final Cursor queryServices(int bouquetPos, int pid) {
        String refId = "bqid";
        StringBuilder s = new StringBuilder();
        String where = "pid IS NULL";
        if(pid != 0) {
            StringBuilder s2 = new StringBuilder();
            s2.append("pid = ");
            s2.append(pid);
            where = s2.toString();
        }

        s.append(where);
        s.append(" AND ");
        s.append(refId);
        s.append(" = ");
        s.append(bouquetPos);
        where = s.toString();
        return this.database.query("services", null, where, null, null, null, "pos");
    }

    /**
     * Cursor over the bouquet rows of one profile, reference being used as the profile id, in pos
     * order.
     */
    public final Cursor queryBouquets(int reference) {

        String where = "pid IS NULL";
        if(reference != 0) {
            StringBuilder bouquetBuilder = new StringBuilder();
            bouquetBuilder.append("pid = ");
            bouquetBuilder.append(reference);
            where = bouquetBuilder.toString();
        }
        return this.database.query("bouquets", null, where, null, null, null, "pos");
    }

    // With includeService, services of the bouquet without a current event are added to the result.
    public final Cursor queryBouquetEvents(String bouquetId, boolean isEpgQuery, boolean includeService) {
        // The bouquet name is cleaned like other names, except Movie in any letter case, which is
        // bound unchanged.
        String bouquetArg = sanitizeBouquetName(bouquetId);
        if ("Movie".equalsIgnoreCase(bouquetId)) {
            bouquetArg = bouquetId;
        }
        // The base condition binds the bouquet and drops service references starting with 1:64: or
        // 1:832: as well as service names starting with ####, ==== or ----.
        String where = "e.bouquet = ?";

        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append(where);
        whereBuilder.append(" AND e.");
        whereBuilder.append("serviceref");
        whereBuilder.append(" NOT LIKE \"");
        whereBuilder.append("1:64:");
        whereBuilder.append("%\" ");
        whereBuilder.append(" AND e.");
        whereBuilder.append("serviceref");
        whereBuilder.append(" NOT LIKE \"");
        whereBuilder.append("1:832:");
        whereBuilder.append("%\" ");
        whereBuilder.append(" AND e.");
        whereBuilder.append("servicename");
        whereBuilder.append(" NOT LIKE \"");
        whereBuilder.append("####");
        whereBuilder.append("%\" ");
        whereBuilder.append(" AND e.");
        whereBuilder.append("servicename");
        whereBuilder.append(" NOT LIKE \"");
        whereBuilder.append("====");
        whereBuilder.append("%\" ");
        whereBuilder.append(" AND e.");
        whereBuilder.append("servicename");
        whereBuilder.append(" NOT LIKE '");
        whereBuilder.append("----");
        whereBuilder.append("%' ");
        where = whereBuilder.toString();


        // Events saved under profile 999 are either the only rows wanted or left out entirely.
        if (isEpgQuery) {
            where = where + " AND e.pid = 999";
        } else {
            where = where + " AND (e.pid != 999 OR e.pid IS NULL)";
        }

        Cursor cursor = null;
        if (this.database != null) {
            String pidClause;
            int pid = PreferencesManager.init(this.context).getOtherProfileId();
            String eventPidClause;
            // These clauses go into the JOIN condition: pidClause limits both the service and the
            // event profile, and eventPidClause limits the bare services part of the union.
            if (pid == 0) {
                pidClause = "AND (s.pid = 0 or s.pid IS NULL) AND (e.pid = 0 or e.pid IS NULL OR e.pid = 999) ";
                eventPidClause = "AND (pid = 0 or pid IS NULL) ";
            } else {
                pidClause = "AND s.pid = " + pid + " AND (e.pid = " + pid + "  OR e.pid = 999) ";
                eventPidClause = "AND pid = " + pid + " ";
            }
            String sql;
            String[] sqlArgs;
            // With includeService an outer select wraps a union of three parts and keeps one row
            // per serviceref in pos order: running events, where for isEpgQuery the pid 999
            // condition is swapped for NULL pid; running events under the unswapped condition for
            // services the first part lacks; and placeholder rows for bouquet services with no
            // running event. The statement has five ? placeholders, all bound to the bouquet name.
            if (includeService) {
                String unionWhere = "e.bouquet = ?";

                StringBuilder unionWhereBuilder2 = new StringBuilder();
                unionWhereBuilder2.append(unionWhere);
                unionWhereBuilder2.append(" AND e.");
                unionWhereBuilder2.append("serviceref");
                unionWhereBuilder2.append(" NOT LIKE \"");
                unionWhereBuilder2.append("1:64:");
                unionWhereBuilder2.append("%\" ");
                unionWhereBuilder2.append(" AND e.");
                unionWhereBuilder2.append("serviceref");
                unionWhereBuilder2.append(" NOT LIKE \"");
                unionWhereBuilder2.append("1:832:");
                unionWhereBuilder2.append("%\" ");
                unionWhereBuilder2.append(" AND e.");
                unionWhereBuilder2.append("servicename");
                unionWhereBuilder2.append(" NOT LIKE \"");
                unionWhereBuilder2.append("####");
                unionWhereBuilder2.append("%\" ");
                unionWhereBuilder2.append(" AND e.");
                unionWhereBuilder2.append("servicename");
                unionWhereBuilder2.append(" NOT LIKE \"");
                unionWhereBuilder2.append("====");
                unionWhereBuilder2.append("%\" ");
                unionWhereBuilder2.append(" AND e.");
                unionWhereBuilder2.append("servicename");
                unionWhereBuilder2.append(" NOT LIKE '");
                unionWhereBuilder2.append("----");
                unionWhereBuilder2.append("%' ");
                unionWhere = unionWhereBuilder2.toString();

                if (isEpgQuery) {
                    unionWhere = unionWhere + " AND " + "e.pid = 999";
                } else {
                    unionWhere = unionWhere + " AND (e.pid != 999 OR e.pid IS NULL)";
                }

                StringBuilder sb2 = new StringBuilder();
                sb2.append("SELECT ");
                sb2.append("e._id");
                sb2.append(",");
                sb2.append("e.timestamp");
                sb2.append(",");
                sb2.append("e.title");
                sb2.append(",");
                sb2.append("e.start");
                sb2.append(",");
                sb2.append("e.end");
                sb2.append(",");
                sb2.append("e.duration");
                sb2.append(",");
                sb2.append("e.currenttime");
                sb2.append(",");
                sb2.append("e.description");
                sb2.append(",");
                sb2.append("e.description_extended");
                sb2.append(",");
                sb2.append("e.serviceref");
                sb2.append(",");
                sb2.append("e.servicename");
                sb2.append(",");
                sb2.append("e.eventid");
                sb2.append(",");
                sb2.append("e.bouquet");
                sb2.append(",");
                sb2.append("e.nextevent_title");
                sb2.append(",");
                sb2.append("e.nextevent");
                sb2.append(",");
                sb2.append("e.sortorder");
                sb2.append(",");
                sb2.append("e.movie");
                sb2.append(",");
                sb2.append("e.sr");
                sb2.append(",");
                sb2.append("e.timer");
                sb2.append(",");
                sb2.append("e.pid");
                sb2.append(",");
                sb2.append("e.genre");
                sb2.append(",");
                sb2.append("s.pos");
                sb2.append(" FROM ");
                sb2.append("events");
                sb2.append(" e ");
                sb2.append("INNER");
                sb2.append(" JOIN services s on e.");
                sb2.append("serviceref");
                sb2.append(" = s.");
                sb2.append("serviceref");
                sb2.append(" AND ");
                sb2.append("e.bouquet");
                sb2.append(" = ");
                sb2.append("s.bouquet");
                sb2.append(" ");
                sb2.append(pidClause);
                String baseSelect = sb2.toString();

                StringBuilder queryBuilder = new StringBuilder();
                queryBuilder.append(baseSelect);
                queryBuilder.append(" WHERE ");
                queryBuilder.append(unionWhere);
                queryBuilder.append(" AND ");
                queryBuilder.append("start");
                queryBuilder.append(" <= '");
                // The event must be running now, start <= now and end >= now, compared as
                // storage-format text.
                queryBuilder.append(getTimestampFormat().format(new Date()) + "' AND ");
                queryBuilder.append("end");
                queryBuilder.append(" >= '");
                queryBuilder.append(getTimestampFormat().format(new Date()) + "'");
                String singleQuery = queryBuilder.toString();

                StringBuilder unionQuery = new StringBuilder();
                StringBuilder sb3 = new StringBuilder();
                // The union parts are matched by column position, so all three must list these 22
                // columns in this order.
                sb3.append("SELECT _id,timestamp,title,start,end,duration,currenttime,description,description_extended,serviceref,servicename,eventid,bouquet,nextevent_title,nextevent,sortorder,movie,sr,timer,pid,genre,pos FROM (");
                // Swapping e.pid = 999 for e.pid IS NULL makes the first part select NULL-pid
                // rows; when isEpgQuery is false the text contains no e.pid = 999 and the part
                // stays as it is.
                sb3.append(singleQuery.replace("e.pid = 999", "e.pid IS NULL"));
                sb3.append(" UNION ");
                sb3.append(singleQuery);
                sb3.append(" AND ");
                sb3.append("e.serviceref");
                sb3.append(" NOT IN (");
                StringBuilder repBuilder = new StringBuilder();
                // The subquery is made by textually replacing the exact column list written above
                // with DISTINCT(e.serviceref); editing that list without updating this string and
                // the one below leaves the NOT IN subquery returning many columns.
                repBuilder.append(singleQuery.replace("e.pid = 999", "e.pid IS NULL").replace("e._id,e.timestamp,e.title,e.start,e.end,e.duration,e.currenttime,e.description,e.description_extended,e.serviceref,e.servicename,e.eventid,e.bouquet,e.nextevent_title,e.nextevent,e.sortorder,e.movie,e.sr,e.timer,e.pid,e.genre,s.pos", "DISTINCT(e.serviceref)"));
                sb3.append(repBuilder.toString());
                sb3.append(")");
                unionQuery.append(sb3.toString());
                unionQuery.append(" UNION ");
                // A service with no running event contributes a row in which only _id, serviceref,
                // servicename, bouquet and pos are filled.
                unionQuery.append("SELECT _id,null,null,null,null,null,null,null,null,serviceref,servicename,null,bouquet,null,null,null,null,null,null,null,null,pos FROM ");
                unionQuery.append("services");
                unionQuery.append(" WHERE ");
                unionQuery.append("bouquet");
                unionQuery.append(" = ");
                unionQuery.append("?");
                unionQuery.append(" ");
                unionQuery.append(eventPidClause);
                unionQuery.append(" AND ");
                unionQuery.append("servicename");
                unionQuery.append(" NOT LIKE \"");
                unionQuery.append("####");
                unionQuery.append("%\"");
                unionQuery.append(" AND ");
                unionQuery.append("servicename");
                unionQuery.append(" NOT LIKE \"");
                unionQuery.append("====");
                unionQuery.append("%\"");
                unionQuery.append(" AND ");
                unionQuery.append("servicename");
                unionQuery.append(" NOT LIKE '");
                unionQuery.append("----");
                unionQuery.append("%'");
                unionQuery.append(" AND ");
                unionQuery.append("serviceref");
                unionQuery.append(" NOT LIKE \"");
                unionQuery.append("1:64:");
                unionQuery.append("%\"");
                unionQuery.append(" AND ");
                unionQuery.append("serviceref");
                unionQuery.append(" NOT LIKE \"");
                unionQuery.append("1:832:");
                unionQuery.append("%\"");
                unionQuery.append(" AND ");
                unionQuery.append("serviceref");
                unionQuery.append(" NOT IN (");
                StringBuilder repBuilder2 = new StringBuilder();
                // When isEpgQuery is set this replacement widens the condition to NULL or 999
                // rows, so only services without a running event in either set get a placeholder.
                repBuilder2.append(singleQuery.replace("e.pid = 999", "(e.pid IS NULL OR e.pid = 999)").replace("e._id,e.timestamp,e.title,e.start,e.end,e.duration,e.currenttime,e.description,e.description_extended,e.serviceref,e.servicename,e.eventid,e.bouquet,e.nextevent_title,e.nextevent,e.sortorder,e.movie,e.sr,e.timer,e.pid,e.genre,s.pos", "DISTINCT(e.serviceref)"));
                unionQuery.append(repBuilder2.toString());
                unionQuery.append(")");

                StringBuilder finalSql = new StringBuilder();
                finalSql.append(unionQuery.toString());
                // group by serviceref keeps one row per service where parts overlap, and ORDER BY
                // POS sorts by channel position.
                finalSql.append(") group by serviceref ORDER BY POS ");
                sql = finalSql.toString();
                sqlArgs = new String[]{bouquetArg, bouquetArg, bouquetArg, bouquetArg, bouquetArg};
            } else {
                // Without includeService every event of the bouquet is returned, with no time
                // limit, joined to its service for the pos column and ordered by it.
                StringBuilder mainSqlBuilder = new StringBuilder();
                mainSqlBuilder.append("SELECT ");
                mainSqlBuilder.append("e._id");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.timestamp");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.title");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.start");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.end");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.duration");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.currenttime");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.description");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.description_extended");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.serviceref");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.servicename");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.eventid");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.bouquet");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.nextevent_title");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.nextevent");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.sortorder");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.movie");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.sr");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.timer");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.pid");
                mainSqlBuilder.append(",");
                mainSqlBuilder.append("e.genre");
                mainSqlBuilder.append(", ");
                mainSqlBuilder.append("s.pos");
                mainSqlBuilder.append(" FROM ");
                mainSqlBuilder.append("events");
                mainSqlBuilder.append(" e ");
                mainSqlBuilder.append(" INNER JOIN ");
                mainSqlBuilder.append("services");
                mainSqlBuilder.append(" s ");
                mainSqlBuilder.append("ON s.");
                mainSqlBuilder.append("serviceref");
                mainSqlBuilder.append(" = e.");
                mainSqlBuilder.append("serviceref");
                mainSqlBuilder.append(" AND ");
                mainSqlBuilder.append("s.bouquet");
                mainSqlBuilder.append(" = ");
                mainSqlBuilder.append("e.bouquet");
                mainSqlBuilder.append(" AND s.bouquet = e.bouquet ");
                mainSqlBuilder.append(pidClause);
                mainSqlBuilder.append(" WHERE ");
                mainSqlBuilder.append(where);
                mainSqlBuilder.append(" ORDER BY s.pos");
                String epgSql = mainSqlBuilder.toString();

                sql = epgSql;
                sqlArgs = new String[]{bouquetArg};
            }
            boolean isBusy = EpgController.getOrCreateInstance(this.context).busy;
            SQLiteDatabase db = this.database;
            // Returns null when database is null; the caller closes the cursor.
            cursor = db.rawQuery(sql, sqlArgs);
        }
        return cursor;
    }

    /**
     * Cursor for the overview: for each service of the bouquet, the event running at startDate, or
     * a row titled ***** when there is none. The bouquet is located by position in the
     * controller's freshly loaded bouquet list, and that position is used as bqid. The query runs
     * on view_events_overview; any exception is logged, and the first time, while the fix_db
     * preference is false, the view is dropped and recreated and fix_db set, after which null is
     * returned.
     */
    public final Cursor getOverviewCursor(Date startDate, ServiceBouquet bouquet, boolean excludeSpecial) {
        Cursor c = null;
        try {
            final EpgController controller = EpgController.getOrCreateInstance(this.context);
            // Reloads the bouquets of the active profile so autoUpdate reflects the database
            // before the position is looked up.
            controller.loadBouquets(
                    PreferencesManager.init(this.context).getActiveProfileId(),
                    true, true);
            // Position of the bouquet in the loaded bouquet list, 0 if it is not there
            int i = 0;
            boolean found = false;
            Iterator<ServiceBouquet> iterator = controller.autoUpdate.iterator();
            while (iterator.hasNext()) {
                final ServiceBouquet bq2 = iterator.next();
                if (bouquet != null && bouquet.id != null && bouquet.id.equals(bq2.id)) {
                    found = true;
                    break;
                }
                i++;
            }
            if (!found) {
                String title = bouquet.title4;
                i = 0;
            }
            // startDate is formatted with the same zone as the storage format.
            String timestamp = getTimestampFormatLocal().format(startDate);
            // Matches rows running at the timestamp, start <= t < end, or services without any
            // event (start IS NULL).
            String sq = "bqid=" + i + " AND ((start <= \"" + timestamp + "\" AND end > \""
                    + timestamp + "\") OR start IS NULL)";
            // This method filters by getActiveProfileId, while the timer, autotimer and
            // search-request methods use getOtherProfileId.
            int pid = PreferencesManager.init(this.context).getActiveProfileId();

            String pidFilter;
            String servicePidFilter;
            if (pid == 0) {
                // Both the service profile (pid) and the event profile (pid_events) must match.
                pidFilter = " AND pid IS NULL AND pid_events IS NULL ";
                servicePidFilter = " AND pid IS NULL";
            }
            else {
                pidFilter = " AND pid = " + pid + " AND pid_events = " + pid;
                servicePidFilter = " AND pid = " + pid;
            }
            sq = sq + pidFilter;

            // Drops service references starting with 1:64: or 1:832: from the event part only; the
            // placeholder part below is not filtered that way.
            if (excludeSpecial) {
                sq = sq + " AND serviceref NOT LIKE '1:64:%' " +
                        " AND serviceref NOT LIKE '1:832:%' ";
            }

            String q2 = "view_events_overview.bqid=" + i + " " + pidFilter
                    + " AND ((view_events_overview.start <= \"" + timestamp + "\" AND view_events_overview.end > \""
                    + timestamp + "\") OR view_events_overview.start IS NULL)";

            // Placeholder part: services of the bouquet without a matching view row at the
            // timestamp, with title ***** and null event columns. Its 24 columns line up by
            // position with the columns of view_events_overview.
            String s2 = "SELECT serviceref,pos,servicename,bqid,pid,null as start,null as end,"
                    + "null as duration,null as currenttime,'*****' as title,null as description,"
                    + "null as eventid,servicename,bouquet,null as nextevent_title,null as "
                    + "description_extended,null as nextevent,null as sortorder,_id,serviceref,"
                    + "null as pid_events,null as movie,null as timer,null as genre FROM services"
                    + " WHERE services.bqid = \"" + i + "\" "
                    + servicePidFilter
                    + " AND services.serviceref NOT IN ("
                    + "SELECT view_events_overview.serviceref FROM view_events_overview"
                    + " WHERE " + q2 + ")";

            // The UNION travels inside the selection argument, so the statement database.query
            // builds is a compound select whose second part follows the first after WHERE;
            // grouping by serviceref and the ordering are attached to that built statement.
            String query = sq
                    + " UNION " + s2;
            c = database != null
                    ? database.query("view_events_overview", null, query, null,
                    "serviceref", null, "pos ASC,serviceref DESC")
                    : null;
        } catch (Exception ex) {
            EpgController.logException("Exception in getCursorEPGOverview()", ex);
            // The view is recreated at most once per installation, guarded by the fix_db
            // preference.
            if (database != null && !PreferencesManager.getInstance().getBoolean2("fix_db", false)) {
                database.execSQL("DROP VIEW IF EXISTS view_events_overview");
                // Same view definition as in onCreate.
                database.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");
                PreferencesManager.getInstance().putBoolean("fix_db", true);
            }
        }
        return c;
    }

    /**
     * Cursor over running and upcoming events (end >= now) of one bouquet, matched by its title4,
     * optionally for one service. Without a service, placeholder rows titled ***** are left out.
     * The profile filter spans every non-999 profile when isLegacyBuild or autotimerPending is
     * set, otherwise the active profile. Sorting is by start, by genre then start or by title then
     * start, genre taking precedence. Returns null when database is null.
     */
    public final Cursor getEventsCursor(ServiceEntry svc, ServiceBouquet bq,
                                        boolean sortByTitle, boolean byStartField, boolean inclFilter,
                                        boolean primetimeOnly, boolean sortByGenre) {
        String s = "";
        List<String> selectionArgs = new ArrayList<>();
        // Add bouquet filter
        s = s + "bouquet=? AND ";
        selectionArgs.add(bq.title4);

        // Add service filter if specified
        if (svc != null) {
            s = s + "serviceref" + "=? AND ";
            selectionArgs.add(svc.getReference());
        }
        else {
            s = s + "title !=\"*****\" AND ";
        }

        // Add time filter
        String timeFormat = getTimestampFormat().format(new Date());
        s = s + "end >= \"" + timeFormat + "\"";

        // Add PID filter
        EpgController.getOrCreateInstance(this.context);
        boolean allProfiles = EpgController.isLegacyBuild;
        if (!allProfiles) {
            EpgController.getOrCreateInstance(this.context);
            allProfiles = EpgController.autotimerPending;
        }
        if (allProfiles) {
            s = s + " AND (pid != 999 OR pid IS NULL)";
        }
        else if (PreferencesManager.init(this.context).getActiveProfileId() == 0) {
            s = s + " AND pid IS NULL ";
        }
        else {
            s = s + " AND pid = " + PreferencesManager.init(
                    this.context).getActiveProfileId() + " ";
        }

        // Add prime time filter
        if (primetimeOnly) {
            // The prime-time moment comes from the prime_time preference, stored in milliseconds
            // and read in the controller's time zone; 0 or no value means 20:15.
            long l = PreferencesManager.init(
                    EpgController.getOrCreateInstance(this.context).getContext(false)
            ).getLong2("prime_time", 0L);
            int hours = 20;
            int minutes = 15;
            if (l > 0L) {
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(l);
                calendar.setTimeZone(EpgController.getTimeZone());
                hours = calendar.get(11);
                minutes = calendar.get(12);
            }
            // Keeps events running at that minute of the day. Example: 20:15 gives 1215; an event
            // starting 20:00 with duration 30 gives 1200 <= 1215 and 1230 > 1215, so it is kept.
            // duration is the stored number of minutes.
            int totalMinutes = hours * 60 + minutes;
            s = s + " AND ((strftime('%H',start) * 60) + strftime('%M',start) <= " +
                    totalMinutes +
                    ") AND ((strftime('%H',start) * 60) + strftime('%M',start) + duration > " +
                    totalMinutes + ") ";
        }

        String orderBy = "start";
        if (sortByGenre) {
            orderBy = "genre,start";
        }
        else if (sortByTitle) {
            orderBy = "title,start";
        }

        String groupBy;
        // byStartField groups by title, or by title and both descriptions when inclFilter is set,
        // keeping one row per title or per distinct text; otherwise rows are grouped by start only
        // when isZapOrExtra() is true.
        if (byStartField) {
            groupBy = inclFilter ? "title,description,description_extended" : "title";
        }
        else {
            EpgController.getOrCreateInstance(this.context);
            groupBy = EpgController.isZapOrExtra() ? "start" : null;
        }

        return database != null
                ? database.query("events", null, s,
                selectionArgs.toArray(new String[0]), groupBy, null, orderBy)
                : null;
    }

    /**
     * Cursor over view_events_overview rows whose events overlap the range from startDate to
     * endDate, plus services without events, limited to the services in serviceList. The bouquet
     * becomes a bqid: its position in the controller's reloaded bouquet list, or its id parsed as
     * a number when isZapOrExtra() is true; a null bouquet gives 0. Exceptions are logged and null
     * is returned, as it is when database is null.
     */
    public final Cursor getTimelineCursor(Date startDate, Date endDate,
                                          ServiceBouquet bouquet,
                                          ArrayList serviceList) {
        EpgController.log("DB: getCursorEPGTimeline START "
                + startDate + " - " + endDate, false, false, false);
        try {
            int pid = PreferencesManager.init(this.context).getActiveProfileId();

            int i = 0;
            if (bouquet != null) {
                final EpgController controller = EpgController.getOrCreateInstance(this.context);
                controller.loadBouquets(pid, true, true);

                Iterator<ServiceBouquet> iterator = controller.autoUpdate.iterator();
                while (iterator.hasNext()) {
                    final ServiceBouquet bq2 = iterator.next();
                    if (bouquet.id.equals(bq2.id)) {
                        EpgController.getOrCreateInstance(this.context);
                        if (EpgController.isZapOrExtra()) {
                            i = Integer.parseInt(bouquet.id);
                        }
                        EpgController.log("Bouquet ID: " + i,
                                false, false, false);
                        break;
                    }
                    i++;
                }
            }

            // Sorted by start when any of the dvbPlayerAlt, dvbPlayer and genreLoaded flags is
            // set, otherwise by the view's _id.
            String orderBy = "start";
            EpgController.getOrCreateInstance(this.context);
            if (!EpgController.dvbPlayerAlt
                    && !EpgController.dvbPlayer
                    && !EpgController.genreLoaded) {
                orderBy = "_id";
            }

            // Both bounds use the storage pattern through formatters created without a time-zone
            // argument.
            String startTime = getFullDateTimeFormat().format(startDate);
            if (dateTimeFormat == null) {
                dateTimeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", germanLocale);
            }
            // An event overlaps when it ends at or after the range start and starts at or before
            // the range end; services without events match through start IS NULL.
            String s = "bqid=" + i + " AND ((end >= \"" +
                    startTime +
                    "\" AND start <= \"" +
                    dateTimeFormat.format(endDate) +
                    "\") OR start IS NULL)";

            boolean allProfiles = false;
            if (EpgController.instance != null) {
                EpgController.getInstance();
                allProfiles = EpgController.isLegacyBuild;
            }

            String q;
            // isLegacyBuild widens the event profile filter to everything except 999.
            if (allProfiles) {
                q = "(pid_events IS NULL OR pid_events != 999) AND " + s;
            }
            else if (pid == 0) {
                q = "(pid_events IS NULL) AND " + s;
            }
            else {
                q = "(pid_events = " + pid + ") AND " + s;
            }

            // serviceList must hold Strings; joinQuoted cuts them at FROM BOUQUET and strips
            // double quotes before quoting them.
            q = q + " AND serviceref IN ("
                    + joinQuoted(serviceList) + ")";
            if (database != null) {
                Cursor c = database.query("view_events_overview", null, q, null, null, null,
                        orderBy);
                EpgController.log("DB: getCursorEPGTimeline END", false, false, false);
                return c;
            }
        } catch (Exception ex) {
            EpgController.logException("Exception in getCursorEPGTimeline()", ex);
        }
        return null;
    }

    /**
     * Searches movies by title: titleMatchMode true matches the text anywhere, false only at the
     * beginning; includeDescription adds contains-matches on description and descriptionext. A
     * given event excludes the movie whose file equals event.serviceName. mode picks the order: 1
     * title descending, 2 and 3 time ascending and descending, 6 and 7 service name, anything else
     * title then time. groupByTitle keeps one row per title. Example: News, titleMatchMode false,
     * mode 2 gives (title LIKE "News%") ordered by time ASC. The caller closes the cursor.
     */
    public final Cursor getMoviesSearchCursor(String searchText,
                                              EpgEvent event,
                                              boolean titleMatchMode,
                                              boolean includeDescription,
                                              int mode,
                                              boolean groupByTitle) {
        Cursor c = null;
        if (event != null) {
            event.getTitle();
        }
        String orderBy = mode == 1 ? "title DESC,time"
                : mode == 2 ? "time ASC"
                : mode == 3 ? "time DESC"
                : mode == 6 ? "servicename ASC,time"
                : mode == 7 ? "servicename DESC,time"
                : "title,time";

        // Only double quotes are escaped; a % or _ in the search text acts as a LIKE wildcard.
        searchText = escapeSqlString(searchText);
        StringBuilder sb = new StringBuilder();
        String a = "title LIKE \"%" + searchText + "%\"";
        if (!titleMatchMode) {
            a = "title LIKE \"" + searchText + "%\"";
        }

        sb.append("(").append(a);
        if (includeDescription) {
            sb.append(" OR ")
                    .append("description")
                    .append(" LIKE \"%")
                    .append(searchText)
                    .append("%\" OR ")
                    .append("descriptionext")
                    .append(" LIKE \"%")
                    .append(searchText)
                    .append("%\" ");
        }

        if (event != null) {
            sb.append(") AND file != \"")
                    .append(escapeSqlString(event.serviceName))
                    .append("\"");
        }
        else {
            sb.append(")");
        }

        String groupBy = groupByTitle ? "title" : null;
        c = database.query("movies", null, sb.toString(), null,
                groupBy, null, orderBy);

        return c;
    }

    /**
     * All movies in one location for the active profile, title ascending; a null location means
     * every location that is not disabled.
     */
    public final Cursor queryMoviesForLocation(String location) {
        return queryMovies(location, 0, null,
                PreferencesManager.init(this.context).getActiveProfileId(),
                false, null);
    }

    /**
     * Replaces the locations table with the given settings in one transaction. The delete has no
     * where clause, so rows of every profile are removed, while the new rows carry only profileId
     * (NULL for 0). _id is the list index from 0, and each key gets a trailing / appended on the
     * Setting object itself, so the caller's objects are changed.
     */
    public final void replaceLocations(int profileId, List locations) {
        database.beginTransactionNonExclusive();
        database.delete("locations", null, null);
        ArrayList values = new ArrayList();
        int index = 0;

        for (Object obj : locations) {
            final Setting setting = (Setting) obj;
            ContentValues cv = new ContentValues();
            cv.put("_id", index);
            
            if (setting.key != null && !setting.key.endsWith("/")) {
                setting.key += "/";
            }
            
            cv.put("title", setting.key);
            cv.put("name", "");
            cv.put("enabled", setting.enabled);
            
            if (profileId != 0) {
                cv.put("pid", profileId);
            }
            values.add(cv);
            index++;
        }

        for (Object obj : values) {
            final ContentValues cv = (ContentValues) obj;
            database.insert("locations", null, cv);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Builds a raw SELECT on movies for one profile (pid2). sort 0 to 11 selects the order: title,
     * time, size, servicename, length or seenpercent, each ascending then descending. A location
     * limits rows to that exact location; null keeps rows with no location or with one not
     * disabled in the locations table. filterTag matches a space-separated tags value.
     * forceGroupBy either lists one grouptitle (groupFilter) or returns one row per grouptitle
     * with its count and summed size. The caller closes the cursor.
     */
    public final Cursor queryMovies(String location, int sort,
                                 String filterTag, int profileId,
                                 boolean forceGroupBy, String groupFilter) {
        String s = "";
        String whereClause = null;
        if (location == null) {
            EpgController.log("CURSOR Movies ALL", false, false, false);
        }
        else {
            EpgController.log("CURSOR Movies: " + location, false, false, false);
        }

        String orderBy = "";
        if (sort == 0) {
            orderBy = "title ASC, description";
        }
        else if (sort == 1) {
            orderBy = "title DESC, description";
        }
        else if (sort == 2) {
            orderBy = "time ASC";
        }
        else if (sort == 3) {
            orderBy = "time DESC";
        }
        else if (sort == 4) {
            orderBy = "size ASC";
        }
        else if (sort == 5) {
            orderBy = "size DESC";
        }
        else if (sort == 6) {
            orderBy = "servicename ASC";
        }
        else if (sort == 7) {
            orderBy = "servicename DESC";
        }
        else if (sort == 8) {
            orderBy = "length ASC";
        }
        else if (sort == 9) {
            orderBy = "length DESC";
        }
        else if (sort == 10) {
            orderBy = "seenpercent ASC";
        }
        else if (sort == 11) {
            orderBy = "seenpercent DESC";
        }

        String filter = "";
        if (profileId != 0) {
            filter = "pid2 = " + profileId;
        }
        else {
            filter = "pid2 IS NULL";
        }

        if (location != null) {
            whereClause = filter + " AND location = \"" + escapeSqlString(location) + "\"";
        }
        else {
            filter = filter + " AND (";
            filter = filter + "location";
            filter = filter + " IS NULL OR ";
            filter = filter + "location";
            filter = filter
                    + " NOT IN (SELECT title FROM locations WHERE enabled = 0)) ";
            whereClause = filter;
        }

        if (filterTag != null && filterTag.length() > 0) {
            // The tag may be the whole value, the first word, the last word or a word in between.
            // Example: Crime matches Crime, Crime Drama, Drama Crime and Old Crime Drama, but not
            // Crimes.
            whereClause = whereClause + " AND " + "(tags = \"" + escapeSqlString(filterTag) +
                    "\" OR " + "tags" + " LIKE \"" + escapeSqlString(filterTag) +
                    " %\" OR " + "tags" + " LIKE \"% " + escapeSqlString(filterTag) +
                    "\" OR " + "tags" + " LIKE \"% " + escapeSqlString(filterTag) + " %\")";
        }

        if (forceGroupBy) {
            if (groupFilter != null) {
                // Single quotes in groupFilter are doubled here because this literal uses '...';
                // escapeSqlString additionally doubles double quotes.
                s = "SELECT movies.*, 1 as groupCount FROM movies WHERE " +
                        whereClause + " AND " + "grouptitle" + " = '" +
                        escapeSqlString(groupFilter.replace("'", "''")) +
                        "' ORDER BY " + orderBy;
            }
            else {
                // SUM(size) AS size makes the returned size column the total of the group.
                s = "SELECT movies.*, COUNT(grouptitle) as groupCount, SUM(size) as size FROM movies WHERE " +
                        whereClause + " GROUP BY " + "grouptitle" + " ORDER BY " + orderBy;
            }
        }
        else {
            s = "SELECT * FROM movies WHERE " + whereClause + " ORDER BY " + orderBy;
        }
        return database.rawQuery(s, null);
    }

    /**
     * Reads the services of a bouquet, identified by bqid equal to bouquet.sortOrder (the bouquet
     * row's _id), sorted by localPosField. forceExclude true skips the profile filter and returns
     * the bouquet's services of all profiles. Rows without a serviceref are dropped. Marks the
     * bouquet as loaded and closes the cursor on both paths.
     */
    public final ArrayList getServices(
            int profileId, boolean forceExclude,
            String localPosField, ServiceBouquet bouquet) {
        String title = bouquet.title4;
        String cts2 = "bqid = " + bouquet.sortOrder;

        if (!forceExclude) {
            if (profileId != 0) {
                cts2 = cts2 + " AND pid = " + profileId;
            }
            else {
                cts2 = cts2 + " AND " + "pid" + " IS NULL";
            }
        }

        Cursor c = database.query("services", null, cts2,
                null, null, null, localPosField);
        ArrayList services;
        try {
            c.moveToFirst();
            services = new ArrayList();
            while (!c.isAfterLast()) {
                final ServiceEntry service = new ServiceEntry();
                service.setName(
                        c.getString(c.getColumnIndex("servicename")));
                service.setReference(
                        c.getString(c.getColumnIndex("serviceref")));
                service.url
                        = c.getString(c.getColumnIndex("epgurl"));
                service.provider
                        = c.getString(c.getColumnIndex("piconurl"));
                service.serviceId
                        = c.getInt(c.getColumnIndex("pos"));
                service.parentRef
                        = c.getString(c.getColumnIndex("svcid"));
                String str2
                        = c.getString(c.getColumnIndex("altserviceref"));
                // saveBouquetsAndServices stores altserviceref with double quotes turned into
                // single quotes; this turns them back.
                service.sourceRef
                        = str2 != null ? str2.replace("'", "\"") : str2;
                if (service.getReference() != null) {
                    services.add(service);
                }
                c.moveToNext();
            }
            services.size();
            bouquet.loaded = true;
        } catch (Throwable e) {
            if (c != null) {
                c.close();
            }
            throw e;
        }
        c.close();
        return services;
    }

    /**
     * Cursor over provider rows, or with e3ChannelLookup over provider_services, filtered by
     * profile, radio flag and a title starting with namePrefix. For provider_services,
     * radioService selects the services of the provider with that id, and null selects services
     * that have no provider. Both are ordered by _id; the caller closes the cursor.
     */
    public final Cursor getProviderServicesCursor(
            boolean e3ChannelLookup,
            boolean useRadioFilter,
            int profileId, String namePrefix, ServiceEntry radioService) {
        Cursor cursor = null;
        String str2 = "";
        if (profileId != 0) {
            str2 = "pid = " + profileId;
        }
        else {
            str2 = "pid IS NULL";
        }

        str2 = str2 + " AND radio = " +
                (useRadioFilter ? 1 : 0) + " AND title LIKE \"" +
                escapeSqlString(namePrefix) +
                "%\"";

        if (e3ChannelLookup) {
            if (radioService != null) {
                str2 = str2 + " AND prov_id = " + radioService.id;
            }
            else {
                str2 = str2 + " AND prov_id IS NULL ";
            }
            cursor = database.query("provider_services", null, str2,
                    null, null, null, "_id");
        }
        else {
            cursor = database.query("provider", null, str2,
                    null, null, null, "_id");
        }
        return cursor;
    }

    /**
     * Moves a bouquet to targetPos in the profile's bouquet order and rewrites all of that
     * profile's bouquet rows. The list is read in pos order with bouquetToMove substituted for the
     * row with the same id; the entry at bouquetToMove.count, its old position, is taken out, the
     * bouquet is inserted at targetPos and pos is renumbered from 0. Example: A, B, C with C at
     * position 2 moved to 0 gives C, A, B at positions 0, 1, 2.
     */
    public final void moveBouquet(ServiceBouquet bouquetToMove,
                                  int targetPos, int profileId) {
        ArrayList bouquets = new ArrayList();
        Cursor c = queryBouquets(profileId);
        try {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                final ServiceBouquet bq = new ServiceBouquet(
                        EpgController.getOrCreateInstance(this.context)
                                .getMaxServices());
                bq.sortOrder = c.getInt(c.getColumnIndex("_id"));
                bq.id
                        = c.getString(c.getColumnIndex("bouquetid"));
                bq.count = c.getInt(c.getColumnIndex("pos"));
                bq.setTitle(
                        c.getString(c.getColumnIndex("title")));
                if (!bq.id.equals(bouquetToMove.id)) {
                    bouquets.add(bq);
                }
                else {
                    bouquets.add(bouquetToMove);
                }
                c.moveToNext();
            }
        } finally {
            c.close();
        }
        bouquets.remove(bouquetToMove.count);
        bouquets.add(targetPos, bouquetToMove);

        int pos = 0;
        Iterator iterator = bouquets.iterator();
        while (iterator.hasNext()) {
            ServiceBouquet bq = (ServiceBouquet) iterator.next();
            bq.count = pos++;
        }

        // With no bouquets nothing is deleted or written.
        if (bouquets.size() <= 0) return;

        database.beginTransactionNonExclusive();
        String c2 = "pid IS NULL";
        if (profileId != 0) {
            c2 = "pid = " + profileId;
        }
        // The profile's rows are deleted and reinserted within one transaction.
        database.delete("bouquets", c2, null);

        ArrayList contentValuesList = new ArrayList();
        ArrayList seenIds = new ArrayList();

        for (Object arrItem : bouquets) {
            ServiceBouquet bq = (ServiceBouquet) arrItem;
            // A bouquet whose _id (sortOrder) was already written is logged and skipped, so _id
            // stays unique among the new rows.
            if (seenIds.contains(bq.sortOrder)) {
                EpgController.log(
                        "Ignoring duplicate bouquet id: " + bq.sortOrder,
                        false, false, false);
                continue;
            }
            ContentValues cv = new ContentValues();
            seenIds.add(bq.sortOrder);
            cv.put("_id", bq.sortOrder);
            cv.put("pos", bq.count);
            cv.put("bouquetid", bq.id);
            cv.put("title", bq.title4);
            if (profileId != 0) {
                cv.put("pid", profileId);
            }
            contentValuesList.add(cv);
        }

        for (Object cvItem : contentValuesList) {
            database.insert("bouquets", null, (ContentValues) cvItem);
        }

        database.setTransactionSuccessful();
        database.endTransaction();
    }

	/**
	 * Moves a service to the given position within its bouquet and rewrites all services
	 * of the bouquet with consecutive positions.
	 */
	public final void reorderServices(int selectedServicePosition, int profileId, ServiceBouquet bouquet, ServiceEntry entry)  {
		ArrayList<ServiceEntry> services = new ArrayList<>();

		// Services are read by bqid equal to bouquet.sortOrder for the profile, in pos order.
		Cursor serviceCur = queryServices(bouquet.sortOrder, profileId);
		try {
			serviceCur.moveToFirst();
			while (!serviceCur.isAfterLast()) {
				ServiceEntry svc = new ServiceEntry();
				svc.setName(serviceCur.getString(serviceCur.getColumnIndex("servicename")));
				svc.serviceId = serviceCur.getInt(serviceCur.getColumnIndex("pos"));
				svc.serviceType = serviceCur.getInt(serviceCur.getColumnIndex("bqid"));
				svc.streamUrl = serviceCur.getString(serviceCur.getColumnIndex("bouquet"));
				svc.setReference(serviceCur.getString(serviceCur.getColumnIndex("serviceref")));
				svc.sourceRef = serviceCur.getString(serviceCur.getColumnIndex("altserviceref"));
				// The stored row of the moved service is replaced by the entry object itself, with
				// its bouquet text set to the bouquet title and its name set from entry.title.
				if (entry.getReference().equals(svc.getReference())) {
					entry.streamUrl = bouquet.title4;
					entry.setName(entry.title);
					services.add(entry);
				} else {
					services.add(svc);
				}
				serviceCur.moveToNext();
			}
		} finally {
			serviceCur.close();
		}

		// entry.serviceId is taken as its current index before the move; it is then inserted at
		// selectedServicePosition and all positions are renumbered from 0.
		services.remove(entry.serviceId);
		services.add(selectedServicePosition, entry);

		int count = 0;
		for (ServiceEntry service : services) {
			service.serviceId = count;
			count++;
		}

		int bqid = bouquet.sortOrder;
		if (services.size() > 0) {
			database.beginTransactionNonExclusive();

			String query = profileId != 0 ? "pid = " + profileId : "pid IS NULL";
			query += " AND bqid = " + bqid;
			// Only bqid, pos, altserviceref, servicename, bouquet, serviceref and pid are written
			// back, so other columns of the deleted rows such as epgurl, piconurl and svcid are
			// not carried over.
			database.delete("services", query, null);

			ArrayList<ContentValues> svcValues = new ArrayList<>();
			for (ServiceEntry entry2 : services) {
				ContentValues svcVals = new ContentValues();
				svcVals.put("bqid", bqid);
				svcVals.put("pos", entry2.serviceId);
				svcVals.put("altserviceref", entry2.sourceRef);
				svcVals.put("servicename", entry2.serviceName2);
				svcVals.put("bouquet", entry2.streamUrl);
				svcVals.put("serviceref", entry2.getReference());
				if (profileId != 0) {
					svcVals.put("pid", profileId);
				}
				svcValues.add(svcVals);
			}

			for (ContentValues values : svcValues) {
				database.insert("services", null, values);
			}

			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

    /**
     * Selects the saved search requests of the current profile.
     */
    public final Cursor getSearchRequests() {
        // Profile from getOtherProfileId, with 0 mapped to a NULL pid.
        String pidClause = PreferencesManager.init(context).getOtherProfileId() != 0 ?
                "pid = " + PreferencesManager.init(context).getOtherProfileId() :
                "pid IS NULL";
        return database.query("searchrequests", null, pidClause, null, null, null, "title");
    }

    /**
	 * Removes a service from a bouquet.
	 */
	public final void deleteService(int bqid, int profileId, String serviceref) {
		String selection = profileId != 0 ?
				("pid = " + profileId) : "pid IS NULL";
		// The reference is escaped for its double-quoted literal; only exact matches within this
		// bqid and profile are removed.
		selection += " AND bqid = " + bqid + " AND serviceref = \"" + escapeSqlString(serviceref) + "\"";

		database.beginTransactionNonExclusive();
		database.delete("services", selection, null);
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/*
     * Timers
     */
	public final Cursor getTimers(int sort) {
		String sortOrder = "start";

		switch (sort) {
			case 1:
				sortOrder = "start DESC";
				break;
			case 2:
				sortOrder = "title";
				break;
			case 3:
				sortOrder = "title DESC";
				break;
			case 4:
				sortOrder = "servicename,title";
				break;
			case 5:
				sortOrder = "servicename DESC,title";
				break;
			default:
				sortOrder = "start";
				break;
		}

		String updateSql = "disabled = 0 " + " AND end > \"" + EpgDatabaseHelper.getTimestampFormat().format(new Date()) + "\"";
		if (EpgController.getOrCreateInstance(context).autotimerPending) updateSql = "state = 2";
		if (EpgController.getOrCreateInstance(context).dvbPlayerAlt || EpgController.getOrCreateInstance(context).genreLoaded) updateSql += " AND state >= 0";
		
		String pidClause = PreferencesManager.init(context).getOtherProfileId() != 0 ?
				("pid = " + PreferencesManager.init(context).getOtherProfileId()) : "pid IS NULL";
		Cursor timers = database.query("timer", null, updateSql + " AND " + pidClause, null, null, null, sortOrder);

		timers.getCount();

		return timers;
	}

    /**
     * Renames a bouquet with given reference to given name
     */
    public final void renameBouquet(int profileId, String bouquetRef, String name) {
        // bouquetid is compared as a double-quoted literal, so the reference is escaped first;
        // only the given profile's bouquet is renamed.
        bouquetRef = escapeSqlString(bouquetRef);
        String selection = profileId != 0 ?
                ("pid = " + profileId) : "pid IS NULL";
        selection += " AND bouquetid = \"" + bouquetRef + "\"";

        ContentValues values = new ContentValues();
        values.put("title", name);

        database.beginTransactionNonExclusive();
        database.update("bouquets", values, selection, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Finds enabled timers of the current profile that overlap the given timer: ones enclosing it,
     * starting inside it or ending inside it. The timer itself is excluded by requiring a
     * different serviceref or a different start. timer.start and timer.end must be set. Example:
     * for 20:00–21:00, a timer 20:30–22:00 starts inside and conflicts, and one ending exactly at
     * 20:00 also counts because the bounds are inclusive.
     */
    public final Cursor getConflictingTimers(EpgEvent timer) {
        String start = getTimestampFormat().format(timer.start);
        String end = getTimestampFormat().format(timer.end);
        String ref = timer.getReference();

        StringBuilder sb = new StringBuilder();
        sb.append("disabled = 0 AND (");
        sb.append("(start <= \"" + start + "\" AND end >= \"" + end +"\") OR ");
        sb.append("(start >= \"" + start + "\" AND start <= \"" + end +"\") OR ");
        sb.append("(end >= \"" + start + "\" AND end <= \"" + end +"\"))");
        sb.append(" AND (serviceref != \"" + escapeSqlString(ref) + "\"" + " OR start != \"" + start +"\")");
        String updateSql = sb.toString();
        String pidClause = PreferencesManager.init(context).getOtherProfileId() != 0 ?
                ("pid = " + PreferencesManager.init(context).getOtherProfileId()) : "pid IS NULL";
        updateSql += " AND " + pidClause;

        return database.query("timer", null, updateSql, null, null, null, "start");
    }

    /**
     * Renames a service with given sourceRef
     */
    public final void renameService (int bqid, String sourceRef, String newName, int profileId) {
        // The reference is escaped for its double-quoted literal; the rename is limited to this
        // bqid and profile.
        sourceRef = escapeSqlString(sourceRef);

        String selection = profileId != 0 ?
                ("pid = " + profileId) : "pid IS NULL";
        selection += " AND bqid = " + bqid + " AND serviceref = \"" + sourceRef + "\"";

        ContentValues values = new ContentValues();
        values.put("servicename", newName);

        database.beginTransactionNonExclusive();
        database.update("services", values, selection, null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Searches enabled timers that have not ended. A pattern starting with Autotimer: selects
     * timers whose autotimer column equals the rest of the pattern. Otherwise the title must
     * contain the pattern (all true) or start with it, and using_desc also accepts matches in
     * either description. sort 1 to 5 as in getTimers but with start as tie breaker; groupByTitle
     * keeps one row per title. No profile filter is applied.
     */
    public final Cursor queryTimersByPattern(int sort, String pattern, boolean all, boolean using_desc, boolean groupByTitle) {
        String updateSql = "";
        // escapeSqlString turns null into an empty string, so the null check below always passes
        // and a null pattern matches every title.
        pattern = escapeSqlString(pattern);
        String joined;
        if (pattern != null && pattern.startsWith("Autotimer:")) {
            updateSql = "disabled = 0 " + " AND end > \"" + EpgDatabaseHelper.getTimestampFormat().format(new Date()) + "\" ";
            updateSql += " AND autotimer=\"" + pattern.replace("Autotimer:", "") + "\" ";
        } else {
            joined = " LIKE \"%" + pattern + "%\"";
            if (!all) joined =  " LIKE \"" + pattern + "%\"";
            updateSql = "disabled = 0 " + " AND end > \"" + EpgDatabaseHelper.getTimestampFormat().format(new Date()) + "\" ";
            updateSql += " AND (title" + joined + " ";
            if (using_desc) {
                updateSql += " OR description LIKE \"%" + pattern + "%\"";
                updateSql += " OR description_extended LIKE \"%" + pattern + "%\" ";
            }
            updateSql += ")";
        }

        String sortOrder = "start";

        switch (sort) {
            case 1:
                sortOrder = "start DESC";
                break;
            case 2:
                sortOrder = "title,start";
                break;
            case 3:
                sortOrder = "title DESC,start";
                break;
            case 4:
                sortOrder = "servicename,start";
                break;
            case 5:
                sortOrder = "servicename DESC,start";
                break;
            default:
                sortOrder = "start";
                break;
        }

       String groupBy = null;
       if (groupByTitle) groupBy = "title";
       Cursor timers;

        timers = database.query("timer", null, updateSql, null, groupBy, null, sortOrder);

        return timers;
    }

    /*
     * AUTOTIMERS
     */

    public final void saveAutotimers(int profileId, ArrayList<SearchCriteria> criteria) {
        // Start a transaction
        database.beginTransactionNonExclusive();

        // Remove all saved autotimer search criteria
        database.delete("autotimer", null, null);

        // Create SQL INSERT statement
        ArrayList<ContentValues> autoTimers = new ArrayList<>();
        // Rows are prepared first and then inserted in the same transaction; the delete above has
        // no where clause, so autotimers of every profile are removed while only profileId is
        // written.
        for (SearchCriteria s : criteria) {
            ContentValues values = new ContentValues();
            putAutoTimerValues(s, values, profileId);
            autoTimers.add(values);
        }

        // Insert all autotimers to database
        for (ContentValues values : autoTimers) {
            database.insert("autotimer", null, values);
        }

        // Successful (Commit changes)
        database.setTransactionSuccessful();

        // End transaction
        database.endTransaction();

        // Link flags are recomputed after the commit so they see the new autotimer titles.
        updateAutotimerLinks();
    }

    /*
     * Locations
     */
    public final void setLocationsEnabled(ArrayList<String> paths, boolean enabled) {
        StringBuilder where = new StringBuilder();
        String sql;
        if (paths.size() > 0) {
            for (String path : paths) {
                if (path != null && !path.endsWith("/")) path += "/";
                if (where.length() == 0) {
                    where = new StringBuilder("\"" + escapeSqlString(path) + "\"");
                } else {
                    where.append(",");
                    where.append("\"");
                    where.append(escapeSqlString(path));
                    where.append("\"");
                }
            }
            sql = "title IN (" + where + ")";
            ContentValues values = new ContentValues();
            if (enabled) {
                values.put("enabled", 1);
            } else {
                values.put("enabled", 0);
            }
            database.beginTransactionNonExclusive();
            database.update("locations", values, sql, null);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Writes bouquets and their services for a profile: titles are made unique ignoring case, old
     * rows are deleted, then rows are built and inserted through bulkInsert. deleteBouquets true
     * limits the delete to the given bouquet ids and numbers new _id values after the current
     * maximum; false deletes all of the profile's bouquets and services. Deletion and insertion
     * run in separate transactions, so a failure between them leaves the old rows gone.
     * deleteServices only decides whether progress tasks run. Synchronized, so two saves do not
     * interleave.
     */
    public final synchronized void saveBouquetsAndServices(int profileId, List<ServiceBouquet> bouquets, boolean deleteBouquets, boolean deleteServices) {

    	// Make bouquet titles unique (case insensitive) by appending a counter
    	ArrayList<String> distinctTitles = new ArrayList<>();
    	for (ServiceBouquet b : bouquets) {
    		// Bouquets whose services were not loaded are loaded first so their services are
    		// written too.
    		if (!b.loaded) b.loadServices();
    		String title = b.title4;
    		// A title already used, ignoring case, gets (2), (3) and so on built from its original
    		// title. Example: TV, tv, TV become TV, tv (2), TV (3). The new title is set on the
    		// bouquet object.
    		if (distinctTitles.contains(title.toUpperCase())) {
    			int i = 2;
    			while (distinctTitles.contains(title.toUpperCase())) {
    				title = b.title4 + " ("+i+")";
    				i++;
    			}
    			b.setTitle(title);
    		}
    		distinctTitles.add(b.title4.toUpperCase());
    	}

        if (bouquets.size() > 0) {
        	boolean usesEnigma2BouquetRefForID = EpgController.getOrCreateInstance(context).isZapOrExtra();
            EpgController.log("saveBouquetsAndServicesToDatabase", false, false, false);

            // Start database transaction
            database.beginTransactionNonExclusive();
            try {
            	
            	String bouquetWhere = profileId != 0 ?  "pid = " + profileId : "pid IS NULL";
            	String servicesWhere = bouquetWhere;
            	
            	if (deleteBouquets) {
	            	ArrayList<Integer> bouquetIds = new ArrayList<>();
	                for (ServiceBouquet bouquet : bouquets) {
	                	// Bouquet ids must be numeric here, since Integer.valueOf throws
	                	// otherwise; each id is listed once.
	                	if (!bouquetIds.contains(Integer.valueOf(bouquet.id))) {
	                		bouquetIds.add(Integer.valueOf(bouquet.id));
	                	}
	                }
	                
	                // bouquetid is a text column and is matched with quoted values, bqid is an
	                // integer column and is matched with bare ones.
	                bouquetWhere += " AND bouquetid IN(" + joinInts(bouquetIds, true) + ")";
	                servicesWhere += " AND bqid IN(" + joinInts(bouquetIds, false) + ")";
	                EpgController.log("saveBouquetsAndServicesToDatabase deleting bqs: "+joinInts(bouquetIds, false), false, false, false);
            	}

                final int deletedBouquetCount = database.delete("bouquets", bouquetWhere, null);
                int deletedServicesCount = database.delete("services", servicesWhere, null);
                
                EpgController.log("saveBouquetsAndServicesToDatabase deleted bqs "+deletedBouquetCount+" / svcs "+deletedServicesCount+" SQL: "+bouquetWhere, false, false, false);

            } catch (Exception e) {
                // A failed delete is logged and the transaction is still committed in finally.
                EpgController.logException("Exception saveBouquetsAndServicesToDatabase", e);

            } finally {
                // Successful (Commit changes)
                database.setTransactionSuccessful();

                // End transaction
                database.endTransaction();
            }

            // Loop through bouquets and services
            ArrayList<ContentValues> bouquetsToBeAdded = new ArrayList<>();
            ArrayList<ContentValues> servicesToBeAdded = new ArrayList<>();

            int newBouquetID = 0;
            if (deleteBouquets) {
                // New _id values continue after the highest _id in the whole bouquets table;
                // without deleteBouquets they start at 0.
                newBouquetID = getMaxId("_id", "bouquets") + 1;
            }

            int batchIfCount = 0;
            int batchCount = 0;
            for (ServiceBouquet bouquet : bouquets) {
                // Create SQL INSERT statement
                ContentValues values = new ContentValues();
                int mainId = newBouquetID;
                // When isZapOrExtra() is true the numeric bouquet id is used as _id and as the
                // services' bqid, otherwise the running number is.
                if (usesEnigma2BouquetRefForID && bouquet.id != null) mainId = Integer.parseInt(bouquet.id);
                values.put("_id", mainId);
                values.put("pos", bouquet.count);
                values.put("bouquetid", bouquet.id);
                values.put("title", bouquet.title4);
                
                if (profileId != 0) 
                	values.put("pid", profileId);

				bouquetsToBeAdded.add(values);

            	newBouquetID++;

                int servicePosition = 0;

                for (ServiceEntry service : (ArrayList<ServiceEntry>) bouquet.getServices()) {
                    // Service references starting with 1:832: are not stored; the check reads
                    // serviceRef while the stored value comes from getReference().
                    if (service.serviceRef != null && service.serviceRef.startsWith("1:832:")) {
                        continue;
                    }
                    // Filter out entries without proper titles
                    if (service.serviceName2 == null || service.serviceName2.equals("<n/a>") ||
                            service.serviceName2.equals("-") || service.serviceName2.equals("{name-not-set}") ||
                            service.serviceName2.trim().length() == 0) {

                        continue;
                    }

                    // Create SQL INSERT statement
                    values = new ContentValues();
                    values.put("pos", servicePosition);
                    if (usesEnigma2BouquetRefForID) {
                    	values.put("bqid", Integer.parseInt(bouquet.id));	
                    } else {
                    	values.put("bqid", mainId);
                    }
                    
                    if (profileId != 0) 
                    	values.put("pid", profileId);

                    values.put("bouquet", bouquet.title4);
                    values.put("servicename", service.serviceName2);
                    values.put("serviceref", service.getReference());
                    if (service.sourceRef != null) {
                        // Double quotes are stored as single quotes; getServices turns them back.
                        values.put("altserviceref", service.sourceRef.replace("\"", "'"));
                    } else {
                        values.put("altserviceref", (String) null);
                    }

                    values.put("epgurl", service.url);
                    values.put("svcid", service.parentRef);
                    values.put("piconurl", service.provider);

                    servicesToBeAdded.add(values);

                    // Entries that EpgEvent.isSpecialEntry recognises do not advance the position,
                    // so they share it with the next regular service.
                    if (!EpgEvent.isSpecialEntry(service.getReference(), service.serviceName2)) servicePosition++;
                    batchCount++;
                    batchIfCount++;
                    // Insert services in batches of 100
                    if (batchIfCount >= 100) {
                        batchIfCount = 0;
                        if (deleteServices)     
                        	EpgController.getOrCreateInstance(context).runTask(100, "PROGRESS_SAVE_SERVICES");
                        // Each full batch of 100 services is written in its own bulkInsert
                        // transaction. Example: 250 services are written as 100 and 100 here and
                        // the last 50 after the loop.
                        bulkInsert("services", servicesToBeAdded);
                        EpgController.log("saveBouquetsAndServicesToDatabase finished svcs "+servicesToBeAdded.size(), false, false, false);
                        servicesToBeAdded.clear();
                    }
                }
            }

            // All bouquet rows are inserted only after the services.
            bulkInsert("bouquets", bouquetsToBeAdded);
            bulkInsert("services", servicesToBeAdded);
            EpgController.log("saveBouquetsAndServicesToDatabase finished bqs "+bouquetsToBeAdded.size()+" svcs "+batchCount, false, false, false);
        }

    }

    /**
     * Moves a movie to the given location
     */
    public final String moveMovieFile(String recordingPath, String newPath) {
		database.beginTransactionNonExclusive();
		ContentValues values = new ContentValues();
    
        // The new file path is newPath with a trailing / plus the last segment of the old path.
        // Example: /media/a/x.ts moved to /media/b gives /media/b/x.ts, which is also returned.
        // Only the movies row changes, with pid reset to 0.
        String fileName = recordingPath.substring(recordingPath.lastIndexOf("/") + 1);
        if (!newPath.endsWith("/")) newPath += "/";
        values.put("file", newPath + fileName);
        values.put("location", newPath);
        values.put("pid", 0);

        String where = "file = " + "\"" + escapeSqlString(recordingPath) + "\"";
        database.update("movies", values, where, null);

        database.setTransactionSuccessful();
        database.endTransaction();
        
        return newPath + fileName;
    }

	/**
	 * Stores a cover image as PNG in movies.cover for rows whose servicereffile equals the cleaned
	 * reference; a null bitmap clears the column. With the check_use_cover_hq preference the bytes
	 * are also inserted as a new cover row, one per call. The bitmap is recycled afterwards, so
	 * the caller must not draw it again. Uses an exclusive transaction, unlike most writers here.
	 */
	public final void saveCover(String eventRef, Bitmap cover) {
		database.beginTransaction();

		ContentValues values = new ContentValues();
		byte[] coverData = null;
		if (cover != null) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 does not change the output.
			cover.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
			coverData = byteArrayOutputStream.toByteArray();
		}
		values.put("cover", coverData);

        String whereClause = "servicereffile = \"" + sanitizeBouquetName(eventRef) + "\"";
		database.update("movies", values, whereClause, null);

        if (PreferencesManager.getInstance().getBoolean2("check_use_cover_hq", false)) {
            values = new ContentValues();
            values.put("serviceref", sanitizeBouquetName(eventRef));
            values.put("coverhq", coverData);
            database.insert("cover", null, values);
        }
		database.setTransactionSuccessful();
		database.endTransaction();

        if ( (cover != null) && (!cover.isRecycled()) ) cover.recycle();
	}

	/**
	 * Replaces the stored player defaults of one service: the old row is deleted, then a new one
	 * is inserted unless every value is at its default (aspect 0 or -1, audio, subtitle, hw and
	 * delay -1, player null). The early return still passes through finally, so saving all
	 * defaults commits the delete and leaves the service without a row.
	 */
	public final void saveDefaultService(DefaultService def) {
		database.beginTransactionNonExclusive();
		try {
			String whereClause = "serviceref = \"" + EpgDatabaseHelper.sanitizeBouquetName(def.serviceRef) + "\"";
			database.delete("default_services", whereClause, null);
			if ((def.aspect == 0 || def.aspect == -1) && def.audioTrack == -1 && def.subtitleTrack == -1 && def.player == null && def.hw == -1 && def.delay == -1)
                // nothing to add to database, job done
                return;
			ContentValues values = new ContentValues();
			values.put("serviceref", def.serviceRef);
			values.put("aspect", def.aspect);
			values.put("audio", def.audioTrack);
			values.put("subtitle", def.subtitleTrack);
			values.put("player", def.player);
            values.put("hw", def.hw);
            values.put("delay", def.delay);

            database.insert("default_services", null, values);
		} finally {
			database.setTransactionSuccessful();
			database.endTransaction();
		}
    }

	/**
	 * Inserts one download row built by downloadToContentValues, which also sets a null count on
	 * the holder to 0; the new row id is only logged.
	 */
	public final void addDownload(CounterHolder download) {
		ContentValues values = downloadToContentValues(download);
		database.beginTransactionNonExclusive();
        long rowId = database.insert("downloads", null, values);
		database.setTransactionSuccessful();
		database.endTransaction();
        EpgController.log("Added download to database "+rowId, false, false, false);
	}

    /**
     * Returns the position of the first radio bouquet, or -1 if there is none.
     */
    public final int findBouquetPosition(int profileId) {
        int position = -1;

        Cursor bouquets = queryBouquets(profileId);
        try {
            // The loop stops at the first bouquet flagged as radio and returns its pos; the cursor
            // is closed in finally.
            for (bouquets.moveToFirst(); !bouquets.isAfterLast(); bouquets.moveToNext()) {
                ServiceBouquet bouquet = new ServiceBouquet(EpgController.getOrCreateInstance(context).getMaxServices());

                bouquet.count = bouquets.getInt(bouquets.getColumnIndex("pos"));
                bouquet.setTitle(bouquets.getString(bouquets.getColumnIndex("title")));
                if (bouquet.radio) {
                    position = bouquet.count;
                    break;
                }
            }
        } finally {
            bouquets.close();
        }

        return position;
    }

    /**
     * Replaces the stored search results of the given bouquet (or all of them) with the given events.
     */
    public final void saveSearchResults(String bouquetName, List<EpgEvent> events) {
        database.beginTransactionNonExclusive();

        String sql = null;
        // Without a bouquet name the delete has no where clause and removes every stored search
        // result.
        if (bouquetName != null) sql = "bouquet = \"" + escapeSqlString(bouquetName) + "\"";
        database.delete("search", sql, null);

        // Create SQL INSERT statement
        Date now = new Date();

        ArrayList<ContentValues> events2 = new ArrayList<>();
        for (EpgEvent event : events) {
            ContentValues values = new ContentValues();
            values.put("timestamp", getTimestampFormat().format(now));
            values.put("eventid", event.id);
            if (event.start != null)
                values.put("start", getTimestampFormat().format(event.start));
            if (event.end != null)
                values.put("end", getTimestampFormat().format(event.end));
            // durationSeconds is stored as whole minutes by integer division, e.g. 5,400 becomes
            // 90 and 119 becomes 1.
            values.put("duration", event.durationSeconds / 60);
            values.put("currenttime", event.sourceId);
            values.put("title", event.getTitle());
            values.put("description", event.shortDesc);
            values.put("description_extended", event.longDesc);
            values.put("serviceref", event.getReference());
            values.put("servicename", event.getName());
            if (bouquetName != null) values.put("bouquet", bouquetName);

            // The next event is stored only with a numeric id; a non-numeric id throws before
            // either next column is written, so both stay empty.
            if (event.parent != null && event.parent.id != null && !event.parent.id.equalsIgnoreCase("none")) {
                try {
                    values.put("nextevent", Integer.parseInt(event.parent.id));
                    values.put("nextevent_title", event.parent.getTitle());
                } catch (NumberFormatException nfe) {
                    // ids that are not numeric are skipped
                }

            }
            events2.add(values);
        }

        // Insert all search results to database
        for (ContentValues values : events2) {
            database.insert("search", null, values);
        }

        // Successful (Commit changes)
        database.setTransactionSuccessful();

        // End transaction
        database.endTransaction();
    }

    /**
     * Empties bouquets and services of every profile in one transaction.
     */
    public final void clearBouquetsAndServices () {
        database.beginTransactionNonExclusive();

        database.delete("bouquets", null, null);
        database.delete("services", null, null);

        database.setTransactionSuccessful();

        // End transaction
        database.endTransaction();
    }

    /**
     * Maps a key of each enabled IPTV channel to the names of all channels sharing it: tvg_id with
     * useTvgId, otherwise tvg_name, falling back to the channel name when blank. Channels whose
     * key is still null or blank are left out. Example: two channels with the same tvg_name X give
     * X mapped to both names. The cursor is closed in finally.
     */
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

    /**
     * Stores the EPG events of one service for a profile, once for each loaded bouquet that
     * contains the service. Existing rows of the service are optionally deleted first, with their
     * sr flags kept by start time. Events are trimmed so they do not overlap the previous one in
     * list order. If no bouquet contains the service, nothing is inserted. The profile argument
     * has four cases: -1 all profiles except 999, 999 only those rows, 0 NULL pid, others by
     * number.
     */
    public final void saveEvents(List<EpgEvent> events, ServiceEntry service, int profileId, boolean deleteExisting) {
        // Days of past EPG to keep, from the epg_data_days preference; a non-numeric value makes
        // parseInt throw.
        int daysToKeep = Integer.parseInt(PreferencesManager.init(context).getString2("epg_data_days", "1"));
        String todayFormatted = getTimestampFormat().format(new Date());
        String effectiveDate = getTimestampFormat().format(DateUtils.addDays(new Date(), -daysToKeep));
        // Selects the service's rows that have no end, have not ended yet or ended before the
        // retention cut-off, so rows that ended within the kept days survive a delete. Example:
        // with 1 day, rows that ended between this time yesterday and now are kept.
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

        // Start times of rows already flagged sr = 1 are read before the delete, so the flag can
        // be set again on new rows with the same start.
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
        // Each bouquet containing the service, with the service's index in it, which becomes the
        // sortorder of that bouquet's copy of every row.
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
            // Overlap handling against the end of the last stored event: an event ending before it
            // is dropped, one starting before it but ending later is moved to start there and its
            // duration recomputed. Example: previous end 20:15, next 20:10–21:00 becomes
            // 20:15–21:00 with 2,700 seconds; a next event 20:00–20:10 is dropped.
            if (epgEvent.getStartMillis() < lastEndTime) {
                if (epgEvent.getEndMillis() < lastEndTime) {
                    skipEvent = true;
                } else {
                    // Move the start of an overlapping event to the end of the previous one
                    epgEvent.startEpoch = EpgEvent.truncateToMinute(epgEvent.start = new Date(lastEndTime));
                    if (epgEvent.end != null && epgEvent.start != null) {
                        epgEvent.durationSeconds = (int) ((epgEvent.end.getTime() - epgEvent.start.getTime()) / 1000);
                    }
                }
            }
            // An event that starts and ends exactly at the previous end has no length left and is
            // dropped.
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
                    // lastEndTime advances only for events with an end.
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
                // The next-event columns come from the following list element, even if that
                // element is dropped later; an id of none writes neither, and a non-numeric id
                // stops before nextevent_title.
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
            // One copy per bouquet, each with that bouquet's title and the service's index as
            // sortorder.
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
        // An error while committing is only logged.
        try {
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception ex2) {
            EpgController.logException("Exception", ex2);
        }
    }

    /**
     * Reads IPTV groups, optionally only those whose groupid equals listId, in pos order, into
     * Recording objects whose fields carry group data: length holds groupid, start pos, end listid
     * and active the enabled flag. saveGroups writes the same mapping back. The cursor is closed
     * in finally.
     */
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

    /**
     * Replaces the stored events of one bouquet with a new set. An empty list returns without
     * deleting. The delete covers the bouquet's rows for pid 999 when useProfile999 is set, for
     * the other profile when it is non-zero, and otherwise every row of the bouquet whatever its
     * pid. A title none, in any case, is replaced by fallbackTitle, as is the next event's title;
     * events named <n/a> are not inserted. A failed commit is only logged.
     */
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

    /**
     * Deletes the bouquets and services that belong to the groups of one IPTV list; the subqueries
     * read iptv_groups, so this has to run before those group rows are removed.
     */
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

    /**
     * Replaces the hbbtv table and then the hbbtv_channels table in two transactions; each string
     * in an entry's tags becomes a channel row linked by hbbtv_id. Each transaction is marked
     * successful in finally, so rows inserted before an exception are committed, and the first
     * table stays written if the second step fails.
     */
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

    /**
     * Clears every cover blob in movies, updating only when at least one is set, and then empties
     * the cover table outside any transaction.
     */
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

    /**
     * Reads IPTV lists, optionally one listid, ordered by _id, into Tuner objects: index is
     * listid, type the url, enabled split_groups == 1, active combine != 0, count update_interval,
     * model user and serial the decrypted pass. A pass that cannot be decrypted leaves serial
     * unset. The cursor is closed in finally.
     */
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

    /**
     * Replaces all IPTV channels. The delete is committed on its own before the inserts, which
     * then run in bulkInsert batches of 100 with an IPTV_CHANNEL_PROGRESS task per batch. Text
     * values go through escapeSqlString, so they are stored with doubled double quotes and null
     * becomes an empty string; %3A in URLs is turned into a colon.
     */
    public final void saveChannels(ArrayList<TimerData> channels) {
        channels.size();
        database.beginTransactionNonExclusive();
        database.delete("iptv_channels", null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
        ArrayList<ContentValues> channelRows = new ArrayList<>();
        // Computed after the delete, when the table is empty, so MAX is NULL, read as 0, and new
        // ids start at 1.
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
            // A channel that already has an id in padding keeps it; the others get the next
            // number, which is written back to padding so the caller sees it.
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

    /**
     * Reads the DVRCONFIG entries of the keyvalue table, ordered by value, with key as id and
     * value as name. Any exception is swallowed and the entries read so far are returned.
     */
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
                    entry.id = cursor.getString(keyIndex);
                    entry.name = cursor.getString(valueIndex);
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

    /**
     * Replaces the iptv_epg table with the given sources after removing sources whose URL
     * (groupKey) repeats. The scan runs from the end, so the last occurrence of a URL is kept and
     * earlier ones are removed from the caller's list. Example: A, B, A2 with A and A2 sharing a
     * URL becomes B, A2. Each row takes name from eventKey, enabled from isSeries and channelid
     * from seasonNumber.
     */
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

    /**
     * Replaces all IPTV groups in one transaction with the Recording mapping that getGroups reads;
     * a null start makes pos fall back to the groupid.
     */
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

    /**
     * Deletes events of all profiles and bouquets that ended more than epg_data_days days ago or
     * have no end. Example: with 2 days, an event that ended three days ago is deleted and one
     * that ended yesterday is kept.
     */
    public final void deleteOldEpgData() {
        EpgController.log("Deleting old EPG data start", false, false, false);
        int daysToKeep = Integer.parseInt(PreferencesManager.init(context).getString2("epg_data_days", "1"));
        String whereClause = "end < \"" + getTimestampFormat().format(DateUtils.addDays(new Date(), -daysToKeep)) + "\" OR " + "end" + " IS NULL";
        database.beginTransactionNonExclusive();
        int deleted = database.delete("events", whereClause, null);
        EpgController.log("Deleted old EPG data " + deleted, false, false, false);
        database.setTransactionSuccessful();
        database.endTransaction();
        EpgController.log("Deleting old EPG data finished", false, false, false);
    }

    /**
     * Deletes only events lying completely inside the range; events crossing either bound are
     * kept.
     */
    public final void deleteEvents(Date start, Date end) {
        String whereClause = "start >= \"" + getTimestampFormat().format(start) + "\" AND end <= \"" + getTimestampFormat().format(end) + "\"";
        database.beginTransactionNonExclusive();
        int deleted = database.delete("events", whereClause, null);
        EpgController.log("Deleted EPG data of range " + deleted, false, false, false);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * VACUUM rebuilds the database file to reclaim space; SQLite does not allow it inside an open
     * transaction.
     */
    public final void compact() {
        database.execSQL("VACUUM");
    }

    /**
     * Replaces the iptv_list table. New list ids continue after the highest listid in both the
     * table and the given lists, so a list without an index gets an id above every existing one,
     * and that id is written back to the Tuner. The password is stored through
     * ConfigExporter.encodePassword and read back by getLists through decrypt; if encoding throws,
     * pass is left out of the row.
     */
    public final void saveIptvLists(ArrayList lists) {
        lists.size();
        int nextListId = getMaxId("listid", "iptv_list") + 1;
        for (Tuner list : (ArrayList<Tuner>)lists) {
            if (list.index != null && list.index >= nextListId) nextListId = list.index + 1;
        }
        this.database.beginTransactionNonExclusive();
        this.database.delete("iptv_list", null, null);
        ArrayList values_list = new ArrayList();
        for (Tuner list : (ArrayList<Tuner>)lists) {
            ContentValues values = new ContentValues();
            Integer listId = list.index;
            // Lists without an id get the next free one
            list.index = Integer.valueOf(listId != null ? listId.intValue() : nextListId++);
            values.put("listid", list.index);
            values.put("name", escapeSqlString(list.name));
            values.put("url", escapeSqlString(list.type));
            values.put("update_interval", list.count);
            values.put("split_groups", list.enabled);
            values.put("user", list.model);
            values.put("combine", list.active);
            try {
                values.put("pass", ConfigExporter.encodePassword(list.serial));
            } catch (Exception e) {}// Ignore exception
            values_list.add(values);
        }
        for (ContentValues values : (ArrayList<ContentValues>)values_list) {
            this.database.insert("iptv_list", null, values);
        }
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
    }

    public final void clearDownloads() {
        this.database.beginTransactionNonExclusive();
        this.database.delete("downloads", null, null);
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
    }

    /**
     * Returns the storage locations of a profile sorted by title, optionally only enabled ones.
     * Backslashes become slashes and a trailing / is ensured. When at least one path was read,
     * PathHistory.recordCurrent and removeDuplicates are applied with the context. Without a
     * database an empty PathHistory is returned.
     */
    public final PathHistory getLocations(int pid, boolean check_state) {
        String selection = "pid IS NULL";
        if (pid != 0) {
            selection = "pid = " + pid;
        }
        String final_selection = selection;
        if (check_state) {
            final_selection = selection + " AND " + "enabled" + " = 1";
        }
        final PathHistory locations = new PathHistory();
        if (this.database != null) {
            Cursor cursor = this.database.query("locations", null, final_selection, null, null, null, "title");
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String path = cursor.getString(cursor.getColumnIndex("title")).replace("\\", "/");
                    if (!path.endsWith("/")) {
                        path = path + "/";
                    }
                    locations.paths.add(path);
                    cursor.moveToNext();
                }
                if (locations.paths.size() > 0) {
                    locations.recordCurrent(this.context);
                    locations.removeDuplicates(this.context);
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }
            cursor.close();
        }
        return locations;
    }

    /**
     * Returns MAX(id) of table; an empty table yields NULL, which the cursor reads as 0, so
     * callers adding 1 start at 1. id and table are written into the SQL text and must be plain
     * column and table names.
     */
    public final int getMaxId(String id, String table) {
        Cursor c = this.database.rawQuery("SELECT MAX(" + id + ") FROM " + table, null);
        int max_id = 0;
        try {
            c.moveToFirst();
            if (!c.isAfterLast()) {
                max_id = c.getInt(0);
            }
        } finally {
            c.close();
        }
        return max_id;
    }

    /**
     * Adds the paths that the profile does not store yet, each with a trailing / and enabled;
     * existing rows are left as they are. Paths are compared after the same / normalisation that
     * getLocations applies. New rows get _id 0, 1, 2 in list order. Without a database or without
     * paths nothing happens.
     */
    public final void saveLocations(PathHistory locations, int pid2) {
        if (this.database != null && locations.paths.size() > 0) {
            int prio = 0;
            PathHistory existing = getLocations(pid2, false);
            ArrayList<String> history = existing.paths;
            ArrayList<String> paths = new ArrayList<>();
            Iterator<String> pathIterator = locations.paths.iterator();
            while (pathIterator.hasNext()) {
                String str = pathIterator.next();
                if (!str.endsWith("/")) {
                    str = str + "/";
                }
                paths.add(str);
            }
            for (int i = paths.size() - 1; i >= 0; i--) {
                if (history.contains(paths.get(i))) {
                    paths.remove(i);
                }
            }
            this.database.beginTransactionNonExclusive();
            ArrayList<ContentValues> values_list = new ArrayList<>();
            Iterator<String> newPathIterator = paths.iterator();
            while (newPathIterator.hasNext()) {
                String path = newPathIterator.next();
                ContentValues values = new ContentValues();
                if (path != null && !path.endsWith("/")) {
                    path = path + "/";
                }
                int prio2 = prio + 1;
                values.put("_id", prio);
                values.put("title", path);
                values.put("name", "");
                values.put("enabled", 1);
                if (pid2 != 0) {
                    values.put("pid", pid2);
                }
                values_list.add(values);
                prio = prio2;
            }
            for (ContentValues values2 : values_list) {
                this.database.insert("locations", null, values2);
            }
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
        }
    }

    /**
     * Removes movie rows stored under both forms of the same recording path. log is the path in
     * use: if it is /media/hdd/movie, the other form is /hdd/movie, otherwise /media/hdd/movie.
     * For each movie whose file starts with the other form, the file with that prefix replaced by
     * log is looked up; if a row already has it, the row with the old form is deleted. Example:
     * with log /media/hdd/movie, /hdd/movie/a.ts is deleted when /media/hdd/movie/a.ts is also
     * stored.
     */
    public final void deleteDuplicateMovies(String log) {
        String old_path = "/media/hdd/movie";
        if (log.equals("/media/hdd/movie")) {
            old_path = "/hdd/movie";
        }
        ArrayList delete_list = new ArrayList();
        Cursor cursor = queryMoviesForLocation(null);
        // A second cursor over the same query is scanned for the rewritten name; since both come
        // from the same query, the column index taken from the first cursor is valid for it.
        Cursor cursor2 = queryMoviesForLocation(null);
        try {
            cursor.moveToFirst();
            int fn_idx = cursor.getColumnIndexOrThrow("file");
            int file_idx = cursor.getColumnIndexOrThrow("_id");
            while (!cursor.isAfterLast()) {
                String filename = cursor.getString(fn_idx);
                if (filename.startsWith(old_path)) {
                    String new_filename = filename.replace(old_path, log);
                    boolean delete = false;
                    cursor2.moveToFirst();
                    while (true) {
                        if (cursor2.isAfterLast()) {
                            break;
                        }
                        String c2_filename = cursor2.getString(fn_idx);
                        if (c2_filename == null || !c2_filename.equals(new_filename)) {
                            cursor2.moveToNext();
                        } else {
                            delete = true;
                            break;
                        }
                    }
                    if (delete) {
                        delete_list.add(Integer.valueOf(cursor.getInt(file_idx)));
                    }
                }
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
            cursor2.close();
        }
        try {
            if (delete_list.size() > 0) {
                EpgController.log("Movies: Deleting duplicate movies: " + delete_list.size(), false, false, false);
                this.database.beginTransactionNonExclusive();
                for (Integer delete_id : (ArrayList<Integer>)delete_list) {
                    this.database.delete("movies", "_id=" + delete_id, null);
                }
                this.database.setTransactionSuccessful();
                this.database.endTransaction();
            }
        } catch (Exception e) {
            EpgController.logException("Exception while deleting movies", e);
        }
    }

    /**
     * Synchronises the stored movies of one location with a fresh recording list. The key column
     * is servicereffile when autotimerPending or the controller's other build flag is set,
     * otherwise file. Recordings whose key is already stored are updated by file, the rest
     * inserted. With check_duplicate, rows of the location, or with no location, that are not in
     * the new list are deleted first. All writes share one transaction and are limited to profile
     * pid2.
     */
    public final void saveMovies(List<RecordingInfo> recording_list, String groupname, int pid2, boolean check_duplicate) {
        EpgController controller = EpgController.getOrCreateInstance(this.context);
		controller.getClass();
        String filepath = "servicereffile";
        if (!EpgController.autotimerPending) {
            controller = EpgController.getOrCreateInstance(this.context);
			controller.getClass();
            if (!EpgController.huaweiBuild) {
                filepath = "file";
            }
        }
        ArrayList<String> filepaths = new ArrayList<>();
        Iterator<RecordingInfo> recording_iterator = recording_list.iterator();
        while (recording_iterator.hasNext()) {
            String file = recording_iterator.next().filePath;
            filepaths.add(file);
        }
        ArrayList<String> found_recordings = new ArrayList();
        Cursor movies = queryMovies(groupname, 0, null, pid2, false, null);
        try {
            movies.moveToFirst();
            while (!movies.isAfterLast()) {
                String filename = movies.getString(movies.getColumnIndex(filepath));
                if (filepaths.contains(filename)) {
                    found_recordings.add(filename);
                }
                movies.moveToNext();
            }
        } finally {
            if (movies != null) {
                movies.close();
            }
        }
        controller = EpgController.getOrCreateInstance(this.context);
		controller.getClass();
        boolean stripSlash = EpgController.autotimerPending;
        if (!stripSlash) {
            controller = EpgController.getOrCreateInstance(this.context);
			controller.getClass();
            stripSlash = EpgController.huaweiBuild;
        }
        // Under the same flags a trailing / is removed from the location before it is compared.
        if (stripSlash && groupname != null && groupname.endsWith("/")) {
            groupname = groupname.substring(0, groupname.length() - 1);
        }
        StringBuilder sb = new StringBuilder();
        // A location under /hdd/movie also matches rows stored with the /media/hdd/movie form of
        // the same path.
        if (groupname != null && groupname.startsWith("/hdd/movie")) {
            sb.append(" OR ");
            sb.append("location");
            sb.append(" = \"");
            sb.append(escapeSqlString(groupname.replace("/hdd/movie", "/media/hdd/movie")));
            sb.append("\"");
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append("(");
        sb2.append("location");
        sb2.append(" = \"");
        sb2.append(escapeSqlString(groupname));
        sb2.append("\" OR ");
        sb2.append("location");
        sb2.append(" IS NULL ");
        sb2.append(sb.toString());
        sb2.append(")");
        String where = sb2.toString();
        // Recordings that are already stored are excluded from the delete so they can be updated
        // instead.
        if (found_recordings.size() > 0) {
            StringBuilder sb3 = new StringBuilder();
            Iterator<String> filenameIterator = found_recordings.iterator();
            while (filenameIterator.hasNext()) {
                String filename = filenameIterator.next();
                if (sb3.length() == 0) {
                    sb3.append("\"");
                    sb3.append(escapeSqlString(filename));
                    sb3.append("\"");
                } else {
                    sb3.append(",");
                    sb3.append("\"");
                    sb3.append(escapeSqlString(filename));
                    sb3.append("\"");
                }
            }
            StringBuilder builder2 = new StringBuilder(where);
            builder2.append(" AND ");
            builder2.append(filepath).append(" NOT IN (");
            builder2.append(sb3).append(")");
            where = builder2.toString();
        }
        if (pid2 == 0) {
            where = where + " AND " + "pid2" + " IS NULL";
        } else {
            where = where + " AND pid2 = " + pid2;
        }
        this.database.beginTransactionNonExclusive();
        if (check_duplicate) {
            try {
                this.database.delete("movies", where, null);
            } catch (Exception e) {
                EpgController.log(e.getMessage(), false, false, false);
            }
        }
        Date now = new Date();
        ArrayList<ContentValues> values_list = new ArrayList<>();
        ArrayList<ContentValues> update_list = new ArrayList<>();
        for (RecordingInfo recording : recording_list) {
            ContentValues cv = new ContentValues();
            cv.put("timestamp", getTimestampFormat().format(now));
            if (recording.getStartDate() != null) {
                cv.put("time", getTimestampFormat().format(recording.getStartDate()));
            }
            cv.put("start", (String)null);
            cv.put("end", (String)null);
            cv.put("description", recording.serviceRef);
            cv.put("descriptionext", recording.eventId);
            cv.put("file", recording.filePath);
            long size = 0;
            try {
                size = Long.parseLong(recording.folder);
            } catch (Exception e2) {
            }
            // folder holds the size text; an unparsable value gives 0 and a negative one is stored
            // as its absolute value.
            cv.put("size", Math.abs(size));
            cv.put("length", recording.getDurationMinutes());
            cv.put("location", recording.status);
            double lengthSeconds = recording.getDurationMinutes();
            double seen = 0;
            try {
                seen = Integer.parseInt(recording.extraInfo);
            } catch (Exception e3) {
            }
            // Seen percentage of the length, in minutes
            double calc_fraction = seen * 0.01 * lengthSeconds / 60.0;
            // Example: extraInfo 50 and a duration of 120 give 50 × 0.01 × 120 / 60 = 1. An
            // unparsable extraInfo gives 0.
            cv.put("seen", Integer.valueOf((int)calc_fraction));
            cv.put("servicename", recording.channel);
            Context context = this.context;
            String servicename = recording.channel;
            EpgController controller2 = EpgController.getOrCreateInstance(context);
            cv.put("serviceref",controller2.findServiceId(servicename));
            cv.put("servicereffile", recording.description);
            cv.put("title", recording.name);
            cv.put("pid", 0);
            cv.put("grouptitle", EpgController.stripEpisodeSuffix(recording.name));
            int progress = 0;
            try {
                progress = Integer.parseInt(recording.extraInfo);
            } catch (Exception e4) {
            }
            // seenpercent is written only for a positive value, so an update leaves the stored
            // value unchanged otherwise.
            if (progress > 0) {
                int seenpercent = 0;
                try {
                    seenpercent = Integer.parseInt(recording.extraInfo);
                } catch (Exception e5) {
                }
                cv.put("seenpercent", seenpercent);
            }
            if (pid2 != 0) {
                cv.put("pid2", pid2);
            }
            cv.put("tags", recording.details);
            // Update or insert is decided by whether filePath is among the keys found above; the
            // update then matches the row by its file column.
            if (found_recordings.contains(recording.filePath)) {
                update_list.add(cv);
            } else {
                values_list.add(cv);
            }
        }
        EpgController.log("Movies values to insert: " + values_list.size(), false, false, false);
        EpgController.log("Movies values to update: " + update_list.size(), false, false, false);
        for (ContentValues values2 : values_list) {
            this.database.insert("movies", null, values2);
        }
        for (ContentValues values3 : update_list) {
            SQLiteDatabase db = this.database;
            StringBuilder whereBuilder = new StringBuilder("file = \"");
            whereBuilder.append(escapeSqlString(values3.get("file"))).append("\"");
            db.update("movies", values3, whereBuilder.toString(), null);
        }
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
    }

    /**
     * Empties the four IPTV tables in one transaction.
     */
    public final void clearIptv() {
        this.database.beginTransactionNonExclusive();
        this.database.delete("iptv_list", null, null);
        this.database.delete("iptv_groups", null, null);
        this.database.delete("iptv_epg", null, null);
        this.database.delete("iptv_channels", null, null);
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("create table picons(_id integer primary key autoincrement, timestamp text, serviceid text,picon blob);");
            db.execSQL("CREATE INDEX picons_serviceref_idx ON picons(serviceid);");
            db.execSQL("create table timer(_id integer primary key autoincrement, timestamp text, start text,startprepare text,end text,duration integer,eit text,title text,description text,description_extended text,serviceref text,servicename text,location text,tags text,logentries text,filename text,nextactivation text,firsttryprepare text,cancelled text,toggledisabledimg text,disabled integer,justplay integer,alwayszap integer,newmarker integer,afterevent integer,backoff integer,state integer,repeated integer,dontsave integer,toggledisabled integer, vps integer,vpsoverwrite integer,vpstime text,autotimer text,offset_start integer,offset_end integer,movie integer,pid integer);");
            db.execSQL("create table autotimer(_id integer primary key autoincrement, timestamp text, aid text,title text,after text,afterevent text,before text,counter text,counterformat text,encoding text,timerfrom text,lastactivation text,lastbegin text,left text,location text,offset text,searchcase text,searchtype text,timerto text,avoidduplicate integer,justplay integer,maxduration integer,overridealtern integer,searchduplicatedesc integer,endtime integer,bouquets text,exclude text,enabled integer,series integer,vps integer,include text,servicerefs text,tags text, match text,link integer,pid integer);");
            db.execSQL("create table bouquets(_id integer, bouquetid text, title text,pid integer, pos integer);");
            db.execSQL("create table provider(_id integer, ref text, title text,radio integer, pid integer);");
            db.execSQL("create table provider_services(_id integer, ref text, title text,prov_id integer, radio integer, pid integer);");
            db.execSQL("create table services(_id integer primary key autoincrement, serviceref text, servicename text, bqid integer, bouquet text, pid integer, altserviceref text, piconurl text, svcid text, epgurl text, pos integer);");
            // Event rows are stored once per bouquet (bouquet, sortorder); pid separates profiles
            // and the 999 set.
            db.execSQL("create table events(_id integer primary key autoincrement, timestamp text, start text,end text,duration integer,currenttime text,title text,description text,serviceref text,eventid text,servicename text,bouquet text,nextevent_title text,description_extended text,nextevent integer, sortorder integer, movie integer, sr integer, genre integer, timer integer, pid integer);");
            db.execSQL("CREATE INDEX events_serviceref_idx ON events(serviceref);");
            db.execSQL("CREATE INDEX events_sort_idx ON events(sortorder);");
            db.execSQL("create table locations(_id integer, title text, pid integer, enabled integer, name text);");
            db.execSQL("create table search(_id integer primary key autoincrement, timestamp text, start text,end text,duration integer,currenttime text,title text,description text,serviceref text,eventid text,servicename text,nextevent_title text,bouquet text,description_extended text,nextevent integer);");
            // view_events_overview joins each service with the events of the same bouquet; a
            // service with no event at all still appears once with null event columns, which the
            // overview and timeline queries catch with start IS NULL. The event pid is exposed as
            // pid_events so it stays apart from the service pid.
            db.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");
            db.execSQL("CREATE INDEX events_start_idx ON events(start);");
            db.execSQL("CREATE INDEX events_end_idx ON events(end);");
            db.execSQL("CREATE INDEX services_serviceref_idx ON services(serviceref);");
            db.execSQL("create table movies(_id integer primary key autoincrement, timestamp text, title text,serviceref text,servicereffile text,servicename text,description text,tags text, descriptionext text,newmarker integer,seen integer,seenpercent integer,time text,start text,end text,length integer,file text,location text,size integer,pid2 integer,genre integer, grouptitle text, pid integer, cover blob);");
            db.execSQL("create table tags(_id integer primary key autoincrement, timestamp text, tagname text);");
            db.execSQL("create table searchrequests(_id integer primary key autoincrement, timestamp text, fulltext integer,title text,dt_from text,lastbegin text,dt_to text,endtime integer,bouquets text,exclude text,enabled integer,type integer,include text,servicerefs text,match text,pid integer);");
            db.execSQL("create table servicechannels(_id integer primary key autoincrement, serviceid text, servicename text,channel text, bqid integer);");
            db.execSQL("CREATE INDEX servicechannels_idx ON servicechannels(servicename);");
            db.execSQL("CREATE INDEX movies_title_idx ON movies(title);");
            db.execSQL("CREATE INDEX movies_time_idx ON movies(time);");
            db.execSQL("CREATE INDEX movies_location_idx ON movies(location);");
            db.execSQL("CREATE INDEX timer_title_idx ON timer(title);");
            db.execSQL("CREATE INDEX timer_serviceref_idx ON timer(serviceref);");
            db.execSQL("CREATE INDEX epg_title_idx ON events(title);");
            db.execSQL("create table cover(_id integer primary key autoincrement, timestamp text, serviceref text,coverhq blob);");
            db.execSQL("CREATE INDEX cover_svcref_idx ON cover(serviceref);");
            db.execSQL("create table searchhistory(_id integer, title text);");
            db.execSQL("create table default_services(_id integer primary key autoincrement, serviceref text,player text,aspect integer,hw integer,audio integer,delay integer, subtitle integer);");
            db.execSQL("CREATE INDEX default_svcs_svcref_idx ON default_services(serviceref);");
            // Search suggestions: distinct titles from events, movies, timers, provider services
            // and search history plus service names, each title doubling as _id.
            db.execSQL("create view view_search_suggestions AS SELECT DISTINCT(title) as _id, title FROM events WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM movies WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM timer WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM provider_services WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM searchhistory WHERE title IS NOT NULL UNION SELECT DISTINCT(servicename) as _id, servicename as title FROM services WHERE servicename IS NOT NULL;");
            // Provider services without a provider appear with bqid 1000 and no bouquet next to
            // the regular services.
            db.execSQL("create view view_services AS SELECT _id,ref as serviceref, title,NULL AS bouquet,1000 AS bqid FROM provider_services WHERE prov_id IS NULL UNION SELECT _id,serviceref, servicename as title,bouquet,bqid FROM services;");
            db.execSQL("CREATE INDEX evt_bq_idx ON events(bouquet);");
            db.execSQL("create table keyvalue(_id integer primary key autoincrement, type text, key text, key2 text, value text);");
            db.execSQL("create table iptv_list(_id integer primary key autoincrement, name text, url text,user text,pass text,split_groups integer, combine integer, listid integer, update_interval integer);");
            db.execSQL("create table iptv_groups(_id integer primary key autoincrement, name text, enabled integer,pos integer,listid integer,groupid integer);");
            db.execSQL("create table iptv_channels(_id integer primary key autoincrement, name text, tvg_name text, tvg_id text, url text, piconurl text, enabled integer,pos integer,fav_link integer,channel_id integer,group_id integer);");
            db.execSQL("create table iptv_epg(_id integer primary key autoincrement, name text, timezone text, url text, enabled integer,channelid integer);");
            db.execSQL("create table iptv_m3u(name text, tvg_name text, tvg_id text, group_name text, svc_name text, url text, logo text,epg text);");
            db.execSQL("CREATE INDEX iptv_channel_grp_idx ON iptv_m3u(group_name);");
            db.execSQL("create table downloads(timestamp text, title text, uid text, url text, location text, serviceref text, servicename text, timer_link integer,movie_orig_link integer,movie_link integer,status integer,statustext text,size integer,progress integer);");
            db.execSQL("create table hbbtv(hbbtv_id integer, url text, pos integer, title text, picon text, html integer, exp integer, enabled integer);");
            db.execSQL("create table hbbtv_channels(hbbtv_id integer, name text);");
            db.execSQL("create table events_tmp(_id integer primary key autoincrement, timestamp text, start text,end text,duration integer,currenttime text,title text,description text,serviceref text,eventid text,servicename text,bouquet text,nextevent_title text,description_extended text,nextevent integer, sortorder integer, movie integer, sr integer, genre integer, timer integer, pid integer);");
        } catch (Exception ex) {
            EpgController.log(new StringBuilder("ERROR on creating database ").append(ex.getMessage()).toString(), false, false, false);
        }
    }

    // Applies every schema step newer than the old version, in ascending order.
    @Override
    public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        EpgController.log("DatabaseHelper: Upgrading database from version " + oldVersion + " to " + newVersion, false, false, false);
        try {
            // Each step tests oldVersion on its own, so a database several versions behind runs
            // every later step in order. Example: oldVersion 150 runs the steps from 152 up to
            // 169.
            if (oldVersion < 63) {
                database.execSQL("DROP TABLE IF EXISTS tags");
                database.execSQL("create table tags(_id integer primary key autoincrement, timestamp text, tagname text);");
            }
            if (oldVersion < 73) {
                database.execSQL("DROP TABLE IF EXISTS locations");
                database.execSQL("create table locations(_id integer, title text, pid integer, enabled integer, name text);");
            }
            if (oldVersion < 74) {
                database.execSQL("ALTER TABLE services ADD altserviceref text");
            }
            if (oldVersion < 75) {
                database.execSQL("DROP TABLE IF EXISTS autotimer");
                database.execSQL("create table autotimer(_id integer primary key autoincrement, timestamp text, aid text,title text,after text,afterevent text,before text,counter text,counterformat text,encoding text,timerfrom text,lastactivation text,lastbegin text,left text,location text,offset text,searchcase text,searchtype text,timerto text,avoidduplicate integer,justplay integer,maxduration integer,overridealtern integer,searchduplicatedesc integer,endtime integer,bouquets text,exclude text,enabled integer,series integer,vps integer,include text,servicerefs text,tags text, match text,link integer,pid integer);");
            }
            if (oldVersion < 76) {
                database.execSQL("ALTER TABLE movies ADD tags text");
            }
            if (oldVersion < 77) {
                database.execSQL("ALTER TABLE events ADD movie text");
            }
            if (oldVersion < 80) {
                database.execSQL("ALTER TABLE timer ADD movie text");
            }
            if (oldVersion < 81) {
                database.execSQL("CREATE INDEX timer_title_idx ON timer(title);");
                database.execSQL("CREATE INDEX epg_title_idx ON events(title);");
            }
            if (oldVersion < 83) {
                database.execSQL("ALTER TABLE events ADD timer text");
            }
            if (oldVersion < 84) {
                database.execSQL("CREATE INDEX timer_serviceref_idx ON timer(serviceref);");
            }
            if (oldVersion < 86) {
                database.execSQL("create table cover(_id integer primary key autoincrement, timestamp text, serviceref text,coverhq blob);");
                database.execSQL("CREATE INDEX cover_svcref_idx ON cover(serviceref);");
            }
            if (oldVersion < 87) {
                database.execSQL("ALTER TABLE timer ADD vps integer");
                database.execSQL("ALTER TABLE timer ADD vpsoverwrite integer");
                database.execSQL("ALTER TABLE timer ADD vpstime text");
            }
            if (oldVersion < 88) {
                database.execSQL("ALTER TABLE services ADD pid integer");
            }
            if (oldVersion < 92) {
                database.execSQL("ALTER TABLE movies ADD pid2 integer");
            }
            if (oldVersion < 93) {
                database.execSQL("DROP VIEW IF EXISTS view_events_overview");
                database.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");
            }
            if (oldVersion < 94) {
                database.execSQL("ALTER TABLE autotimer ADD pid integer");
            }
            if (oldVersion < 95) {
                database.execSQL("ALTER TABLE search ADD bouquet text");
            }
            if (oldVersion < 98) {
                database.execSQL("create table searchrequests(_id integer primary key autoincrement, timestamp text, fulltext integer,title text,dt_from text,lastbegin text,dt_to text,endtime integer,bouquets text,exclude text,enabled integer,type integer,include text,servicerefs text,match text,pid integer);");
                database.execSQL("ALTER TABLE events ADD sr integer");
                database.execSQL("create table provider(_id integer, ref text, title text,radio integer, pid integer);");
                database.execSQL("ALTER TABLE bouquets ADD pos integer");
                database.execSQL("ALTER TABLE services ADD pos integer");
                database.execSQL("create table searchhistory(_id integer, title text);");
                database.execSQL("create table provider_services(_id integer, ref text, title text,prov_id integer, radio integer, pid integer);");
                database.execSQL("create view view_search_suggestions AS SELECT DISTINCT(title) as _id, title FROM events WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM movies WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM timer WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM provider_services WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM searchhistory WHERE title IS NOT NULL UNION SELECT DISTINCT(servicename) as _id, servicename as title FROM services WHERE servicename IS NOT NULL;");
                database.execSQL("create view view_services AS SELECT _id,ref as serviceref, title,NULL AS bouquet,1000 AS bqid FROM provider_services WHERE prov_id IS NULL UNION SELECT _id,serviceref, servicename as title,bouquet,bqid FROM services;");
            }
            if (oldVersion < 114) {
                database.execSQL("ALTER TABLE timer ADD newmarker integer");
                database.execSQL("ALTER TABLE timer ADD alwayszap integer");
                database.execSQL("ALTER TABLE movies ADD newmarker integer");
                database.execSQL("ALTER TABLE movies ADD seen integer");
            }
            if (oldVersion < 115) {
                database.execSQL("ALTER TABLE movies ADD seenpercent integer");
            }
            if (oldVersion < 116) {
                database.execSQL("ALTER TABLE timer ADD autotimer text");
                database.execSQL("ALTER TABLE autotimer ADD link integer");
            }
            if (oldVersion < 118) {
                database.execSQL("ALTER TABLE autotimer ADD tags text");
            }
            if (oldVersion < 119) {
                database.execSQL("create table servicechannels(_id integer primary key autoincrement, serviceid text, servicename text,channel text, bqid integer);");
                database.execSQL("CREATE INDEX servicechannels_idx ON servicechannels(servicename);");
            }
            if (oldVersion < 120) {
                database.execSQL("DROP VIEW IF EXISTS view_events_overview");
                database.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");
            }
            if (oldVersion < 121) {
                database.execSQL("create table default_services(_id integer primary key autoincrement, serviceref text,player text,aspect integer,hw integer,audio integer,delay integer, subtitle integer);");
                database.execSQL("CREATE INDEX default_svcs_svcref_idx ON default_services(serviceref);");
            }
            if (oldVersion < 123) {
                database.execSQL("DROP VIEW IF EXISTS view_events_overview");
                database.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");
            }
            if (oldVersion < 124) {
                database.execSQL("ALTER TABLE default_services ADD player text");
            }
            if (oldVersion < 125) {
                database.execSQL("CREATE INDEX evt_bq_idx ON events(bouquet);");
            }
            if (oldVersion < 130) {
                database.execSQL("create table keyvalue(_id integer primary key autoincrement, type text, key text, key2 text, value text);");
            }
            if (oldVersion < 132) {
                database.execSQL("ALTER TABLE events ADD genre integer");
                database.execSQL("ALTER TABLE movies ADD genre integer");
            }
            if (oldVersion < 136) {
                database.execSQL("DROP VIEW IF EXISTS view_events_overview");
                database.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");
            }
            if (oldVersion < 137) {
                database.execSQL("ALTER TABLE services ADD epgurl text");
                database.execSQL("ALTER TABLE services ADD piconurl text");
            }
            if (oldVersion < 138) {
                database.execSQL("ALTER TABLE services ADD svcid text");
            }
            if (oldVersion < 152) {
                // From here on tables are created with if not exists and each ALTER is wrapped
                // alone, so a table or column that already exists does not stop the remaining
                // steps.
                database.execSQL("create table iptv_list(_id integer primary key autoincrement, name text, url text,user text,pass text,split_groups integer, combine integer, listid integer, update_interval integer);".replace("create table", "create table if not exists"));
                database.execSQL("create table iptv_groups(_id integer primary key autoincrement, name text, enabled integer,pos integer,listid integer,groupid integer);".replace("create table", "create table if not exists"));
                database.execSQL("create table iptv_channels(_id integer primary key autoincrement, name text, tvg_name text, tvg_id text, url text, piconurl text, enabled integer,pos integer,fav_link integer,channel_id integer,group_id integer);".replace("create table", "create table if not exists"));
                database.execSQL("create table iptv_epg(_id integer primary key autoincrement, name text, timezone text, url text, enabled integer,channelid integer);".replace("create table", "create table if not exists"));
                database.execSQL("create table iptv_m3u(name text, tvg_name text, tvg_id text, group_name text, svc_name text, url text, logo text,epg text);".replace("create table", "create table if not exists"));
                try {
                    database.execSQL("ALTER TABLE iptv_list ADD listid integer");
                } catch (Exception ignored) {
                }
                try {
                    database.execSQL("ALTER TABLE iptv_list ADD listid integer");
                } catch (Exception ignored) {
                }
                try {
                    database.execSQL("ALTER TABLE iptv_groups ADD listid integer");
                } catch (Exception ignored) {
                }
                try {
                    database.execSQL("ALTER TABLE iptv_channels ADD fav_link integer");
                } catch (Exception ignored) {
                }
                try {
                    database.execSQL("ALTER TABLE iptv_channels ADD channel_id integer");
                } catch (Exception ignored) {
                }
                try {
                    database.execSQL("ALTER TABLE iptv_list ADD user text");
                } catch (Exception ignored) {
                }
                try {
                    database.execSQL("ALTER TABLE iptv_list ADD pass text");
                } catch (Exception ignored) {
                }
                try {
                    database.execSQL("ALTER TABLE keyvalue ADD key2 text");
                } catch (Exception ignored) {
                }
                try {
                    database.execSQL("ALTER TABLE iptv_epg ADD timezone text");
                } catch (Exception ignored) {
                }
                try {
                    database.execSQL("ALTER TABLE iptv_channels ADD tvg_name text");
                } catch (Exception ignored) {
                }
                try {
                    database.execSQL("ALTER TABLE iptv_m3u ADD tvg_name text");
                } catch (Exception ignored) {
                }
                try {
                    database.execSQL("ALTER TABLE iptv_channels ADD tvg_id text");
                } catch (Exception ignored) {
                }
                try {
                    database.execSQL("ALTER TABLE iptv_m3u ADD tvg_id text");
                } catch (Exception ignored) {
                }
            }
            if (oldVersion < 153) {
                try {
                    database.execSQL("ALTER TABLE movies ADD grouptitle text");
                } catch (Exception ignored) {
                }
            }
            if (oldVersion < 154) {
                try {
                    database.execSQL("ALTER TABLE default_services ADD hw integer");
                } catch (Exception ignored) {
                }
            }
            if (oldVersion < 155) {
                try {
                    database.execSQL("ALTER TABLE timer ADD offset_start integer");
                } catch (Exception ignored) {
                }
                try {
                    database.execSQL("ALTER TABLE timer ADD offset_end integer");
                } catch (Exception ignored) {
                }
            }
            if (oldVersion < 156) {
                try {
                    database.execSQL("ALTER TABLE default_services ADD delay integer");
                } catch (Exception ignored) {
                }
            }
            if (oldVersion < 158) {
                database.execSQL("CREATE INDEX iptv_channel_grp_idx ON iptv_m3u(group_name);");
            }
            if (oldVersion < 159) {
                try {
                    database.execSQL("ALTER TABLE iptv_list ADD combine integer");
                } catch (Exception ignored) {
                }
            }
            if (oldVersion < 160) {
                database.execSQL("create table downloads(timestamp text, title text, uid text, url text, location text, serviceref text, servicename text, timer_link integer,movie_orig_link integer,movie_link integer,status integer,statustext text,size integer,progress integer);");
            }
            if (oldVersion < 165) {
                try {
                    database.execSQL("ALTER TABLE movies ADD start text");
                } catch (Exception ignored) {
                }
                try {
                    database.execSQL("ALTER TABLE movies ADD end text");
                } catch (Exception ignored) {
                }
            }
            if (oldVersion < 168) {
                database.execSQL("create table hbbtv(hbbtv_id integer, url text, pos integer, title text, picon text, html integer, exp integer, enabled integer);");
                database.execSQL("create table hbbtv_channels(hbbtv_id integer, name text);");
            }
            if (oldVersion < 169) {
                database.execSQL("create table events_tmp(_id integer primary key autoincrement, timestamp text, start text,end text,duration integer,currenttime text,title text,description text,serviceref text,eventid text,servicename text,bouquet text,nextevent_title text,description_extended text,nextevent integer, sortorder integer, movie integer, sr integer, genre integer, timer integer, pid integer);");
            }
        } catch (Exception e) {
            // The first failing step ends the upgrade: the steps after it are not run in this
            // call, and the error text is stored in the upgrade_error preference with the prefix
            // 169.
            EpgController.logException("Exception onUpgrade DB", e);
            PreferencesManager.getInstance().putString("upgrade_error", "169: " + e.getMessage());
        }
        EpgController.log("DatabaseHelper: Upgrading database from version " + oldVersion + " to " + newVersion + " finished.", false, false, false);
    }

    public final void clearLocations() {
        this.database.beginTransactionNonExclusive();
        this.database.delete("locations", null, null);
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
    }

    // Removes each location whose title matches, with or without a trailing backslash.
    public final void deleteLocations(ArrayList titles) {
        this.database.beginTransactionNonExclusive();
        Iterator it = titles.iterator();
        while (it.hasNext()) {
            // A null element becomes the text null through String.valueOf.
            String title = String.valueOf((String) it.next());
            this.database.delete("locations", "title" + "=? OR " + "title" + "=?", new String[]{title, title + "\\"});
        }
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
    }

    /**
     * Looks up a movie by exact title, optionally within one minute either side of startMillis, a
     * millisecond count given as text, and returns the first by title and time as an EpgEvent. The
     * window runs from 60 s before to just under 60 s after. file goes to serviceName,
     * servicereffile to subtitle, size to eventId and length to durationSeconds before
     * recalculateEnd. A positive seen value becomes the star rating. With no match a placeholder
     * carrying only the title is returned; the cursor is closed in finally.
     */
    public final EpgEvent findMovie(String title, String startMillis) {
        String selection = "title = \"" + escapeSqlString(title) + "\"";
        if (startMillis != null && startMillis.trim().length() > 0) {
            selection = selection + " AND " + "time" + " >= \"" + getTimestampFormatLocal().format(Long.parseLong(startMillis) - 60000) + "\" AND " + "time" + " < \"" + getTimestampFormatLocal().format(Long.parseLong(startMillis) + 60000) + "\"";
        }
        Cursor query = this.database.query("movies", null, selection, null, null, null, "title,time");
        try {
            if (query.getCount() > 0) {
                query.moveToFirst();
                EpgEvent epgEvent = new EpgEvent();
                try {
                    epgEvent.setStart(parseDate(query.getString(query.getColumnIndexOrThrow("time"))));
                } catch (ParseException parseException) {
                }
                epgEvent.setTitle(query.getString(query.getColumnIndexOrThrow("title")));
                epgEvent.setShortDescription(query.getString(query.getColumnIndexOrThrow("description")));
                epgEvent.setLongDescription(query.getString(query.getColumnIndexOrThrow("descriptionext")));
                epgEvent.parent = null;
                epgEvent.setName(query.getString(query.getColumnIndexOrThrow("servicename")));
                epgEvent.setReference(query.getString(query.getColumnIndexOrThrow("serviceref")));
                epgEvent.durationSeconds = query.getInt(query.getColumnIndexOrThrow("length"));
                epgEvent.recalculateEnd();
                epgEvent.setPath(query.getString(query.getColumnIndexOrThrow("location")));
                epgEvent.serviceName = query.getString(query.getColumnIndexOrThrow("file"));
                epgEvent.subtitle = query.getString(query.getColumnIndexOrThrow("servicereffile"));
                epgEvent.eventId = query.getLong(query.getColumnIndexOrThrow("size"));
                Integer seen = Integer.valueOf(query.getInt(query.getColumnIndexOrThrow("seen")));
                if (seen == null || seen.intValue() <= 0) {
                    epgEvent.starRating = 0;
                    epgEvent.hasRating = false;
                } else {
                    epgEvent.starRating = seen;
                    epgEvent.hasRating = true;
                }
                return epgEvent;
            }
            EpgEvent placeholder = new EpgEvent();
            placeholder.setReference(null);
            placeholder.setName(null);
            placeholder.setTitle(title);
            return placeholder;
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Stores a picon as PNG in a new picons row and returns the bitmap width, or 0 for null. A
     * recycled bitmap is not compressed and gets an empty byte array, though its width is still
     * read. Earlier rows for the same id are not removed. The bitmap is recycled only when recycle
     * is set. Removing the id from seenKeys lets getPicon query again for the plain key.
     */
    public final int savePicon(String serviceId, Bitmap bitmap, boolean recycle) {
        int width;
        this.database.beginTransaction();
        byte[] pngBytes = null;
        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            if (!bitmap.isRecycled()) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            width = bitmap.getWidth();
            pngBytes = byteArray;
        } else {
            width = 0;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("timestamp", getTimestampFormat().format(new Date()));
        contentValues.put("picon", pngBytes);
        contentValues.put("serviceid", serviceId);
        this.database.insert("picons", null, contentValues);
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        if (!(bitmap == null || bitmap.isRecycled() || !recycle)) {
            bitmap.recycle();
        }
        this.seenKeys.remove(serviceId);
        return width;
    }

  /**
   * Finds the event running now on service str, or one without a start, skipping *****
   * placeholders, rows without a title and rows titled str3. The query groups by eventid and
   * orders by _id. A found row is returned as an EpgEvent with the same fields cursorToEvent
   * fills; otherwise a placeholder with reference str, name str2 and the localized no_details text
   * is returned. Any exception is logged and null returned.
   */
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
          // If every row was skipped the cursor is after the last row and the placeholder below is
          // returned instead.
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

  /**
   * Rewrites provider and provider_services for a profile from one mixed list: entries with hidden
   * set are providers, the others services. The old rows are deleted and committed first; an empty
   * list deletes nothing. Providers get _id 0, 1, 2 by first appearance of their reference,
   * duplicates sharing an id. A service's prov_id is the id of the provider whose reference equals
   * its sourceRef, or NULL when none does, which getProviderServicesCursor and view_services treat
   * as having no provider.
   */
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
          // locked is stored as the radio flag, 1 or 0.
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
          // The batch is flushed when the counter passes 100, so each full batch holds 101 rows.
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

  /**
   * Returns the decoded picon for a service id, using the key id_DARK when z is set. seenKeys
   * answers known misses without a query and bitmapCache answers hits. For a dark request both
   * id_DARK and id are queried, ordered serviceid DESC so the dark row comes first when it exists.
   * No row, a row with a null blob, or any exception marks the key as missing.
   */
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
          // decodeStream returns null for undecodable bytes; that null is stored and returned for
          // this key from then on.
          this.bitmapCache.put(str, BitmapFactory.decodeStream(new ByteArrayInputStream(blob)));
          // Hits do not move a key in cacheOrder, so eviction removes the key that entered first,
          // not the least used one.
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

  /**
   * Adds a search history row; the title is stored with doubled double quotes.
   */
  public final void addSearchHistory(String str) {
    this.database.beginTransactionNonExclusive();
    ContentValues contentValues = new ContentValues();
    contentValues.put("title", escapeSqlString(str));
    this.database.insert("searchhistory", null, contentValues);
    this.database.setTransactionSuccessful();
    this.database.endTransaction();
  }

  /**
   * Deletes search requests of every profile by title. The argument is escaped before binding
   * because replaceSearchRequests stores titles escaped, so a title containing a double quote
   * matches its stored form.
   */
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

  /**
   * Writes search requests for profile i; with z false every stored request of every profile is
   * deleted first, with z true the new ones are appended. The mapping mirrors readAutoTimers:
   * title from title3, match from name3, dt_from and dt_to from endTime and channelRef, type from
   * count2, lastbegin from endTimestamp, endtime from startTimestamp, and exclude/include from the
   * crossed rule encoders. Title and match are stored escaped.
   */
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
      FastDateFormat timestampFormat = getTimestampFormat();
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
      FastDateFormat timestampFormat = getTimestampFormat();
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
      FastDateFormat timestampFormat2 = getTimestampFormat();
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
      contentValues.put("location", autoTimer.note);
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
    if (EpgController.instance == null || !(EpgController.getInstance().alarmsSuspended || EpgController.getInstance().isLegacyBuild || EpgController.getInstance().dvbPlayer || EpgController.getInstance().dvbPlayerAlt)) {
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
      FastDateFormat timestampFormat = getTimestampFormat();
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
    FastDateFormat timestampFormat = getTimestampFormat();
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
		EpgController.log("IPTV updateIPTVChannels for Ids " + joinInts(groupIdArray, false), false, false, false);

		ArrayList finalBouquets = new ArrayList();

		int ctr = 0;

		HashMap iptvGroupMap = new HashMap();

		for (Integer groupId : (ArrayList<Integer>) groupIdArray) {

			inst = EpgController.getOrCreateInstance(context);
			inst.runTask(ctr++, "IPTV_GROUP_PROGRESS");

			List<Recording> foundGroups = getGroups(groupId);
			if (foundGroups.size() != 1) {
				EpgController.logVerbose("IPTV groupId " + groupId + " resulted in different size " + foundGroups.size());
			}
			Iterator iter = foundGroups.iterator();
			while (iter.hasNext()) {
				Recording playlist = (Recording) iter.next();

				if (getLists(playlist.end).size() > 0 && !((Tuner) getLists(playlist.end).get(0)).enabled) {
					if (!iptvGroupMap.containsKey(playlist.end)) {
						iptvGroupMap.put(playlist.end, new ArrayList<Recording>());
					}

					((List<Recording>) iptvGroupMap.get(playlist.end)).add(playlist);
				} else {
					// Separate bouquet per group
					if (!playlist.active) continue;
					ServiceBouquet bq = new ServiceBouquet(10000);
					bq.setTitle(playlist.name);
					bq.id = String.valueOf(playlist.length);
					bq.count = playlist.start;

					boolean isInternal = false;

					ArrayList lists = getLists(playlist.end);
					if (lists.size() == 1)
						isInternal = ((Tuner) lists.get(0)).active;

					ArrayList channels = getChannelsForGroup(groupId, playlist, isInternal);

					bq.setServices(channels);

					saveBouquetsAndServices(0, Collections.singletonList(bq), true, true);
					finalBouquets.add(bq.id);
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
					gid = playlist.length;
					lcnOffset = playlist.start;
				}

				Integer gid1 = playlist.length;
				boolean isInternal = false;
				ArrayList lists = getLists(playlist.end);
				if (lists.size() == 1)
					isInternal = ((Tuner) lists.get(0)).active;

				ArrayList channels = getChannelsForGroup(gid1, playlist, isInternal);
				list.addAll(channels);
			}

			ServiceBouquet bq = new ServiceBouquet(10000);
			bq.setTitle(list1.name);
			bq.id = String.valueOf(gid);
			bq.count = lcnOffset;

			bq.setServices(list);
			saveBouquetsAndServices(0, Collections.singletonList(bq), true, true);
			finalBouquets.add(bq.id);
		}


		EpgController.log("IPTV updateIPTV save finished", false, false, false);


		EpgController.getOrCreateInstance(context).clearServiceListeners();

		List<ServiceBouquet> bqs = EpgController.getOrCreateInstance(context).loadBouquets(0, false, true);

		ArrayList resultBqs = new ArrayList();
		for (ServiceBouquet bq : bqs) {
			if (finalBouquets.contains(bq.id))
				resultBqs.add(bq);
		}
		EpgController.log("IPTV updateIPTV save finished with bqs " + finalBouquets.size(), false, false, false);

	}


	public final ArrayList getChannelsForGroup(Integer grpId, Recording playlist, boolean playStream) {
		ArrayList channels = new ArrayList();

		// Create bouquet from channels of group
		String selection1 = "group_id = " + playlist.length;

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
					channel.parentRef = String.valueOf(cursor.getInt(colIdChannelId));
					channel.provider = cursor.getString(colIdPicon);

					if (grpId != null && grpId == -1) {
						// Add incrementing sort index to sort by name
						channel.serviceId = internalCtr++;
					} else {
						// Put channels at playlist position
						channel.serviceId = cursor.getInt(colIdPos);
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

				String title = entry.serviceName2;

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
				((List) duplicateChecker.get(title)).add(entry.serviceName2);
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
				Collections.sort(ex, new PreferredVersionComparator(isRaw, isHevc, is4k, isFhd, isHd, isSd));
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
				if (duplicateRemover.contains(entry.serviceName2)) {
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
			localCursor = queryMoviesForLocation(null);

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
						.append(" = ? ")
						.append("WHERE ").append("servicereffile")
						.append(" = ? ")
						.append("AND ").append("title")
						.append(" = ? ")
						.append("AND ").append("timestamp")
						.append(" = ? ");

				try {
					database.execSQL(update.toString(), new Object[]{grpTitle, serviceRef, title, timestamp});
				} catch (Exception e) {
					EpgController.logVerbose(e.getMessage());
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

		query.append("end").append(" >= \"").append(getTimestampFormat().format(new Date())).append("\"");

		if (filter.hasTag()) {
			try {
				String start = getTimeFormat().format(DateUtils.parseDate(filter.endTime, new String[]{getTimeFormat().getPattern()}));
				String end = getTimeFormat().format(DateUtils.parseDate(filter.channelRef, new String[]{getTimeFormat().getPattern()}));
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
				String start = getTimestampFormat().format(filter.getStartDate());
				query.append(" AND ").append("start").append(" >= \"").append(start).append("\"");

				if (filter.getEndDate() != null) {
					String end;
					end = getTimestampFormat().format(filter.getEndDate());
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
					bqs.add(bq.id);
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

		String now = getTimestampFormatLocal().format(new Date());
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
		return queryMovies(sortOrder, sortType, direction, PreferencesManager.init(context).getOtherProfileId(), grouped, timeRange);
	}

	public final String buildSelectionSuffix(boolean includeProfileFilter) {
		return buildPidWhereClause(PreferencesManager.init(context).getOtherProfileId(), true, includeProfileFilter);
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
