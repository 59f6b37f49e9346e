/*
 * Turns each Wi-Fi P2P connection broadcast into a "start" or "stop" command sent to both
 * DataService and ControlService. It also turns the two open-transfer actions into an update of
 * the share task rows. A formed, connected group sends "start" with this phone's role and the
 * group owner's address; any other connection state sends "stop". The open actions mark one
 * direction's finished rows as cleared through the content resolver, then have DataService redraw
 * that direction's finished notification.
 */
package com.oppo.wifidirect;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.oppo.wifidirect.share.WifiDirectShareTask;
import com.oppo.wifidirect.share.WifiDirectShareTaskMetaData;

/**
 * Joins the app to Android's Wi-Fi P2P state: starts and stops DataService and
 * ControlService, and clears the finished transfers whose notification is tapped.
 */
public class WifiP2pStateReceiver extends BroadcastReceiver {
    private static final String tag = "WifiP2pStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(tag, "onReceive " + action);
        if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            // Both extras must be present and the group must be formed; a missing extra or a
            // disconnected network falls through to the stop branch.
            if (networkInfo != null && networkInfo.isConnected() && info != null
                    && info.groupFormed) {
                // The role is 0 for the group owner and 1 for a client. Each service gets its own
                // copy of this intent, so setting the class for one service leaves the other's
                // intent untouched.
                Intent start = new Intent().putExtra("command", "start")
                        .putExtra("groupRole", info.isGroupOwner ? 0 : 1)
                        .putExtra("address", info.groupOwnerAddress.getHostAddress());
                context.startService(new Intent(start).setClass(context, DataService.class));
                context.startService(new Intent(start).setClass(context, ControlService.class));
            } else {
                Intent stop = new Intent().putExtra("command", "stop");
                context.startService(new Intent(stop).setClass(context, DataService.class));
                context.startService(new Intent(stop).setClass(context, ControlService.class));
            }
        } else if (Constants.ACTION_OPEN_OUTBOUND_TRANSFER.equals(action)) {
            clearFinished(context, WifiDirectShareTask.SC_OUTGOING_TASK,
                    WifiDirectShareTask.Direction.out);
        } else if (Constants.ACTION_OPEN_INBOUND_TRANSFER.equals(action)) {
            clearFinished(context, WifiDirectShareTask.SC_INCOMING_TASK,
                    WifiDirectShareTask.Direction.in);
        }
    }

    /**
     * The selection joins the direction's clause and the finished clause with AND, so only
     * finished rows of that direction change. Those rows are marked cleared, not deleted, and the
     * update runs before the notification refresh.
     */
    private void clearFinished(Context context, String directionSelection,
            WifiDirectShareTask.Direction direction) {
        ContentValues values = new ContentValues();
        values.put(WifiDirectShareTaskMetaData.TASK_STATE, WifiDirectShareTask.STATE_CLEARED);
        context.getContentResolver().update(WifiDirectShareTaskMetaData.CONTENT_URI, values,
                directionSelection + " AND " + WifiDirectShareTask.SC_FINISHED_TASK, null);
        DataService.refreshFinishedOppNotify(direction, context);
    }
}
