package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.core.EpgController;
import app.format.DateFormatter;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.model2.Setting;
import app.prefs.PreferencesManager;

public final class EpgDatabaseHelper extends SQLiteOpenHelper {

    public static final Locale germanLocale = new Locale("de");
    public static DateFormatter dateTimeFormat = null;
    public static DateFormatter dateFormat = null;
    public static DateFormatter dateTimeFormatOther = null;
    public static Integer cachedCount = null;
    public final Context context;
    public SQLiteDatabase database;
    public final HashSet seenKeys = new HashSet<>();

    public final Cursor getOverviewCursor(Date startDate, ServiceBouquet bouquet, boolean excludeSpecial) {
        Cursor c = null;
        try {
            final EpgController controller = EpgController.getOrCreateInstance(this.context);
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
            String timestamp = getTimestampFormatLocal().format(startDate);
            String sq = "bqid=" + i + " AND ((start <= \"" + timestamp + "\" AND end > \""
                    + timestamp + "\") OR start IS NULL)";
            int pid = PreferencesManager.init(this.context).getActiveProfileId();

            String pidFilter;
            String servicePidFilter;
            if (pid == 0) {
                pidFilter = " AND pid IS NULL AND pid_events IS NULL ";
                servicePidFilter = " AND pid IS NULL";
            }
            else {
                pidFilter = " AND pid = " + pid + " AND pid_events = " + pid;
                servicePidFilter = " AND pid = " + pid;
            }
            sq = sq + pidFilter;

            if (excludeSpecial) {
                sq = sq + " AND serviceref NOT LIKE '1:64:%' " +
                        " AND serviceref NOT LIKE '1:832:%' ";
            }

            String q2 = "view_events_overview.bqid=" + i + " " + pidFilter
                    + " AND ((view_events_overview.start <= \"" + timestamp + "\" AND view_events_overview.end > \""
                    + timestamp + "\") OR view_events_overview.start IS NULL)";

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

            String query = sq
                    + " UNION " + s2;
            c = database != null
                    ? database.query("view_events_overview", null, query, null,
                    "serviceref", null, "pos ASC,serviceref DESC")
                    : null;
        } catch (Exception ex) {
            EpgController.logException("Exception in getCursorEPGOverview()", ex);
            if (database != null && !PreferencesManager.getInstance().getBoolean2("fix_db", false)) {
                database.execSQL("DROP VIEW IF EXISTS view_events_overview");
                database.execSQL("create view view_events_overview AS SELECT services.serviceref,services.pos,services.servicename,services.bqid,services.pid,events.start,events.end,events.duration,events.currenttime,events.title,events.description,events.eventid,events.servicename,events.bouquet,events.nextevent_title,events.description_extended,events.nextevent,events.sortorder,services._id,events.serviceref,events.pid as pid_events,events.movie,events.timer,events.genre FROM services  LEFT OUTER JOIN events ON services.serviceref = events.serviceref WHERE (services.bouquet = events.bouquet) OR events.start IS NULL");
                PreferencesManager.getInstance().putBoolean("fix_db", true);
            }
        }
        return c;
    }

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
            selectionArgs.add(svc.getServiceRef());
        }
        else {
            s = s + "title !=\"*****\" AND ";
        }

        // Add time filter
        String timeFormat = getTimestampFormat().format(new Date());
        s = s + "end >= \"" + timeFormat + "\"";

        // Add PID filter
        EpgController.getOrCreateInstance(this.context);
        boolean allProfiles = EpgController.multiProfileMode;
        if (!allProfiles) {
            EpgController.getOrCreateInstance(this.context);
            allProfiles = EpgController.multiProfileView;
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

            String orderBy = "start";
            EpgController.getOrCreateInstance(this.context);
            if (!EpgController.dvbPlayerAlt
                    && !EpgController.dvbPlayer
                    && !EpgController.genreLoaded) {
                orderBy = "_id";
            }

            String startTime = getFullDateTimeFormat().format(startDate);
            if (dateTimeFormat == null) {
                dateTimeFormat = DateFormatter.getInstance("yyyy-MM-dd HH:mm:ss", germanLocale);
            }
            String s = "bqid=" + i + " AND ((end >= \"" +
                    startTime +
                    "\" AND start <= \"" +
                    dateTimeFormat.format(endDate) +
                    "\") OR start IS NULL)";

            boolean allProfiles = false;
            if (EpgController.instance != null) {
                EpgController.getInstance();
                allProfiles = EpgController.skipPid999;
            }

            String q;
            if (allProfiles) {
                q = "(pid_events IS NULL OR pid_events != 999) AND " + s;
            }
            else if (pid == 0) {
                q = "(pid_events IS NULL) AND " + s;
            }
            else {
                q = "(pid_events = " + pid + ") AND " + s;
            }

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

    public final Cursor queryMoviesForLocation(String location) {
        return queryMovies(location, 0, null,
                PreferencesManager.init(this.context).getActiveProfileId(),
                false, null);
    }

    public final void replaceLocations(int profileId, List locations) {
        database.beginTransactionNonExclusive();
        database.delete("locations", null, null);
        ArrayList values = new ArrayList();
        int index = 0;

        for (Object obj : locations) {
            final Setting setting = (Setting) obj;
            ContentValues cv = new ContentValues();
            cv.put("_id", index);
            
            if (setting.path != null && !setting.path.endsWith("/")) {
                setting.path += "/";
            }
            
            cv.put("title", setting.path);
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
            whereClause = whereClause + " AND " + "(tags = \"" + escapeSqlString(filterTag) +
                    "\" OR " + "tags" + " LIKE \"" + escapeSqlString(filterTag) +
                    " %\" OR " + "tags" + " LIKE \"% " + escapeSqlString(filterTag) +
                    "\" OR " + "tags" + " LIKE \"% " + escapeSqlString(filterTag) + " %\")";
        }

        if (forceGroupBy) {
            if (groupFilter != null) {
                s = "SELECT movies.*, 1 as groupCount FROM movies WHERE " +
                        whereClause + " AND " + "grouptitle" + " = '" +
                        escapeSqlString(groupFilter.replace("'", "''")) +
                        "' ORDER BY " + orderBy;
            }
            else {
                s = "SELECT movies.*, COUNT(grouptitle) as groupCount, SUM(size) as size FROM movies WHERE " +
                        whereClause + " GROUP BY " + "grouptitle" + " ORDER BY " + orderBy;
            }
        }
        else {
            s = "SELECT * FROM movies WHERE " + whereClause + " ORDER BY " + orderBy;
        }
        return database.rawQuery(s, null);
    }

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
                service.setServiceName(
                        c.getString(c.getColumnIndex("servicename")));
                service.setServiceRef(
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
                service.sourceRef
                        = str2 != null ? str2.replace("'", "\"") : str2;
                if (service.getServiceRef() != null) {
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
                str2 = str2 + " AND prov_id = " + radioService.providerId;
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

        if (bouquets.size() <= 0) return;

        database.beginTransactionNonExclusive();
        String c2 = "pid IS NULL";
        if (profileId != 0) {
            c2 = "pid = " + profileId;
        }
        database.delete("bouquets", c2, null);

        ArrayList contentValuesList = new ArrayList();
        ArrayList seenIds = new ArrayList();

        for (Object arrItem : bouquets) {
            ServiceBouquet bq = (ServiceBouquet) arrItem;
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

}
