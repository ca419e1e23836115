/*
 * Keeps a download history in one SQLite table and mirrors it in an in-memory list. Each
 * synchronized mutator opens the writable database, changes rows, reloads the whole list through
 * readItemList ordered by id, and closes the database, so getHistoryItemList matches the table
 * after every call. A row is identified by its restore URL and file path together, and a null path
 * is matched with IS NULL.
 */
package com.draberel.download_manager.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class HistoryManager extends SQLiteOpenHelper {
    private final static String DB_FILE_NAME = "history.sqlite";
    private final static int DB_VERSION = 1;

    private static final String ITEMS_TABLE_NAME = "items";

    private static final String FILEPATH_COLUMN = "filepath";
    private static final String MEDIA_NAME_COLUMN = "media_name";
    private static final String MEDIA_URL_COLUMN = "media_url";
    private static final String RESTORE_URL_COLUMN = "restore_url";
    private static final String TYPE_COLUMN = "type";

    /**
     * Holds every row in id order; readItemList clears and refills it, and clearHistory empties it
     * directly.
     */
    private ArrayList<HistoryItem> itemList = new ArrayList<>();

    public HistoryManager(Context context) {
        super(context, DB_FILE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the indexes readItemList reads: 0 id, 1 filepath, 2 media_name,
        // 3 media_url, 4 restore_url, 5 type.
        db.execSQL("CREATE TABLE " + ITEMS_TABLE_NAME +
                " (id INTEGER PRIMARY KEY AUTOINCREMENT, filepath TEXT, media_name TEXT, media_url TEXT, restore_url TEXT, type INTEGER);");

        // These indexes serve the restore_url lookup and the restore_url plus filepath match used
        // by add, delete and rename.
        db.execSQL("CREATE INDEX index1 on " + ITEMS_TABLE_NAME + " (restore_url);");
        db.execSQL("CREATE INDEX index2 on " + ITEMS_TABLE_NAME + " (restore_url,filepath);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts the item unless a row with the same restore URL and path exists; in that case only
     * media name and media URL are overwritten, and type and path keep their first values. Items
     * without a restore URL are ignored.
     */
    public synchronized void addHistoryItem(HistoryItem item) {
        if (item.getRestoreUrl() == null) return;
        SQLiteDatabase db = this.getWritableDatabase();
        String where;
        String[] args;

        // In SQL "=?" never matches NULL, so a null path needs IS NULL and a single bound
        // argument.
        if (item.getFilePath() == null) {
            where = RESTORE_URL_COLUMN + "=? AND " + FILEPATH_COLUMN + " is NULL";
            args = new String[]{item.getRestoreUrl()};
        } else {
            where = RESTORE_URL_COLUMN + "=? AND " + FILEPATH_COLUMN + "=?";
            args = new String[]{item.getRestoreUrl(), item.getFilePath()};
        }
        int rowCount = recordCount(db, where, args);
        if (rowCount == 0)
            insertHistoryItem(db, item);
        else {
            ContentValues cv = new ContentValues();
            cv.put(MEDIA_NAME_COLUMN, item.getMediaName());
            cv.put(MEDIA_URL_COLUMN, item.getMediaUrl());
            db.update(ITEMS_TABLE_NAME, cv, where, args);
        }
        readItemList(db);
        db.close();
    }

    /**
     * Removes every row with the same restore URL and path pair, then refreshes the list.
     */
    public synchronized void deleteHistoryItem(HistoryItem item) {
        String where;
        String[] args;
        if (item.getFilePath() == null) {
            where = RESTORE_URL_COLUMN + "=? AND " + FILEPATH_COLUMN + " is NULL";
            args = new String[]{item.getRestoreUrl()};
        } else {
            where = RESTORE_URL_COLUMN + "=? AND " + FILEPATH_COLUMN + "=?";
            args = new String[]{item.getRestoreUrl(), item.getFilePath()};
        }
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(ITEMS_TABLE_NAME, where, args);
        readItemList(db);
        db.close();
    }

    /**
     * Rewrites path and name on the matching rows and keeps restore URL, media URL and type.
     * Afterwards the old path no longer finds the row, so later calls need an item that carries
     * newPath.
     */
    public synchronized void renameHistoryItem(HistoryItem item, String newMediaName, String newPath) {
        String where;
        String[] args;

        if (item.getFilePath() == null) {
            where = RESTORE_URL_COLUMN + "=? AND " + FILEPATH_COLUMN + " is NULL";
            args = new String[]{item.getRestoreUrl()};
        } else {
            where = RESTORE_URL_COLUMN + "=? AND " + FILEPATH_COLUMN + "=?";
            args = new String[]{item.getRestoreUrl(), item.getFilePath()};
        }
        ContentValues cv = new ContentValues();
        cv.put(FILEPATH_COLUMN, newPath);
        cv.put(MEDIA_NAME_COLUMN, newMediaName);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update(ITEMS_TABLE_NAME, cv, where, args);
        readItemList(db);
        db.close();
    }

    /**
     * Empties the list without re-reading it, deletes all rows and runs VACUUM to shrink the file.
     * Ids continue from the old maximum because AUTOINCREMENT keeps its counter.
     */
    public synchronized void clearHistory() {
        itemList.clear();

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + ITEMS_TABLE_NAME);
        db.execSQL("VACUUM");
        db.close();
    }


    /**
     * Fills the list from the table without changing any rows; until this or a mutator runs, the
     * list is empty.
     */
    public synchronized void updateItemList() {
        SQLiteDatabase db = getReadableDatabase();
        readItemList(db);
        db.close();
    }

    /**
     * Returns the live list rather than a copy, so it changes whenever a later call reloads or
     * clears it.
     */
    public ArrayList<HistoryItem> getHistoryItemList() {
        return itemList;
    }

    private void readItemList(SQLiteDatabase db) {
        itemList.clear();

        String query = String.format("SELECT * FROM %s ORDER BY id", ITEMS_TABLE_NAME);

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                String filepath = cursor.getString(1);
                String media_name = cursor.getString(2);
                String media_url = cursor.getString(3);
                String restor_url = cursor.getString(4);
                int type_int = cursor.getInt(5);
                // The constructor takes the restore URL before the media URL, the reverse of the
                // column order, so columns 4 and 3 are swapped here.
                HistoryItem historyItem = new HistoryItem(filepath, media_name, restor_url, media_url, type_int);
                itemList.add(historyItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    private void insertHistoryItem(SQLiteDatabase db, HistoryItem historyItem) {
        ContentValues cv = new ContentValues();

        cv.put(FILEPATH_COLUMN, historyItem.getFilePath());
        cv.put(MEDIA_NAME_COLUMN, historyItem.getMediaName());
        cv.put(MEDIA_URL_COLUMN, historyItem.getMediaUrl());
        cv.put(RESTORE_URL_COLUMN, historyItem.getRestoreUrl());
        cv.put(TYPE_COLUMN, historyItem.getContentTypeInt());

        db.insert(ITEMS_TABLE_NAME, null, cv);
    }

    /**
     * Runs SELECT COUNT(*) with the optional WHERE clause, binding args to its ? placeholders.
     * Returns 0 if the cursor has no row.
     */
    private int recordCount(SQLiteDatabase db, String where, String[] args) {
        int rowCount = 0;
        String query = "SELECT COUNT(*) FROM " + ITEMS_TABLE_NAME;
        if ((where != null) && !where.isEmpty()) {
            query += " WHERE " + where;
        }
        Cursor cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            rowCount = cursor.getInt(0);
        }
        cursor.close();
        return rowCount;
    }
}
