/*
 * Robolectric tests of the service's ANT sensor handling using the test radio AntRadio. Sensors
 * are added to or removed from the radio, the service is started and ticked through
 * ServiceHarness, and commands go in as intents. Results are read from device-message broadcasts,
 * which messages() formats as "device name msg val", from trackpoint broadcasts, and from the
 * service log file. The radio is cleared before and after each test, so no sensor carries over
 * between tests.
 */
package com.cyratia.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyratia.share1.ant.AntClient;

import ant.AntRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AntTest {
    @Rule
    public final ServiceHarness h = new ServiceHarness();

    @Before
    @After
    public void noSensors() {
        AntRadio.clear();
    }

    /** The device messages as "device name msg val". */
    List<String> messages() {
        List<String> list = new ArrayList<>();
        for (Intent i : h.broadcasts("STRACKS_UPDATE_DEVICE_MESSAGE"))
            list.add(i.getStringExtra("device") + " " + i.getStringExtra("name") + " " + i.getStringExtra("msg") + " " + i.getStringExtra("val"));
        return list;
    }

    boolean sent(String... messages) {
        // True when every given message was broadcast at some point, in any order, alongside any
        // others.
        return messages().containsAll(List.of(messages));
    }

    String log() throws Exception {
        return new String(Files.readAllBytes(h.file("log/service_log.txt").toPath()));
    }

    Intent point() {
        h.ticks(1);
        return h.lastBroadcast("STRACKS_UPDATE_TRACKPOINT");
    }

    @Test
    public void foundSensorsConnectAndSendValues() {
        AntRadio.addSensor("hrate", 4711);
        AntRadio.addSensor("power", 815);
        h.start();
        h.ticks(1);
        assertTrue(sent("hrate 4711 device FOUND", "power 815 device FOUND"));

        h.command("ant_connect", "hrate", "4711");
        h.ticks(1);
        assertTrue(sent("hrate 4711 connected TRACKING"));
        AntRadio.send("hrate", 4711, 120, 1024, 1152);
        Intent p = point();
        assertEquals(120, p.getIntExtra("hrt", 0));
        assertEquals(1125, p.getFloatExtra("hrr", 0), 0);
        assertEquals(2125, p.getIntExtra("hrvt", 0));
        assertEquals(125, p.getFloatExtra("rmssd", 0), 0.01);
        assertEquals(100, p.getFloatExtra("pnn50", 0), 0);

        h.command("ant_connect", "power", "815");
        h.ticks(1);
        AntRadio.send("power", 815, 200, 30, 90);
        p = point();
        assertEquals(40, p.getIntExtra("pwr", 0));
        assertEquals(90, p.getFloatExtra("cad", 0), 0);

        h.command("ant_disconnect", "hrate", "");
        assertTrue(sent("hrate 4711 stopped user"));
        AntRadio.send("hrate", 4711, 150, 1024);
        // After the disconnect, a new reading of 150 is ignored, and the trackpoint keeps the last
        // rate, 120.
        assertEquals(120, point().getIntExtra("hrt", 0));
    }

    @Test
    public void storedTempSensorConnectsAtStart() {
        AntRadio.addSensor("temp", 77);
        // The stored sensor number makes the service connect at start without an ant_connect
        // command.
        h.prefs().edit().putString("ant_temp_connect_name", "77").commit();
        h.start();
        h.ticks(1);
        assertTrue(sent("temp 77 connected TRACKING"));
        AntRadio.send("temp", 77, 21.5f);
        assertEquals(21.5, point().getFloatExtra("temp", 0), 0);
    }

    @Test
    public void failedSearchRestartsAntAfterTwoSeconds() throws Exception {
        h.start();
        // Twenty-nine ticks pass without a failure; the thirtieth brings the search timeout, logs
        // it and starts restart 1.
        h.ticks(29);
        assertFalse(log().contains("connect_failed"));
        // Kept so the loop below can tell when the service has replaced its client.
        AntClient before = h.service.antClient;
        long t0 = System.currentTimeMillis();
        h.ticks(1);
        assertTrue(log().contains("ANT: hrate   connect_failed"));
        assertTrue(log().contains("ANT:Restart 1 SEARCH_TIMEOUT"));
        assertTrue(sent("power 0 stopped user", "cadence 0 stopped user"));
        // Polls for up to 300 × 50 ms = 15 s, idling the main looper each round so posted work can
        // run.
        for (int i = 0; i < 300 && h.service.antClient == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The replacement comes no sooner than 2 s after the timeout tick.
        assertTrue(System.currentTimeMillis() - t0 >= 2000);
        h.command("ant_update", "", "");
        // After the restart, the fresh client reports its sensors as searching again.
        assertTrue(sent("hrate 0 state SEARCHING", "cadence 0 state SEARCHING"));
    }

    @Test
    public void clientReportsStatesAndRequests() {
        AntRadio.addSensor("hrate", 4711);
        AntRadio.Sensor power = AntRadio.addSensor("power", 815);
        h.start();
        h.command("ant_pwr_calibrate", "", "");
        // With no power sensor connected, calibration only reports NOT_CONNECTED. power.requests
        // later holds just two entries, so this request never reaches the sensor.
        assertTrue(sent("power 0 state NOT_CONNECTED"));
        h.command("ant_connect", "hrate", "4711");
        h.command("ant_connect", "power", "815");
        h.ticks(1);
        h.command("ant_update", "", "");
        assertTrue(sent("hrate 4711 state TRACKING", "power 815 state TRACKING", "cadence 0 state SEARCHING"));

        h.command("ant_pwr_calibrate", "", "");
        assertTrue(sent("power 815 state CALIBRATION_REQUESTED"));
        h.command("ant_pwr_auto_zero", "", "");
        assertTrue(sent("power 815 state AUTO_ZERO_ON"));
        assertEquals(List.of("calibrate", "auto_zero on"), power.requests);

        AntRadio.removeSensor("hrate", 4711);
        h.ticks(1);
        // Removing the sensor from the radio makes the next tick report it DEAD.
        assertTrue(sent("hrate 4711 state DEAD"));
    }
}
