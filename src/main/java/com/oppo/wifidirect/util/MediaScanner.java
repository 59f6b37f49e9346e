package com.oppo.wifidirect.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;

/**
 * Asks Android's media scanner to scan one file; when a handler is given, it
 * gets message {@code what} with the file's content URI once the scan is done.
 */
public class MediaScanner {

    public MediaScanner(Context context, String path, String mimeType,
            final Handler handler, final int what) {
        MediaScannerConnection.scanFile(context, new String[] { path },
                new String[] { mimeType }, handler == null ? null
                        : new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String scannedPath, Uri uri) {
                                handler.obtainMessage(what, uri).sendToTarget();
                            }
                        });
    }
}
