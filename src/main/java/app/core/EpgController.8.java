package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;

import androidx.appcompat.app.AlertDialog;

import app.database.EpgDatabaseHelper;
import app.decor.BaseAdapterCallback;
import app.epg.EpgEventHandler;
import app.epg.LocationHandler;
import app.model2.EpgEvent;
import app.model2.PathHistory;
import app.model2.RowHolder;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import net.DataReader;
import app.prefs.PreferencesManager;
import app.tasks.AndroidTvStreamTask;
import app.tasks.DeleteMovieTask;
import app.tasks.StreamTask;
import app.tasks.TaskManager;
import app.tasks.ZapTask;
import app.timer.AutoTimer;
import app.BackupRestoreDialog;
import app.ContentFragment;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.epgmagazine.DreamMagazineView;
import de.zenrotec.dreamepg.epgtimeline.DreamTimelineView;
import de.zenrotec.dreamepg.premium.R;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

public final class EpgController {

	public static int counter = 0;

	public static boolean dvbPlayerAlt = false;

	public static boolean autotimerPending = false;

	public static boolean darkDialog = false;

	public static boolean autoUpdateEnabled = false;

	public boolean isBusy;

	public static boolean pendingRestart = false;

	public static boolean huaweiBuild = false;

	public static String lastMessage = null;

	public static boolean genreLoaded = false;

	public CopyOnWriteArrayList<AutoTimer> listeners2;

	public EpgDatabaseHelper database = null;

