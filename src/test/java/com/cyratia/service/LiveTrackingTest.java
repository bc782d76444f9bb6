/*
 * Checks live tracking against a loopback TCP server. A listener thread takes one line per
 * connection, queues it in lines and answers with the next queued reply, or "ok" when none is
 * queued. Each test sets up a wifi network and a battery state, starts the service and sends
 * "begin". It then checks the space-separated fields of the trk_begin, trkpoint and trk_finish
 * lines and the service's trackingReady flag. One case checks that recording continues locally
 * when nothing listens.
 */
package com.cyratia.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The service against a tracking server on 127.0.0.1 opened here. The port is the one value the
 * code fixes (httpPort 8888, shared with other builds on this machine), so the test sets that
 * field to the server's free port right after the start, before any command.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackingTest {
    @Rule
    public final ServiceHarness h = new ServiceHarness();
    /**
     * Filled by the server thread and drained by next(). The blocking queue hands lines across the
     * threads.
     */
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Polled once per connection, so queued replies answer the connections in order. An empty
     * queue makes the server answer "ok".
     */
    final Queue<String> replies = new ConcurrentLinkedQueue<>();
    ServerSocket server;

    @After
    public void tearDown() throws Exception {
        // Closing the socket makes accept throw, which ends the listener thread through its empty
        // catch.
        server.close();
    }

    /** Starts the service with live tracking, a wifi network, a battery at 45 % and the server. */
    void start(boolean listening) throws Exception {
        // Port 0 lets the system pick a free port, and the server binds to loopback only.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // When not listening, the socket is closed at once, so connections to its port are
        // refused.
        if (listening)
            new Thread(() -> {
                try {
                    while (true)
                        try (Socket s = server.accept()) {
                            String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                            String reply = replies.poll();
                            lines.add(line);
                            new PrintWriter(s.getOutputStream(), true).println(reply == null ? "ok" : reply);
                        }
                }
                catch (Exception closed) {
                }
            }).start();
        else
            server.close();
        // Sets the server host, live tracking on, a user name that appears as the first field of
        // every line, and SRTM3 off.
        h.prefs().edit().putString("server_host", "127.0.0.1").putBoolean("live_tracking", true)
                .putString("user", "alice").putBoolean("use_srtm3_altitude", false).commit();
        // Gives the active network a wifi capability and sends sticky connectivity and battery
        // broadcasts, so the service's receivers see them as they register. The last assertion of
        // this method depends on the network being seen.
        ConnectivityManager cm = h.app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        h.app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Level 45 of scale 100 appears as "45" in the battery field of each point line.
        h.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        h.start();
        // The port must be replaced before any command, because "begin" already connects.
        h.service.httpPort = server.getLocalPort();
        assertTrue(h.service.networkAvailable);
    }

    String next() throws InterruptedException {
        // Waits up to 10 s for the server thread and fails with "no line" when nothing arrives.
        String line = lines.poll(10, TimeUnit.SECONDS);
        assertNotNull("no line", line);
        return line;
    }

    /** The fields of the next line: name, version, command, time, lon, lat, alt, acc, speed, distance, ascent, hr, battery. */
    String[] point(double lon, double lat) throws InterruptedException {
        // A fix at 500 m and one tick send a point. The split fields follow the order given in the
        // comment above.
        h.fix(lon, lat, 500, 5);
        h.ticks(1);
        return next().split(" ");
    }

    /**
     * Sends "begin" for a track named "ride", then polls up to 300 × 50 ms = 15 s until
     * trackingReady equals whether the server replied "ok".
     */
    void begin(String reply) throws InterruptedException {
        h.command("begin", "ride", "");
        assertTrue(next().matches("alice \\S+ trk_begin ride"));
        for (int i = 0; i < 300 && h.service.trackingReady != reply.equals("ok"); i++)
            Thread.sleep(50);
        assertEquals(reply.equals("ok"), h.service.trackingReady);
    }

    @Test
    public void beginPointsAndFinishReachTheServer() throws Exception {
        start(true);
        begin("ok");
        String[] p = point(11.0, 47.0);
        // Compares the user, command, longitude and latitude with six decimals, a distance of 0.0
        // at the first point, and the battery level.
        assertArrayEquals(new String[]{"alice", "trkpoint", "11.000000", "47.000000", "0.0", "45"},
                new String[]{p[0], p[2], p[4], p[5], p[9], p[12]});
        p = point(11.0, 47.001);
        float[] d = new float[1];
        // distanceBetween gives the reference length of 0.001° north, about 111 m, and the sent
        // distance must match it within 0.1 m.
        Location.distanceBetween(47.0, 11.0, 47.001, 11.0, d);
        assertEquals("47.001000", p[5]);
        assertEquals(d[0], Double.parseDouble(p[9]), 0.1);
        h.command("finish", "", "");
        assertTrue(next().endsWith(" trk_finish"));
    }

    @Test
    public void pointsAreSentEvery30MetresOr5Seconds() throws Exception {
        start(true);
        begin("ok");
        assertEquals("47.000000", point(11.0, 47.0)[5]);
        // 47.0002 is about 22 m from the sent point, under 30 m and within 5 s, so no line is
        // sent. The next line read is the 33 m point.
        h.fix(11.0, 47.0002, 500, 5);   // 22 m
        h.ticks(1);
        assertEquals("47.000300", point(11.0, 47.0003)[5]);   // 33 m
        // Sleeping in real time without ticks sends nothing. The next tick resends the unchanged
        // position because 5 s have passed.
        Thread.sleep(5000);
        assertTrue(lines.isEmpty());
        h.ticks(1);
        assertEquals("47.000300", next().split(" ")[5]);
    }

    @Test
    public void unacknowledgedBeginIsSentAgainInsteadOfAPoint() throws Exception {
        // The queued "busy" answers the trk_begin, so trackingReady stays false.
        replies.add("busy");
        start(true);
        begin("busy");
        // While tracking is not ready, a tick after a fix resends trk_begin instead of a trkpoint.
        // Its "ok" answer finally sets trackingReady.
        h.fix(11.0, 47.0, 500, 5);
        h.ticks(1);
        assertTrue(next().endsWith(" trk_begin ride"));
        for (int i = 0; i < 300 && !h.service.trackingReady; i++)
            Thread.sleep(50);
        assertEquals("trkpoint", point(11.0, 47.001)[2]);
        // The non-ok answer is written to the service log.
        assertTrue(new String(Files.readAllBytes(h.file("log/service_log.txt").toPath())).contains("send_tracking_cmd: busy"));
    }

    @Test
    public void withoutServerRecordingGoesOn() throws Exception {
        // The server is closed, so every send fails.
        start(false);
        h.command("begin", "ride", "");
        h.fix(11.0, 47.0, 500, 5);
        h.ticks(1);
        h.fix(11.0, 47.001, 500, 5);
        h.ticks(1);
        // Gives the asynchronous sends time to fail before the flag is read.
        Thread.sleep(500);
        assertFalse(h.service.trackingReady);
        // Both fixes are still written to the local track file. The count finds the lines that
        // hold longitude 11.000000.
        assertEquals(2, Files.readAllLines(h.file("gps/current_track.gps").toPath()).stream().filter(l -> l.contains(" 11.000000 ")).count());
    }
}
