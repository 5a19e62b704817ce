/*
 * Holds one static callback that the app registers and that is called for alarms arriving in the
 * foreground. Also builds alarms that carry a local notification's values to the app's own
 * receiver. The callback is a single slot: a later registration replaces the earlier one, and
 * notifications that arrive with none registered are dropped.
 */
package com.solvavo.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;

/**
 * Schedules local notifications as alarms, and hands those that arrive while the app is in the
 * foreground to the callback that the app registered.
 */
public final class NotificationDispatcher {

    /** Receives {notificationId, categoryId} for an alarm that fires while the app is in front. */
    public interface LocalNotificationCallback {
        void onLocalNotificationReceived(LuaTable notification);
    }

    private static LocalNotificationCallback callback;

    public static void setLocalNotificationCallback(LocalNotificationCallback localNotificationCallback) {
        callback = localNotificationCallback;
    }

    public static void notifyLocalNotificationReceived(LuaTable notification) {
        if (callback != null) {
            callback.onLocalNotificationReceived(notification);
        }
    }

    /**
     * Sets an alarm at alarmTime that sends the ".localnotifications" broadcast with these values
     * as extras. priority, visibility, backgroundColor and vibrate are text as stored, and each is
     * put on the intent only when not null. alarmId is the PendingIntent's request code.
     */
    public static void scheduleLocalNotification(String notificationId, String message, String title,
            String categoryId, long alarmTime, int alarmId, String priority, String visibility,
            String backgroundColor, String vibrate) {
        Context context = KonyMain.getAppContext();
        // The action is the package name plus ".localnotifications", and setPackage limits
        // delivery to this app, so only its own receiver gets the alarm.
        Intent intent = new Intent(context.getPackageName() + ".localnotifications");
        intent.setPackage(context.getPackageName());
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("message", message);
        intent.putExtra("title", title);
        intent.putExtra("categoryId", categoryId);
        if (priority != null) {
            // Integer.parseInt throws NumberFormatException on text that is not an integer, so
            // priority and visibility must be stored as digits such as "1".
            intent.putExtra("priority", Integer.parseInt(priority));
        }
        if (visibility != null) {
            intent.putExtra("visibility", Integer.parseInt(visibility));
        }
        if (backgroundColor != null) {
            intent.putExtra("backgroundColor", backgroundColor);
        }
        if (vibrate != null) {
            // Boolean.parseBoolean gives true only for "true", in any letter case; any other text
            // becomes false.
            intent.putExtra("vibrate", Boolean.parseBoolean(vibrate));
        }
        // FLAG_UPDATE_CURRENT with the same alarmId reuses the PendingIntent and replaces its
        // extras, so AlarmManager.set then replaces that id's earlier alarm instead of adding a
        // second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. set is inexact, so
        // delivery may come later than alarmTime.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
    }
}
