package app.core;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import de.zenrotec.dreamepg.premium.R;
import java.net.Authenticator;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import json.MovieInfoJsonParser;
import json.MovieListJsonParser;
import lombok.SneakyThrows;
import model.Bouquet;
import model.LocationList;
import model.Movie;
import model.MovieInfo;
import model.MovieTag;
import model.ReceiverInfo;
import app.model2.ServiceEntry;
import model.SingleValue;
import settings.SettingsManager;
import app.json.MovieListParser;
import xml.MovieTagsParser;
import xml.OperationResult;
import xml.ServiceListParser;
import xml.SingleValueParser;

@SuppressLint("DefaultLocale")
public class DreamEpgConnection {

	public static DreamEpgConnection instance;

	public static String sharedText;

	public Resources resources;

	// Allows the default authenticator to answer a single challenge only
	public boolean basicAuthPending;

	public ReceiverInfo receiverInfo;

	public String deviceModel = "Unknown";

	public String deviceVersion = "Unknown";
	public StringBuilder logBuffer = new StringBuilder();
	public boolean stopRequested = false;

	public final u6.c_2 connectFtp() {
		boolean ftpDisabled = SettingsManager.getInstance().getBoolean("ftp_disabled", false);

		if (ftpDisabled) {
			return null;
		}

		String hostname = SettingsManager.getInstance().getString("edittext_host_ftp", "");
		DebugLog.log("FTP Connection reachable: " + true, false, false, false);

		if (hostname.toLowerCase().startsWith("http://")) {
			hostname = hostname.replace("http://", "");
		} else if (hostname.toLowerCase().startsWith("https://")) {
			hostname = hostname.replace("https://", "");
		}

		int port = 21;

		try {
			port = Integer.parseInt(SettingsManager.getInstance().getString("edittext_portftp", "21"));
		} catch (Exception ignored) {
		}

		try {
			u6.c_2 ftpClient = new u6.c_2();
			ftpClient.n = "UTF-8";
			ftpClient.b = port;
			ftpClient.g_3 = 10000;
			ftpClient.a(hostname);
			boolean result = ftpClient.p(SettingsManager.getInstance().getString("edittext_user_ftp", ""), SettingsManager.getInstance().getString("edittext_password_ftp", ""));

			if (!result){
				setErrorMessage(resources.getString(R.string.WrongPasswordFTP));
				if (!isHostReachable(hostname)){
					setErrorMessage("Connection to server failed");
				}
				return null;
			}

			ftpClient.n();

			return ftpClient;
		} 
		catch (IOException ex){
			DebugLog.log(ex.getMessage(), false, false, false);
			setErrorMessage(ex.getMessage());
		}catch (Exception e)
		{
			DebugLog.log(e.getMessage(), false, false, false);
			if (resources != null)
				setErrorMessage(resources.getString(R.string.ErrorFTP));
		}

		return null;
	}

	@SneakyThrows
	public final HttpURLConnection openConnection(String host, String url, String sessionId, boolean getEvent, boolean useAuthentication, String username, String password, boolean usePostForEvent, int connectTimeoutInMs, int readTimeoutInMs, boolean refreshConnection, HttpURLConnection con) {
		if (sessionId != null && sessionId.length() > 0 && !usePostForEvent) {
			if (!url.contains("?"))
				url += "?sessionid=" + sessionId;
			else
				url += "&sessionid=" + sessionId;
		}

		URL u = new URL(host + url);
		h.b_2 digest = null;
		if (refreshConnection) {
			// Digest credentials are taken from the challenge of the given connection
			try {
				digest = h.b_2.a(con);
				synchronized (digest) {
					if (digest.b != null) {
						synchronized (digest.b) {
							digest.b.b = username;
							digest.b.n = null;
						}
					} else
						digest.c = username;

					if (digest.b != null) {
						synchronized (digest.b) {
							digest.b.c = password;
							digest.b.n = null;
						}
					} else
						digest.d = password;
				}
			} catch (Exception exDigest) {
			}
		}

		HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
		urlConnection.setConnectTimeout(connectTimeoutInMs);
		urlConnection.setReadTimeout(readTimeoutInMs);

		if (refreshConnection) {
			DebugLog.log("Using digest authentication", false, false, false);
			if (digest != null) {
				String uri = urlConnection.getURL().getPath();
				String digestAuth = null;
				synchronized (digest) {
					digestAuth = digest.b(uri, new byte[0]);
				}
				urlConnection.setRequestProperty("Authorization", digestAuth);
			}

		} else if (useAuthentication) {
			String auth = username + ":" + password;
			byte[] encodedAuth = x6.a_2.c(auth.getBytes());
			String authHeaderValue = new String(encodedAuth);
			this.basicAuthPending = true;

			if (useAuthentication) {
				Authenticator.setDefault(new Authenticator() {
					@Override
					public final PasswordAuthentication getPasswordAuthentication() {
						if (basicAuthPending) {
							basicAuthPending = false;
							return new PasswordAuthentication(username, password.toCharArray());
						}

						return null;
					}
				});
			}

			urlConnection.setRequestProperty("Authorization", "Basic " + authHeaderValue);
		}

		if (getEvent) {
			urlConnection.setRequestMethod("POST");
		}

		return urlConnection;
	}

