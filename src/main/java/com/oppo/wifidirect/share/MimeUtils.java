package com.oppo.wifidirect.share;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeUtils {
    private static final String VCARD_EXT = ".vcf";

    /** The MIME type for a file name's extension, null when unknown. */
    public static String getMimeType(String fileName) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeType.getExtensionFromFileName(fileName).toLowerCase(Locale.ROOT));
    }

    /** A vCard's name: ends in .vcf, within maxLength characters. */
    public static String applyVcardExt(String fileName, int maxLength) {
        String base = fileName;
        if (base.toLowerCase(Locale.ROOT).endsWith(VCARD_EXT)) {
            base = base.substring(0, base.length() - VCARD_EXT.length());
        }
        if (base.length() > maxLength - VCARD_EXT.length()) {
            base = base.substring(0, maxLength - VCARD_EXT.length());
        }
        return base + VCARD_EXT;
    }
}
