package com.oppo.wifidirect.util;

/** A task with a name, run by a {@link TaskQueue}. */
public interface WifiP2pNamedTask extends Runnable {
    String getName();
}
