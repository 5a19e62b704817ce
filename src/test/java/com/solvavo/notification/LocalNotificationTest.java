/*
 * Runs the local notification flow end to end under Robolectric. Alarms are sent as broadcasts and
 * the main looper is idled so the app's receivers run. The tests then read what
 * NotificationManager posted, what ShadowAlarmManager holds and what the notification database
 * stores. Helpers build the alarm intent the way NotificationDispatcher does, find posted
 * notifications by title and look up scheduled alarms by request code.
 */
package com.solvavo.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final String packageName = context.getPackageName();

    /**
     * Mirrors the intent that NotificationDispatcher builds, without the optional extras, so a
     * test can deliver an alarm at once instead of scheduling it.
     */
    private Intent alarm(String notificationId, String categoryId) {
        return new Intent(packageName + ".localnotifications").setPackage(packageName)
                .putExtra("notificationId", notificationId).putExtra("title", "Title " + notificationId)
                .putExtra("message", "Message " + notificationId).putExtra("categoryId", categoryId);
    }

    private void deliver(Intent intent) {
        context.sendBroadcast(intent);
        // Robolectric holds work posted to the main looper, where broadcast receivers run; idling
        // it runs them before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notificationManager() {
        return context.getSystemService(NotificationManager.class);
    }

    /** The posted notification with this title, or null. */
    private Notification posted(String title) {
        // Matches on EXTRA_TITLE, so titles must be unique within a test for this to find the
        // intended notification.
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            if (title.equals(posted.getNotification().extras.getString(Notification.EXTRA_TITLE))) {
                return posted.getNotification();
            }
        }
        return null;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    private Intent scheduledIntent(int alarmId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // The request code is the alarmId given to scheduleLocalNotification, which tells the
            // alarms apart here.
            if (shadowOf(alarm.operation).getRequestCode() == alarmId) {
                return shadowOf(alarm.operation).getSavedIntent();
            }
        }
        return null;
    }

    private void fireAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Sorting by the alarms' natural order fires them by trigger time, as they would fire on a
        // device.
        Collections.sort(scheduled);
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            alarms().fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int drawable(String name) {
        return context.getResources().getIdentifier(name, "drawable", packageName);
    }

    private static long time(String date) throws Exception {
        // Parses with the default locale and time zone. The pattern includes seconds so a test can
        // show where seconds are kept or dropped.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(date).getTime();
    }

    @Test
    public void alarmInForegroundGoesToTheAppsCallback() {
        List<LuaTable> received = new ArrayList<LuaTable>();
        NotificationDispatcher.setLocalNotificationCallback(received::add);
        // setup() runs the activity through onResume, so RuntimeHelper's state is 1 when the alarm
        // arrives.
        ActivityController<KonyMain> main = Robolectric.buildActivity(KonyMain.class).setup();
        KonyMain.appLaunchMode = 1;
        // In the foreground, the alarm reaches the callback as a LuaTable holding notificationId
        // and categoryId, launch mode is marked active and nothing is posted.
        deliver(alarm("n1", "message"));
        assertEquals(1, received.size());
        assertEquals("n1", received.get(0).getTable("notificationId"));
        assertEquals("message", received.get(0).getTable("categoryId"));
        assertTrue(KonyMain.isLaunchModeActive);
        assertEquals(0, notificationManager().getActiveNotifications().length);

        // After pause the state is 0, so the same alarm posts a notification instead and the
        // callback count stays at 1. isLaunchModeActive follows appLaunchMode 0 to false.
        main.pause();
        KonyMain.appLaunchMode = 0;
        deliver(alarm("n1", "message"));
        assertEquals(1, received.size());
        assertFalse(KonyMain.isLaunchModeActive);
        assertEquals(1, notificationManager().getActiveNotifications().length);
    }

    @Test
    public void alarmInBackgroundPostsNotification() {
        // With an empty category the defaults show: channel "local_" plus the package name, the
        // drawable named icon as the small icon, and priority -1 when neither an extra nor a
        // category sets one.
        deliver(alarm("n2", ""));
        Notification notification = posted("Title n2");
        assertEquals("Message n2", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("local_" + packageName, notification.getChannelId());
        assertEquals(drawable("icon"), notification.getSmallIcon().getResId());
        assertEquals(-1, notification.priority);
        // From API 26 the channel, not the notification's defaults, carries the vibrate setting.
        assertFalse(notificationManager().getNotificationChannel("local_" + packageName).shouldVibrate());
        // The content intent must resolve to KonyMain, the activity a tap opens.
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(KonyMain.class.getName(),
                context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
    }

    @Test
    public void requestCodesCycleUpToTheNotificationCount() {
        for (String notificationId : new String[] { "c1", "c2", "c3", "c4" }) {
            deliver(alarm(notificationId, ""));
        }
        // Four alarms leave three notifications and c1 is gone: with a count of three, c4 takes
        // c1's request code and replaces it.
        assertEquals(3, notificationManager().getActiveNotifications().length);
        assertNull(posted("Title c1"));
    }

    @Test
    public void categoryActionsReachTheNotification() {
        deliver(alarm("n3", "message"));
        Notification notification = posted("Title n3");
        // Category message lists reply and later. The phone shows one action, Reply, and a watch
        // gets both, so Reply's visibility is not 0 and Later's is 0.
        assertEquals(1, NotificationCompat.getActionCount(notification));
        NotificationCompat.Action reply = NotificationCompat.getAction(notification, 0);
        assertEquals("Reply", reply.title);
        // The action icon resolves to the drawable named icon, the same id the small icon uses.
        assertEquals(drawable("icon"), reply.getIcon());
        List<NotificationCompat.Action> watch = new NotificationCompat.WearableExtender(notification).getActions();
        assertEquals(2, watch.size());
        assertEquals("Later", watch.get(1).title);
        // The category's priority attribute gives 1, because the alarm has no priority extra.
        assertEquals(1, notification.priority);

        // An unknown category id and an empty one both post without phone or watch actions.
        for (String categoryId : new String[] { "unknown", "" }) {
            deliver(alarm("other" + categoryId, categoryId));
            Notification other = posted("Title other" + categoryId);
            assertEquals(0, NotificationCompat.getActionCount(other));
            assertEquals(0, new NotificationCompat.WearableExtender(other).getActions().size());
        }
    }

    @Test
    public void priorityComesFromExtraThenCategoryThenResourceAndSetsChannelImportance() {
        // Re-creating the channel can lower its importance but not raise it, so the cases run from
        // the highest importance down.
        Object[][] cases = {
                { alarm("p2", "message").putExtra("priority", 2), 2, NotificationManager.IMPORTANCE_HIGH },
                { alarm("p1", "message"), 1, NotificationManager.IMPORTANCE_HIGH },
                { alarm("p0", "message").putExtra("priority", 0), 0, NotificationManager.IMPORTANCE_DEFAULT },
                { alarm("p-1", ""), -1, NotificationManager.IMPORTANCE_LOW },
                { alarm("p-2", "").putExtra("priority", -2), -2, NotificationManager.IMPORTANCE_MIN } };
        // Each case holds an intent, the expected notification priority and the expected channel
        // importance. Extra 2 wins over the category. No extra with category message gives 1.
        // Extra 0 gives 0. An empty category with no extra falls back to -1.
        for (Object[] priorityCase : cases) {
            Intent intent = (Intent) priorityCase[0];
            deliver(intent);
            assertEquals(priorityCase[1], posted(intent.getStringExtra("title")).priority);
            // Importance follows RuntimeHelper.toChannelImportance: 2 and 1 give HIGH, 0 gives
            // DEFAULT, -1 gives LOW and -2 gives MIN.
            assertEquals(priorityCase[2], notificationManager().getNotificationChannel("local_" + packageName).getImportance());
        }
    }

    @Test
    public void scheduledAlarmDeliversItsValuesToTheReceiver() {
        // One minute ahead keeps the alarm in the future, so the shadow holds it until fireAlarms.
        long alarmTime = System.currentTimeMillis() + 60000;
        // Every optional value is set, as stored text: priority 2, visibility 0, a red background
        // and vibrate true, with request code 7.
        NotificationDispatcher.scheduleLocalNotification("n6", "Message n6", "Title n6", "message", alarmTime, 7,
                "2", "0", "#FF0000", "true");
        NotificationDispatcher.scheduleLocalNotification("n7", "Message n7", "Title n7", "", alarmTime + 1000, 8,
                null, null, null, null);
        // The earliest alarm is n6, one second before n7.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(alarmTime, alarm.triggerAtTime);
        // Null optional values add no extras at all, so the receiver falls back to its defaults.
        assertFalse(scheduledIntent(8).hasExtra("priority") || scheduledIntent(8).hasExtra("vibrate"));

        fireAlarms();
        Notification notification = posted("Title n6");
        assertEquals("Message n6", notification.extras.getString(Notification.EXTRA_TEXT));
        // Priority 2 comes through as an int. Visibility 0 is VISIBILITY_PRIVATE, and #FF0000
        // parses to 0xFFFF0000 with full alpha.
        assertEquals(2, notification.priority);
        assertEquals(Notification.VISIBILITY_PRIVATE, notification.visibility);
        assertEquals(0xFFFF0000, notification.color);
        assertTrue(notificationManager().getNotificationChannel("local_" + packageName).shouldVibrate());
        assertEquals(1, NotificationCompat.getActionCount(notification));
        Notification plain = posted("Title n7");
        // n7 had no optional values, so it gets priority -1 and COLOR_DEFAULT.
        assertEquals(-1, plain.priority);
        assertEquals(Notification.COLOR_DEFAULT, plain.color);
    }

    @Test
    public void databaseSavesListsReadsAndDeletesNotifications() throws Exception {
        long alarmTime = time("15/01/2027 08:00:00");
        LocalNotificationDatabase database = new LocalNotificationDatabase();
        // On a fresh install the listing creates the table before the first save does.
        assertNull(database.getNotifications());
        // saveNotification takes id, message, title, category, alarm time, date pattern and alarm
        // id, then priority, visibility, color and vibrate as text.
        database.saveNotification("n1", "First", "Title n1", "message", alarmTime, "dd/MM/yyyy HH:mm", 7, "1", "0",
                "#FF0000", "true");
        database.saveNotification("n2", "Message n2", "Title n2", "", alarmTime, "dd/MM/yyyy", 8, null, null, null, null);
        // Saving id n1 again replaces its earlier row instead of adding a third, so the listing
        // holds two entries.
        database.saveNotification("n1", "Message n1", "Title n1", "message", alarmTime, "dd/MM/yyyy HH:mm", 7, "1", "0",
                "#FF0000", "true");

        LuaTable notifications = database.getNotifications();
        // Rows sit under keys 1 and 2, as LuaTable.add numbers them, so key 3 is null.
        assertNull(notifications.getTable(3));
        // The replaced row is stored again, after n2.
        LuaTable replaced = (LuaTable) notifications.getTable(2);
        assertEquals("n1", replaced.getTable("id"));
        assertEquals("Message n1", replaced.getTable("message"));
        assertEquals("Title n1", replaced.getTable("title"));
        assertEquals("message", replaced.getTable("categoryId"));
        // The date is the alarm time formatted with the row's own pattern, so dd/MM/yyyy HH:mm
        // gives text with minutes but no seconds.
        assertEquals("15/01/2027 08:00", ((LuaTable) replaced.getTable("dateTime")).getTable("date"));
        assertEquals("dd/MM/yyyy HH:mm", ((LuaTable) replaced.getTable("dateTime")).getTable("format"));
        // getNotificationIds gives n1 before n2 although the listing puts the replaced n1 last, so
        // the two reads do not share an order.
        assertArrayEquals(new String[] { "n1", "n2" }, database.getNotificationIds());
        // Details are ten strings in save order after the id: the alarm id as text, and null for
        // each optional value that was not given.
        assertArrayEquals(new String[] { "Message n1", "Title n1", "message", "15/01/2027 08:00", "dd/MM/yyyy HH:mm",
                "7", "1", "0", "#FF0000", "true" }, database.getNotificationDetails("n1"));
        assertArrayEquals(new String[] { "Message n2", "Title n2", "", "15/01/2027", "dd/MM/yyyy", "8", null, null,
                null, null }, database.getNotificationDetails("n2"));

        database.deleteNotification("n2");
        assertArrayEquals(new String[] { "n1" }, database.getNotificationIds());
        database.close();
        // Once closed, reads return null.
        assertNull(database.getNotificationIds());
    }

    @Test
    public void dismissingANotificationDeletesItsRow() throws Exception {
        LocalNotificationDatabase database = new LocalNotificationDatabase();
        database.saveNotification("n4", "Message n4", "Title n4", "", 0, "dd/MM/yyyy", 1, null, null, null, null);
        database.saveNotification("n5", "Message n5", "Title n5", "", 0, "dd/MM/yyyy", 2, null, null, null, null);
        deliver(alarm("n4", ""));
        // Sending the delete intent, as clearing the notification does, removes n4's row and
        // leaves n5.
        posted("Title n4").deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] { "n5" }, database.getNotificationIds());

        // A clear broadcast for an id with no row changes nothing and does not fail.
        deliver(new Intent(packageName + ".localnotificationclear").setPackage(packageName)
                .putExtra("notificationId", "unknown"));
        assertArrayEquals(new String[] { "n5" }, database.getNotificationIds());
        database.close();
    }

    @Test
    public void bootSchedulesEveryStoredNotificationAgain() throws Exception {
        LocalNotificationDatabase database = new LocalNotificationDatabase();
        // Pattern dd/MM/yyyy HH:mm drops the 30 seconds from the stored date text, so n1 comes
        // back at 08:00:00; n2's pattern keeps 09:30:15.
        database.saveNotification("n1", "Message n1", "Title n1", "message", time("15/01/2027 08:00:30"),
                "dd/MM/yyyy HH:mm", 7, "1", "0", "#FF0000", "true");
        database.saveNotification("n2", "Message n2", "Title n2", "", time("16/01/2027 09:30:15"),
                "dd/MM/yyyy HH:mm:ss", 8, null, null, null, null);
        database.close();
        // Boot completed reads every stored row and schedules it again, using the row's alarm id
        // as the request code.
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<Long> times = new ArrayList<Long>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        assertEquals(List.of(time("15/01/2027 08:00:00"), time("16/01/2027 09:30:15")), times);
        Intent withValues = scheduledIntent(7);
        // Stored text comes back as typed extras: priority and visibility as ints and vibrate as a
        // boolean. A missing extra would show -9 or false here.
        assertEquals(1, withValues.getIntExtra("priority", -9));
        assertEquals(0, withValues.getIntExtra("visibility", -9));
        assertEquals("#FF0000", withValues.getStringExtra("backgroundColor"));
        assertTrue(withValues.getBooleanExtra("vibrate", false));
        assertFalse(scheduledIntent(8).hasExtra("priority"));

        // Firing the rebuilt alarms posts notifications that carry the stored values, such as n1's
        // red color.
        fireAlarms();
        assertEquals(0xFFFF0000, posted("Title n1").color);
        assertEquals("Message n2", posted("Title n2").extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void bootSkipsAnUnparseableDateAndReschedulesRowsWithoutTheNewerColumns() throws Exception {
        LocalNotificationDatabase database = new LocalNotificationDatabase();
        // getNotificationIds creates the table as older versions did, without PRIORITY and after.
        database.getNotificationIds();
        database.close();
        SQLiteDatabase sqlite = context.openOrCreateDatabase("konynotification.db",
                Context.MODE_PRIVATE, null);
        // The seven columns are id, message, title, category, alarm time in milliseconds, date
        // pattern and alarm id.
        String insert = "INSERT INTO LOCALNOTIFICATIONS VALUES (?, ?, ?, ?, ?, ?, ?)";
        sqlite.execSQL(insert, new Object[] { "old", "Message old", "Title old", "", 0, "dd/MM/yyyy HH:mm", 3 });
        // An empty pattern formats the date as "", which does not parse back.
        sqlite.execSQL(insert, new Object[] { "bad", "Message bad", "Title bad", "", 0, "", 4 });
        sqlite.close();
        database = new LocalNotificationDatabase();
        // A row from the older table gives six details, without the four newer values.
        assertEquals(6, database.getNotificationDetails("old").length);
        database.close();

        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Only old is scheduled: bad's date cannot be parsed, so that row is skipped and the
        // remaining rows still run.
        assertEquals(1, alarms().getScheduledAlarms().size());
        Intent rescheduled = scheduledIntent(3);
        assertEquals("old", rescheduled.getStringExtra("notificationId"));
        // The rescheduled row had no newer columns, so its alarm carries none of the optional
        // extras.
        assertFalse(rescheduled.hasExtra("priority") || rescheduled.hasExtra("backgroundColor"));
    }
}
