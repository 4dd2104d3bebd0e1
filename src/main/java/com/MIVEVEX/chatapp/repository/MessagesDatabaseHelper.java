/*
 * Keeps a local SQLite table of chat messages and converts between rows and Message objects.
 * Single and batch adds both go through insertMessageIntoDatabase, which stores each message's
 * seconds-ago as an absolute epoch value. Reads turn that value back into seconds ago, so callers
 * get Messages in the same shape they stored. Every public method that touches the table opens the
 * writable database and closes it before returning, except deleteAllHistory, which runs its delete
 * on a new background thread and returns at once.
 */
package com.MIVEVEX.chatapp.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.netResponse.Message;

import java.util.ArrayList;
import java.util.List;

public class MessagesDatabaseHelper extends SQLiteOpenHelper {
    
    protected static final String TAG = MessagesDatabaseHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "MessagesDb";
    // Messages table name
    private static final String TABLE_MESSAGES = "messages";
    // Messages table column names
    
    private static final String KEY_ID = "_id";
    private static final String KEY_MESSAGE_ID = "messageId";
    private static final String KEY_FROM = "from_id";
    private static final String KEY_TO = "to_id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_DATA = "data";
    private static final String KEY_UNREAD = "unread";
    private static final String KEY_TIME_INSERTED = "time_inserted";
    /**
     * Although the column is named seconds_ago, it holds the epoch value computed at insert time,
     * and the history query sorts on it.
     */
    private static final String KEY_TIME_SECONDS_AGO = "seconds_ago";
    private static final String KEY_DIRECTION = "direction";
    
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which leaves the table as it is.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String CREATE_STATEMENT =
            "CREATE TABLE " + TABLE_MESSAGES + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_MESSAGE_ID + " INTEGER, " +
                    KEY_FROM + " INTEGER, " +
                    KEY_TO + " INTEGER, " +
                    KEY_TYPE + " TEXT," +
                    KEY_DATA + " TEXT," +
                    KEY_UNREAD + " INTEGER, " +
                    KEY_TIME_INSERTED + " TEXT, " +
                    KEY_TIME_SECONDS_AGO + " INTEGER," +
                    KEY_DIRECTION + " TEXT" + ")";
    
    /**
     * Column indexes used when reading SELECT * rows. They must follow the column order in
     * CREATE_STATEMENT, so adding or reordering a column there means updating these too.
     */
    private static final int KEY_POSITION_ID = 0;
    private static final int KEY_POSITION_MESSAGE_ID = 1;
    private static final int KEY_POSITION_FROM = 2;
    private static final int KEY_POSITION_TO = 3;
    private static final int KEY_POSITION_TYPE = 4;
    private static final int KEY_POSITION_DATA = 5;
    private static final int KEY_POSITION_UNREAD = 6;
    private static final int KEY_POSITION_TIME_INSERTED = 7;
    private static final int KEY_POSITION_TIME_SECONDS_AGO = 8;
    private static final int KEY_POSITION_DIRECTION = 9;
    
    public MessagesDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_STATEMENT);
    }
    
    /**
     * A null message is ignored without opening the database.
     */
    public void addSingleMessage(Message message) {
        if (message != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            insertMessageIntoDatabase(db, message);
            db.close();
        }
    }
    
    /**
     * Rows are inserted one by one over a single open connection with no enclosing transaction. A
     * null or empty list does nothing.
     */
    public void addBatchOfMessages(List<Message> messages) {
        if (messages != null && messages.size() > 0) {
            SQLiteDatabase db = this.getWritableDatabase();
            for (Message message : messages) {
                insertMessageIntoDatabase(db, message);
            }
            db.close();
        }
    }
    
    /**
     * getType() and getDirection() are dereferenced, so both must be non-null. Enums are stored by
     * their string value and read back with getMessageTypeFromValue and getDirectionFromValue.
     */
    private void insertMessageIntoDatabase(SQLiteDatabase db, Message message) {
        ContentValues values = new ContentValues();
        values.put(KEY_MESSAGE_ID, message.getId());
        values.put(KEY_FROM, message.getFrom());
        values.put(KEY_TO, message.getTo());
        values.put(KEY_TYPE, message.getType().getValue());
        values.put(KEY_DATA, message.getData());
        values.put(KEY_UNREAD, message.getUnread());
        values.put(KEY_TIME_INSERTED, message.getTimeInserted());
        // Stored as an epoch value so rows can be ordered by time
        long timeNowSeconds = DatePreference.secondsAgoToEpoch(message.getSecondsAgo());
        values.put(KEY_TIME_SECONDS_AGO, timeNowSeconds);
        values.put(KEY_DIRECTION, message.getDirection().getValue());
        db.insert(TABLE_MESSAGES, null, values);
    }
    
    /**
     * Returns messages the user sent or received, sorted ascending by the stored time value. The
     * id is bound as a query argument, not concatenated. A null id returns an empty list.
     */
    public ArrayList<Message> getMessageHistoryWithUser(String userId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Message> messages = new ArrayList<>();
        // Comparing against NULL matches no rows
        if (userId == null) {
            db.close();
            return messages;
        }
        Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_MESSAGES+" WHERE from_id = ? OR to_id = ? ORDER BY "+ KEY_TIME_SECONDS_AGO + " ASC", new String[]{userId, userId});
        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                // Rebuilds each Message from the fixed column positions. The stored epoch is
                // converted back to a seconds-ago value through DatePreference.
                Message message = new Message(cursor.getInt(KEY_POSITION_MESSAGE_ID), cursor.getInt(KEY_POSITION_FROM), cursor.getInt(KEY_POSITION_TO), Message.MessageType.getMessageTypeFromValue(cursor.getString(KEY_POSITION_TYPE)), cursor.getString(KEY_POSITION_DATA), cursor.getInt(KEY_POSITION_UNREAD), cursor.getString(KEY_POSITION_TIME_INSERTED), DatePreference.epochToSecondsAgo(cursor.getLong(KEY_POSITION_TIME_SECONDS_AGO)), Message.Direction.getDirectionFromValue(cursor.getString(KEY_POSITION_DIRECTION)));
                messages.add(message);
                
            } while (cursor.moveToNext());
        }
        // The cursor is closed before the database, so no cursor outlives its connection.
        cursor.close();
        db.close();
        return messages;
    }
    
    public void deleteHistoryWithUser(String userId) {
        Log.i("ryan", "deleting database chat history with " + userId);
        SQLiteDatabase database = this.getWritableDatabase();
        // Bind arguments are used as in the history query. Every row where the user is either
        // sender or recipient is removed.
        database.execSQL("DELETE FROM "+TABLE_MESSAGES+" WHERE from_id = ? OR to_id = ?", new Object[]{userId, userId});
        database.close();
    }
    
    public void deleteAllHistory() {
        // The delete runs off the caller's thread. The caller gets no signal when it finishes, so
        // a read started right after may still see the old rows.
        Thread stuffThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = getWritableDatabase();
                database.execSQL("DELETE FROM "+TABLE_MESSAGES);
                database.close();
                Log.i(TAG, "All message history erased");
            }
        });
        stuffThread.start();
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
