package app;

import java.util.Map;

/**
 * The app's background work of a test (task runners, list loads, receiver calls) must end with the test: a thread that
 * goes on into the next test finds the statics that test reset and builds them again on the old test's context.
 */
public final class AppThreads {

    private static final String[] APP_PACKAGES = {"app.", "de.zenrotec.", "epg.", "callbacks.", "device.", "hbbtv.",
            "intro.", "media.", "model.", "notification.", "pages.", "picon.", "scan.", "signal.", "stream.", "vlc."};

    private AppThreads() {
    }

    /** Waits (at most 20 s) until no other thread has been running the app's code for a while. */
    public static void awaitIdle() throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 4 && System.currentTimeMillis() < until; Thread.sleep(50)) {
            quiet = busy() ? 0 : quiet + 1;
        }
    }

    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                for (String app : APP_PACKAGES) {
                    if (frame.getClassName().startsWith(app)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
