package com.oppo.wifidirect.share;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UriDataUtils {
    private static final String TAG = "UriDataUtils";

    /**
     * The file that a shared URI stands for, or null where it can't be read.
     * A file:// URI is that file; a content:// URI is the file its provider
     * names in _data, else a copy of its stream in the app's own data folder.
     */
    public static UriData getUriData(Context context, Uri uri) {
        File file = null;
        try {
            if ("file".equals(uri.getScheme())) {
                file = new File(uri.getPath());
            } else if ("content".equals(uri.getScheme())) {
                file = contentFile(context, uri);
            }
        } catch (Exception e) {
            Log.w(TAG, "can't read " + uri + ": " + e);
            return null;
        }
        if (file == null || !file.isFile() || !file.canRead()) {
            return null;
        }
        return new UriData(file.getName(), file.getAbsolutePath(), file.length());
    }

    private static File contentFile(Context context, Uri uri) throws Exception {
        String path = null;
        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    int displayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    path = data < 0 ? null : cursor.getString(data);
                    if (displayName >= 0 && cursor.getString(displayName) != null) {
                        name = cursor.getString(displayName);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        if (path != null && new File(path).isFile()) {
            return new File(path);
        }
        // no path from the provider (a contact's vCard, say): copy its stream
        File copy = new File(context.getFilesDir(), new File(name).getName());
        InputStream in = context.getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(copy);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
        return copy;
    }
}
