/*
 * Defines the app's local SQLite schema. Public constants name six tables and their columns for
 * code elsewhere to build queries. onCreate creates all six for a new database file, and onUpgrade
 * brings an older file forward. SQLiteOpenHelper decides which of the two runs when the database
 * is first opened, by comparing the stored version with the one passed to the constructor. Since
 * that version is the app's version code, each install with a higher code triggers onUpgrade. The
 * upgrade steps are gated on the old version, and several can run in one upgrade.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import me.twig.twigme.logger.Log;
import me.twig.twigme.util.Utils;

/*
The class is used to create SQL database based on username, and version code of the App
Version code will help in upgrading database
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * A different username opens a different file, so each user's data stays in its own database.
     * A version code lower than the stored one reaches SQLiteOpenHelper's default downgrade
     * handling, which throws.
     */
    public DbHelper(Context context) {
        super(context, Utils.getUsername(context)+".db", null, Utils.getVersionCode(context));
    }

    /*
    Recently Searched list
     */
    public static final String RECENTLY_SEARCHED_TABLE_NAME = "table_recently_searched_queries";
    public static final String RECENTLY_SEARCHED_QUERY = "query";
    /**
     * Shared by the searches and visited-tags tables.
     */
    public static final String RECENT_TIME = "time";


    public static final String RECENTLY_VISITED_TABLE_NAME = "table_recently_visited_tags";
    /**
     * Primary key of its table, so each tag id appears once.
     */
    public static final String RECENTLY_VISITED_TAG_ID = "tagid";

    /*
    Notifications table name and columns
     */
    public static final String NOTIFICATIONS_TABLE_NAME = "table_notifications";
    /**
     * Declared INTEGER PRIMARY KEY, which SQLite treats as the rowid: an insert without a value
     * gets one assigned.
     */
    public static final String NOTIFICATIONS_KEY_ID = "uid";
    public static final String NOTIFICATIONS_KEY_BUSINESS_ID = "business_id";
    public static final String NOTIFICATIONS_KEY_CARD_ID = "card_id";
    public static final String NOTIFICATIONS_KEY_CARD_IMG_URL = "card_img_url";
    public static final String NOTIFICATIONS_KEY_GROUP_TITLE = "groupTitle";
    public static final String NOTIFICATIONS_KEY_TITLE = "title";
    public static final String NOTIFICATIONS_KEY_MESSAGE = "message";
    public static final String NOTIFICATIONS_KEY_INNER_DESCRIPTION = "inner_description";
    public static final String NOTIFICATIONS_KEY_IMAGE_URL = "imgurl";
    public static final String NOTIFICATIONS_KEY_URL = "url";
    public static final String NOTIFICATIONS_KEY_METHOD = "method";
    public static final String NOTIFICATIONS_KEY_JSONDATA = "jsondata";
    public static final String NOTIFICATIONS_KEY_TIMESTAMP = "timestamp";
    /**
     * Stored as INT defaulting to 0, so new rows start with the flag cleared.
     */
    public static final String NOTIFICATIONS_KEY_READ = "read_flag";

    /*
    Offline Table SQL definitions, for requests which get stored in the DB offline till they get synced
     */
    public static final String OFFLINE_TABLE_NAME = "table_offline";
    /**
     * Paired with AUTOINCREMENT in the offline table, so SQLite never hands out the same id twice,
     * even after rows are deleted.
     */
    public static final String OFFLINE_KEY_ID = "id";
    public static final String OFFLINE_KEY_BUSINESS_ID = "business_id";
    public static final String OFFLINE_KEY_URL = "url";
    public static final String OFFLINE_KEY_METHOD = "method";
    public static final String OFFLINE_KEY_PAYLOAD = "payload";
    /**
     * Created as a BLOB column, while the payload column is TEXT.
     */
    public static final String OFFLINE_KEY_JSON_DATA = "json_data";
    public static final String OFFLINE_KEY_CREATED_DATE = "created_date";
    public static final String OFFLINE_KEY_MODIFIED_DATE = "modified_date";

    /*
    Offline Card Interaction Information Table Definitions
     */
    public static final String OFFLINE_CARD_INTERACTION_TABLE_NAME = "table_card_interaction_offline_table";
    public static final String OFFLINE_CARD_INTERACTION_KEY_ID = "id";
    public static final String OFFLINE_CARD_INTERACTION_KEY_BUSINESS_ID = "business_id";
    public static final String OFFLINE_CARD_INTERACTION_KEY_CARDID = "cardId";
    public static final String OFFLINE_CARD_INTERACTION_KEY_CARD_VALUE = "card_value";
    public static final String OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_URL = "offline_interaction_url";
    public static final String OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_METHOD = "offline_interaction_method";
    public static final String OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SEND_DATA = "offline_interaction_send_data";
    /**
     * INT column defaulting to 0 when an insert leaves it out.
     */
    public static final String OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_STATUS = "sync_status";
    /**
     * Also 0 by default; added with ALTER TABLE for databases older than version 66.
     */
    public static final String OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_FAIL_RETRY_COUNT = "sync_fail_retry_count";
    public static final String OFFLINE_CARD_INTERACTION_KEY_CREATED_DATE = "created_date";
    public static final String OFFLINE_CARD_INTERACTION_KEY_MODIFIED_DATE = "modified_date";

    /*
    Project Tasks Forms fetch data table columns
     */
    public static final String PROJECT_TASKS_FORMS_FETCH_TABLE_NAME = "project_tasks_forms_fetch_table_name";
    public static final String PROJECT_TASKS_FORMS_FETCH_ID = "id";
    public static final String PROJECT_TASKS_FORMS_FETCH_URL = "url";
    public static final String PROJECT_TASKS_FORMS_FETCH_METHOD = "method";
    public static final String PROJECT_TASKS_FORMS_FETCH_JSONDATA = "jsonData";
    public static final String PROJECT_TASKS_FORMS_FETCH_IS_RESPONSE_FETCHED = "is_response_fetched";
    public static final String PROJECT_TASKS_FORMS_FETCH_CONTEXT = "context";
    public static final String PROJECT_TASKS_FORMS_FETCH_KEY_CREATED_DATE = "created_date";
    public static final String PROJECT_TASKS_FORMS_FETCH_KEY_MODIFIED_DATE = "modified_date";
    public static final String PROJECT_TASKS_FORMS_FETCH_PROJECT_ID = "project_id";
    /**
     * Plain INTEGER column with no foreign key constraint.
     */
    public static final String PROJECT_TASKS_FORMS_FETCH_KEY_OFFLINE_TABLE_ROW_ID = "offline_table_row_id";
    /**
     * Runs only when the database file is new. IF NOT EXISTS makes each statement a no-op for a
     * table already present. Any column added here must also be added in onUpgrade, or users who
     * upgrade never get it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The query text is the primary key, so a second insert of the same text conflicts with
        // the existing row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + RECENTLY_SEARCHED_TABLE_NAME +" (" + RECENTLY_SEARCHED_QUERY + " VARCHAR(256) PRIMARY KEY, " + RECENT_TIME + " DATETIME );");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + RECENTLY_VISITED_TABLE_NAME +" (" + RECENTLY_VISITED_TAG_ID + " VARCHAR(32) PRIMARY KEY, " + RECENT_TIME + " DATETIME );");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + NOTIFICATIONS_TABLE_NAME +" ("
                + NOTIFICATIONS_KEY_ID + " INTEGER PRIMARY KEY, "
                + NOTIFICATIONS_KEY_BUSINESS_ID + " TEXT, "
                + NOTIFICATIONS_KEY_CARD_ID + " TEXT, "
                + NOTIFICATIONS_KEY_CARD_IMG_URL + " TEXT, "
                + NOTIFICATIONS_KEY_GROUP_TITLE + " TEXT, "
                + NOTIFICATIONS_KEY_TITLE + " TEXT, "
                + NOTIFICATIONS_KEY_MESSAGE + " TEXT, "
                + NOTIFICATIONS_KEY_INNER_DESCRIPTION + " TEXT, "
                + NOTIFICATIONS_KEY_IMAGE_URL + " TEXT, "
                + NOTIFICATIONS_KEY_URL + " TEXT, "
                + NOTIFICATIONS_KEY_METHOD + " TEXT, "
                + NOTIFICATIONS_KEY_JSONDATA + " TEXT, "
                + NOTIFICATIONS_KEY_TIMESTAMP + " DATETIME, "
                + NOTIFICATIONS_KEY_READ + " INT DEFAULT 0);");

        db.execSQL("CREATE TABLE IF NOT EXISTS "+ OFFLINE_TABLE_NAME+" ("
                + OFFLINE_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + OFFLINE_KEY_BUSINESS_ID + " TEXT, "
                + OFFLINE_KEY_URL + " TEXT, "
                + OFFLINE_KEY_METHOD + " TEXT, "
                + OFFLINE_KEY_PAYLOAD + " TEXT, "
                + OFFLINE_KEY_JSON_DATA + " BLOB, "
                + OFFLINE_KEY_CREATED_DATE + " DATETIME, "
                + OFFLINE_KEY_MODIFIED_DATE +" DATETIME );");

        db.execSQL("CREATE TABLE IF NOT EXISTS "+ OFFLINE_CARD_INTERACTION_TABLE_NAME+" ("
                + OFFLINE_CARD_INTERACTION_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + OFFLINE_CARD_INTERACTION_KEY_BUSINESS_ID + " TEXT, "
                + OFFLINE_CARD_INTERACTION_KEY_CARDID + " TEXT, "
                + OFFLINE_CARD_INTERACTION_KEY_CARD_VALUE + " TEXT, "
                + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_URL + " TEXT, "
                + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_METHOD + " TEXT, "
                + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SEND_DATA + " BLOB, "
                + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_STATUS + " INT DEFAULT 0, "
                + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_FAIL_RETRY_COUNT + " INT DEFAULT 0, "
                + OFFLINE_CARD_INTERACTION_KEY_CREATED_DATE + " DATETIME, "
                + OFFLINE_CARD_INTERACTION_KEY_MODIFIED_DATE +" DATETIME );");

        // Here offline_table_row_id comes before project_id; the creation in onUpgrade lists them
        // the other way round, so only access by column name gives the same result on both paths.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PROJECT_TASKS_FORMS_FETCH_TABLE_NAME + " ("
                + PROJECT_TASKS_FORMS_FETCH_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + PROJECT_TASKS_FORMS_FETCH_URL + " TEXT, "
                + PROJECT_TASKS_FORMS_FETCH_METHOD + " TEXT, "
                + PROJECT_TASKS_FORMS_FETCH_JSONDATA + " TEXT, "
                + PROJECT_TASKS_FORMS_FETCH_IS_RESPONSE_FETCHED + " TEXT, "
                + PROJECT_TASKS_FORMS_FETCH_CONTEXT + " TEXT, "
                + PROJECT_TASKS_FORMS_FETCH_KEY_OFFLINE_TABLE_ROW_ID + " INTEGER, "
                + PROJECT_TASKS_FORMS_FETCH_PROJECT_ID + " TEXT, "
                + PROJECT_TASKS_FORMS_FETCH_KEY_CREATED_DATE + " DATETIME, "
                + PROJECT_TASKS_FORMS_FETCH_KEY_MODIFIED_DATE + " DATETIME );");
    }

    /**
     * Each if checks oldVersion on its own, so an old database passes through every step it is
     * below. E.g. oldVersion 40 creates the card-interaction table, creates the forms-fetch table
     * and runs the ALTER; oldVersion 60 runs only the last two; 30 also matches the switch.
     * SQLiteOpenHelper runs this inside a transaction and records the new version only if it
     * returns normally.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logs both version numbers through the app's own Log class before any step runs.
        Log.e("TwigMe", "Upgrading database Old version="+oldVersion+" New version="+newVersion);

        // Errors here are printed and swallowed, so later steps still run.
        if (oldVersion < 55) {
            try {

                db.execSQL("CREATE TABLE IF NOT EXISTS "+ OFFLINE_CARD_INTERACTION_TABLE_NAME+" ("
                        + OFFLINE_CARD_INTERACTION_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + OFFLINE_CARD_INTERACTION_KEY_BUSINESS_ID + " TEXT, "
                        + OFFLINE_CARD_INTERACTION_KEY_CARDID + " TEXT, "
                        + OFFLINE_CARD_INTERACTION_KEY_CARD_VALUE + " TEXT, "
                        + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_URL + " TEXT, "
                        + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_METHOD + " TEXT, "
                        + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SEND_DATA + " BLOB, "
                        + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_STATUS + " INT DEFAULT 0, "
                        + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_FAIL_RETRY_COUNT + " INT DEFAULT 0, "
                        + OFFLINE_CARD_INTERACTION_KEY_CREATED_DATE + " DATETIME, "
                        + OFFLINE_CARD_INTERACTION_KEY_MODIFIED_DATE +" DATETIME );");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Not wrapped in try/catch: an exception here leaves onUpgrade, the transaction is rolled
        // back and the stored version stays old.
        if(oldVersion < 65) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + PROJECT_TASKS_FORMS_FETCH_TABLE_NAME + " ("
                    + PROJECT_TASKS_FORMS_FETCH_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + PROJECT_TASKS_FORMS_FETCH_URL + " TEXT, "
                    + PROJECT_TASKS_FORMS_FETCH_METHOD + " TEXT, "
                    + PROJECT_TASKS_FORMS_FETCH_JSONDATA + " TEXT, "
                    + PROJECT_TASKS_FORMS_FETCH_IS_RESPONSE_FETCHED + " TEXT, "
                    + PROJECT_TASKS_FORMS_FETCH_CONTEXT + " TEXT, "
                    + PROJECT_TASKS_FORMS_FETCH_PROJECT_ID + " TEXT, "
                    + PROJECT_TASKS_FORMS_FETCH_KEY_OFFLINE_TABLE_ROW_ID + " INTEGER, "
                    + PROJECT_TASKS_FORMS_FETCH_KEY_CREATED_DATE + " DATETIME, "
                    + PROJECT_TASKS_FORMS_FETCH_KEY_MODIFIED_DATE + " DATETIME );");
        }

        // When the table was just made by the oldVersion < 55 step, or already has the column,
        // ALTER TABLE fails with a duplicate-column error that the catch absorbs. E.g. oldVersion
        // 40 reaches here with the column already present.
        if(oldVersion < 66) {
            try {
                db.execSQL("ALTER TABLE " + OFFLINE_CARD_INTERACTION_TABLE_NAME + " ADD COLUMN " + OFFLINE_CARD_INTERACTION_KEY_OFFLINE_INTERACTION_SYNC_FAIL_RETRY_COUNT + " int DEFAULT 0");
            } catch(Exception ne) {
                ne.printStackTrace();
            }
        }

        // Matches exact old versions and relies on fall-through: 19 to 28 rebuild notifications
        // and then continue into the 29 to 32 step. Versions outside 19 to 32 match neither case.
        switch (oldVersion) {
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                // Dropping first discards every stored notification along with any older layout of
                // the table.
                db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS_TABLE_NAME);
                db.execSQL("CREATE TABLE "+ NOTIFICATIONS_TABLE_NAME +" ("
                        + NOTIFICATIONS_KEY_ID + " INTEGER PRIMARY KEY, "
                        + NOTIFICATIONS_KEY_BUSINESS_ID + " TEXT, "
                        + NOTIFICATIONS_KEY_CARD_ID + " TEXT, "
                        + NOTIFICATIONS_KEY_CARD_IMG_URL + " TEXT, "
                        + NOTIFICATIONS_KEY_GROUP_TITLE + " TEXT, "
                        + NOTIFICATIONS_KEY_TITLE + " TEXT, "
                        + NOTIFICATIONS_KEY_MESSAGE + " TEXT, "
                        + NOTIFICATIONS_KEY_INNER_DESCRIPTION + " TEXT, "
                        + NOTIFICATIONS_KEY_IMAGE_URL + " TEXT, "
                        + NOTIFICATIONS_KEY_URL + " TEXT, "
                        + NOTIFICATIONS_KEY_METHOD + " TEXT, "
                        + NOTIFICATIONS_KEY_JSONDATA + " TEXT, "
                        + NOTIFICATIONS_KEY_TIMESTAMP + " DATETIME, "
                        + NOTIFICATIONS_KEY_READ + " INT DEFAULT 0);");
            // Versions 19 to 28 arrive here from above with no break, so they also get the offline
            // table.
            case 29:
            case 30:
            case 31:
            case 32:
                // IF NOT EXISTS leaves an existing offline table and its queued rows untouched.
                db.execSQL("CREATE TABLE IF NOT EXISTS "+ OFFLINE_TABLE_NAME+" ("
                        + OFFLINE_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + OFFLINE_KEY_BUSINESS_ID + " TEXT, "
                        + OFFLINE_KEY_URL + " TEXT, "
                        + OFFLINE_KEY_METHOD + " TEXT, "
                        + OFFLINE_KEY_PAYLOAD + " TEXT, "
                        + OFFLINE_KEY_JSON_DATA + " BLOB, "
                        + OFFLINE_KEY_CREATED_DATE + " DATETIME, "
                        + OFFLINE_KEY_MODIFIED_DATE +" DATETIME );");

                break;
            default:
                break;
        }

    }
}
