package com.oppo.wifidirect.share;

public class SystemUtils {
    /** The name shown for the storage root of received files; null: "Phone". */
    public static String mRootPath;
}
