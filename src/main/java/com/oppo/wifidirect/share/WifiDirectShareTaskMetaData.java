/*
 * Names shared by the provider and the task model: the table, its content URI, each column, the
 * default ordering and the two MIME types that getType returns, with _ID taken from BaseColumns.
 */
package com.oppo.wifidirect.share;

import android.net.Uri;
import android.provider.BaseColumns;

public interface WifiDirectShareTaskMetaData extends BaseColumns {
    public static final String TABLE_NAME = "share_tasks";
    public static final Uri CONTENT_URI = Uri.parse("content://" + WifiDirectShareProvider.AUTHORITY
            + "/" + TABLE_NAME);

    public static final String TASK_TYPE = "type"; // TYPE DEFINED
    public static final String TASK_STATE = "state"; // STATE DEFINED
    public static final String TASK_RESULT = "result";
    public static final String TASK_OBJECT_NAME = "name";
    public static final String TASK_OBJECT_URI = "uri"; // object uri for file
    public static final String TASK_OBJECT_FILE = "data"; // all data, or data
                                                          // file path
    public static final String TASK_MIMETYPE = "mime"; // object content type
    public static final String TASK_PEER_NAME = "peer_name";
    public static final String TASK_TOTAL_BYTES = "total";
    public static final String TASK_DONE_BYTES = "done";
    public static final String TASK_CREATION_DATE = "creation";
    public static final String TASK_MODIFIED_DATE = "modified";

    /**
     * Uses the literal column name that TASK_MODIFIED_DATE holds.
     */
    public static final String DEFAULT_SORT_ORDER = "modified DESC";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.WifiDirect.share.task";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.WifiDirect.share.task";
}
