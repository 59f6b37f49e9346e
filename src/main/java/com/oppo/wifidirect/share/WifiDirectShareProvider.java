/*
 * Stores file-share tasks in one SQLite table and serves them as a content provider. URI_MATCHER
 * splits the collection path share_tasks from a numeric single-row path, and each operation builds
 * its SQL from that match. Every operation first checks that the database file still exists. If it
 * is gone, the operation closes the shared mDb handle and asks DatabaseHelper for a new one.
 * Writes send change notifications that cursors returned by query are registered to receive.
 */
package com.oppo.wifidirect.share;

import static com.oppo.wifidirect.share.WifiDirectShareTaskMetaData.*;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class WifiDirectShareProvider extends ContentProvider {

    public static final String AUTHORITY = "com.oppo.provider.wifidirect.share";
    public static final String DATABASE_NAME = "share.db";
    public static final int DATABASE_VERSION = 1;

    // Types of URIs.
    private static final int MULTIPLE_TASK_URI = 1;
    private static final int SINGLE_TASK_URI = 2;
    private static final int LIVE_FOLDER_URI = 3;

    /**
     * Identity map over the table's columns, given to the query builder so that a null projection
     * selects all of these columns.
     */
    private static HashMap<String, String> sProjectionMap;
    private static final UriMatcher URI_MATCHER;

    static {
        sProjectionMap = new HashMap<String, String>();
        sProjectionMap.put(WifiDirectShareTaskMetaData._ID, WifiDirectShareTaskMetaData._ID);
        sProjectionMap.put(TASK_TYPE, TASK_TYPE);
        sProjectionMap.put(TASK_STATE, TASK_STATE);
        sProjectionMap.put(TASK_RESULT, TASK_RESULT);
        sProjectionMap.put(TASK_OBJECT_NAME, TASK_OBJECT_NAME);
        sProjectionMap.put(TASK_OBJECT_URI, TASK_OBJECT_URI);
        sProjectionMap.put(TASK_OBJECT_FILE, TASK_OBJECT_FILE);
        sProjectionMap.put(TASK_MIMETYPE, TASK_MIMETYPE);
        sProjectionMap.put(TASK_PEER_NAME, TASK_PEER_NAME);
        sProjectionMap.put(TASK_TOTAL_BYTES, TASK_TOTAL_BYTES);
        sProjectionMap.put(TASK_DONE_BYTES, TASK_DONE_BYTES);
        sProjectionMap.put(TASK_CREATION_DATE, TASK_CREATION_DATE);
        sProjectionMap.put(TASK_MODIFIED_DATE, TASK_MODIFIED_DATE);

        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME, MULTIPLE_TASK_URI);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "/#", SINGLE_TASK_URI);
    }
    
    private static final String TAG = "WifiDirectShareProvider";

    private DatabaseHelper mDbHelper;
    /**
     * Shared handle that each operation reassigns from the helper before it touches the table.
     */
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {

        mDbHelper = new DatabaseHelper(getContext());
        // Opening here creates share.db and its table on first run through
        // DatabaseHelper.onCreate, and gives the other methods a handle whose file path they can
        // check.
        mDb = mDbHelper.getWritableDatabase();

        return true;
    }
    
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;

        // If the file was deleted while open, the stale handle is closed so that the helper opens
        // a new database, which recreates the file and an empty table; while the file exists the
        // helper hands back the handle it already holds.
        File dbfile = new File(mDb.getPath());
        if (!dbfile.exists()) {
            mDb.close();
        }
        mDb = mDbHelper.getWritableDatabase();

        switch (URI_MATCHER.match(uri)) {
        case MULTIPLE_TASK_URI:
            count = mDb.delete(TABLE_NAME, where, whereArgs);
            break;

        case SINGLE_TASK_URI:
            String task = uri.getPathSegments().get(1);
            // For .../share_tasks/5 with where "state=8" the clause becomes _id=5 AND (state=8);
            // an empty where leaves _id=5 alone.
            count = mDb.delete(TABLE_NAME, _ID + "=" + task
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the request URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * The collection URI gets the dir MIME type and a numeric row URI gets the item type.
     */
    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (URI_MATCHER.match(uri)) {
            case MULTIPLE_TASK_URI:
                type = CONTENT_TYPE;
                break;
            case SINGLE_TASK_URI:
                type = CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The stale-file check runs before URI validation, so even a rejected URI can close the
        // handle.
        File dbfile = new File(mDb.getPath());
        if (!dbfile.exists()) {
            mDb.close();
        }
        if (URI_MATCHER.match(uri) != MULTIPLE_TASK_URI) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        // ContentValues reports a key as present even when its value is null, so this only checks
        // that these five columns were supplied.
        boolean isRequestInsert = values.containsKey(TASK_TYPE) 
                && values.containsKey(TASK_STATE) && values.containsKey(TASK_OBJECT_URI) 
                && values.containsKey(TASK_MIMETYPE) && values.containsKey(TASK_PEER_NAME);
        if (!isRequestInsert) {
            throw new SQLException("insert fail: required property is null, uri: " + uri);
        }

        // Optional columns get defaults: empty strings for name, file and result, 0 for both byte
        // counts, and the current time for both dates, read by two calls that may differ by a
        // millisecond.
        if (values.containsKey(TASK_OBJECT_NAME) == false) {
            values.put(TASK_OBJECT_NAME, "");
        }
        if (values.containsKey(TASK_OBJECT_FILE) == false) {
            values.put(TASK_OBJECT_FILE, "");
        }
        if (values.containsKey(TASK_RESULT) == false) {
            values.put(TASK_RESULT, "");
        }
        if (values.containsKey(TASK_TOTAL_BYTES) == false) {
            values.put(TASK_TOTAL_BYTES, 0);
        }
        if (values.containsKey(TASK_DONE_BYTES) == false) {
            values.put(TASK_DONE_BYTES, 0);
        }
        if (values.containsKey(TASK_CREATION_DATE) == false) {
            values.put(TASK_CREATION_DATE, System.currentTimeMillis());
        }
        if (values.containsKey(TASK_MODIFIED_DATE) == false) {
            values.put(TASK_MODIFIED_DATE, System.currentTimeMillis());
        }

        mDb = mDbHelper.getWritableDatabase();

        // insert returns -1 on failure rather than throwing, and the caller then gets null with no
        // notification; for a new row 7 observers of .../share_tasks/7 are notified and that URI
        // is returned.
        long rowId = mDb.insert(TABLE_NAME, null, values);
        if (rowId != -1) {
            Uri taskUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(taskUri, null);
            return taskUri;
        }

        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (URI_MATCHER.match(uri)) {
        case MULTIPLE_TASK_URI:
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(sProjectionMap);
            break;

        case SINGLE_TASK_URI:
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(sProjectionMap);
            // The id segment limits the query to that row, combined by the builder with any caller
            // selection.
            qb.appendWhere(_ID + "=" + uri.getPathSegments().get(1));
            break;

        case LIVE_FOLDER_URI:
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(sProjectionMap);
            // incoming tasks that succeeded or were removed
            String LIVE_FOLDER_WHERE = "(type == 11 OR type == 2) AND (state == 8 OR state == 99)";
            qb.appendWhere(LIVE_FOLDER_WHERE);

            sortOrder = _ID + " DESC, " + sortOrder;
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;
        // A null or empty sort order falls back to DEFAULT_SORT_ORDER, most recently modified
        // first.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        File dbfile = new File(mDb.getPath());
        if (!dbfile.exists()) {
            Log.w(TAG, "insert: ShareDB is not exist, need create db!");
            mDb.close();
        }
        // Reads reopen the database the same way as writes after the stale-file check.
        mDb = mDbHelper.getReadableDatabase();

        Cursor c = qb.query(mDb, projection, selection, selectionArgs, null, null, orderBy);
        if (c != null) {
            // The notifyChange calls in insert, update and delete reach this cursor through the
            // URI registered here.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Overwrites any modified time in the caller's own ContentValues, so every update
        // refreshes the column and moves the row up in the default order.
        values.put(TASK_MODIFIED_DATE, System.currentTimeMillis());

        File dbfile = new File(mDb.getPath());
        if (!dbfile.exists()) {
            Log.w(TAG, "update: ShareDB is not exist, need create db!");
            mDb.close();
        }
        mDb = mDbHelper.getWritableDatabase();

        int count;
        switch (URI_MATCHER.match(uri)) {
        case MULTIPLE_TASK_URI:
            count = mDb.update(TABLE_NAME, values, where, whereArgs);
            break;

        case SINGLE_TASK_URI:
            String task = uri.getPathSegments().get(1);
            // Builds the same id-plus-where clause as delete.
            count = mDb.update(TABLE_NAME, values, _ID + "=" + task
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Opens share.db at version 1 and calls onCreate when the database is new, including after the
     * file was deleted and reopened.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context c) {
            super(c, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id as INTEGER PRIMARY KEY is the row id that insert returns and that row URIs
            // carry.
            String sql = "CREATE TABLE " + TABLE_NAME + " ("
                    + WifiDirectShareTaskMetaData._ID + " INTEGER PRIMARY KEY, "
                    + WifiDirectShareTaskMetaData.TASK_TYPE + " INTEGER, "
                    + WifiDirectShareTaskMetaData.TASK_STATE + " INTEGER, "
                    + WifiDirectShareTaskMetaData.TASK_RESULT + " TEXT, "
                    + WifiDirectShareTaskMetaData.TASK_OBJECT_NAME + " TEXT, "
                    + WifiDirectShareTaskMetaData.TASK_OBJECT_URI + " TEXT, "
                    + WifiDirectShareTaskMetaData.TASK_OBJECT_FILE + " TEXT, "
                    + WifiDirectShareTaskMetaData.TASK_MIMETYPE + " TEXT, "
                    + WifiDirectShareTaskMetaData.TASK_PEER_NAME + " TEXT, "
                    + WifiDirectShareTaskMetaData.TASK_TOTAL_BYTES + " INTEGER, "
                    + WifiDirectShareTaskMetaData.TASK_DONE_BYTES + " INTEGER, "
                    + WifiDirectShareTaskMetaData.TASK_CREATION_DATE + " INTEGER, "
                    + WifiDirectShareTaskMetaData.TASK_MODIFIED_DATE + " INTEGER"
                    + ");";

            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + " (will destroy all old data)!");
            // Any version change drops the table, losing every stored task, and rebuilds it empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
