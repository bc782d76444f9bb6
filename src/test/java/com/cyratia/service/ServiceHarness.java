package com.cyratia.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.cyratia.stracks.sTracksActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the service as the app does: the launcher activity starts it, intents drive it, GNSS fixes
 * arrive through the location manager and the main looper gives the one-second ticks. Used as a
 * JUnit rule.
 */
public class ServiceHarness extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<DataService> controller;
    public DataService service;
    int startId = 1;

    public SharedPreferences prefs() {
        return app.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE);
    }

    public File file(String path) {
        return new File(app.getFilesDir(), path);
    }

    /**
     * Waits for the worker threads of the services started so far, e.g. connect's report after
     * 2 s, so that none of them broadcasts into the next test.
     */
    @Override
    protected void after() {
        settle();
    }

    public static void settle() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().startsWith("com.cyratia"))
                try {
                    thread.join(5000);
                }
                catch (InterruptedException ignored) {
                }
    }

    /** Grants the location, launches the activity and creates the service that it started. */
    public DataService start() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(sTracksActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(DataService.class, intent).create().startCommand(0, startId++);
        service = controller.get();
        return service;
    }

    public void command(String cmd, String param1, String param2) {
        Intent intent = new Intent(app, DataService.class).putExtra("cmd", cmd).putExtra("param1", param1).putExtra("param2", param2);
        controller.withIntent(intent).startCommand(0, startId++);
    }

    /** A GNSS fix, delivered to the service's location listener. */
    public void fix(double lon, double lat, double alt, float acc) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAltitude(alt);
        location.setAccuracy(acc);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    public void ticks(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public List<Intent> broadcasts(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                list.add(intent);
        return list;
    }

    public Intent lastBroadcast(String action) {
        List<Intent> list = broadcasts(action);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
