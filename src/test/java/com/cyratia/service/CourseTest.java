/*
 * Checks course following. A nine-point course file is written due north, and CourseLoader is
 * checked for the cumulative distance and ascent it gives each point. The service is then driven
 * through ServiceHarness, and the course index, distance and on-track flag are read from the
 * latest trackpoint broadcast. The course file must exist before "load_current_course" is sent,
 * because that command reads it.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {
    /** Metres between the course points, 0.0005° of latitude apart at 47° N. */
    static final double STEP = 55.585;
    /**
     * Point i lies at latitude 47 + i × 0.0005 with altitude ALT[i]. The dip to 490 and the 30 m
     * jump to 520 exercise the loader's descent and slope rules.
     */
    static final double[] ALT = {500, 500.5, 501, 490, 520, 530, 540, 540, 540};
    /**
     * Each test gets a fresh harness that supplies the app, the preferences, the files and the
     * simulated fixes and ticks.
     */
    @Rule
    public final ServiceHarness h = new ServiceHarness();

    /** Writes the course north along 11° E from 47° N (444.7 m), with a comment and a blank line. */
    File writeCourse() throws Exception {
        // The leading comment line and blank line are there to show that the loader skips both
        // kinds of line. Each further line is "lon lat alt".
        StringBuilder text = new StringBuilder("# course\n\n");
        // Locale.US keeps a dot as the decimal separator whatever the default locale is, so the
        // loader can parse the numbers.
        for (int i = 0; i < ALT.length; i++)
            text.append(String.format(Locale.US, "11.0 %.4f %.1f\n", 47 + i * 0.0005, ALT[i]));
        File file = h.file("current_course.trk");
        // Creates the app's files directory in case it does not exist yet, so the write below
        // cannot fail for a missing directory.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.toString().getBytes());
        return file;
    }

    /**
     * Delivers a fix at 600 m altitude and 5 m accuracy, runs the main looper for the given
     * seconds, and returns the newest trackpoint broadcast, or null if none was sent.
     */
    Intent fixAndTick(double lon, double lat, int seconds) {
        h.fix(lon, lat, 600, 5);
        h.ticks(seconds);
        return h.lastBroadcast("STRACKS_UPDATE_TRACKPOINT");
    }

    @Test
    public void loaderSumsDistanceAndAscent() throws Exception {
        Course course = new Course();
        ArrayList<CoursePoint> list = new ArrayList<>();
        // The loader fills the list with one CoursePoint per course line and sets
        // course.totalLength.
        new CourseLoader(course, writeCourse(), list).load();
        double[] ascent = {0, 0, 1, 1, 1, 11, 21, 21, 21}; // 0.5 m waits, descents and slopes of 0.54 do not count
        for (int i = 0; i < ascent.length; i++) {
            // Distances accumulate along the course, so point 8 sits at 8 × 55.585 = 444.68 m.
            assertEquals(i * STEP, list.get(i).distance, 0.01);
            assertEquals(ascent[i], list.get(i).ascent, 1e-9);
        }
        assertEquals(8 * STEP, course.totalLength, 0.01);
        course = new Course();
        // A file that does not exist leaves the list empty and the total length 0, and load does
        // not throw.
        new CourseLoader(course, h.file("none.trk"), list = new ArrayList<>()).load();
        assertEquals(0, list.size());
        assertEquals(0, course.totalLength, 0);
    }

    @Test
    public void followsTheCourseAndAnnouncesFoundAndLost() throws Exception {
        writeCourse();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The info provider lets a shadow player accept any data source. The create listener
        // collects each player, so the list size counts the sounds started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Slot 14 holds the "found" sound and slot 15 the "lost" sound, which the two data-source
        // checks at the end compare. With SRTM3 off, altitude comes from the fix.
        h.prefs().edit().putBoolean("use_srtm3_altitude", false).putString("sound_uri14", "content://s/found")
                .putString("sound_uri15", "content://s/lost").commit();
        h.start();
        h.command("load_current_course", "", "");

        // Latitude 47.001 is exactly point 2, so the index is 2 and the course distance is 2 ×
        // STEP = 111.17 m.
        Intent update = fixAndTick(11.0, 47.001, 1);
        assertEquals(2, update.getIntExtra("crs_index", -1));
        assertEquals(2 * STEP, update.getDoubleExtra("crs_dst", 0), 0.01);
        assertTrue(update.getBooleanExtra("crs_on_track", false));
        // The index names the segment start, and crs_dst is that point's distance, not the
        // position within the segment.
        update = fixAndTick(11.0, 47.0027, 1); // between points 5 and 6
        assertEquals(5, update.getIntExtra("crs_index", -1));
        assertEquals(5 * STEP, update.getDoubleExtra("crs_dst", 0), 0.01);
        assertEquals(0, update.getDoubleExtra("crs_closest_dst", 99), 3);
        // Finding the course started exactly one player, the "found" sound.
        assertEquals(1, players.size());

        // After three ticks off course the flag is still true and no "lost" sound has played. Only
        // the fourth tick flips it and starts the second player.
        assertTrue(fixAndTick(11.00132, 47.0027, 3).getBooleanExtra("crs_on_track", false)); // 100 m east
        assertEquals(1, players.size());
        h.ticks(1);
        assertFalse(h.lastBroadcast("STRACKS_UPDATE_TRACKPOINT").getBooleanExtra("crs_on_track", true));
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource(h.app, Uri.parse("content://s/found")), players.get(0).getDataSource());
        assertEquals(DataSource.toDataSource(h.app, Uri.parse("content://s/lost")), players.get(1).getDataSource());
    }

    @Test
    public void lastSegmentIsWalkedFromTheSecondToLastPoint() throws Exception {
        // Three points: the last segment runs 0.0016° north, about 178 m.
        Files.write(h.file("current_course.trk").toPath(), "11.0 47.0 500\n11.0 47.0005 500\n11.0 47.0021 500\n".getBytes()); // last segment 178 m
        h.prefs().edit().putBoolean("use_srtm3_altitude", false).commit();
        h.start();
        h.command("load_current_course", "", "");
        // The fix lies 0.0006° past point 1 on the long last segment, so it matches segment 1 at
        // zero distance and counts as on track.
        Intent update = fixAndTick(11.0, 47.0011, 1); // 67 m past point 1
        assertEquals(1, update.getIntExtra("crs_index", -1));
        assertEquals(0, update.getDoubleExtra("crs_closest_dst", 99), 3);
        assertTrue(update.getBooleanExtra("crs_on_track", false));
    }

    @Test
    public void reverseMeasuresFromTheOtherEnd() throws Exception {
        h.prefs().edit().putBoolean("use_srtm3_altitude", false).commit();
        h.start();
        // The file is written after the start and before the command, which is enough because only
        // the command reads it.
        writeCourse();
        // With param1 "reverse", index 0 becomes the northern end of the file.
        h.command("load_current_course", "reverse", "");

        // 47.004 is the last line of the file, which is index 0 at distance 0 in reverse.
        Intent update = fixAndTick(11.0, 47.004, 1);
        assertEquals(0, update.getIntExtra("crs_index", -1));
        assertEquals(0, update.getDoubleExtra("crs_dst", -1), 0);
        // 47.0 is the first line of the file, which becomes index 8 at 8 × STEP.
        update = fixAndTick(11.0, 47.0, 1);
        assertEquals(8, update.getIntExtra("crs_index", -1));
        assertEquals(8 * STEP, update.getDoubleExtra("crs_dst", 0), 0.01);
        assertEquals(11, update.getDoubleExtra("crs_asc", 0), 1e-9); // 490 to 501 going back
    }
}
