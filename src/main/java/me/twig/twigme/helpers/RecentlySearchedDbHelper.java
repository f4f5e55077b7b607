/*
 * Keeps a short history of search queries in table_recently_searched_queries, one row per query
 * text with the time it was last saved, stored as a formatted string. open() must be called before
 * any other method, because it sets the writable and readable database handles they all use;
 * close() releases them. saveSearchQuery is the entry point: it either refreshes the time of a
 * stored query or trims the table and inserts a new row, so each new insert leaves at most five
 * rows.
 */
package me.twig.twigme.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RecentlySearchedDbHelper {
    private final Context context;
    private SQLiteDatabase writableSqLiteDatabase;
    private SQLiteDatabase readableSqLiteDatabase;
    private DbHelper dbHelper;

    public RecentlySearchedDbHelper(Context context) {
        this.context = context;
    }

    public RecentlySearchedDbHelper open() throws SQLException {
        dbHelper = new DbHelper(context);
        writableSqLiteDatabase = dbHelper.getWritableDatabase();
        readableSqLiteDatabase = dbHelper.getReadableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Always returns true. Example with five stored queries: a new query first removes the row
     * with the smallest time, leaving four, and the insert brings the count back to five. A
     * repeated query only has its time updated, so the count stays the same.
     */
    public boolean saveSearchQuery(String query, Date date) {
        if (isTagPresent(query)) {
            updateSearchQuery(query, date);
        } else {
            if (numberOfRows() >= 5) {
                deleteOldestSearchQuery();
            }
            // The fixed-width, year-first pattern makes string order follow time order, which
            // deleteOldestSearchQuery depends on when it takes min(time).
            final DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            ContentValues contentValues = new ContentValues();
            contentValues.put("query", query);
            contentValues.put("time", sdf.format(date));
            writableSqLiteDatabase.insert("table_recently_searched_queries", null, contentValues);
        }

        return true;
    }

    public int numberOfRows() {
        return (int) DatabaseUtils.queryNumEntries(readableSqLiteDatabase, "table_recently_searched_queries");
    }

    /**
     * The query is passed as a bound argument rather than spliced into the SQL. Only the row count
     * matters, and the cursor is closed on both branches.
     */
    public boolean isTagPresent(String query) {
        String[] columns = new String[]{"query"};
        Cursor cursor = readableSqLiteDatabase.query("table_recently_searched_queries", columns, "query = ?", new String[]{query}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }
    }

    public boolean updateSearchQuery(String query, Date date) {
        final DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        ContentValues contentValues = new ContentValues();
        contentValues.put("query", query);
        contentValues.put("time", sdf.format(date));

        writableSqLiteDatabase.update("table_recently_searched_queries", contentValues, "query = ? ", new String[]{query});
        return true;
    }

    /**
     * Reads the smallest stored time, then deletes every row with exactly that time, so two
     * queries saved in the same second are removed together.
     */
    public void deleteOldestSearchQuery() {
        String time = null;

        Cursor cursor = writableSqLiteDatabase.rawQuery("SELECT min(time) from table_recently_searched_queries", null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            time = cursor.getString(0);
            cursor.moveToNext();
        }

        cursor.close();

        cursor = writableSqLiteDatabase.rawQuery("delete from table_recently_searched_queries where time='" + time + "'", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            cursor.moveToNext();
        }

        cursor.close();
    }

    /**
     * The SQL has no ORDER BY, so the list is not sorted by time. An empty table gives an empty
     * list.
     */
    public ArrayList<String> getAllSearchedQueries() {
        ArrayList<String> array_list = new ArrayList<>();
        Cursor cursor = readableSqLiteDatabase.rawQuery("select * from table_recently_searched_queries", null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            array_list.add(cursor.getString(cursor.getColumnIndex("query")));
            cursor.moveToNext();
        }

        cursor.close();

        return array_list;
    }
}