	public final LocationList getFtpLocations(String path) {
		LocationList result = new LocationList();

		if (!path.endsWith("/"))
			path += "/";

		if (isHostReachable(SettingsManager.getInstance().getString("edittext_host_ftp", ""))) {
			u6.c_2 f = connectFtp();

			if (f != null) {
				try {
					f.n();
					f.r();
					f.s();
					ArrayList<String> listDir = listFtpDirectories(path, f);
					for (String element : listDir) {
						result.locations.add(element);
					}

					return result;
				} catch (IOException ioe) {
					DebugLog.logException("IOException loading FTP locations", ioe);
				} catch (OutOfMemoryError exOOM) {
					DebugLog.log("Exception loading FTP locations: Out of memory", false, false, false);
				} finally {
					try {
						DebugLog.log("DEBUG: Before disconnect", false, false, false);
						f.m();
						DebugLog.log("DEBUG: After disconnect", false, false, false);
					} catch (IOException ignored) {}
				}
			}
		}

		return null;
	}

	public final boolean addBouquet(String bouquetName, boolean onTop) {
		setErrorMessage("");

		String url = getBouquetEditorUrl() + "addbouquet?name=" + urlEncode(bouquetName);

		List<?> result = fetchResultList(onTop ? url + "&mode=0" : url + "&mode=1", createResultParser());
		if ((result != null) && (result.size() == 1)) {
			if (!((OperationResult) result.get(0)).success) {
				setErrorMessage(((OperationResult) result.get(0)).message);
			}
			return ((OperationResult) result.get(0)).success;
		}

		return false;
	}

