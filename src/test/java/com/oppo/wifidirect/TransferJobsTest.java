/*
 * Runs two phones inside one Robolectric host and moves real files between them over the loopback
 * address: an owner whose control service listens on Constants.PORT, and a client that connects to
 * it. Most tests first connect the owner, wait until its server socket is bound, connect the
 * client and start sends; await then runs the host until a condition holds or runUntil gives up.
 * Results are read back from the host's transfer rows, toasts, notifications and activities, and
 * private service fields are read by reflection to watch sockets and threads. Both phones are
 * disconnected after every test, client first.
 */
package com.oppo.wifidirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.oppo.wifidirect.share.WifiDirectShareTask;
import com.oppo.wifidirect.share.WifiDirectShareTaskMetaData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** The jobs of two phones, each a DataService and ControlService pair, over loopback. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {
    /**
     * A new folder per test; file() creates source files here, and newFile throws if a name is
     * already taken, so each name is used once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private AndroidHost host;
    private AndroidHost.Phone owner;
    private AndroidHost.Phone client;

    @Before
    public void setUp() {
        // Both phones come from one host, and the assertions read rows, toasts and activities from
        // the host, not from either phone.
        host = new AndroidHost(null);
        owner = host.new Phone();
        client = host.new Phone();
    }

    @After
    public void tearDown() {
        client.disconnect();
        owner.disconnect();
    }

    @Test
    public void connectStartsTheOwnerListeningAndTheClientConnecting() throws Exception {
        owner.connect(true, loopback);
        await(this::ownerListens);
        assertFalse("only the owner's group address is listened on",
                connects(InetAddress.getByName("127.0.0.2"), Constants.PORT));
        await(() -> connects(Constants.PORT));
        owner.disconnect();
        // After disconnect the owner holds neither a data nor a control service.
        assertNull(owner.data);
        assertNull(owner.control);

        // Here the test itself listens on the port; accept() returning within the five-second
        // timeout shows the client connects on its own, without any owner service. A timeout would
        // throw and fail the test.
        try (ServerSocket ownerLink = new ServerSocket(Constants.PORT)) {
            ownerLink.setSoTimeout(5000);
            client.connect(false, loopback);
            ownerLink.accept().close();
        }
    }

    @Test
    public void aRepeatedConnectionBroadcastKeepsTheNewLinkWhenTheOldOneEnds() throws Exception {
        connect();
        // Waiting for mSocket means the owner has taken the client's first link before the second
        // connect arrives.
        await(() -> ReflectionHelpers.getField(owner.control.get(), "mSocket") != null);
        Thread first = ReflectionHelpers.getField(owner.control.get(), "mControlThread");
        ServerSocket firstListener = ReflectionHelpers.getField(owner.control.get(), "mServerSocket");
        // A second connect for the owner while the first link is still up.
        owner.connect(true, loopback);
        // Waits for a listener that is bound and is a different ServerSocket object from the first
        // one.
        await(() -> ownerListens() && ReflectionHelpers.getField(owner.control.get(), "mServerSocket") != firstListener);
        // Ending the client's link must end the first control thread; join waits up to five
        // seconds before isAlive is checked.
        client.disconnect();
        first.join(5000);
        assertFalse(first.isAlive());

        // The new listener must still work: the client connects again and one received row
        // finishes.
        client.connect(false, loopback);
        client.send(Arrays.asList(file("a.txt", 10)));
        await(finished(11, 1));
    }

    @Test
    public void sendFilesFromTheOwner() throws Exception {
        connect();
        File photo = file("photo.jpg", 200000);
        Uri vcard = Uri.parse("content://contacts/as_vcard/card.vcf");
        // The content resolver hands this stream out for the vcard URI; the test expects the copy
        // to be stored as card.vcf.
        shadowOf(host.app.getContentResolver()).registerInputStream(vcard,
                new ByteArrayInputStream("BEGIN:VCARD\nEND:VCARD\n".getBytes()));
        // Four URIs: the photo twice, the vcard, and a file that does not exist. Only two received
        // rows and two sent rows are expected, so neither the repeat nor the missing file ends up
        // as a sent row.
        ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(photo), vcard, Uri.fromFile(photo),
                Uri.fromFile(new File(tmp.getRoot(), "missing.txt"))));
        owner.send(uris);

        await(finished(11, 2));
        // The notification can come after the rows finish, so it is awaited on its own.
        await(() -> notification("Files sent") != null);
        assertSameBytes(photo, receivedFile("photo.jpg"));
        assertEquals("BEGIN:VCARD\nEND:VCARD\n", new String(Files.readAllBytes(receivedFile("card.vcf").toPath())));
        List<WifiDirectShareTask> sent = host.rows(1);
        assertEquals(2, sent.size());
        for (WifiDirectShareTask row : sent) {
            assertEquals(WifiDirectShareTask.STATE_SUCCESS, row.getState());
            assertTrue(host.toasts.contains("Sent " + row.getObjectName()));
        }
        // notification() builds "title: text", so the text here is "2 done, 0 failed".
        assertEquals("Files sent: 2 done, 0 failed", notification("Files sent"));
    }

    @Test
    public void receiveFilesOnTheOwner() throws Exception {
        connect();
        File photo = file("photo.jpg", 50000);
        File note = file("note.txt", 10);
        client.send(Arrays.asList(photo, note));

        await(finished(11, 2));
        await(() -> notification("Files received") != null);
        for (File sent : Arrays.asList(photo, note)) {
            File received = receivedFile(sent.getName());
            // Each received file must sit under Constants.STORE_PATH + "TransferFiles" and be
            // handed to the media scanner.
            assertEquals(Constants.STORE_PATH + "TransferFiles", received.getParent());
            assertSameBytes(sent, received);
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(received.getPath()));
        }
        for (WifiDirectShareTask row : host.rows(11)) {
            assertEquals(WifiDirectShareTask.STATE_SUCCESS, row.getState());
        }
        // One summary activity is expected for the whole receive, counting photo.jpg as a picture
        // and note.txt as something else.
        assertEquals(1, host.activities.size());
        String shown = AndroidHost.shownText(host.activities.get(0));
        assertTrue(shown, shown.contains("Pictures: 1") && shown.contains("Others: 1")
                && shown.contains("Saved in Phone/"));
        // Clicking the positive button must close the summary once host.idle() has run the click's
        // work.
        host.activities.get(0).findViewById(android.R.id.button1).performClick();
        host.idle();
        assertTrue(host.activities.get(0).isFinishing());
        assertEquals("Files received: 2 done, 0 failed", notification("Files received"));
    }

    @Test
    public void theClientWaitsForASlowOwnerToListen() throws Exception {
        connect();
        client.send(Arrays.asList(file("a.txt", 10)));
        // only the client's send request runs; the owner hears of it after the client's first try
        Map<?, ?> clientTransfers = ReflectionHelpers.getField(client.data.get(), "recordMap");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Robolectric has one main looper for both phones; running it one task at a time, and only
        // until the client has a record or five seconds pass, keeps the rest of the owner's queued
        // work from running yet.
        for (long end = System.currentTimeMillis() + 5000; clientTransfers.isEmpty() && System.currentTimeMillis() < end; ) {
            if (!main.isIdle()) {
                main.runOneTask();
            }
        }
        // A real 1.5-second wait with nothing run on the looper, so the client's first try cannot
        // reach a ready owner and it must try again; await then lets both sides run.
        Thread.sleep(1500);
        await(finished(11, 1));
    }

    @Test
    public void receiveWithoutStorageOrRoom() throws Exception {
        connect();
        // With storage removed, the one receive must end with STATE_ERROR_NO_SDCARD.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        client.send(Arrays.asList(file("a.txt", 10)));
        await(finished(11, 1));
        assertEquals(WifiDirectShareTask.STATE_ERROR_NO_SDCARD, host.rows(11).get(0).getState());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage back, but five free blocks; a 12288-byte file (3 × 4096) must end with
        // STATE_ERROR_SDCARD_FULL. No summary activity may appear, since neither receive so far
        // succeeded.
        host.setFreeBlocks(5);
        client.send(Arrays.asList(file("b.txt", 3 * 4096)));
        await(finished(11, 2));
        assertEquals(WifiDirectShareTask.STATE_ERROR_SDCARD_FULL, host.rows(11).get(1).getState());
        assertTrue(host.activities.isEmpty());

        File noRoom = file("c.bin", 3 * 4096);
        // fits is picked so the sender sends it after noRoom; four received rows in all, and the
        // small file still arriving shows one file that lacks room does not end the rest of the
        // send.
        File fits = fileSentAfter(noRoom, 10);
        client.send(Arrays.asList(noRoom, fits));
        await(finished(11, 4));
        assertSameBytes(fits, receivedFile(fits.getName()));
    }

    @Test
    public void severalSendsInARow() throws Exception {
        connect();
        File first = file("first.bin", 300000);
        File second = file("second.bin", 1000);
        // Two sends are started back to back, before the first, much larger one can finish; both
        // must arrive intact.
        client.send(Arrays.asList(first));
        client.send(Arrays.asList(second));
        await(finished(11, 2));
        assertSameBytes(first, receivedFile("first.bin"));
        assertSameBytes(second, receivedFile("second.bin"));

        // a file of another receive, still queued, stays so when this one ends
        WifiDirectShareTask other = new WifiDirectShareTask(11);
        // A pending receive row put straight into the provider; the count of 3 done must ignore
        // it.
        other.setState(WifiDirectShareTask.STATE_PENDING);
        host.app.getContentResolver().insert(WifiDirectShareTaskMetaData.CONTENT_URI, other.getContentValues());
        client.send(Arrays.asList(file("third.txt", 10)));
        await(() -> "Files received: 3 done, 0 failed".equals(notification("Files received")));

    }

    @Test
    public void cancelFromTheProgressNotification() throws Exception {
        startLongTransfer();
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so a
        // non-null result shows the progress notification registered this cancel intent for
        // DataService with request code 1.
        PendingIntent close = PendingIntent.getService(host.app, 1,
                new Intent("ACTION_WIFIDIRECT_CANCEL_FILE_TRANSFER").setClass(host.app, DataService.class),
                PendingIntent.FLAG_NO_CREATE);
        assertNotNull(close);
        close.send();
        // Sending the PendingIntent only queues a service start; deliverStartedServices hands it
        // to the client's service.
        client.deliverStartedServices();

        await(() -> host.toasts.contains("Sending interrupted"));
        assertLongTransferStopped();
    }

    @Test
    public void storageTakenAwayCancelsEveryTransfer() throws Exception {
        startLongTransfer();
        // The eject is broadcast on the owner only, yet both the sending and the receiving side
        // must report an interruption.
        owner.broadcast(new Intent(Intent.ACTION_MEDIA_EJECT,
                Uri.fromFile(Environment.getExternalStorageDirectory())));

        await(() -> host.toasts.contains("Sending interrupted") && host.toasts.contains("Receiving interrupted"));
        assertLongTransferStopped();
    }

    @Test
    public void disconnectStopsRunningTransfers() throws Exception {
        startLongTransfer();
        // No cancel at all: disconnecting both phones alone must leave no row still in state 1.
        client.disconnect();
        owner.disconnect();
        assertLongTransferStopped();
    }

    @Test
    public void pauseDropsPendingTasksAndStopReleasesTheLink() throws Exception {
        owner.connect(true, loopback);
        await(this::ownerListens);
        // After stop the owner holds no control service and the port soon refuses connections.
        owner.deliver(command("stop"));
        assertNull(owner.control);
        await(() -> !connects(Constants.PORT));

        File file = file("a.txt", 10);
        client.send(Arrays.asList(file));
        // Pause reaches the client before it has a link; after connecting, running the host for
        // 1500 leaves no rows, so the queued send was dropped.
        client.deliver(command("pause"));
        connect();
        // A condition that never holds makes runUntil simply run the host for the given time.
        host.runUntil(() -> false, 1500);
        assertTrue(host.rows().isEmpty());

        // The same file sent again after the pause goes through: one received row finishes.
        client.send(Arrays.asList(file));
        await(finished(11, 1));

        Thread clientLink = ReflectionHelpers.getField(client.control.get(), "mControlThread");
        // Pause on a connected client must end its control thread within five seconds.
        client.deliver(command("pause"));
        clientLink.join(5000);
        assertFalse("pause ends the control thread", clientLink.isAlive());

        // a start that reaches the owner's service after its stop, before it is destroyed
        owner.control.withIntent(command("stop")).startCommand(0, 100);
        owner.control.withIntent(command("start").putExtra("groupRole", 0)
                .putExtra("address", loopback.getHostAddress())).startCommand(0, 101);
        await(this::ownerListens);
        client.connect(false, loopback);
        client.send(Arrays.asList(file("b.txt", 10)));
        await(finished(11, 2));

        Thread ownerLink = ReflectionHelpers.getField(owner.control.get(), "mControlThread");
        // Destroying the service without a stop command must still end its control thread.
        owner.control.destroy();
        owner.control = null;
        ownerLink.join(5000);
        assertFalse("a destroyed service ends its control thread", ownerLink.isAlive());
    }

    @Test
    public void tapOnAFinishedTransfersNotificationClearsThatDirection() throws Exception {
        connect();
        client.send(Arrays.asList(file("a.txt", 10)));
        await(finished(11, 1));
        await(() -> notification("Files sent") != null && notification("Files received") != null);

        // Tapping the "Files sent" notification must clear only the sending side: its rows become
        // STATE_CLEARED and its notification goes, while the received row stays STATE_SUCCESS and
        // its notification stays.
        notificationFor("Files sent").contentIntent.send();
        host.idle();
        assertNull(notification("Files sent"));
        assertEquals(WifiDirectShareTask.STATE_CLEARED, host.rows(1).get(0).getState());
        assertEquals(WifiDirectShareTask.STATE_SUCCESS, host.rows(11).get(0).getState());
        assertNotNull(notification("Files received"));
    }

    /** The owner first: a client that comes before the owner listens finds no link. */
    private void connect() {
        owner.connect(true, loopback);
        await(this::ownerListens);
        client.connect(false, loopback);
    }

    private boolean ownerListens() {
        // isBound is true once bind has run, so a client can connect from then on.
        ServerSocket link = ReflectionHelpers.getField(owner.control.get(), "mServerSocket");
        return link != null && link.isBound();
    }

    /** A gigabyte (sparse) ahead of a small file, sent by the client: long enough to stop midway. */
    private void startLongTransfer() throws IOException {
        connect();
        // setLength makes a file of 1L << 30 = 1073741824 bytes without writing the data, big
        // enough to still be moving when a test interrupts it.
        File big = tmp.newFile("big.bin");
        try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
            sparse.setLength(1L << 30);
        }
        client.send(Arrays.asList(big, file("small.txt", 10)));
        // Both files have received rows, so the transfer is under way on the owner before the test
        // interrupts it.
        await(() -> host.rows(11).size() == 2);
    }

    private void assertLongTransferStopped() {
        // Waits until some rows exist and none is in state 1; then only the big file's row must be
        // STATE_FAILURE, and small.txt may end in any state.
        await(() -> !host.rows().isEmpty() && host.rows().stream().noneMatch(row -> row.getState() == 1));
        for (WifiDirectShareTask row : host.rows()) {
            if (row.getObjectName().equals("big.bin")) {
                assertEquals(WifiDirectShareTask.STATE_FAILURE, row.getState());
            }
        }
    }

    private Intent command(String command) {
        // An explicit ControlService intent with a "command" extra, given to a phone through
        // deliver or to a service controller through withIntent.
        return new Intent(host.app, ControlService.class).putExtra("command", command);
    }

    /**
     * Holds once exactly count rows of that type exist and none is in state 1; fewer or more rows
     * keep await waiting.
     */
    private BooleanSupplier finished(int type, int count) {
        return () -> {
            List<WifiDirectShareTask> rows = host.rows(type);
            return rows.size() == count && rows.stream().noneMatch(row -> row.getState() == 1);
        };
    }

    private void await(BooleanSupplier done) {
        // Fails the test when runUntil reports the condition did not hold within the limit of
        // 15000.
        assertTrue(host.runUntil(done, 15000));
    }

    private Notification notificationFor(String title) {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Takes the first notification whose EXTRA_TITLE matches; String.valueOf turns a
            // missing title into "null", which no test looks for.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    private String notification(String title) {
        Notification n = notificationFor(title);
        // Title "Files sent" with text "2 done, 0 failed" gives "Files sent: 2 done, 0 failed";
        // null when no such notification is posted.
        return n == null ? null : title + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private File receivedFile(String name) {
        // Takes the received copy's path from the first received row of that name; with none, the
        // AssertionError names the file.
        for (WifiDirectShareTask row : host.rows(11)) {
            if (row.getObjectName().equals(name)) {
                return new File(row.getData());
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private File file(String name, int size) throws IOException {
        File file = tmp.newFile(name);
        byte[] bytes = new byte[size];
        // Seeding with the size makes the contents repeatable, so a failing comparison shows the
        // same bytes on every run.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void assertSameBytes(File expected, File actual) throws IOException {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    /** A file that the sender, which keys its files by File in a HashMap, sends after the given one. */
    private File fileSentAfter(File first, int size) throws IOException {
        // Tries after0.txt, after1.txt and so on, each in a fresh two-entry HashMap with first,
        // until first comes out of the iterator first; that name is then created with the given
        // size.
        for (int i = 0; ; i++) {
            Map<File, Boolean> sender = new HashMap<File, Boolean>();
            sender.put(first, true);
            sender.put(new File(tmp.getRoot(), "after" + i + ".txt"), true);
            if (sender.keySet().iterator().next().equals(first)) {
                return file("after" + i + ".txt", size);
            }
        }
    }

    private boolean connects(int port) {
        return connects(loopback, port);
    }

    private boolean connects(InetAddress address, int port) {
        // A successful connect is closed at once; any IOException, such as a refused connection,
        // gives false.
        try (Socket socket = new Socket(address, port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