	public void showImportExportDialog(Activity a, boolean withConfirm, Uri fileUri, Class<?> returnClass) {

		if (withConfirm) {
			AlertDialog.Builder builder = new AlertDialog.Builder(a, getDialogTheme());
			builder.setTitle(R.string.import_question_title);
			builder.setMessage(R.string.import_question_msg);

			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int id) {
					BackupRestoreDialog newFragment = new BackupRestoreDialog();
					newFragment.backup = false;
					newFragment.showResult = true;
					newFragment.activity = a != null ? a : getInstance().getActivity();
					newFragment.sourceFileName2 = fileUri;
					newFragment.returnClass = returnClass;

					try {
						newFragment.show(a.getFragmentManager(), "fragment_import_export");
					} catch (Exception e) {
					}
				}
			});
			builder.setNegativeButton(R.string.no, null);

			final AlertDialog alert = builder.create();
			try {
				alert.show();
			} catch (Exception e) {
				logException("Exception", e);
			}
		} else {
			BackupRestoreDialog newFragment = new BackupRestoreDialog();
			newFragment.backup = false;
			newFragment.showResult = false;
			newFragment.activity = a != null ? a : getInstance().getActivity();
			newFragment.sourceFileName2 = fileUri;
			newFragment.returnClass = returnClass;

			try {
				newFragment.show(a.getFragmentManager(), "fragment_import_export");
			} catch (Exception e) {
			}
		}
	}

	public final void showHelpOnce(int helpKey, Activity a, int msgId) {
		if (PreferencesManager.init(a).getBoolean2("help_" + helpKey, false) == false) {
			PreferencesManager.init(a).putBoolean("help_" + helpKey, true);
			showDialog(R.string.help_didyouknow, msgId, a, EpgController.getOrCreateInstance(getActivity()).getDialogTheme());
		}
	}

	public WeakReference<Context> contextRef = null;

	public WeakReference<Activity> activityRef = null;

	public DataReader connection = null;

	public final CopyOnWriteArrayList<ServiceBouquet> bouquets = new CopyOnWriteArrayList<ServiceBouquet>();

	public final CopyOnWriteArrayList<ServiceBouquet> autoUpdate = new CopyOnWriteArrayList<ServiceBouquet>();
	public PathHistory locations;

	public boolean connected = false;

	public PowerManager.WakeLock wakeLock;

	public DreamTimelineView timelineView;
	public DreamMagazineView magazineView;

	public ThreadPoolExecutor executor;

	public final PathHistory getLocations(String testUid, boolean readHidden, boolean fromWeb) {
		// Each lookup makes sure the instance exists before its flag is read
		getOrCreateInstance(getContext(false));
		boolean fetchIfEmpty = !huaweiBuild;
		getOrCreateInstance(getContext(false));
		if (!genreLoaded) {
			getOrCreateInstance(getContext(false));
			if (!dvbPlayerAlt) {
				if (testUid != null && testUid.length() > 0) {
					PathHistory lFtpLocations;

					PathHistory updatedLocations;

					if (PreferencesManager.init(getContext(false)).getBoolean2("follow_symlinks", false)) {
						DreamEpgConnection ftpConnection = DreamEpgConnection.getInstance();
						PreferencesManager.init(getContext(false)).getBoolean2("follow_symlinks", false);
						PreferencesManager.init(getContext(false)).getBoolean2("include_subdirs", true);
						lFtpLocations = ftpConnection.loadFtpLocations(testUid);
						log("Singleton: Received locations from FTP #: " + lFtpLocations.paths.size(), false, false, false);

						// List the directories below the location over SSH, leaving out the trash dir
						DreamEpgConnection sshConnection = DreamEpgConnection.getInstance();
						boolean followSymlinks = PreferencesManager.init(getContext(false)).getBoolean2("follow_symlinks", false);
						PathHistory lSshLocations = new PathHistory();
						try {
							String trashDir = PreferencesManager.getInstance().getString2("edittext_trash_dir", "/hdd/movie/.Trash");
							String baseDir;
							if (!testUid.endsWith("/")) {
								baseDir = testUid + "/";
							} else {
								baseDir = testUid;
							}
							if (!trashDir.endsWith("/")) {
								trashDir = trashDir + "/";
							}
							String command = "find " + quoteShellArgument(baseDir) + " -type d";
							sshConnection.executeSshCommand(followSymlinks ? command + " -follow" : command);
							for (String line : sshConnection.sshOutput.toString().split("\n")) {
								if (line.startsWith(baseDir)) {
									String dir = line.trim();
									if (!dir.endsWith("/")) {
										dir = dir + "/";
									}
									if (dir != null && dir.length() > 0 && !trashDir.equals(dir)) {
										lSshLocations.paths.add(dir);
									}
								}
							}
						} catch (Exception e) {
						}
						if (lSshLocations.paths.size() == 0) {
							lSshLocations.paths.add(testUid);
						}
						log("Singleton: Received locations from SSH #: " + lSshLocations.paths.size(), false, false, false);

						// Add the SSH locations to the FTP locations
						for (String lSshLocation : lSshLocations.paths) {
							if (lFtpLocations.paths.contains(lSshLocation) == false) {

								String validPattern = "^[-a-zA-Z0-9._ \\\\\\/]+";
								Pattern pattern = Pattern.compile(validPattern);
								if (!pattern.matcher(lSshLocation).matches()) {
									continue;
								}

								log("SSH only location: " + lSshLocation, false, false, false);
								lFtpLocations.paths.add(lSshLocation);
							}
						}

					} else {
						DreamEpgConnection ftpConnection = DreamEpgConnection.getInstance();
						PreferencesManager.init(getContext(false)).getBoolean2("follow_symlinks", false);
						PreferencesManager.init(getContext(false)).getBoolean2("include_subdirs", true);
						lFtpLocations = ftpConnection.loadFtpLocations(testUid);
						log("Singleton: Received locations from FTP #: " + lFtpLocations.paths.size(), false, false, false);
					}

					updatedLocations = lFtpLocations;

					// Find out if there are differences
					PathHistory curLoc = getLocations(null, false, false);
					PathHistory curLocHidden = getLocations(null, true, false);

					// Check what differs
					int newRetVal = 0;
					for (String path : updatedLocations.paths) {
						if (curLoc.paths.contains(path) == false) {
							newRetVal++;
						}
					}
					counter = newRetVal;

					log("Singleton: New locations: " + newRetVal, false, false, false);

					if (newRetVal > 0) {
						database.saveLocations(updatedLocations, PreferencesManager.init(getContext(false)).getOtherProfileId());
						this.locations = database.getLocations(PreferencesManager.init(getContext(false)).getOtherProfileId(), readHidden);

						isBusy = readHidden;

						// Compute folders to enable: direct subfolders of hidden or other locations stay disabled
						ArrayList<String> toEnable = new ArrayList<String>();
						for (String path : updatedLocations.paths) {
							int subDirs = 0;

							// Prefilter already hidden dirs
							for (String hiddenDir : curLocHidden.paths) {
								if (path.startsWith(hiddenDir) && path.replace(hiddenDir, "").split("/").length <= 1) {
									subDirs = 1;
								}
							}
							if (subDirs == 0) {
								for (String toEnable2 : updatedLocations.paths) {
									if (!path.equals(toEnable2) && path.startsWith(toEnable2) && path.replace(toEnable2, "").split("/").length <= 1) {
										subDirs = 1;
									}
								}
							}

							if (subDirs == 0 && !huaweiBuild && !autotimerPending) {
								toEnable.add(path);
							}

						}

						getOrCreateInstance(getContext(false)).database.setLocationsEnabled(toEnable, false);
					}

				} else {
					PathHistory retVal = null;

					if (fromWeb == true) {
						if (Looper.myLooper() == Looper.getMainLooper()) {
							log("You are on the main thread. Avoid network connection here", false, false, false);
							StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
							StrictMode.setThreadPolicy(policy);
						}
						DreamEpgConnection webConnection = DreamEpgConnection.getInstance();
						try {
							List lLocations = webConnection.sendRequest("/web/getlocations", new LocationHandler("e2locations", 0));
							if (lLocations != null && lLocations.size() == 1) {
								retVal = (PathHistory) lLocations.get(0);
							}
						} catch (Exception e) {
						}

						if (retVal != null && retVal.paths.size() > 0) {
							locations = retVal;
							log("Singleton: Received locations #: " + locations.paths.size(), false, false, false);

							boolean rootMovie = PreferencesManager.getInstance().getBoolean2("hddMovieExists", false);
							boolean rootMovieMedia = PreferencesManager.getInstance().getBoolean2("mediaHddMovieExists", false);
							boolean trashMovie = PreferencesManager.getInstance().getBoolean2("hddTrashDirExists", false);
							boolean trashMovieMedia = PreferencesManager.getInstance().getBoolean2("mediaHddTrashDirExists", false);
							boolean trashcanMovie = PreferencesManager.getInstance().getBoolean2("hddTrashcanDirExists", false);
							boolean trashcanMovieMedia = PreferencesManager.getInstance().getBoolean2("mediaHddTrashcanDirExists", false);

							for (String location : retVal.paths) {
								if (!location.endsWith("/")) {
									location += "/";
								}

								if (location.equals("/hdd/movie/")) {
									rootMovie = true;
								}
								if (location.equals("/media/hdd/movie/")) {
									rootMovieMedia = true;
								}

								if (location.equals("/hdd/movie/.Trash/")) {
									trashMovie = true;
								}

								if (location.equals("/media/hdd/movie/.Trash/")) {
									trashMovieMedia = true;
								}
								if (location.equals("/hdd/movie/trashcan/")) {
									trashcanMovie = true;
								}

								if (location.equals("/media/hdd/movie/trashcan/")) {
									trashcanMovieMedia = true;
								}
							}

							String currMovieDir = PreferencesManager.init(getContext(false)).getString2("edittext_movie_dir", "");
							if (currMovieDir == null || currMovieDir.length() == 0) {
								String newMovieDir = "/hdd/movie";
								if (rootMovie == false && rootMovieMedia == true) {
									newMovieDir = "/media/hdd/movie";
								}
								log("Setting default movie dir to: " + newMovieDir, false, false, false);
								PreferencesManager.init(getContext(false)).putString("edittext_movie_dir", newMovieDir);
							}

							String currTrashDir = PreferencesManager.init(getContext(false)).getString2("edittext_trash_dir", "");
							if (currTrashDir == null || currTrashDir.length() == 0) {
								String newTrashDir = "/hdd/movie/.Trash";
								if (trashMovie == false) {
									if (trashMovieMedia) {
										newTrashDir = "/media/hdd/movie/.Trash";
									} else if (trashcanMovie) {
										newTrashDir = "/hdd/movie/trashcan";
									} else if (trashcanMovieMedia) {
										newTrashDir = "/media/hdd/movie/trashcan";
									}
								}
								log("Setting default trash dir to: " + newTrashDir, false, false, false);
								PreferencesManager.init(getContext(false)).putString("edittext_trash_dir", newTrashDir);
							}

							database.saveLocations(locations, PreferencesManager.init(getContext(false)).getOtherProfileId());
							this.locations = database.getLocations(PreferencesManager.init(getContext(false)).getOtherProfileId(), readHidden);
							isBusy = readHidden;
						} else {
							this.locations = database.getLocations(PreferencesManager.init(getContext(false)).getOtherProfileId(), readHidden);
							isBusy = readHidden;
						}
					} else if (locations == null || readHidden != isBusy) {
						PathHistory storedLocations = this.locations = database.getLocations(PreferencesManager.init(getContext(false)).getOtherProfileId(), readHidden);
						// Nothing stored yet: ask the receiver
						if (fetchIfEmpty && storedLocations.paths.size() == 0) {
							this.locations = getLocations(testUid, readHidden, true);
						}
						isBusy = readHidden;
					}
				}

				return locations;
			}
		}

		PathHistory retVal = new PathHistory();
		retVal.paths.add("/hdd/movies");
		return retVal;
	}

	private static String quoteShellArgument(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public final void runTask(Object task, String string) {
		Objects.toString(task);
		BouquetProvider bt = new BouquetProvider(this, string, task);
		bt.run();
	}

	public StreamCheckTask streamCheckTask;

	public final void startStreamCheck(ServiceEntry entry, Activity a, boolean useAlt, String serviceName,
								 EpgEvent event) {
		EpgController.log("Start stream check task", false,
				false, false);

		if (streamCheckTask != null) {
			streamCheckTask.cancel(true);
		}

		streamCheckTask = new StreamCheckTask(a, EpgController.this, entry, useAlt, serviceName,
				event);

		ThreadPoolExecutor executor2 = new ThreadPoolExecutor(1, 2, 1, TimeUnit.MINUTES,
				new ArrayBlockingQueue(2, true));

		streamCheckTask.executeOnExecutor(executor2, new String[0]);

	}

	public final void initSsl(Context ac) {
		try {
			if (this.connection == null) {
				// Install ssl connection
				if (ac == null || ac.getClass().getSimpleName().equals("ReceiverRestrictedContext") || ac.getClass().getSimpleName().equals("ContextImpl")) {
					return;
				}

				DataReader.keystoreFile = "sslkeys.bks";
				DataReader.keyFolder = "private";

				Context context = ac;
				SSLContext sslcontext = SSLContext.getInstance("TLS");
				this.connection = new DataReader(context);
				sslcontext.init(null, new X509TrustManager[]{connection}, new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
				HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
				if (defaultVerifier == null) {
					throw new IllegalArgumentException("The default verifier may not be null");
				}
				HttpsURLConnection.setDefaultHostnameVerifier(this.connection.new HostnameVerifierWrapper(defaultVerifier));
			}

		} catch (Exception e) {
			logException("SSL: Error in MemorizingTrustManager", e);
		}
	}

	public final void deletePicons() {
		log("Deleting all picons", false, false, false);

		EpgDatabaseHelper database = this.database;
		try {
			database.db.delete("picons", null, null);
		} catch (Exception e) {
		}
		EpgDatabaseHelper cacheOwner = this.database;
		cacheOwner.piconCache.clear();
		cacheOwner.piconFileCache.clear();
		cacheOwner.missingPicons.clear();
		cacheOwner.currentPicon = null;
	}

	public final void runEmptySearch() {
		log("Singleton: Start search for null", false, false, false);
		String query = null;
		DreamEpgConnection searchConnection = DreamEpgConnection.getInstance();
		List events = searchConnection
				.sendRequest("/web/epgsearch?search=" + query, new EpgEventHandler("e2event", false));
		if (events != null) {
			log("Singleton: Received eventlist for search null #events: " + events.size(), false, false, false);
			database.saveSearchResults(null, events);
			log("Singleton: Done saving search eventlist for query null", false, false, false);
		} else {
			log("Singleton: Empty search eventlist for query null", false, false, false);
		}
	}

	public final Bitmap filterBitmap(Bitmap mbitmap) {

		if (isZapOrExtra() || genreLoaded) {
			return mbitmap;
		}

		if (!PreferencesManager.init(getContext(false)).getBoolean2("use_receiver", false)) {
			return mbitmap;
		}

		int r, g, b;
		isDarkSkin();

		int[] allpixels = new int[mbitmap.getHeight() * mbitmap.getWidth()];
		mbitmap.getPixels(allpixels, 0, mbitmap.getWidth(), 0, 0, mbitmap.getWidth(), mbitmap.getHeight());

		for (int i = 0; i < allpixels.length; i++) {

			r = Color.red(allpixels[i]);
			g = Color.green(allpixels[i]);
			b = Color.blue(allpixels[i]);

			if (allpixels[i] == Color.BLACK) {
				allpixels[i] = Color.WHITE;
			}

			if (r == 0 && g == 26 && b == 75) {
				allpixels[i] = Color.WHITE;
			}

			if (r == 63 && g == 22 && b == 99) {
				allpixels[i] = Color.WHITE;
			}
		}

		Bitmap mutableBitmap = mbitmap.copy(Bitmap.Config.ARGB_8888, true);
		mutableBitmap.setPixels(allpixels, 0, mbitmap.getWidth(), 0, 0, mbitmap.getWidth(), mbitmap.getHeight());
		return mutableBitmap;
	}


	public final void showDeleteTrashDialog(final Activity a, final ContentFragment parent) {
		Cursor c = getOrCreateInstance(a).database.queryTrashMovies(getOrCreateInstance(a).getTrashDir());
		c.moveToFirst();
		RowHolder rowHolder = ((BaseAdapterCallback) parent.pageHolder).getHelper().readHeader(c);

		final ArrayList<EpgEvent> movies = new ArrayList<>();
		while (!c.isAfterLast()) {
			Object currentRow = ((BaseAdapterCallback) parent.pageHolder).getHelper().readRow(c, rowHolder);

			movies.add((EpgEvent) currentRow);
			c.moveToNext();
		}

		AlertDialog.Builder builderPre = null;
		if (movies.size() == 0) {
			builderPre = new AlertDialog.Builder(a);
			builderPre.setTitle(R.string.delete_movie);
			builderPre.setMessage(R.string.empty_trash);
			builderPre.setPositiveButton(R.string.ok, null);

		} else {
			builderPre = new AlertDialog.Builder(a);
			if (movies.size() == 1) {
				builderPre.setTitle(R.string.delete_movie);
				builderPre.setMessage(movies.get(0).getTitle());
			} else {

				builderPre.setTitle(R.string.delete_movies);

				int cnt = 1;
				StringBuilder sb = new StringBuilder();
				for (EpgEvent movie : movies) {
					sb.append(cnt + ". " + movie.getTitle() + "\n");

					cnt++;
				}
				builderPre.setMessage(sb.toString());
			}

			builderPre.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Do the actual deletion
					for (EpgEvent epgEvent : movies) {
						TaskManager.getInstance(a)
								.addTask(new DeleteMovieTask("Delete movie " + UUID.randomUUID().toString(), epgEvent.subtitle,
										epgEvent.getTitle(), movies.size() > 1));
					}
					parent.onActionDone();
				}
			});
			builderPre.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					parent.onActionDone();
				}
			});
		}

		final AlertDialog.Builder builder = builderPre;

		a.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				final AlertDialog alert = builder.create();
				try {
					alert.show();
				} catch (Exception e) {
				}
			}
		});
	}

	public final void zapAndStream(Activity currentActivity, int tuner, ServiceEntry currentService, boolean useAlt,
							 boolean zapOnly, boolean recCheckDone, String androidTVReceiver,
							 EpgEvent event) {
		MainActivity.isRestoring = true;

		String serviceName = "Unknown";
		if (currentService != null) {
			serviceName = currentService.serviceName;
		}

		if (zapOnly) {
			TaskManager.getInstance(currentActivity)
					.addTask(new ZapTask("Zap" + serviceName, 2, currentService, false, true));
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			TaskManager.getInstance(currentActivity)
					.addTask(new StreamTask("Stream " + serviceName, currentService, useAlt, recCheckDone, event, currentActivity));
		} else if (tuner < 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, getDialogTheme());
			builder.setTitle(R.string.zap);
			builder.setMessage(R.string.only_one_tuner);

			builder.setPositiveButton(R.string.yes,
					new ZapConfirmListener(currentActivity, this, currentService, serviceName, useAlt, recCheckDone));
			builder.setNegativeButton(R.string.no,
					new ZapDeclineListener(currentActivity, this, currentService, serviceName, useAlt, recCheckDone));
			builder.setNeutralButton(R.string.always,
					new ZapAlwaysListener(currentActivity, this, currentService, serviceName, useAlt, recCheckDone));

			try {
				final AlertDialog alert = builder.create();
				alert.show();
			} catch (Exception e) {
			}

		} else if (currentService != null) {
			if (androidTVReceiver != null) {
				TaskManager.getInstance(currentActivity)
						.addTask(new AndroidTvStreamTask("Stream Android TV " + serviceName, currentService, true,
								androidTVReceiver, null, null));
			} else {
				TaskManager.getInstance(currentActivity)
						.addTask(new StreamTask("Stream " + serviceName, currentService, useAlt, recCheckDone, event, null));
			}
		}
	}

	public final boolean isPackageInstalled(String packageName) {
		try {
			PackageManager pm = null;
			if (contextRef != null && contextRef.get() != null && packageName != null) {
				pm = contextRef.get().getPackageManager();
			} else {
				return false;
			}

			try {
				pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}

		} catch (Exception e) {
			return true;
		}
	}

	public final int getMaxServices() {
		int maxServices = 1000;
		try {
			maxServices = Integer.parseInt(
					PreferencesManager.init(getContext(false)).getString2("max_services", maxServices + ""));
			if (isFreeVersion() && maxServices > 10) {
				maxServices = 10;
			}

		} catch (Exception e) {
			if (isFreeVersion()) {
				maxServices = 10;
			} else {
				maxServices = 1000;
			}
		}

		return maxServices;
	}

	public final String getMovieDir(boolean withTrailingSlash) {

		String retValue = PreferencesManager.init(getContext(false)).getString2("edittext_movie_dir", "/hdd/movie");
		retValue = retValue.trim();
		if (withTrailingSlash && retValue.endsWith("/") == false) {
			retValue = retValue + "/";
		} else if (withTrailingSlash == false && (retValue.endsWith("/") || retValue.endsWith("\\"))) {
			retValue = retValue.substring(0, retValue.length() - 1);
		}

		return retValue;
	}

	public final boolean isDarkSkin() {
		boolean darkSkin = true;
		String appTheme = getThemeId(getContext(true));
		if (appTheme != null && !appTheme.startsWith("light")) {
			darkSkin = true;
		} else {
			darkSkin = false;
		}

		return darkSkin;
	}
}
