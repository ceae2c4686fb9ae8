package app.tasks;

/**
 * Checks the licence with the licence server ({@code LicenseChecker.checkLicense}); a crash log the user agreed to send
 * goes along with the check.
 */
public final class LicenseCheckTask extends AppTask {
	/** The version suffix the licence server knows this app by (as {@code LicenseChecker.checkLicenseQuick} sends it). */
	public static final String SKU = "1200";
	public final String installer;
	public final boolean activationNeeded;
	public final boolean trusted;
	public final String crashLog;

	public LicenseCheckTask(boolean activationNeeded) {
		// Short form with no installer, not trusted and no crash log, so the task is named
		// "License check".
		this(null, activationNeeded, false, null);
	}

	public LicenseCheckTask(String installer, boolean activationNeeded, boolean trusted, String crashLog) {
		// With a crash log the name carries the log's hash, e.g. "Send log 12345", so logs with
		// different hashes get different names.
		super(crashLog != null ? "Send log " + crashLog.hashCode() : "License check", 5);
		this.installer = installer;
		this.activationNeeded = activationNeeded;
		this.trusted = trusted;
		this.crashLog = crashLog;
	}

	public String getSku() {
		return SKU;
	}

	public String getInstaller() {
		return this.installer;
	}

	public boolean isActivationNeeded() {
		return this.activationNeeded;
	}

	public boolean isTrusted() {
		return this.trusted;
	}

	public String getCrashLog() {
		return this.crashLog;
	}

	/** The setting that marks the app as licensed. */
	public String getPreferenceKey() {
		// A fixed key, the same for every instance.
		return "TRUSTED";
	}

}
