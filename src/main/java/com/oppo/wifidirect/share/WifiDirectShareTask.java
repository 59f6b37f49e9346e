/*
 * Models one share task row in memory and names the type and state codes kept in its columns. A
 * task is built either from a type alone or from a cursor positioned on a provider row.
 * getContentValues turns it back into column values for the provider's insert or update. Type
 * codes come in bands of ten bounded by GROUP_START and GROUP_END values. isOppcTask and
 * isOppsTask test those bands, and the direction of a task is derived from its type.
 */
package com.oppo.wifidirect.share;

import static com.oppo.wifidirect.share.WifiDirectShareTaskMetaData.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;
import java.util.Set;

public class WifiDirectShareTask {

    /**
     * Client codes lie strictly between 0 and 9 and server codes between 10 and 19, which is what
     * isOppcTask and isOppsTask test.
     */
    public static final int TYPE_OPPC_GROUP_START = 0;
    public static final int TYPE_OPPC_PUSH = 1;
    public static final int TYPE_OPPC_PULL = 2;
    public static final int TYPE_OPPC_EXCHANGE = 3;
    public static final int TYPE_OPPC_GROUP_END = 9;

    public static final int TYPE_OPPS_GROUP_START = 10;
    public static final int TYPE_OPPS_PUSH = 11;
    public static final int TYPE_OPPS_PULL = 12;
    public static final int TYPE_OPPS_EXCHANGE = 13;
    public static final int TYPE_OPPS_GROUP_END = 19;

    // BIP Client TYPE
    public static final int TYPE_BIPI_GROUP_START = 20;
    public static final int TYPE_BIPI_PUSH = 21;
    public static final int TYPE_BIPI_GROUP_END = 29;

    // BIP Server TYPE
    public static final int TYPE_BIPR_GROUP_START = 30;
    public static final int TYPE_BIPR_PUSH = 31;
    public static final int TYPE_BIPR_GROUP_END = 39;

    public static final int STATE_PENDING = 1;
    public static final int STATE_REJECTING = 2;
    public static final int STATE_ABORTING = 3;
    public static final int STATE_ONGOING = 4;
    public static final int STATE_REJECTED = 5;
    public static final int STATE_ABORTED = 6;
    public static final int STATE_FAILURE = 7;
    public static final int STATE_SUCCESS = 8;
    public static final int STATE_CLEARED = 9;
    public static final int STATE_ERROR_SDCARD_FULL = 10;
    public static final int STATE_ERROR_NO_SDCARD = 11;
    public static final int STATE_DELETED = 98;
    public static final int STATE_REMOVED = 99;

    public static final int STATUS_FORBIDDEN = 97;

    /**
     * Ready-made selection fragments: this one reads "type in (1,12,21)", the incoming one "type
     * in (11,2,31)" and the finished one "state in (8,7)".
     */
    public static final String SC_OUTGOING_TASK = TASK_TYPE + " in (" + TYPE_OPPC_PUSH + ","
            + TYPE_OPPS_PULL + "," + TYPE_BIPI_PUSH + ")";
    public static final String SC_INCOMING_TASK = TASK_TYPE + " in (" + TYPE_OPPS_PUSH + ","
            + TYPE_OPPC_PULL + "," + TYPE_BIPR_PUSH + ")";
    public static final String SC_FINISHED_TASK = TASK_STATE + " in (" + STATE_SUCCESS + ","
            + STATE_FAILURE + ")";

    /**
     * Marks a task with no row id yet; getContentValues then omits _id and getTaskUri throws.
     */
    public static final int ID_NULL = -519;

    private int mId = ID_NULL;

    public static enum Direction {
        in, out, ex
    }

    private int mType; // push, pull, exchange
    private int mState; // initiated, success, failed, etc
    private String mResult;
    private String mObjectName;
    private String mObjectUri;
    private String mData;

    private String mMimeType;

    private String mPeerName;
    private long mTotalBytes;
    private long mDoneBytes;
    /**
     * Not read from a cursor nor written by getContentValues, so it lives only in this object.
     */
    private boolean mIsHandover;

    /**
     * Zero means unset; getContentValues then omits the date, and the provider's insert fills in
     * the current time.
     */
    private long mCreationDate = 0;
    private long mModifiedDate = 0;

    /**
     * Maps only the OPP push and pull codes; unlike getDirection, BIP push codes 21 and 31 return
     * ex here, as does any other code.
     */
    public static Direction checkDirection(int type) {
        Direction out = Direction.ex;
        switch (type) {
            case TYPE_OPPC_PUSH:
            case TYPE_OPPS_PULL:
                out = Direction.out;
                break;
            case TYPE_OPPC_PULL:
            case TYPE_OPPS_PUSH:
                out = Direction.in;
                break;
            default:
                break;
        }
        return out;
    }

    /**
     * New Task constructor
     */
    public WifiDirectShareTask(int type) {
        this.mType = type;
    }

    public Uri getTaskUri() {
        if (mId == ID_NULL) {
            throw new IllegalStateException("null id task can't get uri");
        }
        return Uri.withAppendedPath(CONTENT_URI, Integer.toString(mId));
    }

