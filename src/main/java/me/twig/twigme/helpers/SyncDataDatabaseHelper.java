/*
 * Queues outgoing requests (url, method and JSON body) in their own SQLite table, with creation
 * and update timestamps and a sync status. open() must run before any other call, since it sets
 * the write and read handles; close() releases them. New rows come from createEntrySyncUrl.
 * getUnsyncedUrls returns those with status 0, oldest first, as SyncDataModel objects. Callers
 * then change the status with updateEntrySyncUrl or remove the row with deleteEntrySyncUrl, both
 * keyed by the uid that creation returned. The nested DbHelper creates the table.
 */
package me.twig.twigme.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.util.Utils;

public class SyncDataDatabaseHelper {
    public static final String KEY_ID = "uid";
    public static final String KEY_JSONDATA = "jsondata";
    public static final String KEY_URL = "url";
    public static final String KEY_METHOD = "method";
    public static final String KEY_CREATED_AT = "created_at";
    public static final String KEY_UPDATED_AT = "updated_at";
    public static final String KEY_SYNC_STATUS = "sync_status";
    private static final String DATABASE_SYNC_DATA = "database_sync_data";
    private static final String TABLE_SYNC_DATA = "table_sync_data";
    private final Context ourContext;
    private SQLiteDatabase ourDatabase;
    private SQLiteDatabase ourReadDatabase;
    private DbHelper ourHelper;

    public SyncDataDatabaseHelper(Context c) {
        ourContext = c;
    }

    public SyncDataDatabaseHelper open() throws SQLException {
        ourHelper = new DbHelper(ourContext);
        ourDatabase = ourHelper.getWritableDatabase();
        ourReadDatabase = ourHelper.getReadableDatabase();
        return this;
    }

    public void close() {
        ourHelper.close();
    }

    /**
     * Returns the new row id, or -1 if SQLite reports an error. Because uid is an INTEGER PRIMARY
     * KEY, it aliases the rowid, so the returned id is the uid that later updates and deletes
     * take.
     */
    public long createEntrySyncUrl(String url, String method, String jsonData,
                                   long createdAt, long updatedAt, int syncStatus) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_URL, url);
        cv.put(KEY_METHOD, method);
        cv.put(KEY_JSONDATA, jsonData);
        cv.put(KEY_CREATED_AT, createdAt);
        cv.put(KEY_UPDATED_AT, updatedAt);
        cv.put(KEY_SYNC_STATUS, syncStatus);

        return ourDatabase.insert(TABLE_SYNC_DATA, null, cv);
    }


    /**
     * Counts every row whatever its sync status, by fetching only the uid column. A null or empty
     * cursor gives 0.
     */
    public long getNumberOfSyncEntries() {
        ArrayList<SyncDataModel> data = new ArrayList<>();
        String[] columns = new String[]{KEY_ID};

        Cursor c = ourReadDatabase.query(TABLE_SYNC_DATA, columns, null, null, null, null, null);

        long count = 0;
        if (c != null && c.getCount() > 0) {
            count = c.getCount();
        }
        if (c != null) {
            c.close();
        }
        return count;
    }

    public long updateEntrySyncUrl(long id, int syncStatus) {
        // updated_at is stored in whole seconds: integer division drops the milliseconds, so
        // 12,345 ms becomes 12.
        long updatedAt = System.currentTimeMillis() / 1000L;
        ContentValues cv = new ContentValues();
        cv.put(KEY_UPDATED_AT, updatedAt);
        cv.put(KEY_SYNC_STATUS, syncStatus);

        // The id is a long joined into the WHERE clause. Since uid is the primary key, the return
        // value is the number of rows changed, 0 or 1.
        return ourDatabase.update(TABLE_SYNC_DATA, cv, KEY_ID + "=" + id, null);
    }

    public long deleteEntrySyncUrl(long id) {
        return ourDatabase.delete(TABLE_SYNC_DATA, KEY_ID + "=" + id, null) ;
    }

    public ArrayList<SyncDataModel> getUnsyncedUrls() {
        ArrayList<SyncDataModel> data = new ArrayList<>();
        String[] columns = new String[]{KEY_ID, KEY_URL, KEY_METHOD, KEY_JSONDATA,
                KEY_CREATED_AT, KEY_UPDATED_AT, KEY_SYNC_STATUS};

        // Status 0 marks rows still waiting to be sent. Sorting by created_at ascending returns
        // them in the order they were queued.
        Cursor c = ourReadDatabase.query(TABLE_SYNC_DATA, columns, KEY_SYNC_STATUS + "=0",
                null, null, null, KEY_CREATED_AT + " ASC");

        if (c != null && c.getCount() > 0) {
            SyncDataModel model;
            // looping through all rows and adding to list
            c.moveToFirst();
            while (!c.isAfterLast()) {
                model = new SyncDataModel();
                // The getter indexes follow the order of the columns array above, so reordering
                // that array would mismatch the fields.
                model.setId(c.getInt(0));
                model.setUrl(c.getString(1));
                model.setMethod(c.getString(2));
                model.setJsonData(c.getString(3));
                model.setCreated_at(c.getLong(4));
                model.setUpdated_at(c.getLong(5));
                model.setSyncStatus(c.getInt(6));

                // Adding model to list
                data.add(model);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }

        return data;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            // Uses the app's version code as the database version, so each new version code makes
            // SQLiteOpenHelper treat the database as needing an upgrade.
            super(context, DATABASE_SYNC_DATA, null, Utils.getVersionCode(context));
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates the single table with uid as an integer primary key and the timestamps as
            // BIGINT columns.
            db.execSQL("CREATE TABLE " + TABLE_SYNC_DATA + " (uid INTEGER PRIMARY"
                    + " KEY, url VARCHAR(4096), method VARCHAR(256), jsondata TEXT,"
                    + " created_at BIGINT,  updated_at BIGINT, sync_status INT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
