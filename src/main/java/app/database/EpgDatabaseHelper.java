package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.media.g_2;

import app.core.EpgController;
import app.dates.DateParser;
import app.format.DateFormatter;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.prefs.PreferencesManager;
import app.timer.AutoTimer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class EpgDatabaseHelper extends SQLiteOpenHelper
{
   public static final Locale germanLocale;
   public static DateFormatter lastFormatter;
   public static DateFormatter altFormatter;
   public static DateFormatter eventDateFormat;
   public static DateFormatter dateTimeFormatOther;
   public static DateFormatter channelCache;
   public static DateFormatter timeFormat2;
   public static DateFormatter dateFormat;
   public static DateFormatter dateWeekdayFormat;
   public static DateFormatter dateWeekdayLongFormat;
   public static DateFormatter dateTimeShortFormat;
   public static DateFormatter dateTimeWeekdayFormat;
   public static DateFormatter displayFormatter;
   public static DateFormatter cachedTimeFormat;
   public static DateFormatter cachedDateFormat;
   public static DateFormatter timeFormat;
   public static DateFormatter dayMonthFormat;
   public static DateFormatter dayOfMonthFormat;
   public static DateFormatter monthNameFormat;
   public static DateFormatter cachedZoneFormat;
   public static DateFormatter shortDateFormat;
   public ArrayList<ServiceBouquet> bouquetCache;
   public SQLiteDatabase database;
   public final Context context;
   public final HashMap bitmapCache;
   public HashSet dirtyIds;
   public final HashSet seenKeys;
   public final ArrayList cacheOrder;
   public static Integer cachedCount = null;
   public static ArrayList cachedList = null;

   static {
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
      super(context, "database.db", null, 169);
      this.bitmapCache = new HashMap();
      this.seenKeys = new HashSet();
      this.cacheOrder = new ArrayList();
      this.bouquetCache = null;
      if (context == null) EpgController.logError("!!!!!!!!!! Context for database is NULL !!!!!!!");
      this.context = context;
   }

   public static List<String> buildDayLabels(int paramInt)
   {
      if (EpgDatabaseHelper.cachedList == null) {
         EpgDatabaseHelper.cachedList = new ArrayList();
         Calendar calendar = Calendar.getInstance();

         for(; calendar.get(7) != paramInt; calendar.add(7, 1)) ;

         int i;
         for(i = 0; i < 7; ++i) {
            EpgDatabaseHelper.cachedList.add(getWeekdayShortFormat().format(calendar).substring(0, 2));
            calendar.add(7, 1);
         }

         for(i = 0; i < 13; ++i) {
            ArrayList list = EpgDatabaseHelper.cachedList;
            if (EpgDatabaseHelper.dayOfMonthFormat == null) EpgDatabaseHelper.dayOfMonthFormat = DateFormatter.ofPattern(getTimePattern(0), getLocale());
            list.add(EpgDatabaseHelper.dayOfMonthFormat.format(calendar));
            calendar.add(7, 1);
         }
      }

      return EpgDatabaseHelper.cachedList;
   }

   public static DateFormatter getTimestampFormat()
   {
      if (EpgDatabaseHelper.lastFormatter == null) EpgDatabaseHelper.lastFormatter = DateFormatter.ofPatternInZone(EpgController.getTimeZone(), EpgDatabaseHelper.germanLocale, "yyyy-MM-dd HH:mm:ss");
      return EpgDatabaseHelper.lastFormatter;
   }

   public static String joinInts(ArrayList paramArrayList, boolean paramBoolean)
   {
      Iterator iterator = paramArrayList.iterator();
      StringBuilder stringBuilder = new StringBuilder();

      while(iterator.hasNext()) {
         Integer integer = (Integer)iterator.next();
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

   public static DateFormatter getTimestampFormatLocal()
   {
      if (EpgDatabaseHelper.altFormatter == null) EpgDatabaseHelper.altFormatter = DateFormatter.ofPatternInZone(EpgController.getTimeZone(), EpgDatabaseHelper.germanLocale, "yyyy-MM-dd HH:mm:ss");
      return EpgDatabaseHelper.altFormatter;
   }

   public static String joinQuoted(List paramList)
   {
      Iterator iterator = paramList.iterator();
      StringBuilder stringBuilder = new StringBuilder();

      while(iterator.hasNext()) {
         String sanitized = sanitizeBouquetName((String)iterator.next());
         if (stringBuilder.length() == 0) {
            stringBuilder = new StringBuilder(g_2.a("\"", sanitized, "\""));
         } else {
            com.google.android.gms.cast.a_2.c(stringBuilder, ",", "\"", sanitized, "\"");
         }
      }

      return stringBuilder.toString();
   }

   public static DateFormatter getFullDateTimeFormat()
   {
      if (EpgDatabaseHelper.dateTimeFormatOther == null) EpgDatabaseHelper.dateTimeFormatOther = DateFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", EpgDatabaseHelper.germanLocale);
      return EpgDatabaseHelper.dateTimeFormatOther;
   }

   public static DateFormatter getDateFormat()
   {
      if (EpgDatabaseHelper.dateFormat == null) EpgDatabaseHelper.dateFormat = DateFormatter.ofPattern(getTimePattern(2), getLocale());
      return EpgDatabaseHelper.dateFormat;
   }

   public static DateFormatter getDateTimeShortFormat()
   {
      if (EpgDatabaseHelper.dateTimeShortFormat == null) EpgDatabaseHelper.dateTimeShortFormat = DateFormatter.ofPattern(getTimePattern(6), getLocale());
      return EpgDatabaseHelper.dateTimeShortFormat;
   }

   public static DateFormatter getDateTimeWeekdayFormat()
   {
      if (EpgDatabaseHelper.dateTimeWeekdayFormat == null) EpgDatabaseHelper.dateTimeWeekdayFormat = DateFormatter.ofPattern(getTimePattern(5), getLocale());
      return EpgDatabaseHelper.dateTimeWeekdayFormat;
   }

   public static DateFormatter getDateWeekdayFormat()
   {
      if (EpgDatabaseHelper.dateWeekdayFormat == null) EpgDatabaseHelper.dateWeekdayFormat = DateFormatter.ofPattern(getTimePattern(3), getLocale());
      return EpgDatabaseHelper.dateWeekdayFormat;
   }

   public static DateFormatter getDateWeekdayLongFormat()
   {
      if (EpgDatabaseHelper.dateWeekdayLongFormat == null) EpgDatabaseHelper.dateWeekdayLongFormat = DateFormatter.ofPattern(getTimePattern(4), getLocale());
      return EpgDatabaseHelper.dateWeekdayLongFormat;
   }

   public static DateFormatter getWeekdayShortFormat()
   {
      if (EpgDatabaseHelper.timeFormat == null) EpgDatabaseHelper.timeFormat = DateFormatter.ofPattern(getTimePattern(10), getLocale());
      return EpgDatabaseHelper.timeFormat;
   }

   public static DateFormatter getDayMonthFormat()
   {
      if (EpgDatabaseHelper.dayMonthFormat == null) EpgDatabaseHelper.dayMonthFormat = DateFormatter.ofPattern(getTimePattern(11), getLocale());
      return EpgDatabaseHelper.dayMonthFormat;
   }

   public static DateFormatter getTimeFormat()
   {
      if (EpgDatabaseHelper.timeFormat2 == null) EpgDatabaseHelper.timeFormat2 = DateFormatter.ofPattern(getTimePattern(1), getLocale());
      return EpgDatabaseHelper.timeFormat2;
   }

   public static DateFormatter getHourMinuteFormat()
   {
      if (EpgDatabaseHelper.channelCache == null) EpgDatabaseHelper.channelCache = DateFormatter.ofPattern("HH:mm", EpgDatabaseHelper.germanLocale);
      return EpgDatabaseHelper.channelCache;
   }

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

   public static ArrayList readTimers(Cursor paramCursor) {
      ArrayList arrayList = new ArrayList();

      try {
         paramCursor.moveToFirst();

         while(!paramCursor.isAfterLast()){
            AutoTimer autoTimer = new AutoTimer();

            try {
               Date localDate;
               // set times
               localDate = DateParser.parse(paramCursor.getString(paramCursor.getColumnIndex("start")), getTimestampFormat().printer.pattern);
               autoTimer.startTime = localDate;
               autoTimer.eventId = AutoTimer.truncateSeconds(localDate);
               localDate = DateParser.parse(paramCursor.getString(paramCursor.getColumnIndex("end")), getTimestampFormat().printer.pattern);
               autoTimer.endTime = localDate;
               autoTimer.serviceId = AutoTimer.truncateSeconds(localDate);
               autoTimer.created = DateParser.parse(paramCursor.getString(paramCursor.getColumnIndex("startprepare")), getTimestampFormat().printer.pattern);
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
                  autoTimer.durationMinutes = Integer.parseInt(duration) / 60;
               } catch (Exception e) {
               }
               autoTimer.uniqueId = paramCursor.getString(paramCursor.getColumnIndex("eit"));
               autoTimer.serviceRef = paramCursor.getString(paramCursor.getColumnIndex("filename"));
               autoTimer.path = paramCursor.getString(paramCursor.getColumnIndex("firsttryprepare"));
               String justPlay = paramCursor.getString(paramCursor.getColumnIndex("justplay"));
               try{
                  autoTimer.startMargin = Integer.parseInt(justPlay);
               } catch (Exception e) {
                  autoTimer.startMargin = 0;
               }

               String pattern;
               pattern = paramCursor.getString(paramCursor.getColumnIndex("location"));
               if ("None".equalsIgnoreCase(pattern)) {
                  autoTimer.pattern = "";
               } else {
                  autoTimer.pattern = pattern;
               }
               autoTimer.channel = paramCursor.getString(paramCursor.getColumnIndex("logentries"));
               autoTimer.label = paramCursor.getString(paramCursor.getColumnIndex("nextactivation"));
               String repeated = paramCursor.getString(paramCursor.getColumnIndex("repeated"));
               try {
                  autoTimer.priority = Integer.parseInt(repeated);
               } catch (Exception e) {
               }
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
               arrayList.add(autoTimer);

               // date parser
               try {
                  Date date = DateParser.parse(paramCursor.getString(paramCursor.getColumnIndex("vpstime")), getTimestampFormat().printer.pattern);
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
         if (paramCursor != null) paramCursor.close();
      }

      return arrayList;}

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

         for(int i1 = 0; i1 < 30; ++i1) {
            if (arrayList.contains(calendar.get(7))) {
               if (matches > 0) stringBuilder.append(" OR ");
               stringBuilder.append("start");
               stringBuilder.append(" LIKE \"");
               stringBuilder.append(getTimestampFormat().format(calendar).substring(0, 10));
               stringBuilder.append("%\"");
               ++matches;
            }

            calendar.add(Calendar.DAY_OF_YEAR, 1);
         }
      } catch (Exception exception) {
      }

      if (stringBuilder.toString().length() > 0) {
         return "(" + stringBuilder + ")";
      } else {
         return "";
      }
   }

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

   public static Date parseDate(String str) throws ParseException {
      if (str != null && str.length() > 0) {
         Date date = DateParser.parse(str, getTimestampFormat().printer.pattern);
         return date;
      } else {
         throw new ParseException("Null value", 0);
      }
   }

   public static String getTimePattern(int paramInt) {
      if (paramInt == 0) {
         return "dd";
      } else {
         String str = PreferencesManager.getInstance().getString("time_format", "0");
         String str3;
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

         EpgController.log("!!!!!!! Unknown time pattern type: " + paramInt, false, false, false);
         String str2 = null;
         return str2;
      }
   }

}
