/*
 * Loads the notification actions XML resource once, in the constructor, into three maps keyed by
 * id: each action's details, each category's ordered action ids and each category's remaining
 * attributes. Later lookups only read these maps. close releases the underlying XmlResourceParser.
 * A parse or read error is logged at level 0 (error), and the maps keep whatever was read before
 * the error.
 */
package com.solvavo.notification;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the app's notification categories and actions from res/xml/notification_actions.xml:
 * {@code <action id="reply" title="Reply" icon="icon.png" visibility="1"/>} and
 * {@code <category id="message" actions="reply,later" priority="1"/>}. Unknown ids give null.
 */
public class NotificationActionParser {

    private final XmlResourceParser parser;
    private final HashMap<String, String[]> actions = new HashMap<String, String[]>();
    private final HashMap<String, String[]> categoryActions = new HashMap<String, String[]>();
    private final HashMap<String, HashMap<String, String>> categoryProperties =
            new HashMap<String, HashMap<String, String>>();

    public NotificationActionParser() {
        Context context = KonyMain.getAppContext();
        // The resource must exist: getIdentifier returns 0 without it, and getXml(0) throws
        // Resources.NotFoundException, which the catch below does not handle.
        parser = context.getResources().getXml(
                context.getResources().getIdentifier("notification_actions", "xml", context.getPackageName()));
        try {
            // Walks every event until END_DOCUMENT. Only start tags carry data, so text, end tags
            // and the document start are skipped.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String id = parser.getAttributeValue(null, "id");
                // A repeated id replaces the earlier entry. The array is always title, icon,
                // visibility, with null for any attribute that is missing.
                if (parser.getName().equals("action")) {
                    actions.put(id, new String[] { parser.getAttributeValue(null, "title"),
                            parser.getAttributeValue(null, "icon"), parser.getAttributeValue(null, "visibility") });
                } else if (parser.getName().equals("category")) {
                    HashMap<String, String> properties = new HashMap<String, String>();
                    for (int index = 0; index < parser.getAttributeCount(); index++) {
                        properties.put(parser.getAttributeName(index), parser.getAttributeValue(index));
                    }
                    // Copying every attribute and then removing id and actions leaves only the
                    // extra properties, such as priority, for getCategoryProperties.
                    properties.remove("id");
                    String actionList = properties.remove("actions");
                    // actions="reply,later" becomes {"reply", "later"}. split keeps spaces, so
                    // "reply, later" gives " later". A category without an actions attribute maps
                    // to null.
                    categoryActions.put(id, actionList == null ? null : actionList.split(","));
                    categoryProperties.put(id, properties);
                }
            }
        } catch (XmlPullParserException | IOException exception) {
            KonyApplication.getKonyLoggerInstance().log(0, "NotificationActionParser", exception.toString());
        }
    }

    /** The ids of the category's actions, in the order given. */
    public String[] getActionIds(String categoryId) {
        return categoryActions.get(categoryId);
    }

    /** The action's title, icon file name and visibility code (0 watch only, else phone and watch). */
    public String[] getActionDetails(String actionId) {
        return actions.get(actionId);
    }

    /** The category's attributes other than its id and actions, such as "priority". */
    public HashMap<String, String> getCategoryProperties(String categoryId) {
        return categoryProperties.get(categoryId);
    }

    public void close() {
        parser.close();
    }
}
