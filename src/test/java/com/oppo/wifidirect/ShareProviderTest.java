/*
 * Exercises the transfer-record content provider the way another app would, through the
 * application's ContentResolver, using the column names, URIs and MIME types of
 * WifiDirectShareTaskMetaData. Every insert starts from required(), the smallest set of values the
 * provider accepts. The tests check the defaults of columns left unset, that a row URI reaches one
 * row while the collection URI reaches all of them, that incomplete inserts and unknown paths are
 * refused, and that a WifiDirectShareTask read from a cursor writes its row back whole.
 */
package com.oppo.wifidirect;

import static com.oppo.wifidirect.share.WifiDirectShareTaskMetaData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.oppo.wifidirect.share.WifiDirectShareTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The transfer records, as other apps reach them through the provider. */
@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void insertQueryUpdateDeleteAndTypes() {
        // insert returns the new row's URI, which is then used to query, update and delete just
        // that row.
        Uri row = resolver.insert(CONTENT_URI, required());
        try (Cursor cursor = resolver.query(row, null, null, null, null)) {
            cursor.moveToFirst();
            // Name and total bytes were never supplied, so the provider must fill in an empty name
            // and zero bytes.
            assertEquals("", cursor.getString(cursor.getColumnIndexOrThrow(TASK_OBJECT_NAME)));
            assertEquals(0, cursor.getLong(cursor.getColumnIndexOrThrow(TASK_TOTAL_BYTES)));
            assertEquals(1, cursor.getCount());
        }
        // A second row, so the checks below can tell a single-row operation from one on the whole
        // table.
        resolver.insert(CONTENT_URI, required());

        ContentValues done = new ContentValues();
        done.put(TASK_STATE, 8);
        // The update goes through the row URI, so it counts 1 even though two rows exist.
        assertEquals(1, resolver.update(row, done, null, null));
        // Only the updated row now has state 8, so the selection with one "?" argument matches one
        // of the two rows.
        try (Cursor cursor = resolver.query(CONTENT_URI, null, TASK_STATE + " = ?", new String[] {"8"}, null)) {
            assertEquals(1, cursor.getCount());
        }
        // The collection URI gives the directory type and a row URI gives the item type.
        assertEquals(CONTENT_TYPE, resolver.getType(CONTENT_URI));
        assertEquals(CONTENT_ITEM_TYPE, resolver.getType(row));
        assertEquals(1, resolver.delete(row, null, null));
        // One of the two rows was deleted, so one is left.
        try (Cursor cursor = resolver.query(CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void refusesAnInsertWithoutItsRequiredFieldsAndAnUnknownUri() {
        ContentValues values = required();
        // Without the peer name the provider must refuse the insert with SQLException rather than
        // store a partial row.
        values.remove(TASK_PEER_NAME);
        assertThrows(SQLException.class, () -> resolver.insert(CONTENT_URI, values));
        // Same authority but a path the provider does not match: query, insert and delete must
        // each throw IllegalArgumentException.
        Uri unknown = Uri.parse("content://" + com.oppo.wifidirect.share.WifiDirectShareProvider.AUTHORITY + "/other");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, required()));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }

    @Test
    public void aTaskReadFromItsRowSavesItBackWhole() {
        Uri row = resolver.insert(CONTENT_URI, required());
        WifiDirectShareTask task;
        try (Cursor cursor = resolver.query(row, null, null, null, null)) {
            cursor.moveToFirst();
            // The constructor reads the cursor's current row, so moveToFirst has to come first.
            task = new WifiDirectShareTask(cursor);
        }
        task.setState(8);
        // getContentValues carries every field of the task, so the update must change the state to
        // 8 while peer name and object URI keep the values inserted.
        resolver.update(row, task.getContentValues(), null, null);
        try (Cursor cursor = resolver.query(row, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("peer", cursor.getString(cursor.getColumnIndexOrThrow(TASK_PEER_NAME)));
            assertEquals("file:///sdcard/a.txt", cursor.getString(cursor.getColumnIndexOrThrow(TASK_OBJECT_URI)));
            assertEquals(8, cursor.getInt(cursor.getColumnIndexOrThrow(TASK_STATE)));
        }
    }

    /**
     * Type, state, object URI, MIME type and peer name; the test above shows that dropping the
     * peer name alone makes the insert fail.
     */
    private static ContentValues required() {
        ContentValues values = new ContentValues();
        values.put(TASK_TYPE, 1);
        values.put(TASK_STATE, 1);
        values.put(TASK_OBJECT_URI, "file:///sdcard/a.txt");
        values.put(TASK_MIMETYPE, "text/plain");
        values.put(TASK_PEER_NAME, "peer");
        return values;
    }
}
