package com.oppo.wifidirect.share;

import android.webkit.MimeTypeMap;

import com.oppo.wifidirect.R;

import java.io.File;
import java.util.Locale;

public class MimeType {

    /** The extension of a name or path, without the dot; "" where it has none. */
    public static String getExtensionFromFileName(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The string resource that names the kind of file an extension stands for. */
    public static int getDirTypeFromExtension(String extension) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                extension.toLowerCase(Locale.ROOT));
        if (type == null) {
            return R.string.dir_others;
        } else if (type.startsWith("image/")) {
            return R.string.dir_pictures;
        } else if (type.startsWith("audio/")) {
            return R.string.dir_music;
        } else if (type.startsWith("video/")) {
            return R.string.dir_videos;
        }
        return R.string.dir_others;
    }
}
