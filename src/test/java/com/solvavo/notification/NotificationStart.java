/*
 * Schedules one local notification through NotificationDispatcher, taking title, message and
 * category from system properties. Fires its alarm at once in Robolectric's AlarmManager, then
 * prints each posted notification with its channel, title, text and the actions shown on the phone
 * and on a watch. The optional values are null, so the receiver's defaults apply.
 */
package com.solvavo.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start, not a test: schedules one local notification a minute ahead, fires the alarm in
 * Robolectric's AlarmManager and prints what was posted.
 * mvn test -Dtest=NotificationStart -Dtitle=Hello -Dmessage="Time to go" -DcategoryId=message
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationStart {

    @Test
    public void start() {
        // Without the properties, the title is Reminder, the message is "A local notification" and
        // the category is empty, which gives no actions. Request code 1 keys the alarm.
        NotificationDispatcher.scheduleLocalNotification("start", System.getProperty("message", "A local notification"),
                System.getProperty("title", "Reminder"), System.getProperty("categoryId", ""),
                System.currentTimeMillis() + 60000, 1, null, null, null, null);
        ShadowAlarmManager alarmManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // peekNextScheduledAlarm returns the earliest alarm, the one just set, so the minute's
        // wait is skipped.
        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        // Idling the main looper runs the receiver that the fired broadcast reaches, which posts
        // the notification.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            String phoneActions = "";
            // Phone actions are the notification's own; watch actions come from the
            // WearableExtender, which can include watch-only ones.
            for (int index = 0; index < NotificationCompat.getActionCount(notification); index++) {
                phoneActions += " " + NotificationCompat.getAction(notification, index).title;
            }
            String watchActions = "";
            for (NotificationCompat.Action action : new NotificationCompat.WearableExtender(notification).getActions()) {
                watchActions += " " + action.title;
            }
            System.out.println("Posted notification " + posted.getId() + " on channel " + notification.getChannelId()
                    + "\n  title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\n  text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\n  actions on the phone:" + phoneActions + "\n  actions on a watch:" + watchActions);
        }
    }
}
