/*
 * Robolectric tests of the altitude values the service broadcasts, driven through ServiceHarness.
 * Each test sets preferences, starts the service, feeds location fixes or pressure events, and
 * calls tick() to read the newest trackpoint broadcast. One test serves an SRTM3 tile from a local
 * HTTP server over simulated Wi-Fi. The others place a waypoint file to check home distance and
 * barometer calibration.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import geo.Srtm3MatrixTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AltitudeTest {
    @Rule
    public final ServiceHarness h = new ServiceHarness();

    Intent tick() {
        // One tick produces the trackpoint broadcast that is examined.
        h.ticks(1);
        return h.lastBroadcast("STRACKS_UPDATE_TRACKPOINT");
    }

    /** Writes a waypoint file, starts the service without SRTM3 and waits for the waypoints. */
    void startWithWaypoint(String name, String line) throws Exception {
        File file = h.file("WayPoints/" + name + ".wpt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), line.getBytes());
        // Keeps tile lookups out of the waypoint tests.
        h.prefs().edit().putBoolean("use_srtm3_altitude", false).commit();
        h.start();
        // Polls for up to 500 × 20 ms = 10 s until the service's waypoints are set.
        for (int i = 0; i < 500 && h.service.waypoints == null; i++)
            Thread.sleep(20);
    }

    @Test
    public void srtm3AltitudeFromATileServedHere() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer server = Srtm3MatrixTest.serve(asked);
        // The service appends the tile name to this URL, so the server is asked for /N47E011.hgt.
        h.prefs().edit().putString("srtm3_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        h.start();
        ConnectivityManager cm = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Reports a Wi-Fi connection and announces the change before the first fix, which the test
        // needs for the tile download to be made.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        h.fix(11.25, 47.5, 700, 5);
        // The update right after the fix carries no lon extra while the tile is still being
        // fetched.
        assertFalse(tick().hasExtra("lon"));
        File tile = h.file("srtm3/N47E011.hgt");
        for (int i = 0; i < 500 && !tile.exists(); i++)
            Thread.sleep(20);
        Intent update = tick();
        assertEquals(47.5, update.getDoubleExtra("lat", 0), 0);
        // With the tile now served, the height at 47.5 / 11.25 is 1200 within 1e-6, and the tile
        // was requested exactly once.
        assertEquals(1200, update.getDoubleExtra("srtm3_alt", 0), 1e-6);
        assertEquals(List.of("/N47E011.hgt"), asked);
        server.stop(0);
    }

    @Test
    public void homeDistance() throws Exception {
        startWithWaypoint("Home", "11.0 47.0 600\n");
        h.fix(11.0, 47.001, 650, 5);
        // 0.001° of latitude is about 111.17 m. With 50 m of height difference the straight-line
        // distance would be about 122 m, so home_dist is horizontal.
        assertEquals(111.17, tick().getDoubleExtra("home_dist", 0), 0.05);
    }

    @Test
    public void barometerCalibratesByCommandThenGpsThenNearbyWaypoint() throws Exception {
        SensorManager sensors = (SensorManager) h.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(baro);
        startWithWaypoint("Hut", "11.0 47.0 812.5\n");
        // Twenty readings of 950 hPa give the barometer a settled pressure before it is
        // calibrated.
        for (int i = 0; i < 20; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(baro, new float[] {950}).build());
        h.command("baro_calibrate", "500", "");
        assertEquals(500, tick().getDoubleExtra("baro_alt", 0), 0.05);
        h.fix(11.0, 47.0004, 700, 5); // 44 m from the hut: GPS altitude 700 - 48 geoid
        assertEquals(652, tick().getDoubleExtra("baro_alt", 0), 0.05);
        h.fix(11.0, 47.0002, 700, 5); // 22 m
        // At 22 m the waypoint's stored 812.5 m takes over from GPS as the calibration height.
        assertEquals(812.5, tick().getDoubleExtra("baro_alt", 0), 0.05);
    }
}
