/*
 * Holds constant notification defaults shared by the notification code.
 */
package com.solvavo.notification;

public final class NotificationSettings {

    /** Whether a notification channel shows a badge when the user has not chosen; Android's default. */
    public static final boolean DEFAULT_SHOW_BADGE = true;
}
