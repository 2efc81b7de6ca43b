/*
 * Stores and reads the messenger's local SQLite data: contacts (user), messages, groups
 * (chat_group), group memberships and a queue of pending events. Each query method gets the shared
 * database from DatabaseManager.openDatabase and then calls closeDatabase, so no database
 * reference is kept in a field between calls. createTables and upgradeTables instead work on a
 * database handed in by their caller. Writers use ContentValues with insertWithOnConflict or
 * parameterised UPDATE and DELETE statements, and readers map cursor rows onto the Chat, Message,
 * User, Group, GroupMember, Event and ForwardItem models. The text flags on message rows (status
 * such as '[0]', deleted '0' or '1') are set by writers such as updateMessageID, the delete
 * methods and updateMessageToHistoryCleared, and the chat-list and unseen-message queries filter
 * on them.
 */
package com.calvivia.messenger.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calvivia.messenger.model.Chat;
import com.calvivia.messenger.model.Event;
import com.calvivia.messenger.model.ForwardItem;
import com.calvivia.messenger.model.Group;
import com.calvivia.messenger.model.GroupMember;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.util.ArbitaryEvent;
import com.calvivia.messenger.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds no open database between calls. Every read builds its result from a fresh cursor, so
 * returned lists and models are detached snapshots that later writes do not change.
 */
public class SQLiteHandler {

    private static final String DATABASE_NAME = "instant_messenger";
    private static final int DATABASE_VERSION = 3;
    private static final String TAG = SQLiteHandler.class.getSimpleName();
    /**
     * Used only to build a SessionManager in the two unseen-message queries, which need the
     * signed-in user's msisdn.
     */
    Context context;

    /**
     * Column names of the user table. msisdn, not id, is the primary key, so replace-style inserts
     * and every update in this class match users by msisdn.
     */
    private static final String
            TABLE_USER = "user",
            KEY_ID = "id",
            KEY_MSISDN = "msisdn",
            KEY_NAME = "name",
            KEY_DEFINED_NAME = "defined_name",
            KEY_AVATAR = "avatar",
            KEY_CHAT_STATUS = "chat_status",
            KEY_MOOD_MESSAGE = "mood_message",
            KEY_BLOCK_STATUS = "block_status",
            KEY_SETTING_TYPING = "setting_typing",
            KEY_SETTING_LAST_ONLINE = "setting_last_online",
            KEY_SETTING_SEEN = "setting_seen",
            KEY_IS_REGISTERED = "is_registered",
            KEY_IS_MY_CONTACT = "is_my_contact"
            ;

    /**
     * Column names of the message table. KEY_MESSAGE_ID also names the first column of the queue
     * table, and KEY_MESSAGE_STATUS shares the text "status" with the group_member column.
     */
    private static final String
            TABLE_MESSAGE = "message",
            KEY_MESSAGE_ID = "message_id",
            KEY_CONV_ID = "con_id",
            KEY_MESSAGE_FROM = "message_from",
            KEY_MESSAGE_TO = "message_to",
            KEY_MESSAGE_TYPE = "m_type",
            KEY_MESSAGE_STATUS = "status",
            KEY_MESSAGE_TARGET = "target",
            KEY_MESSAGE_TEXT = "message",
            KEY_MESSAGE_TIME = "message_time",
            KEY_MESSAGE_DELETE = "deleted",
            KEY_MESSAGE_REPLY = "reply"
            ;

    /**
     * Column names of the chat_group table. KEY_GROUP_MUTE has the same text, "mute", as
     * KEY_GROUP_MEMBER_MUTE, and KEY_GROUP_MY_STATUS is stored under the column name
     * player_status.
     */
    private static final String
            TABLE_GROUP = "chat_group",
            KEY_GROUP_ID = "group_id",
            KEY_GROUP_NAME = "group_name",
            KEY_GROUP_AVATAR = "group_avatar",
            KEY_GROUP_STATUS = "group_status",
            KEY_GROUP_TYPE = "group_type",
            KEY_GROUP_MY_STATUS = "player_status",
            KEY_GROUP_IS_CLOSED = "closed",
            KEY_GROUP_ADDED_BY = "added_by",
            KEY_GROUP_MUTE = "mute"
            ;

    /**
     * group_member defines only these two columns of its own. Its other two columns reuse
     * KEY_GROUP_ID and KEY_MSISDN, which lets queries join it to user on msisdn and to chat_group
     * on group_id.
     */
    private static final String
            TABLE_GROUP_MEMBER = "group_member",
            KEY_GROUP_MEMBER_MUTE = "mute",
            KEY_GROUP_MEMBER_STATUS = "status"
            ;

    /**
     * queue rows pair a message id (KEY_MESSAGE_ID) with an integer event type and a free-text
     * description.
     */
    private static final String
            TABLE_QUEUE = "queue",
            KEY_EVENT = "event",
            KEY_DESCRIPTION = "description"
            ;

    /**
     * Opens nothing; the database is reached later through DatabaseManager on each call.
     */
    public SQLiteHandler(Context context) {
        this.context = context;
    }

    /**
     * Builds the five tables on the database passed in. Only user, message and chat_group declare
     * a primary key. group_member and queue have none, so inserts into them never conflict. No
     * foreign keys are declared, so creation order does not matter.
     */
    public void createTables(SQLiteDatabase db) {
        String CREATE_USER_TABLE =
                "CREATE TABLE " + TABLE_USER + "(" +
                        KEY_ID + " INTEGER" + ", " +
                        KEY_MSISDN + " TEXT PRIMARY KEY" + ", " +
                        KEY_NAME + " TEXT" + ", " +
                        KEY_DEFINED_NAME + " TEXT" + ", " +
                        KEY_AVATAR + " TEXT" + ", " +
                        KEY_CHAT_STATUS + " INTEGER" + ", " +
                        KEY_MOOD_MESSAGE + " TEXT" + ", " +
                        KEY_BLOCK_STATUS + " INTEGER" + ", " +
                        KEY_SETTING_TYPING + " INTEGER" + ", " +
                        KEY_SETTING_LAST_ONLINE + " INTEGER" + ", " +
                        KEY_SETTING_SEEN + " INTEGER" + "  , " +
                        KEY_IS_REGISTERED + " INTEGER" + " , " +
                        KEY_IS_MY_CONTACT + " INTEGER" +
                        " )";

        // status, deleted and message_time are TEXT columns. Filters compare them as strings
        // ('[0]', '0'), and ORDER BY message_time sorts the stored text, not parsed dates.
        String CREATE_MESSAGE_TABLE =
                "CREATE TABLE " + TABLE_MESSAGE + "(" +
                        KEY_MESSAGE_ID + " TEXT PRIMARY KEY" + ", " +
                        KEY_CONV_ID + " TEXT" + ", " +
                        KEY_MESSAGE_FROM + " TEXT" + ", " +
                        KEY_MESSAGE_TO + " TEXT" + ", " +
                        KEY_MESSAGE_TYPE + " INTEGER" + ", " +
                        KEY_MESSAGE_STATUS + " TEXT" + ", " +
                        KEY_MESSAGE_TARGET + " TEXT" + ", " +
                        KEY_MESSAGE_TEXT + " TEXT" + ", " +
                        KEY_MESSAGE_TIME + " TEXT" + ", " +
                        KEY_MESSAGE_DELETE + " TEXT" + " , " +
                        KEY_MESSAGE_REPLY + " TEXT" +
                        " )";

        String CREATE_GROUP_TABLE =
                "CREATE TABLE " + TABLE_GROUP + "(" +
                        KEY_GROUP_ID + " TEXT PRIMARY KEY" + ", " +
                        KEY_GROUP_NAME + " TEXT" + ", " +
                        KEY_GROUP_AVATAR + " TEXT" + ", " +
                        KEY_GROUP_STATUS + " INTEGER" + ", " +
                        KEY_GROUP_TYPE + " TEXT" + ", " +
                        KEY_GROUP_MY_STATUS + " INTEGER" + ", " +
                        KEY_GROUP_IS_CLOSED + " INTEGER" + ", " +
                        KEY_GROUP_ADDED_BY + " INTEGER" + ", " +
                        KEY_GROUP_MUTE + " INTEGER" +
                        " )";

        // No key or uniqueness here, so a group and msisdn pair can occur in more than one row.
        String CREATE_GROUP_MEMBER_TABLE =
                "CREATE TABLE " + TABLE_GROUP_MEMBER + "(" +
                        KEY_GROUP_ID + " TEXT" + ", " +
                        KEY_MSISDN + " TEXT" + ", " +
                        KEY_GROUP_MEMBER_STATUS + " INTEGER" + ", " +
                        KEY_GROUP_MEMBER_MUTE + " INTEGER" +
                        " )";

        // No key, so the same message id and event type can be queued more than once.
        String CREATE_QUEUE_TABLE =
                "CREATE TABLE " + TABLE_QUEUE + "(" +
                        KEY_MESSAGE_ID + " TEXT" + ", " +
                        KEY_EVENT + " INTEGER" + ", " +
                        KEY_DESCRIPTION + " TEXT" +
                        " )";


        // Create all tables.
        db.execSQL(CREATE_USER_TABLE);
        db.execSQL(CREATE_MESSAGE_TABLE);
        db.execSQL(CREATE_GROUP_TABLE);
        db.execSQL(CREATE_GROUP_MEMBER_TABLE);
        db.execSQL(CREATE_QUEUE_TABLE);

        Log.d(TAG, "Database tables created");
    }