    /**
     * Build task from database record
     *
     * @param cursor database record
     */
    public WifiDirectShareTask(Cursor cursor) {
        this.mId = cursor.getInt(cursor.getColumnIndexOrThrow(_ID));
        this.mType = cursor.getInt(cursor.getColumnIndexOrThrow(TASK_TYPE));
        this.mState = cursor.getInt(cursor.getColumnIndexOrThrow(TASK_STATE));
        this.mResult = cursor.getString(cursor.getColumnIndexOrThrow(TASK_RESULT));
        this.mObjectName = cursor.getString(cursor.getColumnIndexOrThrow(TASK_OBJECT_NAME));
        this.mObjectUri = cursor.getString(cursor.getColumnIndexOrThrow(TASK_OBJECT_URI));
        this.mData = cursor.getString(cursor.getColumnIndexOrThrow(TASK_OBJECT_FILE));
        this.mMimeType = cursor.getString(cursor.getColumnIndexOrThrow(TASK_MIMETYPE));
        this.mPeerName = cursor.getString(cursor.getColumnIndexOrThrow(TASK_PEER_NAME));
        this.mTotalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(TASK_TOTAL_BYTES));
        this.mDoneBytes = cursor.getLong(cursor.getColumnIndexOrThrow(TASK_DONE_BYTES));
        this.mCreationDate = cursor.getLong(cursor.getColumnIndexOrThrow(TASK_CREATION_DATE));
        this.mModifiedDate = cursor.getLong(cursor.getColumnIndexOrThrow(TASK_MODIFIED_DATE));
    }

    /**
     * Text fields are put even when null, so their keys pass the provider's required-key check and
     * a null is stored rather than the provider's empty-string default; in an update a null field
     * clears its column.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        if (mId != ID_NULL) {
            values.put(_ID, mId);
        }

        if (mCreationDate != 0) {
            values.put(TASK_CREATION_DATE, mCreationDate);
        }

        if (mModifiedDate != 0) {
            values.put(TASK_MODIFIED_DATE, mModifiedDate);
        }

        values.put(TASK_TYPE, mType);
        values.put(TASK_STATE, mState);
        values.put(TASK_RESULT, mResult);

        values.put(TASK_OBJECT_NAME, mObjectName);
        values.put(TASK_OBJECT_URI, mObjectUri);
        values.put(TASK_OBJECT_FILE, mData);

        values.put(TASK_MIMETYPE, mMimeType);

        // item for shareTask
        values.put(TASK_PEER_NAME, mPeerName);
        values.put(TASK_TOTAL_BYTES, mTotalBytes);
        values.put(TASK_DONE_BYTES, mDoneBytes);

        return values;
    }

    /**
     * Gives one "[key=value]" group per column value, in the iteration order of the ContentValues,
     * which is not fixed.
     */
    public String getPrintableString() {
        StringBuilder res = new StringBuilder();

        ContentValues cv = getContentValues();
        Set<Map.Entry<String, Object>> set = cv.valueSet();
        for (Map.Entry<String, Object> e : set) {
            res.append("[").append(e.getKey()).append("=").append(e.getValue())
                    .append("]");
        }

        return res.toString();
    }

    public boolean isOppcTask() {
        return TYPE_OPPC_GROUP_START < mType && mType < TYPE_OPPC_GROUP_END;
    }

    public boolean isOppsTask() {
        return TYPE_OPPS_GROUP_START < mType && mType < TYPE_OPPS_GROUP_END;
    }

    /**
     * Unlike checkDirection, BIP push codes count here: 31 is incoming and 21 outgoing, while
     * exchange and group codes give ex.
     */
    public Direction getDirection() {
        Direction out = Direction.ex;
        switch (mType) {
            case TYPE_OPPS_PUSH:
            case TYPE_OPPC_PULL:
            case TYPE_BIPR_PUSH:
                out = Direction.in;
                break;
            case TYPE_OPPS_PULL:
            case TYPE_OPPC_PUSH:
            case TYPE_BIPI_PUSH:
                out = Direction.out;
                break;
            default:
                out = Direction.ex;
                break;
        }
        return out;
    }

    public boolean isHandover() {
        return mIsHandover;
    }

    public void setHandover(boolean isHandover) {
        this.mIsHandover = isHandover;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }

    public String getResult() {
        return mResult;
    }

    public void setResult(String result) {
        this.mResult = result;
    }

    public String getObjectName() {
        return mObjectName;
    }

    public void setObjectName(String objectName) {
        this.mObjectName = objectName;
    }

    public String getObjectUri() {
        return mObjectUri;
    }

    public void setObjectUri(String objectUri) {
        this.mObjectUri = objectUri;
    }

    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Stores the type lowercased, so "Image/JPEG" becomes "image/jpeg"; null is kept as null.
     */
    public void setMimeType(String mimeType) {
        if (mimeType != null) {
            this.mMimeType = mimeType.toLowerCase();
        } else {
            this.mMimeType = mimeType;
        }
    }

    public String getPeerName() {
        return mPeerName;
    }

    public void setPeerName(String peerName) {
        this.mPeerName = peerName;
    }

    public long getTotalBytes() {
        return mTotalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.mTotalBytes = totalBytes;
    }

    public long getDoneBytes() {
        return mDoneBytes;
    }

    public void setDoneBytes(long doneBytes) {
        this.mDoneBytes = doneBytes;
    }

    public long getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(long creationDate) {
        this.mCreationDate = creationDate;
    }

    public long getModifiedDate() {
        return mModifiedDate;
    }

    /**
     * The provider's update replaces this value with the current time whenever the row is written.
     */
    public void setModifiedDate(long modifiedDate) {
        this.mModifiedDate = modifiedDate;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getType() {
        return mType;
    }

    /**
     * Held in the "data" column, TASK_OBJECT_FILE.
     */
    public String getData() {
        return mData;
    }

    public void setData(String data) {
        this.mData = data;
    }

}
