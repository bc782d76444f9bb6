/*
 * Checks service state outside recording. It covers NMEA parsing of GNSS state and geoid
 * separation, and the gps enable and disable commands. It checks that settings are read at start
 * and changed by commands, and it watches the device messages from connect and from the
 * connectivity and battery receivers. The exit, disconnect, destroy, crash and stop_self paths are
 * also covered. Each helper idles the main looper, then reads device-message broadcasts, shown
 * dialog texts, the notification lines or the altitude of the next trackpoint.
 */
package com.cyratia.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceStateTest {
    @Rule
    public final ServiceHarness h = new ServiceHarness();

    @Before
    public void noSrtm3() {
        // With SRTM3 off, altitudes come from the fixes minus the geoid correction.
        h.prefs().edit().putBoolean("use_srtm3_altitude", false).commit();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    LocationManager location() {
        return (LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE);
    }

    void nmea(String sentence) {
        // The main looper is idled so the NMEA listener runs before the next assertion.
        shadowOf(location()).simulateNmeaMessage(sentence, 0);
        idle();
    }

    /** "device msg val" of every device message, or only "msg val" of those of one device. */
    List<String> devices(String device) {
        idle();
        List<String> list = new ArrayList<>();
        for (Intent i : h.broadcasts("STRACKS_UPDATE_DEVICE_MESSAGE"))
            if (device == null || device.equals(i.getStringExtra("device")))
                list.add((device == null ? i.getStringExtra("device") + " " : "") + i.getStringExtra("msg") + " " + i.getStringExtra("val"));
        return list;
    }

    /**
     * Texts of every dialog shown since the test began, in order.
     */
    List<String> messages() {
        idle();
        List<String> list = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            list.add(((TextView) ((ViewGroup) shadowOf((AlertDialog) dialog).getView()).getChildAt(0)).getText().toString());
        return list;
    }

    /**
     * The notification's two text lines, joined by "|".
     */
    String notification() {
        NotificationManager manager = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        View view = shadowOf(manager).getNotification(9660).contentView.apply(h.app, null);
        return ((TextView) view.findViewById(2131165483)).getText() + "|" + ((TextView) view.findViewById(2131165482)).getText();
    }

    /**
     * Sends a fix at 600 m and one tick. The altitude reported is the fix altitude minus the
     * current geoid correction.
     */
    double lastAltitude() {
        h.fix(11, 47, 600, 5);
        h.ticks(1);
        return h.lastBroadcast("STRACKS_UPDATE_TRACKPOINT").getDoubleExtra("alt", 0);
    }

    @Test
    public void nmeaRmcSetsGnssStateAndGgaTheGeoidCorrection() {
        h.start();
        // 600 − 48 = 552 with the correction that applies before any GGA.
        assertEquals(552, lastAltitude(), 1e-9);
        // The first fix already reported "available". Four void (V) RMC sentences do not change
        // that.
        for (int i = 0; i < 4; i++)
            nmea("$GPRMC,120000,V,,,,,,,161226,,,N*53");
        assertEquals(List.of("available onLocationChanged"), devices("gps"));
        // Two more void sentences report "unavailable", and an active (A) one reports "available"
        // again.
        nmea("$GPRMC,120000,V,,,,,,,161226,,,N*53");
        nmea("$GPRMC,120000,V,,,,,,,161226,,,N*53");
        nmea("$GNRMC,120001,A,4700.000,N,01100.000,E,0.0,0.0,161226,,,A*6C");
        assertEquals(List.of("available onLocationChanged", "unavailable NMEA RMC", "available NMEA RMC"), devices("gps"));
        // A GGA separation of 46.9 gives 600 − 46.9 = 553.1.
        nmea("$GPGGA,120002,4700.000,N,01100.000,E,1,08,0.9,646.9,M,46.9,M,,*47");
        assertEquals(553.1, lastAltitude(), 1e-4);
        // A separation of 0.0 leaves the previous correction in place.
        nmea("$GPGGA,120003,4700.000,N,01100.000,E,1,08,0.9,646.9,M,0.0,M,,*47");
        assertEquals(553.1, lastAltitude(), 1e-4);
    }

    @Test
    public void gpsCommandsAndDisabledProviderSendGpsMessages() throws Exception {
        h.start();
        lastAltitude();
        // Disabling reports "unavailable cmd". The fix that follows reports nothing, and "begin"
        // writes gps:disabled into the header.
        h.command("gps", "disable", "");
        lastAltitude();
        h.command("begin", "2026-12-16-10-00", "");
        assertTrue(new String(Files.readAllBytes(h.file("gps/current_track.gps").toPath())).startsWith("2026-12-16-10-00\ngps:disabled\n"));
        h.command("gps", "enable", "");
        lastAltitude();
        // Turning the provider off reports "unavailable gps".
        shadowOf(location()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(List.of("available onLocationChanged", "unavailable cmd", "available onLocationChanged", "unavailable gps"), devices("gps"));
    }

    @Test
    public void settingsAreReadAtStartAndChangedByUpdateConfigLoginAndLogout() {
        // German language, a user name and a host. The notification shows "host|user".
        h.prefs().edit().putString("language", "Deutsch").putString("user", "ann").putString("server_host", "127.0.0.1").commit();
        h.start();
        assertEquals("127.0.0.1|ann", notification());
        // Logout clears the user, and the notification falls back to the app name and the German
        // waiting text.
        h.command("logout", "", "");
        assertEquals("sTracks|Warten auf GNSS Signal.", notification());
        // Pairs are separated by ";". Index 16 and a missing index are rejected with dialogs, so
        // valid slots end at 15. sound_uri3 and the user are applied.
        h.command("update_config", "sound_uri3=s3;sound_uri16=x;sound_uri=y;user=bob", "");
        assertEquals("127.0.0.1|bob", notification());
        h.command("login", "carl", "");
        assertEquals("127.0.0.1|carl", notification());
        // The fix plays slot 3, adding its "Cannot play" dialog after the two errors.
        lastAltitude();
        assertEquals(List.of("sound: illegal index = 16", "sound: illegal index = -1", "Cannot play: s3"), messages());
    }

    @Test
    public void connectResendsDeviceStatesAfterTwoSecondsAndReceiversReportChanges() throws Exception {
        h.start();
        // Nothing is reported at once. connect's report comes from a worker thread after 2 s, so
        // the code waits for settle.
        assertEquals(List.of(), devices(null));
        ServiceHarness.settle();
        assertEquals(List.of("gps unavailable start", "network unavailable wifi", "network unavailable mobile"), devices(null));

        ConnectivityManager connectivity = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first broadcast reports mobile available. The wifi capability then reports wifi
        // available and mobile unavailable. The identical third broadcast adds nothing, because
        // only changes are reported.
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(List.of("unavailable wifi", "unavailable mobile", "available mobile", "available wifi", "unavailable mobile"), devices("network"));

        // Level 45 of scale 100 is stored as 0.45, and an intent without these extras gives -1.
        h.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
        idle();
        assertEquals(0.45f, h.service.batteryLevel, 1e-6);
        h.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        idle();
        assertEquals(-1f, h.service.batteryLevel, 0);
    }

    @Test
    public void exitMovesTheRecordedTrackAsideAndStops() throws Exception {
        h.start();
        h.command("begin", "2026-12-16-10-00", "");
        h.command("connect", "", "");
        // Disconnect during a recording does not stop the service.
        h.command("disconnect", "", "");
        assertFalse(shadowOf(h.service).isStoppedBySelf());
        // Exit stops the service and moves the current track to stopped_track.gps, ending with a
        // #resuming line, with its .cal.
        h.command("exit", "", "");
        assertTrue(shadowOf(h.service).isStoppedBySelf());
        assertFalse(h.file("gps/current_track.gps").exists());
        assertTrue(new String(Files.readAllBytes(h.file("gps/stopped_track.gps").toPath())).endsWith("#resuming\n"));
        assertTrue(h.file("gps/stopped_track.cal").exists());
        assertEquals(List.of("service: gps_file should not exist."), messages());
    }

    @Test
    public void disconnectWhileIdleStopsAndDestroyReleasesEverything() throws Exception {
        h.start();
        lastAltitude();
        // Disconnect with nothing recording stops the service and broadcasts the stopped state.
        h.command("disconnect", "", "");
        assertTrue(shadowOf(h.service).isStoppedBySelf());
        assertEquals("stopped", h.lastBroadcast("STRACKS_UPDATE_PROVIDER").getStringExtra("state"));
        // After destroy, NMEA and ticks produce no more trackpoints or GPS messages. Listeners and
        // receivers are gone, the wake lock is released and the notification is removed.
        h.controller.destroy();
        int points = h.broadcasts("STRACKS_UPDATE_TRACKPOINT").size();
        for (int i = 0; i < 5; i++)
            nmea("$GPRMC,120000,V,,,,,,,161226,,,N*53");
        h.ticks(2);
        assertEquals(points, h.broadcasts("STRACKS_UPDATE_TRACKPOINT").size());
        assertEquals(List.of("available onLocationChanged"), devices("gps"));
        assertTrue(shadowOf(location()).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(h.app).getRegisteredReceivers().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9660));
        // The process is killed only once the worker threads have run.
        ServiceHarness.settle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void crashThrowsAndStopSelfStops() {
        h.start();
        // The crash command's NullPointerException propagates out of onStartCommand.
        assertThrows(NullPointerException.class, () -> h.command("crash", "", ""));
        h.command("stop_self", "", "");
        assertTrue(shadowOf(h.service).isStoppedBySelf());
    }
}
