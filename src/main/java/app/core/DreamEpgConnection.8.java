package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import androidx.appcompat.widget.s_2;

import app.autotimer.FilterRule;
import app.autotimer.SearchCriteria;
import app.epg.BaseXmlHandler;
import app.epg.LocationHandler;
import app.epg.ResultState;
import app.epg.ServiceXmlHandler;
import app.epg.TagHandler;
import app.epg.TimerHandler;
import app.json.JsonValueParser;
import app.json.TimerListParser;
import app.model2.EpgEvent;
import app.model2.NameHolder;
import app.model2.NetworkConfig;
import app.model2.ServiceBouquet;
import app.model2.SourceInfo;
import app.model2.TimerName;
import app.prefs.PreferencesManager;
import app.timer.AutoTimer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import javax.xml.parsers.SAXParser;

@SuppressLint("DefaultLocale")
public class DreamEpgConnection {

	public static DreamEpgConnection instance = null;
	public static String authPrefix;
	public SAXParser saxParser = null;
	public ArrayList items;
	public boolean available = false;
	public NetworkConfig deviceInfo;
	public StringBuilder responseBuffer = new StringBuilder();
	public static int retryCount;
	
	public String model = "Unknown";
	
	public final String getStatusMessage() {
		return model;
	}
	
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
		throw (T) x;
	}
	
	public final String getBouqueteditorPath() {
		return isOpenWebif() ? "/bouqueteditor/api/" : "/bouqueteditor/web/" ;
	}
	
	public final HttpURLConnection openConnection(String requestUrl, String authentication, String sslSupport, boolean proxy, boolean deviceInfo, String proxyHost, String proxyPort, boolean timerModification, int connectTimeout, int readTimeout) {
		return openHttpConnection(requestUrl, authentication, sslSupport, proxy, deviceInfo, proxyHost, proxyPort, timerModification, connectTimeout, readTimeout, false, null);
	}

	public final synchronized List fetchAll(String detailBase, BaseXmlHandler xmlInst, boolean useAuth, String user, String pass, String proxyHost, String proxyPort, JsonValueParser jsonInst, boolean checkPower, String requestUrl, int readTimeout) {
		return callUrlAndGetObjects(detailBase, xmlInst, useAuth, user, pass, proxyHost, proxyPort, jsonInst, checkPower, requestUrl, readTimeout);
	}
    
	public final boolean checkConnection(String lServer) {

		boolean checkSSL = PreferencesManager.getInstance().getBoolean2("check_https_internal", false);
		String lUser = PreferencesManager.getInstance().getString2("edittext_user_internal", "");
		String lPass = PreferencesManager.getInstance().getString2("edittext_password_internal", "");
		String lProxyServer = PreferencesManager.getInstance().getString2("edittext_port_internal", "");

		boolean result = false;

		try {
			result = InetAddress.getByName(lServer).isReachable(2000);
		} catch (Exception e) {
		}

		if (!result) {
			boolean isDVBPlayer = EpgController.getOrCreateInstance(null).isDvbPlayer;

			if (!isDVBPlayer) {
				isDVBPlayer = EpgController.getOrCreateInstance(null).isDvbPlayerAlt;
			}
			
			if (!isDVBPlayer) {
				deviceInfo = requestDeviceInfo(lUser, lPass, lServer, lProxyServer, checkSSL);
				
				if (null != deviceInfo) {
					result = true;
				}
			}
		}
		
		return result;
	}

	public final boolean saveAutoTimer(SearchCriteria autoTimer, SearchCriteria oldAutoTimer) {
		StringBuilder builder = new StringBuilder("autotimer/edit?name=" + urlEncode(autoTimer.getName()));

		String id = autoTimer.id;
		if (id != null && id.length() > 0) {
			builder.append("&id=");
			builder.append(urlEncode(autoTimer.id));
		}

		builder.append("&match=");
		builder.append(urlEncode(autoTimer.getMatch()));
		builder.append("&enabled=");
		builder.append(urlEncode(autoTimer.getEnabled()));
		builder.append("&timespanFrom=");
		builder.append(urlEncode(autoTimer.getTimespanFrom()));
		builder.append("&timespanTo=");
		builder.append(urlEncode(autoTimer.getTimespanTo()));

		long after = autoTimer.getAfter();
		if (after == 0L) {
			builder.append("&after=");
		} else {
			builder.append("&after=");
			builder.append(after);
		}

		long before = autoTimer.getBefore();
		if (before == 0L) {
			builder.append("&before=2145913200");
		} else {
			builder.append("&before=");
			builder.append(before);
		}

		builder.append("&searchType=");
		builder.append(urlEncode(autoTimer.getSearchType()));
		builder.append("&searchCase=");
		builder.append(urlEncode(autoTimer.getSearchCase()));
		builder.append("&encoding=");
		builder.append(urlEncode(autoTimer.getEncoding()));
		builder.append("&justplay=");
		builder.append(urlEncode(autoTimer.justPlay ? "1" : "0"));
		builder.append("&overrideAlternatives=");
		builder.append(autoTimer.overrideAlternatives);
		builder.append("&maxduration=");
		builder.append(autoTimer.getMaxDuration());
		builder.append("&counter=");
		builder.append(autoTimer.counter);
		builder.append("&offset=");
		builder.append(urlEncode(autoTimer.offset));
		builder.append("&afterevent=");
		builder.append(urlEncode(autoTimer.getAfterEvent().replace("shutdown", "deepstandby")));

		String location = autoTimer.getLocation();
		if (location != null && location.length() > 0 && !location.trim().endsWith("/")) {
			location = location.trim() + "/";
		}
		if (location == null || location.trim().equals("/")) {
			location = "";
		}

		builder.append("&location=");
		builder.append(urlEncode(location));
		builder.append("&avoidDuplicateDescription=");
		builder.append(autoTimer.avoidDuplicateDescription);
		builder.append("&vps_enabled=");
		builder.append(autoTimer.vpsEnabled ? "1" : "0");
		builder.append("&series_labeling=");
		builder.append(autoTimer.seriesLabeling ? "1" : "0");
		builder.append("&tag=");
		builder.append(urlEncode(autoTimer.getTag()));
		builder.append("&services=");
		builder.append(urlEncode(autoTimer.getServices()));
		builder.append("&bouquets=");
		builder.append(urlEncode(autoTimer.getBouquets()));

		boolean hasTitle = false;
		boolean hasDescription = false;
		boolean hasShortDescription = false;
		boolean hasDayOfWeek = false;

		for (FilterRule rule : autoTimer.getIncludes()) {
			builder.append("&");
			builder.append(rule.key);
			builder.append("=");
			builder.append(urlEncode(rule.getValue()));

			if (rule.getType() == 0) {
				hasTitle = true;
			} else if (rule.getType() == 1) {
				hasDescription = true;
			} else if (rule.getType() == 2) {
				hasShortDescription = true;
			} else if (rule.getType() == 3) {
				hasDayOfWeek = true;
			}
		}

		// filter types without a rule are sent empty so that old values get cleared
		if (!hasTitle) {
			builder.append("&title=");
		}
		if (!hasDescription) {
			builder.append("&description=");
		}
		if (!hasShortDescription) {
			builder.append("&shortdescription=");
		}
		if (!hasDayOfWeek) {
			builder.append("&dayofweek=");
		}

		boolean hasExcludedTitle = false;
		boolean hasExcludedDescription = false;
		boolean hasExcludedShortDescription = false;
		boolean hasExcludedDayOfWeek = false;

		for (FilterRule rule : autoTimer.getExcludes()) {
			builder.append("&!");
			builder.append(rule.key);
			builder.append("=");
			builder.append(urlEncode(rule.getValue()));

			if (rule.getType() == 0) {
				hasExcludedTitle = true;
			} else if (rule.getType() == 1) {
				hasExcludedDescription = true;
			} else if (rule.getType() == 2) {
				hasExcludedShortDescription = true;
			} else if (rule.getType() == 3) {
				hasExcludedDayOfWeek = true;
			}
		}

		if (!hasExcludedTitle) {
			builder.append("&!title=");
		}
		if (!hasExcludedDescription) {
			builder.append("&!description=");
		}
		if (!hasExcludedShortDescription) {
			builder.append("&!shortdescription=");
		}
		if (!hasExcludedDayOfWeek) {
			builder.append("&!dayofweek=");
		}

		var values = sendRequest(builder.toString(), new LocationHandler("e2simplexmlresult", 1));

		if (values != null && values.size() == 1) {
			model = ((ResultState)values.get(0)).text;

			if (oldAutoTimer != null) {
				s_2.d(new StringBuilder("Change Autotimer: ").append(autoTimer.getName()).append(" -> "), model, false, false, false);
			} else {
				s_2.d(new StringBuilder("Add Autotimer: ").append(autoTimer.getName()).append(" -> "), model, false, false, false);
			}

			return ((ResultState)values.get(0)).success;
		}

		return false;
	}

	public final boolean removeAutoTimer(SearchCriteria autoTimer) {
		var values = sendRequest("autotimer/remove?id=" + autoTimer.id, new LocationHandler("e2simplexmlresult", 1));

		if (values != null && values.size() == 1) {
			model = ((ResultState)values.get(0)).text;
			EpgController.log("Remove Autotimer: " + autoTimer.getName() + " -> " + model, false, false, false);

			return ((ResultState)values.get(0)).success;
		}

		return false;
	}

	public final boolean removeBouquet(String lBqRef, boolean zapMode) {
		setStatus("");

		String requestUrl = getBouqueteditorPath() + "removebouquet?sBouquetRef=" + urlEncode(lBqRef);

		if (zapMode) { 
			requestUrl = requestUrl + "&mode=0"; 
		} else {
			requestUrl = requestUrl + "&mode=1";
		}

		var values = dispatchRequest(requestUrl, createResultParser());

		if (values != null && values.size() == 1) {

			if (!((ResultState)values.get(0)).success) {
				setStatus(((ResultState)values.get(0)).text);
			}

			if (!((ResultState)values.get(0)).success) {
				// the removal counts as done when the bouquet is no longer listed
				EpgController.log("Get bouquets without services", false, false, false);

				List bouquetList = sendRequest("/web/getservices", new ServiceXmlHandler(EpgController.getOrCreateInstance(null).getMaxServices()));

				try {
					if (PreferencesManager.getInstance().getBoolean2("check_radio_bq", true)) {
						String radioUrl = "/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:%28type%20==%202%29FROM%20BOUQUET%20%22bouquets.radio%22%20ORDER%20BY%20bouquet";

						List radioBq = sendRequest(radioUrl, new ServiceXmlHandler(EpgController.getOrCreateInstance(null).getMaxServices()));

						Iterator<?> ir = radioBq.iterator();

						while (ir.hasNext()) {
							ServiceBouquet bq = (ServiceBouquet)ir.next();

							bq.setTitle("Radio: " + bq.title4);
							bq.radio = true;

							bouquetList.add(bq);
						}
					}
				} catch (Exception ex) {
					s_2.c(ex, new StringBuilder("Error getting bqs: "), false, false, false);
				}

				try {
					resolveAlternativeServiceRefs(bouquetList);
				} catch (Exception e) {
					s_2.c(e, new StringBuilder("Error replacing bqs: "), false, false, false);
				}

				boolean found = false;
				Iterator<?> iBouquet = bouquetList.iterator();

				while (iBouquet.hasNext()) {
					if (lBqRef.equals(((ServiceBouquet)iBouquet.next()).reference)) {
						found = true;
						break;
					}
				}

				if (!found) {
					return true;
				}
			}

			return ((ResultState)values.get(0)).success;
		}

		return false;
	}

	public final boolean removeService(String lRef, String lServiceRef, boolean zapMode) {
		setStatus("");

		String requestUrl = getBouqueteditorPath() + "removeservice?sBouquetRef=" + urlEncode(lRef) + "&sRef=" + urlEncode(lServiceRef);

		if (zapMode) { 
			requestUrl = requestUrl + "&mode=0"; 
		} else {
			requestUrl = requestUrl + "&mode=1";
		}

		var values = dispatchRequest(requestUrl, createResultParser());

		if (values != null && values.size() == 1) {

			if (!((ResultState)values.get(0)).success) {
				setStatus(((ResultState)values.get(0)).text);
			}

			return ((ResultState)values.get(0)).success;
		}

		return false;
	}

	public final boolean playService(String lRef) {
		String requestUrl = "web/zap?sRef=" + lRef;

		var values = sendRequest(requestUrl, new LocationHandler("e2simplexmlresult", 1));

		if (values != null && values.size() == 1) {
			model = ((ResultState)values.get(0)).text;
			EpgController.log("Play started " + model, false, false, false);

			return ((ResultState)values.get(0)).success;
		}

		setStatus("ENETUNREACH");

		return false;
	}

	public final boolean deleteMovie(String lRef) {
		String requestUrl = "web/moviedelete?sRef=" + lRef;

		var values = sendRequest(requestUrl, new LocationHandler("e2simplexmlresult", 1));

		if (values != null && values.size() == 1) {
			model = ((ResultState)values.get(0)).text;
			EpgController.log("Aufnahme geloescht: " + lRef + " -> " + model, false, false, false);

			return ((ResultState)values.get(0)).success;
		}

		return false;
	}
	
	public final void deleteMovieTags(TimerName name, String dirRef) {
		String requestUrl = "/web/movietags?del=" + urlEncode(name.name.replace(" ", ""));
		
		if (null != dirRef) requestUrl += "&sref=" + dirRef;

		try {
		sendRequest(requestUrl, new TagHandler());
		} catch(Exception e) {
		}
	}
	
	public final String parseAutotimers() {
		String requestUrl = "autotimer/parse";

		var values = sendRequest(requestUrl, new LocationHandler("e2simplexmlresult", 1));

		if (values != null && values.size() == 1) {
			EpgController.log("Autotimer parse result: " + model, false, false, false);
			
			if (((ResultState)values.get(0)).success) {
				return((ResultState)values.get(0)).text;
			} else {
				model = ((ResultState)values.get(0)).text;
			}
		}

		return null;
	}

	public final List<AutoTimer> getTimerList(boolean vpsSupport, boolean disableNewApi) {
		setStatus("");

		String action = "/web/timerlist";
		
		if (isOpenWebif() && !disableNewApi) {
			action = "/api/timerlist";
		} else if (vpsSupport && !disableNewApi) {
			action = "/vpsplugin/web/timerlist";
		}

		List timerList;
		if (isOpenWebif() && !disableNewApi) {
			timerList = sendRequestWithParser(action, new TimerListParser());
		} else {
			timerList = sendRequest(action, new TimerHandler("e2timer", 1));
		}

		if (null != timerList) {
			for (int i = timerList.size()-1; i >= 0; i--) {
				if (null != ((AutoTimer)timerList.get(i)).title) {
					if ("EPGRefresh".equalsIgnoreCase(((AutoTimer)timerList.get(i)).title)) {
						timerList.remove(i);
					}
				}
			}
		}

		if (EpgController.getInstance().isDemoMode()) {
			Calendar rightCal = Calendar.getInstance();
			rightCal.set(Calendar.MINUTE, 0);
			rightCal.set(Calendar.SECOND, 0);

			Iterator<?> iTimer = timerList.iterator();

			while(iTimer.hasNext()) {
				AutoTimer aTimer = (AutoTimer)iTimer.next();
				aTimer.startTime = rightCal.getTime();
				aTimer.eventId = AutoTimer.truncateSeconds(aTimer.startTime);
				
				rightCal.add(Calendar.MINUTE, 120);
				aTimer.endTime = rightCal.getTime();
				aTimer.serviceId = AutoTimer.truncateSeconds(aTimer.endTime);
			}
		}
		
		if ((timerList == null || timerList.size() == 0) && !disableNewApi) {
			// something went wrong. try with the other
			EpgController.log("Could not get timer from API, using fallback", false, false, false);
			timerList = getTimerList(false, true);

		} else if ((timerList != null && timerList.size() == 0)) 
		{
			if (null != model) {
				if (model.length() > 0) {
					timerList = null;
				}
			}
		}
		
		return timerList;	
	}

	// statics
	public static boolean isStreamUrl(String url) {

		if (url == null) return false;

		return (
				url.startsWith("4097")
				|| url.startsWith("http")
				|| url.startsWith("rts")
				|| url.startsWith("rtm")
				|| url.startsWith("rtp")
				|| url.contains(":http")
				|| url.contains(":rts")
		);
	}

	public final boolean moveBouquet(int lPosition, String lBqRef, boolean zapMode) {
		setStatus("");

		String requestUrl = getBouqueteditorPath() + "movebouquet?sBouquetRef=" + urlEncode(lBqRef) + "&position=" + lPosition;

		if (zapMode) { 
			requestUrl = requestUrl + "&mode=0"; 
		} else {
			requestUrl = requestUrl + "&mode=1";
		}

		var values = dispatchRequest(requestUrl, createResultParser());

		if (values != null && values.size() == 1) {
			if (!((ResultState)values.get(0)).success) {
				setStatus(((ResultState)values.get(0)).text);
			}

			return ((ResultState)values.get(0)).success;
		}

		return false;
	}
	
	public final boolean moveService(String lRef, String lBqRef, int newPosition, boolean zapMode) {
		setStatus("");

		String requestUrl = getBouqueteditorPath() + "moveservice?sBouquetRef=" + urlEncode(lRef) + "&sRef=" + urlEncode(lBqRef) + "&position=" + newPosition;

		if (zapMode) { 
			requestUrl = requestUrl + "&mode=0"; 
		} else {
			requestUrl = requestUrl + "&mode=1";
		}
		
		var values = dispatchRequest(requestUrl, createResultParser());

		if (values != null && values.size() == 1) {
			if (!((ResultState)values.get(0)).success) {
				setStatus(((ResultState)values.get(0)).text);
			}

			return ((ResultState)values.get(0)).success;
		}

		return false;

	}
	
	public final boolean deleteTimer(EpgEvent lEvent) {
		if (null == lEvent) return false;
		
		lEvent.resolveTimes();
		
		var values = sendRequest("/web/timerdelete?sRef=" + urlEncode(lEvent.getReference()) + "&begin=" + lEvent.getStartSeconds() + "&end=" + lEvent.getEndSeconds(),
		new LocationHandler("e2simplexmlresult", 1));

		if (values != null && values.size() == 1) {
			model = ((ResultState)values.get(0)).text;
			EpgController.log("Delete Timer: " + lEvent.getTitle() + " -> " + model, false, false, false);
			
			boolean fakeSuccess = false;
			if (null != model) {
				if (model.startsWith("No matching")) fakeSuccess = true;
			}

			return ((ResultState)values.get(0)).success || fakeSuccess;
		}

		return false;
	}

	public final boolean updateTimer(EpgEvent oldEvent, EpgEvent newEvent, Context context) {
		Date now = new Date();
		
		if (null != oldEvent) {oldEvent.resolveTimes();}
		if (null != newEvent) {newEvent.resolveTimes();}
		
		if (null == newEvent || null == newEvent.start || null == newEvent.end || !now.after(newEvent.start) || !now.before(newEvent.end)) {
			deleteTimer(newEvent);
			return saveTimer(oldEvent, context, null, false, false);
		} else {
			boolean newResult = saveTimer(oldEvent, context, newEvent, false, false);
			
			if (!newResult) {
				deleteTimer(newEvent);
				return saveTimer(oldEvent, context, null, false, false);
			}
			return newResult;
		}
	}
	
	public final boolean isOpenWebif() {
		String openWebifNumber = PreferencesManager.getInstance().getString2("webif", "");
		
		// when we start the version will be unknown, we need to check
		if (openWebifNumber == null || openWebifNumber.length() == 0) {
			EpgController.log("Retrieving webif version", false, false, false);

			NetworkConfig cfg = loadDeviceInfo();
			
			if (null != cfg && cfg.mask != null && cfg.mask.trim().length() > 0) {
				PreferencesManager.getInstance().putString("webif", cfg.mask);
				openWebifNumber = cfg.mask;
			} else {
				SourceInfo iCfg = getDeviceAbout();
				
				if (null != iCfg && iCfg.name != null && iCfg.name.trim().length() > 0) {
					PreferencesManager.getInstance().putString("webif", iCfg.name);
					openWebifNumber = iCfg.name;
				}				
			}
			
			EpgController.log("Webif version: " + openWebifNumber, false, false, false);
		}
		
        if (openWebifNumber != null && openWebifNumber.length() > 0) {

        	if (openWebifNumber.toLowerCase().contains("owif")) {
        		return true;
        	} else {
        		return false;
        	}
        }
        
        return false;
	}
	
	public final boolean checkVpsTimers(Activity activity) {

		List vpsTimer = sendRequest("/vpsplugin/web/timerlist", new TimerHandler("e2timer", 1));

		boolean canUseVps = false;
		
		if (vpsTimer != null && vpsTimer.size() > 0) {
			canUseVps = true;
			PreferencesManager.init(activity).putBoolean("vps_openwebif", false);
		} else {
			TimerListParser parser = new TimerListParser();
			
			List vpsOpenWebif = sendRequestWithParser("/api/timerlist", parser);

			if (vpsOpenWebif != null && vpsOpenWebif.size() > 0) {
				canUseVps = true;
			}
			
			if (canUseVps) {
				if (parser.hasVpsPlugin) {
					PreferencesManager.init(activity).putBoolean("vps_openwebif", true);
				} else {
					canUseVps = false;
				}
			}
		}
		
		return canUseVps;
	}
	
	public final boolean isPoweredOn() {
		List<?> configuration = null;
		boolean result = true;

		try {
			configuration = sendRequest("/web/powerstate", new TimerHandler("e2powerstate", 0));

			if (configuration != null && configuration.size() == 1) {

				String power = ((NameHolder)configuration.get(0)).label;

				if (null != power) {
					result = "true".equalsIgnoreCase(power.trim());
				}
			}
		} catch (Exception e) {
		}

		return result;
	}

	public static boolean isHttpSuccess(int statusCode) {
		return statusCode >= 200 && statusCode < 300;
	}
	
}
