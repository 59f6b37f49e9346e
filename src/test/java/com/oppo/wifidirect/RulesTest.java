package com.oppo.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.oppo.wifidirect.share.MimeType;
import com.oppo.wifidirect.share.MimeUtils;
import com.oppo.wifidirect.share.UriData;
import com.oppo.wifidirect.share.UriDataUtils;
import com.oppo.wifidirect.share.Utils;
import com.oppo.wifidirect.util.TaskQueue;
import com.oppo.wifidirect.util.WifiP2pNamedTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules that sending and receiving rest on: the task queue, shared URIs, received names. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void taskQueueRunsInOrderOnlyWhileAwake() throws Exception {
        TaskQueue queue = new TaskQueue();
        List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        queue.execute(task("a", ran));
        queue.execute(task("b", ran));
        // The pause is long enough for an awake queue's thread to run both tasks, so an empty list
        // shows that the queue started held.
        Thread.sleep(200);
        assertTrue("a new queue is held", ran.isEmpty());
        queue.wakeUpTaskQueue();
        awaitSize(ran, 2);

        queue.holdTaskQueue();
        queue.execute(task("c", ran));
        Thread.sleep(200);
        // c is still waiting behind the hold, so cancelling drops it; d is queued after the cancel
        // and is the only task the wake runs.
        queue.cancelPendingTasks();
        queue.execute(task("d", ran));
        queue.wakeUpTaskQueue();
        awaitSize(ran, 3);
        assertEquals(List.of("a", "b", "d"), ran);

        queue.close();
        // After close, execute ignores new tasks and the queue's thread has returned from its
        // loop, so the count stays at 3.
        queue.execute(task("e", ran));
        Thread.sleep(200);
        assertEquals(3, ran.size());
    }

    @Test
    public void sharedUrisThatCanAndCannotBeRead() throws Exception {
        File photo = tmp.newFile("photo.jpg");
        Files.write(photo.toPath(), new byte[123]);
        UriData file = UriDataUtils.getUriData(app, Uri.fromFile(photo));
        assertEquals("photo.jpg", file.getName());
        assertEquals(photo.getPath(), file.getData());
        assertEquals(123, file.getSize());
        assertNull(UriDataUtils.getUriData(app, Uri.fromFile(new File(tmp.getRoot(), "gone.jpg"))));

        // The field is set before the provider is created, since Robolectric builds MediaProvider
        // itself and the static field is how the test reaches it.
        MediaProvider.path = photo.getPath();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        assertEquals(photo.getPath(), UriDataUtils.getUriData(app, Uri.parse("content://media/external/1")).getData());

        Uri vcard = Uri.parse("content://contacts/as_vcard/1");
        // No _data path comes back for this URI, so getUriData copies the registered 7-byte stream
        // into the app's files folder. For /2 no stream is registered, and the test expects null.
        shadowOf(app.getContentResolver()).registerInputStream(vcard, new ByteArrayInputStream(new byte[7]));
        UriData copy = UriDataUtils.getUriData(app, vcard);
        assertEquals(7, copy.getSize());
        assertTrue(copy.getData().startsWith(app.getFilesDir().getPath()));
        assertNull(UriDataUtils.getUriData(app, Uri.parse("content://contacts/as_vcard/2")));
    }

    @Test
    public void receivedNames() throws Exception {
        assertEquals("card.vcf", MimeUtils.applyVcardExt("card", 256));
        assertEquals("card.vcf", MimeUtils.applyVcardExt("card.vcf", 256));
        // The 300 characters are cut to 252, so adding ".vcf" gives exactly 256.
        String longName = MimeUtils.applyVcardExt("x".repeat(300), 256);
        assertEquals(256, longName.length());
        assertTrue(longName.endsWith(".vcf"));

        String first = Utils.generateFileSavePath(app, "a.txt");
        assertEquals(Constants.STORE_PATH + "TransferFiles/a.txt", first);
        // With a.txt now taken, the save path's loop tries i = 1 and returns a(1).txt.
        new File(first).getParentFile().mkdirs();
        new File(first).createNewFile();
        String second = Utils.generateFileSavePath(app, "a.txt");
        assertEquals(Constants.STORE_PATH + "TransferFiles/a(1).txt", second);
        new File(first).delete();

        // getExtensionFromFileName gives "JPG"; getDirTypeFromExtension lowercases it before the
        // MIME lookup, so it still maps to pictures.
        assertEquals(R.string.dir_pictures, MimeType.getDirTypeFromExtension(MimeType.getExtensionFromFileName("/x/a.JPG")));
        assertEquals(R.string.dir_music, MimeType.getDirTypeFromExtension("mp3"));
        assertEquals(R.string.dir_videos, MimeType.getDirTypeFromExtension("mp4"));
        // Only the last path element is searched for a dot, so the dot in "x.d" is ignored. The
        // extension is empty and the kind is others.
        assertEquals(R.string.dir_others, MimeType.getDirTypeFromExtension(MimeType.getExtensionFromFileName("/x.d/README")));
    }

    /** A media provider that names its file in _data. */
    public static class MediaProvider extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The list passed in must be synchronized, since the queue's own thread adds to it while the
     * test thread reads it.
     */
    private static WifiP2pNamedTask task(final String name, final List<String> ran) {
        return new WifiP2pNamedTask() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void run() {
                ran.add(name);
            }
        };
    }

    /**
     * Polls up to 200 times at 10 ms, about two seconds, then asserts the exact size, so extra
     * runs fail as well as missing ones.
     */
    private static void awaitSize(List<String> list, int size) throws InterruptedException {
        for (int i = 0; i < 200 && list.size() < size; i++) {
            Thread.sleep(10);
        }
        assertEquals(size, list.size());
    }
}
