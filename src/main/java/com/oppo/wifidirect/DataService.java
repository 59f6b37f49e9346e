/*
 * Moves batches of files between two Wi-Fi Direct peers over plain TCP sockets, as a service that
 * clients bind to for a Messenger. Each send or receive request is recorded in recordMap under its
 * arg2 index. A thread then either listens (groupRole 0) or connects to address on a fixed port
 * pair and hands the socket to a SendCallable or ReceiveCallable on an executor. The callables
 * exchange a header of count, names, sizes and MIME types, then the raw bytes, and keep one task
 * row per file in the share content provider. Each batch has a progress notification whose cancel
 * button returns through onStartCommand to cancel its Future. The start command must set groupRole
 * and address before any request arrives.
 */
package com.oppo.wifidirect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.internal.util.AsyncChannel;
import com.oppo.wifidirect.share.MimeType;
import com.oppo.wifidirect.share.MimeUtils;
import com.oppo.wifidirect.share.SystemUtils;
import com.oppo.wifidirect.share.UriData;
import com.oppo.wifidirect.share.UriDataUtils;
import com.oppo.wifidirect.share.Utils;
import com.oppo.wifidirect.share.WifiDirectShareTask;
import com.oppo.wifidirect.share.WifiDirectShareTaskMetaData;
import com.oppo.wifidirect.ui.HistoryConfirmDialog;
import com.oppo.wifidirect.util.MediaScanner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Worker threads started here call back into the service's private helpers, so fields such as
 * address, groupRole and recordMap are read from several threads.
 */
public class DataService extends Service {
    /**
     * Codes understood by showToast; FILE_PATH shows the caller's own text, while the others map
     * to fixed string resources.
     */
    private final static int SEND_BEGIN_TOAST_MSG = 0;
    private final static int SEND_END_TOAST_MSG = 1;
    private final static int SEND_INTERRUPT_TOAST_MSG = 2;
    private final static int RECEIVE_BEGIN_TOAST_MSG = 3;
    private final static int RECEIVE_END_TOAST_MSG = 4;
    private final static int RECEIVE_INTERRUPT_TOAST_MSG = 5;
    private final static int FILE_PATH = 6;

    private static final String tag = "DataService";
    /**
     * With groupRole 0 this is the local address the listeners bind to; otherwise it is the peer
     * address that connectToPeer dials.
     */
    private String address;
    /**
     * Kept in fields rather than locals so onDestroy can close them and release a thread blocked
     * in accept.
     */
    private ServerSocket sendServerSocket;
    private ServerSocket receiveServerSocket;
    /**
     * Handed out by getMessenger; every message sent to it is dispatched to DataServiceHandler.
     */
    private Messenger mDataMessager;
    private Handler mDataServiceHandler;
    /**
     * Cached pools, so each connected batch runs on its own thread and several batches can be in
     * flight at once.
     */
    private ExecutorService sendExecutor;
    private ExecutorService receiveExecutor;
    /**
     * 0 selects the listening side for both sending and receiving; any other value makes this
     * device connect to address.
     */
    private int groupRole;
    private List sendList;
    ContentResolver mResolver;
    private Resources res;
    private int dataRole;
    private Context mContext;
    private int mServiceStartId;
    /**
     * Live batches keyed by the arg2 index of the request that created them; read and written only
     * while holding mListenerMapLock.
     */
    private HashMap<Integer, TrasferRecord> recordMap = new HashMap<Integer, TrasferRecord>();
    /**
     * Used only to post replies to a request's replyTo Messenger.
     */
    private AsyncChannel mReplyChannel = new AsyncChannel();

    /**
     * Fixed ids for the two summary notifications posted by refreshFinishedOppNotify; each batch's
     * progress notification uses the batch index as its id instead.
     */
    public static final int OPP_NOTIFICATION_ID_IN_FINISHED = 100012;
    public static final int OPP_NOTIFICATION_ID_OUT_FINISHED = 10013;
    /**
     * getFromFutureMap answers this key with null without locking or touching the map.
     */
    private static final int INVALID_LISTENER_KEY = -1;
    private NotificationManager mNm = null;

    /**
     * Requests arrive in what with these codes; replies carry a RESPONSE code and the request's
     * arg2.
     */
    private final int P2P_SEND_FILE_REQUEST = 1;
    private final int P2P_SEND_FILE_RESPONSE_SUCCESS = 2;
    private final int P2P_SEND_FILE_RESPONSE_FAIL = 3;
    private final int P2P_RECEIVE_FILE_REQUEST = 4;
    private final int P2P_RECEIVE_FILE_RESPONSE_SUCCESS = 5;
    private final int P2P_RECEIVE_FILE_RESPONSE_FAIL = 6;
    /**
     * Action of the progress notification's cancel button; the PendingIntent targets this service,
     * so it arrives in onStartCommand rather than mReceiver.
     */
    private final String ACTION_CANCEL_TRANSFER = "ACTION_WIFIDIRECT_CANCEL_FILE_TRANSFER";
    private final IntentFilter mIntentFilter = new IntentFilter();
    /**
     * Cancels every live batch when external storage is shared or ejected, because transfers may
     * be reading or writing files on it at that moment.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(tag, "receive action: " + action);

            if (Intent.ACTION_MEDIA_SHARED.equals(action)) {
                removeAllFuture();
            } else
                if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                    removeAllFuture();
                }
        }
    };

    /**
     * Creates the messenger, both executors and the storage receiver before any request can
     * arrive. The file data scheme is required because the media broadcasts carry a file URI, and
     * a filter without a scheme would not match them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(tag, "onCreate");
        mContext = this;
        mDataServiceHandler = new DataServiceHandler();
        mDataMessager = new Messenger(mDataServiceHandler);
        sendExecutor = Executors.newCachedThreadPool();
        receiveExecutor = Executors.newCachedThreadPool();
        mResolver = getContentResolver();
        res = getResources();

        mIntentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        mIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mIntentFilter.addDataScheme("file");
        registerReceiver(mReceiver, mIntentFilter);

        if (mNm == null) {
            mNm = (NotificationManager) mContext
                    .getSystemService(NOTIFICATION_SERVICE);
        }
    }

    /**
     * Created in onCreate, so requests are handled on the main thread. It only records the batch
     * and starts a thread, keeping blocking socket work off that thread.
     */
    private class DataServiceHandler extends Handler {

        /**
         * Scratch fields shared by every message; each started thread receives its own copy of
         * index through its constructor.
         */
        int index;
        TrasferRecord record;

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case P2P_SEND_FILE_REQUEST:
                // obj holds the content URIs to send and arg2 the batch index chosen by the
                // requester.
                ArrayList<Uri> list = (ArrayList<Uri>) message.obj;
                index = message.arg2;
                // The record is stored before the thread starts, so the thread's later
                // getFromFutureMap finds it and can attach the Future.
                record = new TrasferRecord(index,
                        TrasferRecord.SEND);
                addInFutureMap(index, record);
                Log.d(tag, "control msg " + list.size());
                if (groupRole == 0) {
                    Log.d(tag, "server send ");
                    new ServerSendThread(index, list).start();
                } else {
                    Log.d(tag, "client send  list size =" + list.size());
                    new ClientSendThread(index, list).start();
                }

                // A send is acknowledged at once, before any peer has connected.
                replyToMessage(message, P2P_SEND_FILE_RESPONSE_SUCCESS, -1);
                break;

            case P2P_RECEIVE_FILE_REQUEST:
                Log.d(tag, "control msg " + message.obj);
                index = message.arg2;
                record = new TrasferRecord(index,
                        TrasferRecord.RECEIVE);
                addInFutureMap(index, record);
                // the threads answer once the data socket is connected
                if (groupRole == 0) {
                    Log.d(tag, "server accept ");
                    // Message.obtain copies the request because the looper recycles the original
                    // once handleMessage returns, and the thread replies to it later.
                    new ServerAcceptThread(index, Message.obtain(message)).start();
                } else {
                    Log.d(tag, "client accept ");
                    new ClientAcceptThread(index, Message.obtain(message)).start();
                }
                break;