	public final MovieInfo getMovieInfo(String serviceRef) {
		String url = "/api/movieinfo?sref=" + serviceRef;
		try {
			List<?> result = fetchJsonList(url, new MovieInfoJsonParser());
			DebugLog.log("Getting movie info result: " + (result != null && result.size() == 1 ? ((MovieInfo) result.get(0)).getSummary() : ""), false, false, false);
			if (result != null && result.size() == 1) {
				return (MovieInfo) result.get(0);
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	public final List<Movie> getMovieList(String path, boolean recordings) {
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		String url = "/web/movielist?dirname=" + path;

		if ((isApiAvailable()) && !recordings) {
			url = "/api/movielist?dirname=" + path;
		}

		List<Movie> result;
		if ((isApiAvailable()) && (!recordings)) {
			MovieListJsonParser movielistParser = new MovieListJsonParser();
			result = (List<Movie>) fetchJsonList(url, movielistParser);
			// Fall back to the web interface when the API gave no usable answer
			if ((!recordings) && ((result == null) || (result.size() == 0)) && (!movielistParser.validResponse)) {
				DebugLog.log("ERROR getting movies from API, using fallback", false, false, false);
				result = getMovieList(path, true);
			}
			return result;
		}

		return (List<Movie>) fetchXmlList(url, new MovieListParser(path));
	}

	public final boolean addMarkerToBouquet(Bouquet bouquet, String marker, String previousMarker) {
		setErrorMessage("");

		String url = getBouquetEditorUrl() + "addmarkertobouquet?sBouquetRef=" + urlEncode(bouquet.serviceRef) + "&Name=" + urlEncode(marker);

		List<?> result = fetchResultList(previousMarker != null ? url + "&sRefBefore=" + previousMarker : url, createResultParser());
		if ((result != null) && (result.size() == 1)) {
			if (!((OperationResult) result.get(0)).success) {
				setErrorMessage(((OperationResult) result.get(0)).message);
			}
			return ((OperationResult) result.get(0)).success;
		}

		return false;
	}

	public final void addMovieTag(MovieTag tag, String serviceRef) {
		String url = "/web/movietags?add=" + urlEncode(tag.name.replace(" ", ""));
		String requestUrl = serviceRef != null ? url + "&sref=" + serviceRef : url;
		try {
			fetchXmlList(requestUrl, new MovieTagsParser());
		} catch (Exception ignored) {
		}
	}

	// Returns 0 when the receiver is awake, 1 in standby, 2 for an unexpected answer and -1 on error
	public final int getPowerState(int profileIndex) {
		int res = -1;

		try {
			boolean https = SettingsManager.getInstance().getProfileBoolean(profileIndex, "check_https_internal");
			boolean authentication = SettingsManager.getInstance().getProfileBoolean(profileIndex, "check_useauthentication_internal");

			String username = SettingsManager.getInstance().getProfileString(profileIndex, "edittext_user_internal");
			String password = SettingsManager.getInstance().getProfileString(profileIndex, "edittext_password_internal");
			String host = SettingsManager.getInstance().getProfileString(profileIndex, "edittext_host_internal");
			String port = SettingsManager.getInstance().getProfileString(profileIndex, "edittext_port_internal");

			String sessionToken = SettingsManager.getInstance().getProfileString(profileIndex, "session_token");

			List<SingleValue> result = fetchXmlListForProfile("/web/powerstate", new SingleValueParser("e2powerstate", 0), https, username, password, host, port, null, authentication, sessionToken, 10000);
			if (result != null && result.size() == 1) {
				String suspendResponse = result.get(0).value;
				boolean isAwake = true;
				if (suspendResponse != null) {
					isAwake = "true".equalsIgnoreCase(suspendResponse.trim());
				}
				res = (isAwake ? 0 : 1);
			} else {
				res = 2;
			}
		} catch (Exception e) {
			res = -1;
		}

		return res;

	}

	public final boolean addServiceToBouquet(String bouquetServiceReference, String serviceReference, boolean addAfterCurrent) {
		setErrorMessage("");

		String url = getBouquetEditorUrl() + "addservicetobouquet?sBouquetRef=" + urlEncode(bouquetServiceReference) + "&sRef=" + urlEncode(serviceReference);
		if (addAfterCurrent) {
			url += "&mode=0";
		} else {
			url += "&mode=1";
		}

		List<?> result = fetchResultList(url, createResultParser());
		if ((result != null) && (result.size() == 1)) {
			if (!((OperationResult) result.get(0)).success) {
				String message = ((OperationResult) result.get(0)).message;
				if ((message != null) && (message.contains("already exists"))) {
					return true;
				}
				setErrorMessage(message);
			}
			return ((OperationResult) result.get(0)).success;
		}

		return false;
	}

	public final List<ServiceEntry> getProviders(boolean radio) {
		DebugLog.log("Get providers", false, false, false);
		String url = "/web/getservices?sRef=1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20FROM%20PROVIDERS%20ORDER%20BY%20name";

		if (radio) {
			url = "/web/getservices?sRef=1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20FROM%20PROVIDERS%20ORDER%20BY%20name";
		}

		List<ServiceEntry> services = (List<ServiceEntry>) fetchXmlList(url, new ServiceListParser());

		ServiceEntry allServices = new ServiceEntry();
		if (radio) {
			allServices.setName(resources.getString(R.string.all_services_radio));
			allServices.setServiceRef("1:7:2:0:0:0:0:0:0:0:(type%20==%202)%20ORDER%20BY%20name");
		} else {
			allServices.setName(resources.getString(R.string.all_services_tv));
			allServices.setServiceRef("1:7:1:0:0:0:0:0:0:0:(type%20==%201)%20||%20(type%20==%2017)%20||%20(type%20==%20195)%20||%20(type%20==%2025)%20ORDER%20BY%20name");
		}
		if (services != null) {
			services.add(0, allServices);
		}
		return services;
	}

}
