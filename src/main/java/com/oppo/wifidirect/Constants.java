/*
 * Holds shared settings for the transfer code: the storage folder and root path, two TCP ports, a
 * buffer size, a log tag, a debug switch, a timeout, notification IDs, intent action strings and a
 * protocol version.
 */
package com.oppo.wifidirect;

import android.os.Environment;

public class Constants {
    public static final String STORE_FOLDER = "TransferFiles";
    /**
     * Computed once, when the class loads, from the external storage directory; the trailing slash
     * lets a name be appended directly.
     */
    public static final String STORE_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/";
    /**
     * ControlService uses PORT both to listen for and to connect to its control socket.
     */
    public static final int PORT = 8899;
    public static final int CONTROL_PORT = 8900;
    public static final int BUFFER_SIZE = 10240;
    public static final String APPLICATION_TAG = "OppoFileTransfer";
    public static final boolean DBG = true;
    /**
     * Sixty seconds, in milliseconds.
     */
    public static final int TIME_OUT = 60 * 1000;

    public static final int COMPLETE_FLAG = 0x0000b001;
    public static final int APPLICATION_NOTIFICATION_ID = 0xa01;
    public static final int SEND_SERVICE_NOTIFICATION_ID = 0xa001;
    public static final int RECEIVE_SERVICE_NOTIFICATION_ID = 0xa002;

    public static final String THIS_PACKAGE_NAME = "com.oppo.wifidirect";
    public static final String ACTION_OBEAM_SEND = "com.oppo.wfd.trans.send";
    public static final String ACTION_OBEAM_RECEIVE = "com.oppo.wfd.trans.receive";
    public static final String ACTION_RECEIVE_ACTIVITY = "com.oppo.wfd.trans.receive.activity";
    public static final String ACTION_SEND_ACTIVITY = "com.oppo.wfd.trans.send.activity";

    public static final String ACTION_OPEN_OUTBOUND_TRANSFER="com.oppo.wfd.trans.outbound.transfer";
    public static final String ACTION_OPEN_INBOUND_TRANSFER="com.oppo.wfd.trans.inbound.transfer";

    public static final int PROTOCOL_VERSION=1;
}
