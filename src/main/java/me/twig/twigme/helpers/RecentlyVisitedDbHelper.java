/*
 * Keeps the most recently visited tag ids in table_recently_visited_tags, each with the time it
 * was last visited, stored as a formatted string. open() must run first, because it sets the
 * writable and readable database handles every method uses; close() releases them. insertTag
 * refreshes the time of a tag already stored, or trims the table and inserts a new row, so each
 * new insert leaves at most ten rows. getAllTags reads them back newest first.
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

public class RecentlyVisitedDbHelper {
    private final Context context;
    private SQLiteDatabase writableSqLiteDatabase;
    private SQLiteDatabase readableSqLiteDatabase;
    private DbHelper dbHelper;

    public RecentlyVisitedDbHelper(Context context) {
        this.context = context;
    }

    public RecentlyVisitedDbHelper open() throws SQLException {
        dbHelper = new DbHelper(context);
        writableSqLiteDatabase = dbHelper.getWritableDatabase();
        readableSqLiteDatabase = dbHelper.getReadableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * A null tag id writes nothing and returns false; every other path returns true. Example with
     * ten stored tags: a new tag removes the oldest row, leaving nine, and the insert brings the
     * count back to ten. A tag already present only has its time refreshed.
     */
    public boolean insertTag(String tagid, Date date) {
        if (tagid == null) {
            return false;
        }

        if (isTagPresent(tagid)) {
            updateTag(tagid, date);
        } else {
            if (numberOfRows() >= 10) {
                deleteOldestTag();
            }
            // Year-first, zero-padded fields make text comparison match time order, which both
            // min(time) and the descending sort in getAllTags depend on.
            final DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            ContentValues contentValues = new ContentValues();
            contentValues.put("tagid", tagid);
            contentValues.put("time", sdf.format(date));
            writableSqLiteDatabase.insert("table_recently_visited_tags", null, contentValues);
        }
        return true;
    }

    public int numberOfRows() {
        return (int) DatabaseUtils.queryNumEntries(readableSqLiteDatabase, "table_recently_visited_tags");
    }

    public boolean isTagPresent(String tag) {
        String[] columns = new String[]{"tagid"};
        // The tag is bound as a selection argument. insertTag screens out null before it calls
        // this method.
        Cursor c = readableSqLiteDatabase.query("table_recently_visited_tags", columns, "tagid = ?", new String[]{String.valueOf(tag)}, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.close();
            return true;
        } else {
            if (c != null) {
                c.close();
            }
            return false;
        }
    }

    public boolean updateTag(String tag, Date date) {
        final DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        ContentValues contentValues = new ContentValues();
        contentValues.put("tagid", tag);
        contentValues.put("time", sdf.format(date));

        writableSqLiteDatabase.update("table_recently_visited_tags", contentValues, "tagid = ? ", new String[]{tag});
        return true;
    }

    /**
     * Takes the smallest stored time, then deletes every row with exactly that time, so tags
     * visited in the same second are removed together.
     */
    public void deleteOldestTag() {
        String time = null;

        Cursor c = readableSqLiteDatabase.rawQuery("SELECT min(time) from table_recently_visited_tags", null);
        c.moveToFirst();

        while (!c.isAfterLast()) {
            time = c.getString(0);
            c.moveToNext();
        }
        c.close();

        c = readableSqLiteDatabase.rawQuery("delete from table_recently_visited_tags where time='" + time + "'", null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            c.moveToNext();
        }

        c.close();
    }

    public ArrayList<String> getAllTags() {
        ArrayList<String> array_list = new ArrayList<String>();
        // Sorts descending on the formatted time string, so the most recently visited tag comes
        // first in the returned list.
        Cursor cursor = readableSqLiteDatabase.rawQuery("select * from table_recently_visited_tags order by time desc", null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            array_list.add(cursor.getString(cursor.getColumnIndex("tagid")));
            cursor.moveToNext();
        }

        cursor.close();

        return array_list;
    }
}
