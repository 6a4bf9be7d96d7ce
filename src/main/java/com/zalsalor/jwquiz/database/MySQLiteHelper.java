/*
 * Opens the app's SQLite database through SQLiteOpenHelper and, when the file is first created,
 * builds the chat and chat_messages tables plus a unique index on messages. getInstance hands out
 * one shared helper built from the application context, though the public constructor can still
 * make more. onCreate puts the whole schema into one script, then reads it back line by line and
 * passes each piece to execSQL once it holds a ';'. An upgrade only logs a warning and changes no
 * tables.
 */
package com.zalsalor.jwquiz.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MySQLiteHelper extends SQLiteOpenHelper {
    /**
     * Every constructor call overwrites this static field, so it holds the context of the helper
     * built most recently.
     */
    private static Context _context;
    private static MySQLiteHelper mInstance = null;

    public static final String TABLE_CHAT = "chat";

    public static final String TABLE_MESSAGES = "chat_messages";

    private static final String DATABASE_NAME = "jworldquiz.db";
    /**
     * If this is raised, SQLiteOpenHelper calls onUpgrade on databases built with an older version
     * instead of onCreate, so they keep their old tables.
     */
    private static final int DATABASE_VERSION = 3;

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        _context = context;
    }

    /**
     * Builds the helper on the first call only; later calls ignore their context and return the
     * same instance.
     */
    public static MySQLiteHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MySQLiteHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    // Method is called during creation of the database.
    @Override
    public void onCreate(SQLiteDatabase database) {
        String queueEntry;
        String queued_sql = "";
        queued_sql = queued_sql + " CREATE TABLE IF NOT EXISTS `chat` ( " +
                " `chat_id` integer NOT NULL, " +
                " `owner_id` integer NOT NULL, " +
                " `player_id` integer NOT NULL, " +
                " `username` varchar(50) NOT NULL, " +
                " `image_index` integer NOT NULL, " +
                " `my_board_text` text NULL, " +
                " `date_updated` text DEFAULT '' NOT NULL, " +
                " `last_active` text DEFAULT '' NOT NULL," +
                " `last_seen_message` text DEFAULT '' NOT NULL, " +
                " `unread_messages` integer DEFAULT 0 NOT NULL, " +
                " `background` text DEFAULT '' NOT NULL" +
                ");\n";
        queued_sql = queued_sql + " CREATE TABLE IF NOT EXISTS `chat_messages` ( " +
                " `cm_id` integer NOT NULL, " +
                " `chat_id` integer NOT NULL," +
                " `owner_id` integer NOT NULL," +
                " `player_id` integer NOT NULL," +
                " `reference_id` varchar(32) DEFAULT '' NOT NULL," +
                " `message` text NOT NULL," +
                " `date_created` text NOT NULL," +
                " `status` integer DEFAULT 0 NOT NULL" +
                ");\n";
        // No two rows may share an owner_id and reference_id pair, so a second insert with the
        // same pair fails.
        queued_sql += "CREATE UNIQUE INDEX owner_reference ON chat_messages(owner_id,reference_id);";

        InputStream is;
        queueEntry = "";
        is = new ByteArrayInputStream(queued_sql.getBytes());
        // read the script line by line, executing each statement once its ';' is reached
        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line = br.readLine();
            while (line != null) {
                // Lines are joined without a separator, so a statement split over several lines
                // would run its words together.
                queueEntry = queueEntry + line;

                // Each CREATE TABLE string holds no newline and ends in ');\n', so readLine
                // returns it as one whole line that runs at once. The index statement has no
                // newline and comes back as the last line.
                if (queueEntry.contains(";")) {
                    database.execSQL(queueEntry);
                    queueEntry = "";
                }

                line = br.readLine();
            }

            // close our reader
            br.close();
        } catch (IOException e) {
        }
    }

    // Method is called during an upgrade of the database, e.g. if you increase
    // the database version.
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only logs. Despite the message, no table is dropped or rebuilt, so the old schema and
        // data stay.
        Log.w(MySQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
    }

    /**
     * Overridden with an empty body, so opening the database does nothing extra.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
    }
}