            default:
                Log.d(tag, "Ignored " + message);
                break;
            }
        }
    }

    /**
     * Listening side of a send: it binds port 18891, which the peer's ClientAcceptThread dials,
     * and serves exactly one connection.
     */
    class ServerSendThread extends Thread {

        private int index;
        private Socket mSocket;
        private ArrayList<Uri> mSendFilePath;

        public ServerSendThread(int i, ArrayList<Uri> list) {
            index = i;
            mSendFilePath = list;
        }

        @Override
        public void run() {
            try {
                Log.d(tag, "ServerSendThread run() ServerSocket wait");
                // A new listener is created for each batch. setReuseAddress lets the port be bound
                // again while an earlier batch's connection is still closing.
                sendServerSocket = new ServerSocket();
                sendServerSocket.setReuseAddress(true);
                sendServerSocket.bind(new InetSocketAddress(address, 18891));
                Log.d(tag, "new ServerSocket success");

                // Blocks until the peer connects, or until onDestroy closes the listener, which
                // makes accept throw.
                mSocket = sendServerSocket.accept();
                Log.d(tag, "ServerAcceptThread connected");
                // The accepted socket now belongs to SendCallable, which closes it; only the
                // listening socket is closed in finally.
                Future<Object> future = sendExecutor.submit(new SendCallable(index,
                        mSocket, mSendFilePath));
                TrasferRecord record = getFromFutureMap(index);
                record.mFuture = future;

            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
            } finally {
                try {
                    // The port is freed after one connection, so each send batch needs its own
                    // request and listener.
                    sendServerSocket.close();
                    sendServerSocket = null;
                } catch (Exception e) {
                    Log.e(tag, Log.getStackTraceString(e));
                }
            }

        }

    }

    /**
     * Connecting side of a send: it dials port 18890, where the peer's ServerAcceptThread listens.
     */
    class ClientSendThread extends Thread {

        private int index;
        private Socket mSocket;
        private ArrayList<Uri> mSendFilePath;

        public ClientSendThread(int i, ArrayList<Uri> list) {
            index = i;
            mSendFilePath = list;
        }

        @Override
        public void run() {
            try {

                Log.d(tag, "ClientSendThread run() Socket wait");
                // Retries refused connections until the peer listens or Constants.TIME_OUT passes.
                mSocket = connectToPeer(18890);
                Log.d(tag, "ClientSendThread connected");

                Future<Object> future = sendExecutor.submit(new SendCallable(index,
                        mSocket, mSendFilePath));
                TrasferRecord record = getFromFutureMap(index);
                record.mFuture = future;

            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                // Without a connection the batch leaves recordMap, so a later cancel for this
                // index finds nothing to cancel.
                removeFromFutureMap(index);
                showToast(SEND_INTERRUPT_TOAST_MSG, null);
            }
        }

    }

    /**
     * Connecting side of a receive: it dials port 18891, where the peer's ServerSendThread
     * listens.
     */
    class ClientAcceptThread extends Thread {

        private int index;
        private Socket mSocket;
        private Message mRequest;

        public ClientAcceptThread(int i, Message request) {
            index = i;
            mRequest = request;
        }

        @Override
        public void run() {
            try {

                Log.d(tag, "ClientAcceptThread run() Socket wait");
                mSocket = connectToPeer(18891);
                Log.d(tag, "ClientAcceptThread connected");

                Future<Object> future = receiveExecutor.submit(new ReceiveCallable(index,
                        mSocket));
                TrasferRecord record = getFromFutureMap(index);
                record.mFuture = future;

            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                removeFromFutureMap(index);
                showToast(RECEIVE_INTERRUPT_TOAST_MSG, null);
            }
            // Placed outside the try, so the requester gets its reply once the connect attempt is
            // over, whichever way it ended.
            replyToMessage(mRequest, P2P_RECEIVE_FILE_RESPONSE_SUCCESS, -1);
        }

    }

    /**
     * Listening side of a receive: it binds port 18890, which the peer's ClientSendThread dials.
     */
    class ServerAcceptThread extends Thread {

        private int index;
        private Socket mSocket;
        private Message mRequest;

        public ServerAcceptThread(int i, Message request) {
            index = i;
            mRequest = request;
        }

        @Override
        public void run() {
            try {

                Log.d(tag, "ServerAcceptThread run() ServerSocket wait");
                receiveServerSocket = new ServerSocket();
                receiveServerSocket.setReuseAddress(true);
                receiveServerSocket.bind(new InetSocketAddress(address, 18890));
                Log.d(tag, "new ServerSocket success");

                mSocket = receiveServerSocket.accept();
                Log.d(tag, "ServerAcceptThread connected");
                Future<Object> future = receiveExecutor.submit(new ReceiveCallable(index,
                        mSocket));

                Log.d(tag, "ServerAcceptThread add record in map " + index);
                TrasferRecord record = getFromFutureMap(index);
                record.mFuture = future;

            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
            } finally {
                try {
                    receiveServerSocket.close();
                    receiveServerSocket = null;
                } catch (Exception e) {
                    Log.e(tag, Log.getStackTraceString(e));
                }
            }
            // Sent only after the listener is closed and the Future stored, matching the reply
            // timing of ClientAcceptThread.
            replyToMessage(mRequest, P2P_RECEIVE_FILE_RESPONSE_SUCCESS, -1);
        }

    }

    /**
     * Streams one batch to the peer. The wire order is an int count, count UTF names, count long
     * sizes, count UTF MIME types, then each file's bytes back to back with no separators.
     * ReceiveCallable reads in exactly this order.
     */
    private class SendCallable implements Callable<Object> {

        private DataOutputStream dos;
        private FileInputStream fis;
        private String fileName;
        private List<File> fileList = new ArrayList<File>();
        private File file;
        /**
         * Reused for every file; each write sends only the bytes the last read filled.
         */
        private byte[] buffer = new byte[Constants.BUFFER_SIZE];
        private int count = 0;
        private Socket sendSocket;
        /**
         * One entry per distinct local file, filled by addToWifiDirectSharedProvider. The header
         * sections and the data loop all walk this map unchanged, so names, sizes, types and bytes
         * come out in the same order.
         */
        private HashMap<File, WifiDirectShareTask> map = new HashMap<File, WifiDirectShareTask>();
        private Notification mNotification = null;
        private RemoteViews mRemoteViews = null;
        /**
         * Last percent posted, so updateNotification skips repeats.
         */
        private int historyProgress = 0;
        private int index;
        private ArrayList<Uri> mSendFileUri;

        public SendCallable(int i, Socket sendskt, ArrayList<Uri> list) {
            index = i;
            sendSocket = sendskt;
            mSendFileUri = list;
        }

        @Override
        public String call() {

            long totalLength = 0;
            long transferBeginTime;
            long transferEndTime;
            long transferElapsedTime;

            try {
                // Runs on a sendExecutor thread; cancelling the Future interrupts it, and the
                // loops below test for that.
                showToast(SEND_BEGIN_TOAST_MSG, null);

                Thread currentThread = Thread.currentThread();
                // Must run before the header is written: it fills map and trims mSendFileUri to
                // the URIs it kept, so the count written below matches the files sent.
                addToWifiDirectSharedProvider(mSendFileUri);
                transferBeginTime = getCurrentTime();
                Log.i(tag, "sendCall info " + Thread.currentThread().getName());
                Log.w(tag, "SendCallable index " + index);
                showNotification();
                dos = new DataOutputStream(new BufferedOutputStream(
                        sendSocket.getOutputStream()));
                Log.d(tag, "File Number " + mSendFileUri.size());
                // Flushed on its own so the receiver can size its arrays before the names arrive.
                dos.writeInt(mSendFileUri.size());// FileNumber
                dos.flush();

                for (File path : map.keySet()) {
                    fileName = path.getName();
                    dos.writeUTF(fileName);// FileName
                    Log.i(tag, "File name = " + fileName);
                }
                dos.flush();

                // Sizes are taken from the files on disk now. Their sum, totalLength, is the
                // denominator of the progress percent.
                for (File path : map.keySet()) {
                     long sendFilelength = path.length();
                        Log.d(tag, "file.length = "          + sendFilelength);
                        totalLength = totalLength + sendFilelength;
                        dos.writeLong(sendFilelength);
                }
                dos.flush();

                for (Entry<File, WifiDirectShareTask> entry : map.entrySet()) {
                    WifiDirectShareTask sharetask = entry.getValue();
                    dos.writeUTF(sharetask.getMimeType());
                }
                dos.flush();

                long currentTotal = 0;

                // Stops taking new files once the thread is interrupted; files never reached are
                // marked failed after the loop.
                int shownPercent = 0;
                Iterator<Entry<File, WifiDirectShareTask>> it = map.entrySet()
                                   .iterator();
                while (it.hasNext() && !currentThread.isInterrupted())
                {
                    Entry<File, WifiDirectShareTask> entry = it.next();
                    File key = entry.getKey();
                    File copiedFile = null;
                    // A file under /data/data/ is deleted once its stream is closed, whether or
                    // not it was sent in full.
                    if(key.toString().contains("/data/data/"))
                    {
                       copiedFile = new File(key.toString());
                     }
                    WifiDirectShareTask sharetask = entry.getValue();
                    long singleFileSizeCounter = 0;

                    try {

                        Log.d(tag,"key = "+ key.toString());
                        fis = new FileInputStream(key);

                        // until the file is sent (8) or, interrupted, failed (7)
                        while (sharetask.getState() == WifiDirectShareTask.STATE_PENDING && (count = fis.read(buffer)) != -1)
                        {

                            // Chunks go out as they are read; the receiver separates files only by
                            // the sizes in the header, never by a marker.
                            dos.write(buffer, 0, count);
                            singleFileSizeCounter = singleFileSizeCounter
                                    + count;
                            currentTotal = currentTotal + count;
                            // Percent is over the whole batch. Example: 3,000 of 12,000 bytes sent
                            // gives 100*3000/12000 = 25, and the notification changes only when
                            // that integer changes.
                            int percent = (int) (100 * currentTotal / totalLength);
                            if (shownPercent != percent) {
                                shownPercent = percent;
                                updateNotification(shownPercent);
                            }

                            // Reaching the recorded size moves the task out of PENDING, so the
                            // while condition stops before another read.
                            if (sharetask.getTotalBytes() == singleFileSizeCounter) {
                                sharetask.setState(WifiDirectShareTask.STATE_SUCCESS);
                                String toastmsg = res
                                        .getString(
                                                R.string.notification_sent ,key.getName());
                                showToast(FILE_PATH, toastmsg);
                                Log.e(tag, "WifiDirectShareTask.STATE_SUCCESS");
                             } else if (currentThread.isInterrupted()) {
                                sharetask.setState(WifiDirectShareTask.STATE_FAILURE);
                                Log.e(tag, "WifiDirectShareTask.STATE_FAILURE");
                                 String toastmsg = res
                                         .getString(
                                                 R.string.notification_sent_fail, key.getName());
                                 showToast(FILE_PATH, toastmsg);
                            }

                        }
                    } catch (Exception e) {
                        // An error fails this file only; the outer loop goes on to the next map
                        // entry over the same stream.
                        Log.e(tag, Log.getStackTraceString(e));
                        sharetask.setState(WifiDirectShareTask.STATE_FAILURE);
                        String toastmsg = res
                                .getString(
                                        R.string.notification_sent_fail, key.getName());
                        showToast(FILE_PATH, toastmsg);
                        Log.e(tag, "WifiDirectShareTask.STATE_FAILURE");
                        } finally {
                        // Pushes out any buffered bytes of this file even when it failed.
                        dos.flush();
                        try {
                              if (fis != null) {
                                  fis.close();
                                   if (copiedFile != null && copiedFile.exists()){
                                         copiedFile.delete();
                                         Log.e(tag, "jdoe-delete the file in the key");
                                   }
                               }
                        } catch (Exception e) {
                              Log.e(tag, Log.getStackTraceString(e));
                           }

                         // Goes through updateTask so an interrupt set by a cancel survives the
                         // provider write and still stops the outer loop.
                         updateTask(sharetask);

                         Log.e(tag, "mResolver.update()");
                      }
                }
                // Entries not reached because of an interrupt are marked failed, so none stays
                // pending in the provider.
                while (it.hasNext()) {
                    WifiDirectShareTask sharetask = it.next().getValue();
                    sharetask.setState(WifiDirectShareTask.STATE_FAILURE);
                    updateTask(sharetask);
                    Log.e(tag, "set left sharetask fail");
                }

                if (!currentThread.isInterrupted()) {
                    Log.e(tag, "not interrupt");
                } else {
                    Log.e(tag, "interrupt");
                    showToast(SEND_INTERRUPT_TOAST_MSG, null);
                }
                transferEndTime = getCurrentTime();
                transferElapsedTime = getElapsedTime(transferBeginTime,
                        transferEndTime);
                Log.i(tag, "transferElapsedTime " + transferElapsedTime);
                map.clear();

            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                } finally {
                        // Runs whatever happened above. Closing dos also closes the socket's
                        // output stream; the socket is then closed on its own, the batch leaves
                        // recordMap, its progress notification is cancelled and the outbound
                        // summary is refreshed.
                        try {
                                            if (dos != null) {
                                dos.close();
                                dos = null;
                            }
                        } catch (Exception e) {
                                    Log.e(tag, Log.getStackTraceString(e));
                          }
                        fis = null;
                            try {
                                    if (sendSocket != null) {
                                 sendSocket.close();
                                sendSocket = null;
                                        }
                        } catch (Exception e) {
                                Log.e(tag, Log.getStackTraceString(e));
                             }
                              removeFromFutureMap(index);
                              removeNotification();
                              refreshFinishedOppNotify(
                                   WifiDirectShareTask.checkDirection(WifiDirectShareTask.TYPE_OPPC_PUSH),
                                    DataService.this);
                   }

            // Always returns "true"; the outcome of each file lives in the provider rows, not in
            // the Future's value.
            return "true";
        }

        // send file path to provider
        void addToWifiDirectSharedProvider(ArrayList<Uri> uriList) {
            // Resolves each URI to a path, name and size, inserts a pending outbound task row and
            // maps the file to it. URIs that do not resolve, or that repeat a file already mapped,
            // are removed from uriList. Example: a list a, b, a keeps a and b and ends with size
            // 2.
            if (null != uriList) {
                Log.d(tag, "uriList size =" + uriList.size());
                Iterator<Uri> it = uriList.iterator();
                while (it.hasNext()) {
                           Uri uri = it.next();
                           String type = mResolver.getType(uri);
                           Log.d(tag, "type =" + type);
                           if (null == type && null != uri) {
                                        type = MimeUtils.getMimeType( uri.getLastPathSegment());
                                        Log.d(tag, "MimeUtils.getMimeType =" + type);
                            }

                             // A null entry ends the whole scan, so URIs after it are neither
                             // mapped nor removed.
                             if (null == uri) {
                                           Log.d(tag, "uri == null");
                                           return;
                               }
                           UriData ud = UriDataUtils.getUriData(DataService.this,
                                         uri);
                        // a file shared twice is sent once
                        if (null != ud && !map.containsKey(new File(ud.getData()))) {
                                              // Each file gets its own creation timestamp, taken
                                              // just before its row is inserted.
                                              long batchTimestamp = System.currentTimeMillis();
                                              WifiDirectShareTask sharetask = new WifiDirectShareTask(WifiDirectShareTask.TYPE_OPPC_PUSH);
                                              sharetask.setObjectName(ud.getName());
                                              sharetask.setData(ud.getData());
                                              sharetask.setTotalBytes(ud.getSize());
                                              sharetask.setCreationDate(batchTimestamp);
                                              if (null == type) {
                                                           sharetask.setMimeType("file/*");
                                              } else {
                                                           sharetask.setMimeType(type);
                                                        }
                                                 sharetask.setObjectUri(uri.toString());
                                                 sharetask.setState(WifiDirectShareTask.STATE_PENDING);
                                                 // The provider returns the new row's URI; its last
                                                 // segment becomes the task id that later updates
                                                 // address through getTaskUri.
                                                 Uri newUri = mResolver.insert(WifiDirectShareTaskMetaData.CONTENT_URI,
                                                 sharetask.getContentValues());
                                                 sharetask.setId(Integer.parseInt(newUri.getLastPathSegment()));
                                               File file = new File(ud.getData());
                                                map.put(file, sharetask);
                                                Log.d(tag, " hashmap put");

                                } else {
                                    it.remove();
                                    Log.w(tag, "remove uri");
                                }
              }

            } else {
                Log.e(tag, "uriList == null");
            }

        }

        /**
         * Posts an ongoing notification under the batch index, so concurrent batches each get
         * their own.
         */
        private void showNotification() {
            Log.d(tag, "showNotification()");

            mRemoteViews = new RemoteViews(getPackageName(),
                    R.layout.notification_remote);
            mRemoteViews.setTextViewText(R.id.notification_title,
                    getResources().getString(R.string.notification_title));
            mRemoteViews.setTextViewText(R.id.notification_progress,
                    getResources().getString(R.string.notification_progress_sign));
            mRemoteViews.setProgressBar(R.id.notification_pb, 100, 0, false);
            mRemoteViews.setImageViewResource(R.id.icon, R.drawable.big_upload);

            Intent cancelIntent = new Intent(ACTION_CANCEL_TRANSFER);
            cancelIntent.setClass(getApplicationContext(), DataService.class);
            cancelIntent.putExtra("index", index);
            // index is also the request code, which gives each batch a distinct PendingIntent;
            // with FLAG_UPDATE_CURRENT a shared code would overwrite another batch's index extra.
            PendingIntent cancelPendingIntent = PendingIntent.getService(DataService.this,index, cancelIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mRemoteViews.setOnClickPendingIntent(R.id.statusbar_btn_close, cancelPendingIntent);

            Notification.Builder builder = new Notification.Builder(DataService.this
                    .getApplicationContext());
            builder.setContent(mRemoteViews);
            builder.setSmallIcon(R.drawable.stat_sys_upload);
            builder.setWhen(System.currentTimeMillis());
            builder.setTicker(DataService.this
                    .getApplicationContext().getResources().getString(R.string.notification_title));
            mNotification = builder.getNotification();

            // Ongoing, so the user cannot swipe it away while the transfer runs;
            // removeNotification cancels it at the end.
            mNotification.flags = Notification.FLAG_ONGOING_EVENT;
            mNm.notify(index, mNotification);
        }

        private void removeNotification() {
            Log.d(tag, "will cancel notification");

            mNm.cancel(index);
        }

        /**
         * Reuses the posted Notification and its content view, changing only the progress text and
         * bar before reposting.
         */
        private void updateNotification(int progressValue) {
            if (historyProgress != progressValue && mNotification != null
                    && mNm != null) {

                String language = Locale.getDefault().getLanguage();

                // For Arabic or Persian the progress sign goes before the number; otherwise the
                // number comes first, e.g. 42 followed by the sign.
                if (language.contains("ar") || language.contains("fa"))
                    mNotification.contentView.setTextViewText(
                            R.id.notification_progress,
                            getResources().getString(
                                    R.string.notification_progress_sign)
                                    + progressValue);
                else
                    mNotification.contentView.setTextViewText(
                            R.id.notification_progress, progressValue
                                    + getResources().getString(
                                            R.string.notification_progress_sign));

                mNotification.contentView.setProgressBar(R.id.notification_pb,
                        100, progressValue, false);
                historyProgress = progressValue;
                mNm.notify(index, mNotification);
            }
        }
    }

    /**
     * Reads one batch in the order SendCallable writes it and saves each file to the path
     * Utils.generateFileSavePath chooses, with one task row per file. It returns transfEndNum as
     * text, which counts the files whose write loop ran to its end.
     */
    private class ReceiveCallable implements Callable<Object> {

        /**
         * Bytes to request in the next read. It never reaches past the current file's end, so one
         * read cannot take bytes that belong to the next file.
         */
        private long boundary;
        private int fileNumber = 0;
        private long connBeginTime;
        private long connEndTime;
        private long connElapsedTime;
        private long transferBeginTime;
        private long transferEndTime;
        private long transferElapsedTime;
        private DataInputStream dis;
        private String[] receiveFileNames;
        private long[] fileSize;
        private File file;
        private FileOutputStream fos;
        private byte[] buffer = new byte[Constants.BUFFER_SIZE];
        private int readCount;
        private long singleFileSizeCounter;
        private long totalLength = 0;
        private Socket receiveSocket;
        private int transfEndNum = 0;
        private Notification mNotification = null;
        private RemoteViews mRemoteViews = null;
        private String[] mimeType;
        /**
         * Set by each putHashMap call and read by sendIntentIfCompleted as a string resource id.
         */
        int dirId;
        private int historyProgress = 0;
        private int index;
        /**
         * Maps a directory type to the number of files received in full; it is built only after a
         * complete batch.
         */
        private HashMap<Integer, Integer> hashMap = new HashMap<Integer, Integer>();
        /**
         * One task per announced file, in header order; the finally block uses it to fail any rows
         * still pending.
         */
        private WifiDirectShareTask[] sharetask;

        public ReceiveCallable(int i, Socket receiveskt) {
            index = i;
            receiveSocket = receiveskt;
        }

        @Override
        public String call() throws Exception {

            try {

                Thread currentThread = Thread.currentThread();
                Log.i(tag, "ReceiveCall info "
                        + Thread.currentThread().getName());
                Log.w(tag, "ReceiveCallable index " + index);
                showToast(RECEIVE_BEGIN_TOAST_MSG, null);
                connBeginTime = getCurrentTime();
                connEndTime = getCurrentTime();
                connElapsedTime = getElapsedTime(connBeginTime, connEndTime);
                Log.i(tag, "connection time " + connElapsedTime);
                transferBeginTime = getCurrentTime();
                showNotification();

                dis = new DataInputStream(new BufferedInputStream(
                        receiveSocket.getInputStream()));
                // fileNumber sizes every per-file array below. A count of 0 leaves them empty,
                // skips the loops and reaches the summary with nothing to count.
                fileNumber = dis.readInt();
                Log.i(tag, "File Number = " + fileNumber);

                receiveFileNames = new String[fileNumber];
                for (int i = 0; i < fileNumber; i++) {
                    // Only the final path element of each sent name is kept; e.g. a/b/c.jpg
                    // becomes c.jpg.
                    receiveFileNames[i] = new File(dis.readUTF()).getName();
                    Log.i(tag, (i + 1) + " File name = " + receiveFileNames[i]);
                }

                fileSize = new long[fileNumber];
                for (int i = 0; i < fileNumber; i++) {
                    fileSize[i] = dis.readLong();
                    // Sum of all announced sizes, used as the progress denominator even when some
                    // files are later skipped.
                    totalLength = totalLength + fileSize[i];
                    Log.i(tag, (i + 1) + " File size = " + fileSize[i]);
                }
                mimeType = new String[fileNumber];
                for (int i = 0; i < fileNumber; i++) {
                    mimeType[i] = dis.readUTF();
                    Log.i(tag, (i + 1) + " mimeType = " + mimeType[i]);
                }
                buffer = new byte[Constants.BUFFER_SIZE];

                // A plain file occupying the folder's name is deleted and the folder created, so
                // saved files have a directory to go into.
                File dir = new File(Constants.STORE_PATH
                        + getResources().getString(R.string.folder_name));
                if (dir.exists() && !dir.isDirectory()) {
                    dir.delete();
                }
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                long currentTotal = 0;
                int i = 0;
                long transmitTotalLength = 0;
                sharetask = new WifiDirectShareTask[fileNumber];
                for (int j = 0; j < fileNumber; j++) {
                    // vCards get their name adjusted by MimeUtils.applyVcardExt before the save
                    // path is chosen from it.
                    if ("text/x-vcard".equals(mimeType[j])) {
                        receiveFileNames[j] = MimeUtils.applyVcardExt(receiveFileNames[j], 256);
                    }
                    if (null == mimeType[j] || 0 == mimeType[j].length() || mimeType[j].endsWith("*")) {
                        mimeType[j] = MimeUtils
                                .getMimeType(receiveFileNames[j]);
                    }
                    Log.d(tag, "create sharetask");
                    sharetask[j] = new WifiDirectShareTask(WifiDirectShareTask.TYPE_OPPS_PUSH);
                    String fileSavePath = Utils.generateFileSavePath(DataService.this, receiveFileNames[j]);
                    Log.d(tag, "fileSavePath =" + fileSavePath);

                    sharetask[j].setState(WifiDirectShareTask.STATE_PENDING);
                    sharetask[j].setObjectName(receiveFileNames[j]);
                    sharetask[j].setMimeType(mimeType[j]);
                    sharetask[j].setTotalBytes(fileSize[j]);
                    sharetask[j].setData(fileSavePath);
                    sharetask[j].setState(WifiDirectShareTask.STATE_PENDING);
                    // Rows for all files are inserted before any data is read, so the whole batch
                    // appears as pending from the start.
                    Uri newUri = mResolver.insert(
                            WifiDirectShareTaskMetaData.CONTENT_URI, sharetask[j]
                                    .getContentValues());
                    sharetask[j].setId(Integer.parseInt(newUri
                            .getLastPathSegment()));
                }

                int shownPercent = 0;
                transfEndNum = 0;
                // Files are handled strictly in header order, one per pass; every branch advances
                // i.
                while (i < fileNumber && !currentThread.isInterrupted()) {
                    Log.i(tag, i + 1 + " " + receiveFileNames[i] + "begin");

                    // Free space is checked only while external storage is mounted; otherwise the
                    // file is marked STATE_ERROR_NO_SDCARD and the next index is taken.
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        File sdcard = Environment.getExternalStorageDirectory();
                        StatFs statFs = new StatFs(sdcard.getPath());
                        long blockSize = statFs.getBlockSize(); // block's size
                        // Four blocks are held in reserve. Example: 4,096-byte blocks with 1,000
                        // available give 4096 * 996 = 4,079,616 usable bytes, so a 5,000,000-byte
                        // file is skipped.
                        long availableBlocks = (statFs.getAvailableBlocks() - 4); // num
                        // available
                        // block
                        long sdcardLength = blockSize * availableBlocks;
                        if (sdcardLength < sharetask[i].getTotalBytes()) {
                            Log.d(tag, "sdcardLength:" + sdcardLength
                                    + "  sharetaskLength:" + totalLength);
                            sharetask[i]
                                    .setState(WifiDirectShareTask.STATE_ERROR_SDCARD_FULL);
                            // read past its bytes, so that the next file reads its own
                            long left = fileSize[i];
                            // Example: a skipped 10,000-byte file with a 4,096-byte buffer is
                            // consumed in reads of 4,096, 4,096 and 1,808 bytes; the end of the
                            // stream or an interrupt stops it early.
                            while (left > 0 && !currentThread.isInterrupted() && (readCount = dis.read(buffer, 0,
                                    (int) Math.min(left, buffer.length))) != -1) {
                                left -= readCount;
                            }

                            updateTask(sharetask[i]);
                            i++;
                            continue;
                        } else {
                            // Only files that get written count toward transmitTotalLength, which
                            // is compared with currentTotal after the loop.
                            transmitTotalLength = transmitTotalLength + sharetask[i].getTotalBytes();

                        }
                        file = new File(sharetask[i].getData());
                        // FileOutputStream replaces any existing file at this path.
                        fos = new FileOutputStream(file);
                        // The first read is capped at the file's size, so a small file cannot take
                        // in the start of the next file.
                        if (fileSize[i] <= Constants.BUFFER_SIZE) {
                            boundary = fileSize[i];
                            } else {
                                    boundary = Constants.BUFFER_SIZE;
                              }

                        // Ends at the announced size, at end of stream, or on interrupt; a chunk
                        // read just as the interrupt is seen is not written.
                        while (singleFileSizeCounter < fileSize[i]
                                && (readCount = dis.read(buffer, 0,
                                        (int) boundary)) != -1
                                && !currentThread.isInterrupted()) {

                            fos.write(buffer, 0, readCount);
                            singleFileSizeCounter = singleFileSizeCounter
                                    + readCount;
                             String sharetaskData= sharetask[i].getData();
                            // Display form for the toast only: /storage/emulated/0/Download/a.jpg
                            // is shown as Phone/Download/a.jpg, while the task keeps the real
                            // path.
                            if(sharetaskData.startsWith("/storage/emulated/0")) {
                                sharetaskData = "Phone"+sharetaskData.substring("/storage/emulated/0".length());
                            }
                            if (singleFileSizeCounter == fileSize[i])
                            {
                                sharetask[i]
                                        .setState(WifiDirectShareTask.STATE_SUCCESS);
                                Log.d(tag, " receive set state = success ");
                                String toastmsg = res
                                        .getString(
                                        R.string.notification_received, sharetaskData);
                                showToast(FILE_PATH, toastmsg);
                            } else if (currentThread.isInterrupted()) {
                                sharetask[i]
                                        .setState(WifiDirectShareTask.STATE_FAILURE);
                                String toastmsg = res
                                        .getString(
                                        R.string.notification_received_fail, sharetaskData);
                                showToast(FILE_PATH, toastmsg);
                            }

                            currentTotal = currentTotal + readCount;

                                    // Caps the next read at what is left of this file. Example:
                                    // with a 4,096-byte buffer and 1,000 bytes left, boundary
                                    // becomes 1,000.
                                    if (fileSize[i] - singleFileSizeCounter <= Constants.BUFFER_SIZE) {
                                        boundary = fileSize[i] - singleFileSizeCounter;
                                    } else {
                                        boundary = Constants.BUFFER_SIZE;
                           }

                            // Progress over the whole batch; e.g. 2,500,000 of 10,000,000 bytes
                            // gives 25.
                            int percent = (int) (100 * currentTotal / totalLength);
                            if (shownPercent != percent) {
                                shownPercent = percent;
                                updateNotification(shownPercent);
                            }
                         }

                        // Saves the final state. A file cut short by end of stream is still
                        // PENDING here, and the provider update in finally marks it failed.
                        updateTask(sharetask[i]);
                        // Hands the saved path and its MIME type to MediaScanner once the file's
                        // state has been written.
                        MediaScanner scanner = new MediaScanner(
                                getApplicationContext(),
                                sharetask[i].getData(),
                                sharetask[i].getMimeType(), null, 0);

                        Log.e(tag, "readCount final" + readCount);

                        Log.w(tag, "singleFileSizeCounter "
                                + singleFileSizeCounter);
                        Log.i(tag, "fileSize " + fileSize[i]);

                        fos.flush();
                        fos.close();
                        fos = null;
                        // Reset here because the counter is a field carried across passes.
                        singleFileSizeCounter = 0;
                        Log.i(tag, (i + 1) + " " + receiveFileNames[i] + "end");
                        transfEndNum++;
                        i++;
                    } else {
                        Log.d(tag, "reseive error: there is no sdcard!");
                        sharetask[i].setState(WifiDirectShareTask.STATE_ERROR_NO_SDCARD);
                        updateTask(sharetask[i]);
                        i++;
                        }
                }

                // The batch is complete only if it was not interrupted and every byte of the files
                // that had room arrived. Example: sizes 100 and 200 with the second skipped for
                // space give transmitTotalLength 100, and receiving those 100 bytes completes it.
                if (!currentThread.isInterrupted() && currentTotal == transmitTotalLength) {
                    Log.e(tag, "not interrupt");
                    transferEndTime = getCurrentTime();
                    transferElapsedTime = getElapsedTime(transferBeginTime,
                            transferEndTime);
                    Log.i(tag, "transferElapsedTime " + transferElapsedTime);
                    // Only files received in full are counted per directory type for the summary
                    // dialog.
                    for (int j = 0; j < fileNumber; j++) {
                        if(sharetask[j].getState()==WifiDirectShareTask.STATE_SUCCESS)
                        {
                            Log.i(tag, "putHashMap" );
                            putHashMap(sharetask[j]);
                        }
                    }
                    sendIntentIfCompleted();
                } else {
                    Log.e(tag, "interrupt!!");
                    showToast(RECEIVE_INTERRUPT_TOAST_MSG, null);

                    // file is the last file opened, which is deleted when the batch ends early.
                    file.delete();
                    }

            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e));
                Log.e(tag, Thread.currentThread().getName() + "something wrong");
                file.delete();
                } finally {
                     try {
                            // Streams and socket are closed on every path; each close has its own
                            // try, so one failure does not skip the others.
                            if (dis != null) {
                              dis.close();
                                dis = null;
                            }
                     } catch (Exception e) {
                            Log.e(tag, Log.getStackTraceString(e));
                        }
                     try {
                               if (fos != null) {
                                   fos.close();
                                   fos = null;
                               }
                      } catch (Exception e) {
                                Log.e(tag, Log.getStackTraceString(e));
                           }
                     try {
                             if (receiveSocket != null) {
                                  receiveSocket.close();
                                  receiveSocket = null;
                              }
                        } catch (Exception e) {
                               Log.e(tag, Log.getStackTraceString(e));
                           }

                            // mark this transfer's inbound tasks still queued as failed
                            ContentValues mValues = new ContentValues();
                            mValues.put(WifiDirectShareTaskMetaData.TASK_STATE,
                               WifiDirectShareTask.STATE_FAILURE);
                            // Touches only this batch's rows, and among them only those still
                            // pending with the inbound type, so rows that ended in success or an
                            // error state keep it.
                            for (int j = 0; sharetask != null && j < sharetask.length; j++) {
                                if (sharetask[j] != null && sharetask[j].getId() != WifiDirectShareTask.ID_NULL) {
                                    mResolver.update(sharetask[j].getTaskUri(),
                                            mValues, "state = ? and type = ? ", new String[] {
                                                    Integer.toString(WifiDirectShareTask.STATE_PENDING),
                                                    Integer.toString(WifiDirectShareTask.TYPE_OPPS_PUSH)
                                            });
                                }
                            }
                            Log.d(tag, "update database");
                            // As on the send side, the batch leaves recordMap and its progress
                            // notification gives way to the inbound summary.
                            removeFromFutureMap(index);
                            removeNotification();
                            refreshFinishedOppNotify(
                                    WifiDirectShareTask.checkDirection(WifiDirectShareTask.TYPE_OPPS_PUSH),
                                    DataService.this);
                   }

            return transfEndNum + "";

        }

        /**
         * Same layout as the send notification but with the receive title and download icons; the
         * cancel button again carries index as both extra and request code.
         */
        private void showNotification() {
            Log.i(tag, "showNotification index " + index);

            mRemoteViews = new RemoteViews(getPackageName(),
                    R.layout.notification_remote);
            mRemoteViews
                    .setTextViewText(R.id.notification_title, getResources()
                            .getString(R.string.notification_receive_title));
            mRemoteViews.setTextViewText(
                    R.id.notification_progress,
                            getResources()
                                    .getString(
                                             R.string.notification_progress_sign));
            mRemoteViews.setProgressBar(R.id.notification_pb, 100, 0, false);
            mRemoteViews.setImageViewResource(R.id.icon, R.drawable.big_download);

            Intent cancelIntent = new Intent(ACTION_CANCEL_TRANSFER);
            cancelIntent.setClass(getApplicationContext(), DataService.class);
            cancelIntent.putExtra("index", index);
            PendingIntent cancelPendingIntent = PendingIntent.getService(DataService.this,index, cancelIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mRemoteViews.setOnClickPendingIntent(R.id.statusbar_btn_close, cancelPendingIntent);

            Notification.Builder builder = new Notification.Builder(DataService.this
                    .getApplicationContext());
            builder.setSmallIcon(R.drawable.stat_sys_download);

            builder.setTicker(getResources().getString(
                    R.string.notification_receive_title));
            builder.setWhen(System.currentTimeMillis());
            builder.setContent(mRemoteViews);
            mNotification = builder.getNotification();
            mNotification.flags = Notification.FLAG_ONGOING_EVENT;
            mNm.notify(index, mNotification);
        }

        private void removeNotification() {
            Log.d(tag, "will cancel notification index " + index);
            mNm.cancel(index);
        }

        /**
         * Same rules as the send side: it reposts only when the percent changes and places the
         * sign according to the language.
         */
        private void updateNotification(int progressValue) {
            if (historyProgress != progressValue && mNotification != null
                    && mNm != null) {

                String language = Locale.getDefault().getLanguage();

                if (language.contains("ar") || language.contains("fa"))
                    mNotification.contentView.setTextViewText(
                            R.id.notification_progress,
                            getResources().getString(
                                    R.string.notification_progress_sign)
                                    + progressValue);
                else
                    mNotification.contentView.setTextViewText(
                            R.id.notification_progress, progressValue
                                    + getResources().getString(
                                            R.string.notification_progress_sign));

                mNotification.contentView.setProgressBar(R.id.notification_pb,
                        100, progressValue, false);
                historyProgress = progressValue;
                mNm.notify(index, mNotification);
            }
        }

          /**
           * Adds one to the count of the directory type given by the file's extension: the first
           * file of a type stores 1 and each later one adds 1.
           */
          protected void putHashMap(WifiDirectShareTask file) {
            String extension = MimeType.getExtensionFromFileName(file.getData());
            dirId = MimeType.getDirTypeFromExtension(extension);
            Log.d(tag, "putHashMap dirId = " + dirId);
            Integer integer = Integer.valueOf(dirId);
            if (!hashMap.containsKey(integer)) {
                hashMap.put(integer, 1);
                Log.d(tag, "putHashMap integer = 1 ");
            } else if (hashMap.containsKey(integer)) {
                hashMap.put(integer, hashMap.get(integer) + 1);
                Log.d(tag, "putHashMap integer =  " + hashMap.get(integer));
          }
      }

          /**
           * Starts HistoryConfirmDialog in a new, cleared task with parallel lists of directory
           * types and counts. Both lists come from the same unchanged HashMap, so position i of
           * keys matches position i of sums.
           */
          private void sendIntentIfCompleted() {
              String result;
              Log.d(tag, "[sendHashMap intent +]");

                 if (hashMap.isEmpty()) {
                Log.e(tag, "[HashMap is null]");
            } else {

                // The path shown to the user is the root name, or Phone when SystemUtils has none,
                // then the folder name of the last type counted.
                String root_path = SystemUtils.mRootPath;
                if(root_path==null) {
                   root_path = "Phone";
                }
                Log.d(tag, "asmith:ifcomplete:root=" + root_path);
                result = root_path + "/" + res.getString(dirId);

                    Log.d(tag, "intentcompleted +" + result);
                    Intent sendintent = new Intent(DataService.this, HistoryConfirmDialog.class);
                    sendintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sendintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ArrayList<Integer> keys = new ArrayList<Integer>(hashMap.keySet());

                    ArrayList<Integer> sums = new ArrayList<Integer>(hashMap.values());

                    sendintent.putIntegerArrayListExtra("keys_in_statistic", keys);

                    sendintent.putIntegerArrayListExtra("sums_in_statistic", sums);

                    sendintent.putExtra("last_received_file_in_statistic",result);

                    DataService.this.startActivity(sendintent);


                // Cleared so the counts start from zero if this callable reports again.
                hashMap.clear();
            }

        }

    }

    /**
     * Clients receive the binder, call getMessenger and send requests that DataServiceHandler
     * handles.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(tag, "onBind");
        return mDataServiceBinder;
    }

    private IDataService.Stub mDataServiceBinder = new IDataService.Stub() {

        @Override
        public Messenger getMessenger() {
            return mDataMessager;
        }
    };

    /**
     * Per-batch entry in recordMap holding the index, SEND or RECEIVE, and the Future, which is
     * attached only once the socket connects and is null until then.
     */
    private class TrasferRecord {

        public static final int SEND = 1;
        public static final int RECEIVE = 2;
        public int index;
        public int transferState;
        public ArrayList<String> mFileNames;
        public Future<Object> mFuture;
        public String mPin;
        public String mReason;

        public TrasferRecord(int i,int mTrasferState) {
            index = i;
            this.transferState = mTrasferState;
        }

        public class ConnectState {
            final int INVALID = 0;
            final int DISCONNECTED = 1;
            final int CONNECTING = 2;
            final int CONNECTED = 3;
        }

        public ConnectState connectState;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "onDestroy");
        unregisterReceiver(mReceiver);
        // end the transfers and the threads that wait for a peer
        sendExecutor.shutdownNow();
        receiveExecutor.shutdownNow();
        // Closing the listeners makes a thread blocked in accept throw and exit.
        try {
            if (sendServerSocket != null) {
                sendServerSocket.close();
            }
            if (receiveServerSocket != null) {
                receiveServerSocket.close();
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
        }
    }

    /**
     * A second request with the same index replaces the earlier record in the map.
     */
    private void addInFutureMap(int listenerKey, TrasferRecord record) {
        synchronized (mListenerMapLock) {
            recordMap.put(Integer.valueOf(listenerKey), record);
        }
    }

    private TrasferRecord getFromFutureMap(int listenerKey) {
        if (listenerKey == INVALID_LISTENER_KEY) {
            return null;
        }
        synchronized (mListenerMapLock) {
            return recordMap.get(Integer.valueOf(listenerKey));
        }
    }

    /**
     * Returns the removed record, or null if it was already gone, so two callers removing the same
     * index cannot both get it.
     */
    private TrasferRecord removeFromFutureMap(int listenerKey) {
        synchronized (mListenerMapLock) {
            return recordMap.remove(Integer.valueOf(listenerKey));
        }
    }

    private int mListenerKey = 0;
    /**
     * Lock for recordMap, which the main thread, the connect and accept threads and the executor
     * threads all touch.
     */
    private Object mListenerMapLock = new Object();

    /**
     * Handles two kinds of intent. Ones with a command extra: start sets role and address, stop
     * ends the service, and boot_start only logs. The notification cancel action carries a batch
     * index.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, "onStartCommand");
        if (intent != null) {
            mServiceStartId = startId;
            String action = intent.getAction();
            String command = intent.getStringExtra("command");
            Log.d(tag, "command " + command);

            if (command != null) {
                if (command.equals("start")) {

                    Log.w(tag, "onStartCommand start");
                    // Must arrive before any request, because the threads read groupRole and
                    // address when they start.
                    groupRole = intent.getExtras().getInt("groupRole");
                    address = intent.getExtras().getString("address");
                    if (groupRole == 1) {
                        Log.d(tag, "onStartCommand client address " + address);
                    } else {
                        Log.d(tag, "onStartCommand server address " + address);
                    }
                } else if (command.equals("stop")) {
                    stopSelf();
                    Log.w(tag, "onStartCommand stop");

                } else if (command.equals("boot_start")) {
                    Log.w(tag, "onStartCommand  boot_start");
                }
            } else {
                if (action != null && ACTION_CANCEL_TRANSFER.equals(action)) {
                    int index = intent.getExtras().getInt("index");
                    Log.d(tag, "onReceive index " + index);
                    TrasferRecord record = getFromFutureMap(index);
                    if (record != null) {
                        Log.d(tag, "onReceive record != null");
                        // cancel(true) interrupts the thread running the callable; its loops see
                        // the interrupt and its finally block removes the record.
                        boolean ret = record.mFuture.cancel(true);
                        Log.e(tag, "cancel " + ret);
                    }
                }
            }
        } else {
            Log.e(tag, "warning!!! onStartCommand intent is null!");
        }
        // START_STICKY lets the system restart the service after it is killed, calling this again
        // with a null intent, which the branch above only logs.
        return START_STICKY;

    }

    private void removeAllFuture() {
        // iterate over a copy, since entries are removed from recordMap below
        Iterator<Entry<Integer, TrasferRecord>> iter;
        synchronized (mListenerMapLock) {
            iter = new HashMap<Integer, TrasferRecord>(recordMap).entrySet().iterator();
        }
        // Each entry is removed under the lock one at a time, so an entry a callable already
        // removed comes back null and is skipped.
        while (iter.hasNext()) {
            Entry<Integer, TrasferRecord> entry = iter.next();
            TrasferRecord record = removeFromFutureMap(entry.getKey()
                    .intValue());
            // A record whose socket has not connected yet has no Future, so it is only removed.
            if (record != null && record.mFuture != null) {
                record.mFuture.cancel(true);
            }
        }
        Log.i(tag, "removeAllFuture over");
    }

    /**
     * Writes a task's row. SQLite clears the thread's interrupt when it waits for its
     * connection, so a cancelled transfer's interrupt is set again.
     */
    private void updateTask(WifiDirectShareTask sharetask) {
        // Example: writing a cancelled send's row clears the flag, and restoring it lets the while
        // condition in call stop before the next file.
        boolean interrupted = Thread.currentThread().isInterrupted();
        mResolver.update(sharetask.getTaskUri(), sharetask.getContentValues(), null, null);
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Connects to the peer's data port, waiting up to Constants.TIME_OUT for it to listen. */
    private Socket connectToPeer(int port) throws Exception {
        // Sleeps 500 ms before each attempt and retries only refused connections; other errors,
        // and an interrupt during the sleep, propagate. Example: if the peer starts listening
        // after 1.2 s, the third attempt, at about 1.5 s, succeeds.
        long end = getCurrentTime() + Constants.TIME_OUT;
        while (true) {
            Thread.sleep(500);
            try {
                return new Socket(address, port);
            } catch (ConnectException e) {
                // The refusal is rethrown only once the deadline has passed, so the last attempt
                // can start up to 500 ms after Constants.TIME_OUT.
                if (getCurrentTime() > end) {
                    throw e;
                }
            }
        }
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    private long getElapsedTime(long beginTime, long endTime) {
        return endTime - beginTime;
    }

    /**
     * Always returns null.
     */
    public static String waitForEvent() {
        return null;
    }

    /**
     * Posts to the main looper because the callers run on worker threads and a Toast needs a
     * thread with a looper.
     */
    private void showToast(final int type, final String toastmsg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                switch (type) {
                case SEND_BEGIN_TOAST_MSG:
                    Toast.makeText(getApplicationContext(),
                            R.string.wifi_p2p_begin_to_send_message, Toast.LENGTH_SHORT)
                            .show();
                    break;

                case SEND_END_TOAST_MSG:
                    Toast.makeText(getApplicationContext(),
                            R.string.file_send_success, Toast.LENGTH_SHORT).show();
                    break;

                case SEND_INTERRUPT_TOAST_MSG:
                    Toast.makeText(getApplicationContext(),
                            R.string.file_send_interrupt, Toast.LENGTH_SHORT).show();
                    break;

                case RECEIVE_BEGIN_TOAST_MSG:
                    Toast.makeText(getApplicationContext(),
                            R.string.wifi_p2p_begin_to_receive_message, Toast.LENGTH_SHORT)
                            .show();
                    break;

                case RECEIVE_END_TOAST_MSG:
                    Toast.makeText(getApplicationContext(),
                            R.string.file_receive_success, Toast.LENGTH_SHORT).show();
                    break;

                case RECEIVE_INTERRUPT_TOAST_MSG:
                    Toast.makeText(getApplicationContext(),
                            R.string.file_receive_interrupt, Toast.LENGTH_SHORT).show();
                    break;

                // Long duration because this shows a per-file message built by the caller.
                case FILE_PATH:
                    Toast.makeText(getApplicationContext(),
                             toastmsg, Toast.LENGTH_LONG).show();
                    break;

                default:
                    break;
                }

            }
        });
    }

    /**
     * Posts the fixed send-success toast on the main thread.
     */
    private void showSendToast() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), R.string.file_send_success,
                        Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Splits on newlines; e.g. "a\nb" gives [a, b], and an empty string gives one empty element.
     */
    private ArrayList<String> stringToFileArrayList(String fileNames) {
        String[] pathArray = fileNames.split("\n");
        ArrayList<String> pathArrayList = new ArrayList<String>();
        for (String item : pathArray) {
            pathArrayList.add(item);
        }
        return pathArrayList;
    }

    /**
     * Each overload returns without sending anything when the request has no replyTo Messenger.
     */
    private void replyToMessage(Message msg, int what) {
        if (msg.replyTo == null)
            return;
        Message dstMsg = obtainMessage(msg);
        dstMsg.what = what;
        mReplyChannel.replyToMessage(msg, dstMsg);
    }

    private void replyToMessage(Message msg, int what, int arg1) {
        if (msg.replyTo == null)
            return;
        Message dstMsg = obtainMessage(msg);
        dstMsg.what = what;
        dstMsg.arg1 = arg1;
        mReplyChannel.replyToMessage(msg, dstMsg);
    }

    private void replyToMessage(Message msg, int what, Object obj) {
        if (msg.replyTo == null)
            return;
        Message dstMsg = obtainMessage(msg);
        dstMsg.what = what;
        dstMsg.obj = obj;
        mReplyChannel.replyToMessage(msg, dstMsg);
    }

    /**
     * Copies only arg2, the batch index, so the requester can match a reply to its request.
     */
    private Message obtainMessage(Message srcMsg) {
        Message msg = Message.obtain();
        msg.arg2 = srcMsg.arg2;
        return msg;
    }

    public interface CommandListener {
        public void onSuccess();
        public void onFailure(int reason);
    }

    /**
     * Counts this direction's finished rows in the provider, posts the summary notification when
     * there is at least one, and cancels it when there are none.
     */
    public static void refreshFinishedOppNotify(WifiDirectShareTask.Direction taskDirection, Context context) {
        Log.d(tag, "refreshFinishedOppNotify");
        NotificationManager mNm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int mSuccessRecordNum = getSuccessRecordNum(taskDirection, context);
        int mFailedRecordNum = getFailedRecordNum(taskDirection, context);
        int pid;
        if (taskDirection == WifiDirectShareTask.Direction.out) {
            Log.d(tag, "opps_push");
            pid = OPP_NOTIFICATION_ID_IN_FINISHED;
        } else {
            Log.d(tag, "oppc_push");
            pid = OPP_NOTIFICATION_ID_OUT_FINISHED;}
        if (mSuccessRecordNum + mFailedRecordNum > 0) {
            Notification n = getFinishedOppNotify(taskDirection, mSuccessRecordNum, mFailedRecordNum, context);
            mNm.notify(pid, n);
            Log.d(tag, "notify");
        } else {
            mNm.cancel(pid);
            Log.d(tag, "cancel");
        }
    }

    /**
     * Counts rows with state 8 in the given direction; a null or empty cursor gives 0.
     */
    private static int getSuccessRecordNum(WifiDirectShareTask.Direction taskDirection, Context context) {
        int recordNum = 0;
        Cursor cursor = context.getContentResolver().query(WifiDirectShareTaskMetaData.CONTENT_URI, new String[]{
                WifiDirectShareTaskMetaData._ID},
                "(state == 8) AND " + getDirectionString(taskDirection), null, null);
        if (cursor != null && cursor.moveToFirst()) {
            recordNum = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        Log.d(tag, "getSuccessRecordNum recordNum " + recordNum);
        return recordNum;
    }

    /**
     * Counts rows in any of the listed failure states for the given direction.
     */
    private static int getFailedRecordNum(WifiDirectShareTask.Direction taskDirection, Context context) {
        int recordNum = 0;
        Cursor cursor = context.getContentResolver().query(WifiDirectShareTaskMetaData.CONTENT_URI, new String[]{
                WifiDirectShareTaskMetaData._ID},
                "(state == 7 OR state == 6 OR state == 5 OR state == 11 OR state == 10 OR state == 97) AND "
                        + getDirectionString(taskDirection), null, null);
        if (cursor != null && cursor.moveToFirst()) {
            recordNum = cursor.getCount();
        }
        cursor.close();
        Log.d(tag, "getFailedRecordNum recordNum " + recordNum);
        return recordNum;
    }

    /**
     * Turns a direction into the type clause of the count queries; in and out each cover two type
     * codes.
     */
    private static String getDirectionString(WifiDirectShareTask.Direction taskDirection) {

        String directionString = null;
        if (WifiDirectShareTask.Direction.in == taskDirection) {
            directionString = "(type == 11 OR type == 2)";
        } else if (WifiDirectShareTask.Direction.out == taskDirection) {
            directionString = "(type == 12 OR type == 1)";
        }
        return directionString;
    }

    /**
     * Builds the summary notification; tapping it broadcasts the open-inbound or open-outbound
     * action to WifiP2pStateReceiver, and the caption formats the completed and failed counts.
     */
    private static Notification getFinishedOppNotify(WifiDirectShareTask.Direction taskDirection, int completedNum, int failedNum, Context context) {
        Log.d(tag, "getFinishedOppNotify");

        Resources res = context.getResources();
        Notification notify = new Notification();
        if (taskDirection == WifiDirectShareTask.Direction.out) {
            notify.icon = R.drawable.oppo_stat_sys_upload_anim0;
            String title = res.getString(R.string.outbound_noti_title);
            String caption = res.getString(R.string.noti_caption, completedNum, failedNum);
            Intent intent = new Intent(Constants.ACTION_OPEN_OUTBOUND_TRANSFER);
            intent.setClassName(Constants.THIS_PACKAGE_NAME, WifiP2pStateReceiver.class.getName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            notify.setLatestEventInfo(context, title, caption, pendingIntent);
            notify.when = System.currentTimeMillis();
        } else {
            notify.icon = R.drawable.oppo_stat_sys_download_anim0;
            String title = res.getString(R.string.inbound_noti_title);
            String caption = res.getString(R.string.noti_caption, completedNum, failedNum);
            Intent intent = new Intent(Constants.ACTION_OPEN_INBOUND_TRANSFER);
            intent.setClassName(Constants.THIS_PACKAGE_NAME, WifiP2pStateReceiver.class.getName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            notify.setLatestEventInfo(context, title, caption, pendingIntent);
            notify.when = System.currentTimeMillis();
        }
        return notify;
    }
}
