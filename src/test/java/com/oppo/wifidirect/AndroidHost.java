package com.oppo.wifidirect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oppo.wifidirect.share.WifiDirectShareTask;
import com.oppo.wifidirect.share.WifiDirectShareTaskMetaData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric, for the start (Peer) and the tests:
 * storage, the Wi-Fi P2P broadcasts, creating the services the app starts and handing them
 * their intents, ControlService's bind to DataService, the main looper while the sockets
 * work, and opening the activities the app starts. What the app shows is kept (and printed
 * when an output is given).
 */
public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> toasts = new ArrayList<String>();
    public final List<Activity> activities = new ArrayList<Activity>();
    private final PrintStream out;
    private final Map<Integer, String> notifications = new HashMap<Integer, String>();
    private int toastsSeen;

    public AndroidHost(PrintStream out) {
        this.out = out;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setFreeBlocks(1 << 20);
    }

    public void setFreeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, blocks, blocks);
    }

    /** One phone: the DataService and ControlService that this phone's app runs. */
    public class Phone {
        public ServiceController<DataService> data;
        public ServiceController<ControlService> control;
        private int startId;

        /** Android's broadcast when the Wi-Fi P2P group forms; null address: disconnected. */
        public void connect(boolean owner, InetAddress ownerAddress) {
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = ownerAddress != null;
            info.isGroupOwner = owner;
            info.groupOwnerAddress = ownerAddress;
            NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI,
                    0, true, ownerAddress != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                    .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                    .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, networkInfo));
        }

        public void disconnect() {
            connect(false, null);
        }

        /** What a share screen gives ControlService: the files as file:// URIs. */
        public void send(List<File> files) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (File file : files) {
                uris.add(Uri.fromFile(file));
            }
            send(uris);
        }

        public void send(ArrayList<Uri> uris) {
            deliver(new Intent(app, ControlService.class).putExtra("command", "sendpath")
                    .putParcelableArrayListExtra("uris", uris));
        }

        /** A broadcast to the app; the services it starts belong to this phone. */
        public void broadcast(Intent intent) {
            app.sendBroadcast(intent);
            idle();
            deliverStartedServices();
        }

        public void deliverStartedServices() {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
            }
        }

        public void deliver(Intent intent) {
            boolean toData = DataService.class.getName().equals(intent.getComponent().getClassName());
            if (data == null && (toData || control == null)) {
                data = Robolectric.buildService(DataService.class).create();
            }
            if (!toData && control == null) {
                // ControlService binds to DataService as it is created
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, DataService.class), data.get().onBind(intent));
                control = Robolectric.buildService(ControlService.class).create();
            }
            (toData ? data : control).withIntent(intent).startCommand(0, ++startId);
            if (control != null && shadowOf(control.get()).isStoppedBySelf()) {
                control.destroy();
                control = null;
            }
            // a stopped service lives on while a client is bound to it
            if (data != null && control == null && shadowOf(data.get()).isStoppedBySelf()) {
                data.destroy();
                data = null;
            }
        }
    }

    /**
     * Runs the main looper and shows what the app shows, until done or the time is up; then
     * opens the activities the app started (Robolectric takes up to a second to open one, a
     * stall of the main looper that the app's fixed 500 ms connect delay would not survive).
     */
    public boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        boolean finished = false;
        while (!finished && System.currentTimeMillis() < end) {
            idle();
            finished = done.getAsBoolean();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        openStartedActivities();
        return finished;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> shown = new ArrayList<Object>(shadowOf(app).getShownToasts());
        for (; toastsSeen < shown.size(); toastsSeen++) {
            String text = ReflectionHelpers.getField(shadowOf((android.widget.Toast) shown.get(toastsSeen)), "text");
            toasts.add(text);
            print("toast: " + text);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, String> now = new HashMap<Integer, String>();
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            String text = title == null ? "progress, icon " + app.getResources().getResourceEntryName(n.icon)
                    : title + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            now.put(sbn.getId(), text);
            if (!text.equals(notifications.get(sbn.getId()))) {
                print("notification " + sbn.getId() + " " + text);
            }
        }
        for (Integer id : notifications.keySet()) {
            if (!now.containsKey(id)) {
                print("notification " + id + " removed");
            }
        }
        notifications.clear();
        notifications.putAll(now);
    }

    public void openStartedActivities() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            try {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                        intent).setup().get();
                activities.add(activity);
                print("activity " + activity.getClass().getSimpleName() + " shows:\n" + shownText(activity));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The texts that an activity's window shows, one line each. */
    public static String shownText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString().trim();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The share_tasks rows, oldest first. */
    public List<WifiDirectShareTask> rows() {
        List<WifiDirectShareTask> rows = new ArrayList<WifiDirectShareTask>();
        Cursor cursor = app.getContentResolver().query(WifiDirectShareTaskMetaData.CONTENT_URI,
                null, null, null, WifiDirectShareTaskMetaData._ID);
        while (cursor.moveToNext()) {
            rows.add(new WifiDirectShareTask(cursor));
        }
        cursor.close();
        return rows;
    }

    public List<WifiDirectShareTask> rows(int type) {
        List<WifiDirectShareTask> rows = rows();
        rows.removeIf(row -> row.getType() != type);
        return rows;
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }
}
