package com.oppo.wifidirect.share;

import android.content.Context;

import com.oppo.wifidirect.Constants;
import com.oppo.wifidirect.R;

import java.io.File;

public class Utils {

    /**
     * Where a received file is written: the receive folder under external
     * storage, under a name that no file there has yet ("a(1).txt" after "a.txt").
     */
    public static String generateFileSavePath(Context context, String fileName) {
        File dir = new File(Constants.STORE_PATH + context.getString(R.string.folder_name));
        File file = new File(dir, fileName);
        String extension = MimeType.getExtensionFromFileName(fileName);
        String base = extension.length() == 0 ? fileName
                : fileName.substring(0, fileName.length() - extension.length() - 1);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "(" + i + ")"
                    + (extension.length() == 0 ? "" : "." + extension));
        }
        return file.getAbsolutePath();
    }
}
