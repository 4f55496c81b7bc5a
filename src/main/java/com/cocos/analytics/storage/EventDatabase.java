/*
 * Keeps analytics events as JSON blobs in an SQLite table in the app's cache directory and hands
 * them out in batches for upload. openDatabase must succeed before the table methods do any work;
 * until then each logs an error and returns its empty default. Every method that touches the table
 * locks on the class, so a batch read, an insert and a delete never interleave. queryRecords
 * remembers the row ids it returned and deletePendingRecords removes exactly those, so the two
 * pair around one upload.
 */
package com.cocos.analytics.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.common.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventDatabase {
    /**
     * Single handle shared by every caller; null until openDatabase succeeds, and every read or
     * write of it happens under the class lock.
     */
    private static SQLiteDatabase database;

    /**
     * Row ids of the batch most recently returned by queryRecords; replaced only when a query
     * finds rows.
     */
    private static ArrayList<Integer> pendingIds;

    /**
     * Returns the batch as one JSON array string, or null when the database is unavailable, the
     * query fails or the table is empty; if every row fails to decode the result is "[]" while the
     * ids are still recorded.
     */
    static String queryRecords(int limit) {
        String dataStr = null;
        synchronized (EventDatabase.class) {
            if (database == null) {
                Logger.logError("queryRecordsByCount: database wasn't initialized!");
                return dataStr;
            }

            if (!database.isOpen()) {
                Logger.logError("queryRecordsByCount: database wasn't open!");
                return dataStr;
            }

            if (!beginTransaction(database)) {
                return dataStr;
            }

            Cursor cursor = null;
            try {
                cursor = database.rawQuery("SELECT * FROM event_table limit ?",
                        new String[]{"100"});
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.logException(e);
            }

            finally {
                endTransaction(database);
            }

            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        // A fresh list per batch, so ids from an earlier batch are dropped even if
                        // that batch was never deleted.
                        pendingIds = new ArrayList<>();
                        JSONArray array = new JSONArray();
                        while (cursor.moveToNext()) {
                            int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                            byte[] byteData = cursor.getBlob(cursor.getColumnIndex("value"));
                            // The id is recorded before decoding, so an undecodable row still
                            // belongs to the batch and is deleted with it.
                            pendingIds.add(rowId);
                            JSONObject json = decodeRecord(byteData);
                            if (json != null) {
                                Logger.logDebug("query log record, row id is :" + rowId);
                                array.put(json);
                            }
                        }
                        dataStr = array.toString();
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                } finally {
                    cursor.close();
                }
            }
        }
        return dataStr;
    }

    /**
     * Turns a stored blob back into a JSONObject by reading it as text in the platform default
     * charset, line by line; dropping line breaks keeps valid JSON valid because they can only sit
     * as whitespace between tokens. Returns null for a null blob or text that does not parse.
     */
    private static JSONObject decodeRecord(byte[] blobRecord) {
        if (blobRecord != null) {
            ByteArrayInputStream byteInStream = new ByteArrayInputStream(blobRecord);
            InputStreamReader streamReader = new InputStreamReader(byteInStream);
            BufferedReader reader = new BufferedReader(streamReader, 8192);
            StringBuilder json = new StringBuilder();
            try {
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    json.append(line);
                }
                return new JSONObject(json.toString());
            } catch (IOException | JSONException e) {
                Logger.logException(e);
            }
        }
        return null;
    }

    /**
     * Appends one row with the given tag and bytes, logging and giving up if the database is not
     * open or the insert throws.
     */
    static void insertRecord(String what, byte[] data) {
        synchronized (EventDatabase.class) {
            if (database == null) {
                Logger.logError("insertOneRecordToTable: database wasn't initialized!");
                return;
            }

            if (!database.isOpen()) {
                Logger.logError("insertOneRecordToTable: database wasn't open!");
                return;
            }

            // Trimming comes first, so the new row is never the one removed; afterwards the table
            // holds 1000 rows, or 1001 when it held exactly 1000 before.
            trimOldRecords();

            ContentValues values = new ContentValues();
            values.put("what", what);
            values.put("value", data);
            if (!beginTransaction(database)) {
                return;
            }

            try {
                database.insert("event_table", null, values);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.logException(e);
            } finally {
                endTransaction(database);
            }
        }
    }

    /**
     * Opens the database file, creating the file and the table if needed, and returns true once
     * the static handle is set; a missing SDK context or any failure creating or opening the file
     * leaves the handle null and returns false.
     */
    static boolean openDatabase() {
        boolean opened = false;
        synchronized (EventDatabase.class) {
            if (database == null) {
                Context context = CAAgent.sharedInstance().getContext();
                if (context == null) {
                    Logger.logError("Please init sdk first!");
                    return opened;
                }
                // The file lives in the cache directory, which the platform may clear, taking
                // unsent events with it.
                File file = new File(context.getCacheDir().getAbsolutePath()
                        + "/cocos_analytics.db");
                if (!file.exists()) {
                    try {
                        if (!file.createNewFile()) {
                            Logger.logError("create SQLite db file failed!");
                            return opened;
                        }
                    } catch (IOException e) {
                        Logger.logException(e);
                        return opened;
                    }
                }

                try {
                    database = SQLiteDatabase.openOrCreateDatabase(file, null);
                    Logger.logDebug("open or create table in database ...");
                    // IF NOT EXISTS lets this run on every open without touching an existing
                    // table; AUTOINCREMENT means ids of deleted rows are not reused.
                    database.execSQL("CREATE TABLE IF NOT EXISTS event_table("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, what char, value BLOB);");
                } catch (Exception e) {
                    Logger.logException(e);
                    return opened;
                }
            }
            if (database != null) {
                opened = true;
            }
        }
        return opened;
    }

    /**
     * Returns false instead of throwing so callers can stop before touching the table; false means
     * no transaction was started, so endTransaction must not follow.
     */
    private static boolean beginTransaction(SQLiteDatabase database) {
        try {
            if (database != null) {
                database.beginTransaction();
                return true;
            }
            return false;
        } catch (Exception ex) {
            Logger.logException(ex);
            return false;
        }
    }

    /**
     * Deletes one row in its own transaction; trimOldRecords calls it while already holding the
     * class lock, which Java locks allow re-entering.
     */
    private static void deleteRecord(int rowId) {
        synchronized (EventDatabase.class) {
            if (database == null) {
                Logger.logError("delOneRecord: database wasn't initialized!");
                return;
            }

            if (!database.isOpen()) {
                Logger.logError("delOneRecord: database wasn't open!");
                return;
            }
            if (!beginTransaction(database)) {
                return;
            }

            String sqlStr = "delete from event_table where _id  = " + rowId;
            try {
                database.execSQL(sqlStr);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.logException(e);
            } finally {
                endTransaction(database);
            }
        }
    }

    /**
     * True only when the handle exists and SQLite still reports it open.
     */
    static boolean isOpen() {
        boolean open = false;
        synchronized (EventDatabase.class) {
            if (database != null) {
                open = database.isOpen();
            }
            Logger.logDebug("isDataBaseOpen : " + open);
        }
        return open;
    }

    /**
     * Commits only if setTransactionSuccessful ran since beginTransaction; otherwise the work is
     * rolled back. Errors are logged and reported as false.
     */
    private static boolean endTransaction(SQLiteDatabase database) {
        try {
            if (database != null) {
                database.endTransaction();
                return true;
            }
            return false;
        } catch (Exception ex) {
            Logger.logException(ex);
            return false;
        }
    }

    /**
     * Returns the row count, or 0 when the database is unavailable or the query fails, so callers
     * read any failure as an empty table.
     */
    static int countRecords() {
        int resultNum = 0;
        synchronized (EventDatabase.class) {
            if (database == null) {
                Logger.logError("queryRecordsCount: database wasn't initialized!");
                return resultNum;
            }

            if (!database.isOpen()) {
                Logger.logError("queryRecordsCount: database wasn't open!");
                return resultNum;
            }

            if (!beginTransaction(database)) {
                return resultNum;
            }

            Cursor cursor = null;
            try {
                cursor = database.rawQuery("SELECT count(*) FROM event_table", null);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.logException(e);
            } finally {
                endTransaction(database);
            }

            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    resultNum = cursor.getInt(0);
                } catch (Exception e) {
                    Logger.logException(e);
                } finally {
                    cursor.close();
                }
            }
        }
        return resultNum;
    }

    /**
     * Deletes every id left by the last queryRecords call in one transaction, so either all go or,
     * if a statement throws, none do. The list is not cleared, so a second call repeats deletes
     * that then match no rows.
     */
    static void deletePendingRecords() {
        synchronized (EventDatabase.class) {
            if (database == null) {
                Logger.logError("delRecordsByCount: database wasn't initialized!");
                return;
            }

            if (!database.isOpen()) {
                Logger.logError("delRecordsByCount: database wasn't open!");
                return;
            }

            if (!beginTransaction(database)) {
                return;
            }

            try {
                if (pendingIds != null) {
                    for (int i = 0; i < pendingIds.size(); i++) {
                        String sql = "delete from event_table where _id = " + pendingIds.get(i);
                        database.execSQL(sql);
                    }
                }

                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.logException(e);
            } finally {
                endTransaction(database);
            }
        }
    }

    /**
     * Caps the table near a thousand rows by deleting rows from the front of an unfiltered scan,
     * only when the count exceeds 1000.
     */
    private static void trimOldRecords() {
        synchronized (EventDatabase.class) {
            if (database == null) {
                Logger.logError("queryMaxDel: database wasn't initialized!");
                return;
            }

            if (!database.isOpen()) {
                Logger.logError("queryMaxDel: database wasn't open!");
                return;
            }

            if (!beginTransaction(database)) {
                return;
            }

            Cursor cursor = null;
            try {
                cursor = database.query("event_table", null, null, null, null, null, null);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.logException(e);
            } finally {
                endTransaction(database);
            }

            if (cursor != null) {
                try {
                    if (cursor.getCount() > 1000) {
                        int delNum = cursor.getCount();
                        int count = 0;
                        while (cursor.moveToNext()) {
                            int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                            deleteRecord(rowId);

                            count++;
                            // The loop stops once count exceeds delNum - 1000, so it deletes
                            // delNum - 999 rows: with 1003 rows it breaks after the fourth delete,
                            // leaving 999.
                            if (count > delNum - 1000) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                } finally {
                    cursor.close();
                }
            }
        }
    }
}
