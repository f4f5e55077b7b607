/*
 * Stores, reads, updates and deletes app notifications in the SQLite table table_notifications.
 * Callers construct it with a Context, call open() to create a DbHelper and take writable and
 * readable database handles from it, run queries through those handles, then call close(). When
 * grouped notifications are enabled, each insert first trims the rows of the same business and
 * card pair. getGroupNotificationList rebuilds that grouping as one parent model per pair, holding
 * that pair's rows as children along with an unread count. Read state lives in the read_flag
 * column, which several methods set, filter or count.
 */
package me.twig.twigme.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import me.twig.twigme.api.Constants;
import me.twig.twigme.models.NotificationModel;
import me.twig.twigme.util.Utils;

public class NotificationDatabaseHelper {

    /**
     * These are set only by open(). Every method other than the constructor dereferences one of
     * them, so open() must run first or a NullPointerException follows.
     */
    private DbHelper dbHelper;
    private SQLiteDatabase writableSqLiteDatabase;
    private SQLiteDatabase readableSqLiteDatabase;
    private final Context context;


    // constructor
    public NotificationDatabaseHelper(Context context) {
        this.context = context;

    }

    // opening a database
    public NotificationDatabaseHelper open() throws SQLException {
        dbHelper = new DbHelper(context);
        // Changes go through the writable handle and queries through the readable one, and both
        // come from the same helper instance.
        writableSqLiteDatabase = dbHelper.getWritableDatabase();
        readableSqLiteDatabase = dbHelper.getReadableDatabase();
        return this;
    }

    // closing a database
    public void close() {
        // Closes through the helper only. The stored handles keep their references, so they should
        // not be used after this call.
        dbHelper.close();
    }

    /**
     * Inserts a new notification into a table.
     * <p></p>
     *
     * @param title          notification title.
     * @param message        message.
     * @param imgurl         image url.
     * @param url            url.
     * @param method         method flag.
     * @param jsondata       json data.
     * @param timestamp      notification timestamp.
     * @param readFlag       is it read (1,0).
     * @param businessId     business Id
     * @param cardId         card Id
     * @param bodyText       body Text to be displayed in Notification Dialog
     * @param cardImgUrl     card Image url
     * @param cardFirstName  card First Name
     * @return id of the row inserted.
     */
    public long createEntryNotification(String title,
            String message, String imgurl, String url, String method,
            String jsondata, long timestamp, int readFlag, String businessId, String cardId, String bodyText, String cardImgUrl, String cardFirstName) {

        // Per-card cap applied before the insert. Example: a card with 25 rows loses its 5 oldest,
        // leaving 20, and the insert below brings it to 21.
        int MAX_CARD_NOTIFICATION_COUNT = 20;
        if(Constants.IS_GROUP_TYPE_NOTIFICATIONS){
            try{
                // keep only the newest notifications of this card
                String deleteQuery = "SELECT uid FROM table_notifications where business_id=? and card_id=? order by timestamp desc limit "+ MAX_CARD_NOTIFICATION_COUNT;
                // The subquery selects the uids of the newest rows for this business and card, and
                // the outer condition deletes that pair's other rows. The four arguments bind the
                // two placeholders in the outer clause and then the two in the subquery, in that
                // order.
                writableSqLiteDatabase.delete("table_notifications","business_id=? and card_id=? and uid not in ( "+deleteQuery+" )",new String[]{businessId, cardId, businessId, cardId});
            }catch (Exception e){
                // A failed trim is only printed, so the new row is still inserted.
                e.printStackTrace();
            }
        }

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("message", message);
        values.put("imgurl", imgurl);
        values.put("url", url);
        values.put("method", method);
        values.put("jsondata", jsondata);
        values.put("read_flag", readFlag);
        // The stored text is whatever Utils.getDateTimeFromTimestamp returns, and every "timestamp
        // DESC" ordering in this class sorts on this column.
        values.put("timestamp", Utils.getDateTimeFromTimestamp(timestamp));
        values.put("card_img_url", cardImgUrl);
        values.put("business_id", businessId);
        values.put("card_id", cardId);
        values.put("inner_description", bodyText);
        // The card's first name goes into groupTitle, which getGroupNotificationList reads back as
        // the parent's group title.
        values.put("groupTitle", cardFirstName);

        // inserting row
        return writableSqLiteDatabase.insert("table_notifications", null, values);
    }

