package app.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.e_2;
import androidx.appcompat.widget.s_2;
import androidx.core.app.t_2;

import data.DataEntry;
import app.dialogs.DataPolicyDialog;
import ftp.FtpConnection;
import app.model2.EpgEvent;
import app.model2.Folder;
import app.model2.PathHistory;
import app.model2.Range;
import app.model2.ServiceEntry;
import app.prefs.BouquetDataPreference;
import app.prefs.PreferencesManager;
import reply.FtpReply;
import ssdp.SsdpResponse;
import state.AppState;
import ui.DreamEpgListFragmentActivity;

import com.thebluealliance.spectrum.SpectrumPreference;
import de.zenrotec.dreamepg.TimePreference;
import de.zenrotec.dreamepg.premium.R;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

public final class EpgController {

	public static final CopyOnWriteArrayList<String> logLines = new CopyOnWriteArrayList<String>();
	public static EpgController instance = null;
	public static boolean alarmsSuspended = false;
	public static boolean autoUpdateEnabled = false;
	public static boolean dreamPlayer = false;
	public static boolean dvbPlayer = false;
	public static boolean dvbPlayerAlt = false;
	public static boolean autotimerPending = false;
	public static boolean huaweiBuild = false;
	public static boolean iptvPlayer = false;
	public static boolean genreLoaded = false;
	public static String currentHost = null;
	public static AppState appState = null;
	public static int counter = 0;
	public static String lastMessage = null;

	public ThreadPoolExecutor executor;
	public CopyOnWriteArrayList<DataEntry> dataEntries;
	public PathHistory locations;
	public boolean isBusy;
	public PowerManager.WakeLock wakeLock;
	public WifiManager.WifiLock wifiLock;
	public List<Range> ranges;
	public HashMap dataMap;
	public boolean connected = false;
	public WeakReference<Context> contextRef = null;
	public Date lastUpdate = null;
	public WeakReference<Activity> activityRef = null;
	public final HashMap cacheMap = new HashMap<>();

	public static void initialize(Context context) {
		if (instance == null)
			instance = new EpgController(context, true);
		
		if (context instanceof Activity )
			instance.activityRef = new WeakReference<Activity>((Activity) context);

		if (instance.contextRef == null)
			instance.contextRef = new WeakReference<Context>(context);
	}

	@TargetApi(23)
	public static boolean hasAccessPermission(Activity activity) {
		int permission = PackageManager.PERMISSION_GRANTED;
		if (Build.VERSION.SDK_INT >= 23)
			permission = e_2.a(activity);

		return permission != PackageManager.PERMISSION_DENIED;
	}

	public static void showAlert(final int idTitle, final AppCompatActivity f, final int idMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(f);
		builder.setTitle(idTitle);
		builder.setMessage(idMessage);

		builder.setPositiveButton(R.string.ok, null);
		Dialog alertDialog = builder.create();
		try {
			alertDialog.show();
		} catch (Exception e) {
			s_2.c(e, android.support.v4.media.c_2.c("Exception: "), false, false, false);
		}
	}

