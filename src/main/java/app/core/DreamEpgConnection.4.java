package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import app.database.EpgDatabaseHelper;
import app.ftp.RemoteFile;
import app.model2.NetworkConfig;
import app.net.FtpClient;
import app.net.FtpFile;
import app.prefs.PreferencesManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.xml.parsers.SAXParser;

// Picon update routine of DreamEpgConnection: reads picon files from the box over FTP and
// saves them through the database helper.
// Members used here but declared elsewhere in the class:
//   getBoxPiconName(String name, boolean z, boolean z1)
//   openFtpConnection()
//   checkConnection(String host)
//   listDirsRecursive(String dir, FtpClient ftp)
//   decodeSafeBitmap(RemoteFile file, FtpClient ftp, String path, int size, boolean flag, int max)
@SuppressLint("DefaultLocale")
public class DreamEpgConnection {
	public NetworkConfig deviceInfo;
	public String model = "Unknown";
	public String boxVersion = "Unknown";
	public SAXParser saxParser = null;
	public boolean running;
	public static int retryCount = 0;

	public static String authPrefix;
	public static String currentDir = "";

	public final void updatePicons(final HashMap services, final Context context, final int reference, final EpgDatabaseHelper databaseHelper) {
		int found = 0;
		EpgController.log("Updating picons from receiver... ");
		String piconDir = PreferencesManager.getInstance().getString2("edittext_picon_dir", "");
		if (!piconDir.endsWith("/")) piconDir = android.support.v4.media.c_2.b(piconDir, "/");
		currentDir = "";
		DreamEpgConnection.retryCount = 0;

		if (checkConnection(PreferencesManager.getInstance().getString2("edittext_host_ftp", ""))) {

			final FtpClient ftp = openFtpConnection();
			if (ftp != null) {
				try {
					ftp.login();
					ftp.enterPassiveMode();
					ftp.setBinaryMode();

					int maxIconWidth = 100;
					if (EpgController.getOrCreateInstance(context).isHdIconEnabled()) {
						EpgController.log("Using XXHDPI picons if available");
						maxIconWidth = 220;
					}

					EpgController.getOrCreateInstance(context).runTask(reference, "PROGRESS_PICON_START");

					final ArrayList dirs = listDirsRecursive(piconDir, ftp);
					if (dirs.size() == 0) dirs.add(piconDir);

					boolean missingOnly;

					final ArrayList files = new ArrayList();
					missingOnly = PreferencesManager.getInstance().getBoolean2("only_missingpicons", true);
					if (!missingOnly) {
						try {
							databaseHelper.database.delete("picons", null, null);
						} catch (final Exception e1) {
						}
					}

					int maxPiconWidth = 0;
					for (final Iterator it = dirs.iterator(); it.hasNext(); ) {
						Bitmap bitmap;
						String dirName = (String) it.next();
						currentDir = dirName;
						if (!dirName.endsWith("/")) {
							dirName = dirName + "/";
						}

						EpgController.log("Scanning dir: " + dirName);
						FtpFile[] list = ftp.listFiles(dirName);
						for (FtpFile element : list) {
							final FtpFile ftpfile = element;
							// type 1 marks a directory
							if ((ftpfile.type == 1) == false) {
								if (ftpfile.getName().toLowerCase().endsWith(".png")) {
									files.add(ftpfile.getName());
								}
							}
						}

						final ArrayList picons = new ArrayList();
						PreferencesManager.init(context).remove("maxPiconWidth");
						int counter = 0;
						for (final Iterator i = services.keySet().iterator(); i.hasNext(); ) {
							final String servicereference = (String) i.next();
							EpgController.getOrCreateInstance(context).runTask(counter, "PROGRESS_PICON_COUNT");
							++counter;

							String iconName = null, piconname = null;
							if (servicereference != null && picons.contains(servicereference) == false) {
								iconName = servicereference.substring(0, servicereference.length() - 1);	// remove last colon
								piconname = iconName.replace(":", "_") + ".png";
								String altName = null;
								if (iconName.contains("::")) altName = iconName.substring(0, iconName.indexOf("::")).replace(":", "_") + ".png";
								if (iconName.contains("http")) {
									altName = iconName.substring(0, iconName.indexOf("http")).replace(":", "_") + ".png";
									if (altName.contains("_.png")) altName = altName.replace("_.png", ".png");
								}

								String filename = dirName + piconname;
								RemoteFile ttt = ftp.getFile(filename);
								try {
									if (ttt == null && altName != null) {
										filename = dirName + "/" + altName;
										ttt = ftp.getFile(filename);
									}
									// Index of all PNG filenames listed so far
									final HashMap picIdx = EpgController.buildPiconMap(files);
									if (ttt == null) {
										// Name-based matching using the service name
										final String tvhName = (String) services.get(servicereference);

										String found2 = EpgController.findPicon(tvhName, picIdx);
										if (found2 == null && servicereference.contains("::")) {
											found2 = EpgController.findPicon(
												servicereference.substring(0, servicereference.indexOf("::")).replace(":", "_") + ".png",
												picIdx);
										}
										if (found2 == null) found2 = EpgController.findPicon(getBoxPiconName(iconName, false, false), picIdx);
										if (found2 == null) found2 = EpgController.findPicon(getBoxPiconName(iconName, true, false), picIdx);
										if (found2 == null) found2 = EpgController.findPicon(getBoxPiconName(iconName, false, true), picIdx);
										if (found2 == null) found2 = EpgController.findPicon(getBoxPiconName(iconName, true, true), picIdx);

										if (found2 != null) {
											piconname = found2;
											filename = dirName + "/" + piconname;
											ttt = ftp.getFile(filename);
										}
									}
									if (ttt == null) {
										if (servicereference.contains("::")) {
											piconname = servicereference.substring(0, servicereference.indexOf("::")).replace(":", "_") + ".png";
											if (piconname != null) {
												filename = dirName + "/" + piconname;
												ttt = ftp.getFile(filename);
											}
										}
									}
									if (ttt == null) {
										piconname = getBoxPiconName(iconName, false, false);
										filename = dirName + "/" + piconname;
										ttt = ftp.getFile(filename);
										if (ttt == null) {
											piconname = getBoxPiconName(iconName, true, false);
											filename = dirName + "/" + piconname;
											ttt = ftp.getFile(filename);
										}
										if (ttt == null) {
											piconname = getBoxPiconName(iconName, false, true);
											filename = dirName + "/" + piconname;
											ttt = ftp.getFile(filename);
										}
										if (ttt == null) {
											piconname = getBoxPiconName(iconName, true, true);
											filename = dirName + "/" + piconname;
											ttt = ftp.getFile(filename);
										}
									}
								} catch (final Exception e) {
									EpgController.logException("Exception retrieving file", e);
								}

								if (ttt != null) {
									++found;
									bitmap = decodeSafeBitmap(ttt, ftp, filename, maxIconWidth, !PreferencesManager.init(context).getBoolean2("alwaysHDIcon", false), EpgController.getOrCreateInstance(context).isHdIconEnabled() ? 400 : 200);
									final int saved = databaseHelper.savePiconBitmap(servicereference, bitmap);
									if (saved > maxPiconWidth) maxPiconWidth = saved;
									ftp.completeTransfer();

									picons.add(servicereference);
									++DreamEpgConnection.retryCount;
								} else {
									EpgController.log("No picon found for: " + ((String) services.get(servicereference)) + " / " + servicereference + " Folder: " + dirName);
								}
							}
						}

						long maxWidth = maxPiconWidth;
						if (maxWidth > PreferencesManager.init(context).getLong2("maxPiconWidth", 0L)) PreferencesManager.init(context).putLong("maxPiconWidth", maxWidth);
					}
				} catch (final OutOfMemoryError e) {
					EpgController.log("Exception loading picons: Out of memory");
				} catch (final IOException e) {
					EpgController.logException("IOException loading picons", e);
				} finally {
					try {
						EpgController.log("DEBUG: Before disconnect");
						ftp.disconnect();
						EpgController.log("DEBUG: After disconnect");
						EpgController.log("Picons found: " + found + " / " + services.size());
					} catch (final IOException e) {
					}
				}
			}
		}
	}
}