    /**
     * Updates notification.
     * <p></p>
     *
     * @param selectIds, readFlag (1, 0)
     * @return number of rows updated.
     */
    public long updateEntryNotification(String selectIds, int readFlag) {
        ContentValues values = new ContentValues();
        // A flag of -1 means no change: nothing is written and 0 rows are reported.
        if (readFlag != -1) {
            values.put("read_flag", readFlag);
        } else {
            return 0;
        }
        // selectIds is placed into the clause as written, so it must be a comma-separated uid
        // list. For example, "3,7" gives "uid IN(3,7)". Returns the number of rows changed.
        return writableSqLiteDatabase.update("table_notifications", values, "uid IN(" + selectIds + ") ", null);
    }

    public long getUnreadNotificationsCount() {
        // Counts only rows whose read_flag is exactly 0.
        Cursor cursor = readableSqLiteDatabase.rawQuery("select count(*) from table_notifications where read_flag=0", null);
        // count(*) always returns one row, so moveToFirst succeeds and an empty table yields 0.
        cursor.moveToFirst();
        int count= cursor.getInt(0);
        cursor.close();
        return count;
    }

    public long getBusinessUnreadNotificationsCount(String businessId) {
        // Same count limited to one business, with the flag bound as the string "0".
        Cursor cursor = readableSqLiteDatabase.rawQuery("select count(*) from table_notifications where business_id=? AND read_flag=?", new String[]{businessId, "0"});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Gets all unread notifications from the database.
     * <p></p>
     *
     * @return notification list.
     */
    public ArrayList<NotificationModel> getUnreadNotificationList() {
        ArrayList<NotificationModel> notifications = new ArrayList<>();
        // The reads below use fixed indexes, so this order must match them: read_flag is index 6
        // and imgurl is index 8.
        String[] columns = new String[]{"title", "message", "uid", "url", "method", "jsondata", "read_flag", "timestamp", "imgurl"};
        Cursor cursor = readableSqLiteDatabase.query("table_notifications", columns, null, null, null, null, "timestamp DESC");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Filtering happens here rather than in SQL. Any read_flag other than 1 is listed,
                // whereas getUnreadNotificationsCount counts only 0.
                if(cursor.getInt(6)!=1){
                    NotificationModel notificationModel = new NotificationModel();
                    notificationModel.setTitle(cursor.getString(0));
                    notificationModel.setMessage(cursor.getString(1));
                    notificationModel.setNotificationId(cursor.getInt(2));
                    notificationModel.setUrl(cursor.getString(3));
                    notificationModel.setMethod(cursor.getString(4));
                    notificationModel.setJsonData(cursor.getString(5));
                    notificationModel.setRead(cursor.getInt(6));
                    notificationModel.setTimestamp(cursor.getString(7));
                    notificationModel.setImgurl(cursor.getString(8));
                    notifications.add(notificationModel);
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return notifications;
    }

    public int getNotificationsCount() {
        int count = 0;
        String[] columns = new String[]{"uid"};
        // The count is taken from the cursor size over the uid column. A null or empty cursor
        // gives 0.
        Cursor cursor = readableSqLiteDatabase.query("table_notifications", columns, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            count = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Gets all group notifications from the database.
     * <p></p>
     *
     * @return notification list.
     */
    public ArrayList<NotificationModel> getGroupNotificationList(String businessId) {
        Cursor cursor;
        NotificationModel notificationModel;

        ArrayList<NotificationModel> groupedNotifications = new ArrayList<>();

        String[] columns = new String[]{"business_id", "card_id","card_img_url", "groupTitle", "title", "message", "uid", "url", "method", "jsondata", "read_flag", "timestamp", "imgurl"};
        // Groups rows into one result row per business and card pair.
        String groupBy = "business_id".concat(",").concat("card_id");

        if(businessId != null) {
            // A null businessId falls through to the unfiltered query, which groups across every
            // business.
            cursor = readableSqLiteDatabase.query("table_notifications", columns, "business_id = ?", new String[]{businessId}, groupBy, null, "timestamp DESC");
        } else {
            cursor = readableSqLiteDatabase.query("table_notifications", columns, null, null, groupBy, null, "timestamp DESC");
        }

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                notificationModel = new NotificationModel();

                // The parent's non-grouped fields come from whichever row of the group SQLite
                // returns for the grouped query.
                notificationModel.setBusinessId((cursor.getString(cursor.getColumnIndex("business_id"))));
                notificationModel.setCardId((cursor.getString(cursor.getColumnIndex("card_id"))));
                notificationModel.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                notificationModel.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                notificationModel.setNotificationId(cursor.getInt(cursor.getColumnIndex("uid")));
                notificationModel.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                notificationModel.setMethod(cursor.getString(cursor.getColumnIndex("method")));
                notificationModel.setJsonData(cursor.getString(cursor.getColumnIndex("jsondata")));
                notificationModel.setRead(cursor.getInt(cursor.getColumnIndex("read_flag")));
                notificationModel.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                notificationModel.setImgurl(cursor.getString(cursor.getColumnIndex("imgurl")));
                notificationModel.setGroupTitle(cursor.getString(cursor.getColumnIndex("groupTitle")));

                // Re-reads every row of this pair newest first, so each parent carries all of its
                // notifications, not just the one grouped row.
                Cursor nestedCursor = readableSqLiteDatabase.query("table_notifications", columns, "business_id = ? and card_id = ?", new String[]{cursor.getString(cursor.getColumnIndex("business_id")), cursor.getString(cursor.getColumnIndex("card_id"))} , null, null, "timestamp DESC");

                ArrayList<NotificationModel> children = new ArrayList<>();
                if (nestedCursor != null && nestedCursor.getCount() > 0) {
                    nestedCursor.moveToFirst();
                    int unreadCount = 0;
                    while (!nestedCursor.isAfterLast()) {
                        NotificationModel childNotification = new NotificationModel();
                        childNotification.setBusinessId((nestedCursor.getString(nestedCursor.getColumnIndex("business_id"))));
                        childNotification.setCardId((nestedCursor.getString(nestedCursor.getColumnIndex("card_id"))));
                        childNotification.setTitle(nestedCursor.getString(nestedCursor.getColumnIndex("title")));
                        childNotification.setMessage(nestedCursor.getString(nestedCursor.getColumnIndex("message")));
                        childNotification.setNotificationId(nestedCursor.getInt(nestedCursor.getColumnIndex("uid")));
                        childNotification.setUrl(nestedCursor.getString(nestedCursor.getColumnIndex("url")));
                        childNotification.setMethod(nestedCursor.getString(nestedCursor.getColumnIndex("method")));
                        childNotification.setJsonData(nestedCursor.getString(nestedCursor.getColumnIndex("jsondata")));
                        childNotification.setRead(nestedCursor.getInt(nestedCursor.getColumnIndex("read_flag")));
                        childNotification.setTimestamp(nestedCursor.getString(nestedCursor.getColumnIndex("timestamp")));
                        childNotification.setImgurl(nestedCursor.getString(nestedCursor.getColumnIndex("imgurl")));
                        childNotification.setCardImgUrl(nestedCursor.getString(nestedCursor.getColumnIndex("card_img_url")));
                        // Uses the list size before the parent is added. This equals the index the
                        // parent will take in the returned list, so each child points back to its
                        // group.
                        childNotification.setRowId(groupedNotifications.size());
                        children.add(childNotification);
                        // Only read_flag 0 counts toward the group's unread badge.
                        if(nestedCursor.getInt(nestedCursor.getColumnIndex("read_flag")) == 0)
                            unreadCount++;
                        nestedCursor.moveToNext();
                    }
                    notificationModel.setNotificationUnreadCount(unreadCount);
                    notificationModel.setChildren(children);
                    // The parent is added only when the nested query returned rows.
                    groupedNotifications.add(notificationModel);
                }

                // Closed on every pass so that one cursor is not left open per group.
                nestedCursor.close();
                cursor.moveToNext();
            }
        }
        cursor.close();
        return groupedNotifications;
    }

    public ArrayList<NotificationModel> getNotificationList() {
        ArrayList<NotificationModel> notifications = new ArrayList<>();
        // Unlike the unread list, this adds card_img_url at index 9, and no rows are filtered out.
        String[] columns = new String[]{"title", "message", "uid", "url", "method", "jsondata", "read_flag", "timestamp", "imgurl", "card_img_url"};
        Cursor cursor = readableSqLiteDatabase.query("table_notifications", columns, null, null, null, null, "timestamp DESC");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                NotificationModel notificationModel = new NotificationModel();
                notificationModel.setTitle(cursor.getString(0));
                notificationModel.setMessage(cursor.getString(1));
                notificationModel.setNotificationId(cursor.getInt(2));
                notificationModel.setUrl(cursor.getString(3));
                notificationModel.setMethod(cursor.getString(4));
                notificationModel.setJsonData(cursor.getString(5));
                notificationModel.setRead(cursor.getInt(6));
                notificationModel.setTimestamp(cursor.getString(7));
                notificationModel.setImgurl(cursor.getString(8));
                notificationModel.setCardImgUrl(cursor.getString(9));
                notifications.add(notificationModel);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return notifications;
    }

    /**
     * Deletes Entry Notification.
     * <p></p>
     *
     * @param uid, row id.
     */
    public void deleteEntryNotification(long uid) {
        // Deletes the row with this uid. If no row matches, nothing changes.
        writableSqLiteDatabase.delete("table_notifications", "uid=" + uid, null);
    }

    public void deleteMultipleEntryNotification(String selectIds) {
        // The uid list is placed into the clause as in updateEntryNotification. The number of
        // deleted rows is only logged under the TwigMe tag.
        long i = writableSqLiteDatabase.delete("table_notifications", "uid in(" + selectIds + ")", new String[]{});
        Log.i("TwigMe", String.valueOf(i));
    }

    /**
     * Updates notification Mark As Read.
     * <p></p>
     *
     * @param uIds notification Id.
     * @return number of rows updated.
     */
    public long updateEntryNotificationMarkAsRead(String uIds) {
        ContentValues values = new ContentValues();
        // Sets read_flag to 1 on every listed uid, whatever its current value.
        values.put("read_flag", "1");
        return writableSqLiteDatabase.update("table_notifications", values, "uid in(" + uIds + ")", new String[]{});
    }

    /**
     * Updates notification.
     * <p></p>
     *
     * @param businessId, cardId, readFlag (1, 0)
     * @return number of rows updated.
     */
    public long markAsReadGroupNotification(String businessId, String cardId, int readFlag) {
        ContentValues values = new ContentValues();
        if (readFlag != -1) {
            values.put("read_flag", readFlag);
        } else {
            return 0;
        }
        // Only rows currently in the opposite state are touched. Marking read (readFlag 1) matches
        // rows with read_flag 0, and marking unread (readFlag 0) matches rows with read_flag 1, so
        // the returned count is the number that actually flipped.
        int status = (readFlag == 0) ? 1 : 0;
        // COLLATE NOCASE makes the business and card ids match regardless of letter case, so
        // "ab12" matches a stored "AB12".
        return writableSqLiteDatabase.update("table_notifications", values, "business_id =? COLLATE NOCASE and card_id=? COLLATE NOCASE and read_flag=?", new String[]{businessId, cardId, String.valueOf(status)});
    }

}
