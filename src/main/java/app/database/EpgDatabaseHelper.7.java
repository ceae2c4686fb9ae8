package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import logging.Logger;
import app.model2.EpgEvent;
import app.prefs.PreferencesManager;
import util.DateFormatter;

public final class EpgDatabaseHelper extends SQLiteOpenHelper {
    public final Context context;
    public SQLiteDatabase database;
    public static DateFormatter dateFormatter = null;
    public final HashSet seenKeys = new HashSet();
    public static DateFormatter timeFormatter = null;
    public static DateFormatter dateFormat = null;

    // Applies every schema step newer than the old version, in ascending order.
    @Override
    public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        Logger.log("DatabaseHelper: Upgrading database from version " + oldVersion + " to " + newVersion, false, false, false);
        try {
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
            Logger.logException("Exception onUpgrade DB", e);
            PreferencesManager.getInstance().putString("upgrade_error", "169: " + e.getMessage());
        }
        Logger.log("DatabaseHelper: Upgrading database from version " + oldVersion + " to " + newVersion + " finished.", false, false, false);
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
            String title = String.valueOf((String) it.next());
            this.database.delete("locations", "title" + "=? OR " + "title" + "=?", new String[]{title, title + "\\"});
        }
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
    }

    public final EpgEvent findMovie(String title, String startMillis) {
        String selection = "title = \"" + escapeSqlString(title) + "\"";
        if (startMillis != null && startMillis.trim().length() > 0) {
            selection = selection + " AND " + "time" + " >= \"" + getTimestampFormatLocal().formatMillis(Long.parseLong(startMillis) - 60000) + "\" AND " + "time" + " < \"" + getTimestampFormatLocal().formatMillis(Long.parseLong(startMillis) + 60000) + "\"";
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
}