	public static void openPremiumLink(Activity a) {
		try {
			if (a != null)
				a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(a.getString(R.string.premium_link))));
		} catch (Exception e) {
			if (EpgController.getOrCreateInstance(a).isAmazonType()) {
				Uri marketUri = Uri.parse("http://www.amazon.de/dp/B00EQX8LDU");
				a.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
			}
		}
	}

	public static ArrayList<String> loadInternetFileList() {
		ArrayList<String> ret = null;
		try {
			log("Loading internet file list", false, false, false);
			InputStream in = new URL("http://picon-host.example/images/picons/2.0/filename.txt").openStream();
			try {
				ret = new ArrayList<String>();

				BufferedReader rd = new BufferedReader(new InputStreamReader(in));
				try {
					String s;
					while ((s = rd.readLine()) != null)
						ret.add(s);

				} catch (Exception e) {
					logException("Exception readStream", e);
				} finally {
					rd.close();
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			logException("Exception loading internet file list", e);
			ret = null;
		}

		return ret;
	}

	public static void showDataDialog(final android.app.Activity c, boolean isAdFree) {

		DataPolicyDialog dataDialog = new DataPolicyDialog();
		dataDialog.activity = c;
		dataDialog.adFree = isAdFree;

		try {
			dataDialog.show(c.getFragmentManager(), "fragment_data_dialog");
		} catch (Exception e) {

		}
	}

	public final Activity getActivity() {
		if (activityRef != null && activityRef.get() != null)
			return activityRef.get();

		return null;
	}


	public static boolean runAction(int action) {

		DreamEpgConnection connection = DreamEpgConnection.getInstance();
		List<?> result;
		if (action == 0)
			result = connection.setPowerState(5);
		else if (action == 1)
			result = connection.setPowerState(6);
		else if (action == 2)
			result = connection.setPowerState(2);
		else if (action == 3)
			result = connection.setPowerState(4);
		else if (action == 4)
			result = connection.setPowerState(3);
		else if (action == 5)
			return connection.runSshCommand("shutdown -r now");
		else
			result = null;

		return result != null && result.size() > 0;
	}

	public static String parseLocation(DatagramPacket rp) {
		try {
			SsdpResponse ssdp = new SsdpResponse(new String(rp.getData(), rp.getOffset(), rp.getLength()));
			String statusLine = (String) ssdp.statusLine;
			if (statusLine != null && statusLine.startsWith("HTTP/1.1 200 OK")) {
				ssdp.getHeader("st");
				String loc = ssdp.getHeader("location");
				if (loc.trim().length() > 0) {
					EpgController.log("LOCATION: " + loc, false, false, false);
					return loc;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static boolean sendToAndroidTv(Activity c, String ip, String command, Integer position) {
		try {
			String url = "http://" + ip + ":" + getRemotePort(c);

			AndroidTvClient tvClient = new AndroidTvClient(url);
			tvClient.connect();

			if (command.equals("SEEK") && position != null) {
				tvClient.addParameter("action", "PLAY_MOVIE_POSITION");

				tvClient.addParameter("pos", position.toString());
			} else if (command.equals("PAUSE")) {
				tvClient.addParameter("action", "PLAY_MOVIE_PAUSE");

			} else if (command.equals("PLAY")) {
				tvClient.addParameter("action", "PLAY_MOVIE_PLAY");
			} else
				tvClient.addParameter("action", command);

			tvClient.flush();
			String result = tvClient.readResponse();

			log("Response: " + result, false, false, false);

			return result != null && result.startsWith("OK");

		} catch (Exception ex) {
			s_2.c(ex, android.support.v4.media.c_2.c("Exception while sending to Android TV "), false, false, false);
		}

		return false;
	}



	public static boolean createFolder(String dir, String newDir) {

		log("Singleton: Start creating folder: " + dir + newDir, false, false, false);
		boolean ret = false;
		FtpConnection c;
		c = DreamEpgConnection.getInstance().openFtpConnection();

		if (c != null) {
			try {
				if (DreamEpgConnection.isHttpSuccess(c.changeDirectory(dir))) {
					ret = FtpReply.isPositive(c.sendCommand("MKD", dir + newDir));
				}
			} catch (IOException e) {
			}
		}
		log("Singleton: Creation result " + Boolean.valueOf(ret).toString(), false, false, false);
		if (!ret) {

			DreamEpgConnection connection = DreamEpgConnection.getInstance();
			String finalDir = dir;
			if (!finalDir.endsWith("/"))
				finalDir += "/";

			ret = connection.runSshCommand("mkdir " + shellQuote(finalDir + newDir));
			return ret;
		} else
			return ret;
	}

	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	public static ProgressDialog showProgressDialog(int ressource, Activity c, int theme) {

		if (c != null) {
			ProgressDialog dialog = new ProgressDialog(c, theme);
			dialog.setTitle(R.string.please_wait);
			dialog.setMessage(c.getString(ressource));
			try {
				dialog.show();
				dialog.getWindow().setGravity(Gravity.CENTER);
			} catch (Exception e) {
				EpgController.log("Exception showProgressDialog", false, false, false);
			}
			return dialog;
		}
		return null;
	}

	public static String getLogText() {
		final StringBuilder sb = new StringBuilder();
		for (String line : logLines) {
			sb.append(line);
			sb.append("\n");
		}
		return sb.toString();
	}
	
	@TargetApi(26)
	public static void initNotificationChannels(Context c) {
		try {
			NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		
			if (notificationManager != null) {
				String channelId = "default";
				CharSequence channelName = c.getString(R.string.app_name);
				String description = c.getString(R.string.app_name);
				int importance = NotificationManager.IMPORTANCE_LOW;
	
				NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
				mChannel.setDescription(description);
				mChannel.setSound(null, null);
	
				notificationManager.createNotificationChannel(mChannel);
			}
		} catch (Exception e) {
			logException("Error in initNotificationChannels", e);
		}
	}

	public static String getLogFileName() {
		if ( dvbPlayer || dvbPlayerAlt )
			return "dvbPlayer.log";
		else if (autotimerPending || huaweiBuild)
			return "tvhPlayer.log";
		else if (iptvPlayer || genreLoaded)
			return "iptvPlayer.log";
		else if (alarmsSuspended || dreamPlayer)
			return "dreamPlayer.log";
		else
			return "dreamEPG.log";
	}

	public static String getLogFilePath() {
		if (!dreamPlayer || Build.VERSION.SDK_INT >= 29)
			return currentHost + getLogFileName();
		else
			return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + getLogFileName();
	}

	public static ArrayList<String> getMacAddresses(boolean wifiOnly) {
		final ArrayList<String> returnList = new ArrayList<String>();
		try {
			StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(threadPolicy);

			final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (intf.getName().equalsIgnoreCase("wlan0") || !wifiOnly) {
					final byte[] mac = intf.getHardwareAddress();
					final StringBuilder buf = new StringBuilder();
					if (mac != null) {
						for (byte aMac : mac) {
							buf.append(String.format("%02X:", aMac));
						}
						if (buf.length() > 0)
							buf.deleteCharAt(buf.length() - 1);
					}
					if (buf.toString().trim().length() > 0) {
						returnList.add(buf.toString());
					}
				}
			}
		} catch (Exception ex) {
			logException("MAC", ex);
		}
		return returnList;
	}

	// Looks up the MAC address of a reachable host in the kernel ARP table
	public static String getMacFromArpCache(String ip) throws IOException {
		BufferedReader br = null;
		if (ip == null)
			return null;

		InetAddress address = InetAddress.getByName(ip);
		if (address != null && address.isReachable(1000)) {
			try {
				br = new BufferedReader(new FileReader("/proc/net/arp"));
				String line;
				while ((line = br.readLine()) != null) {
					String[] splitted = line.split(" +");
					if (splitted != null && splitted.length >= 4 && ip.equals(splitted[0])) {
						String mac = splitted[3];
						if (mac.matches("..:..:..:..:..:.."))
							return mac;
						else
							return null;
					}
				}
			} catch (Exception e) {
			} finally {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	public final GregorianCalendar getPrimeTime() {

		PreferencesManager p = PreferencesManager.init(getContext(false));
		long primeTime = p.getLong2("prime_time", 0);
		int hoursPrime = 20;
		int minutesPrime = 15;
		if (primeTime > 0) {
			Calendar c = new GregorianCalendar();
			c.setTimeInMillis(primeTime);
			hoursPrime = c.get(Calendar.HOUR_OF_DAY);
			minutesPrime = c.get(Calendar.MINUTE);
		}

		GregorianCalendar ret = new GregorianCalendar();
		ret.set(Calendar.MINUTE, minutesPrime);
		ret.set(Calendar.SECOND, 0);
		ret.set(Calendar.MILLISECOND, 0);
		ret.set(Calendar.HOUR_OF_DAY, hoursPrime);

		ret.setTimeZone(EpgController.getTimeZone());

		return ret;
	}

	public static void fixDialogBackground(final Dialog dlg) {

		if (android.os.Build.VERSION.SDK_INT < 21 && dlg != null)
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}

	public static void startServiceSafe(final Context c, final Intent i) {
		try {
			if ( Build.VERSION.SDK_INT >= 26 )
				t_2.h(c, i);
			else
				c.startService(i);
		} catch (Exception e) {
			log("Exception in startService. Fallback.", false, false, false);

			try {
				c.startService(i);
			} catch (Exception et) {
				log("Exception in startService 2", false, false, false);
			}
		}
	}

	// Searches the folder tree for the direct parent of searchFolder
	public static Folder findFolder(ArrayList<Folder> entries, Folder searchFolder) {
		for (Folder entry : entries) {
			boolean foundLocally = false;
			if (entry.path.length() > 0 && searchFolder.path.length() > 0 && searchFolder.path.startsWith(entry.path) && searchFolder.path.length() > entry.path.length()) {
				String relevant = searchFolder.path.substring(entry.path.length());
				foundLocally = !relevant.substring(0, relevant.length() - 1).contains("/");
			}

			if (foundLocally)
				return entry;
			else {
				Folder current = findFolder(entry.subFolders, searchFolder);
				if (current != null)
					return current;
			}
		}

		return null;
	}

	public static String readAllLines(BufferedReader br) throws IOException {
		String line;
		StringBuilder builder = new StringBuilder();
		String separator = System.getProperty("line.separator");
		while ((line = br.readLine()) != null)
			builder.append(line).append(separator);
		return builder.toString();
	}

	public static void openExternalPlayer(String url, final EpgEvent event, Activity a) {

		if (event != null) {
			try {
				String map = stripEpisodeSuffix(event.getTitle());
				if (map == null || map.trim().length() == 0)
					map = stripEpisodeSuffix(event.getName());

				a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("<title>", DreamEpgConnection.urlEncode(map)))));
			} catch (Exception e) {
			}
		}
	}

	public static boolean startPlayback(String ipAddress, Activity c, boolean isExternal, String exception, final EpgEvent event) {

		DreamEpgConnection connection = DreamEpgConnection.getInstance();
		return connection.openStreamPlayer(c, event, null, ipAddress, exception, isExternal);
	}

	public static Bitmap loadPicon(String filename, boolean lightState) {
		Bitmap b = null;
		
		if ( filename != null && filename.length() > 0 ) {

			try {
				String folder = "phone";
				if (lightState)
					folder = "phone_light";
				if (instance != null) {
					getInstance();
					if (dreamPlayer)
						folder = "tv";
				}
				InputStream in = new URL("http://picon-host.example/images/picons/2.0/" + folder + "/" + filename).openStream();
				try {
					b = BitmapFactory.decodeStream(in);
				} finally {
					if (in != null)
						in.close();
				}
			} catch (Exception e) {
				logException("Exception loading picon", e);
				b = null;
			}
		}

		return b;
	}

	public static boolean playStream(ServiceEntry service, Activity c, boolean isExternal, final EpgEvent in) {

		DreamEpgConnection connection = DreamEpgConnection.getInstance();
		String serviceRef = service.getReference();
		if (DreamEpgConnection.isIptvUrl(serviceRef)) {
			String name = service.serviceName2;
			String servicePath = service.parentRef;

			Intent intent = new Intent(Intent.ACTION_VIEW);
			String finalStream = DreamEpgConnection.cleanIptvUrl(serviceRef, name);
			if (name != null && finalStream.endsWith(":" + name))
				finalStream = finalStream.substring(0, finalStream.lastIndexOf(":" + name));

			log("Stream URL: " + finalStream + "'", false, false, false);
			intent.setDataAndType(Uri.parse(finalStream), "video/*");

			return DreamEpgConnection.startStreamPlayer(intent, c, null, finalStream, null, null, in, isExternal, serviceRef, name, servicePath, true);
		}

		return connection.openStreamPlayer(c, in, serviceRef, null, service.serviceName2, isExternal);
	}

	public static String translateNetworkError(Context c, String s) {
		if (s == null)
			return "";
		if (s.toUpperCase().contains("ENETUNREACH")) {
			if (c != null)
				return c.getString(R.string.no_connection_msg);
			else if (DreamEpgListFragmentActivity.inst != null)
				return DreamEpgListFragmentActivity.inst.getString(R.string.no_connection_msg);
			else
				return "";
		}

		return s;
	}

	public static void fixPreferenceDialog(final Preference p) {
		if (android.os.Build.VERSION.SDK_INT < 21 && p != null)
			if (p.getOnPreferenceClickListener() == null)
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (preference instanceof ListPreference)
							fixDialogBackground(((ListPreference) preference).getDialog());
						else if (preference instanceof EditTextPreference)
							fixDialogBackground(((EditTextPreference) preference).getDialog());
						else if (preference instanceof TimePreference)
							fixDialogBackground(((TimePreference) preference).getDialog());
						else if (preference instanceof SpectrumPreference)
							fixDialogBackground(((SpectrumPreference) preference).getDialog());
						else if (preference instanceof BouquetDataPreference)
							fixDialogBackground(((BouquetDataPreference) preference).getDialog());

						return false;
					}
				});
	}

	public static Date getServerDate() {
		return new Date(android.support.v4.media.a_2.b() - getTimeZoneOffset());
	}

	public static HashMap<String, String> buildPiconMap(ArrayList<String> files) {
		HashMap<String, String> piconMap = new HashMap<String, String>();
		if (files != null) {
			for (String str : files)
				piconMap.put(normalizeChannelName(str.toLowerCase().replace(".png", "")) + ".png", str);
		}

		return piconMap;
	}

	public static String findPicon(String channelname, Map<String, String> files) {
		String filename = normalizeChannelName(channelname) + ".png";
		if (files.containsKey(filename))
			return files.get(filename);
		else {
			filename = filename.replace("1hd", "hd1").replace("2hd", "hd2").replace("3hd", "hd3").replace("4hd", "hd4").replace("5hd", "hd5").replace("6hd", "hd6")
					.replace("7hd", "hd7").replace("8hd", "hd8").replace("9hd", "hd9").replace("10hd", "hd10").replace("11hd", "hd11").replace("12hd", "hd12")
					.replace("alt_", "");

			if (files.containsKey(filename))
				return files.get(filename);

			String filename3 = filename.replace("scotland", "scot")
					.replace("skybundesliga", "skysportbundesliga");

			if (files.containsKey(filename3))
				return files.get(filename3);

			String filename2 = filename3.replace("1", "").replace("2", "").replace("3", "").replace("4", "").replace("5", "").replace("6", "").replace("7", "")
					.replace("8", "").replace("9", "").replace("0", "").replace(" ", "");

			if (files.containsKey(filename2))
				return files.get(filename2);

			filename2 = filename2.replace("hd.png", ".png");
			if (files.containsKey(filename2))
				return files.get(filename2);

			filename = normalizeChannelName(channelname, false).toLowerCase() + ".png";
			if (files.containsKey(filename))
				return files.get(filename);
		}

		return null;
	}
}
