package com.oppo.wifidirect.share;

/**
 * The file behind a shared URI: its name, its path and its length in bytes.
 */
public class UriData {
    private final String mName;
    private final String mData;
    private final long mSize;

    public UriData(String name, String data, long size) {
        mName = name;
        mData = data;
        mSize = size;
    }

    public String getName() {
        return mName;
    }

    public String getData() {
        return mData;
    }

    public long getSize() {
        return mSize;
    }
}
