package me.twig.twigme.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import me.twig.twigme.models.ChatRoomModel;
import me.twig.twigme.models.MessageModel;
import me.twig.twigme.models.UserModel;
import me.twig.twigme.util.Utils;

/**
 * The chat store: contacts of each signed-in user (meemail), one chat room per contact, and the
 * messages exchanged with them.
 * <p></p>
 * A contact and its room are always created together (createEntryContact, then
 * createChatroomEntry), so a room's id is its contact's id; the screens pass one for the other.
 * Messages keep: sent_flag 1 for a received message, 0 for one the user sent;
 * message_sent_status 1 once the server took a sent message; read_flag 0 until the chat is
 * opened (sent messages are stored read).
 */
public class MessageDatabaseHelper {

    private static final String DATABASE_NAME = "chat_messages.db";
    private static final int DATABASE_VERSION = 1;

    public static final String CONTACTS_TABLE_NAME = "table_chat_contacts";
    public static final String CONTACTS_KEY_ID = "id";
    public static final String CONTACTS_KEY_MEEMAIL = "meemail";
    public static final String CONTACTS_KEY_NAME = "name";
    public static final String CONTACTS_KEY_PP_URL = "pp_url";
    public static final String CONTACTS_KEY_EMAIL = "email";
    public static final String CONTACTS_KEY_PHONE = "phone";

    public static final String CHATROOMS_TABLE_NAME = "table_chat_rooms";
    public static final String CHATROOMS_KEY_ID = "id";
    public static final String CHATROOMS_KEY_NAME = "name";
    public static final String CHATROOMS_KEY_CREATED_AT = "created_at";

    public static final String MESSAGES_TABLE_NAME = "table_chat_messages";
    public static final String MESSAGES_KEY_ID = "id";
    public static final String MESSAGES_KEY_CONTACT_ID = "contact_id";
    public static final String MESSAGES_KEY_MESSAGE = "message";
    public static final String MESSAGES_KEY_CREATED_AT = "created_at";
    public static final String MESSAGES_KEY_SENT_FLAG = "sent_flag";
    public static final String MESSAGES_KEY_SENT_STATUS = "message_sent_status";
    public static final String MESSAGES_KEY_READ = "read_flag";
    public static final String MESSAGES_KEY_EXTRA_FLAG = "extra_flag";
    public static final String MESSAGES_KEY_ROOM_NAME = "chat_roomname";
    public static final String MESSAGES_KEY_MESSAGE_ID = "message_id";

    private final Context context;
    private ChatDbHelper chatDbHelper;
    private SQLiteDatabase writableSqLiteDatabase;
    private SQLiteDatabase readableSqLiteDatabase;

    private static class ChatDbHelper extends SQLiteOpenHelper {

        ChatDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + CONTACTS_TABLE_NAME + " ("
                    + CONTACTS_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + CONTACTS_KEY_MEEMAIL + " TEXT, "
                    + CONTACTS_KEY_NAME + " TEXT, "
                    + CONTACTS_KEY_PP_URL + " TEXT, "
                    + CONTACTS_KEY_EMAIL + " TEXT, "
                    + CONTACTS_KEY_PHONE + " TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + CHATROOMS_TABLE_NAME + " ("
                    + CHATROOMS_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + CHATROOMS_KEY_NAME + " TEXT, "
                    + CHATROOMS_KEY_CREATED_AT + " TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + MESSAGES_TABLE_NAME + " ("
                    + MESSAGES_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + MESSAGES_KEY_CONTACT_ID + " INTEGER, "
                    + MESSAGES_KEY_MESSAGE + " TEXT, "
                    + MESSAGES_KEY_CREATED_AT + " TEXT, "
                    + MESSAGES_KEY_SENT_FLAG + " INT DEFAULT 0, "
                    + MESSAGES_KEY_SENT_STATUS + " INT DEFAULT 0, "
                    + MESSAGES_KEY_READ + " INT DEFAULT 0, "
                    + MESSAGES_KEY_EXTRA_FLAG + " INT DEFAULT 0, "
                    + MESSAGES_KEY_ROOM_NAME + " TEXT, "
                    + MESSAGES_KEY_MESSAGE_ID + " TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CHATROOMS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + MESSAGES_TABLE_NAME);
            onCreate(db);
        }
    }

    // constructor
    public MessageDatabaseHelper(Context context) {
        this.context = context;
    }

    // opening a database; must come before any other call
    public MessageDatabaseHelper open() throws SQLException {
        chatDbHelper = new ChatDbHelper(context);
        writableSqLiteDatabase = chatDbHelper.getWritableDatabase();
        readableSqLiteDatabase = chatDbHelper.getReadableDatabase();
        return this;
    }

