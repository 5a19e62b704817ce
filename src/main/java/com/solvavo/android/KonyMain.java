/*
 * Tracks whether the app is in the foreground for RuntimeHelper, and gives code outside any
 * activity, such as notification scheduling and parsing, the application context that
 * KonyApplication stored.
 */
package com.solvavo.android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import runtime.RuntimeHelper;

/**
 * The app's launcher activity, also opened by a local notification's LOCAL_MSG_VIEW intent. The
 * app is in the foreground (state 1) while it is resumed.
 */
public class KonyMain extends Activity {

    public static int appLaunchMode;
    public static boolean isLaunchModeActive;
    public static int sdkVersion = Build.VERSION.SDK_INT;

    /** Set by KonyApplication.onCreate. */
    static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /** The entry name of the manifest's application icon, such as "icon". */
    public static String getAppIconName() {
        // Looks up the icon resource id from ApplicationInfo and returns its entry name;
        // appContext must already be set, or this throws NullPointerException.
        return appContext.getResources().getResourceEntryName(appContext.getApplicationInfo().icon);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RuntimeHelper.setAppState(1);
    }

    @Override
    protected void onPause() {
        // The state drops to 0 before the superclass pause runs, so the foreground check is false
        // for the whole pause.
        RuntimeHelper.setAppState(0);
        super.onPause();
    }
}
