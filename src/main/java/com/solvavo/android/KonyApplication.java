/*
 * Sets up shared state when the process starts: onCreate stores the application context in
 * KonyMain and builds the single KonyPreferences, and one static KonyLogger serves every caller.
 */
package com.solvavo.android;

import android.app.Application;
import android.util.Log;

/**
 * The application named in the manifest. Android creates it before any component, a broadcast
 * receiver's cold start included, so the app context and preferences are ready for them.
 */
public class KonyApplication extends Application {

    private static final KonyLogger logger = new KonyLogger();

    @Override
    public void onCreate() {
        super.onCreate();
        KonyMain.appContext = getApplicationContext();
        KonyPreferences.instance = new KonyPreferences(this);
    }

    public static KonyLogger getKonyLoggerInstance() {
        return logger;
    }

    /**
     * Writes to android.util.Log. Level 0 is an error; each level above it is one step less
     * severe.
     */
    public static final class KonyLogger {
        public void log(int level, String tag, String message) {
            // Log.ERROR is 6, so level 0 prints at ERROR, 1 at WARN, 2 at INFO, 3 at DEBUG and 4
            // at VERBOSE.
            Log.println(Log.ERROR - level, tag, message);
        }
    }
}