    // closing a database
    public void close() {
        chatDbHelper.close();
    }

    /*
    Contacts
     */

    /**
     * Adds a contact of the user meemail.
     *
     * @return id of the row inserted (the id its chat room will get).
     */
    public long createEntryContact(String meemail, String name, String ppUrl, String email, String phone) {
        ContentValues values = new ContentValues();
        values.put(CONTACTS_KEY_MEEMAIL, meemail);
        values.put(CONTACTS_KEY_NAME, name);
        values.put(CONTACTS_KEY_PP_URL, ppUrl);
        values.put(CONTACTS_KEY_EMAIL, email);
        values.put(CONTACTS_KEY_PHONE, phone);
        return writableSqLiteDatabase.insert(CONTACTS_TABLE_NAME, null, values);
    }

    public void updateContactPPUrl(String ppUrl, long contactId) {
        ContentValues values = new ContentValues();
        values.put(CONTACTS_KEY_PP_URL, ppUrl);
        writableSqLiteDatabase.update(CONTACTS_TABLE_NAME, values, CONTACTS_KEY_ID + "=?", new String[]{String.valueOf(contactId)});
    }

    /**
     * @return id of the contact email of the user meemail, -1 when there is none.
     */
    public long get_contact_id(String meemail, String email) {
        Cursor cursor = readableSqLiteDatabase.query(CONTACTS_TABLE_NAME, new String[]{CONTACTS_KEY_ID},
                CONTACTS_KEY_MEEMAIL + " IS ? AND " + CONTACTS_KEY_EMAIL + " IS ?", new String[]{meemail, email}, null, null, null);
        long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        return id;
    }

    /**
     * @return id of the contact (room) shown under name, -1 when there is none.
     */
    public long get_contact_id_from_name(String name) {
        Cursor cursor = readableSqLiteDatabase.query(CONTACTS_TABLE_NAME, new String[]{CONTACTS_KEY_ID},
                CONTACTS_KEY_NAME + "=?", new String[]{name}, null, null, null);
        long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        return id;
    }

    /**
     * @return the contact with its name (the room name), email, picture and owner.
     */
    public UserModel get_contact_name(long contactId) {
        Cursor cursor = readableSqLiteDatabase.query(CONTACTS_TABLE_NAME, null,
                CONTACTS_KEY_ID + "=?", new String[]{String.valueOf(contactId)}, null, null, null);
        UserModel userModel = new UserModel();
        if (cursor.moveToFirst()) {
            userModel = readUser(cursor, CONTACTS_KEY_ID);
        }
        cursor.close();
        return userModel;
    }

    /**
     * @return name of the contact email of the user meemail, null when there is none.
     */
    public String get_contact_name(String meemail, String email) {
        Cursor cursor = readableSqLiteDatabase.query(CONTACTS_TABLE_NAME, new String[]{CONTACTS_KEY_NAME},
                CONTACTS_KEY_MEEMAIL + " IS ? AND " + CONTACTS_KEY_EMAIL + " IS ?", new String[]{meemail, email}, null, null, null);
        String name = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return name;
    }

    public String get_contact_name_only(int contactId) {
        return getContactColumn(contactId, CONTACTS_KEY_NAME);
    }

    public String get_contact_email(long contactId) {
        return getContactColumn(contactId, CONTACTS_KEY_EMAIL);
    }

    public String get_contact_pp(long contactId) {
        return getContactColumn(contactId, CONTACTS_KEY_PP_URL);
    }

