/*
 * Shows an alert with one OK button, built from the starting intent's extras. It lists how many
 * received files there are of each kind, then a line naming the place of the last received file.
 */
package com.oppo.wifidirect.ui;

import android.os.Bundle;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.oppo.wifidirect.R;

import java.util.ArrayList;

/**
 * Tells what has arrived: how many files of each kind, and where they are.
 */
public class HistoryConfirmDialog extends AlertActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Integer> keys = getIntent().getIntegerArrayListExtra("keys_in_statistic");
        ArrayList<Integer> sums = getIntent().getIntegerArrayListExtra("sums_in_statistic");
        StringBuilder message = new StringBuilder();
        // keys holds string resource IDs and sums holds the count at the same index, so each pair
        // gives one line such as "label: 3".
        for (int i = 0; i < keys.size(); i++) {
            message.append(getString(keys.get(i))).append(": ").append(sums.get(i)).append('\n');
        }
        message.append(getString(R.string.history_dialog_place,
                getIntent().getStringExtra("last_received_file_in_statistic")));

        final AlertController.AlertParams p = mAlertParams;
        p.mTitle = getString(R.string.history_dialog_title);
        p.mMessage = message;
        // the button closes the dialog (AlertActivity.dismiss finishes it)
        p.mPositiveButtonText = getString(android.R.string.ok);
        setupAlert();
    }
}
