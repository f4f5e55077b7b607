/*
 * Stores cached network responses and card interaction records in two SQLite tables, so the app
 * can work offline and send pending interactions later. Each public method needs open() to have
 * been called first and close() to follow, because they all share the database handles that open()
 * creates. Cached responses are written by createEntry, read by getOfflineEntry and removed by
 * deleteOfflineEntry. The cache is trimmed to the most recently modified rows before each write.
 * Card interaction rows move through sync_status values: a row starts as Added, becomes UnSynced
 * when request data is stored, and is read back for sending while its retry count stays below 5.
 */
package me.twig.twigme.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.util.Utils;

public class OfflineDbHelper {
    /**
     * Number of most recently modified table_offline rows that are kept when the table is pruned.
     * The prune runs before each insert, so right after an insert the table can hold one row more
     * than this.
     */
    int maxCount = 300;
    private SQLiteDatabase writeDatabase;
    private SQLiteDatabase readDatabase;
    private final Context ourContext;
    private DbHelper dbHelper;
    /**
     * Values written to and matched against the sync_status column of the card interaction table.
     * They are per-instance fields with setters, so queries from this instance match only rows
     * written with the values it currently holds.
     */
    private int syncStatusCardInteractionAdded = 0;
    private int syncStatusCardInteractionUnSynced = 1;
    private int syncStatusCardInteractionSynced = 2;

    public int getSyncStatusCardInteractionAdded() {
        return syncStatusCardInteractionAdded;
    }

    /**
     * Changing a status value here changes what this instance writes and what it queries, so rows
     * written with the old value are no longer found.
     */
    public void setSyncStatusCardInteractionAdded(int syncStatusCardInteractionAdded) {
        this.syncStatusCardInteractionAdded = syncStatusCardInteractionAdded;
    }

    public int getSyncStatusCardInteractionUnSynced() {
        return syncStatusCardInteractionUnSynced;
    }

    public void setSyncStatusCardInteractionUnSynced(int syncStatusCardInteractionUnSynced) {
        this.syncStatusCardInteractionUnSynced = syncStatusCardInteractionUnSynced;
    }

    public int getSyncStatusCardInteractionSynced() {
        return syncStatusCardInteractionSynced;
    }

    public void setSyncStatusCardInteractionSynced(int syncStatusCardInteractionSynced) {
        this.syncStatusCardInteractionSynced = syncStatusCardInteractionSynced;
    }

    public OfflineDbHelper(Context ctx) {
        this.ourContext = ctx;
    }

    /**
     * Must be called before any query method. Each call creates a new DbHelper, and both database
     * fields are taken from it.
     */
    public OfflineDbHelper open() throws SQLException {
        dbHelper = new DbHelper(ourContext);
        readDatabase = dbHelper.getWritableDatabase();
        writeDatabase = dbHelper.getReadableDatabase();
        return this;
    }

    /**
     * Requires open() to have run first; otherwise the fields are null and this throws.
     */
    public void close() {
        readDatabase.close();
        writeDatabase.close();
        dbHelper.close();
    }

    /**
     * Caches a gzipped response for a request and returns a row id. Old rows are pruned first,
     * then checkEntryAlreadyExists decides whether to insert or update. It returns the new id
     * after an insert, the existing id when the update changed rows, 0 when no row was updated or
     * an exception was thrown, and -1 if the insert itself fails.
     */
    public long createEntry(String url, String method, String payload, String json_data) {
        long row;
        long updatedRows;
        try {

            // Pruning happens before the lookup, so a row removed here is inserted again instead
            // of being updated.
            deleteOldLessFrequentOfflineEntries("table_offline");
            row = checkEntryAlreadyExists("table_offline", url, method, payload, null);
            if (row <= 0) {
                ContentValues cv = new ContentValues();
                cv.put("url", url);
                cv.put("method", method);
                cv.put("payload", payload);
                // The data is stored compressed, and getOfflineEntry decompresses it when reading.
                cv.put("json_data", Utils.gzip(json_data));
                // Both dates are formatted from one Date, so a new row starts with created_date
                // equal to modified_date; the prune sorts rows by this text.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = new Date();
                cv.put("created_date", simpleDateFormat.format(date));
                cv.put("modified_date", simpleDateFormat.format(date));
                row = writeDatabase.insert("table_offline", null, cv);
                Log.e("TwigMe", "Offline page row insert id=" + row);
                return row;
            } else {
                ContentValues cv = new ContentValues();
                cv.put("json_data", Utils.gzip(json_data));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = new Date();
                // An update refreshes only the data and modified_date, which also moves the row to
                // the newest end of the prune's keep list.
                cv.put("modified_date", simpleDateFormat.format(date));
                // GET requests match on url and method alone, ignoring payload; other methods also
                // need the same payload. The comparison ignores case, as in checkEntryAlreadyExists.
                if (method.equalsIgnoreCase("GET"))
                    updatedRows = writeDatabase.update("table_offline", cv, "url=? COLLATE NOCASE and method=? COLLATE NOCASE", new String[]{url, method});
                else
                    updatedRows = writeDatabase.update("table_offline", cv, "url=? COLLATE NOCASE and method=? COLLATE NOCASE and payload=? COLLATE NOCASE ", new String[]{url, method, payload});

                Log.e("TwigMe", "Offline page updated rows=" + updatedRows);
            }

        } catch (Exception e) {
            return 0;
        }
        // a successful update reports the id of the existing row
        if (updatedRows > 0) {
            return row;
        }
        // Reached only after an update that matched no rows, so the value returned is 0.
        return updatedRows;
    }

