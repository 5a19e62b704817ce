package com.solvavo.notification;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    @Test
    public void alarmInBackgroundPostsNotification() {
        Context context = RuntimeEnvironment.getApplication();
        Intent alarm = new Intent(context.getPackageName() + ".localnotifications").setPackage(context.getPackageName())
                .putExtra("notificationId", "n1").putExtra("title", "Hello").putExtra("message", "World");
        context.sendBroadcast(alarm);
        ShadowLooper.idleMainLooper();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals(1, manager.getActiveNotifications().length);
        Notification notification = manager.getActiveNotifications()[0].getNotification();
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("local_" + context.getPackageName(), notification.getChannelId());
    }
}