    private String getContactColumn(long contactId, String column) {
        Cursor cursor = readableSqLiteDatabase.query(CONTACTS_TABLE_NAME, new String[]{column},
                CONTACTS_KEY_ID + "=?", new String[]{String.valueOf(contactId)}, null, null, null);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    /**
     * @return the contact a stored message was exchanged with.
     */
    public UserModel get_user_info_from_message_id(long messageRowId) {
        Cursor cursor = readableSqLiteDatabase.rawQuery("SELECT c.* FROM " + CONTACTS_TABLE_NAME + " c JOIN " + MESSAGES_TABLE_NAME
                + " m ON m." + MESSAGES_KEY_CONTACT_ID + "=c." + CONTACTS_KEY_ID + " WHERE m." + MESSAGES_KEY_ID + "=?", new String[]{String.valueOf(messageRowId)});
        UserModel userModel = new UserModel();
        if (cursor.moveToFirst()) {
            userModel = readUser(cursor, CONTACTS_KEY_ID);
        }
        cursor.close();
        return userModel;
    }

    private UserModel readUser(Cursor cursor, String idColumn) {
        UserModel userModel = new UserModel(cursor.getLong(cursor.getColumnIndex(idColumn)),
                cursor.getString(cursor.getColumnIndex(CONTACTS_KEY_NAME)),
                cursor.getString(cursor.getColumnIndex(CONTACTS_KEY_EMAIL)),
                cursor.getString(cursor.getColumnIndex(CONTACTS_KEY_MEEMAIL)));
        userModel.setUserImageUrl(cursor.getString(cursor.getColumnIndex(CONTACTS_KEY_PP_URL)));
        return userModel;
    }

    /*
    Chat rooms
     */

    /**
     * Adds the room of the contact created just before.
     *
     * @return id of the row inserted.
     */
    public long createChatroomEntry(String name, String createdAt) {
        ContentValues values = new ContentValues();
        values.put(CHATROOMS_KEY_NAME, name);
        values.put(CHATROOMS_KEY_CREATED_AT, createdAt);
        return writableSqLiteDatabase.insert(CHATROOMS_TABLE_NAME, null, values);
    }

    /**
     * Renames the room; the contact takes the same name, since the chat screen shows the
     * contact's name as the room's.
     *
     * @return number of rooms renamed.
     */
    public Long updateChatRoomName(long roomId, String name) {
        ContentValues values = new ContentValues();
        values.put(CHATROOMS_KEY_NAME, name);
        long rows = writableSqLiteDatabase.update(CHATROOMS_TABLE_NAME, values, CHATROOMS_KEY_ID + "=?", new String[]{String.valueOf(roomId)});
        ContentValues contactValues = new ContentValues();
        contactValues.put(CONTACTS_KEY_NAME, name);
        writableSqLiteDatabase.update(CONTACTS_TABLE_NAME, contactValues, CONTACTS_KEY_ID + "=?", new String[]{String.valueOf(roomId)});
        return rows;
    }

    /**
     * Rooms of the user meemail, each with its last message, the time of that message (or of the
     * room's creation) and its unread count.
     */
    public ArrayList<ChatRoomModel> get_room_list1(String meemail) {
        return getRooms("c." + CONTACTS_KEY_MEEMAIL + " IS ?", new String[]{meemail});
    }

    /**
     * Rooms of the user meemail whose name holds query.
     */
    public ArrayList<ChatRoomModel> get_search_room_list(String meemail, String query) {
        return getRooms("c." + CONTACTS_KEY_MEEMAIL + " IS ? AND r." + CHATROOMS_KEY_NAME + " LIKE ?", new String[]{meemail, "%" + query + "%"});
    }

    /**
     * The room of one contact, with its fresh last message and unread count (after a push).
     */
    public ArrayList<ChatRoomModel> get_unread_count(long contactId, String name, String email) {
        return getRooms("c." + CONTACTS_KEY_ID + "=? AND c." + CONTACTS_KEY_EMAIL + " IS ?", new String[]{String.valueOf(contactId), email});
    }

    private ArrayList<ChatRoomModel> getRooms(String where, String[] args) {
        ArrayList<ChatRoomModel> rooms = new ArrayList<>();
        String lastMessage = "(SELECT %s FROM " + MESSAGES_TABLE_NAME + " m WHERE m." + MESSAGES_KEY_CONTACT_ID + "=r." + CHATROOMS_KEY_ID
                + " ORDER BY m." + MESSAGES_KEY_CREATED_AT + " DESC, m." + MESSAGES_KEY_ID + " DESC LIMIT 1)";
        Cursor cursor = readableSqLiteDatabase.rawQuery("SELECT r." + CHATROOMS_KEY_ID + ", r." + CHATROOMS_KEY_NAME + ", c." + CONTACTS_KEY_EMAIL
                + ", c." + CONTACTS_KEY_PP_URL + ", " + String.format(lastMessage, "m." + MESSAGES_KEY_MESSAGE)
                + ", IFNULL(" + String.format(lastMessage, "m." + MESSAGES_KEY_CREATED_AT) + ", r." + CHATROOMS_KEY_CREATED_AT + ")"
                + ", (SELECT count(*) FROM " + MESSAGES_TABLE_NAME + " m WHERE m." + MESSAGES_KEY_CONTACT_ID + "=r." + CHATROOMS_KEY_ID
                + " AND m." + MESSAGES_KEY_SENT_FLAG + "=1 AND m." + MESSAGES_KEY_READ + "=0)"
                + " FROM " + CHATROOMS_TABLE_NAME + " r JOIN " + CONTACTS_TABLE_NAME + " c ON c." + CONTACTS_KEY_ID + "=r." + CHATROOMS_KEY_ID
                + " WHERE " + where, args);
        while (cursor.moveToNext()) {
            ChatRoomModel room = new ChatRoomModel();
            room.setId(String.valueOf(cursor.getLong(0)));
            room.setName(cursor.getString(1));
            room.setEmail(cursor.getString(2));
            room.setImage_profile(cursor.getString(3));
            room.setLastMessage(cursor.getString(4));
            room.setTimestamp(cursor.getString(5));
            room.setUnreadCount(cursor.getInt(6));
            rooms.add(room);
        }
        cursor.close();
        return rooms;
    }

    /**
     * Deletes the room and its contact.
     */
    public void delete_conversation(int roomId) {
        writableSqLiteDatabase.delete(CHATROOMS_TABLE_NAME, CHATROOMS_KEY_ID + "=?", new String[]{String.valueOf(roomId)});
        writableSqLiteDatabase.delete(CONTACTS_TABLE_NAME, CONTACTS_KEY_ID + "=?", new String[]{String.valueOf(roomId)});
    }

    public void delete_room_messages(int roomId) {
        writableSqLiteDatabase.delete(MESSAGES_TABLE_NAME, MESSAGES_KEY_CONTACT_ID + "=?", new String[]{String.valueOf(roomId)});
    }

    /*
    Messages
     */

    /**
     * Stores a message exchanged with a contact.
     *
     * @param contactId         contact (room) id.
     * @param message           text.
     * @param createdAt         time, UTC "yyyy-MM-dd HH:mm:ss".
     * @param sentFlag          1 received, 0 sent by the user.
     * @param messageSentStatus 1 once the server has taken a sent message.
     * @param readFlag          1 read.
     * @param extraFlag         stored as given; every caller passes 0.
     * @param chatRoomName      room name at the time.
     * @param messageId         server's message id ("0" for a message the user sends).
     * @return id of the row inserted.
     */
    public Long createEntryMessage(long contactId, String message, String createdAt, int sentFlag, int messageSentStatus,
                                   int readFlag, int extraFlag, String chatRoomName, String messageId) {
        ContentValues values = new ContentValues();
        values.put(MESSAGES_KEY_CONTACT_ID, contactId);
        values.put(MESSAGES_KEY_MESSAGE, message);
        values.put(MESSAGES_KEY_CREATED_AT, createdAt);
        values.put(MESSAGES_KEY_SENT_FLAG, sentFlag);
        values.put(MESSAGES_KEY_SENT_STATUS, messageSentStatus);
        values.put(MESSAGES_KEY_READ, readFlag);
        values.put(MESSAGES_KEY_EXTRA_FLAG, extraFlag);
        values.put(MESSAGES_KEY_ROOM_NAME, chatRoomName);
        values.put(MESSAGES_KEY_MESSAGE_ID, messageId);
        return writableSqLiteDatabase.insert(MESSAGES_TABLE_NAME, null, values);
    }

    /**
     * Records the server's answer for a sent message (row id).
     */
    public void updateEntryMessage(long messageRowId, int messageSentStatus, int readFlag) {
        ContentValues values = new ContentValues();
        values.put(MESSAGES_KEY_SENT_STATUS, messageSentStatus);
        values.put(MESSAGES_KEY_READ, readFlag);
        writableSqLiteDatabase.update(MESSAGES_TABLE_NAME, values, MESSAGES_KEY_ID + "=?", new String[]{String.valueOf(messageRowId)});
    }

    /**
     * True when this push was stored already (same contact, server id, time and text).
     */
    public boolean checkEntryMessageFound(long contactId, String messageId, String createdAt, String message) {
        Cursor cursor = readableSqLiteDatabase.rawQuery("SELECT count(*) FROM " + MESSAGES_TABLE_NAME + " WHERE "
                + MESSAGES_KEY_CONTACT_ID + "=? AND " + MESSAGES_KEY_MESSAGE_ID + " IS ? AND " + MESSAGES_KEY_CREATED_AT + " IS ? AND "
                + MESSAGES_KEY_MESSAGE + " IS ?", new String[]{String.valueOf(contactId), messageId, createdAt, message});
        cursor.moveToFirst();
        boolean found = cursor.getInt(0) > 0;
        cursor.close();
        return found;
    }

    /**
     * The thread with a contact, oldest first, times in local time.
     */
    public ArrayList<MessageModel> get_message_by_contact(long contactId, String meemail) {
        ArrayList<MessageModel> messages = readMessages("m." + MESSAGES_KEY_CONTACT_ID + "=?", new String[]{String.valueOf(contactId)});
        for (MessageModel messageModel : messages) {
            messageModel.setCreatedAt(Utils.convertUTCTimeToLocalTime("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", messageModel.getCreatedAt()));
        }
        return messages;
    }

    /**
     * Received messages of the user meemail not read yet.
     */
    public ArrayList<MessageModel> getUnreadMessageList(String meemail) {
        return readMessages(UNREAD_WHERE, new String[]{meemail});
    }

    /**
     * 0 while nobody is logged in (MainActivity opened by a link asks before any login).
     */
    public long getUnreadMessageCount(String meemail) {
        if (meemail == null)
            return 0;
        Cursor cursor = readableSqLiteDatabase.rawQuery("SELECT count(*) FROM " + MESSAGES_TABLE_NAME + " m JOIN " + CONTACTS_TABLE_NAME
                + " c ON c." + CONTACTS_KEY_ID + "=m." + MESSAGES_KEY_CONTACT_ID + " WHERE " + UNREAD_WHERE, new String[]{meemail});
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    private static final String UNREAD_WHERE = "c." + CONTACTS_KEY_MEEMAIL + " IS ? AND m." + MESSAGES_KEY_SENT_FLAG + "=1 AND m." + MESSAGES_KEY_READ + "=0";
    private static final String UNSENT_WHERE = "m." + MESSAGES_KEY_SENT_FLAG + "=0 AND m." + MESSAGES_KEY_SENT_STATUS + "=0";

    /**
     * Messages the user sent that the server has not taken yet, for ChatUnsentMessageService.
     */
    public ArrayList<MessageModel> search_unsent_messages() {
        return readMessages(UNSENT_WHERE, null);
    }

    public long getNumberOfSyncEntries() {
        Cursor cursor = readableSqLiteDatabase.rawQuery("SELECT count(*) FROM " + MESSAGES_TABLE_NAME + " m WHERE " + UNSENT_WHERE, null);
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    public void setAllMessagesAsRead(long contactId) {
        ContentValues values = new ContentValues();
        values.put(MESSAGES_KEY_READ, 1);
        writableSqLiteDatabase.update(MESSAGES_TABLE_NAME, values, MESSAGES_KEY_CONTACT_ID + "=?", new String[]{String.valueOf(contactId)});
    }

    /**
     * @return number of rows deleted.
     */
    public int delete_message_by_id(int messageRowId) {
        return writableSqLiteDatabase.delete(MESSAGES_TABLE_NAME, MESSAGES_KEY_ID + "=?", new String[]{String.valueOf(messageRowId)});
    }

    private ArrayList<MessageModel> readMessages(String where, String[] args) {
        ArrayList<MessageModel> messages = new ArrayList<>();
        Cursor cursor = readableSqLiteDatabase.rawQuery("SELECT m.*, c." + CONTACTS_KEY_NAME + ", c." + CONTACTS_KEY_EMAIL + ", c." + CONTACTS_KEY_MEEMAIL
                + ", c." + CONTACTS_KEY_PP_URL + " FROM " + MESSAGES_TABLE_NAME + " m LEFT JOIN " + CONTACTS_TABLE_NAME + " c ON c." + CONTACTS_KEY_ID
                + "=m." + MESSAGES_KEY_CONTACT_ID + " WHERE " + where + " ORDER BY m." + MESSAGES_KEY_CREATED_AT + ", m." + MESSAGES_KEY_ID, args);
        while (cursor.moveToNext()) {
            MessageModel messageModel = new MessageModel();
            messageModel.setId(String.valueOf(cursor.getLong(cursor.getColumnIndex(MESSAGES_KEY_ID))));
            messageModel.setMessage(cursor.getString(cursor.getColumnIndex(MESSAGES_KEY_MESSAGE)));
            messageModel.setCreatedAt(cursor.getString(cursor.getColumnIndex(MESSAGES_KEY_CREATED_AT)));
            messageModel.setSent_flag(cursor.getInt(cursor.getColumnIndex(MESSAGES_KEY_SENT_FLAG)));
            messageModel.setMessage_sent_status(cursor.getInt(cursor.getColumnIndex(MESSAGES_KEY_SENT_STATUS)));
            messageModel.setChat_roomname(cursor.getString(cursor.getColumnIndex(MESSAGES_KEY_ROOM_NAME)));
            messageModel.setUser(readUser(cursor, MESSAGES_KEY_CONTACT_ID));
            messages.add(messageModel);
        }
        cursor.close();
        return messages;
    }
}