    /**
     * Drops all five tables and recreates them empty, so every stored user, message, group and
     * queued event is lost. IF EXISTS lets this run on a database where some of the tables were
     * never created.
     */
    public void upgradeTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_MEMBER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUEUE);

        // Create all tables again
        createTables(db);
    }

    /**
     * Storing event in the queue table
     */
    public void addEvent(Event event) {
        // Because queue has no key, CONFLICT_REPLACE never finds a row to replace, and each call
        // appends a new row. insertWithOnConflict returns the new row id, or -1 if the insert
        // failed; exceptions are only logged.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            Log.d(TAG, "addEvent: adding event : " + event.toString());
            ContentValues values = new ContentValues();
            values.put(KEY_MESSAGE_ID, event.getMessageId()); // message id
            values.put(KEY_EVENT, event.getEventType()); // event type
            values.put(KEY_DESCRIPTION, event.getDescription()); // description

            // Inserting Row
            long i = db.insertWithOnConflict(TABLE_QUEUE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d(TAG, "new event added to db " + i); //log

        } catch (Exception ex) {
            Log.e(TAG, "addEvent: " + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Get all queued events
     */
    public List<Event> getAllEvents() {
        // Returns every queued row with no ORDER BY, so callers get the order SQLite happens to
        // return rather than a guaranteed insertion order. An empty queue gives an empty list.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        List<Event> eventList = new ArrayList<Event>();
        // Select All Query
        String selectQuery = "SELECT * FROM queue";
        Cursor c = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Event event = new Event();
                event.setMessageId(c.getString(c.getColumnIndex("message_id")));
                event.setEventType(c.getInt(c.getColumnIndex("event")));
                event.setDescription(c.getString(c.getColumnIndex("description")));
                eventList.add(event);
                Log.d(TAG, "getAllEvents: " + event.toString());
            } while (c.moveToNext());
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        // return event list
        return eventList;
    }

    public void deleteEvent(String messge_id, int eventType) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Removes every queue row whose message_id and event both match, including duplicates
        // added by repeated addEvent calls. The id is bound as a parameter, and the int event type
        // is concatenated into the SQL as a number literal.
        String sql = "DELETE  FROM " + "queue" + " WHERE " + "message_id" + " = ?" + " AND " + "event" + " = " + eventType;
        db.execSQL(sql, new Object[]{messge_id});
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Deletes all rows from the five tables but keeps the schema, unlike upgradeTables. Any
     * exception is discarded without logging, and in that case closeDatabase is not reached.
     */
    public void truncateTable() {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.delete(TABLE_USER, null, null);
            db.delete(TABLE_MESSAGE, null, null);
            db.delete(TABLE_GROUP, null, null);
            db.delete(TABLE_GROUP_MEMBER, null, null);
            db.delete(TABLE_QUEUE, null, null);
            DatabaseManager.getInstance().closeDatabase();
        } catch (Exception e) {

        }

    }

    // Group queries

    /**
     * Storing group details in database
     */
    public void addGroup(Group group) {
        // group_id is the primary key, so an existing group is replaced as a whole row. SQLite's
        // REPLACE deletes the old row and inserts the new one, which leaves group_type, closed and
        // added_by NULL because they are not in the values.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            Log.d(TAG, "addGroup: adding group : " + group.toString());
            ContentValues values = new ContentValues();
            values.put(KEY_GROUP_ID, group.getId()); // group id
            values.put(KEY_GROUP_NAME, group.getName()); // group name
            values.put(KEY_GROUP_AVATAR, group.getAvatar()); // group avatar
            values.put(KEY_GROUP_STATUS, group.getGroupStatus()); // group status
            values.put(KEY_GROUP_MY_STATUS, group.getGroupMyStatus()); // group my status
            values.put(KEY_GROUP_MUTE, group.getMute()); // group mute
            // Inserting Row
            long i = db.insertWithOnConflict(TABLE_GROUP, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d(TAG, "New group inserted into sqlite " + i); //log

        } catch (Exception ex) {
            Log.e(TAG, "addGroup: " + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    /**
     * Lists messages still at status '[0]' from anyone but the signed-in user, newest first, for
     * both direct chats and groups. A message whose sender has no user row is left out, because
     * both halves join message_from to user.msisdn.
     */
    public List<Chat> getAllNotSeenMessages() {
        SessionManager sessionManager = new SessionManager(context);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<Chat> chats = new ArrayList<>();
        // The first half takes direct messages whose m_type is not 10 (the value
        // deleteMessageTemporary writes). The second half also excludes m_type 2 and needs a
        // chat_group row whose group_id equals message_to. UNION ALL keeps every row from both
        // halves, and the outer ORDER BY sorts the combined set by message_time text.
        String sql =

                "SELECT * from (SELECT u.msisdn msisdn , u.avatar avatar , u.name name, m.message_id, m.message, m.deleted, m.message_time, m.m_type, m.target, 'null' as 'group_name', '0' as 'group_id'" +
                        "from user u, message m " +
                        "WHERE u.msisdn = m.message_from and m.status = '[0]' " +
                        "AND m.target = 'direct'  AND m.m_type!=10  AND u.msisdn!=? " +
                        "UNION ALL " +
                        "SELECT u.msisdn msisdn , u.avatar avatar , u.name name, m.message_id, m.message, m.deleted, m.message_time, m.m_type, m.target, g.group_name as 'group_name', g.group_id as 'group_id'" +
                        "from user u, message m, chat_group g " +
                        "WHERE u.msisdn = m.message_from AND g.group_id = m.message_to AND m.status = '[0]' AND m.m_type!=10  AND m_type!=2 " +
                        "AND m.target = 'group' AND u.msisdn!=?)ORDER BY message_time DESC";
        Log.e(TAG, "getAllNotSeenMessages: " + sql);
        // Both placeholders take the session msisdn with every '+' removed, because user.msisdn is
        // compared against it. For example, "+123" is bound as "123". A stored msisdn that keeps
        // its '+' would not match, and that user's own messages would be included.
        Cursor cursor = db.rawQuery(sql, new String[]{sessionManager.getMsisdn().replace("+", ""), sessionManager.getMsisdn().replace("+", "")});
        // The loop runs getCount() times from the first row. An empty result gives zero iterations
        // and an empty list, without reading from the cursor.
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            Chat chat = new Chat();
            Message message = new Message();
            // set user

            chat.setMsisdnOrGroupid(cursor.getString(cursor.getColumnIndex("msisdn")));
            chat.setAvatarPath(cursor.getString(cursor.getColumnIndex("avatar")));
            // A sender with no phone-book name is named by "+msisdn" in the notification lines
            String name = cursor.getString(cursor.getColumnIndex("name"));
            chat.setName(name == null || name.length() == 0 ? "+" + chat.getMsisdnOrGroupid() : name);
            // Direct rows carry the literal strings '0' and 'null' as group_id and group_name, not
            // SQL NULL. Callers that tell direct rows from group rows must compare against these
            // strings or use the message target.
            chat.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
            chat.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
            // set message
            message.setId(cursor.getString(cursor.getColumnIndex("message_id")));
            message.setText(cursor.getString(cursor.getColumnIndex("message")));
            message.setDeleted(cursor.getString(cursor.getColumnIndex("deleted")));
            message.setTime(cursor.getString(cursor.getColumnIndex("message_time")));
            message.setMessage_type(cursor.getInt(cursor.getColumnIndex("m_type")));
            message.setTarget(cursor.getString(cursor.getColumnIndex("target")));
            chat.setMessage(message);
            chats.add(chat);
            cursor.moveToNext();
            Log.e(TAG, "getAllNotSeenMessages: " + chat.toString());
        }
        Log.d(TAG, "getAllNotSeenMessages: cursor size : " + chats.size());

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        // return chats
        return chats;
    }

    /**
     * Wraps the same union as getAllNotSeenMessages in count(msisdn), so the number matches the
     * size of that list for the same data. An aggregate always returns one row, so moveToFirst
     * succeeds even when nothing is unseen, and the result is then 0.
     */
    public int getAllNotSeenMessagesCount() {
        SessionManager sessionManager = new SessionManager(context);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<Chat> chats = new ArrayList<>();
        String sql =

                "SELECT count(msisdn) as counter from (SELECT u.msisdn msisdn , u.avatar avatar , u.name name, m.message_id, m.message, m.deleted, m.message_time, m.m_type, m.target, 'null' as 'group_name', '0' as 'group_id'" +
                        "from user u, message m " +
                        "WHERE u.msisdn = m.message_from and m.status = '[0]' " +
                        "AND m.target = 'direct'  AND m.m_type!=10  AND u.msisdn!=? " +
                        "UNION ALL " +
                        "SELECT u.msisdn msisdn , u.avatar avatar , u.name name, m.message_id, m.message, m.deleted, m.message_time, m.m_type, m.target, g.group_name as 'group_name', g.group_id as 'group_id'" +
                        "from user u, message m, chat_group g " +
                        "WHERE u.msisdn = m.message_from AND g.group_id = m.message_to AND m.status = '[0]' AND m.m_type!=10  AND m_type!=2 " +
                        "AND m.target = 'group' AND u.msisdn!=?)ORDER BY message_time DESC";
        Log.e(TAG, "getAllNotSeenMessages: " + sql);
        Cursor cursor = db.rawQuery(sql, new String[]{sessionManager.getMsisdn().replace("+", ""), sessionManager.getMsisdn().replace("+", "")});
        cursor.moveToFirst();
        int result = cursor.getInt(cursor.getColumnIndex("counter"));
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        // return count
        return result;
    }

    /**
     * chat_id is stored as the member's group_id. group_member has no key, so the replace policy
     * never replaces anything and each call inserts a new row. member.getUser() must be non-null,
     * or the exception is logged and nothing is stored.
     */
    public void addGroupMember(String chat_id, GroupMember member) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_GROUP_ID, chat_id); // group_id
            values.put(KEY_MSISDN, member.getUser().getMsisdn()); // msisdn
            values.put(KEY_GROUP_MEMBER_STATUS, member.getStatus());
            values.put(KEY_GROUP_MEMBER_MUTE, member.getMute());

            // Inserting Row
            long i = db.insertWithOnConflict(TABLE_GROUP_MEMBER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d(TAG, "New group member inserted into sqlite " + i); //log
        } catch (Exception ex) {
            Log.e(TAG, "addGroupMember: " + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    /**
     * Storing user details in database
     */
    public void addUser(User user) {
        // A user with the same msisdn is replaced as a whole row. Every column is supplied here,
        // so nothing from the old row survives.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_ID, user.getId()); // ID
            values.put(KEY_MSISDN, user.getMsisdn()); // msisdn
            values.put(KEY_NAME, user.getName()); // name
            values.put(KEY_DEFINED_NAME, user.getDefinedName()); // defined_name
            values.put(KEY_AVATAR, user.getAvatar()); // avatar
            values.put(KEY_CHAT_STATUS, user.getChatStatus()); // chat status
            values.put(KEY_MOOD_MESSAGE, user.getMoodMessage()); // mood
            values.put(KEY_BLOCK_STATUS, user.getBlockStatus()); // block status
            values.put(KEY_SETTING_TYPING, user.getSettingTyping()); // typing
            values.put(KEY_SETTING_LAST_ONLINE, user.getSettingLastOnline()); // last online
            values.put(KEY_SETTING_SEEN, user.getSettingSeen()); // seen
            values.put(KEY_IS_REGISTERED, user.getIsRegistered()); // is registered
            values.put(KEY_IS_MY_CONTACT, user.getIsMyContact()); // is my contact

            // Inserting Row
            long i = db.insertWithOnConflict(TABLE_USER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d(TAG, "New player inserted into sqlite " + i); //log
        } catch (Exception ex) {
            Log.e(TAG, "addUser: " + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    /**
     * Merges phone-book contacts into user in one transaction, so either every contact is applied
     * or, after an exception, none are. Each contact is first updated, then inserted with
     * CONFLICT_IGNORE. For example, with "1" already stored and "2" new, the update renames "1"
     * and its insert is ignored; the update for "2" matches no row and its insert creates a row
     * with only msisdn, name and is_my_contact set.
     */
    public void addMultipleUsers(List<User> users) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.beginTransaction();
            for (User user : users) {
                ContentValues values = new ContentValues();
                values.put(KEY_NAME, user.getName()); // name
                values.put(KEY_IS_MY_CONTACT, 1); // is my contact

                // Updating existing row
                String where = KEY_MSISDN + "=?";
                String whereArgs[] = {user.getMsisdn()};
                // Existing rows keep their id, avatar, registration and settings; only name and
                // is_my_contact change.
                db.update(TABLE_USER, values, where, whereArgs);

                ContentValues valuesInsert = new ContentValues();
                valuesInsert.put(KEY_MSISDN, user.getMsisdn()); // msisdn
                valuesInsert.put(KEY_IS_MY_CONTACT, 1); // is my contact
                valuesInsert.put(KEY_NAME, user.getName()); // name

                // Inserting Row if it does not exist yet
                db.insertWithOnConflict(TABLE_USER, null, valuesInsert, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // Marking the transaction successful before endTransaction is what makes it commit. If
            // an exception skips these two lines, the endTransaction in the finally block rolls
            // everything back.
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception ex) {
            Log.e(TAG, "addMultipleUsers: " + ex);
        } finally {
            // A failed row ends (and rolls back) the transaction here, so the database is not left locked.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            Log.d(TAG, "addMultipleUsers: msisdn added to db");
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Updating user details in database
     */
    public void updateUser(User user) {
        // Overwrites the server-side fields of an existing user matched by msisdn. defined_name is
        // written only when non-null, so a null keeps the stored value, while a null avatar or
        // mood message does clear the column. name and is_my_contact are never touched here, and a
        // msisdn with no row changes nothing.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            Log.e(TAG, "updateUser: " + user.toString());
            ContentValues values = new ContentValues();
            values.put(KEY_ID, user.getId()); // ID
            if (user.getDefinedName() != null) {
                values.put(KEY_DEFINED_NAME, user.getDefinedName()); // defined_name
            }
            values.put(KEY_AVATAR, user.getAvatar()); // avatar
            values.put(KEY_CHAT_STATUS, user.getChatStatus()); // chat status
            values.put(KEY_MOOD_MESSAGE, user.getMoodMessage()); // mood
            values.put(KEY_BLOCK_STATUS, user.getBlockStatus()); // block status
            values.put(KEY_SETTING_TYPING, user.getSettingTyping()); // typing
            values.put(KEY_SETTING_LAST_ONLINE, user.getSettingLastOnline()); // last online
            values.put(KEY_SETTING_SEEN, user.getSettingSeen()); // seen
            values.put(KEY_IS_REGISTERED, user.getIsRegistered()); // isRegistered
            // Updating Row
            String where = KEY_MSISDN + "=?";
            String whereArgs[] = {user.getMsisdn()};
            db.update(TABLE_USER, values, where, whereArgs);
            Log.d(TAG, "User updated  " + user.getMsisdn()); //log
        } catch (Exception ex) {
            Log.e(TAG, "updateUser: " + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    /**
     * Sets the contact name and marks the user as a contact. A msisdn with no row is not inserted,
     * unlike in addMultipleUsers.
     */
    public void updateUserName(String msisdn, String username) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Log.e(TAG, "updateUserName: " + msisdn + " ; " + username);
            ContentValues values = new ContentValues();
            values.put(KEY_NAME, username); // name
            values.put(KEY_IS_MY_CONTACT, 1); // is my contact

            // Updating Row
            String where = KEY_MSISDN + "=?";
            String whereArgs[] = {msisdn};
            db.update(TABLE_USER, values, where, whereArgs);
            Log.d(TAG, "Username updated  " + msisdn); //log
        } catch (Exception ex) {
            Log.e(TAG, "updateUserName: " + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();

        }

    }

    // Group db operations

    /**
     * Updating group details in database
     */
    public void updateGroup(Group group) {
        // Updates only mute, name, status, my-status and avatar, keyed by group id. group_type,
        // closed and added_by stay as stored. Exceptions are not caught here, so a failing update
        // propagates to the caller.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Log.e(TAG, "updateGroup: " + group.toString());
        ContentValues values = new ContentValues();
        values.put(KEY_GROUP_MUTE, group.getMute()); // group mute
        values.put(KEY_GROUP_NAME, group.getName()); // group name
        values.put(KEY_GROUP_STATUS, group.getGroupStatus()); // group status
        values.put(KEY_GROUP_MY_STATUS, group.getGroupMyStatus()); // group my status
        values.put(KEY_GROUP_AVATAR, group.getAvatar()); // group avatar

        // Updating Row
        String where = KEY_GROUP_ID + "=?";
        String whereArgs[] = {group.getId()};
        db.update(TABLE_GROUP, values, where, whereArgs);


        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Changes just the group_status column, so the other group fields keep their values. An
     * unknown group id updates no row.
     */
    public void updateGroupStatus(String groupId, int groupStatus) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_GROUP_STATUS, groupStatus); // group status
        // Updating Row
        String where = KEY_GROUP_ID + "=?";
        String whereArgs[] = {groupId};
        db.update(TABLE_GROUP, values, where, whereArgs);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Always returns a Group object. When no row matches, or the query throws, its fields remain
     * at the values of a freshly built Group, so callers must check the id rather than test for
     * null.
     */
    public Group getGroup(String id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Group group = new Group();
        try {
            String selectQuery = "SELECT * FROM " + TABLE_GROUP + " WHERE group_id" + " = ?";
            Cursor c = db.rawQuery(selectQuery, new String[]{id});
            if (c.moveToFirst()) {
                group.setId(c.getString(c.getColumnIndex(KEY_GROUP_ID)));
                group.setName(c.getString(c.getColumnIndex(KEY_GROUP_NAME)));
                group.setAvatar(c.getString(c.getColumnIndex(KEY_GROUP_AVATAR)));
                group.setGroupStatus(c.getInt(c.getColumnIndex(KEY_GROUP_STATUS)));
                group.setGroupMyStatus(c.getInt(c.getColumnIndex(KEY_GROUP_MY_STATUS)));
                group.setMute(c.getInt(c.getColumnIndex(KEY_GROUP_MUTE)));
            }
            c.close();
        } catch (Exception ex) {
            Log.e(TAG, "getGroup: " + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }


        // return group
        return group;
    }

    /**
     * Keeps groups whose player_status is not -1. A row with NULL player_status is also excluded,
     * because comparing NULL with -1 is not true in SQL.
     */
    public ArrayList<Group> getMyGroups() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<Group> groups = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_GROUP + " WHERE player_status != -1";
        Cursor c = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Group group = new Group();
                group.setId(c.getString(c.getColumnIndex(KEY_GROUP_ID)));
                group.setName(c.getString(c.getColumnIndex(KEY_GROUP_NAME)));
                group.setAvatar(c.getString(c.getColumnIndex(KEY_GROUP_AVATAR)));
                group.setGroupStatus(c.getInt(c.getColumnIndex(KEY_GROUP_STATUS)));
                group.setGroupMyStatus(c.getInt(c.getColumnIndex(KEY_GROUP_MY_STATUS)));
                group.setMute(c.getInt(c.getColumnIndex(KEY_GROUP_MUTE)));
                groups.add(group);

            } while (c.moveToNext());
        }
        Log.e(TAG, "getMyGroups: " + groups.toString());
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        // return groups
        return groups;
    }

    /**
     * Get the groups the given user is an active member of
     */
    public ArrayList<Group> getCommonGroupsWithUser(String userMsisdn) {
        // Returns the user's groups where the signed-in user's player_status is not -1 and
        // group_member holds a row for the given msisdn whose status is not -1. EXISTS makes each
        // group appear once, even if the membership row is duplicated.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<Group> groups = new ArrayList<>();
        String selectQuery = "SELECT g.* FROM " + TABLE_GROUP + " g " +
                " WHERE player_status != -1 and exists( select * from group_member where group_id = g.group_id AND msisdn=? AND status!=-1 )";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(userMsisdn)});
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Group group = new Group();
                group.setId(c.getString(c.getColumnIndex(KEY_GROUP_ID)));
                group.setName(c.getString(c.getColumnIndex(KEY_GROUP_NAME)));
                group.setAvatar(c.getString(c.getColumnIndex(KEY_GROUP_AVATAR)));
                group.setGroupStatus(c.getInt(c.getColumnIndex(KEY_GROUP_STATUS)));
                group.setGroupMyStatus(c.getInt(c.getColumnIndex(KEY_GROUP_MY_STATUS)));
                group.setMute(c.getInt(c.getColumnIndex(KEY_GROUP_MUTE)));
                groups.add(group);

            } while (c.moveToNext());
        }
        Log.e(TAG, "getMyGroups: " + groups.toString());
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        // return groups
        return groups;
    }

    /**
     * Get active group members from sqlite
     */
    public List<GroupMember> getGroupMembers(String group_id) {
        // Inner-joins group_member to user, so a member without a user row is left out. The
        // unqualified status refers to g.status because user has no status column. Rows set to -1
        // by setAllGroupMembersStatusToRemoved are excluded.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        List<GroupMember> group_members = new ArrayList<>();
        String sql = "SELECT u.id, u.msisdn, u.name, u.defined_name, u.avatar, g.status from group_member g, user u WHERE u.msisdn = g.msisdn AND g.group_id = ? AND status != -1";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(group_id)});

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                GroupMember member = new GroupMember();
                User user = new User();
                user.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                user.setMsisdn(c.getString(c.getColumnIndex(KEY_MSISDN)));
                user.setName(c.getString(c.getColumnIndex(KEY_NAME)));
                user.setDefinedName(c.getString(c.getColumnIndex(KEY_DEFINED_NAME)));
                user.setAvatar(c.getString(c.getColumnIndex(KEY_AVATAR)));
                member.setUser(user);
                member.setStatus(c.getInt(c.getColumnIndex(KEY_GROUP_MEMBER_STATUS)));

                //set in list
                group_members.add(member);
            } while (c.moveToNext());
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        Log.d(TAG, "getGroupMembers: group members count : " + group_members.size());

        // return members
        return group_members;
    }

    /**
     * Get the number of active group members from sqlite
     */
    public int getGroupMembersCount(String group_id) {
        // Uses the same join and filter as getGroupMembers, so the count equals that list's size
        // for the same data. count(1) always yields one row, which is 0 for an unknown group.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int result = 0;
        List<GroupMember> group_members = new ArrayList<>();
        String sql = "SELECT count(1) as say from group_member g, user u WHERE u.msisdn = g.msisdn AND g.group_id = ? AND status != -1";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(group_id)});
        if (c.moveToFirst()) {
            result = c.getInt(c.getColumnIndex("say"));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        Log.d(TAG, "getGroupMembersCount: group members count : " + result);
        // return count
        return result;
    }

    /**
     * Get all group members, including removed ones, from sqlite
     */
    public List<GroupMember> getAllGroupMembers(String group_id) {
        // Same join as getGroupMembers, without the status filter, so rows set to -1 are included.
        // Members without a user row are still left out by the inner join.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        List<GroupMember> group_members = new ArrayList<GroupMember>();
        String selectQuery = "SELECT u.id, u.msisdn, u.name, u.defined_name, u.avatar, g.status from group_member g, user u WHERE u.msisdn = g.msisdn AND g.group_id = ?";

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(group_id)});
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                GroupMember member = new GroupMember();
                User user = new User();
                user.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                user.setMsisdn(c.getString(c.getColumnIndex(KEY_MSISDN)));
                user.setName(c.getString(c.getColumnIndex(KEY_NAME)));
                user.setDefinedName(c.getString(c.getColumnIndex(KEY_DEFINED_NAME)));
                user.setAvatar(c.getString(c.getColumnIndex(KEY_AVATAR)));
                member.setUser(user);
                member.setStatus(c.getInt(c.getColumnIndex(KEY_GROUP_MEMBER_STATUS)));

                //set in list
                group_members.add(member);
            } while (c.moveToNext());
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        Log.d(TAG, "getGroupMembers: group members count : " + group_members.size());
        // return members
        return group_members;
    }

    // Message queries

    /**
     * Replace a message id, set the server's time and reset its status
     */
    public void updateMessageID(String old_id, String new_id, String message_time) {
        // Rewrites the primary key of one message from old_id to new_id, stores the given time and
        // sets status back to '[0]'. If new_id already belongs to another message, the UPDATE
        // breaks the primary key and the SQLite exception propagates to the caller. An unknown
        // old_id changes nothing.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql =
                "UPDATE message SET " +
                        "message_id" + " = ?" + ", " +
                        "message_time" + " = ?" + ", " +
                        "status" + " = '[0]' " +
                        "WHERE " +
                        "message_id" + " = ?";
        db.execSQL(sql, new Object[]{new_id, message_time, old_id});
        DatabaseManager.getInstance().closeDatabase();
        Log.d(TAG, "updateMessageID: sql = " + sql);
    }

    /**
     * update message status
     */
    public void updateMessageStatus(String message_id, String status) {
        // Writes the status text exactly as given. The readers in this class compare it with
        // '[0]', '[1]' and '[-1]', so callers must pass the same bracketed format.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = "UPDATE message SET " + "status" + " = ? WHERE " + "message_id" + " = ?";
        db.execSQL(sql, new Object[]{status, message_id});
        DatabaseManager.getInstance().closeDatabase();
        Log.d(TAG, "updateMessageStatus: sql = " + sql);
    }

    /**
     * Get user info from sqlite
     */
    public User getUser(String msisdn) {
        // Always returns a User. If no row matches, or the query throws, the object keeps its
        // freshly built values, so a missing user shows up only through empty fields.
        // is_registered is not read into the returned object, while is_my_contact is.
        Log.d(TAG, "getUser: msisdn is " + msisdn);
        String selectQuery;
        User user = new User();
        try {

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            selectQuery = "SELECT * from " + TABLE_USER + " where msisdn = ?";
            Cursor c = db.rawQuery(selectQuery, new String[]{msisdn});
            if (c.moveToFirst()) {
                user.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                user.setMsisdn(c.getString(c.getColumnIndex(KEY_MSISDN)));
                user.setName(c.getString(c.getColumnIndex(KEY_NAME)));
                user.setDefinedName(c.getString(c.getColumnIndex(KEY_DEFINED_NAME)));
                user.setAvatar(c.getString(c.getColumnIndex(KEY_AVATAR)));
                user.setChatStatus(c.getInt(c.getColumnIndex(KEY_CHAT_STATUS)));
                user.setMoodMessage(c.getString(c.getColumnIndex(KEY_MOOD_MESSAGE)));
                user.setBlockStatus(c.getInt(c.getColumnIndex(KEY_BLOCK_STATUS)));
                user.setSettingTyping(c.getInt(c.getColumnIndex(KEY_SETTING_TYPING)));
                user.setSettingLastOnline(c.getInt(c.getColumnIndex(KEY_SETTING_LAST_ONLINE)));
                user.setSettingSeen(c.getInt(c.getColumnIndex(KEY_SETTING_SEEN)));
                user.setIsMyContact(c.getInt(c.getColumnIndex(KEY_IS_MY_CONTACT)));

            }
            c.close();
            Log.d(TAG, "getUser: returning user is : " + user);

        } catch (Exception e) {
            Log.e(TAG, "getUser: THREAD THREAD");
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        // return user
        return user;
    }

    /**
     * Get user list from sqlite
     */
    public ArrayList<User> getUserList() {
        // Lists contacts with a name, with registered users first (is_registered DESC) and then
        // alphabetical by name text. A user row with NULL name, such as one created only by an
        // earlier update path, never appears.
        ArrayList<User> users = new ArrayList<>();
        String selectQuery;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            selectQuery = "SELECT * from " + TABLE_USER + " WHERE name IS NOT NULL AND is_my_contact = 1 ORDER BY is_registered DESC , name";
            Cursor c = db.rawQuery(selectQuery, null);
            // looping through all rows and adding to list
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                User user = new User();
                user.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                user.setMsisdn(c.getString(c.getColumnIndex(KEY_MSISDN)));
                user.setName(c.getString(c.getColumnIndex(KEY_NAME)));
                user.setDefinedName(c.getString(c.getColumnIndex(KEY_DEFINED_NAME)));
                user.setAvatar(c.getString(c.getColumnIndex(KEY_AVATAR)));
                user.setChatStatus(c.getInt(c.getColumnIndex(KEY_CHAT_STATUS)));
                user.setMoodMessage(c.getString(c.getColumnIndex(KEY_MOOD_MESSAGE)));
                user.setBlockStatus(c.getInt(c.getColumnIndex(KEY_BLOCK_STATUS)));
                user.setSettingTyping(c.getInt(c.getColumnIndex(KEY_SETTING_TYPING)));
                user.setSettingLastOnline(c.getInt(c.getColumnIndex(KEY_SETTING_LAST_ONLINE)));
                user.setSettingSeen(c.getInt(c.getColumnIndex(KEY_SETTING_SEEN)));
                users.add(user);
                Log.e(TAG, "getUserList: " + user);
                c.moveToNext();
            }
            c.close();
        } catch (Exception ex) {
            Log.e(TAG, "getUserList: " + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        // return users
        return users;
    }

    /**
     * Returns named, registered contacts with id other than -1 who are not active members of the
     * group. Someone whose membership row was set to -1 by setAllGroupMembersStatusToRemoved
     * appears here again as a candidate.
     */
    public ArrayList<User> getUserListNotInGroup(String group_id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<User> users = new ArrayList<>();
        String selectQuery = "SELECT * from " + TABLE_USER + " WHERE id!=-1 AND name IS NOT NULL AND is_registered =1 AND is_my_contact =1 AND msisdn NOT IN ( SELECT msisdn FROM group_member WHERE group_id = ?  AND status!=-1 )  ORDER BY name";

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(group_id)});
        // looping through all rows and adding to list
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            User user = new User();
            user.setId(c.getInt(c.getColumnIndex(KEY_ID)));
            user.setMsisdn(c.getString(c.getColumnIndex(KEY_MSISDN)));
            user.setName(c.getString(c.getColumnIndex(KEY_NAME)));
            user.setDefinedName(c.getString(c.getColumnIndex(KEY_DEFINED_NAME)));
            user.setAvatar(c.getString(c.getColumnIndex(KEY_AVATAR)));
            user.setChatStatus(c.getInt(c.getColumnIndex(KEY_CHAT_STATUS)));
            user.setMoodMessage(c.getString(c.getColumnIndex(KEY_MOOD_MESSAGE)));
            user.setBlockStatus(c.getInt(c.getColumnIndex(KEY_BLOCK_STATUS)));
            user.setSettingTyping(c.getInt(c.getColumnIndex(KEY_SETTING_TYPING)));
            user.setSettingLastOnline(c.getInt(c.getColumnIndex(KEY_SETTING_LAST_ONLINE)));
            user.setSettingSeen(c.getInt(c.getColumnIndex(KEY_SETTING_SEEN)));
            users.add(user);
            c.moveToNext();
        }
        c.close();

        DatabaseManager.getInstance().closeDatabase();
        // return users
        return users;
    }

    /**
     * Get registered user list from sqlite
     */
    public ArrayList<User> getRegisteredUserList() {

        // Same filters as getUserList plus is_registered = 1 and id != -1. Because every returned
        // row is registered, the result is effectively sorted by name alone.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<User> users = new ArrayList<>();
        String selectQuery;
        selectQuery = "SELECT * from " + TABLE_USER + " WHERE id!=-1 AND  name IS NOT NULL AND is_registered =1 AND is_my_contact = 1 ORDER BY is_registered DESC , name";
        try {
            Cursor c = db.rawQuery(selectQuery, null);
            // looping through all rows and adding to list
            c.moveToFirst();

            for (int i = 0; i < c.getCount(); i++) {
                Log.e(TAG, "NAME: " + c.getString(c.getColumnIndex("name")) + "KEY ID : " + c.getInt(c.getColumnIndex("id")) + " REGISTERED: " + c.getString(c.getColumnIndex("is_registered")));
                User user = new User();
                user.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                user.setMsisdn(c.getString(c.getColumnIndex(KEY_MSISDN)));
                user.setName(c.getString(c.getColumnIndex(KEY_NAME)));
                user.setDefinedName(c.getString(c.getColumnIndex(KEY_DEFINED_NAME)));
                user.setAvatar(c.getString(c.getColumnIndex(KEY_AVATAR)));
                user.setChatStatus(c.getInt(c.getColumnIndex(KEY_CHAT_STATUS)));
                user.setMoodMessage(c.getString(c.getColumnIndex(KEY_MOOD_MESSAGE)));
                user.setBlockStatus(c.getInt(c.getColumnIndex(KEY_BLOCK_STATUS)));
                user.setSettingTyping(c.getInt(c.getColumnIndex(KEY_SETTING_TYPING)));
                user.setSettingLastOnline(c.getInt(c.getColumnIndex(KEY_SETTING_LAST_ONLINE)));
                user.setSettingSeen(c.getInt(c.getColumnIndex(KEY_SETTING_SEEN)));
                users.add(user);
                c.moveToNext();
            }
            c.close();
        } catch (Exception ex) {
            Log.e(TAG, "getRegisteredUserList: " + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        // return users
        return users;
    }

    /**
     * Get the id of the latest non-failed message of a conversation
     */
    public String getLastMessageID(String conv_id) {
        // Returns the message id with the greatest message_time text in the conversation, skipping
        // status '[-1]'. It returns null when the conversation has no such message or the query
        // throws.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String lastMessageId = null;
        try {


            String sql =
                    "SELECT " + KEY_MESSAGE_ID + " from " + TABLE_MESSAGE + " where " + KEY_CONV_ID + " = ?" + " AND " + KEY_MESSAGE_STATUS + " !='[-1]' " + " ORDER BY " + KEY_MESSAGE_TIME + " DESC LIMIT 1";
            Cursor c = db.rawQuery(sql, new String[]{conv_id});

            if (c.moveToFirst()) {

                lastMessageId = c.getString(0);

            }
            c.close();
        } catch (Exception ex) {
            Log.e(TAG, "getLastMessageID: ERROR : " + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return lastMessageId;
    }

    /**
     * Storing message in database
     */
    public void addMessage(Message message) {
        // Writes every message column, and CONFLICT_REPLACE on message_id overwrites an existing
        // message completely, including its deleted and status flags.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_MESSAGE_ID, message.getId()); // message id
            values.put(KEY_CONV_ID, message.getConv_id()); // conv id
            values.put(KEY_MESSAGE_FROM, message.getFrom()); // from
            values.put(KEY_MESSAGE_TO, message.getTo()); // to
            values.put(KEY_MESSAGE_TYPE, message.getMessage_type()); // m type
            values.put(KEY_MESSAGE_STATUS, message.getStatus()); // status
            values.put(KEY_MESSAGE_TEXT, message.getText()); // message text
            values.put(KEY_MESSAGE_TIME, message.getTime()); // time
            values.put(KEY_MESSAGE_DELETE, message.getDeleted()); // deleted
            values.put(KEY_MESSAGE_TARGET, message.getTarget()); // target
            values.put(KEY_MESSAGE_REPLY, message.getReply());
            // Inserting Row
            long i = db.insertWithOnConflict(TABLE_MESSAGE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d(TAG, "New message inserted into sqlite: " + i); //log

        } catch (Exception ex) {
            Log.e(TAG, "addMessage: " + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Storing bulk messages in database
     */
    public void addMessages(List<Message> messages) {
        // Inserts in one transaction with CONFLICT_IGNORE, so a message id already stored keeps
        // its local row, unlike in addMessage. The ArbitaryEvent(2) post sits in the finally
        // block, so subscribers are notified even when the batch failed and was rolled back.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            db.beginTransaction();
            for (Message message : messages) {

                ContentValues values = new ContentValues();
                values.put(KEY_MESSAGE_ID, message.getId()); // message id
                values.put(KEY_CONV_ID, message.getConv_id()); // conv id
                values.put(KEY_MESSAGE_FROM, message.getFrom()); // from
                values.put(KEY_MESSAGE_TO, message.getTo()); // to
                values.put(KEY_MESSAGE_TYPE, message.getMessage_type()); // m type
                values.put(KEY_MESSAGE_STATUS, message.getStatus()); // status
                values.put(KEY_MESSAGE_TEXT, message.getText()); // message text
                values.put(KEY_MESSAGE_TIME, message.getTime()); // time
                values.put(KEY_MESSAGE_DELETE, message.getDeleted()); // deleted
                values.put(KEY_MESSAGE_TARGET, message.getTarget()); // target
                values.put(KEY_MESSAGE_REPLY, message.getReply());

                // Inserting Row
                db.insertWithOnConflict(TABLE_MESSAGE, null, values, SQLiteDatabase.CONFLICT_IGNORE);

            }
            db.setTransactionSuccessful();
            db.endTransaction();
            Log.e(TAG, "addMessages: INSERTED");
        } catch (Exception ex) {
            Log.e(TAG, "addMessages: " + ex);
        } finally {
            // A failed row ends (and rolls back) the transaction here, so the database is not left locked.
            if (db.inTransaction()) {
                db.endTransaction();
            }

            DatabaseManager.getInstance().closeDatabase();
            EventBus.getDefault().post(new ArbitaryEvent(2));
        }
    }

    /**
     * Soft delete: rows stay in the table with deleted '1', so the direct-message readers that
     * require deleted '0' stop returning them, while checkMessage still finds them. The msisdn is
     * matched as either sender or recipient.
     */
    public void deleteMessagesWithUser(String msisdn) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = "UPDATE " + "message" + " SET " + "deleted" + " = " + "'1'" + " WHERE ( " + "message_from" + " = ?" + " OR " + "message_to" + " = ? ) AND " + "target" + " = " + "'direct'";
        db.execSQL(sql, new Object[]{msisdn, msisdn});
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Soft-deletes every group message addressed to the group; the same statement as
     * deleteGroupMessagesTemporarily.
     */
    public void deleteMessagesWithGroup(String group_id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = "UPDATE " + "message" + " SET " + "deleted" + " = " + "'1'" + " WHERE " + "message_to" + " = ?" + " AND " + "target" + " = " + "'group'";
        db.execSQL(sql, new Object[]{group_id});
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Writes the integer 1, which the TEXT column stores as the text '1', so the effect equals
     * deleteMessagesWithGroup.
     */
    public void deleteGroupMessagesTemporarily(String group_id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = "UPDATE " + "message" + " SET " + "deleted" + " = 1 WHERE " + "message_to" + " = ?" + " AND " + "target" + " = " + "'group'";
        db.execSQL(sql, new Object[]{group_id});
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Same statement as deleteMessagesWithUser.
     */
    public void deleteDirectMessagesTemporarily(String msisdn) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = "UPDATE " + "message" + " SET " + "deleted" + " = " + "'1'" + " WHERE ( " + "message_from" + " = ?" + " OR " + "message_to" + " = ? ) AND " + "target" + " = " + "'direct'";
        db.execSQL(sql, new Object[]{msisdn, msisdn});
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Turns one message into a visible placeholder: deleted '0', status '[1]', m_type -1, fixed
     * text, and the current date as its time. Its new time makes it the latest direct message in
     * getChatList's subquery, so the chat stays listed with this text after the rest were
     * soft-deleted. The date is concatenated into the SQL as a quoted literal, while the id is
     * bound.
     */
    public void updateMessageToHistoryCleared(String message_id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        DateUtils dateUtils = new DateUtils();
        Log.e(TAG, "updateMessageToHistoryCleared: " + dateUtils.getCurrentDate());
        String sql =
                "UPDATE " + "message" + " SET " +
                        "deleted" + " = " + "'0'" + ", " +
                        "message_time" + " = " + "'" + dateUtils.getCurrentDate() + "'" + ", " +
                        "status" + " = " + "'[1]'" + ", " +
                        "m_type" + " = " + -1 + ", " +
                        "message" + " = " + "' Chat has been cleared '" +
                        " WHERE " + "message_id" + " = ?";
        Log.e(TAG, "updateMessageToHistoryCleared: " + sql);
        db.execSQL(sql, new Object[]{message_id});
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Get the visible messages of a group from sqlite
     */
    public ArrayList<Message> getGroupMessages(String group_id) {
        // Returns non-deleted group messages addressed to the group, oldest first by message_time
        // text. target is not selected, so the returned messages do not carry it.
        ArrayList<Message> messageList = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = "SELECT " +
                KEY_MESSAGE_ID + ", " +
                KEY_CONV_ID + ", " +
                KEY_MESSAGE_TYPE + ", " +
                KEY_MESSAGE_FROM + ", " +
                KEY_MESSAGE_TO + ", " +
                KEY_MESSAGE_DELETE + ", " +
                KEY_MESSAGE_TEXT + ", " +
                KEY_MESSAGE_STATUS + ", " +
                KEY_MESSAGE_TIME + ", " +
                KEY_MESSAGE_REPLY +

                " FROM " + TABLE_MESSAGE + " WHERE " +
                KEY_MESSAGE_TO + " = ?" + " AND " + KEY_MESSAGE_DELETE + " = '0' AND " + KEY_MESSAGE_TARGET + "='group' ORDER BY " + KEY_MESSAGE_TIME;
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(group_id)});
        c.moveToFirst();

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Message message = new Message();
                message.setId(c.getString(c.getColumnIndex(KEY_MESSAGE_ID)));
                message.setConv_id(c.getString(c.getColumnIndex(KEY_CONV_ID)));
                message.setMessage_type(c.getInt(c.getColumnIndex(KEY_MESSAGE_TYPE)));
                message.setFrom(c.getString(c.getColumnIndex(KEY_MESSAGE_FROM)));
                message.setTo(c.getString(c.getColumnIndex(KEY_MESSAGE_TO)));
                message.setDeleted(c.getString(c.getColumnIndex(KEY_MESSAGE_DELETE)));
                message.setText(c.getString(c.getColumnIndex(KEY_MESSAGE_TEXT)));
                message.setStatus(c.getString(c.getColumnIndex(KEY_MESSAGE_STATUS)));
                message.setTime(c.getString(c.getColumnIndex(KEY_MESSAGE_TIME)));
                message.setReply(c.getString(c.getColumnIndex(KEY_MESSAGE_REPLY)));
                //set in list
                messageList.add(message);
            } while (c.moveToNext());
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        // return messages
        return messageList;
    }

    //Get Single Message from db
    public Message getMessage(String message_id) {
        // Reads columns by position, so the indexes 0 to 10 below must follow the SELECT list
        // order. An unknown id returns a Message with its freshly built values.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = "SELECT " +
                KEY_MESSAGE_ID + ", " +
                KEY_CONV_ID + ", " +
                KEY_MESSAGE_TYPE + ", " +
                KEY_MESSAGE_FROM + ", " +
                KEY_MESSAGE_TO + ", " +
                KEY_MESSAGE_DELETE + ", " +
                KEY_MESSAGE_TEXT + ", " +
                KEY_MESSAGE_STATUS + ", " +
                KEY_MESSAGE_TIME + ", " +
                KEY_MESSAGE_REPLY + ", " +
                KEY_MESSAGE_TARGET +
                " FROM " + TABLE_MESSAGE + " WHERE " +
                KEY_MESSAGE_ID + " = ?";
        Message message = new Message();
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(message_id)});
        c.moveToFirst();

        if (c.moveToFirst()) {
            message.setId(c.getString(0));
            message.setConv_id(c.getString(1));
            message.setMessage_type(c.getInt(2));
            message.setFrom(c.getString(3));
            message.setTo(c.getString(4));
            message.setDeleted(c.getString(5));
            message.setText(c.getString(6));
            message.setStatus(c.getString(7));
            message.setTime(c.getString(8));
            message.setReply(c.getString(9));
            message.setTarget(c.getString(10));


        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        // return message
        return message;
    }

    /**
     * Get the visible direct messages with a user from sqlite
     */
    public ArrayList<Message> getMessagesWithUser(String msisdn) {
        // Returns non-deleted direct messages where the msisdn is sender or recipient, oldest
        // first. Columns are read by position, matching the SELECT order. On an exception, the
        // messages read so far are returned.
        ArrayList<Message> messageList = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            String sql = "SELECT " +
                    KEY_MESSAGE_ID + ", " +
                    KEY_CONV_ID + ", " +
                    KEY_MESSAGE_TYPE + ", " +
                    KEY_MESSAGE_FROM + ", " +
                    KEY_MESSAGE_TO + ", " +
                    KEY_MESSAGE_DELETE + ", " +
                    KEY_MESSAGE_TEXT + ", " +
                    KEY_MESSAGE_STATUS + ", " +
                    KEY_MESSAGE_TIME + ", " +
                    KEY_MESSAGE_REPLY + ", " +
                    KEY_MESSAGE_TARGET +
                    " FROM " + TABLE_MESSAGE + " WHERE " +
                    "(" + KEY_MESSAGE_FROM + " = ?" + " OR " + KEY_MESSAGE_TO + " = ?) AND " + KEY_MESSAGE_DELETE + " = '0' AND " + KEY_MESSAGE_TARGET + "='direct' ORDER BY " + KEY_MESSAGE_TIME;
            Log.e(TAG, "getMessagesWithUser: " + sql);
            Cursor c = db.rawQuery(sql, new String[]{msisdn, msisdn});
            c.moveToFirst();
            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    Message message = new Message();
                    message.setId(c.getString(0));
                    message.setConv_id(c.getString(1));
                    message.setMessage_type(c.getInt(2));
                    message.setFrom(c.getString(3));
                    message.setTo(c.getString(4));
                    message.setDeleted(c.getString(5));
                    message.setText(c.getString(6));
                    message.setStatus(c.getString(7));
                    message.setTime(c.getString(8));
                    message.setReply(c.getString(9));
                    message.setTarget(c.getString(10));


                    //set in list
                    messageList.add(message);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception ex) {
            Log.e(TAG, "getMessagesWithUser: " + ex + " DB HAS BEEN CLOSED");
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        // return messages
        return messageList;
    }

    /**
     * Get the media messages of a direct conversation from sqlite
     */
    public ArrayList<Message> getMediaMessagesByConversationId(String convId) {
        // Direct messages of one conversation with m_type 1 or 4 that are not deleted, newest
        // first. This is the reverse of the group variant, which returns oldest first.
        ArrayList<Message> messageList = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            String sql = "SELECT " +
                    KEY_MESSAGE_ID + ", " +
                    KEY_CONV_ID + ", " +
                    KEY_MESSAGE_TYPE + ", " +
                    KEY_MESSAGE_FROM + ", " +
                    KEY_MESSAGE_TO + ", " +
                    KEY_MESSAGE_DELETE + ", " +
                    KEY_MESSAGE_TEXT + ", " +
                    KEY_MESSAGE_STATUS + ", " +
                    KEY_MESSAGE_TIME + ", " +
                    KEY_MESSAGE_REPLY + ", " +

                    KEY_MESSAGE_TARGET +
                    " FROM " + TABLE_MESSAGE + " WHERE " +
                    KEY_CONV_ID + " = ?" + " AND " + KEY_MESSAGE_DELETE + " = '0' AND " + KEY_MESSAGE_TARGET + "='direct' AND ( " + KEY_MESSAGE_TYPE + " = 1" + " OR " + KEY_MESSAGE_TYPE + " = 4" + "  ) ORDER BY " + KEY_MESSAGE_TIME + " desc";
            Log.e(TAG, "getMediaMessagesByConversationId: " + sql);
            Cursor c = db.rawQuery(sql, new String[]{convId});
            c.moveToFirst();
            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    Message message = new Message();
                    message.setId(c.getString(0));

                    message.setConv_id(c.getString(1));
                    message.setMessage_type(c.getInt(2));
                    message.setFrom(c.getString(3));
                    message.setTo(c.getString(4));
                    message.setDeleted(c.getString(5));
                    message.setText(c.getString(6));
                    message.setStatus(c.getString(7));
                    message.setTime(c.getString(8));
                    message.setReply(c.getString(9));
                    message.setTarget(c.getString(10));


                    //set in list
                    messageList.add(message);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception ex) {
            Log.e(TAG, "getMediaMessagesByConversationId: " + ex + " DB HAS BEEN CLOSED");
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        // return messages
        return messageList;
    }

    /**
     * Count the media messages of a direct conversation
     */
    public int getMediaMessagesCountByConversationId(String convId) {
        // Counts the same rows that getMediaMessagesByConversationId returns. The aggregate always
        // gives one row, so an unknown conversation yields 0.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int result = 0;
        try {
            String sql = "SELECT " +
                    "count(message_id)" + " as counter " +
                    " FROM " + TABLE_MESSAGE + " WHERE " +
                    KEY_CONV_ID + " = ?" + " AND " + KEY_MESSAGE_DELETE + " = '0' AND " + KEY_MESSAGE_TARGET + "='direct' AND ( " + KEY_MESSAGE_TYPE + " = 1" + " OR " + KEY_MESSAGE_TYPE + " = 4" + "  ) ORDER BY " + KEY_MESSAGE_TIME + " desc";
            Log.e(TAG, "getMediaMessagesCountByConversationId: " + sql);
            Cursor c = db.rawQuery(sql, new String[]{convId});
            c.moveToFirst();
            if (c.moveToFirst()) {
                result = c.getInt(c.getColumnIndex("counter"));
            }
            c.close();
        } catch (Exception ex) {
            Log.e(TAG, "getMediaMessagesCountByConversationId: " + ex + " DB HAS BEEN CLOSED");
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return result;
    }


    /**
     * Count the media messages of a group conversation
     */
    public int getMediaMessagesCountByConversationIdForGroup(String convId) {
        // Counts the same rows that getMediaMessagesByConversationIdForGroup returns, filtered by
        // conv_id rather than message_to.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int result = 0;
        try {

            String sql = "SELECT " +
                    "count(message_id)" + " as counter " +
                    " FROM " + TABLE_MESSAGE + " WHERE " +
                    KEY_CONV_ID + " = ?" + " AND " + KEY_MESSAGE_DELETE + " = '0' AND " + KEY_MESSAGE_TARGET + "='group' AND ( " + KEY_MESSAGE_TYPE + " = 1" + " OR " + KEY_MESSAGE_TYPE + " = 4" + "  ) ORDER BY " + KEY_MESSAGE_TIME + " desc";
            Log.e(TAG, "getMediaMessagesCountByConversationIdForGroup: " + sql);
            Cursor c = db.rawQuery(sql, new String[]{convId});
            c.moveToFirst();
            if (c.moveToFirst()) {
                result = c.getInt(c.getColumnIndex("counter"));
            }
            c.close();
        } catch (Exception ex) {
            Log.e(TAG, "getMediaMessagesCountByConversationIdForGroup: " + ex + " DB HAS BEEN CLOSED");
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return result;
    }

    /**
     * Group counterpart of getMediaMessagesByConversationId, ordered oldest first and reading
     * columns by name rather than position.
     */
    public ArrayList<Message> getMediaMessagesByConversationIdForGroup(String convId) {
        ArrayList<Message> messageList = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

            String sql = "SELECT " +
                    KEY_MESSAGE_ID + ", " +
                    KEY_CONV_ID + ", " +
                    KEY_MESSAGE_TYPE + ", " +
                    KEY_MESSAGE_FROM + ", " +
                    KEY_MESSAGE_TO + ", " +
                    KEY_MESSAGE_DELETE + ", " +
                    KEY_MESSAGE_TEXT + ", " +
                    KEY_MESSAGE_STATUS + ", " +
                    KEY_MESSAGE_TIME + ", " +
                    KEY_MESSAGE_REPLY + ", " +
                    KEY_MESSAGE_TARGET +
                    " FROM " + TABLE_MESSAGE + " WHERE " +
                    KEY_CONV_ID + " = ?" + " AND " + KEY_MESSAGE_DELETE + " = '0' AND " + KEY_MESSAGE_TARGET + "='group' AND ( " + KEY_MESSAGE_TYPE + " = 1" + " OR " + KEY_MESSAGE_TYPE + " = 4" + "  ) ORDER BY " + KEY_MESSAGE_TIME;
            Log.e(TAG, "getMediaMessagesByConversationId: " + sql);
            Cursor c = db.rawQuery(sql, new String[]{convId});
            c.moveToFirst();
            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    Message message = new Message();
                    message.setId(c.getString(c.getColumnIndex(KEY_MESSAGE_ID)));
                    message.setConv_id(c.getString(c.getColumnIndex(KEY_CONV_ID)));
                    message.setMessage_type(c.getInt(c.getColumnIndex(KEY_MESSAGE_TYPE)));
                    message.setFrom(c.getString(c.getColumnIndex(KEY_MESSAGE_FROM)));
                    message.setTo(c.getString(c.getColumnIndex(KEY_MESSAGE_TO)));
                    message.setDeleted(c.getString(c.getColumnIndex(KEY_MESSAGE_DELETE)));
                    message.setText(c.getString(c.getColumnIndex(KEY_MESSAGE_TEXT)));
                    message.setStatus(c.getString(c.getColumnIndex(KEY_MESSAGE_STATUS)));
                    message.setTime(c.getString(c.getColumnIndex(KEY_MESSAGE_TIME)));
                    message.setReply(c.getString(c.getColumnIndex(KEY_MESSAGE_REPLY)));
                    message.setTarget(c.getString(c.getColumnIndex(KEY_MESSAGE_TARGET)));


                    //set in list
                    messageList.add(message);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception ex) {
            Log.e(TAG, "getMediaMessagesByConversationId: " + ex + " DB HAS BEEN CLOSED");
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        // return messages
        return messageList;
    }

    /**
     * Get the chat list (last message per user and per group) from sqlite
     */
    public ArrayList<Chat> getChatList(String myMsisdn) {
        // Chat list rows with an unread count. For a contact, the count covers messages from that
        // contact with status '[0]' and deleted '0'. For a group, it covers messages to the group
        // with status '[0]' and deleted '0' that were not sent by myMsisdn. The final order
        // compares message_time as text, newest first, so it is chronological only when stored
        // times sort lexically in time order.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<Chat> chats = new ArrayList<Chat>();
        Log.d(TAG, "getChatList: loading Chatlist from db");

        // Direct half: for each user other than myMsisdn, the subquery picks that user's latest
        // direct message by time without checking deleted. The outer deleted = '0' then drops
        // users whose latest message is soft-deleted, so a chat cleared by deleteMessagesWithUser
        // disappears unless updateMessageToHistoryCleared has revived a row. Group half: the
        // subquery itself skips deleted rows, and g.group_id must equal message_to. m.deleted = 0
        // acts like '0' because the column has TEXT affinity.
        String sql = "SELECT * FROM ( SELECT " +
                "u" + "." + KEY_MSISDN + " " + KEY_MSISDN + "," +
                "u" + "." + KEY_AVATAR + " " + "avatar" + " , " +
                "u" + "." + KEY_NAME + " " + KEY_NAME + ", " +
                "m" + "." + KEY_MESSAGE_ID + ", " +
                "m" + "." + KEY_MESSAGE_TEXT + ", " +
                "m" + "." + KEY_MESSAGE_DELETE + ", " +
                "m" + "." + KEY_MESSAGE_TIME + " , " +
                "m" + "." + KEY_MESSAGE_TYPE + ", " +
                "m" + "." + KEY_MESSAGE_TARGET + ", " +
                "m" + "." + KEY_MESSAGE_STATUS + ", " +
                "m" + "." + KEY_MESSAGE_FROM + "," +
                "(SELECT Count(1) FROM " + TABLE_MESSAGE + " WHERE " + "target" + "='direct' and " + KEY_MESSAGE_FROM + " = u." + KEY_MSISDN + " AND " + KEY_MESSAGE_STATUS + " = '[0]' AND " + KEY_MESSAGE_DELETE + " = '0') unreadCount" +
                " FROM " +
                TABLE_USER + " " + "u" + ", " +
                TABLE_MESSAGE + " " + "m" + "  WHERE "
                + "m" + "." + KEY_MESSAGE_DELETE + " = '0'" + " AND " +
                "m" + "." + KEY_MESSAGE_TARGET + " = 'direct'" + " AND " +
                "( " + "u" + "." + KEY_MSISDN + " = m." + KEY_MESSAGE_FROM + " OR " + "u" + "." + KEY_MSISDN + " = m." + KEY_MESSAGE_TO + " )" + " AND " +
                "u" + "." + KEY_MSISDN + " !=" + "?" + " AND " +
                "m" + "." + KEY_MESSAGE_ID + "  = (SELECT message.message_id FROM message WHERE ( message.message_from = u.msisdn OR  message.message_to = u.msisdn) and target='direct'  order by message.message_time DESC limit 1)" +
                " GROUP BY " + "u" + "." + KEY_MSISDN +
                " UNION all " +
                " SELECT " +
                "g" + "." + KEY_GROUP_ID + " " + KEY_MSISDN + "," +
                "g" + "." + KEY_GROUP_AVATAR + " " + "avatar" + "," +
                "g" + "." + KEY_GROUP_NAME + " " + KEY_NAME + ", " +
                "m" + "." + KEY_MESSAGE_ID + ", " +
                "m" + "." + KEY_MESSAGE_TEXT + ", " +
                "m" + "." + KEY_MESSAGE_DELETE + ", " +
                "m" + "." + KEY_MESSAGE_TIME + " , " +
                "m" + "." + KEY_MESSAGE_TYPE + ", " +
                "m" + "." + KEY_MESSAGE_TARGET + ", " +
                "m" + "." + KEY_MESSAGE_STATUS + ", " +
                "m" + "." + KEY_MESSAGE_FROM + ","
                + "(SELECT Count(1) FROM "
                + TABLE_MESSAGE + " WHERE " + "target" + "='group' and "
                + KEY_MESSAGE_TO + " = g." + KEY_GROUP_ID
                + " and " + KEY_MESSAGE_FROM + " !="
                + "?"
                + " AND " + KEY_MESSAGE_STATUS + "  = '[0]' AND " + KEY_MESSAGE_DELETE + " = '0') unreadCount " + " FROM " +
                TABLE_GROUP + " " + "g" + ", " +
                TABLE_MESSAGE + " " + "m" + "  WHERE " +
                "m" + "." + KEY_MESSAGE_DELETE + " = 0" + " AND " +
                "m" + "." + KEY_MESSAGE_TARGET + " =" + "'group'" + " AND " +
                "g" + "." + KEY_GROUP_ID + " = " + "m" + "." + KEY_MESSAGE_TO + " AND " +
                " m" + "." + KEY_MESSAGE_ID + " = " + "(SELECT message_id " + "FROM " + TABLE_MESSAGE + " WHERE " + KEY_MESSAGE_TO + " = " + "g" + "." + KEY_GROUP_ID + " and target='group' and " + KEY_MESSAGE_DELETE + " = '0' ORDER BY message.message_time DESC LIMIT 1) " +
                " GROUP BY " + "m" + "." + KEY_CONV_ID + " ) alllist " +
                " ORDER BY " + KEY_MESSAGE_TIME + " DESC";
        Log.d(TAG, "getChatList: " + sql);
        // Both placeholders take myMsisdn. The first drops that user's own row from the
        // direct half. The second keeps that user's own messages out of the group unread count.
        // String.valueOf turns a null argument into the text "null".
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(myMsisdn), String.valueOf(myMsisdn)});
        Log.d(TAG, "getChatList: cursor count is " + cursor.getCount());
        cursor.moveToFirst();
        Log.d(TAG, "cursor count: " + cursor.getCount());
        // One Chat per row, in the SQL order. The msisdn, avatar and name columns hold the group
        // id, group avatar and group name for group rows, so callers tell the two apart by the
        // message target.
        for (int i = 0; i < cursor.getCount(); i++) {
            Chat chat = new Chat();
            Message message = new Message();
            // set user
            chat.setMsisdnOrGroupid(cursor.getString(cursor.getColumnIndex(KEY_MSISDN)));
            chat.setAvatarPath(cursor.getString(cursor.getColumnIndex(KEY_AVATAR)));
            chat.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
            // set message
            message.setId(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_ID)));
            message.setText(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_TEXT)));
            message.setDeleted(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_DELETE)));
            message.setTime(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_TIME)));
            message.setMessage_type(cursor.getInt(cursor.getColumnIndex(KEY_MESSAGE_TYPE)));
            message.setTarget(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_TARGET)));
            message.setStatus(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_STATUS)));
            message.setFrom(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_FROM)));
            chat.setNotSeenCount(cursor.getInt(cursor.getColumnIndex("unreadCount")));
            chat.setMessage(message);
            chats.add(chat);
            cursor.moveToNext();
        }
        Log.d(TAG, "getChatList: cursor size : " + chats.size());

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        // return chats
        return chats;
    }

    /**
     * True when a user row exists for the msisdn. An exception is logged and gives false.
     */
    public boolean checkUser(String msisdn) {
        Boolean succes = false;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String selectQuery = "SELECT * FROM " + TABLE_USER + " WHERE " + KEY_MSISDN + " = ?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{msisdn});
            if (cursor.moveToFirst()) {
                cursor.close();
                succes = true;
            } else {
                cursor.close();
                succes = false;
            }
        } catch (Exception ex) {
            Log.e(TAG, "checkUser: " + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return succes;
    }

    /**
     * True for any stored row with this id, including soft-deleted ones and those marked by
     * deleteMessageTemporary.
     */
    public boolean checkMessage(String messageId) {
        Boolean succes = false;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String selectQuery = "SELECT * FROM " + TABLE_MESSAGE + " WHERE " + KEY_MESSAGE_ID + " = ?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{messageId});
            if (cursor.moveToFirst()) {
                cursor.close();
                succes = true;
            } else {
                cursor.close();
                succes = false;
            }
        } catch (Exception ex) {
            Log.e(TAG, "checkMessage: " + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }


        return succes;
    }

    /**
     * True when a chat_group row exists. This check is not wrapped in try, so a query exception
     * propagates to the caller.
     */
    public boolean checkGroup(String group_id) {
        Boolean succes = false;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_GROUP + " WHERE group_id" + " = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(group_id)});
        if (cursor.moveToFirst()) {
            succes = true;
        } else {
            succes = false;
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return succes;
    }

    /**
     * Sets every membership of the group to -1, which the status != -1 filters in getGroupMembers,
     * getGroupMembersCount, getCommonGroupsWithUser and getUserListNotInGroup then exclude. The
     * rows remain and still appear in getAllGroupMembers.
     */
    public void setAllGroupMembersStatusToRemoved(String group_id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = "UPDATE " + "group_member" + " SET " + "status" + " = -1 WHERE " + "group_id" + " = ?";
        db.execSQL(sql, new Object[]{group_id});
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Hard delete: the row is removed, so checkMessage returns false afterwards, unlike with the
     * soft-delete methods.
     */
    public void deleteMessage(String messge_id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = "DELETE  FROM " + "message" + " WHERE " + "message_id" + " = ?";
        db.execSQL(sql, new Object[]{messge_id});
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Keeps the row and its deleted flag and only sets m_type to 10, which both unseen-message
     * queries exclude. The other readers do not filter on m_type, so the message still comes back
     * from getMessagesWithUser and getGroupMessages.
     */
    public void deleteMessageTemporary(String messge_id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = "UPDATE " + "message" + " SET " +
                KEY_MESSAGE_TYPE + " = 10 WHERE " + "message_id" + " = ?";
        db.execSQL(sql, new Object[]{messge_id});
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Expects the message to exist: with no matching row the cursor is positioned past its end,
     * and reading column 0 throws instead of returning null.
     */
    public String getMessageStatus(String message_id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String sql = "SELECT " + "status" + " FROM " + "message" + " WHERE " + "message_id" + " = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(message_id)});
        cursor.moveToFirst();
        String status = cursor.getString(0);
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return status;
    }

    /**
     * Only message_time changes. Because the chat list and the latest-message lookups order by
     * this text, a new time can move the conversation in getChatList.
     */
    public void updateMessageDate(Message message) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = "UPDATE " + "message" + " SET " + KEY_MESSAGE_TIME + " = ? WHERE " + "message_id" + " = ?";
        db.execSQL(sql, new Object[]{message.getTime(), message.getId()});
        DatabaseManager.getInstance().closeDatabase();
        Log.d(TAG, "updateMessageDate: sql = " + sql);
    }

    /**
     * Counts each named, registered contact's direct messages in either direction and returns the
     * top three. Ties are broken by name, so contacts with equal counts, including zero, keep a
     * stable alphabetical order.
     */
    public ArrayList<ForwardItem> getMostChattedUsers() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ArrayList<ForwardItem> items = new ArrayList<>();
        // Top 3 registered contacts by number of direct messages
        String selectQuery = "SELECT *," +
                "(SELECT COUNT(1) FROM message WHERE target='direct' AND ( message_from = u." + KEY_MSISDN + "  OR message_to = u." + KEY_MSISDN + ")) counter" +
                " from user u WHERE id!=-1 AND  name IS NOT NULL AND is_registered =1 AND is_my_contact = 1 ORDER BY counter DESC , name LIMIT 3";
        try {
            Cursor c = db.rawQuery(selectQuery, null);
            // looping through all rows and adding to list
            c.moveToFirst();

            for (int i = 0; i < c.getCount(); i++) {
                ForwardItem item = new ForwardItem();
                item.setMsisdnOrGroupId(c.getString(c.getColumnIndex(KEY_MSISDN)));
                item.setName(c.getString(c.getColumnIndex(KEY_NAME)));
                item.setAvatarPath(c.getString(c.getColumnIndex(KEY_AVATAR)));
                item.setTarget("direct");
                items.add(item);

                c.moveToNext();
            }
            c.close();
        } catch (Exception ex) {
            Log.e(TAG, "getMostChattedUsers: " + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        // return items
        return items;
    }

    /**
     * Returns contacts (not in frequentMsisdns) and active groups, each with the time of its
     * latest message, newest first and then by name. UNION drops duplicate rows. A contact or
     * group without messages has NULL lastmessage; SQLite sorts NULL lowest, so these come last
     * under DESC, alphabetically.
     */
    public ArrayList<ForwardItem> getRecentChats(String frequentMsisdns) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ArrayList<ForwardItem> items = new ArrayList<>();
        // Contacts and groups ordered by their latest message; frequentMsisdns is an SQL list literal
        List<String> excluded = parseSqlList(frequentMsisdns);
        // Builds one placeholder per value. For example, three values give (?,?,?), and an empty
        // or null list gives ().
        StringBuilder placeholders = new StringBuilder("(");
        for (int i = 0; i < excluded.size(); i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        placeholders.append(")");
        String selectQuery = "SELECT  msisdn, name, avatar, 'direct' target," +
                "(SELECT message_time FROM message WHERE target='direct' AND ( message_from = u.msisdn  OR message_to = u.msisdn) ORDER BY message_time DESC LIMIT 1) lastmessage" +
                " from user u WHERE id!=-1 AND  name IS NOT NULL AND is_registered =1 AND is_my_contact = 1  AND msisdn NOT IN " + placeholders +
                " UNION  SELECT  group_id msisdn, group_name name, group_avatar avatar, 'group' target," +
                "(SELECT message_time FROM message WHERE target='group' AND ( message_from = g.group_id  OR message_to = g.group_id) ORDER BY message_time DESC LIMIT 1) lastmessage" +
                " from chat_group g WHERE player_status != -1" +
                " ORDER BY lastmessage DESC , name"
                ;
        Log.e(TAG, "getRecentChats: " + selectQuery);
        try {
            // The array order matches the placeholders, and excluded values apply only to the
            // direct half. The group half has no parameters.
            Cursor c = db.rawQuery(selectQuery, excluded.toArray(new String[0]));
            // looping through all rows and adding to list
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                ForwardItem item = new ForwardItem();
                item.setMsisdnOrGroupId(c.getString(c.getColumnIndex("msisdn")));
                item.setName(c.getString(c.getColumnIndex("name")));
                item.setAvatarPath(c.getString(c.getColumnIndex("avatar")));
                item.setTarget(c.getString(c.getColumnIndex("target")));
                items.add(item);

                c.moveToNext();
            }
            c.close();
        } catch (Exception ex) {
            Log.e(TAG, "getRecentChats: " + ex);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        // return items
        return items;
    }

    /**
     * Splits SQL list text into values. Outer parentheses are removed once; quoted items lose
     * their quotes, and a doubled quote inside them stands for one quote character; unquoted items
     * are trimmed. Example: ('a', 'b''c', 7) gives a, b'c and 7. Null or blank input gives an
     * empty list.
     */
    private static List<String> parseSqlList(String list) {
        List<String> values = new ArrayList<>();
        String s = list == null ? "" : list.trim();
        // Strips only a single leading '(' and trailing ')', so nested parentheses stay inside the
        // values.
        if (s.startsWith("(")) s = s.substring(1);
        if (s.endsWith(")")) s = s.substring(0, s.length() - 1);
        int i = 0;
        int n = s.length();
        while (i < n) {
            while (i < n && Character.isWhitespace(s.charAt(i))) i++;
            // Whitespace-only remainder ends the scan, so a trailing comma such as "a," yields
            // just a, with no empty last value.
            if (i >= n) break;
            StringBuilder sb = new StringBuilder();
            char q = s.charAt(i);
            // A value opened by ' or " runs until the same quote character appears alone. An
            // unterminated quote takes the rest of the text, so "'abc" gives abc.
            if (q == '\'' || q == '"') {
                i++;
                while (i < n) {
                    char ch = s.charAt(i++);
                    if (ch == q) {
                        // Two quote characters in a row are an escaped quote. Append one and
                        // continue; a single quote ends the value, and anything after it up to the
                        // next comma is skipped.
                        if (i < n && s.charAt(i) == q) {
                            sb.append(q);
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                while (i < n && s.charAt(i) != ',') i++;
            } else {
                // An unquoted value runs up to the next comma or the end of the text. Empty fields
                // are kept, so a,,b gives a, an empty string and b.
                int end = s.indexOf(',', i);
                if (end < 0) end = n;
                sb.append(s.substring(i, end).trim());
                i = end;
            }
            values.add(sb.toString());
            // Steps past the comma that ended the value; at the end of the text it only pushes i
            // beyond n, which ends the loop.
            i++;
        }
        return values;
    }
}