    /**
     * Deletes cached rows using the same url, method and payload match as createEntry. The GET
     * test here uses equals, so a lowercase "get" is also matched on payload. Returns the number
     * of rows deleted, or -1 if an exception was thrown.
     */
    public long deleteOfflineEntry(String url, String method, String payload) {
        long row = -1;
        try {
            if (method.equals("GET")) {
                row = writeDatabase.delete("table_offline", "url=? COLLATE NOCASE and method=? COLLATE NOCASE", new String[]{url, method});
            } else {
                row = writeDatabase.delete("table_offline", "url=? COLLATE NOCASE and method=? COLLATE NOCASE and payload=? COLLATE NOCASE", new String[]{url, method, payload});
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Deletes every row whose id is not among the maxCount rows with the newest modified_date.
     * Example: with 305 rows and maxCount 300, the 5 least recently modified rows are deleted;
     * with 300 rows or fewer, nothing is deleted. Errors are printed and swallowed so that
     * createEntry still continues.
     */
    private void deleteOldLessFrequentOfflineEntries(String table_name) {
        try {
            String innerQuery = "SELECT id FROM " + table_name + " order by modified_date desc limit " + maxCount;
            long deletedRows = writeDatabase.delete(table_name, "id not in ( " + innerQuery + " )", new String[]{});
            Log.e("TwigMe", "Number of deleted entries=" + deletedRows + " from table=" + table_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For table_offline, returns the id of the first matching row, or 0 if none matches. For the
     * card interaction table, returns how many rows have cardId. Any other table name returns 0.
     * Cursors are closed before returning.
     */
    public long checkEntryAlreadyExists(String table_name, String url, String method, String payload, String cardId) {
        long row = 0;
        Cursor cursor = null;
        if (table_name.equals("table_offline")) {

            if (method.equalsIgnoreCase("GET")) {
                cursor = readDatabase.rawQuery("select id from " + table_name + " where url=? COLLATE NOCASE and method=? COLLATE NOCASE ", new String[]{url, method});
            } else {
                cursor = readDatabase.rawQuery("select id from " + table_name + " where url=? COLLATE NOCASE and method=? COLLATE NOCASE and payload=? COLLATE NOCASE", new String[]{url, method, payload});
            }
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // If several rows match, the id of the first row the cursor returns is used.
                row = cursor.getInt(cursor.getColumnIndex("id"));
            }
            if (cursor != null)
                cursor.close();
        } else if (table_name.equals("table_card_interaction_offline_table")) {
            // count(*) always returns exactly one row, so moveToFirst succeeds, and a result of 0
            // means no match.
            cursor = readDatabase.rawQuery("select count(*) from " + table_name + " where cardId=? COLLATE NOCASE ", new String[]{cardId});
            if (cursor != null) {
                cursor.moveToFirst();
                row = cursor.getInt(0);
                cursor.close();
            }
        }
        return row;
    }


    /**
     * Returns the decompressed JSON of the first matching cached row, or null when nothing matches
     * or decompression throws. The payload is first cleaned by
     * Utils.removeNotRequiredFieldFromPayload and then compared with the stored text. When
     * isPayloadCheck is false or payload is null, only url and method are compared.
     */
    public String getOfflineEntry(String url, String method, String payload, boolean isPayloadCheck) {
        if (payload != null)
            payload = Utils.removeNotRequiredFieldFromPayload(payload);
        Cursor cursor;
        if (isPayloadCheck && payload != null) {
            cursor = readDatabase.rawQuery("select * from table_offline where url=? COLLATE NOCASE and method=? COLLATE NOCASE and payload=? COLLATE NOCASE", new String[]{url, method, payload});
        } else
            cursor = readDatabase.rawQuery("select * from table_offline where url=? COLLATE NOCASE and method=?  COLLATE NOCASE", new String[]{url, method});


        String json_data = null;
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                json_data = Utils.ungzip(cursor.getBlob(cursor.getColumnIndex("json_data")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The close comes after the try block, so the cursor is released even when decompression
        // throws.
        if (cursor != null)
            cursor.close();

        return json_data;
    }


    /**
     * this methods create a entry for offline usage
     */
    public long createOfflineCardInteractionEntry(String url, String cardId, String offlineCardAttachedValue, String offlineCardInteractionUrl, String offlineCardInteractionMethod, String jsonString) {
        long row = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("cardId", cardId);
            cv.put("card_value", offlineCardAttachedValue);
            cv.put("sync_status", getSyncStatusCardInteractionAdded());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = new Date();
            cv.put("created_date", simpleDateFormat.format(date));
            cv.put("modified_date", simpleDateFormat.format(date));
            row = writeDatabase.insert("table_card_interaction_offline_table", null, cv);
            Log.e("TwigMe", "Offline interaction row insert id=" + row);


        } catch (Exception e) {

        }
        return row;
    }

    /**
     * this methods update a entry for offline usage
     */
    public long updateOfflineCardInteractionEntry(String url, String cardId, String offlineCardAttachedValue, String offlineCardInteractionUrl, String offlineCardInteractionMethod, String jsonString) {
        long row = 0;
        try {
            String tableName = "table_card_interaction_offline_table";
            ContentValues cv = new ContentValues();
            cv.put("card_value", offlineCardAttachedValue);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            cv.put("modified_date", simpleDateFormat.format(new Date()));
            // The match is on cardId ignoring case, so every row for that card is changed and
            // sync_status is left as it was. Returns the number of rows changed, or 0 on an
            // exception.
            row = writeDatabase.update(tableName, cv, "cardId=? COLLATE NOCASE ", new String[]{cardId});


        } catch (Exception e) {

        }
        return row;
    }

    /**
     * this methods delete a entry for offline usage
     */
    public long deleteCardInteractionEntry(long row_id) {
        long row = 0;
        try {
            // Deletes by primary key. Returns 1 if the row existed, and 0 if it did not or an
            // exception was thrown.
            row = writeDatabase.delete("table_card_interaction_offline_table", "id=" + row_id, new String[]{});

        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * this methods update un-sync data for  offline card interaction entry for offline usage
     */
    public long setOfflineCardInteractionData(String cardId, String offlineCardInteractionUrl, String offlineCardInteractionMethod, String jsonString) {
        // Stores the request to send and sets the status to UnSynced on every row of the card,
        // which makes those rows visible to getUnSyncDataOfCardInteractionTable. The retry count
        // is kept as it was.
        long row = 0;
        try {
            String tableName = "table_card_interaction_offline_table";
            ContentValues cv = new ContentValues();
            cv.put("offline_interaction_url", offlineCardInteractionUrl);
            cv.put("offline_interaction_method", offlineCardInteractionMethod);
            cv.put("offline_interaction_send_data", jsonString);
            cv.put("sync_status", getSyncStatusCardInteractionUnSynced());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            cv.put("modified_date", simpleDateFormat.format(new Date()));
            row = writeDatabase.update(tableName, cv, "cardId=? COLLATE NOCASE ", new String[]{cardId});
        } catch (Exception e) {

        }
        return row;
    }


    /**
     * this methods reset  un-sync entry data for  offline card interaction entry for offline usage
     */
    public long resetOfflineCardInteractionUnSyncData(int row_id) {
        // Clears the pending request, puts the status back to Added and sets the retry count to 0
        // on the row with this id, so the row is no longer offered for sync.
        long row = 0;
        try {
            String tableName = "table_card_interaction_offline_table";
            ContentValues cv = new ContentValues();
            cv.put("offline_interaction_url", "");
            cv.put("offline_interaction_method", "");
            cv.put("offline_interaction_send_data", "");
            cv.put("sync_status", getSyncStatusCardInteractionAdded());
            cv.put("sync_fail_retry_count", 0);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            cv.put("modified_date", simpleDateFormat.format(new Date()));
            row = writeDatabase.update(tableName, cv, "id=" + row_id, new String[]{});
        } catch (Exception e) {

        }
        return row;
    }

    /**
     * this method is use get un-sync entry data for card interaction table
     */

    public SyncDataModel getCardUnSyncDataInteractionEntry(String url, String cardId) {
        // Returns the id and retry count of the first UnSynced row for the card, or null when
        // there is none.
        SyncDataModel interactionData = null;
        Cursor cursor = null;
        try {
            String where = "select * from table_card_interaction_offline_table where cardId=? COLLATE NOCASE and sync_status=" + getSyncStatusCardInteractionUnSynced();
            cursor = readDatabase.rawQuery(where, new String[]{cardId});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                interactionData = new SyncDataModel();
                interactionData.setId(cursor.getInt(cursor.getColumnIndex("id")));
                interactionData.setSyncRetryCount(cursor.getInt(cursor.getColumnIndex("sync_fail_retry_count")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null)
            cursor.close();

        return interactionData;
    }

    /**
     * this method is use get un-synced entries of the card interaction table
     */

    public ArrayList<SyncDataModel> getUnSyncDataOfCardInteractionTable() {
        ArrayList<SyncDataModel> arrSyncDataModels = new ArrayList<SyncDataModel>();
        // The dates are stored as text in this format, and read back as times in ms.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        String[] columns = new String[]{
                "id",
                "cardId",
                "offline_interaction_url",
                "offline_interaction_method",
                "offline_interaction_send_data",
                "sync_status",
                "sync_fail_retry_count",
                "created_date",
                "modified_date"
        };
        // Rows that have failed 5 or more times are left out, and rows come oldest-created first.
        // Example: a row with retry count 4 is returned, while one with 5 is not.
        Cursor cursor = readDatabase.query("table_card_interaction_offline_table",
                columns, "sync_status=" + getSyncStatusCardInteractionUnSynced() + " and sync_fail_retry_count<5", null, null, null, "created_date ASC");

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SyncDataModel syncDataModel = new SyncDataModel();
                syncDataModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                syncDataModel.setCardId(cursor.getString(cursor.getColumnIndex("cardId")));
                syncDataModel.setUrl(cursor.getString(cursor.getColumnIndex("offline_interaction_url")));
                syncDataModel.setMethod(cursor.getString(cursor.getColumnIndex("offline_interaction_method")));
                syncDataModel.setJsonData(cursor.getString(cursor.getColumnIndex("offline_interaction_send_data")));
                syncDataModel.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")));
                syncDataModel.setSyncRetryCount(cursor.getInt(cursor.getColumnIndex("sync_fail_retry_count")));
                // Parsing starts at position 0, and getTime converts the stored local date text to
                // milliseconds since the epoch.
                syncDataModel.setCreated_at(simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex("created_date")), new ParsePosition(0)).getTime());
                syncDataModel.setUpdated_at(simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex("modified_date")), new ParsePosition(0)).getTime());
                arrSyncDataModels.add(syncDataModel);
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();

        return arrSyncDataModels;
    }

    /**
     * this method used to update sync status of card interaction table
     */
    public long setSyncStatusOfOfflineCardInteraction(long id, int sync_status) {
        long row = 0;
        try {
            String tableName = "table_card_interaction_offline_table";
            ContentValues cv = new ContentValues();
            cv.put("sync_status", sync_status);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            cv.put("modified_date", simpleDateFormat.format(new Date()));
            row = writeDatabase.update(tableName, cv, "id=" + id, new String[]{});
        } catch (Exception e) {

        }
        return row;
    }

    /**
     * this method used to update sync_fail_retry_count status of card interaction table
     */
    public long setFailRetryCountOfOfflineCardInteraction(int id, int fail_retry_count) {
        long row = 0;
        try {
            String tableName = "table_card_interaction_offline_table";
            ContentValues cv = new ContentValues();
            cv.put("sync_fail_retry_count", fail_retry_count);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            cv.put("modified_date", simpleDateFormat.format(new Date()));
            row = writeDatabase.update(tableName, cv, "id=" + id, new String[]{});
        } catch (Exception e) {

        }
        return row;
    }


    /**
     * this method used to update offline_interaction_send_data status of card interaction table
     */
    public long setOfflineInteractionSendDataOfOfflineCardInteraction(long id, String offline_interaction_send_data) {
        long row = 0;
        try {
            String tableName = "table_card_interaction_offline_table";
            ContentValues cv = new ContentValues();
            cv.put("offline_interaction_send_data", offline_interaction_send_data);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            cv.put("modified_date", simpleDateFormat.format(new Date()));
            row = writeDatabase.update(tableName, cv, "id=" + id, new String[]{});
        } catch (Exception e) {

        }
        return row;
    }
}
