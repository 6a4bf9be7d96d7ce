package com.zalsalor.jwquiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CONST;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Reads and writes the chat and chat_messages tables. Every row belongs to an owner, the logged-in
 * player; methods without an owner argument work on the rows of APP.PLAYER_ID. Dates are stored as
 * "yyyy-MM-dd HH:mm:ss" strings, so they sort correctly as text. In the chat table the username and
 * image_index columns hold the other player's name and picture, which a chat read back shows as
 * its title and chat image.
 */
public class QuizDatasource {
    /**
     * The column order here fixes the indices used in cursorToChat. Change both together.
     */
    private static final String CHAT_COLUMNS =
            "chat_id, owner_id, player_id, username, image_index, date_updated, last_active";
    /**
     * The column order here fixes the indices used in queryMessages. Change both together.
     */
    private static final String MESSAGE_COLUMNS =
            "cm_id, chat_id, owner_id, player_id, reference_id, message, date_created, status";
    /**
     * A chat id is only unique per owner, so every lookup of a single chat pairs it with owner_id.
     */
    private static final String CHAT_KEY = "owner_id = ? AND chat_id = ?";

    private final MySQLiteHelper dbHelper;

    public QuizDatasource(Context context) {
        dbHelper = MySQLiteHelper.getInstance(context);
    }

    private SQLiteDatabase db() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * A null owner means the player logged in at the time of the call.
     */
    private static long ownerOf(Long owner_id) {
        return owner_id != null ? owner_id : APP.PLAYER_ID;
    }

    /*----------------------- CHATS -------------------------*/

    public int getChatListCount(long owner_id) {
        return (int) DatabaseUtils.queryNumEntries(db(), MySQLiteHelper.TABLE_CHAT, "owner_id = ?",
                new String[]{String.valueOf(owner_id)});
    }

    /**
     * The first page: the CONST.CHATS_PER_PAGE most recently updated chats, newest first.
     */
    public ArrayList<TableChat> getChats(long owner_id) {
        return queryChats("owner_id = ?", String.valueOf(owner_id), String.valueOf(CONST.CHATS_PER_PAGE));
    }

    /**
     * The next page: up to CONST.CHATS_PER_PAGE chats updated before date_updated, newest first.
     * Chats updated in the same second as date_updated are not included.
     */
    public ArrayList<TableChat> getChats(long owner_id, String date_updated) {
        // A null date_updated is compared against "". No stored date sorts below "", so the page
        // comes back empty.
        return queryChats("owner_id = ? AND date_updated < ?", String.valueOf(owner_id),
                date_updated != null ? date_updated : "", String.valueOf(CONST.CHATS_PER_PAGE));
    }

    private ArrayList<TableChat> queryChats(String selection, String... args) {
        ArrayList<TableChat> chats = new ArrayList<>();
        // chat_id DESC fixes the order of chats updated in the same second. The LIMIT value is
        // bound from the last argument, so callers must pass it last.
        Cursor cursor = db().rawQuery("SELECT " + CHAT_COLUMNS + " FROM " + MySQLiteHelper.TABLE_CHAT
                + " WHERE " + selection + " ORDER BY date_updated DESC, chat_id DESC LIMIT ?", args);
        while (cursor.moveToNext()) {
            chats.add(cursorToChat(cursor));
        }
        cursor.close();
        return chats;
    }

    /**
     * The owner id is set separately because neither TableChat constructor takes it.
     */
    private TableChat cursorToChat(Cursor cursor) {
        TableChat chat = new TableChat(cursor.getLong(0), cursor.getLong(2), cursor.getString(3),
                cursor.getInt(4), cursor.getString(5), cursor.getString(6));
        chat.setOwnerId(cursor.getLong(1));
        return chat;
    }

