/*
 * Keeps the static foreground flag, which KonyMain sets on resume and pause and the notification
 * code reads. Also maps a notification priority to a channel importance.
 */
package runtime;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

public final class RuntimeHelper {

    /** 1 while KonyMain is resumed, else 0. */
    private static int appState;

    public static int getAppState() {
        return appState;
    }

    public static void setAppState(int state) {
        appState = state;
    }

    /** Maps a NotificationCompat priority (-2..2) to the channel importance that matches it. */
    public static int toChannelImportance(int priority) {
        // PRIORITY_MAX (2) and PRIORITY_HIGH (1) both give IMPORTANCE_HIGH. PRIORITY_DEFAULT (0),
        // or any value outside -2..2, gives IMPORTANCE_DEFAULT.
        switch (priority) {
            case NotificationCompat.PRIORITY_MIN:
                return NotificationManager.IMPORTANCE_MIN;
            case NotificationCompat.PRIORITY_LOW:
                return NotificationManager.IMPORTANCE_LOW;
            case NotificationCompat.PRIORITY_HIGH:
            case NotificationCompat.PRIORITY_MAX:
                return NotificationManager.IMPORTANCE_HIGH;
            default:
                return NotificationManager.IMPORTANCE_DEFAULT;
        }
    }
}
