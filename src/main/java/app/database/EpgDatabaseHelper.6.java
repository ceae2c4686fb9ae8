package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.config.ConfigExporter;
import app.core.EpgController;
import app.format.DateFormatter;
import app.model2.PathHistory;
import app.model2.RecordingInfo;
import app.model2.Tuner;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class EpgDatabaseHelper extends SQLiteOpenHelper {

    public static DateFormatter lastFormatter = null;
    public static DateFormatter altFormatter  = null;
    public static DateFormatter dateTimeFormatOther = null;
    public static DateFormatter dateFormat = null;
    public SQLiteDatabase database;
    public final Context context;

    public static final Locale germanLocale = new Locale("de");
    public final HashSet seenKeys = new HashSet();

    public final void saveIptvLists(ArrayList lists) {
        lists.size();
        this.database.beginTransactionNonExclusive();
        this.database.delete("iptv_list", null, null);
        ArrayList values_list = new ArrayList();
        for (Tuner list : (ArrayList<Tuner>)lists) {
            ContentValues values = new ContentValues();
            Integer listId = list.index;
            // Lists without an id get the next free one
            list.index = Integer.valueOf(listId != null ? listId.intValue() : getMaxId("listid", "iptv_list") + 1);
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

    public final PathHistory getLocations(int pid, boolean check_state) {
        String selection = "pid IS NULL";
        if (pid != 0) {
            selection = android.support.v4.media.b_2.b("pid = ", pid);
        }
        String final_selection = selection;
        if (check_state) {
            final_selection = androidx.appcompat.widget.s_2.a(selection, " AND ", "enabled", " = 1");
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

    public final int getMaxId(String id, String table) {
        Cursor c = this.database.rawQuery(androidx.appcompat.widget.s_2.a("SELECT MAX(", id, ") FROM ", table), null);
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
                    str = android.support.v4.media.c_2.b(str, "/");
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
                    path = android.support.v4.media.c_2.b(path, "/");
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

    public final void deleteDuplicateMovies(String log) {
        String old_path = "/media/hdd/movie";
        if (log.equals("/media/hdd/movie")) {
            old_path = "/hdd/movie";
        }
        ArrayList delete_list = new ArrayList();
        Cursor cursor = queryRows(null);
        Cursor cursor2 = queryRows(null);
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
        if (stripSlash && groupname != null && groupname.endsWith("/")) {
            groupname = groupname.substring(0, groupname.length() - 1);
        }
        StringBuilder sb = new StringBuilder();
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
            StringBuilder builder2 = android.support.v4.media.c_2.c(where);
            builder2.append(" AND ");
            builder2.append(filepath).append(" NOT IN (");
            builder2.append(sb3).append(")");
            where = builder2.toString();
            if (pid2 == 0) {
                where = androidx.appcompat.widget.s_2.a(where, " AND ", "pid2", " IS NULL");
            } else {
                where = where + " AND pid2 = " + pid2;
            }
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
            StringBuilder whereBuilder = android.support.v4.media.c_2.c("file = \"");
            whereBuilder.append(escapeSqlString(values3.get("file"))).append("\"");
            db.update("movies", values3, whereBuilder.toString(), null);
        }
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
    }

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
            db.execSQL("create table events(_id integer primary key autoincrement, timestamp text, start text,end text,duration integer,currenttime text,title text,description text,serviceref text,eventid text,servicename text,bouquet text,nextevent_title text,description_extended text,nextevent integer, sortorder integer, movie integer, sr integer, genre integer, timer integer, pid integer);");
            db.execSQL("CREATE INDEX events_serviceref_idx ON events(serviceref);");
            db.execSQL("CREATE INDEX events_sort_idx ON events(sortorder);");
            db.execSQL("create table locations(_id integer, title text, pid integer, enabled integer, name text);");
            db.execSQL("create table search(_id integer primary key autoincrement, timestamp text, start text,end text,duration integer,currenttime text,title text,description text,serviceref text,eventid text,servicename text,nextevent_title text,bouquet text,description_extended text,nextevent integer);");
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
            db.execSQL("create view view_search_suggestions AS SELECT DISTINCT(title) as _id, title FROM events WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM movies WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM timer WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM provider_services WHERE title IS NOT NULL UNION SELECT DISTINCT(title) as _id, title FROM searchhistory WHERE title IS NOT NULL UNION SELECT DISTINCT(servicename) as _id, servicename as title FROM services WHERE servicename IS NOT NULL;");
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
            androidx.appcompat.widget.s_2.c(ex, android.support.v4.media.c_2.c("ERROR on creating database "), false, false, false);
        }
    }
}
