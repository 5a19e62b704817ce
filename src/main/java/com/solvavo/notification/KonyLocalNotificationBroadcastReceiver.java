/*
 * Turns local-notification alarms into either a script callback or a posted system notification,
 * removes a notification's stored row when the user dismisses it, and reschedules every stored row
 * after the device boots. When RuntimeHelper reports app state 1, only the id and category go to
 * NotificationDispatcher. Otherwise the notification is built from string resources, then intent
 * extras override some of them; actions come from NotificationActionParser, and on API 26+ a
 * channel is created. The dismiss intent reuses the incoming intent, so the clear branch gets the
 * same extras. Two static counters hand out request codes that wrap using getNotificationLimit.
 */
package com.solvavo.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.android.KonyPreferences;
import com.solvavo.api.ui.ColorParser;
import com.solvavo.vm.LuaTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import runtime.ColorValidator;
import runtime.RuntimeHelper;

public class KonyLocalNotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Incremented once per posted notification and reset to 1 once it passes the limit. It is both
     * the PendingIntent request code and the notification id, so with a limit of 3 the ids run 1,
     * 2, 3, 1 and the fourth notification replaces the first. Being static, it lasts only as long
     * as the process and starts from 0 again in a new one.
     */
    private static int notificationRequestCode = 0;
    /**
     * Starts at 0 and is kept between limit+1 and 3*limit+1, so action PendingIntents never share
     * a request code with a notification's content intent.
     */
    private static int actionRequestCode;
    private static Integer ACTION_VISIBLEON_PHONE_ONLY = 1;
    private static Integer ACTION_VISIBLEON_WATCH_ONLY = 0;

    /**
     * The three action checks are exclusive: the first two branches return early, and any other
     * action falls through without effect.
     */
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(context.getPackageName() + ".localnotifications")) {
            // Recomputed on every alarm, so the flag always reflects the current appLaunchMode.
            if (KonyMain.appLaunchMode == 1) {
                KonyMain.isLaunchModeActive = true;
            } else {
                KonyMain.isLaunchModeActive = false;
            }
            // In app state 1 the event goes to the script layer as a table holding only
            // notificationId and categoryId; message, title and styling extras are not passed on,
            // and nothing is posted to the status bar.
            if (RuntimeHelper.getAppState() == 1) {
                Bundle bundle = intent.getExtras();
                String notificationId = bundle.getString("notificationId");
                String categoryId = bundle.getString("categoryId");
                LuaTable notificationTable = new LuaTable();
                notificationTable.setTable("notificationId", notificationId);
                notificationTable.setTable("categoryId", categoryId);
                NotificationDispatcher.notifyLocalNotificationReceived(notificationTable);
            } else {
                String packageName = context.getPackageName();
                Bundle extras = intent.getExtras();
                String message = extras.getString("message");
                String title = extras.getString("title");
                String categoryId = extras.getString("categoryId");
                String backgroundColor = extras.getString("backgroundColor");
                int priority = 0;
                int requestCode = 0;
                boolean vibrate = false;
                int visibility = 0;
                String notifyLocalMsg;
                // Everything below is gated on the notify_local_msg resource equalling "true"
                // (case-insensitive); for any other value the alarm is dropped without a
                // notification.
                if ((notifyLocalMsg = context.getString(context.getResources().getIdentifier("notify_local_msg", "string", packageName))) != null && notifyLocalMsg.equalsIgnoreCase("true")) {
                    int iconId;
                    String soundSetting;
                    String vibrateSetting;
                    String prioritySetting;
                    String visibilitySetting;
                    String colorSetting;
                    String lightsSetting;
                    String iconName;
                    int iconNameId;
                    PendingIntent contentIntent;
                    // Icon lookup falls back in three steps: notify_local_msg_icon, then
                    // app_notify_local_msg_icon when the first is absent or literally "icon", then
                    // the app icon drawable when the chosen name matches no drawable.
                    if ((iconNameId = context.getResources().getIdentifier("notify_local_msg_icon", "string", packageName)) != 0) {
                        iconName = context.getString(iconNameId);
                    } else {
                        iconName = null;
                    }
                    if (iconName == null || iconName.equals("icon")) {
                        iconName = context.getString(context.getResources().getIdentifier("app_notify_local_msg_icon", "string", packageName));
                    }
                    if ((iconId = context.getResources().getIdentifier(iconName, "drawable", packageName)) == 0) {
                        iconId = context.getResources().getIdentifier(KonyMain.getAppIconName(), "drawable", packageName);
                    }
                    soundSetting = context.getString(context.getResources().getIdentifier("notify_local_msg_sound", "string", packageName));
                    vibrateSetting = context.getString(context.getResources().getIdentifier("notify_local_msg_vibrate", "string", packageName));
                    int priorityId;
                    // Priority, visibility and colour resources are optional; a missing resource
                    // becomes "", which the later checks treat as unset.
                    if ((priorityId = context.getResources().getIdentifier("notify_local_msg_priority", "string", packageName)) != 0) {
                        prioritySetting = context.getString(priorityId);
                    } else {
                        prioritySetting = "";
                    }
                    int visibilityId;
                    if ((visibilityId = context.getResources().getIdentifier("notify_local_msg_visibility", "string", packageName)) != 0) {
                        visibilitySetting = context.getString(visibilityId);
                    } else {
                        visibilitySetting = "";
                    }
                    int colorId;
                    if ((colorId = context.getResources().getIdentifier("notify_local_msg_background_color", "string", packageName)) != 0) {
                        colorSetting = context.getString(colorId);
                    } else {
                        colorSetting = "";
                    }
                    lightsSetting = context.getString(context.getResources().getIdentifier("notify_local_msg_lights", "string", packageName));
                    String clearSetting = context.getString(context.getResources().getIdentifier("notify_local_msg_clear", "string", packageName));
                    // With a limit of 2 the counter goes 0→1, 1→2, then 2→3, which exceeds 2 and
                    // resets to 1, so codes alternate 1, 2, 1, 2.
                    if (++notificationRequestCode > getNotificationLimit(context)) {
                        notificationRequestCode = 1;
                    }
                    requestCode = notificationRequestCode;
                    // The view intent carries every alarm extra plus the request code, so whatever
                    // handles LOCAL_MSG_VIEW sees the notification's data and the id it was posted
                    // under.
                    Intent viewIntent = new Intent();
                    viewIntent.putExtras(intent.getExtras());
                    viewIntent.putExtra("requestCode", requestCode);
                    viewIntent.setAction(packageName + ".LOCAL_MSG_VIEW");
                    viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
                    // added there. The platform ignores extras when
                    // matching PendingIntents, so the request code is what keeps different
                    // notifications' intents apart.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        contentIntent = PendingIntent.getActivity(context, requestCode, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        contentIntent = PendingIntent.getActivity(context, requestCode, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    // The incoming intent is rewritten in place as the delete intent. Its action
                    // becomes the clear action and its package is pinned to this app, so a
                    // dismissal comes back to this receiver's clear branch with notificationId
                    // still in the extras.
                    intent.setAction(KonyMain.getAppContext().getPackageName() + ".localnotificationclear");
                    intent.setPackage(KonyMain.getAppContext().getPackageName());
                    PendingIntent deleteIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        deleteIntent = PendingIntent.getBroadcast(KonyMain.getAppContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        deleteIntent = PendingIntent.getBroadcast(KonyMain.getAppContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    // setAutoCancel removes the notification when tapped. The delete intent fires
                    // only when the user dismisses it.
                    NotificationCompat.Builder builder = (new NotificationCompat.Builder(context)).setSmallIcon(iconId).setContentTitle(title).setAutoCancel(true).setContentText(message).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).setDeleteIntent(deleteIntent);
                    ArrayList<NotificationCompat.Action> wearableActions = new ArrayList<NotificationCompat.Action>();
                    ArrayList<NotificationCompat.Action> phoneActions = new ArrayList<NotificationCompat.Action>();
                    NotificationActionParser actionParser = new NotificationActionParser();
                    // Priority is applied in layers: first the resource, then the category's
                    // "priority" property, then the "priority" extra. Each one that is present
                    // overwrites both the builder and the local value that later sets channel
                    // importance. A non-numeric resource is logged and skipped.
                    if (prioritySetting != null && !prioritySetting.equalsIgnoreCase("")) {
                        try {
                            priority = Integer.parseInt(prioritySetting);
                            builder.setPriority(priority);
                        } catch (NumberFormatException numberformatexception) {
                            KonyApplication.getKonyLoggerInstance().log(0, "KonyLocalNotificationBroadcastReceiver", "NumberFormatException in priority");
                        }
                    }
                    if (visibilitySetting != null && !visibilitySetting.equalsIgnoreCase("")) {
                        try {
                            int parsedVisibility = Integer.parseInt(visibilitySetting);
                            builder.setVisibility(parsedVisibility);
                        } catch (NumberFormatException numberformatexception2) {
                            KonyApplication.getKonyLoggerInstance().log(0, "KonyLocalNotificationBroadcastReceiver", "NumberFormatException in visibility");
                        }
                    }
                    // The backgroundColor extra wins; the resource colour is used only when the
                    // extra is null or empty.
                    if (backgroundColor == null || backgroundColor.equalsIgnoreCase("")) {
                        backgroundColor = colorSetting;
                    }
                    // Actions and category properties are read only for a non-empty categoryId.
                    if (categoryId != null && categoryId.length() > 0) {
                        String actionIds[];
                        if ((actionIds = actionParser.getActionIds(categoryId)) != null) {
                            int actionCount = actionIds.length;
                            for (int index = 0; index < actionCount; index++) {
                                String actionId;
                                // Empty action ids are skipped. In actionDetails, entry 0 is the
                                // button title, entry 1 the icon file name and entry 2 a numeric
                                // visibility.
                                if ((actionId = actionIds[index]).length() > 0) {
                                    String actionDetails[];
                                    if ((actionDetails = actionParser.getActionDetails(actionId)) != null) {
                                        // Visibility 0 puts the action only on the wearable; any
                                        // other value puts it on both the wearable and the phone.
                                        int actionVisibility = Integer.valueOf(actionDetails[2]).intValue();
                                        Intent actionIntent = new Intent();
                                        actionIntent.putExtras(intent.getExtras());
                                        String actionPackageName = context.getPackageName();
                                        actionIntent.setAction(actionPackageName + ".LOCAL_MSG_VIEW");
                                        actionIntent.putExtra("actionId", actionId);
                                        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // action request codes cycle in a range above the notification request codes
                                        int minActionCode = getNotificationLimit(context) + 1;
                                        int maxActionCode = (getNotificationLimit(context) * 3) + 1;
                                        // For a limit of 5, min is 6 and max is 16. The first
                                        // action gets 6 because the counter (0) is not above 5,
                                        // later ones get 7, 8 and so on, and the step after 16
                                        // gives 17, which wraps back to 6. That leaves 11 distinct
                                        // codes.
                                        if (actionRequestCode > getNotificationLimit(context)) {
                                            actionRequestCode = actionRequestCode + 1;
                                        } else {
                                            actionRequestCode = minActionCode;
                                        }
                                        if (actionRequestCode > maxActionCode) {
                                            actionRequestCode = minActionCode;
                                        }
                                        int actionCode = actionRequestCode;
                                        // The extra is the notification's request code, not the
                                        // action's code, so together with actionId the handler can
                                        // tell which notification and which button were tapped.
                                        actionIntent.putExtra("requestCode", requestCode);
                                        PendingIntent actionPendingIntent;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                            actionPendingIntent = PendingIntent.getActivity(context, actionCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                        } else {
                                            actionPendingIntent = PendingIntent.getActivity(context, actionCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        }
                                        int actionIconId;
                                        try {
                                            String actionIcon = actionDetails[1];
                                            // The drawable name is the file name up to its first
                                            // dot, e.g. "reply.png" → "reply". A name without a
                                            // dot makes substring throw; that is caught and the
                                            // icon id becomes 0.
                                            actionIconId = context.getResources().getIdentifier(actionIcon.substring(0, actionIcon.indexOf(".")), "drawable", context.getPackageName());
                                        } catch (Exception exception) {
                                            actionIconId = 0;
                                        }
                                        NotificationCompat.Action action = (new NotificationCompat.Action.Builder(actionIconId, actionDetails[0], actionPendingIntent)).build();
                                        if (actionVisibility == ACTION_VISIBLEON_WATCH_ONLY) {
                                            wearableActions.add(action);
                                        } else {
                                            wearableActions.add(action);
                                            phoneActions.add(action);
                                        }
                                    }
                                }
                            }

                            // wearableActions holds every action, phoneActions only those not
                            // limited to the watch, so phone-visible actions appear on both
                            // devices.
                            builder.extend((new NotificationCompat.WearableExtender()).addActions(wearableActions));
                            for (NotificationCompat.Action phoneAction : phoneActions) {
                                builder.addAction(phoneAction);
                            }
                        }
                        HashMap<String, String> categoryProperties = actionParser.getCategoryProperties(categoryId);
                        actionParser.close();
                        if (categoryProperties != null && categoryProperties.size() > 0) {
                            for (String key : categoryProperties.keySet()) {
                                String value = categoryProperties.get(key);
                                if (key.equalsIgnoreCase("priority")) {
                                    // The property value is parsed as a double and truncated, so
                                    // "1.0" and "1.9" both give 1.
                                    priority = (int) Double.parseDouble(value);
                                    builder.setPriority(priority);
                                }
                            }
                        }
                    }
                    if (intent.hasExtra("priority")) {
                        // The "priority" extra is read as an int, and it has the final say over
                        // the resource and category values.
                        priority = extras.getInt("priority");
                        builder.setPriority(priority);
                    }
                    int defaults;
                    // Bit 32 comes from the clear resource. The sound, vibrate and lights bits
                    // are each set by a "true" resource.
                    if (clearSetting != null && clearSetting.equalsIgnoreCase("true")) {
                        defaults = 32;
                    } else {
                        defaults = 0;
                    }
                    if (soundSetting != null && soundSetting.equalsIgnoreCase("true")) {
                        defaults |= Notification.DEFAULT_SOUND;
                    }
                    if (vibrateSetting != null && vibrateSetting.equalsIgnoreCase("true")) {
                        defaults |= Notification.DEFAULT_VIBRATE;
                        vibrate = true;
                    }
                    if (lightsSetting != null && lightsSetting.equalsIgnoreCase("true")) {
                        defaults |= Notification.DEFAULT_LIGHTS;
                    }
                    // A "vibrate" extra overrides the resource in both directions: true sets the
                    // vibrate bit and false clears it. The same value drives the channel's
                    // vibration.
                    if (intent.hasExtra("vibrate")) {
                        if (vibrate = extras.getBoolean("vibrate")) {
                            defaults |= Notification.DEFAULT_VIBRATE;
                        } else {
                            defaults &= ~Notification.DEFAULT_VIBRATE;
                        }
                    }
                    // setDefaults is called only when at least one bit is set; otherwise the
                    // builder keeps its own defaults.
                    if (defaults > 0) {
                        builder.setDefaults(defaults);
                    }
                    // The channel id is "<type>_<package>": type "push" when
                    // use_same_channel_details_for_local_notifications is "true", otherwise
                    // "local". The badge preference key follows the same type. Channel importance
                    // comes from the final priority via RuntimeHelper.toChannelImportance.
                    if (KonyMain.sdkVersion >= Build.VERSION_CODES.O) {
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        int sameChannelId;
                        String sameChannelSetting;
                        if ((sameChannelId = context.getResources().getIdentifier("use_same_channel_details_for_local_notifications", "string", packageName)) != 0) {
                            sameChannelSetting = context.getString(sameChannelId);
                        } else {
                            sameChannelSetting = "false";
                        }
                        String channelType;
                        Boolean showBadge;
                        if (sameChannelSetting != null && sameChannelSetting.equalsIgnoreCase("true")) {
                            channelType = "push";
                            showBadge = KonyPreferences.instance.getBoolean("key_push_notification_show_badge",
                                    NotificationSettings.DEFAULT_SHOW_BADGE);
                        } else {
                            channelType = "local";
                            showBadge = KonyPreferences.instance.getBoolean("key_local_notification_show_badge",
                                    NotificationSettings.DEFAULT_SHOW_BADGE);
                        }
                        String channelId = channelType + "_" + context.getPackageName();
                        int channelTitleId;
                        String channelTitle;
                        // Title and description resources are looked up per type, e.g.
                        // notify_push_msg_channel_title. When they are missing, the fixed "Local
                        // Notifications" texts are used for either type.
                        if ((channelTitleId = context.getResources().getIdentifier("notify_" + channelType + "_msg_channel_title", "string", packageName)) != 0) {
                            channelTitle = context.getString(channelTitleId);
                        } else {
                            channelTitle = "Local Notifications";
                        }
                        int channelDescId;
                        String channelDescription;
                        if ((channelDescId = context.getResources().getIdentifier("notify_" + channelType + "_msg_channel_desc", "string", packageName)) != 0) {
                            channelDescription = context.getString(channelDescId);
                        } else {
                            channelDescription = "All local notifications will be displayed under this category";
                        }
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelTitle, RuntimeHelper.toChannelImportance(priority));
                        notificationChannel.setDescription(channelDescription);
                        notificationChannel.enableLights(true);
                        notificationChannel.enableVibration(vibrate);
                        notificationChannel.setShowBadge(showBadge);
                        notificationManager.createNotificationChannel(notificationChannel);
                        builder.setChannelId(channelId);
                    }
                    // The "visibility" extra overrides any visibility set from the resource.
                    if (intent.hasExtra("visibility")) {
                        visibility = extras.getInt("visibility");
                        builder.setVisibility(visibility);
                    }
                    // The colour is applied only if ColorValidator accepts it. Parse failures are
                    // swallowed, so the notification still posts, just without a colour.
                    if (backgroundColor != null && ColorValidator.isValidColor(backgroundColor)) {
                        try {
                            int color = ColorParser.parseColor(backgroundColor);
                            builder.setColor(color);
                        } catch (Exception exception1) {
                        }
                    }
                    Notification notification = builder.build();
                    // Posting under requestCode means that once the counter wraps, a new
                    // notification replaces the older one with the same id.
                    NotificationManagerCompat.from(context).notify(requestCode, notification);
                }
            }
            return;
        }
        // Reached when the user dismisses a notification. The stored row is deleted, so the boot
        // branch will not reschedule it.
        if (intent.getAction().equals(context.getPackageName() + ".localnotificationclear")) {
            Bundle bundle = intent.getExtras();
            String notificationId = bundle.getString("notificationId");
            LocalNotificationDatabase localNotificationDatabase = new LocalNotificationDatabase();
            localNotificationDatabase.deleteNotification(notificationId);
            localNotificationDatabase.close();
            return;
        }
        // Every stored row is rescheduled. The details array is read as [0] message, [1] title,
        // [2] category, [3] formatted date, [4] date format, [5] alarm id, and [6..9] priority,
        // visibility, colour and vibrate when present.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            LocalNotificationDatabase localNotificationDatabase = new LocalNotificationDatabase();
            String[] notificationIds = localNotificationDatabase.getNotificationIds();
            if (notificationIds != null) {
                int count = notificationIds.length;
                for (int index = 0; index < count; index++) {
                    String notificationId = notificationIds[index];
                    String details[];
                    if ((details = localNotificationDatabase.getNotificationDetails(notificationId)) != null) {
                        String message = details[0];
                        String title = details[1];
                        String categoryId = details[2];
                        String dateString = details[3];
                        String format = details[4];
                        // The date string was produced by getNotificationDetails with this same
                        // pattern, so parsing gives back the stored time only to the pattern's
                        // precision; "dd/MM/yyyy HH:mm", for example, drops the seconds. A row
                        // whose date fails to parse is skipped silently.
                        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                        try {
                            Date date = dateFormat.parse(dateString);
                            long alarmTime = date.getTime();
                            int alarmId = Integer.parseInt(details[5]);
                            if (details.length > 6) {
                                NotificationDispatcher.scheduleLocalNotification(notificationId, message, title, categoryId, alarmTime, alarmId, details[6], details[7], details[8], details[9]);
                            } else {
                                NotificationDispatcher.scheduleLocalNotification(notificationId, message, title, categoryId, alarmTime, alarmId, null, null, null, null);
                            }
                        } catch (ParseException parseexception) {
                        }
                    }
                }

            }
            localNotificationDatabase.close();
        }
    }

    /**
     * Reads notify_local_msg_notifications_count, capped at 50. When the resource is missing or
     * unparsable the limit stays 1, because a failed parse never assigns. Examples: "80" → 50,
     * "abc" → 1, "0" → 0; with 0 the counter resets to 1 every time, so each notification replaces
     * the last.
     */
    private static int getNotificationLimit(Context context) {
        int limit = 1;
        String packageName = context.getPackageName();
        int countId;
        if ((countId = context.getResources().getIdentifier("notify_local_msg_notifications_count", "string", packageName)) != 0) {
            String countSetting = context.getString(countId);
            try {
                if ((limit = Integer.parseInt(countSetting)) > 50) {
                    limit = 50;
                }
            } catch (Exception exception) {
            }
        }
        return limit;
    }
}
