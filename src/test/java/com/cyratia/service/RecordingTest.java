package com.cyratia.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Track name passed to "begin". It becomes the first line of the .gps file and the base name
     * of the finished files.
     */
    static final String NAME = "2026-12-16-10-00";
    @Rule
    public final ServiceHarness h = new ServiceHarness();

    /** Every sound slot N gets the unplayable "sN", so each sound shows "Cannot play: sN". */
    @Before
    public void prefs() {
        // SRTM3 is off, so recorded altitudes come from the fixes. Slots 0 to 15 are filled.
        SharedPreferences.Editor editor = h.prefs().edit().putBoolean("use_srtm3_altitude", false);
        for (int i = 0; i < 16; i++)
            editor.putString("sound_uri" + i, "s" + i);
        editor.commit();
    }

    String read(String path) throws Exception {
        return new String(Files.readAllBytes(h.file(path).toPath()));
    }

    /** A fix i × 20 m north of the start (GPS altitude alt + 48 m geoid), then one tick. */
    void step(int i, double alt) {
        // 0.00018° of latitude is about 20 m. The recorded altitude equals alt, so step(3, 603)
        // records 603.0.
        h.fix(11, 47 + i * 0.00018, alt + 48, 5);
        h.ticks(1);
    }

    /**
     * The provider update carries dist, state, break and asc.
     */
    Intent state() {
        return h.lastBroadcast("STRACKS_UPDATE_PROVIDER");
    }

    int sounds(int slot) {
        // Idles the main looper so posted dialogs are shown. The shown-dialog list keeps growing
        // during a test, so the count is cumulative.
        shadowOf(Looper.getMainLooper()).idle();
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (((TextView) ((ViewGroup) shadowOf((AlertDialog) dialog).getView()).getChildAt(0)).getText().equals("Cannot play: s" + slot))
                n++;
        return n;
    }

    void begin(float ascentEps) {
        // Written before the start, because the service reads settings at start.
        h.prefs().edit().putFloat("ascent_eps", ascentEps).commit();
        h.start();
        h.command("begin", NAME, "");
    }

    @Test
    public void recordsLinesDistanceMarkersNotificationAndBroadcasts() throws Exception {
        h.prefs().edit().putInt("lap_auto_mode", 1).putInt("lap_auto_time", 10).commit();
        begin(5);
        // Four fixes give three legs of about 20.01 m, so the later distance check expects 60.03.
        for (int i = 0; i < 4; i++)
            step(i, 600 + i);
        h.command("lap", "", "");
        h.command("stop", "", "");
        h.command("start", "", "");

        String[] lines = read("gps/current_track.gps").split("\n");
        assertEquals(NAME, lines[0]);
        assertEquals("gps:enabled", lines[1]);
        assertTrue(lines[2].startsWith("# t lon lat alt acc"));
        // The fourth point: latitude 47.00054, altitude 603.0 and accuracy 5.0.
        assertTrue(lines[6].matches("\\d+ 11.000000 47.000540 603.0 5.0 601.5 -9999.0 -9999.0 0.00 0.0 0 0 0.0 -100.0"));
        assertEquals("#lap", lines[7]);
        assertTrue(lines[8].matches("#stop \\d+") && lines[9].matches("#start \\d+"));
        // The .cal file holds only its header for this short track.
        assertEquals("# point_num total_dist delta\n", read("gps/current_track.cal"));
        assertEquals(1, sounds(7));

        assertEquals(60.03, state().getDoubleExtra("dist", 0), 0.01);
        assertEquals("moving", state().getStringExtra("state"));
        Intent point = h.lastBroadcast("STRACKS_UPDATE_TRACKPOINT");
        assertEquals(47.00054, point.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(603, point.getDoubleExtra("alt", 0), 1e-9);
        assertEquals(601.5, point.getDoubleExtra("gps_alt", 0), 1e-9);

        NotificationManager manager = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's custom view is inflated to read its two text lines.
        View view = shadowOf(manager).getNotification(9660).contentView.apply(h.app, null);
        assertTrue(((TextView) view.findViewById(2131165483)).getText().toString().matches(" ?\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d   00:00:0\\d"));
        // Ascent is 0 because 1 m steps stay below the threshold set by ascent_eps 5.
        assertTrue(((TextView) view.findViewById(2131165482)).getText().toString().matches(" ?60 m       0\u2191m .* km/h"));
    }

    @Test
    public void indoorAddsDistanceWithoutFixesAndResumeAppends() throws Exception {
        begin(5);
        // Indoor at 36 km/h adds 10 m per tick, so two ticks give 20 m.
        h.command("start", "indoor", "36");
        h.ticks(2);
        assertEquals(20, state().getDoubleExtra("dist", 0), 1e-3);
        // Resuming with the same name appends to the existing file. One more tick brings the
        // distance to 30 m.
        h.command("resume", NAME, "");
        h.ticks(1);
        String[] lines = read("gps/current_track.gps").split("\n");
        assertEquals(NAME, lines[0]);
        assertEquals(7, lines.length);
        // An indoor line has zero coordinates and accuracy -1.0.
        assertTrue(lines[6].matches("\\d+ 0.000000 0.000000 0.0 -1.0 0.0 0.0 0.0 10.00 .*"));
        assertEquals(30, state().getDoubleExtra("dist", 0), 1e-3);
        assertTrue(h.broadcasts("STRACKS_UPDATE_DEVICE_MESSAGE").stream().anyMatch(i -> "resume".equals(i.getStringExtra("val"))));
    }

    @Test
    public void indoorAfterFixesAddsDistance() {
        begin(5);
        step(0, 600);
        step(1, 600);
        // Indoor mode keeps the outdoor distance and adds 10 m/s × 3 s = 30 m.
        double outdoor = state().getDoubleExtra("dist", 0);
        h.command("start", "indoor", "36");
        h.ticks(3);
        assertEquals(outdoor + 30, state().getDoubleExtra("dist", 0), 1e-3);
    }

    @Test
    public void restartOfIndoorTrackAddsDistanceDespiteLastKnownFix() throws Exception {
        h.file("gps").mkdirs();
        // A leftover file with only a name and gps:disabled makes the start resume an indoor
        // track. A fresh last-known GPS location must not stop the distance from growing: 2 × 25 /
        // 3.6 ≈ 13.89 m over two ticks.
        Files.write(h.file("gps/current_track.gps").toPath(), (NAME + "\ngps:disabled\n").getBytes());
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        h.start();
        double before = state().getDoubleExtra("dist", 0);
        h.ticks(2);
        assertEquals(before + 2 * 25 / 3.6, state().getDoubleExtra("dist", 0), 1e-3);
    }

    /** Over 34 minutes without a fix write more pause lines than twice the point buffers hold. */
    @Test
    public void fixAfterLongGnssLossIsRecorded() throws Exception {
        begin(5);
        h.command("ant_stop", "all", ""); // no ANT+ search restarts, each of which waits 2 s
        // 2100 ticks are 35 minutes without a fix.
        h.ticks(2100);
        step(0, 600);
        String[] lines = read("gps/current_track.gps").split("\n");
        assertTrue(lines[lines.length - 1].matches("\\d+ 11.000000 47.000000 600.0 5.0 .*"));
    }

    @Test
    public void stopLongerThanLimitIsBreakUntilMoving() throws Exception {
        // The limit is in milliseconds, judged by the break length of at least 1100 after a 1.1 s
        // sleep.
        h.prefs().edit().putLong("break_limit", 1000).commit();
        begin(5);
        step(0, 600);
        step(1, 600);
        // A third still tick does not start a break yet.
        h.ticks(1);
        assertEquals(0, state().getLongExtra("break", -1));
        // The sleep is real time, so the stop length is taken from the wall clock and not from the
        // looper's ticks.
        Thread.sleep(1100);
        h.ticks(1);
        h.ticks(1);
        assertEquals("break", state().getStringExtra("state"));
        assertTrue(state().getLongExtra("break", 0) >= 1100);
        // Slot 6 plays when the break starts and slot 5 when moving resumes. Two legs give 40.02
        // m, and the break length is kept.
        assertEquals(1, sounds(6));
        step(2, 600);
        assertEquals("moving", state().getStringExtra("state"));
        assertTrue(state().getLongExtra("break", 0) >= 1100);
        assertEquals(1, sounds(5));
        assertEquals(40.02, state().getDoubleExtra("dist", 0), 0.01);
    }

    @Test
    public void ascentCountsStepsAboveThresholdWithPlausibleSlope() throws Exception {
        begin(1);    // GPS threshold 11.5 m
        double[] alts = { 600, 600, 606, 612, 632, 641, 650 };
        // 606 is only +6, 612 reaches +12, the 20 m jump to 632 over 20 m is too steep and is
        // dropped, 641 is only +9, and 650 is +18 over 632, giving 30.
        double[] asc = { 0, 0, 0, 12, 12, 12, 30 };
        for (int i = 0; i < alts.length; i++) {
            step(i, alts[i]);
            assertEquals(asc[i], state().getDoubleExtra("asc", -1), 1e-6);
        }
    }

    @Test
    public void ascentLimitsPlayTheirSlotsAfterTheIntervalSound() throws Exception {
        // Ascent limits of 10 and 20 m and an interval of 20 m.
        h.prefs().edit().putInt("ascent_limit0", 10).putInt("ascent_limit1", 20).putInt("ascent_notify_interval", 20).commit();
        begin(0.1f);
        // The altitudes run 600, 600, 605, 610, so ascent reaches 10 m and slot 11 plays while
        // slot 10 does not.
        for (int i = 0; i < 4; i++)
            step(i, 600 + 5 * Math.max(0, i - 1));
        // Waits for the service's worker threads so the sounds they post have shown.
        ServiceHarness.settle();
        assertEquals(1, sounds(11));
        assertEquals(0, sounds(10));
        step(4, 615);
        step(5, 620);
        // At 20 m the interval sound in slot 10 shows right away, and slot 12 for the second limit
        // only after settle. Slot 13 never plays.
        assertEquals(1, sounds(10));
        assertEquals(0, sounds(12));
        ServiceHarness.settle();
        assertEquals(1, sounds(12));
        assertEquals(0, sounds(13));
    }

    @Test
    public void finishRenamesFilesCopiesLogAndKeepsNewest50() throws Exception {
        File gps = h.file("gps");
        gps.mkdirs();
        // 47 older tracks plus one with an extra name field. With the finished .gps, .cal and .log
        // this makes 51 entries, one over 50.
        for (int i = 0; i < 47; i++)
            new File(gps, String.format("2026-01-01-00-%02d.gps", i)).createNewFile();
        new File(gps, "2026-01-01-00-00-30.gps").createNewFile();
        begin(5);
        step(0, 600);
        step(1, 600);
        h.command("finish", "", "");

        assertFalse(h.file("gps/current_track.gps").exists() || h.file("gps/current_track.cal").exists());
        assertTrue(read("gps/" + NAME + ".gps").startsWith(NAME + "\ngps:enabled\n"));
        assertTrue(read("gps/" + NAME + ".cal").startsWith("# point_num"));
        // 20 m rounds to 0.0 km in the copied log.
        assertTrue(read("gps/" + NAME + ".log").contains("Distance      = 0.0 km"));
        assertEquals("stopped", state().getStringExtra("state"));
        assertEquals(50, gps.list().length);
        // The earliest plain name is removed, while the file with the extra field survives.
        assertFalse(new File(gps, "2026-01-01-00-00.gps").exists());
        assertTrue(new File(gps, "2026-01-01-00-00-30.gps").exists());
    }

    @Test
    public void restartReplaysLeftoverTrackAndAppends() throws Exception {
        h.file("gps").mkdirs();
        String rest = " 5.0 0.0 -9999.0 -9999.0 0.00 0.0 0 0 0.0 -100.0\n";
        // Points start a minute ago, and the name is formatted 25 minutes before that.
        long t = System.currentTimeMillis() - 60000;
        String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(t - 1500000);
        StringBuilder track = new StringBuilder(name + "\ngps:enabled\n# t lon lat\n");
        for (int i = 0; i < 4; i++)
            track.append(t + i * 1000).append(" 11.0 ").append(47 + i * 0.0045).append(" 600.0").append(rest).append(i == 1 ? "#lap\n" : "");
        track.append(t + 5000).append(" 0.0 0.0 0.0 -1.0 0.0 0.0 0.0 10.00 0.0 0 0 0.0 -100.0\n");
        Files.write(h.file("gps/current_track.gps").toPath(), track.toString().getBytes());
        h.prefs().edit().putInt("distance_notify_interval", 1).putInt("lap_auto_mode", 1).putInt("lap_auto_time", 10).commit();
        h.start();
        // Replay counts the lap marker in the leftover file.
        assertEquals(2, h.service.lapCount);

        double replayed = state().getDoubleExtra("dist", 0);
        // Three legs of about 500.4 m give 1501.3.
        assertEquals(1501.3, replayed, 0.5);
        // This fix repeats the last replayed point, so no distance is added and slot 9 does not
        // play.
        h.fix(11, 47.0135, 648, 5);
        h.ticks(1);
        assertEquals(0, sounds(9));
        // 0.005° north adds about 556 m, taking the distance from 1501 to 2057 m, and slot 9 plays
        // once.
        h.fix(11, 47.0185, 648, 5);
        h.ticks(1);
        assertEquals(1, sounds(9));
        assertEquals(replayed + 556, state().getDoubleExtra("dist", 0), 1);
        String[] lines = read("gps/current_track.gps").split("\n");
        // The fix altitude of 648 is recorded as 600.0.
        assertTrue(lines[lines.length - 1].matches("\\d+ 11.000000 47.018500 600.0 5.0 .*"));
        // The leftover lines stay unchanged, and new points are appended after them.
        assertTrue(read("gps/current_track.gps").startsWith(track.toString()));
    }
}
