/*
 * Shows a confirmation dialog that lists the incoming file names from the FILENAMES extra, and
 * broadcasts the user's choice as an "accepted" extra of ACCEPTFILE or REJECTFILE. A handler posts
 * a ten-second timer that broadcasts REJECTFILE and closes the activity if no button is pressed;
 * both button paths cancel that timer before broadcasting. A receiver closes the dialog on the
 * shutdown action, or when a service-state change finds airplane mode on. The activity binds to
 * DataService in onCreate and unbinds in onDestroy.
 */
package com.oppo.wifidirect;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;

/**
 * Dialog asking user to confirm receiving files
 */

public class AcceptDialog extends AlertActivity implements
        DialogInterface.OnClickListener {
    private final String ACTION_IPO_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN_IPO";
    private final String ACTION_SS_STATE_CHANGED = "android.intent.action.SERVICE_STATE";
    /**
     * Action of the result broadcast; ControlService declares the same string.
     */
    private final String ACTION_ACCEPT_FILE = "android.oppo.wifidirect.dataservice";
    /**
     * ACCEPTFILE and REJECTFILE are the values of the "accepted" extra; a timeout also sends
     * REJECTFILE.
     */
    public static final int ACCEPTFILE = 0;
    public static final int REJECTFILE = 1;
    /**
     * Ten seconds in milliseconds, the delay passed to postDelayed.
     */
    private final int dialogTimeout = 10 * 1000;

    /**
     * Set after bindService so that onDestroy unbinds at most once.
     */
    private boolean mIsBound = false;
    private IDataService mDataService;

    private AlertDialog mAcceptDialog = null;
    private Handler mTimeoutDialogHandler;

    private String fileNames;

    private final String tag = "AcceptDialog";
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(tag, "onReceive : " + action);
            if (ACTION_IPO_SHUTDOWN.equals(action)) {
                finish();
            } else if (ACTION_SS_STATE_CHANGED.equals(action)) {
                // Service-state broadcasts also arrive for other reasons, so the airplane setting
                // is read and the dialog closes only when it is non-zero.
                if (Settings.System.getInt(context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
                    finish();
                }
            }
        }
    };

    /**
     * Fires only if no button cancels it first, so an unanswered request counts as a rejection.
     */
    private Runnable dialogAutoDismissRunnable = new Runnable() {
        public void run() {
            sendResultBroadCast(REJECTFILE);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stray touch outside the dialog must not end the activity without a result being
        // broadcast.
        super.setFinishOnTouchOutside(false);

        // The caller must supply extras; ControlService.showAcceptDialog puts its message string
        // here.
        fileNames = getIntent().getExtras().getString("FILENAMES");

        mTimeoutDialogHandler = new Handler();
        // The timer starts before the dialog is built, so the ten seconds count from creation.
        mTimeoutDialogHandler.postDelayed(dialogAutoDismissRunnable,
                dialogTimeout);
        // setupAlert reads these params, so every field must be filled before it is called;
        // createView needs fileNames, which was read above.
        final AlertController.AlertParams p = mAlertParams;
        p.mIconId = android.R.drawable.ic_dialog_alert;
        p.mTitle = getString(R.string.accept_dialog_title);
        p.mView = createView();
        p.mPositiveButtonText = getString(R.string.accept_dialog_positive_button_text);
        // The activity handles both buttons, and onClick tells them apart by the which code.
        p.mPositiveButtonListener = AcceptDialog.this;
        p.mNegativeButtonText = getString(R.string.accept_dialog_negative_button_text);
        p.mNegativeButtonListener = AcceptDialog.this;
        setupAlert();
        // Close the dialog on IPO shutdown or when airplane mode is turned on

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_IPO_SHUTDOWN);
        intentFilter.addAction(ACTION_SS_STATE_CHANGED);
        // Registered here and unregistered in onDestroy, so each creation pairs with one
        // destruction.
        registerReceiver(mReceiver, intentFilter);
        doBindService();
    }

    private View createView() {
        View view = getLayoutInflater().inflate(R.layout.confirm_dialog, null);
        TextView content = (TextView) view.findViewById(R.id.content);
        content.setText(fileNames);
        return view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d(tag, "onClick which=" + which);
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                onUserPositive();
                finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                onUserNegative();
                finish();
                break;
            default:
                Log.d(tag, "onClick(): which=" + which);
                break;
        }
    }

    private void onUserPositive() {
        // Cancelling first keeps the pending runnable from broadcasting a second result,
        // REJECTFILE, after this one.
        mTimeoutDialogHandler.removeCallbacks(dialogAutoDismissRunnable);
        sendResultBroadCast(ACCEPTFILE);
    }

    private void onUserNegative() {
        mTimeoutDialogHandler.removeCallbacks(dialogAutoDismissRunnable);
        sendResultBroadCast(REJECTFILE);
    }

    /**
     * Builds an intent whose only extra is the int under "accepted"; receivers match on the action
     * string alone.
     */
    private void sendResultBroadCast(int accepted) {
        Intent mIntent = new Intent(ACTION_ACCEPT_FILE);
        mIntent.putExtra("accepted", accepted);
        sendBroadcast(mIntent);
    }

    @Override
    protected void onDestroy() {
        Log.d(tag, "onDestroy");
        super.onDestroy();
        doUnbindService();
        unregisterReceiver(mReceiver);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mDataService = IDataService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mDataService = null;
        }
    };

    private void doBindService() {
        bindService(new Intent(this, DataService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        // Marks the binding so that doUnbindService knows to call unbindService.
        mIsBound = true;
    }

    private void doUnbindService() {
        // The guard lets doUnbindService run more than once without unbinding twice.
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }
}
