package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.appcompat.widget.s_2;

import app.database.EpgDatabaseHelper;
import app.epg.BaseXmlHandler;
import app.epg.FrontendStatusHandler;
import app.epg.LocationHandler;
import app.epg.ResultState;
import app.epg.ServiceHandler;
import app.json.JsonValueParser;
import app.json.MessageResultParser;
import app.model2.EpgEvent;
import app.model2.Parser;
import app.model2.Progress;
import app.model2.ServiceEntry;
import app.model2.SourceInfo;
import app.prefs.PreferencesManager;
import app.timer.AutoTimer;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.xml.parsers.SAXParser;

@SuppressLint("DefaultLocale")
public class DreamEpgConnection {
    public static DreamEpgConnection instance;
    public static String cachedText = "";
    public static int counter;
    public ArrayList cachedList;
    public String lastResult = "Unknown";
    public SAXParser saxParser = null;
    public boolean active = false;

    public final List<?> query(String path, Parser parser) {
        if (parser instanceof BaseXmlHandler) {
            return queryXml(path, (BaseXmlHandler) parser);
        }
        if (parser instanceof JsonValueParser) {
            return queryJson(path, (JsonValueParser) parser);
        }
        return null;
    }

    public final List<?> queryXml(String path, BaseXmlHandler handler) {
        return executeRequest(path, handler, PreferencesManager.getInstance().getBoolean2("check_https_internal", false), PreferencesManager.getInstance().getString2("edittext_user_internal", ""), PreferencesManager.getInstance().getString2("edittext_password_internal", ""), PreferencesManager.getInstance().getString2("edittext_host_internal", ""), PreferencesManager.getInstance().getString2("edittext_port_internal", ""), null, PreferencesManager.getInstance().getBoolean2("check_useauthentication_internal", false), PreferencesManager.getInstance().getString2("session_token", ""), 90000);
    }

    public final List<?> queryJson(String path, JsonValueParser jsonValueParser) {
        return executeRequest(path, null, PreferencesManager.getInstance().getBoolean2("check_https_internal", false), PreferencesManager.getInstance().getString2("edittext_user_internal", ""), PreferencesManager.getInstance().getString2("edittext_password_internal", ""), PreferencesManager.getInstance().getString2("edittext_host_internal", ""), PreferencesManager.getInstance().getString2("edittext_port_internal", ""), jsonValueParser, PreferencesManager.getInstance().getBoolean2("check_useauthentication_internal", false), PreferencesManager.getInstance().getString2("session_token", ""), 90000);
    }

    public final void sendCommand(String path) {
        executeRequest(path, null, PreferencesManager.getInstance().getBoolean2("check_https_internal", false), PreferencesManager.getInstance().getString2("edittext_user_internal", ""), PreferencesManager.getInstance().getString2("edittext_password_internal", ""), PreferencesManager.getInstance().getString2("edittext_host_internal", ""), PreferencesManager.getInstance().getString2("edittext_port_internal", ""), null, PreferencesManager.getInstance().getBoolean2("check_useauthentication_internal", false), PreferencesManager.getInstance().getString2("session_token", ""), 90000);
    }

    public final List<ServiceEntry> getServices(String serviceRef) {
        EpgController.log("Get services", false, false, false);
        String path = android.support.v4.media.a_2.d(serviceRef, new StringBuilder().append("/web/getservices?sRef="));
        return (List<ServiceEntry>) queryXml(path, new ServiceHandler());
    }

