package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import app.autotimer.SearchCriteria;
import app.core.EpgController;
import app.model2.CounterHolder;
import app.model2.DefaultService;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import util.DateFormatter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class EpgDatabaseHelper extends SQLiteOpenHelper {

	public SQLiteDatabase database;

	public static DateFormatter channelCache = null;
	public static DateFormatter dateFormat = null;
	public static DateFormatter displayFormatter = null;
	public static DateFormatter cachedDateFormat = null;
	public static DateFormatter eventDateFormat = null;
	public static Integer cachedCount = null;
	public final Context context;

	/**
	 * Moves a service to the given position within its bouquet and rewrites all services
	 * of the bouquet with consecutive positions.
	 */
	public final void reorderServices(int selectedServicePosition, int profileId, ServiceBouquet bouquet, ServiceEntry entry)  {
		ArrayList<ServiceEntry> services = new ArrayList<>();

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
				if (entry.getReference().equals(svc.getReference())) {
					entry.streamUrl = bouquet.title;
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

    public final Cursor queryTimersByPattern(int sort, String pattern, boolean all, boolean using_desc, boolean groupByTitle) {
        String updateSql = "";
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

    public final synchronized void saveBouquetsAndServices(int profileId, List<ServiceBouquet> bouquets, boolean deleteBouquets, boolean deleteServices) {

    	// Make bouquet titles unique (case insensitive) by appending a counter
    	ArrayList<String> distinctTitles = new ArrayList<>();
    	for (ServiceBouquet b : bouquets) {
    		if (!b.loaded) b.loadServices();
    		String title = b.title;
    		if (distinctTitles.contains(title.toUpperCase())) {
    			int i = 2;
    			while (distinctTitles.contains(title.toUpperCase())) {
    				title = b.title + " ("+i+")";
    				i++;
    			}
    			b.setTitle(title);
    		}
    		distinctTitles.add(b.title.toUpperCase());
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
	                	if (!bouquetIds.contains(Integer.valueOf(bouquet.id))) {
	                		bouquetIds.add(Integer.valueOf(bouquet.id));
	                	}
	                }
	                
	                bouquetWhere += " AND bouquetid IN(" + joinIntegers(bouquetIds, true) + ")";
	                servicesWhere += " AND bqid IN(" + joinIntegers(bouquetIds, false) + ")";
	                EpgController.log("saveBouquetsAndServicesToDatabase deleting bqs: "+joinIntegers(bouquetIds, false), false, false, false);
            	}

                final int deletedBouquetCount = database.delete("bouquets", bouquetWhere, null);
                int deletedServicesCount = database.delete("services", servicesWhere, null);
                
                EpgController.log("saveBouquetsAndServicesToDatabase deleted bqs "+deletedBouquetCount+" / svcs "+deletedServicesCount+" SQL: "+bouquetWhere, false, false, false);

            } catch (Exception e) {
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
                newBouquetID = getMaxId("_id", "bouquets") + 1;
            }

            int batchIfCount = 0;
            int batchCount = 0;
            for (ServiceBouquet bouquet : bouquets) {
                // Create SQL INSERT statement
                ContentValues values = new ContentValues();
                int mainId = newBouquetID;
                if (usesEnigma2BouquetRefForID && bouquet.id != null) mainId = Integer.parseInt(bouquet.id);
                values.put("_id", mainId);
                values.put("pos", bouquet.count);
                values.put("bouquetid", bouquet.id);
                values.put("title", bouquet.title);
                
                if (profileId != 0) 
                	values.put("pid", profileId);

				bouquetsToBeAdded.add(values);

            	newBouquetID++;

                int servicePosition = 0;

                for (ServiceEntry service : bouquet.getServices()) {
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

                    values.put("bouquet", bouquet.title);
                    values.put("servicename", service.serviceName2);
                    values.put("serviceref", service.getReference());
                    if (service.sourceRef != null) {
                        values.put("altserviceref", service.sourceRef.replace("\"", "'"));
                    } else {
                        values.put("altserviceref", (String) null);
                    }

                    values.put("epgurl", service.url);
                    values.put("svcid", service.parentRef);
                    values.put("piconurl", service.provider);

                    servicesToBeAdded.add(values);

                    if (!EpgEvent.isSpecialEntry(service.getReference(), service.serviceName2)) servicePosition++;
                    batchCount++;
                    batchIfCount++;
                    // Insert services in batches of 100
                    if (batchIfCount >= 100) {
                        batchIfCount = 0;
                        if (deleteServices)     
                        	EpgController.getOrCreateInstance(context).runTask(100, "PROGRESS_SAVE_SERVICES");
                        bulkInsert("services", servicesToBeAdded);
                        EpgController.log("saveBouquetsAndServicesToDatabase finished svcs "+servicesToBeAdded.size(), false, false, false);
                        servicesToBeAdded.clear();
                    }
                }
            }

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

	public final void saveCover(String eventRef, Bitmap cover) {
		database.beginTransaction();

		ContentValues values = new ContentValues();
		byte[] coverData = null;
		if (cover != null) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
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

	public final void saveDefaultService(DefaultService def) {
		database.beginTransactionNonExclusive();
		try {
			String whereClause = "serviceref = \"" + EpgDatabaseHelper.sanitizeBouquetName(def.serviceRef) + "\"";
			database.delete("default_services", whereClause, null);
			if ((def.aspect == 0 || def.aspect == -1) && def.audio == -1 && def.subtitle == -1 && def.player == null && def.hw == -1 && def.delay == -1)
                // nothing to add to database, job done
                return;
			ContentValues values = new ContentValues();
			values.put("serviceref", def.serviceRef);
			values.put("aspect", def.aspect);
			values.put("audio", def.audio);
			values.put("subtitle", def.subtitle);
			values.put("player", def.player);
            values.put("hw", def.hw);
            values.put("delay", def.delay);

            database.insert("default_services", null, values);
		} finally {
			database.setTransactionSuccessful();
			database.endTransaction();
		}
    }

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
            values.put("duration", event.durationSeconds / 60);
            values.put("currenttime", event.sourceId);
            values.put("title", event.getTitle());
            values.put("description", event.shortDesc);
            values.put("description_extended", event.longDesc);
            values.put("serviceref", event.getReference());
            values.put("servicename", event.getName());
            if (bouquetName != null) values.put("bouquet", bouquetName);

            if (event.parent != null && event.parent.id != null && !event.parent.id.equalsIgnoreCase("none")) {
                try {
                    values.put("nextevent", Integer.parseInt(event.parent.id));
                    values.put("nextevent_title", event.getTitle());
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

    public final void clearBouquetsAndServices () {
        database.beginTransactionNonExclusive();

        database.delete("bouquets", null, null);
        database.delete("services", null, null);

        database.setTransactionSuccessful();

        // End transaction
        database.endTransaction();
    }
}
