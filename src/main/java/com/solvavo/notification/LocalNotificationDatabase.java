/*
 * Stores scheduled local notifications in a private SQLite file, konynotification.db, one row per
 * NOTIFICATIONID in table LOCALNOTIFICATIONS. Each instance opens a connection in its constructor
 * and keeps it until close(); after close or a failed open, every method does nothing and returns
 * null. Each method that creates the table uses its own column list, so a fresh database takes the
 * schema of whichever runs first. saveNotification adds the four styling columns when PRIORITY is
 * missing. Reads return either a LuaTable list for scripts or a positional String[] for
 * rescheduling at boot.
 */
package com.solvavo.notification;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class LocalNotificationDatabase {

    private static String TAG = "KonyLocalNotificationDB";

    /**
     * Null when opening failed or after close(); every method checks it before touching the
     * database.
     */
    private SQLiteDatabase database = null;

    /**
     * An SQLException while opening is swallowed and leaves database null, so the instance quietly
     * becomes a no-op.
     */
    public LocalNotificationDatabase() {
        try {
            database = KonyMain.getAppContext().openOrCreateDatabase(
                    "konynotification.db", Context.MODE_PRIVATE, null);
        } catch (SQLException exSQL) {
        }
    }

    /**
     * Saving an id that already exists replaces its row, so saving again updates a notification.
     * alarmTime is epoch milliseconds, which the readers turn back into a Date. An SQLException
     * aborts the save silently.
     */
    public final void saveNotification(Object notificationId, Object message,
            Object title, Object categoryId, long alarmTime, Object format,
            int alarmID, Object priority, Object visibility,
            Object backgroundColor, Object vibrate) {
        if (database != null) {
            try {
                database.execSQL("CREATE TABLE IF NOT EXISTS "
                        + "LOCALNOTIFICATIONS(" + "NOTIFICATIONID VARCHAR PRIMARY KEY, "
                        + "MESSAGE VARCHAR, " + "TITLE VARCHAR, "
                        + "CATEGORYID VARCHAR, " + "ALARMTIME INTEGER, "
                        + "FORMAT VARCHAR, " + "ALARMID INTEGER, "
                        + "PRIORITY VARCHAR, " + "VISIBILITY VARCHAR, "
                        + "BACKGROUND_COLOR VARCHAR, " + "VIBRATE VARCHAR);");

                // A SELECT * cursor is opened only to check whether a PRIORITY column exists. If
                // it does not, the table predates the four styling columns and is migrated below.
                Cursor dbCursor = database
                        .rawQuery("SELECT * FROM LOCALNOTIFICATIONS", null);
                int indexPriority = dbCursor.getColumnIndex("PRIORITY");
                dbCursor.close();
                if (indexPriority < 0) {
                    database.execSQL("ALTER TABLE LOCALNOTIFICATIONS ADD COLUMN PRIORITY VARCHAR null");
                    database.execSQL("ALTER TABLE LOCALNOTIFICATIONS ADD COLUMN VISIBILITY VARCHAR null");
                    database.execSQL("ALTER TABLE LOCALNOTIFICATIONS ADD COLUMN BACKGROUND_COLOR VARCHAR null");
                    database.execSQL("ALTER TABLE LOCALNOTIFICATIONS ADD COLUMN VIBRATE VARCHAR null");
                    // Statements this connection cached before the ALTERs keep the old columns, so
                    // a later save would add them again and fail: reopen to drop them.
                    database.close();
                    database = KonyMain.getAppContext().openOrCreateDatabase(
                            "konynotification.db", Context.MODE_PRIVATE, null);
                }

                // The old row is deleted before inserting, so the insert never hits the
                // primary-key conflict on NOTIFICATIONID.
                dbCursor = database.rawQuery("SELECT * FROM LOCALNOTIFICATIONS WHERE NOTIFICATIONID = ?;",
                        new String[] { (String) notificationId });
                if (dbCursor.getCount() > 0) {
                    database.execSQL("DELETE FROM LOCALNOTIFICATIONS WHERE NOTIFICATIONID = ?;",
                            new Object[] { notificationId });
                }
                dbCursor.close();
                database.execSQL("INSERT INTO LOCALNOTIFICATIONS(NOTIFICATIONID, MESSAGE, TITLE, CATEGORYID, ALARMTIME, FORMAT, ALARMID , PRIORITY , VISIBILITY , BACKGROUND_COLOR , VIBRATE) VALUES (?,?,?,?,?,?,?,?,?,?,?);",
                        new Object[] { notificationId, message, title,
                                categoryId, Long.valueOf(alarmTime), format,
                                Integer.valueOf(alarmID), priority, visibility,
                                backgroundColor, vibrate });
            } catch (SQLException exSQL) {

            }
        }
    }

    /**
     * Returns null when the database is unavailable or the table is empty, otherwise a list of
     * tables with id, message, title, categoryId and dateTime. Column positions 0–5 match the
     * first six columns of every schema used in this class.
     */
    public final LuaTable getNotifications() {
        LuaTable luaTable = null;
        if (database != null) {
            Cursor dbCursor = null;
            try {
                database.execSQL("CREATE TABLE IF NOT EXISTS LOCALNOTIFICATIONS("
                        + "NOTIFICATIONID VARCHAR PRIMARY KEY, "
                        + "MESSAGE VARCHAR, " + "TITLE VARCHAR, "
                        + "CATEGORYID VARCHAR, " + "ALARMTIME INTEGER, "
                        + "FORMAT VARCHAR, " + "ALARMID INTEGER, REPEATINTERVALDURATION INTEGER);");
                dbCursor = database.rawQuery(
                        "SELECT * FROM LOCALNOTIFICATIONS", null);
                if (dbCursor.getCount() > 0) {
                    // there are one or more rows present to read
                    luaTable = new LuaTable();
                    while (dbCursor.moveToNext()) {
                        LuaTable notification = new LuaTable();
                        notification.setTable("id", dbCursor.getString(0));
                        LuaTable dateTime = new LuaTable();
                        long alarmTime = dbCursor.getLong(4);
                        java.util.Date date = new java.util.Date(alarmTime);
                        // SimpleDateFormat uses the device's default locale and time zone, so with
                        // pattern "yyyy-MM-dd" the same stored time can show a different day on
                        // devices in different zones.
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                dbCursor.getString(5));
                        dateTime.setTable("date", dateFormat.format(date));
                        dateTime.setTable("format", dbCursor.getString(5));
                        notification.setTable("dateTime", dateTime);
                        notification.setTable("message", dbCursor.getString(1));
                        notification.setTable("title", dbCursor.getString(2));
                        notification.setTable("categoryId", dbCursor.getString(3));
                        luaTable.add(notification);
                    }
                }
            } catch (SQLException sqlExcep) {
                KonyApplication
                        .getKonyLoggerInstance()
                        .log(0, TAG,
                                "Exception while reading Notifications from DB : " + sqlExcep.toString());
            } finally {
                if (dbCursor != null) {
                    dbCursor.close();
                }
            }
        }
        return luaTable;
    }

    /**
     * Returns list of Ids of all persisted notifications
     * 
     * @return returns notification ids
     */
    public final String[] getNotificationIds() {
        String[] notificationIds = null;

        if (database != null) {

            try {
                database.execSQL("CREATE TABLE IF NOT EXISTS LOCALNOTIFICATIONS("
                        + "NOTIFICATIONID VARCHAR PRIMARY KEY, "
                        + "MESSAGE VARCHAR, " + "TITLE VARCHAR, "
                        + "CATEGORYID VARCHAR, " + "ALARMTIME INTEGER, "
                        + "FORMAT VARCHAR, " + "ALARMID INTEGER);");
                // The array is sized to the row count. When there are no rows the method returns
                // null rather than an empty array, which is why the boot branch checks for null.
                Cursor dbCursor = database.rawQuery("SELECT NOTIFICATIONID FROM LOCALNOTIFICATIONS", null);

                if (dbCursor.getCount() > 0) {
                    notificationIds = new String[dbCursor.getCount()];
                    int i = 0;
                    while (dbCursor.moveToNext()) {
                        // Persisted value for this row will be notificationId
                        notificationIds[i] = dbCursor.getString(0);
                        ++i;
                    }
                }
                dbCursor.close();
            } catch (SQLException sqlException) {

            }
        }
        return notificationIds;
    }

    /**
     * Returns notification details corresponding to notificationId
     * 
     * @param notificationID
     * @return notification details
     */
    public final String[] getNotificationDetails(String notificationID) {
        String[] notifications = null;

        if (database != null) {
            try {
                Cursor dbCursor = database.rawQuery(
                        "SELECT * FROM LOCALNOTIFICATIONS WHERE NOTIFICATIONID = ?;",
                        new String[] { notificationID });
                if (dbCursor.getCount() > 0) {
                    if (dbCursor.moveToNext()) {
                        // A PRIORITY column found after the first position selects a 10-entry
                        // array, otherwise 6. Rows saved before the migration have NULL styling
                        // columns, so entries 6–9 come back null.
                        if(dbCursor.getColumnIndex("PRIORITY") >0)
                            notifications = new String[10];
                        else
                            notifications = new String[6];

                        // message is Second column in Row of this cursor
                        notifications[0] = dbCursor.getString(1);
                        // title is third column in Row of this cursor
                        notifications[1] = dbCursor.getString(2);
                        // categoryId is fourth column in Row of this cursor
                        notifications[2] = dbCursor.getString(3);
                        // alarmTime is fifth column in Row of this cursor
                        long alarmTime = dbCursor.getLong(4);
                        // dateFormat is sixth column in Row of this cursor
                        notifications[4] = dbCursor.getString(5);
                        // The alarm id is stored as a string because the array is all strings; the
                        // receiver parses it back with Integer.parseInt.
                        notifications[5] = String.valueOf(dbCursor.getInt(6));

                        if(dbCursor.getColumnIndex("PRIORITY") >0){
                            notifications[6] = dbCursor.getString(dbCursor.getColumnIndex("PRIORITY"));
                            notifications[7] = dbCursor.getString(dbCursor.getColumnIndex("VISIBILITY"));
                            notifications[8] = dbCursor.getString(dbCursor.getColumnIndex("BACKGROUND_COLOR"));
                            notifications[9] = dbCursor.getString(dbCursor.getColumnIndex("VIBRATE"));
                        }

                        java.util.Date date = new java.util.Date(alarmTime);
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                notifications[4]);
                        // Entry 3 is filled last because formatting needs the pattern already
                        // stored in entry 4.
                        notifications[3] = dateFormat.format(date);
                    }
                }
                dbCursor.close();
            } catch (SQLException sqlException) {

            }
        }
        return notifications;
    }

    /**
     * Deletes a particular notification from persisted set of notifications
     * 
     * @param notificationId
     */
    public final void deleteNotification(String notificationId) {
        if (database != null) {
            try {
                // Deleting an id that has no row changes nothing, and errors are swallowed.
                database.execSQL("DELETE FROM LOCALNOTIFICATIONS WHERE NOTIFICATIONID = ?;",
                        new String[] { notificationId });
            } catch (SQLException sqlExcep) {
            }
        }
    }

    public final void close() {
        if (database != null) {
            // Nulling the field after closing makes later calls on this instance, including
            // another close(), do nothing.
            database.close();
            database = null;
        }
    }

}