    /**
     * Merges a chat list from the server: a chat already stored for its owner (same chat id) gets
     * the new player, title, chat image and date updated; any other chat is inserted with its
     * server chat id. The last active time only moves forward, so a chat opened on this device
     * since the server's time stays read. Stored chats missing from the list are kept.
     */
    public void UpdateChatList(ArrayList<TableChat> chatList) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (TableChat chat : chatList) {
                long owner_id = ownerOf(chat.getOwnerId());
                String[] key = {String.valueOf(owner_id), String.valueOf(chat.getId())};
                // A null last active time becomes "", which any stored time beats in the
                // comparison below.
                String last_active = chat.getLastActive() != null ? chat.getLastActive() : "";

                ContentValues values = new ContentValues();
                values.put("player_id", chat.getPlayerId());
                values.put("username", chat.getTitle());
                values.put("image_index", chat.getChatImageIndex());
                values.put("date_updated", chat.getDateUpdated());

                Cursor cursor = db.query(MySQLiteHelper.TABLE_CHAT, new String[]{"last_active"}, CHAT_KEY, key,
                        null, null, null);
                if (cursor.moveToFirst()) {
                    // Keeps the later of the stored and server times. Fixed-width "yyyy-MM-dd
                    // HH:mm:ss" text compares in time order.
                    if (cursor.getString(0).compareTo(last_active) > 0) last_active = cursor.getString(0);
                    values.put("last_active", last_active);
                    db.update(MySQLiteHelper.TABLE_CHAT, values, CHAT_KEY, key);
                } else {
                    // Only a new row gets owner_id and chat_id. The update path leaves the key
                    // columns untouched.
                    values.put("owner_id", owner_id);
                    values.put("chat_id", chat.getId());
                    values.put("last_active", last_active);
                    db.insert(MySQLiteHelper.TABLE_CHAT, null, values);
                }
                cursor.close();
            }
            // All chats are merged in one transaction. If any row throws, endTransaction rolls
            // back the whole list.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void updateChat(long owner_id, long chat_id, ContentValues values) {
        db().update(MySQLiteHelper.TABLE_CHAT, values, CHAT_KEY,
                new String[]{String.valueOf(owner_id), String.valueOf(chat_id)});
    }

    public void updateChatDateUpdated(long owner_id, long chat_id, String date_updated) {
        ContentValues values = new ContentValues();
        values.put("date_updated", date_updated);
        updateChat(owner_id, chat_id, values);
    }

    public void updateChatLastActive(long owner_id, long chat_id, String last_active) {
        ContentValues values = new ContentValues();
        values.put("last_active", last_active);
        updateChat(owner_id, chat_id, values);
    }

    /**
     * last_seen_message is not in CHAT_COLUMNS, so cursorToChat never reads it back.
     */
    public void updateChatLastSeenMessage(long owner_id, long chat_id, String message) {
        ContentValues values = new ContentValues();
        values.put("last_seen_message", message);
        updateChat(owner_id, chat_id, values);
    }

    /**
     * unread_messages is not in CHAT_COLUMNS either, so it is written here but never read back by
     * this class.
     */
    public void updateUnreadMessageCount(long owner_id, long chat_id, int count) {
        ContentValues values = new ContentValues();
        values.put("unread_messages", count);
        updateChat(owner_id, chat_id, values);
    }

    public boolean existsChatWithPlayerUsername(long owner_id, String username) {
        return getChatWithPlayerUsername(owner_id, username) != null;
    }

    /**
     * The owner's chat with the player of that username, or null when none is stored.
     */
    public TableChat getChatWithPlayerUsername(long owner_id, String username) {
        // Returns early without querying when the username is null.
        if (username == null) return null;
        // Matches on the stored other player's name. If several chats match, the most recently
        // updated one wins.
        ArrayList<TableChat> chats = queryChats("owner_id = ? AND username = ?", String.valueOf(owner_id),
                username, "1");
        return chats.isEmpty() ? null : chats.get(0);
    }

    /**
     * The last active time of APP.PLAYER_ID's chat, or "" when the chat is not stored.
     */
    public String getChatLastActive(long chat_id) {
        String last_active = "";
        // The owner is always APP.PLAYER_ID here.
        Cursor cursor = db().query(MySQLiteHelper.TABLE_CHAT, new String[]{"last_active"}, CHAT_KEY,
                new String[]{String.valueOf(APP.PLAYER_ID), String.valueOf(chat_id)}, null, null, null);
        if (cursor.moveToFirst()) last_active = cursor.getString(0);
        cursor.close();
        return last_active;
    }

    /*---------------------- MESSAGES ----------------------*/

    /**
     * Stores a message; if its owner already has a row with the same reference id (or, for a server
     * message, the same cm_id), that row is updated instead of adding a second one.
     */
    public void createMessage(TableChatMessage message) {
        saveMessage(db(), message);
    }

    /**
     * Merges messages from the server the same way as createMessage, so a pending message the
     * server now has gets its cm_id and status, and messages already stored are not duplicated.
     */
    public void UpdateMessageList(ArrayList<TableChatMessage> messageList) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (TableChatMessage message : messageList) {
                saveMessage(db, message);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void saveMessage(SQLiteDatabase db, TableChatMessage message) {
        long owner_id = ownerOf(message.getOwnerId());
        String owner = String.valueOf(owner_id);
        // A null reference id is stored as "" and treated as having none.
        String reference_id = message.getReferenceId() != null ? message.getReferenceId() : "";
        // Only a positive id counts as a server id. A null, 0 or negative id marks a pending
        // message.
        boolean from_server = message.getId() != null && message.getId() > 0;

        ContentValues values = new ContentValues();
        values.put("cm_id", message.getId());
        values.put("chat_id", message.getChatId());
        values.put("owner_id", owner_id);
        values.put("player_id", message.getPlayerId());
        values.put("reference_id", reference_id);
        values.put("message", message.getMessage());
        values.put("date_created", message.getDateCreated());
        values.put("status", message.getStatus());

        // The reference id is matched first. A message sent from this device is stored before it
        // has a cm_id, and the server's copy finds it this way and fills the cm_id in.
        int rows = 0;
        if (reference_id.length() > 0) {
            rows = db.update(MySQLiteHelper.TABLE_MESSAGES, values, "owner_id = ? AND reference_id = ?",
                    new String[]{owner, reference_id});
        }
        if (rows == 0 && from_server) {
            rows = db.update(MySQLiteHelper.TABLE_MESSAGES, values, "owner_id = ? AND cm_id = ?",
                    new String[]{owner, String.valueOf(message.getId())});
        }
        // Nothing matched by reference id or by cm_id, so the message is new.
        if (rows == 0) db.insert(MySQLiteHelper.TABLE_MESSAGES, null, values);
    }

    /**
     * Every stored message of the chat, oldest first.
     */
    public ArrayList<TableChatMessage> getMessages(long owner_id, long chat_id) {
        // rowid keeps messages created in the same second in the order they were stored.
        return queryMessages("SELECT " + MESSAGE_COLUMNS + " FROM " + MySQLiteHelper.TABLE_MESSAGES
                        + " WHERE owner_id = ? AND chat_id = ? ORDER BY date_created, rowid",
                String.valueOf(owner_id), String.valueOf(chat_id));
    }

    /**
     * The CONST.MESSAGE_COUNT_PER_FLING messages just older than the message with that reference id
     * and creation date, oldest first, ready to be put above it. Messages created in the same second
     * count as older when they were stored before it.
     */
    public ArrayList<TableChatMessage> getMessages(long owner_id, long chat_id, String reference_id, String date_created) {
        String owner = String.valueOf(owner_id);
        // The subquery finds the anchor message's rowid. If no row has that reference id it yields
        // NULL, and only messages from earlier seconds are returned.
        ArrayList<TableChatMessage> messages = queryMessages("SELECT " + MESSAGE_COLUMNS + " FROM "
                        + MySQLiteHelper.TABLE_MESSAGES + " WHERE owner_id = ? AND chat_id = ? AND (date_created < ?"
                        + " OR (date_created = ? AND rowid < (SELECT rowid FROM " + MySQLiteHelper.TABLE_MESSAGES
                        + " WHERE owner_id = ? AND reference_id = ?))) ORDER BY date_created DESC, rowid DESC LIMIT ?",
                owner, String.valueOf(chat_id), date_created, date_created, owner,
                reference_id != null ? reference_id : "", String.valueOf(CONST.MESSAGE_COUNT_PER_FLING));
        // The query takes the newest rows first, so LIMIT keeps those right before the anchor.
        // Reversing then gives oldest first.
        Collections.reverse(messages);
        return messages;
    }

    /**
     * The chat's messages still at CONST.STATUS_MESSAGE_UNSENT, oldest first.
     */
    public ArrayList<TableChatMessage> getUnsentMessages(long owner_id, long chat_id) {
        return queryMessages("SELECT " + MESSAGE_COLUMNS + " FROM " + MySQLiteHelper.TABLE_MESSAGES
                        + " WHERE owner_id = ? AND chat_id = ? AND status = ? ORDER BY date_created, rowid",
                String.valueOf(owner_id), String.valueOf(chat_id), String.valueOf(CONST.STATUS_MESSAGE_UNSENT));
    }

    private ArrayList<TableChatMessage> queryMessages(String sql, String... args) {
        ArrayList<TableChatMessage> messages = new ArrayList<>();
        Cursor cursor = db().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            // Column indices follow MESSAGE_COLUMNS.
            TableChatMessage message = new TableChatMessage(cursor.getLong(0), cursor.getLong(3),
                    cursor.getString(5), cursor.getString(6));
            message.setChatId(cursor.getLong(1));
            message.setOwnerId(cursor.getLong(2));
            message.setReferenceId(cursor.getString(4));
            message.setStatus(cursor.getInt(7));
            messages.add(message);
        }
        cursor.close();
        return messages;
    }

    public void updateMessageStatus(String reference_id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Only rows owned by APP.PLAYER_ID are touched.
        db().update(MySQLiteHelper.TABLE_MESSAGES, values, "owner_id = ? AND reference_id = ?",
                new String[]{String.valueOf(APP.PLAYER_ID), reference_id});
    }

    /**
     * Gives the pending message with that reference id the cm_id the server assigned.
     */
    public void updateMessageIdByReferenceId(long id, String reference_id) {
        ContentValues values = new ContentValues();
        values.put("cm_id", id);
        db().update(MySQLiteHelper.TABLE_MESSAGES, values, "owner_id = ? AND reference_id = ?",
                new String[]{String.valueOf(APP.PLAYER_ID), reference_id});
    }

    /**
     * Deletes APP.PLAYER_ID's message with that server id; ids of 0 or less (pending messages) are
     * ignored.
     */
    public void deleteMessage(long id) {
        // Pending messages have no server id. They are removed through the overload that takes a
        // message.
        if (id <= 0) return;
        db().delete(MySQLiteHelper.TABLE_MESSAGES, "owner_id = ? AND cm_id = ?",
                new String[]{String.valueOf(APP.PLAYER_ID), String.valueOf(id)});
    }

    /**
     * Deletes the message by its reference id, or by its server id when it has no reference id.
     */
    public void deleteMessage(TableChatMessage message) {
        String owner = String.valueOf(ownerOf(message.getOwnerId()));
        // The reference id is tried first because a pending message does not have a server id yet.
        if (message.getReferenceId() != null && message.getReferenceId().length() > 0) {
            db().delete(MySQLiteHelper.TABLE_MESSAGES, "owner_id = ? AND reference_id = ?",
                    new String[]{owner, message.getReferenceId()});
        } else if (message.getId() != null && message.getId() > 0) {
            db().delete(MySQLiteHelper.TABLE_MESSAGES, "owner_id = ? AND cm_id = ?",
                    new String[]{owner, String.valueOf(message.getId())});
        }
    }

    /**
     * Keeps only the CONST.TOTAL_MESSAGE_LIMIT newest messages of the chat.
     */
    public void deleteOldMessages(long owner_id, long chat_id) {
        String owner = String.valueOf(owner_id);
        String chat = String.valueOf(chat_id);
        // The subquery keeps the newest TOTAL_MESSAGE_LIMIT rowids in the same tie order as the
        // reads. If the limit were 100 and 130 rows were stored, the 30 oldest would be deleted.
        db().delete(MySQLiteHelper.TABLE_MESSAGES, "owner_id = ? AND chat_id = ? AND rowid NOT IN (SELECT rowid FROM "
                        + MySQLiteHelper.TABLE_MESSAGES + " WHERE owner_id = ? AND chat_id = ?"
                        + " ORDER BY date_created DESC, rowid DESC LIMIT ?)",
                new String[]{owner, chat, owner, chat, String.valueOf(CONST.TOTAL_MESSAGE_LIMIT)});
    }
}
