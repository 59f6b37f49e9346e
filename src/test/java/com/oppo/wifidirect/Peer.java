package com.oppo.wifidirect;

import com.oppo.wifidirect.share.WifiDirectShareTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: one phone, with Robolectric as its Android (see README). A plain `mvn test` does
 * not run it. The group owner listens; a client connects to the owner's address; either may
 * send files:
 *   mvn -q test -Dtest=Peer -Dpeer.owner=true
 *   mvn -q test -Dtest=Peer -Dpeer.address=127.0.0.1 -Dpeer.send=a.jpg,b.txt
 * It prints what the app shows, then the share_tasks rows and each received file's SHA-256,
 * once its transfers are finished or after -Dpeer.seconds (120).
 */
@RunWith(RobolectricTestRunner.class)
public class Peer {

    @Test
    public void run() throws Exception {
        boolean owner = Boolean.getBoolean("peer.owner");
        String address = System.getProperty("peer.address");
        if (!owner && address == null) {
            throw new IllegalArgumentException("a client needs -Dpeer.address=<the owner's address>");
        }
        List<File> files = new ArrayList<File>();
        for (String name : System.getProperty("peer.send", "").split(",")) {
            File file = new File(name).getAbsoluteFile();
            if (name.isEmpty()) {
                continue;
            } else if (!file.isFile()) {
                throw new FileNotFoundException(name);
            }
            files.add(file);
        }

        AndroidHost host = new AndroidHost(System.out);
        AndroidHost.Phone phone = host.new Phone();
        System.out.println(owner ? "group owner, listening" : "client of " + address);
        phone.connect(owner, address == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(address));
        if (!files.isEmpty()) {
            phone.send(files);
        }
        host.runUntil(() -> {
            List<WifiDirectShareTask> rows = host.rows();
            return rows.stream().filter(row -> row.getType() == 1).count() >= files.size()
                    && !rows.isEmpty() && rows.stream().noneMatch(row -> row.getState() == 1);
        }, 1000 * Long.getLong("peer.seconds", 120));
        host.runUntil(() -> false, 1000);

        for (WifiDirectShareTask row : host.rows()) {
            System.out.println("row: type " + row.getType() + ", " + row.getObjectName() + ", state "
                    + row.getState() + ", " + row.getTotalBytes() + " bytes");
            File file = new File(row.getData());
            if (row.getType() == 11 && file.isFile()) {
                byte[] sha = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
                System.out.printf("received: %s, %d bytes, SHA-256 %064x%n", file, file.length(),
                        new BigInteger(1, sha));
            }
        }
        phone.disconnect();
    }
}
