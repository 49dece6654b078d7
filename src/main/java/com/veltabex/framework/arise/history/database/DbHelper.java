package com.veltabex.framework.arise.history.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.history.HistoryTabType;
import com.veltabex.framework.arise.utils.SALog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local SnapARise content database with two tables of the same shape: the history (recent entries)
 * and the bookmarks (favourites). {@link HistoryTabType} picks one of them.
 *
 * One shared instance is kept on the application context. It is used from the UI thread and from
 * the background thread of {@link AddHistoryTask}; SQLiteDatabase serialises the writes.
 *
 * An id is stored once per table: adding it again replaces its row and refreshes its view time.
 * Lists come newest first, and each row is a map with exactly the keys the history screen reads.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String TAG = "SA-sdk.DbHelper";

    private static final String DATABASE_NAME = "knx_arise.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_HISTORY = "history";
    private static final String TABLE_BOOKMARK = "bookmark";

    // Column names, which are also the keys of the maps handed out
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_POSTER_URL = "posterURL";
    private static final String KEY_AR_CONTENT = "arContent";
    private static final String KEY_VIEWTIME = "viewtime";                                         // epoch milliseconds

    // Newest first. A row replaced within the same millisecond is still newer by its rowid.
    private static final String ORDER_NEWEST_FIRST = KEY_VIEWTIME + " DESC, rowid DESC";

    private static DbHelper sInstance;

    /**
     * @param context any context; only its application context is kept
     * @return the shared instance
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql(TABLE_HISTORY));
        db.execSQL(createTableSql(TABLE_BOOKMARK));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKMARK);
        onCreate(db);
    }

    /**
     * Adds an entry to the history, or moves it to the top if it is there already. The oldest
     * entries beyond {@link SAConfigs#getMaxRecentEntries()} are then removed.
     *
     * @return the row id of the stored entry, -1 when nothing is stored
     */
    public long addToHistory(String id, String name, String posterUrl, String json) {
        SQLiteDatabase db = getWritableDatabase();
        long rowId;
        db.beginTransaction();
        try {
            rowId = replace(db, TABLE_HISTORY, id, name, posterUrl, json);
            db.execSQL("DELETE FROM " + TABLE_HISTORY + " WHERE " + KEY_ID + " NOT IN (SELECT "
                    + KEY_ID + " FROM " + TABLE_HISTORY + " ORDER BY " + ORDER_NEWEST_FIRST
                    + " LIMIT ?)", new Object[]{SAConfigs.getConfigs().getMaxRecentEntries()});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return rowId;
    }

    /**
     * Adds an entry to the bookmarks; an entry bookmarked again keeps one row.
     *
     * @return the row id of the stored entry, -1 when nothing is stored
     */
    public long addToBookmark(String id, String name, String posterUrl, String json) {
        return replace(getWritableDatabase(), TABLE_BOOKMARK, id, name, posterUrl, json);
    }

    public boolean isBookmarked(String id) {
        Cursor cursor = getReadableDatabase().query(TABLE_BOOKMARK, new String[]{KEY_ID},
                KEY_ID + " = ?", new String[]{id}, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the history entries, newest first
     */
    public List<Map<String, String>> getHistory() {
        return getEntries(HistoryTabType.RECENTS);
    }

    /**
     * @return the bookmarked entries, newest first
     */
    public List<Map<String, String>> getBookmarks() {
        return getEntries(HistoryTabType.FAVORITES);
    }

    public void removeFromHistory(String id) {
        remove(HistoryTabType.RECENTS, id);
    }

    public void removeFromBookmark(String id) {
        remove(HistoryTabType.FAVORITES, id);
    }

    public void clearHistory() {
        getWritableDatabase().delete(TABLE_HISTORY, null, null);
    }

    public void clearBookmark() {
        getWritableDatabase().delete(TABLE_BOOKMARK, null, null);
    }

    private static String createTableSql(String table) {
        return "CREATE TABLE " + table + " ("
                + KEY_ID + " TEXT PRIMARY KEY NOT NULL, "
                + KEY_TITLE + " TEXT, "
                + KEY_POSTER_URL + " TEXT, "
                + KEY_AR_CONTENT + " TEXT, "
                + KEY_VIEWTIME + " INTEGER NOT NULL)";
    }

    private static String tableOf(HistoryTabType type) {
        return type == HistoryTabType.FAVORITES ? TABLE_BOOKMARK : TABLE_HISTORY;
    }

    /**
     * Inserts the row, replacing any row with the same id, with the current time as view time.
     */
    private long replace(SQLiteDatabase db, String table, String id, String name, String posterUrl,
            String json) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, id);
        values.put(KEY_TITLE, name);
        values.put(KEY_POSTER_URL, posterUrl);
        values.put(KEY_AR_CONTENT, json);
        values.put(KEY_VIEWTIME, System.currentTimeMillis());
        long rowId = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        SALog.i(TAG, "Stored entry " + id + " in " + table + " (row id: " + rowId + ")");
        return rowId;
    }

    private void remove(HistoryTabType type, String id) {
        getWritableDatabase().delete(tableOf(type), KEY_ID + " = ?", new String[]{id});
    }

    private List<Map<String, String>> getEntries(HistoryTabType type) {
        List<Map<String, String>> entries = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(tableOf(type),
                new String[]{KEY_AR_CONTENT, KEY_ID, KEY_TITLE, KEY_VIEWTIME, KEY_POSTER_URL},
                null, null, null, null, ORDER_NEWEST_FIRST);
        try {
            while (cursor.moveToNext()) {
                Map<String, String> entry = new HashMap<>();
                entry.put(KEY_AR_CONTENT, cursor.getString(0));
                entry.put(KEY_ID, cursor.getString(1));
                entry.put(KEY_TITLE, cursor.getString(2));
                entry.put(KEY_VIEWTIME, String.valueOf(cursor.getLong(3)));
                entry.put(KEY_POSTER_URL, cursor.getString(4));
                entries.add(entry);
            }
        } finally {
            cursor.close();
        }
        return entries;
    }
}