    public final boolean saveTimer(EpgEvent event, Context context, EpgEvent oldEvent, boolean vpsUpdate, boolean workaround) {
        if (event == null) {
            this.lastResult = "Selected event is null";
            return false;
        }
        event.normalize();
        String disabled = event.isDisabled() ? "1" : "0";
        String description = event.description;
        if (description == null || description.length() == 0) {
            description = event.extendedDescription;
        }
        if (workaround && description != null && description.length() > 250) {
            description = description.substring(0, 250) + "...";
        }
        String movieDir = PreferencesManager.getInstance().getString2("edittext_movie_dir", "/hdd/movie").trim();
        if (!movieDir.endsWith("/")) {
            movieDir = android.support.v4.media.c_2.b(movieDir, "/");
        }
        String directory = event.directory;
        String dirParam = "";
        if (directory != null) {
            if (!directory.endsWith("/")) {
                directory = android.support.v4.media.c_2.b(directory, "/");
            }
            if (!(movieDir.equals(directory) || directory.length() == 0)) {
                dirParam = android.support.v4.media.a_2.d(event.directory, android.support.v4.media.c_2.c("&dirname="));
            }
        }
        String serviceRef = event.getServiceRef();
        if (serviceRef == null || serviceRef.length() == 0) {
            serviceRef = EpgController.getInstance(context).getServiceRefByName(event.getServiceName());
            if (serviceRef == null || serviceRef.length() == 0) {
                this.lastResult = "Selected service is empty";
                return false;
            }
        }
        String url = android.support.v4.media.a_2.d(serviceRef, android.support.v4.media.c_2.c("/web/timeradd?sRef="));
        if (oldEvent != null) {
            url = android.support.v4.media.a_2.d(serviceRef, android.support.v4.media.c_2.c("/web/timerchange?sRef="));
        }
        boolean vpsEnabled = PreferencesManager.getInstance().getBoolean2("check_timer_vps", false);
        EpgDatabaseHelper.getFullDateTimeFormat().formatDate(event.startDate);
        EpgDatabaseHelper.getFullDateTimeFormat().formatDate(event.endDate);
        StringBuilder builder = android.support.v4.media.d_2.a(url + "&begin=" + event.getBegin() + "&end=" + event.getEnd(), "&name=");
        builder.append(urlEncode(event.getTitle()));
        builder.append("&description=");
        builder.append(urlEncode(description));
        StringBuilder builder2 = androidx.activity.result.c_2.a(builder.toString(), dirParam, "&tags=");
        builder2.append(urlEncode(event.getTags()));
        builder2.append("&disabled=");
        builder2.append(disabled);
        builder2.append("&justplay=");
        builder2.append(event.getJustPlay());
        builder2.append("&afterevent=");
        builder2.append(event.getAfterEvent());
        builder2.append("&repeated=");
        int repeated;
        if (event.repeated != null) {
            try {
                repeated = Integer.parseInt(event.repeated);
            } catch (Exception e) {
                repeated = 0;
            }
        } else {
            repeated = 0;
        }
        builder2.append(repeated);
        builder2.append("&always_zap=");
        builder2.append(event.alwaysZap);
        String timerUrl = builder2.toString();
        if (oldEvent != null) {
            StringBuilder changeBuilder = android.support.v4.media.d_2.a(timerUrl, "&eit=");
            changeBuilder.append(oldEvent.eit);
            changeBuilder.append("&channelOld=");
            changeBuilder.append(urlEncode(oldEvent.getServiceRef()));
            changeBuilder.append("&beginOld=");
            changeBuilder.append(oldEvent.getBegin());
            changeBuilder.append("&endOld=");
            changeBuilder.append(oldEvent.getEnd());
            changeBuilder.append("&deleteOldOnSave=1");
            timerUrl = changeBuilder.toString();
        } else {
            timerUrl = android.support.v4.media.c_2.b(timerUrl, "&eit=0");
        }
        if (vpsEnabled) {
            // -1: continue with the regular timer request, 0: failed, 1: done
            int vpsState;
            if (oldEvent != null) {
                if (!vpsUpdate && (oldEvent.isVps() != event.isVps() || oldEvent.vpsOverwrite != event.vpsOverwrite)) {
                    EpgController.log("VPS Timer needs to be deleted and recreated", false, false, false);
                    vpsState = 0;
                } else {
                    vpsState = -1;
                }
            } else if (event.isVps()) {
                List<EpgEvent> events = getEvents(event.getService(), false, false);
                String eventId = null;
                if (events != null && events.size() > 0) {
                    boolean found = false;
                    for (EpgEvent candidate : events) {
                        if (candidate.startDate != null && event.vpsTime != null && EpgDatabaseHelper.getTimestampFormatLocal().formatTime(event.vpsTime.getTime()).equals(EpgDatabaseHelper.getTimestampFormatLocal().formatTime(candidate.startDate.getTime()))) {
                            EpgController.log("EIT found: " + candidate.eventId + " EIT name: " + candidate.getTitle(), false, false, false);
                            eventId = candidate.eventId;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        for (EpgEvent candidate : events) {
                            if (candidate.startDate != null && candidate.endDate != null && event.startDate != null && event.endDate != null && event.startDate.getTime() <= candidate.startDate.getTime() && event.endDate.getTime() >= candidate.endDate.getTime()) {
                                EpgController.log("EIT found (fallback): " + candidate.eventId + " EIT name: " + candidate.getTitle(), false, false, false);
                                eventId = candidate.eventId;
                                break;
                            }
                        }
                    }
                }
                if (eventId != null) {
                    event.eventId = eventId;
                    event.eit = eventId;
                    List result = (!PreferencesManager.getInstance().getBoolean2("vps_openwebif", false) || !isOpenWebif()) ? queryXml("/vpsplugin/web/timeraddbyeventid?sRef=" + urlEncode(serviceRef) + "&eventid=" + eventId + "&eit=" + eventId + "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=" + (event.vpsOverwrite ? "1" : "0"), new LocationHandler("e2simplexmlresult", 1)) : queryJson("/api/timeraddbyeventid?sRef=" + urlEncode(serviceRef) + "&eventid=" + eventId + "&eit=" + eventId + "&vpsplugin_enabled=1&vpsplugin_time=-1&vpsplugin_overwrite=" + (event.vpsOverwrite ? "1" : "0"), new MessageResultParser());
                    if (result == null || result.size() != 1) {
                        this.lastResult = "VPS";
                        vpsState = 0;
                    } else if (((ResultState) result.get(0)).success) {
                        this.lastResult = ((ResultState) result.get(0)).text;
                        EpgController.log("Add Timer By Event ID for VPS: " + event.getTitle() + " -> " + this.lastResult, false, false, false);
                        List<AutoTimer> timers = getTimers(false, false);
                        AutoTimer timer = null;
                        if (timers != null) {
                            for (AutoTimer candidate : timers) {
                                if (eventId.equals(candidate.uniqueId)) {
                                    timer = candidate;
                                    break;
                                }
                            }
                        }
                        if (timer == null) {
                            EpgController.log("EIT " + eventId + " not found", false, false, false);
                        }
                        if (timer != null) {
                            event.setTitle(timer.title);
                            event.setShortDescription(timer.name);
                            if (!saveTimer(event, context, timer.toTimer(), true, false)) {
                                EpgController.log("VPS Timer change failed. Ignoring it", false, false, false);
                            }
                        } else {
                            EpgController.log("VPS Timer EIT not found. Ignoring it", false, false, false);
                        }
                        vpsState = 1;
                    } else {
                        this.lastResult = "VPS " + ((ResultState) result.get(0)).text;
                        EpgController.log(((ResultState) result.get(0)).text, false, false, false);
                        vpsState = 0;
                    }
                } else {
                    this.lastResult = "VPS";
                    vpsState = 0;
                }
            } else {
                vpsState = -1;
            }
            if (vpsState == 0) {
                return false;
            }
            if (vpsState == 1) {
                return true;
            }
        }
        List result;
        if (vpsEnabled && PreferencesManager.getInstance().getBoolean2("vps_openwebif", false) && isOpenWebif()) {
            String apiUrl = timerUrl.replace("/web/timer", "/api/timer");
            result = queryJson(apiUrl + "&vpsplugin_enabled=" + (event.isVps() ? "1" : "0") + "&vpsplugin_time=-1&vpsplugin_overwrite=" + (event.vpsOverwrite ? "1" : "0"), new MessageResultParser());
        } else {
            result = queryXml(timerUrl, new LocationHandler("e2simplexmlresult", 1));
        }
        boolean success;
        if (result == null || result.size() != 1) {
            this.lastResult = "OFFLINE";
            success = false;
        } else {
            this.lastResult = ((ResultState) result.get(0)).text;
            if (oldEvent != null) {
                s_2.d(android.support.v4.media.c_2.c("Change Timer: ").append(event.getTitle()).append(" -> "), this.lastResult, false, false, false);
            } else {
                s_2.d(android.support.v4.media.c_2.c("Add Timer: ").append(event.getTitle()).append(" -> "), this.lastResult, false, false, false);
            }
            success = ((ResultState) result.get(0)).success;
        }
        if (!success && !workaround) {
            EpgController.log("Timer failed, trying workaround", false, false, false);
            success = saveTimer(event, context, oldEvent, vpsUpdate, true);
            if (success) {
                EpgController.log("Workaround successful", false, false, false);
            }
        }
        return success;
    }

    public final Bitmap getScreenshot(int width, int format, boolean video, boolean osd) {
        try {
            String path = "/grab?" + (format == 1 ? "format=jpg" : "format=png");
            // With both video and OSD requested no mode parameter is sent
            if (!video || !osd) {
                if (video) {
                    path = path + "&v=&mode=video";
                } else if (osd) {
                    path = path + "&o=&mode=osd";
                }
            }
            path = path + "&r=" + (width <= 1920 ? width : 1920);
            HttpURLConnection connection = null;
            Bitmap bitmap;
            try {
                connection = openConnection(getBaseUrl(), path, PreferencesManager.getInstance().getString2("session_token", ""), false,
                        PreferencesManager.getInstance().getBoolean2("check_useauthentication_internal", false),
                        PreferencesManager.getInstance().getString2("edittext_user_internal", ""),
                        PreferencesManager.getInstance().getString2("edittext_password_internal", ""), true, 15000, 60000);
                connection.setInstanceFollowRedirects(true);
                EpgController.log("Calling Screenshot URL: " + getBaseUrl() + path, false, false, false);
                connection.connect();
                bitmap = BitmapFactory.decodeStream(connection.getInputStream());
            } catch (Exception e) {
                setLastError(String.valueOf(e.getClass()) + " " + e.getMessage());
                EpgController.log("Exception getScreenshot: " + e.getMessage(), false, false, false);
                if (connection != null) {
                    connection.disconnect();
                }
                return null;
            } catch (Throwable t) {
                if (connection != null) {
                    connection.disconnect();
                }
                throw t;
            }
            connection.disconnect();
            return bitmap;
        } catch (OutOfMemoryError e) {
            EpgController.log("Exception loading screenshot: Out of memory", false, false, false);
            return null;
        }
    }

    public final List getSignal() {
        setLastError("");
        List<?> list = queryXml("/web/signal", new FrontendStatusHandler());
        if (list == null || list.size() != 1) {
            return null;
        }
        if (((Progress) list.get(0)).current != 0 || !isPoweredOn()) {
            SourceInfo info = getDeviceAbout();
            if (info != null) {
                ((Progress) list.get(0)).message = info.path;
            }
            return list;
        }
        ((Progress) list.get(0)).done = true;
        return list;
    }

    public final ArrayList getAllServices() {
        ArrayList arrayList = new ArrayList();
        Iterator it = getProviders(false).iterator();
        while (it.hasNext()) {
            ServiceEntry serviceEntry = (ServiceEntry) it.next();
            serviceEntry.hidden = true;
            arrayList.add(serviceEntry);
        }
        Iterator it2 = getProviders(true).iterator();
        while (it2.hasNext()) {
            ServiceEntry serviceEntry2 = (ServiceEntry) it2.next();
            serviceEntry2.hidden = true;
            serviceEntry2.locked = true;
            arrayList.add(serviceEntry2);
        }
        arrayList.addAll(getServices("1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20ORDER%20BY%20name"));
        Iterator it3 = getServices("1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20ORDER%20BY%20name").iterator();
        while (it3.hasNext()) {
            ServiceEntry serviceEntry3 = (ServiceEntry) it3.next();
            serviceEntry3.locked = true;
            arrayList.add(serviceEntry3);
        }
        return arrayList;
    }
}
