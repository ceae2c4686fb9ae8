/*
 * Uncaught-exception handler that hands every throwable from any thread it is installed on to the
 * application's reportCrash method.
 */
package app.prefs;

import de.zenrotec.dreamepg.DreamEPG;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public final DreamEPG application;

    public CrashHandler(DreamEPG application)
    {
        this.application = application;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable e) {
        this.application.reportCrash(e);
    }

}
