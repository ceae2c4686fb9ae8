package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.prefs.PreferencesManager;

import app.core.EpgController;

import app.model2.ServiceEntry;
import app.model2.CounterHolder;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.autotimer.SearchCriteria;
import util.DateFormatter;

public final class EpgDatabaseHelper extends SQLiteOpenHelper {

    public static DateFormatter timestampFormatter = null;
    public static DateFormatter localTimestampFormatter = null;
    public static DateFormatter dateFormatter = null;
    public static DateFormatter timeFormatter = null;
    public static DateFormatter displayDateFormatter = null;
    public static DateFormatter displayTimeFormatter = null;
    public static Integer cachedCount = null;
    public static ArrayList cachedList = null;

    public SQLiteDatabase database;
    public ArrayList<ServiceBouquet> bouquetCache = null;
    public final Context context;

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

        for (var entry : (ArrayList<ServiceEntry>) serviceList) {
            ServiceEntry service = (ServiceEntry) entry;
            expectedList.add(service.getReference());
        }
            int refIndex = cursor.getColumnIndex("serviceid");
            int imageIndex = cursor.getColumnIndex("picon");
            cursor.moveToFirst();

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

    public static String sanitizeBouquetName(String input) {
        if (input == null) {
            return "";
        } else {
            String cleaned = input.contains("FROM BOUQUET") ? input.substring(0, input.indexOf("FROM BOUQUET")).replace("[", "").replace("]", "") : input;
            cleaned = cleaned.replace("\"", "");
            return cleaned;
        }
    }

    public static String escapeSqlString(Object value) {
        if (value instanceof String) {
            String str = (String) value;
            str = str.replace("\"", "\"\"");
            return str;
        } else {
            return "";
        }
    }

    public static void putAutoTimerValues(SearchCriteria criteria, ContentValues values, int pid) {
        values.put("timestamp", getTimestampFormat().format(new Date()));
        values.put("aid", criteria.name2);
        values.put("title", criteria.getTitle());
        values.put("match", criteria.getSortBy());
        values.put("after", criteria.getStartDateRaw());
        values.put("afterevent", criteria.getPrimaryValue());
        values.put("before", criteria.getEndDateRaw());
        values.put("counter", criteria.flags2);
        values.put("counterformat", criteria.counterFormat);
        values.put("encoding", criteria.getCharset());
        values.put("timerfrom", criteria.getTag());
        values.put("lastactivation", criteria.lastActivation);
        values.put("lastbegin", criteria.getLastBegin());
        values.put("left", criteria.left);
        values.put("location", criteria.getLabel());
        values.put("offset", criteria.range);
        values.put("searchcase", criteria.getCaseSensitivity());
        values.put("searchtype", criteria.getMatchType());
        values.put("timerto", criteria.getSubject());
        values.put("avoidduplicate", criteria.avoidDuplicate);
        values.put("maxduration", criteria.count);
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

        if(criteria.isEnabled2()) {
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

    public final ArrayList getActiveTimers() {
        ArrayList events = new ArrayList();
        String currentTimeStr = getTimestampFormatLocal().format(new Date());
        String where = "disabled = 0  AND end > \"" + currentTimeStr + "\" AND " + "start" + " <= \"" + currentTimeStr + "\"";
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
                        updatedBouquet.bouquetId = cursor.getString(cursor.getColumnIndex("bouquetid"));
                        updatedBouquet.count = cursor.getInt(cursor.getColumnIndex("pos"));
                        updatedBouquet.setTitle(uniqueTitle(cursor.getString(cursor.getColumnIndex("title")), updatedBouquets));
                        updatedBouquet.sortOrder = cursor.getInt(cursor.getColumnIndex("_id"));
                        if (!isRetry) {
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
            EpgController.logException("Exception in getBouquets", e);
            return updatedBouquets;
        }

        ArrayList result = new ArrayList(updatedBouquets);
        if (!useCache && !isRetry) {
            this.bouquetCache = new ArrayList();
            this.bouquetCache.addAll(updatedBouquets);
        }

        EpgController.getOrCreateInstance(this.context).runTask(null, "BOUQUETS_LOADED");
        return result;
    }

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
        String bouquetArg = sanitizeBouquetName(bouquetId);
        if ("Movie".equalsIgnoreCase(bouquetId)) {
            bouquetArg = bouquetId;
        }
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
            if (pid == 0) {
                pidClause = "AND (s.pid = 0 or s.pid IS NULL) AND (e.pid = 0 or e.pid IS NULL OR e.pid = 999) ";
                eventPidClause = "AND (pid = 0 or pid IS NULL) ";
            } else {
                pidClause = "AND s.pid = " + pid + " AND (e.pid = " + pid + "  OR e.pid = 999) ";
                eventPidClause = "AND pid = " + pid + " ";
            }
            String sql;
            String[] sqlArgs;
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
                queryBuilder.append(getTimestampFormat().format(new Date()) + "' AND ");
                queryBuilder.append("end");
                queryBuilder.append(" >= '");
                queryBuilder.append(getTimestampFormat().format(new Date()) + "'");
                String singleQuery = queryBuilder.toString();

                StringBuilder unionQuery = new StringBuilder();
                StringBuilder sb3 = new StringBuilder();
                sb3.append("SELECT _id,timestamp,title,start,end,duration,currenttime,description,description_extended,serviceref,servicename,eventid,bouquet,nextevent_title,nextevent,sortorder,movie,sr,timer,pid,genre,pos FROM (");
                sb3.append(singleQuery.replace("e.pid = 999", "e.pid IS NULL"));
                sb3.append(" UNION ");
                sb3.append(singleQuery);
                sb3.append(" AND ");
                sb3.append("e.serviceref");
                sb3.append(" NOT IN (");
                StringBuilder repBuilder = new StringBuilder();
                repBuilder.append(singleQuery.replace("e.pid = 999", "e.pid IS NULL").replace("e._id,e.timestamp,e.title,e.start,e.end,e.duration,e.currenttime,e.description,e.description_extended,e.serviceref,e.servicename,e.eventid,e.bouquet,e.nextevent_title,e.nextevent,e.sortorder,e.movie,e.sr,e.timer,e.pid,e.genre,s.pos", "DISTINCT(e.serviceref)"));
                sb3.append(repBuilder.toString());
                sb3.append(")");
                unionQuery.append(sb3.toString());
                unionQuery.append(" UNION ");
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
                repBuilder2.append(singleQuery.replace("e.pid = 999", "(e.pid IS NULL OR e.pid = 999)").replace("e._id,e.timestamp,e.title,e.start,e.end,e.duration,e.currenttime,e.description,e.description_extended,e.serviceref,e.servicename,e.eventid,e.bouquet,e.nextevent_title,e.nextevent,e.sortorder,e.movie,e.sr,e.timer,e.pid,e.genre,s.pos", "DISTINCT(e.serviceref)"));
                unionQuery.append(repBuilder2.toString());
                unionQuery.append(")");

                StringBuilder finalSql = new StringBuilder();
                finalSql.append(unionQuery.toString());
                finalSql.append(") group by serviceref ORDER BY POS ");
                sql = finalSql.toString();
                sqlArgs = new String[]{bouquetArg, bouquetArg, bouquetArg, bouquetArg, bouquetArg};
            } else {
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
            cursor = db.rawQuery(sql, sqlArgs);
        }
        return cursor;
    }
}
