/*
 * Runs a started service that keeps one TCP control link with a peer and uses it to pace file
 * sends and receives, which are requested from DataService. A "start" command spawns
 * ControlThread, which listens on or connects to the given address at Constants.PORT, opens data
 * streams, wakes both task queues and then reads peer commands in a loop. Queued SendTasks and
 * ReceiveTasks send requests to DataService over an AsyncChannel, with a listener key in arg2.
 * When DataService answers, P2pControlHandler looks up that listener, and its onSuccess writes "a"
 * or "b" to the peer. An incoming "a" queues a ReceiveTask; an incoming "b" wakes the send queue,
 * which each SendTask holds before sending its request.
 */
package com.oppo.wifidirect;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.util.AsyncChannel;
import com.oppo.wifidirect.util.TaskQueue;
import com.oppo.wifidirect.util.WifiP2pNamedTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class ControlService extends Service {
    private static final String tag = "ControlService";

    private static final String EVENT_PREFIX_STR = "CTRL-EVENT-";

    /** The length of EVENT_PREFIX_STR */
    private static final int EVENT_PREFIX_LEN_STR = EVENT_PREFIX_STR.length();

    private static final String SENDFILE_STR = "SENDFILE";

    /**
     * SendTask uses SEND_HANDLER_FILE_SEND as its request code; its value, 1, equals
     * P2P_SEND_FILE_REQUEST.
     */
    private static final int SEND_HANDLER_FILE_SEND = 1;
    private static final int SEND_HANDLER_FILE_SEND_RESPONSE = 2;

    private final String CONTROL_SERVICE_IS_READY_ACTION = "wifi_p2p_control_service_is_ready";

    private final String ACTION_ACCEPT_FILE = "android.oppo.wifidirect.dataservice";

    /**
     * Carries requests to DataService and routes its replies to the listeners registered by the
     * tasks.
     */
    ControlChannel mControlChannel = new ControlChannel();

    private AsyncChannel mReplyChannel = new AsyncChannel();

    /**
     * Both sockets are opened by ControlThread and closed by releaseSocket.
     */
    private ServerSocket mServerSocket;
    private Socket mSocket;

    /**
     * These streams are set only after ControlThread connects and are nulled by releaseSocket;
     * task listeners write to sendStream.
     */
    private DataOutputStream sendStream;
    private DataInputStream receiveStream;

    private ControlThread mControlThread;

    private boolean mIsBound = false;
    private IDataService mDataService;

    /**
     * Stays -1 until the first "start" command.
     */
    private int groupRole = -1;
    private String address;

    /**
     * Holds the startId of the latest command that had an intent; the "stop" branch passes it to
     * stopSelf.
     */
    private int mServiceStartId;
    private TaskQueue mSendTaskQueue;
    private TaskQueue mReceiveTaskQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(tag, "onCreate");

        // The queues exist before binding, so commands that arrive before the link is up can still
        // queue tasks.
        mSendTaskQueue = new TaskQueue();
        mReceiveTaskQueue = new TaskQueue();
        doBindService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(tag, "onBind");
        // Returning null means components can only start this service with commands, not bind to
        // it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            mServiceStartId = startId;
            String command = intent.getStringExtra("command");
            // The intent must carry a "command" extra; equals is called on it directly.
            if (command.equals("start")) {
                Log.w(tag, "onStartCommand start");
                groupRole = intent.getExtras().getInt("groupRole");
                Log.d(tag, "groupRole " + groupRole);
                // the owner listens on its group address, the client connects to it
                address = intent.getExtras().getString("address");
                // Uses the same lock as releaseSocket and ControlThread's finally block, so those
                // never see a half-updated mControlThread.
                synchronized (this) {
                    // Replaces any earlier thread reference without interrupting that thread.
                    mControlThread = new ControlThread(groupRole, address);
                    mControlThread.start();
                }
                Log.d(tag, "onStartCommand wakeup mSendTaskQueue");
            } else if (command.equals("stop")) {
                Log.w(tag, "onStartCommand stop");
                releaseSocket();
                mSendTaskQueue.close();
                // Each closed queue is replaced with a new one, so the fields never hold a closed
                // queue; onDestroy closes the replacements.
                mSendTaskQueue = new TaskQueue();
                mReceiveTaskQueue.close();
                mReceiveTaskQueue = new TaskQueue();
                // stopSelf with a startId stops the service only if no newer start request has
                // arrived since.
                stopSelf(mServiceStartId);
            } else if (command.equals("pause")) {
                Log.w(tag, "onStartCommand pause \nclear the queue");
                // Pending tasks are dropped and the queues held, so nothing runs until a later
                // ControlThread connects and wakes them.
                mSendTaskQueue.cancelPendingTasks();
                mSendTaskQueue.holdTaskQueue();
                mReceiveTaskQueue.cancelPendingTasks();
                mReceiveTaskQueue.holdTaskQueue();
                if (mControlThread != null) {
                    mControlThread.interrupt();
                    mControlThread = null;
                }
                // a thread blocked in its read ends only when the socket closes
                releaseSocket();
            } else if (command.equals("sendpath")) {
                Log.w(tag, "onStartCommand sendpath");
                ArrayList<Uri> mUris = intent
                        .getParcelableArrayListExtra("uris");
                // An empty list is still queued as a SendTask; the check only logs.
                if (mUris.size() == 0) {
                    Log.w(tag, "mUris size = 0");
                }
                Log.w(tag, "mUris size =" + mUris.size());
                addInTaskQueueForSend(mUris);
            }
        } else {
            Log.e(tag, "warning! intent == null!!!");
        }
        /*
         * If we get killed, after returning from here, restart
         */
        return START_STICKY;
    }

    private String fileNamesToString(String[] fileNames) {
        // Puts a newline after every name; for example {"a.jpg","b.txt"} gives "a.jpg\nb.txt\n",
        // and an empty array gives "".
        StringBuffer sb = new StringBuffer();
        for (String fileName : fileNames) {
            sb.append(fileName + "\n");
        }
        return sb.toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The link is closed before the queues, and unbinding comes last.
        releaseSocket();
        mSendTaskQueue.close();
        mReceiveTaskQueue.close();
        doUnbindService();
        Log.d(tag, "onDestroy");
    }

    /**
     * Show the accept dialog, start a new ACTIVITY
     * 
     * @param msg
     *            show the filenames
     */
    private void showAcceptDialog(String msg) {
        Intent mIntent = new Intent(this, AcceptDialog.class);
        // AcceptDialog.onCreate reads this extra and shows it as the dialog text.
        mIntent.putExtra("FILENAMES", msg);
        startActivity(mIntent);
    }

    /** Release socket and free ControlThread */
    private synchronized void releaseSocket() {
        try {
            // Nulling mControlThread makes the running thread's identity check in its finally
            // block fail, so that thread does not call this method again.
            if (mControlThread != null) {
                mControlThread.interrupt();
                mControlThread = null;
            }
            if (sendStream != null) {
                sendStream.close();
                sendStream = null;
            }
            if (receiveStream != null) {
                receiveStream.close();
                receiveStream = null;
            }
            if (mSocket != null) {
                mSocket.close();
            }
            if (mServerSocket != null) {
                mServerSocket.close();
                mServerSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "releaseSocket Exception");
        }
    }

    class ControlThread extends Thread {

        private int groupRole;
        private String address;

        public ControlThread(int groupRole, String address) {
            this.groupRole = groupRole;
            this.address = address;
        }

        public void run() {
            try {
                Log.d(tag, "ControlThread begin");
                switch (groupRole) {
                    case 0:
                        // Role 0 listens for the peer
                        Log.e(tag, "address " + address + " groupRole "
                                + groupRole);
                        mServerSocket = new ServerSocket();
                        // Setting reuse before bind lets a new link bind the port while an earlier
                        // connection on it is still in TIME_WAIT.
                        mServerSocket.setReuseAddress(true);
                        mServerSocket.bind(new InetSocketAddress(address,
                                Constants.PORT));
                        // accept blocks until the peer connects; closing the listener afterwards
                        // allows one peer per start.
                        mSocket = mServerSocket.accept();
                        mServerSocket.close();
                        Log.e(tag, "+++++server connected +++++++");
                        break;
                    case 1:
                        // Role 1 connects to the peer's address
                        Log.e(tag, "address " + address + " groupRole "
                                + groupRole);
                        // The constructor blocks until it connects or throws; a failure goes to
                        // the catch below, and the finally block releases the link.
                        mSocket = new Socket(address, Constants.PORT);
                        Log.e(tag, "+++++client connected +++++++");
                        break;

                    default:
                        break;
                }
                // With any role other than 0 or 1 no socket is made above; if mSocket is null,
                // this line throws and the thread ends.
                sendStream = new DataOutputStream(mSocket.getOutputStream());
                receiveStream = new DataInputStream(mSocket.getInputStream());
                // The queues are woken only now, because task listeners write to sendStream, which
                // was null until this point.
                mSendTaskQueue.wakeUpTaskQueue();
                mReceiveTaskQueue.wakeUpTaskQueue();
                // The interrupt flag is checked only between reads; readUTF ends the loop by
                // throwing when the peer closes or releaseSocket closes the streams.
                while (!Thread.interrupted()) {
                    Log.e(tag, "...............");
                    // readUTF reads a two-byte length and then that many bytes of modified UTF-8,
                    // matching writeUTF on the peer.
                    String peerCommand = receiveStream.readUTF();
                    Log.d(tag, "client say: " + peerCommand);
                    // The peer's SendTask listener writes "a" and its ReceiveTask listener writes
                    // "b", so each side paces the other.
                    if ("a".equals(peerCommand)) {
                        addInTaskQueueForReceive();
                    } else if ("b".equals(peerCommand)) {
                        Log.d(tag, "get b wake up task");
                        mSendTaskQueue.wakeUpTaskQueue();
                    }
                }
                Log.d(tag, "ControlThread end");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "ControlThread Exception");
            } finally {
                // a newer start's thread keeps its own link
                synchronized (ControlService.this) {
                    // Java monitors are reentrant, so calling the synchronized releaseSocket while
                    // this lock is held does not deadlock, and the check and the release run as
                    // one step.
                    if (mControlThread == this) {
                        releaseSocket();
                    }
                }
            }
        }
    }

    private void connectToDataService() {
        try {
            // Runs from onServiceConnected; replies over the channel are delivered to mHandler. A
            // RemoteException is only logged, and the channel then stays unconnected.
            Messenger mMessenger = mDataService.getMessenger();
            mControlChannel.mAsyncChannel.connectSync(this, mControlChannel.mHandler,
                    mMessenger);
            Log.e(tag, "mAsyncChannel connect To DataService is ok");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * These are the what codes exchanged with DataService; the handler acts only on the two
     * SUCCESS responses, and FAIL codes reach its default branch.
     */
    private final int P2P_SEND_FILE_REQUEST = 0x01;
    private final int P2P_SEND_FILE_RESPONSE_SUCCESS = 0x02;
    private final int P2P_SEND_FILE_RESPONSE_FAIL = 0x03;

    private final int P2P_RECEIVE_FILE_REQUEST = 0x04;
    private final int P2P_RECEIVE_FILE_RESPONSE_SUCCESS = 0x05;
    private final int P2P_RECEIVE_FILE_RESPONSE_FAIL = 0x06;

    public class ControlChannel {

        /**
         * Channel to communicate with the dataservice. It's used to handle all
         * the communication with Dataservice.
         */
        private HashMap<Integer, Object> mListenerMap = new HashMap<Integer, Object>();
        private Object mListenerMapLock = new Object();
        /**
         * The counter starts at 0, but 0 is reserved as the invalid key, so it is skipped.
         */
        private int mListenerKey = 0;
        private static final int INVALID_LISTENER_KEY = 0;

        private AsyncChannel mAsyncChannel = new AsyncChannel();
        private P2pControlHandler mHandler = new P2pControlHandler();

        ControlChannel() {}

        /**
         * Example: on the first call the counter is 0, so key 0 is rejected and 1 is taken,
         * leaving the counter at 2. A null listener gets key 0 and is not stored. When the counter
         * overflows to negative values, 0 is skipped again.
         */
        private int putListener(Object listener) {
            if (listener == null)
                return INVALID_LISTENER_KEY;
            int key;
            synchronized (mListenerMapLock) {
                do {
                    key = mListenerKey++;
                } while (key == INVALID_LISTENER_KEY);
                mListenerMap.put(key, listener);
            }
            return key;
        }

        /**
         * remove, not get, so each key answers one reply; a second reply with the same arg2 finds
         * null.
         */
        private Object getListener(int key) {
            if (key == INVALID_LISTENER_KEY)
                return null;
            synchronized (mListenerMapLock) {
                return mListenerMap.remove(key);
            }
        }

        class P2pControlHandler extends Handler {

            @Override
            public void handleMessage(Message message) {
                // The lookup happens before the switch, so the listener is removed even for
                // message types that are ignored.
                Object listener = getListener(message.arg2);
                switch (message.what) {
                    case P2P_SEND_FILE_RESPONSE_SUCCESS:
                        ((DataService.CommandListener) listener).onSuccess();
                        Log.d(tag, "P2P_SEND_FILE_RESPONSE");
                        break;
                    case P2P_RECEIVE_FILE_RESPONSE_SUCCESS:
                        ((DataService.CommandListener) listener).onSuccess();
                        Log.d(tag, "P2P_RECEIVE_FILE_RESPONSE");
                        break;
                    case AsyncChannel.CMD_CHANNEL_DISCONNECTED:
                        break;
                    default:
                        Log.d(tag, "Ignored " + message);
                        break;
                }
            }
        }
    }

    private String generateRandomPin() {
        // A UUID string starts with eight hex digits; here the pin serves only as a task name and
        // in logs.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private void doBindService() {
        Log.e(tag, "doBindService");
        // The guard makes repeated calls bind only once.
        if (!mIsBound) {
            bindService(new Intent(this, DataService.class), mConnection,
                    BIND_AUTO_CREATE);
            mIsBound = true;
            Log.e(tag, "bind indeed");
        }
    }

    private void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mDataService = IDataService.Stub.asInterface(service);
            // The channel can connect only once the binder is available, so the connection starts
            // here.
            connectToDataService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mDataService = null;
        }
    };

    private void addInTaskQueueForSend(ArrayList<Uri> uris) {
        // Every call makes a new SendTask with a fresh pin.
        mSendTaskQueue.execute(new SendTask(uris, generateRandomPin()));
    }

    private void addInTaskQueueForReceive() {
        // Called from ControlThread each time the peer sends "a".
        mReceiveTaskQueue.execute(new ReceiveTask());
    }

    private class SendTask implements WifiP2pNamedTask {

        private int mListenerKey;
        private ArrayList<Uri> paths;
        private String pin;

        public SendTask(ArrayList<Uri> path, String pin) {
            paths = path;
            this.pin = pin;
        }

        @Override
        public String getName() {
            return "SendTask " + pin;
        }

        @Override
        public void run() {
            Log.i(tag, "SEND_TASK BEGIN " + pin + "\nsendFile paths "
                    + paths);
            Message msg = Message.obtain();
            msg.what = SEND_HANDLER_FILE_SEND;
            // DataService's reply must carry this same arg2 back, because P2pControlHandler finds
            // the listener by the reply's arg2.
            msg.arg2 = mControlChannel.putListener(new DataService.CommandListener() {

                @Override
                public void onSuccess() {
                    Log.e(tag, "SendCommandListener onSuccess");
                    try {
                        // Writing "a" makes the peer's ControlThread queue a ReceiveTask.
                        sendStream.writeUTF("a");
                        sendStream.flush();
                        Log.d(tag, "SendTask hold the task queue " + mListenerKey);
                    } catch (Exception e) {
                        Log.e(tag, "SendTask Exception"
                                + Log.getStackTraceString(e));
                    }
                }

                @Override
                public void onFailure(int reason) {

                }
            });
            Log.e(tag, "msg.arg2 " + msg.arg2);
            // Kept only so that onSuccess can log the key.
            mListenerKey = msg.arg2;
            // The Uri list travels to DataService as the message object.
            msg.obj = paths;
            // held before the request goes out, so the next task waits for the peer's "b"
            mSendTaskQueue.holdTaskQueue();
            // The request goes out after the hold, so any reply and its "a" come after the queue
            // is held.
            mControlChannel.mAsyncChannel.sendMessage(msg);
            Log.i(tag, "SEND_TASK END " + pin);
        }
    }

    private class ReceiveTask implements WifiP2pNamedTask {

        /**
         * @see com.oppo.wifidirect.util.WifiP2pNamedTask#getName()
         */
        @Override
        public String getName() {
            return "ReceiveTask";
        }

        @Override
        public void run() {
            Log.d(tag, "ReceiveTask run");
            Message msg = Message.obtain();
            // No queue hold here, unlike SendTask; receive requests rely on the peer to pace them.
            msg.what = P2P_RECEIVE_FILE_REQUEST;

            msg.arg2 = mControlChannel.putListener(new DataService.CommandListener() {

                @Override
                public void onSuccess() {
                    Log.e(tag, "ReceiveCommandListener onSuccess");
                    try {
                        // Writing "b" makes the peer's ControlThread wake its send queue,
                        // releasing the next SendTask.
                        sendStream.writeUTF("b");
                        sendStream.flush();
                    } catch (Exception e) {
                        Log.e(tag, "receive task Exception "
                                + Log.getStackTraceString(e));
                    }
                }

                @Override
                public void onFailure(int reason) {
                }
            });
            mControlChannel.mAsyncChannel.sendMessage(msg);
            Log.e(tag, "ReceiveTask run end");
        }
    }
}
