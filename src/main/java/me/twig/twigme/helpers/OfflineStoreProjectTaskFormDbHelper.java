/*
 * Keeps a queue of project, task and form requests in an SQLite table, each marked by whether its
 * response has been fetched. Callers open(), add entries with createProjectTaskFormEntry, read
 * pending ones through getUnFetchedUrls or count them, mark each as fetched with
 * updateProjectTaskFormEntry, and then close(). Before each insert, the table is pruned to the
 * projects that appear in the most recent 'tasksAll' entries.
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

import me.twig.twigme.api.Constants;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SyncDataModel;

public class OfflineStoreProjectTaskFormDbHelper {
    private SQLiteDatabase writeDatabase;
    private SQLiteDatabase readDatabase;
    private final Context ourContext;
    private DbHelper dbHelper;
    /**
     * Number of recent 'tasksAll' rows whose project ids survive the prune.
     */
    int projectToBeCached = Constants.PROJECT_TO_BE_CACHED;

    public OfflineStoreProjectTaskFormDbHelper(Context ctx) {
        this.ourContext = ctx;
    }

    /**
     * Must be called before any query method, and closed afterwards with close().
     */
    public OfflineStoreProjectTaskFormDbHelper open() throws SQLException {
        dbHelper = new DbHelper(ourContext);
        readDatabase = dbHelper.getWritableDatabase();
        writeDatabase = dbHelper.getReadableDatabase();
        return this;
    }

    public void close() {
        readDatabase.close();
        writeDatabase.close();
        dbHelper.close();
    }

    /**
     * Prunes the table, then inserts the entry only if no row has the same url, method and
     * jsonData (ignoring case). Returns the new row id, 0 for a duplicate or on an exception, and
     * -1 if the insert fails. A duplicate is not refreshed.
     */
    public long createProjectTaskFormEntry(String url, String method, String json_data, String context, String projectId) {
        try {
            deleteOldLessFrequentProjectTaskFormEntries();
            if (checkEntryAlreadyExists("project_tasks_forms_fetch_table_name", url, method, json_data) <= 0) {
                ContentValues cv = new ContentValues();
                cv.put("url", url);
                cv.put("method", method);
                cv.put("jsonData", json_data);
                cv.put("context", context);
                // New rows start as unfetched, so getNumberOfUnFetchEntries and getUnFetchedUrls
                // include them.
                cv.put("is_response_fetched", "0");
                cv.put("project_id", projectId);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = new Date();
                cv.put("created_date", simpleDateFormat.format(date));
                cv.put("modified_date", simpleDateFormat.format(date));
                long row = writeDatabase.insert("project_tasks_forms_fetch_table_name", null, cv);
                Log.e("TwigMe", "Project-Task-Form row insert id=" + row);
                return row;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Deletes every row, whatever its context, whose project_id is not among those of the newest
     * projectToBeCached 'tasksAll' rows. Example: with a limit of 2 and 'tasksAll' rows for
     * projects A (newest), B and C, every row for C is deleted, while rows for A or B in any
     * context stay.
     */
    private void deleteOldLessFrequentProjectTaskFormEntries() {
        try {
            String innerQuery = "SELECT project_id FROM project_tasks_forms_fetch_table_name where context='tasksAll' order by modified_date desc limit " + projectToBeCached;
            long deletedRows = writeDatabase.delete("project_tasks_forms_fetch_table_name", "project_id not in ( " + innerQuery + " )", new String[]{});
            Log.e("TwigMe", "Number of deleted entries from project task form table = " + deletedRows + " from table=project_tasks_forms_fetch_table_name");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the number of matching rows rather than an id, so callers compare the result against
     * 0.
     */
    public long checkEntryAlreadyExists(String table_name, String url, String method, String json_data) {
        long row = 0;
        Cursor cursor = readDatabase.rawQuery("select count(*) from " + table_name + " where url=? COLLATE NOCASE and method=? COLLATE NOCASE and jsonData=? COLLATE NOCASE ", new String[]{url, method, json_data});
        if (cursor != null) {
            cursor.moveToFirst();
            row = cursor.getInt(0);
            cursor.close();
        }
        return row;
    }

    /**
     * get No of rows from table where is_response_fetched = 0
     */
    public int getNumberOfUnFetchEntries() {
        int rows = 0;
        String[] columns = new String[]{"id"};
        // Only the count of rows is used.
        Cursor cursor = readDatabase.query("project_tasks_forms_fetch_table_name", columns, "is_response_fetched = '0'", null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            rows = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        return rows;
    }

    /**
     * get url which has  ==> is_response_fetched= 0
     */
    public ArrayList<SyncDataModel> getUnFetchedUrls() {
        ArrayList<SyncDataModel> arrSyncDataModels = new ArrayList<SyncDataModel>();
        // The dates are stored as text in this format, and read back as times in ms.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        String[] columns = new String[]{
                "id",
                "url",
                "method",
                "jsonData",
                "context",
                "is_response_fetched",
                "created_date",
                "modified_date",
                "offline_table_row_id",
                "project_id"
        };
        Cursor cursor = readDatabase.query("project_tasks_forms_fetch_table_name",
                columns, "is_response_fetched=0", null, null, null, "created_date ASC");

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SyncDataModel syncDataModel = new SyncDataModel();
                syncDataModel.setId(cursor.getInt(cursor.getColumnIndex("id")));
                syncDataModel.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                syncDataModel.setMethod(cursor.getString(cursor.getColumnIndex("method")));
                syncDataModel.setJsonData(cursor.getString(cursor.getColumnIndex("jsonData")));
                syncDataModel.setPageContext(cursor.getString(cursor.getColumnIndex("context")));
                syncDataModel.setIsResponseFetched(cursor.getString(cursor.getColumnIndex("is_response_fetched")));
                // offline_table_row_id is filled in only by updateProjectTaskFormEntry, so
                // unfetched rows usually have no value here.
                syncDataModel.setOfflineTableRowId(cursor.getString(cursor.getColumnIndex("offline_table_row_id")));
                syncDataModel.setCreated_at(simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex("created_date")), new ParsePosition(0)).getTime());
                syncDataModel.setUpdated_at(simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex("modified_date")), new ParsePosition(0)).getTime());
                syncDataModel.setProjectId(cursor.getString(cursor.getColumnIndex("project_id")));
                arrSyncDataModels.add(syncDataModel);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return arrSyncDataModels;
    }

    /**
     * this method used to update url fetch status of project_tasks_forms_fetch table
     */
    public long updateProjectTaskFormEntry(String id, String offlineTableRowId) {
        long row = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("is_response_fetched", "1");
            cv.put("offline_table_row_id", offlineTableRowId);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            cv.put("modified_date", simpleDateFormat.format(new Date()));
            row = writeDatabase.update("project_tasks_forms_fetch_table_name", cv, "id=? ", new String[]{id});
            Log.e("TwigMe", "Project task form table updated rows=" + row);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }


}
