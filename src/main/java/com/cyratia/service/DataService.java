/*
 * Runs as a foreground Android service that gathers position, barometric pressure and Bluetooth LE
 * and ANT+ sensor readings, and once per second turns them into a broadcast update, a line in the
 * current track file and sound or spoken notifications. onCreate reads the preferences, registers
 * every listener and receiver, replays current_track.gps when that file survived a restart, and
 * starts the one-second tick. onStartCommand carries the commands that begin, resume, finish and
 * mark tracks, load courses, change settings and connect sensors. Listener callbacks only store
 * the newest values in shared fields such as currentLocation, pressure, heartRate, power and
 * cadence. The tick reads those fields and advances distance, ascent per altitude source, break
 * time and course position, while barometric altitude becomes usable only after calibrate has
 * derived a reference pressure from a waypoint, SRTM3 or GPS altitude.
 */
package com.cyratia.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cyratia.share.bluetooth.BluetoothLeConnection;
import com.cyratia.share1.ant.AntClient;
import com.cyratia.share1.ant.AntRrFilter;
import com.cyratia.stracks.sTracksActivity;
import com.cyratia.stracks.sTracksRoot;

import app.AppInfo;
import format.DateFormatter;
import geo.Srtm3Matrix;
import geo.Waypoint;
import net.HttpClient;
import sound.SoundFileLoader;
import task.RepeatingTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DataService extends Service {

    /**
     * Two channels: CHANNEL_ID carries the ongoing, low-importance status notification under
     * NOTIFICATION_ID, and POPUP_CHANNEL_ID carries the high-importance error popup under
     * POPUP_NOTIFICATION_ID. onCreate creates both channels only on Android O and later.
     */
    static final String POPUP_CHANNEL_ID = "sTracks_Popup_Channel_ID";
    static final String CHANNEL_ID       = "sTracks_Channel_ID";
    static final int NOTIFICATION_ID     = 9660;
    static final int POPUP_NOTIFICATION_ID   = 9662;

    /**
     * App version code divided by 1000, set in onCreate. It is sent with every tracking command
     * and point, and written into the log header with three decimals.
     */
    float version;
    File appDir, waypointDir, logDir, tmpDir, srtm3Dir;
    File gpsDir;

    String language;

    LocationManager locationManager;
    LocationListener locationListener;

    OnNmeaMessageListener nmeaListener;
    GpsStatus.NmeaListener legacyNmeaListener;
    BroadcastReceiver batteryReceiver, networkReceiver;

    /**
     * Last level passed to onTrimMemory, kept so that a repeated level is not logged again.
     */
    int trimLevel = 0;

    /**
     * Status texts for the notification when no user is logged in. readConfig replaces all three
     * with German versions when the language preference is Deutsch.
     */
    String gnssAvailableText    =   "GNSS signal available.";
    String waitingGnssText      =   "Waiting for GNSS signal.";
    String locationDisabledText =   "Location is disabled.\nPlease activate it.";

    /**
     * Host for live tracking. A non-null server_host preference or an update_config entry replaces
     * the first entry of sTracksRoot.serverHosts.
     */
    String serverHost = sTracksRoot.serverHosts[0];
    int httpPort = 8888;

    /**
     * One-second tick, created and started at the end of onCreate and cancelled in onDestroy. All
     * per-second work happens in its onTick.
     */
    CountDownTimer timer = null;

    NotificationCompat.Builder notificationBuilder;
    NotificationManagerCompat notificationManager;

    AudioManager audioManager;
    /**
     * Number of MediaPlayer instances started by playSound that have not yet completed. The stream
     * volume goes back to savedVolume only when this count drops to zero, so overlapping sounds
     * keep the raised volume until the last one ends.
     */
    int playingSounds = 0;
    int audioStream = 0;
    /**
     * Stream volume read once in onCreate. The completion of the last playing sound restores it.
     */
    int savedVolume = 0;

    TextToSpeech tts = null;

    /**
     * Minimum time between GPS updates, passed to requestLocationUpdates in onCreate and by the
     * gps enable command. The distance filter is 0.
     */
    long locationIntervalMs = 1000;

    /**
     * Newest accepted fix, written by GpsListener or seeded from the last known location in
     * onCreate, and read once per tick. It is null in indoor mode and after a gps:disabled reload.
     */
    Location currentLocation;
    long currentTime;
    /**
     * Last known location chosen in onCreate. The tick and calibrate compare against it by
     * reference to tell that no live fix has arrived yet.
     */
    Location lastKnownLoc;

    SharedPreferences preferences;
    /**
     * Sixteen sound slots read from sound_uri0 to sound_uri15, each silent by default. The code
     * uses 0 for heart-rate connect, 1 for power and cadence connect, 3 and 4 for GPS found and
     * lost, 5 and 6 for break end and start, 7 for lap, 8 for the heart-rate alarm, 9 for
     * distance, 10 for ascent, 14 for course found and 15 for course lost.
     */
    String[] soundUris;

    /**
     * speed is the GPS speed in m/s from the last tick's fix. heading is a smoothed bearing in
     * degrees, moved halfway toward the new bearing only when the change exceeds 15 degrees.
     */
    float speed = 0;
    float heading = 0;

    /**
     * Break accounting in milliseconds: breakCurrent is the time since the last point that moved
     * far enough, and breakAccum is the sum of finished breaks. A standstill counts as a break
     * only once breakCurrent reaches breakLimit, both in breakTime and in trackDuration.
     */
    long breakAccum          =  0;
    long breakCurrent        =  0;
    long breakLimit          =  10000;    // milliseconds

    /**
     * Heart-rate variability values, where -1 means not yet known. The tick adds each one to the
     * broadcast only when it is positive. hrvWindow bounds the RR history in updateHrv and is
     * reset by ant_reset_hrv.
     */
    int hrvWindow = 120;     // seconds
    int heartRate   =    0;
    int hrvValue    =   -1;
    int artefacts   =   -1;
    float hrr       = -1f;
    float sdnn      = -1f;
    float rmssd     = -1f;
    float pnn50     = -1f;

    int power  = 0;
    /**
     * Crank revolution count and event time from the previous Bluetooth power event. Cadence is
     * derived from the differences to them.
     */
    int lastEventCount = 0;
    int lastEventTime = 0;

    /**
     * Sensor values with sentinels: -1 for torque, speed and distance and -100 for temperature
     * mean no reading. The tick broadcasts each value only above its sentinel.
     */
    float torque = -1f;
    float speedSensor = -1f;    // m/s
    float cadence = 0f;
    float distanceSensor = -1f;
    float temperature = -100f;

    AntRrFilter antRrFilter;
    AntClient antClient;
    /**
     * ANT+ silence timeout in seconds for the tick's restart check. The check runs only while the
     * value is positive, and it starts at -1.
     */
    int antTimeout = -1;
    int antRestartCount = 0;

    /**
     * Whether each Bluetooth client reads data. The value is passed to setReadEnabled in onCreate
     * and whenever update_config changes the key.
     */
    boolean btHrateAutoConnect = true;
    boolean btPowerAutoConnect = true;
    boolean btCadenceAutoConnect = true;

    /**
     * State kept for each Bluetooth sensor: the address to connect to, taken from the preferences
     * or from bt_connect; the device address and name reported on connected and cleared on
     * disconnected; and a count of available events since the last connect request, so the connect
     * sound plays only once.
     */
    String btHrateAddress = "";
    String btHrateDeviceAddress = "";
    String btHrateDeviceName = "";
    int hrateConnects = 0;

    String btPowerAddress = "";
    String btPowerDeviceAddress = "";
    String btPowerDeviceName = "";
    int powerConnects = 0;

    String btCadenceAddress = "";
    String btCadenceDeviceAddress = "";
    String btCadenceDeviceName = "";
    int cadenceConnects = 0;

    /**
     * btScanner connects to any device only to log its services into bluetooth_log.txt. The other
     * three clients search for the heart rate, cycling power and CSC measurement services.
     */
    BluetoothLeConnection btScanner = null;
    BluetoothLeConnection btHrateClient = null;
    BluetoothLeConnection btPowerClient = null;
    BluetoothLeConnection btCadenceClient = null;

    /**
     * ANT+ device numbers stored as text. A discovered device whose number equals one of them is
     * connected automatically, and a successful connect stores its number here.
     */
    String antHrateName     = "";
    String antPowerName     = "";
    String antCadenceName   = "";
    String antTempName      = "";

    /**
     * Battery charge as a fraction from 0 to 1, or -1 when the broadcast lacks a level or a scale.
     */
    float batteryLevel = -1f;
    /**
     * Connectivity flags kept up to date by networkReceiver. networkAvailable gates SRTM3
     * downloads and all live-tracking traffic.
     */
    boolean wifiAvailable   = false;
    boolean mobileAvailable = false;
    boolean networkAvailable = false;

    boolean hasLocationPermission = false;

    /**
     * Geoid separation in metres, subtracted from every non-mock GPS altitude. parseNmea replaces
     * the starting value of 48 with the nonzero separation found in GGA sentences.
     */
    float geoidCorrection = 48.0f;

    /**
     * GpsListener drops fixes whose accuracy radius is above accuracyFilter metres. ascentEps
     * scales the per-source altitude thresholds in accumulateAscent. pointMinDist is the smallest
     * horizontal movement, in metres, that counts as motion.
     */
    float accuracyFilter = 50f;
    float ascentEps = 1f;
    float pointMinDist = 5f;

    /**
     * Total-ascent milestones. The first three come from the preferences; the last one, 100000,
     * keeps ascentLimitIndex inside the array because the ascent never reaches it.
     */
    double[] ascentLimits = { 1000, 1500, 2000, 100000 };
    int ascentLimitIndex = 0;
    /**
     * Next ascent value in metres and next distance in kilometres that trigger a sound. After each
     * one fires, it is pushed past the current value by its interval.
     */
    int nextAscentNotify = 0;
    int ascentNotifyInterval = 100;
    int nextDistNotify = 0;
    int distanceNotifyInterval = 10;

    boolean useSrtm3Altitude = true;
    boolean useBarometerAltitude = true;
    boolean indoor = false;
    /**
     * Distance added per tick in indoor mode, in m/s. It is 25 km/h by default and is replaced
     * from the start command's second parameter.
     */
    float indoorSpeed = 25 / 3.6f;    // m/s

    Sensor barometerSensor = null;

    /**
     * refPressure is the sea-level pressure in hPa used to simulate pressure from mock altitudes.
     * calibratedPressure is the reference pressure found by calibrate, from which currentAltitude
     * turns measured pressure into metres.
     */
    float refPressure = 1013.25f;      // standard sea level pressure
    float calibratedPressure = 1013.25f;

    /**
     * pressure is the smoothed barometer value in hPa. It stays 0 until twenty samples have
     * arrived or a mock fix sets it, and many paths treat 0 as no barometer. startPressure and
     * startAltitude are taken at the first recorded fix for the finish summary.
     */
    float pressure = 0f;
    float startPressure = 0f;
    double startAltitude = 0.0;

    /**
     * Ring buffer of the last 20 raw pressure samples with a running sum, so each new sample costs
     * one subtraction and one addition.
     */
    final float[] baroBuf = new float[20];
    float baroSum = 0;
    int baroCount = 0;

    /**
     * Ring buffer of the last 5 power values and their running sum, filled by pushPower.
     */
    float[] powerBuf = new float[5];
    float sumPower = 0;
    int powerCount = 0;

    /**
     * Partial wake lock, acquired in onCreate and released in onDestroy, so the CPU keeps running
     * the tick while the screen is off.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * trackWriter is non-null exactly while a track is being recorded, and many methods test it
     * for that. calibrationWriter is opened and closed together with it. serviceLogWriter and
     * bluetoothLogWriter stay open for the whole service lifetime.
     */
    FileWriter trackWriter, calibrationWriter, serviceLogWriter;
    FileWriter bluetoothLogWriter;

    String defaultSrtm3Url = "xserver:srtm3.example";
    String srtm3Url = "xserver:srtm3.example";
    Srtm3Matrix srtm3Matrix = null;

    /**
     * Files fixed in onCreate. If current_track.gps exists at startup, the service was restarted
     * during a recording and the track must be reloaded.
     */
    File currentTrackFile = null;
    File currentCalFile = null;
    File currentCourseFile = null;
    File serviceLogFile = null;
    File btLogFile = null;

    /**
     * trackName is the first line of the track file, and the short form keeps at most 16
     * characters of it. trackStartTime is in epoch milliseconds.
     */
    String trackNameShort = "";
    String trackName = "";
    long trackStartTime = 0;

    /**
     * pointCount counts the data lines written to the track and indexes altitudeValues and
     * distanceValues. totalDistance is in metres. startPoint is the first point not yet adjusted
     * by an srtm3 calibration.
     */
    int pointCount = 0;
    double totalDistance;
    int startPoint = 0;

    // [0] GPS,  [1] SRTM3,  [2] barometer
    double[] ascent = new double[3];
    /**
     * Per-source state for accumulateAscent. ascentRef is the altitude of the last reference
     * point, -9999 before the first one; ascentRefDist is the track distance at that point;
     * descent holds the summed drops.
     */
    double[] ascentRef = new double[3];
    double[] ascentRefDist = new double[3];
    double[] descent = new double[3];

    /**
     * Waypoints loaded by a background task in onCreate. The field stays null until that task
     * finishes, or when the folder holds no waypoints.
     */
    Waypoint[] waypoints = null;

    /**
     * gpsCount counts accepted fixes. rmcInvalidCount counts consecutive void RMC sentences.
     * srtmRetries limits the SRTM3 wait at the start of the tick to ten ticks.
     */
    int gpsCount = 0;
    int rmcInvalidCount = 0;
    int srtmRetries = 0;

    /**
     * lastTrackLoc is the last track point that moved at least the accuracy radius; it anchors
     * distance and break time. lastRecordedLocation and lastRecordedTime anchor the 30 m / 5 s
     * throttle of recordTrackPoint.
     */
    Location lastTrackLoc;
    Location lastRecordedLocation;
    long lastRecordedTime;

    String userName = "";
    String trackingName = "";
    boolean liveTracking = false;
    /**
     * True when the newest fix came from a mock provider. In that case the altitude comes from the
     * fix and the pressure is simulated from it.
     */
    boolean mockLocation = false;

    /**
     * Automatic laps: lapMode 1 starts a lap every lapTimeMinutes, lapMode 2 every lapDistKm, and
     * any other value never. lapTimeBase and lapDistanceBase are the time and distance at the
     * start of the current lap.
     */
    int lapTimeMinutes = 60;
    int lapDistKm = 10;
    int lapMode = 0;
    int lapCount;
    long lapTimeBase;
    double lapDistanceBase;

    boolean acousticSignalsEnabled = true;

    /**
     * Count of ANT+ connects per device type. For heart rate and power, the first connect plays a
     * sound.
     */
    int antHrateConnects  = 0;
    int antPowerConnects  = 0;
    int antCadenceConnects = 0;
    int antTempConnects   = 0;

    /**
     * Wall-clock time of the last reading per sensor, or 0 when unknown. The tick's ANT+ timeout
     * check ignores zero values.
     */
    long hrLastSeen   = 0;
    long pwrLastSeen  = 0;
    long cadLastSeen  = 0;

    /**
     * Heart-rate alarm with hysteresis. The alarm fires when the rate reaches hrateAlert, which
     * then moves to 1000 until the rate falls to hrateLimitLow, ten below the limit. maxHeartRate
     * holds the highest rate seen.
     */
    int hrateLimit = 180;
    int hrateLimitLow = 170;
    int hrateAlert = 180;
    int maxHeartRate = -1;

    /**
     * gpsActive is the user's choice to use GPS. gpsEnabled tells whether a signal is present and
     * colours the notification. trackingReady becomes true once the server has answered a tracking
     * command.
     */
    boolean gpsActive = true;
    boolean gpsEnabled = false;
    boolean trackingReady = false;

    /**
     * Calibration state: the location of the last calibration, the number of calibrations done,
     * and the last difference in metres between the reference and the barometric altitude.
     * srtm3CalibDist is the distance in metres to an SRTM3 grid point within which srtm3
     * calibrations repeat.
     */
    Location calibrationLocation = null;
    int calibrationCount = 0;
    float baroDelta = 0f;
    double srtm3CalibDist = 1.0;

    /**
     * srtmLocation is the SRTM3 grid point nearest to the latest fix. homeLocation comes from the
     * waypoint named Home. waypointLocation and waypointName hold the waypoint found within
     * waypointRadius; the search runs at most ten times.
     */
    Location srtmLocation = null;
    double waypointRadius = 30;    // distance between gps and waypoint location
    Location homeLocation = null;
    Location waypointLocation = null;
    String waypointName = null;
    int waypointSearches = 0;

    /**
     * Handler on the main thread. Worker and listener threads post messages, delayed tasks and the
     * settings activity through it.
     */
    Handler mainHandler = new Handler( Looper.getMainLooper() );

    AltitudeHistory altitudeHistory;
    SoundFileLoader soundFileLoader;

    /**
     * Course following: courseIndex is the course point currently matched, and courseClosestDist
     * is the distance to the refined closest location. Each tick at offCourseDist or more counts
     * toward offCourseLimit, which drops onCourse. Coming within onCourseDist resets the count.
     */
    Course currentCourse = null;    // current loaded course
    Location courseClosestLocation = null; // location of closest point on course
    boolean onCourse = false;
    double courseClosestDist = -9999.0;
    int courseIndex = -1;         // referenced course point index
    int offCourseCount = 0;
    int offCourseLimit = 4;
    double offCourseDist = 50;
    double onCourseDist = 20;

    /**
     * Barometric altitude and track distance per written point, grown by growBuffers. calibrate
     * shifts the altitudes and recomputes the barometric ascent from these arrays.
     */
    float[] altitudeValues = new float[1024];
    float[] distanceValues = new float[1024];


    /**
     * Called from the Bluetooth and ANT+ callbacks. It refreshes the timeout timestamp and keeps
     * the highest rate seen. A rate of 0, which the Bluetooth client sets on a null event, is
     * stored too.
     */
    void setHeartRate( int rate ) {
        hrLastSeen = now();
        heartRate = rate;
        if ( rate > maxHeartRate )
            maxHeartRate = rate;
    }

    /**
     * Adds one RR interval in milliseconds to the filter, then drops the oldest entries until the
     * span fits within hrvWindow seconds. For example, with hrvWindow 120, entries are dropped
     * while the span exceeds 120000 ms. The statistics are read from the filter after trimming,
     * and hrr keeps the raw interval.
     */
    void updateHrv( float rrInterval ) {
        int interval = (int) rrInterval;
        hrr = interval;
        antRrFilter.add( interval );
        while ( antRrFilter.span() > hrvWindow * 1000 ||
                antRrFilter.startIndex() == antRrFilter.endIndex() ) {
            antRrFilter.dropFirst();
        }

        hrvValue = (int) antRrFilter.span();
        artefacts = antRrFilter.artefactCount();
        sdnn = antRrFilter.sdnn();
        rmssd = antRrFilter.rmssd();
        pnn50 = antRrFilter.pnn50();
    }

    /**
     * Refreshes the status line. Without a recording it shows only the connection status. With a
     * recording it shows the start time and moving time in the title and distance, ascent and
     * average speed in the text, then broadcasts the state.
     */
    void updateDisplay() {
        if ( trackWriter == null ) {
            updateNotificationStatus();
            return;
        }

        long duration = trackDuration();
        // Metres times 3600 divided by milliseconds gives km/h: 10000 m over 3600000 ms of moving
        // time is 10.0 km/h. Break time is excluded because trackDuration subtracts it.
        double averageSpeed = ( duration > 0 ) ? totalDistance * 3600.0 / duration : 0.0;

        // The barometer ascent wins whenever pressure is nonzero; otherwise SRTM3 is used if
        // enabled, and GPS if not. broadcastState uses the same order.
        double activeAscent = ascent[0];
        if ( useSrtm3Altitude ) activeAscent = ascent[1];
        if ( pressure != 0 ) activeAscent = ascent[2];

        String title = new SimpleDateFormat( "yyyy-MM-dd-HH:mm" ).format( trackStartTime ) + "   " + formatDuration( duration );

        String distance;
        // Below 1 km the distance shows in whole metres, below 10 km with two decimals, and above
        // that with one decimal: 12345 m shows as 12.3 km.
        if ( totalDistance < 1000 )
            distance = formatText( "%.0f m ", totalDistance );
        else if ( totalDistance < 10000 )
            distance = formatText( "%.2f km", totalDistance / 1000 );
        else
            distance = formatText( "%.1f km", totalDistance / 1000 );

        String text = distance + formatText( "   %4.0f\u2191m", activeAscent ) + formatText( "   %4.1f km/h", averageSpeed );
        updateNotification( title, text );
        broadcastState();
    }

    /**
     * Moving average over the last five values: the running sum drops the value being overwritten
     * and adds the new one. The slots start at zero, so a first reading of 200 W gives power 40
     * until five readings have arrived. Adding 0.5 rounds non-negative values to the nearest watt.
     */
    void pushPower( float value ) {
        pwrLastSeen = now();
        int index = powerCount % powerBuf.length;
        sumPower += value - powerBuf[ index ];
        powerBuf[ index ] = value;
        ++powerCount;
        power = (int)( ( sumPower / powerBuf.length ) + 0.5f );
    }

    /**
     * Sends STRACKS_UPDATE_PROVIDER with the track summary. The state is stopped without a track,
     * break once the current standstill exceeds breakLimit, and moving otherwise. Course fields
     * are added only after a course point has been matched.
     */
    void broadcastState() {
        long activeTime = trackDuration();
        long breakTime = breakTime();

        double activeAscent = ( pressure != 0 ) ? ascent[2] : ( useSrtm3Altitude ? ascent[1] : ascent[0] );

        String name = new SimpleDateFormat( "yyyy-MM-dd-HH:mm" ).format( trackStartTime );
        String state = "moving";
        if ( trackWriter == null ) state = "stopped";
        else if ( breakCurrent > breakLimit ) state = "break";

        Intent intent;
        intent = new Intent( "STRACKS_UPDATE_PROVIDER" );
        intent.putExtra( "state", state );
        intent.putExtra( "name", name );
        intent.putExtra( "time", activeTime );
        intent.putExtra( "break", breakTime );
        intent.putExtra( "dist", totalDistance );
        intent.putExtra( "alt", currentAltitude() );
        intent.putExtra( "asc", activeAscent );
        intent.putExtra( "spd", speed );
        intent.putExtra( "hrt", heartRate );
        intent.putExtra( "hrtmax", maxHeartRate );
        intent.putExtra( "pwr", power );

        if ( currentCourse != null && courseIndex != -1 ) {
            int p;
            double p_dst, p_asc;

            p = courseIndex;
            p_dst = currentCourse.points[ p ].distance;
            p_asc = currentCourse.points[ p ].ascent;

            intent.putExtra( "crs_index", p );
            intent.putExtra( "crs_lon", courseClosestLocation.getLongitude() );
            intent.putExtra( "crs_lat", courseClosestLocation.getLatitude() );
            intent.putExtra( "crs_dst", p_dst );
            intent.putExtra( "crs_asc", p_asc );
            intent.putExtra( "crs_closest_dst", courseClosestDist );
            intent.putExtra( "crs_on_track", onCourse );
        }

        sendBroadcast( intent );
    }

    /**
     * Adds to ascent[i] and descent[i] for source i: 0 for GPS, 1 for SRTM3, 2 for the barometer.
     * An altitude of -9999 means unknown and is skipped, and the first known altitude becomes the
     * reference. A change counts only when the track has advanced at least max(accuracy,
     * pointMinDist) since the reference and the altitude differs by at least the source's
     * threshold.
     */
    void accumulateAscent( int i, double altitude, double distance, float accuracy ) {
        double altitudeThreshold;

        // Thresholds scale with ascentEps because the sources differ in noise. With ascentEps 5,
        // GPS needs 57.5 m, SRTM3 25 m and the barometer 4.5 m; mock GPS altitudes use the
        // barometer factor.
        switch ( i ) {
            case 0:
                altitudeThreshold = ( mockLocation ) ? ascentEps * 0.9f : ascentEps * 11.5f;
                break;
            case 1:
                altitudeThreshold = ascentEps * 5f;
                break;
            case 2:
                altitudeThreshold = ascentEps * 0.9f;
                break;
            case 3:
                altitudeThreshold = 0;
                break;
            default:
                altitudeThreshold = 1;
                break;
        }

        if ( altitude == -9999 )
            return;

        if ( ascentRef[ i ] == -9999 ) {
            ascentRef[ i ] = altitude;
            ascentRefDist[ i ] = distance;
            return;
        }

        // Example: a reference at 1000 m of track and a current point at 1003 m, with accuracy 8
        // and pointMinDist 5, give an advance of 3 m, which is below 8. Nothing changes and the
        // reference stays.
        double distanceDif = distance - ascentRefDist[i];
        if ( distanceDif < ( accuracy < pointMinDist ? pointMinDist : accuracy ) )
            return;

        double altitudeDif = altitude - ascentRef[ i ];

        // Example with the barometer threshold 4.5: a reference of 500 m at 1000 m of distance and
        // a current 505 m at 1020 m give a rise of 5 over 20, a slope of 0.25, so the ascent grows
        // by 5. A rise of 15 over 20 (slope 0.75) is not counted, yet the reference still moves,
        // so that jump is never counted later.
        if ( Math.abs( altitudeDif ) >= altitudeThreshold ) {
            // ignore implausible slopes
            double quot = altitudeDif / distanceDif;
            if ( Math.abs( quot ) < 0.5 ) {
                if ( altitudeDif > 0 )
                    ascent[i] += altitudeDif;
                if ( altitudeDif < 0 )
                    descent[i] -= altitudeDif;
            }
            ascentRef[i] = altitude;
            ascentRefDist[i] = distance;
        }
    }

    /**
     * Writes one line and flushes it, so the file stays complete if the process dies. Errors are
     * dropped: this method also writes the service log, so reporting them through logLine would
     * call back into this method.
     */
    void writeLine( FileWriter writer, String line ) {
        if ( writer == null )
            return;

        try {
            writer.write( line, 0, line.length() );
            writer.write( '\n' );
            writer.flush();
        }
        catch ( IOException ignored ) {
        }
    }

    /**
     * Flushes after each line. Errors go to the service log instead of being passed up.
     */
    void writeCalibrationLine( String line ) {
        if ( calibrationWriter == null )
            return;

        try {
            calibrationWriter.write( line, 0, line.length() );
            calibrationWriter.write( '\n' );
            calibrationWriter.flush();
        }
        catch ( IOException e ) {
            logLine( "write_calibration: " + e.toString() );
        }
    }

    /**
     * Formats one data line with fourteen space-separated fields, in the order of the header
     * written on begin, which the reload in onCreate parses back. formatText uses Locale.US, so
     * decimals always use a dot that the parser accepts.
     */
    void writeDataLine( long time, double lon, double lat, double alt, float acc, double gpsAlt, double srtm3Alt,
                        double baroAlt, float spd, float prs, int hrt, int pwr, float cad, float tmp ) {
        try {
            writeGpsLine( formatText( "%d %.6f %.6f %.1f %.1f %.1f %.1f %.1f %.2f %.1f %d %d %.1f %.1f",
                    time, lon, lat, alt, acc, gpsAlt, srtm3Alt, baroAlt, spd, prs, hrt, pwr, cad, tmp ) );
        }
        catch ( Exception e ) {
            logLine( "write_data: " + e.toString() );
        }
    }

    /**
     * Appends to the track file only while recording. Flushing after each line keeps the file
     * complete for a reload after a restart.
     */
    void writeGpsLine( String line ) {
        if ( trackWriter == null )
            return;

        try {
            trackWriter.write( line, 0, line.length() );
            trackWriter.write( '\n' );
            trackWriter.flush();
        }
        catch ( IOException e ) {
            logLine( "write_gps_line: " + e.toString() );
        }
    }

    /**
     * Clears the last-seen times so the tick's timeout check cannot fire again right away. It then
     * stops every ANT+ channel and starts a ServiceWorker whose execute posts a DelayedTask to the
     * main thread.
     */
    void restartAnt( String reason ) {
        antRestartCount++;
        hrLastSeen  = 0;
        pwrLastSeen = 0;
        cadLastSeen = 0;
        logTimestamped( "ANT:Restart " + antRestartCount + " " + reason );
        antClient.stop( "all" );
        new ServiceWorker( this ) {
            @Override
            public void execute() {
                mainHandler.post( new DelayedTask( this ) );
            }
        }.start();
    }

    /**
     * Altitude in metres. For mock locations it is the fix altitude; otherwise it is the
     * barometric formula h = 44330 * (1 - (p / p0)^(1/5.255)) with p0 = calibratedPressure. For
     * example, p = 900 hPa and p0 = 1014.7 hPa give about 1000 m. Without pressure, or before the
     * first calibration, it returns -9999.
     */
    double currentAltitude() {
        if ( currentLocation != null && mockLocation )
            return currentLocation.getAltitude();

        if ( pressure != 0 && calibrationCount != 0 )
            return ( 1.0 - Math.pow( pressure / calibratedPressure, 1.0 / 5.255 ) ) * 44330.0;

        return -9999;
    }

    /**
     * Sets calibratedPressure so that the current pressure maps to the given reference altitude,
     * and logs the result. base names the source: a waypoint name, srtm3, gps or User. Undefined
     * altitudes, accuracies over 100 m and calibration points within 3 m of the last one are
     * rejected.
     */
    void calibrate( String base, double altitude, Location location, double distance, float accuracy ) {
        double baroAltitude;

        if ( altitude == -9999 ) {
            logTimestamped( "NO CALIBRATION: alt = undefined" );
            return;
        }
        if ( accuracy > 100 ) {
            logTimestamped( formatText( "NO CALIBRATION: acc = %.0f", accuracy ) );
            return;
        }

        baroAltitude = currentAltitude();

        // baroDelta, the reference altitude minus the barometric one, is updated only while
        // recording and only when both locations are known. Otherwise the previous delta is kept
        // for the clamp below.
        if ( calibrationLocation != null && location != null ) {
            if ( location.distanceTo( calibrationLocation ) < 3 )
                return;
            if ( trackWriter != null )
                baroDelta = (float)( altitude - baroAltitude );
        }
        // Limits the correction during a recording to 25 m per calibration. Example: a barometric
        // 500 m and a reference 540 m give a delta of 40, clamped to 25, so the calibration uses
        // 525 m.
        if ( pointCount > 0 && Math.abs( baroDelta ) > 25 ) {
            logLine( "CALIBRATION: |delta| > 25.0" );
            if ( baroDelta > 0 )
                baroDelta = 25;
            else
                baroDelta = -25;
            altitude = baroDelta + baroAltitude;
        }

        // Inverse of currentAltitude: p0 = p / (1 - h/44330)^5.255. For example, 900 hPa at 1000 m
        // gives about 1014.7 hPa.
        calibratedPressure = (float)( pressure / Math.pow( 1.0 - altitude / 44330.0, 5.255 ) );
        ++calibrationCount;
        if ( location != null )
            calibrationLocation = location;

        // Locked so these lines are not interleaved with other blocks that log under the same
        // monitor.
        synchronized ( this ) {
            logLine( "" );
            logTimestamped( formatText( "CALIBRATION %d  %s", calibrationCount, base ) );

            if ( location == null ) logLine( "location = null" );
            else {
                if ( location == lastKnownLoc )
                    logLine( "location = last_known_loc" );
                logLine( formatText( "longitude: %.6f ", location.getLongitude() ) );
                logLine( formatText( "latitude:  %.6f ", location.getLatitude() ) );
            }

            logLine( formatText( "altitude:  %.1f", altitude ) );
            logLine( formatText( "accuracy:  %.1f", accuracy ) );
            logLine( formatText( "distance:  %.1f", distance ) );
            logLine( formatText( "pressure:  %.1f", pressure ) );
            logLine( formatText( "calibrate: %.1f ---> %.1f", baroAltitude, altitude ) );
            logLine( formatText( "delta:     %.1f", baroDelta ) );
            logLine( "" );
        }

        // Only calibrations from a live fix, and not those from GPS, are shown to the user. The
        // srtm3 form puts the resulting altitude first.
        if ( location != lastKnownLoc && !base.equals( "gps" ) ) {
            if ( base.equals( "srtm3" ) )
                showMessage( formatText( "Altitude %.1f m  (%s)", currentAltitude(), base ) );
            else
                showMessage( formatText( "%s  %.1f m", base, currentAltitude() ) );
        }

        // recompute the barometer ascent of the points recorded since the last srtm3 calibration
        if ( pointCount > 0 && base.equals( "srtm3" ) ) {
            // Records the delta in the calibration file and as a comment line in the track. It
            // then spreads the delta linearly over the points since the previous srtm3
            // calibration.
            writeCalibrationLine( formatText( "%d %.0f %.1f", pointCount, totalDistance, baroDelta ) );
            writeGpsLine( formatText( "#calibration %.1f", baroDelta ) );

            float base_delta = baroDelta;
            int start = startPoint;
            startPoint = pointCount;

            logLine( "recompute_baro_ascent" );
            logLine( "num_points = " + pointCount );
            logLine( "start_point = " + start );
            logLine( formatText( "diff = %.2f", base_delta ) );
            logLine( formatText( "total_ascent (old) : %.1f", ascent[2] ) );

            // Point i gets (i - start) / n of the delta added. Example: with start 100, pointCount
            // 110 and delta 5, point 100 gets 0, point 105 gets 2.5 and point 109 gets 4.5. With n
            // = 0 the loop does not run.
            int n = pointCount - start;
            for ( int i = start; i < pointCount; i++ )
                altitudeValues[i] = ( i - start ) * base_delta / n + altitudeValues[i];

            // The barometer ascent is rebuilt from all stored points with accuracy 5. Earlier
            // points keep their already corrected values, so the total matches the new
            // calibration.
            ascent[2] = 0.0;
            ascentRef[2] = -9999;
            ascentRefDist[2] = 0.0;
            for ( int i = 0; i < pointCount; i++ )
                accumulateAscent( 2, altitudeValues[i], distanceValues[i], 5 );
            logLine( formatText( "total_ascent (new) : %.1f", ascent[2] ) );
            logLine( "" );
        }
    }

    /**
     * A running standstill is added only once it has reached breakLimit; shorter stops count as
     * moving time.
     */
    long breakTime() {
        return ( breakCurrent >= breakLimit ) ? breakAccum + breakCurrent : breakAccum;
    }

    /**
     * Locale.US keeps a dot as the decimal separator in logs, track lines and tracking messages,
     * whatever the device locale.
     */
    String formatText( String format, Object... args ) {
        return String.format( Locale.US, format, args );
    }

    long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Reads two NMEA sentence types by their suffix. In RMC, a status field 2 of V means void:
     * five consecutive void sentences report the signal as lost, and any valid one resets the
     * count and reports it present. GGA field 11 carries the geoid separation, which replaces
     * geoidCorrection when it is nonzero and different.
     */
    void parseNmea( String nmea ) {
        if ( nmea == null || nmea.equals( "" ) )
            return;

        String[] fields;

        fields = nmea.split( "," );
        if ( fields.length > 2 && fields[0].endsWith( "RMC" ) ) {
            boolean valid = !fields[2].equals( "V" );
            if ( !valid ) {
                // Only the fifth consecutive void sentence calls setGpsEnabled; later ones keep
                // counting without calling it again.
                if ( ++rmcInvalidCount == 5 )
                    setGpsEnabled( false, "NMEA RMC" );
                return;
            }
            rmcInvalidCount = 0;
            setGpsEnabled( true, "NMEA RMC" );
            return;
        }

        if ( fields.length >= 12 && fields[0].endsWith( "GGA" ) ) {
            float correction = 0;
            try {
                // An empty or malformed field leaves correction at 0, which the check below
                // ignores.
                correction = Float.parseFloat( fields[11] );
            }
            catch ( Exception ignored ) {
            }

            if ( correction != 0 && correction != geoidCorrection ) {
                logTimestamped( "geoid correction: " + correction );
                geoidCorrection = correction;
            }
        }
    }

    /**
     * Writes to logcat and to service_log.txt; null text is written as the word null.
     */
    void logLine( String text ) {
        String string = ( text != null ) ? text : "null";
        Log.v( "sTrackService", string );
        writeLine( serviceLogWriter, string );
    }

    void logTimestamped( String string ) {
        String timeStamp;

        Date date = Calendar.getInstance().getTime();
        timeStamp = DateFormatter.format( "HH:mm:ss", date );

        logLine( timeStamp + " " + string );
    }

    /**
     * Builds the custom notification view. In night mode the text turns light grey and gets a
     * leading space. The up arrow in the message is enlarged by 1.3, and the accent is green with
     * a GPS signal and red without. Posting failures are shown as a message and written with their
     * stack trace to the service log.
     */
    void updateNotification( String title, String message ) {
        int nightMask = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        int contentColor = 0xff111111;
        if ( nightMask != Configuration.UI_MODE_NIGHT_NO ) {
            title = " " + title;
            message = " " + message;
            contentColor = 0xffcccccc;
        }

        String packageName = getPackageName();
        // notification layout with info text, status text and icon
        RemoteViews contentView = new RemoteViews( packageName, 2131296323 );
        contentView.setTextColor( 2131165483, contentColor );
        contentView.setTextColor( 2131165482, contentColor );

        // Tapping the notification opens sTracksActivity through an immutable pending intent that
        // updates any existing one.
        Intent notificationIntent = new Intent( this, sTracksActivity.class );
        notificationIntent.setAction( Intent.ACTION_MAIN );
        PendingIntent contentIntent = PendingIntent.getActivity( this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        contentView.setOnClickPendingIntent( 2131165479, contentIntent );

        contentView.setTextViewText( 2131165483, title );

        SpannableString mountainText = new SpannableString( message );
        int pos = message.indexOf( "\u2191" );
        if ( pos != -1 )
            mountainText.setSpan( new RelativeSizeSpan( 1.3f ), pos, pos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        contentView.setTextViewText( 2131165482, mountainText );

        if ( gpsEnabled )
            notificationBuilder.setColor( 0xff00a000 );
        else
            notificationBuilder.setColor( 0xffa00000 );

        notificationBuilder.setStyle( new NotificationCompat.DecoratedCustomViewStyle() );
        notificationBuilder.setCustomContentView( contentView );

        try {
            notificationManager.notify( NOTIFICATION_ID, notificationBuilder.build() );
        }
        catch ( Exception e ) {
            showMessage( e.toString() );

            logLine( "" );
            logTimestamped( "EXCEPTION" );
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter( stringWriter );
            e.printStackTrace( printWriter );
            printWriter.close();

            writeLine( serviceLogWriter, stringWriter.toString() );
            logLine( "" );
        }
    }

    /**
     * Title and text when no track is being recorded. A missing location permission comes first;
     * with no user logged in, the GNSS state is shown; otherwise the server host and the user
     * name.
     */
    void updateNotificationStatus() {
        String title = "sTracks";
        String message;

        if ( !hasLocationPermission )
            message = "LOCATION: NO PERMISSION";
        else if ( userName.equals( "" ) )
            message = ( gpsEnabled ) ? gnssAvailableText : waitingGnssText;
        else {
            title = serverHost;
            message = userName;
        }

        updateNotification( title, message );
    }

    /**
     * Plays the sound configured for one of the sixteen slots; the index must be between 0 and 15.
     */
    void playSoundIndex( int index ) {
        logLine( "" );
        logLine( formatText( "sound(%d) %s", index, soundUris[index] ) );
        playSound( soundUris[index] );
    }

    /**
     * Plays a sound reference: silent or empty plays nothing, tts:main[:follow] speaks, a built-in
     * name plays a bundled asset, default plays the system notification sound, and anything else
     * is parsed as a URI. Nothing plays when acoustic signals are off or the ringer is silent.
     */
    void playSound( String uriString ) {
        if ( !acousticSignalsEnabled )
            return;

        if ( audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ) {
            mainHandler.post( new MessageRunnable( this, "RingerMode: Silent" ) );
            return;
        }
        if ( uriString.equals( "silent" ) || uriString.equals( "" ) )
            return;

        // Example: tts:Warning:Course lost speaks Warning and then Course lost; tts:Hello speaks
        // Hello with an empty follow text.
        if ( uriString.startsWith( "tts:" ) && uriString.length() > 4 ) {
            String string = uriString.substring( 4 );
            int delim = string.indexOf( ":" );
            if ( delim == -1 )
                speak( string, "" );
            else {
                String mainText    = string.substring( 0, delim );
                String followText  = string.substring( delim + 1 );
                speak( mainText, followText );
            }
            return;
        }

        String packageName = getPackageName();
        int volumeMax = audioManager.getStreamMaxVolume( audioStream );
        int volume =  (int)( 0.9f * volumeMax );
        String asset = null;

        // A loop used as a selection: each match sets the asset and breaks, and an unknown name
        // falls through with asset null. The four short signals play at 60% of the maximum volume,
        // the others at 90%.
        while ( true ) {
            if ( uriString.equals( "beep" ) ) {
                volume = (int)( volumeMax * 0.6f );
                asset  = "beep1000.mp3";
                break;
            }

            if ( uriString.equals( "ecg" ) ) {
                volume = (int)( volumeMax * 0.6f );
                asset  = "ecg3500.mp3";
                break;
            }

            if ( uriString.equals( "theetone" ) ) {
                volume = (int)( volumeMax * 0.6f );
                asset  = "theetone.mp3";
                break;
            }

            if ( uriString.equals( "soft_bell" ) ) {
                volume = (int)( volumeMax * 0.6f );
                asset  = "soft_bell.mp3";
                break;
            }

            if ( uriString.equals( "jodel" ) ) {
                asset  = "jodel.mp3";
                break;
            }

            if ( uriString.equals( "hawkcall" ) ) {
                asset  = "hawkcall.mp3";
                break;
            }

            if ( uriString.equals( "cowbell" ) ) {
                asset  = "cowbell.mp3";
                break;
            }

            if ( uriString.equals( "arcturus" ) ) {
                asset  = "arcturus.ogg";
                break;
            }

            break;
        }

        // Small volume ranges get nearly full volume: with a maximum of 15, every sound plays at
        // 14.
        if ( volumeMax < 20 )
            volume = volumeMax - 1;

        logLine( "vol = " + volume + " / " + volumeMax );

        Uri uri;

        // Assets are copied to tmpDir and served through FileProvider, whose authority is the
        // package name, so MediaPlayer gets a content URI.
        if ( asset != null ) {
            File file = new File( tmpDir, asset );
            soundFileLoader.copyAsset( "audio/" + asset, file );
            uri = FileProvider.getUriForFile( this, packageName, file );
        }
        else
        if ( uriString.equals( "default" ) )
            uri = Settings.System.DEFAULT_NOTIFICATION_URI;
        else
            uri = Uri.parse( uriString );

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
        boolean prepared = false;

        try {
            mediaPlayer.setDataSource( this, uri );
            mediaPlayer.prepare();
            prepared = true;
        }
        catch ( Exception e ) {
            logLine( "MediaPlayer: " + e.toString() );
        }

        // A source that cannot be prepared releases the player and leaves both the volume and
        // playingSounds untouched.
        if ( !prepared ) {
            mediaPlayer.release();
            showMessage( "Cannot play: " + uriString );
            return;
        }

        // The volume is raised only now, after preparation succeeded. The completion of the last
        // concurrent sound lowers it back to savedVolume.
        audioManager.setStreamVolume( audioStream, volume, 0 );

        mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion( MediaPlayer mp ) {
                mp.release();
                if ( --playingSounds == 0 )
                    audioManager.setStreamVolume( audioStream, savedVolume, 0 );
            }
        } );

        ++playingSounds;
        mediaPlayer.start();
    }

    /**
     * Loads the settings from the preferences and logs each value. onCreate calls this once,
     * before any client that reads these fields; update_config later changes single values without
     * reading the preferences again.
     */
    void readConfig() {

        logTimestamped( "read config" );
        logLine( "" );

        language = preferences.getString( "language", "English" );
        if ( language.equals( "Deutsch" ) ) {
            gnssAvailableText    =   "GNSS Signal verf\u00fcgbar";
            waitingGnssText      =   "Warten auf GNSS Signal.";
            locationDisabledText =   "Standortabfragen sind\ndeaktiviert - bitte einschalten.";
        }

        // Locked so that the whole settings block reaches the log as one piece.
        synchronized ( this ) {
            String host = preferences.getString( "server_host", null );
            if ( host != null )
                serverHost = host;
            logLine( "server_host = " + serverHost );

            srtm3Url = preferences.getString( "srtm3_url", defaultSrtm3Url );
            logLine( "srtm3_url = " + srtm3Url );

            userName = preferences.getString( "user", "" );
            logLine( "user_name = " + userName );
            trackingName = userName;
            logLine( "tracking_name = " + trackingName );

            liveTracking = preferences.getBoolean( "live_tracking", false );
            logLine( "live_tracking = " + liveTracking );

            useSrtm3Altitude = preferences.getBoolean( "use_srtm3_altitude", true );
            logLine( "use_srtm3_altitude = " + useSrtm3Altitude );

            useBarometerAltitude = preferences.getBoolean( "use_barometer_altitude", true );
            logLine( "use_barometer_altitude = " + useBarometerAltitude );

            lapMode = preferences.getInt( "lap_auto_mode", 0 );
            logLine( "lap_auto_mode = " + lapMode );
            lapTimeMinutes = preferences.getInt( "lap_auto_time", 0 );
            logLine( "lap_auto_time = " + lapTimeMinutes );
            lapDistKm = preferences.getInt( "lap_auto_dist", 0 );
            logLine( "lap_auto_dist = " + lapDistKm );

            srtm3CalibDist = preferences.getFloat( "srtm3_calibration_dist", 1f );
            logLine( "srtm3_calibration_dist = " + srtm3CalibDist );
            accuracyFilter = preferences.getFloat( "accuracy_filter", 50f );
            logLine( formatText( "accuracy_filter = %5.2f", accuracyFilter ) );

            ascentEps = preferences.getFloat( "ascent_eps", 5f );
            logLine( formatText( "ascent_eps = %5.2f", ascentEps ) );
            logLine( formatText( "baro_eps   = %5.2f", ( ascentEps * 0.9f ) ) );
            logLine( formatText( "srtm3_eps  = %5.2f", ( ascentEps * 5f ) ) );
            logLine( formatText( "gps_eps    = %5.2f", ( ascentEps * 11.5f ) ) );

            pointMinDist = preferences.getFloat( "point_mindist", 5f );
            logLine( "point_mindist  = " + pointMinDist );

            breakLimit   = preferences.getLong( "break_limit", 10000L );    // milliseconds
            logLine( "break_limit = " + breakLimit );

            hrateLimit = preferences.getInt( "user_hrate_limit", 170 );
            logLine( "user_hrate_limit  = " + hrateLimit );
            // The alarm re-arms ten beats below the limit: a limit of 170 re-arms at 160.
            hrateLimitLow = hrateLimit - 10;
            hrateAlert = hrateLimit;

            for ( int i = 0; i < 3; i++ ) {
                int ascentLimit;
                int defaultAscent;

                defaultAscent = i * 500 + 1000;    // 1000, 1500, 2000
                ascentLimit = preferences.getInt( "ascent_limit" + i, defaultAscent );
                ascentLimits[i] = ascentLimit;
                logLine( "ascent_limit" + i + "  = " + ascentLimit );
            }

            distanceNotifyInterval = preferences.getInt( "distance_notify_interval", 100 );
            logLine( "distance_notify_interval  = " + distanceNotifyInterval );
            // The notification targets restart at the first interval. With the default of 100, the
            // first distance sound comes at 100 km and the first ascent sound at 100 m.
            nextDistNotify = distanceNotifyInterval;

            ascentNotifyInterval = preferences.getInt( "ascent_notify_interval", 100 );
            logLine( "ascent_notify_interval  = " + ascentNotifyInterval );
            nextAscentNotify = ascentNotifyInterval;

            btHrateAutoConnect = preferences.getBoolean( "bt_hrate_auto_connect", true );
            logLine( "bt_hrate_auto_connect = " + btHrateAutoConnect );

            btPowerAutoConnect = preferences.getBoolean( "bt_power_auto_connect", true );
            logLine( "bt_power_auto_connect = " + btPowerAutoConnect );

            btCadenceAutoConnect = preferences.getBoolean( "bt_cadence_auto_connect", true );
            logLine( "bt_cadence_auto_connect = " + btCadenceAutoConnect );

            btHrateAddress = preferences.getString( "bt_hrate_connect_address", "" );
            logLine( "bt_hrate_connect_address = " + btHrateAddress );

            btPowerAddress = preferences.getString( "bt_power_connect_address", "" );
            logLine( "bt_power_connect_address = " + btPowerAddress );

            btCadenceAddress = preferences.getString( "bt_cadence_connect_address", "" );
            logLine( "bt_cadence_connect_address = " + btCadenceAddress );

            antHrateName = preferences.getString( "ant_hrate_connect_name", "" );
            logLine( "ant_hrate_connect_name  = " + antHrateName );

            antPowerName = preferences.getString( "ant_power_connect_name", "" );
            logLine( "ant_power_connect_name  = " + antPowerName );

            antCadenceName = preferences.getString( "ant_cadence_connect_name", "" );
            logLine( "ant_cadence_connect_name  = " + antCadenceName );

            antTempName = preferences.getString( "ant_temp_connect_name", "" );
            logLine( "ant_temp_connect_name  = " + antTempName );

            acousticSignalsEnabled = preferences.getBoolean( "acoustic_signals_enabled", true );
            logLine( "acoustic_signals  = " + acousticSignalsEnabled );

            // Sixteen slots, each silent unless configured.
            soundUris = new String[16];
            for ( int i = 0; i < soundUris.length; i++ ) {
                soundUris[i] = preferences.getString( "sound_uri" + i, "silent" );
                logLine( "sound_uri" + i + " = " + soundUris[i] );
            }
        }
    }

    /**
     * Doubles both per-point arrays and copies the old contents. Callers grow the arrays before
     * storing at an index past the end.
     */
    void growBuffers() {
        int n_points = altitudeValues.length;
        logLine( "" );
        logLine( "resize vector: sz = " + n_points * 2 );
        float[] tmpAlt = altitudeValues;
        altitudeValues = new float[ n_points * 2 ];
        for ( int i = 0; i < n_points; ++i )
            altitudeValues[ i ] = tmpAlt[ i ];

        float[] tmpDst = distanceValues;
        distanceValues = new float[ n_points * 2 ];
        for ( int i = 0; i < n_points; ++i )
            distanceValues[ i ] = tmpDst[ i ];
    }

    /**
     * Returns null because the service is only started with commands and never bound.
     */
    @Override
    public IBinder onBind( Intent intent ) {
        logTimestamped( "onBind" );
        return null;
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        logTimestamped( "onConfigurationChanged" );
        super.onConfigurationChanged( newConfig );
    }

    /**
     * Sets up the service in this order: files and logs, configuration, waypoints, audio, SRTM3,
     * wake lock, foreground notification, barometer, Bluetooth, location, battery and network
     * receivers, track reload after a restart, the tick, ANT+ and Bluetooth reconnection.
     * readConfig must run before the clients that read its fields.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getBaseContext();

        soundFileLoader = new SoundFileLoader( context );
        hasLocationPermission = ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED;

        version = AppInfo.versionCode( this ) * 0.001f;

        appDir = getFilesDir();
        gpsDir = new File( appDir, "gps" );
        logDir = new File( appDir, "log" );
        tmpDir = new File( appDir, "tmp" );
        srtm3Dir = new File( appDir, "srtm3" );
        waypointDir = new File( appDir, "WayPoints" );

        serviceLogFile = new File( logDir, "service_log.txt" );
        btLogFile = new File( logDir, "bluetooth_log.txt" );
        currentTrackFile = new File( gpsDir, "current_track.gps" );
        currentCalFile = new File( gpsDir, "current_track.cal" );
        currentCourseFile = new File( appDir, "current_course.trk" );

        // Checked before any writer opens, so the reload below knows whether a recording was
        // interrupted.
        boolean trackingStarted = currentTrackFile.exists();

        trackWriter = null;
        serviceLogWriter = null;
        bluetoothLogWriter = null;

        // FileWriter without append empties both logs on every service start.
        try {
            serviceLogWriter = new FileWriter( serviceLogFile );
            bluetoothLogWriter = new FileWriter( btLogFile );
        }
        catch ( IOException e ) { showMessage( e.toString() ); }

        logLine( "" );
        logLine( formatText( "sTracks-%.3f DataService ", version ) );

        String time = DateFormatter.format( "yyyy-MM-dd HH:mm:ss", Calendar.getInstance().getTime() );
        String serviceTime = ( trackingStarted ) ? time + "  restart" : time + "  start";

        logLine( "--------------------------------" );
        logLine( "" );
        logLine( serviceTime );
        logLine( "" );

        // The preferences must exist before readConfig reads them.
        preferences = getSharedPreferences( "sTracksPrefsFile", MODE_PRIVATE );
        readConfig();

        // Waypoint files are read on a background task so onCreate does not wait for file parsing.
        // waypoints is replaced in one assignment once all files are read, and the waypoint named
        // Home sets homeLocation.
        new RepeatingTask() {
            @Override
            public void execute() {
                long chrono;

                chrono = System.currentTimeMillis();

                int numberOfWaypoints = 0;
                File[] files = waypointDir.listFiles( new WaypointFileFilter( DataService.this ) );
                if ( files != null )
                    numberOfWaypoints = files.length;

                if ( numberOfWaypoints > 0 ) {
                    Waypoint[] list = new Waypoint[ numberOfWaypoints ];

                    for ( int i = 0; i < numberOfWaypoints; i++ ) {
                        Waypoint waypoint = new Waypoint();
                        waypoint.read( files[i] );
                        list[i] = waypoint;

                        if ( waypoint.getName().equals( "Home" ) ) {
                            homeLocation = waypoint.getLocation();
                        }
                    }
                    waypoints = list;
                }

                synchronized ( DataService.this ) {
                    logLine( "" );
                    logTimestamped( "read_waypoints" );
                    logLine( formatText( "%d  Waypoints   %d msec", numberOfWaypoints, System.currentTimeMillis() - chrono ) );
                }
            }
        }.start();

        audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
        audioStream = AudioManager.STREAM_MUSIC;
        savedVolume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );

        logTimestamped( "SRTM3 Matrix" );
        logLine( "url = " + srtm3Url );

        // This subclass routes the matrix's log lines into the service log.
        srtm3Matrix = new Srtm3Matrix( srtm3Dir, null, srtm3Url ) {
            @Override
            public void log( String text ) {
                synchronized ( this ) {
                    logLine( text );
                }
            }
        };

        altitudeHistory = new AltitudeHistory();

        trackName = "";
        trackNameShort = "";
        currentLocation = null;

        AppInfo.setColors( getBaseContext(), 2131099763, 0xffa00000 );
        AppInfo.setColors( getBaseContext(), 2131099762, 0xff00a000 );

        // The partial wake lock keeps the CPU on for the tick, the sensors and the file writes
        // while the screen is off.
        PowerManager powerManager = (PowerManager) getSystemService( Context.POWER_SERVICE );
        wakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "MyPowerManagerTag1" );
        wakeLock.acquire();

        logLine( "" );
        logTimestamped( "start notification" );
        {
            notificationManager = NotificationManagerCompat.from( this );
            // Channels exist only from Android O on. The status channel has low importance and no
            // sound; the popup channel has high importance.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                NotificationChannel channel;
                channel = new NotificationChannel( CHANNEL_ID, "sTracks Data Service", NotificationManager.IMPORTANCE_LOW );
                channel.setSound( null, null );
                channel.setLockscreenVisibility( Notification.VISIBILITY_PUBLIC );
                notificationManager.createNotificationChannel( channel );
                channel = new NotificationChannel( POPUP_CHANNEL_ID, "sTracks Popup Data Service", NotificationManager.IMPORTANCE_HIGH );
                notificationManager.createNotificationChannel( channel );
            }

            notificationBuilder = new NotificationCompat.Builder( this, CHANNEL_ID );
            notificationBuilder.setContentTitle( "sTracks" );
            notificationBuilder.setVisibility( NotificationCompat.VISIBILITY_PUBLIC );
            notificationBuilder.setSmallIcon( 2131099660 );    // notification icon
            notificationBuilder.setOngoing( true );
            updateNotificationStatus();

            // Starts as a foreground service with the status notification. From Android Q on, the
            // foreground service type is taken from the manifest.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
                startForeground( NOTIFICATION_ID, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST );
            else
                startForeground( NOTIFICATION_ID, notificationBuilder.build() );
        }

        // The barometer listener is registered only when a pressure sensor exists. Otherwise
        // pressure stays 0 and the barometric paths are skipped.
        logTimestamped( "barometer listener" );
        SensorManager sensorManager = (SensorManager) getSystemService( Context.SENSOR_SERVICE );
        barometerSensor = sensorManager.getDefaultSensor( Sensor.TYPE_PRESSURE );
        if ( barometerSensor != null )
            sensorManager.registerListener( new BarometerListener(), barometerSensor, SensorManager.SENSOR_DELAY_NORMAL );

        // Scanner client that reads nothing and writes device events to bluetooth_log.txt.
        btScanner = new BluetoothLeConnection( this, "any" ) {
            @Override
            public void log( String msg ) {
                writeLine( bluetoothLogWriter, msg );
            }

            @Override
            public void logSection( String msg ) {
                writeLine( bluetoothLogWriter, msg );
            }

            @Override
            public void onConnectionStateChanged( String name, String address, String state, int reconnectCount ) {
                writeLine( bluetoothLogWriter, "" );
                writeLine( bluetoothLogWriter, "update_device" );
                writeLine( bluetoothLogWriter, "name = " + name );
                writeLine( bluetoothLogWriter, "addr = " + address );
                writeLine( bluetoothLogWriter, "stat = " + state );

                // "connected" comes before the services are listed, so the scan ends at the next
                // state: it disconnects and the log path is broadcast so it can be shown.
                if ( state.equals( "connected" ) )
                    return;
                btScanner.disconnect();
                broadcastDeviceMessage( "bt_log", btLogFile.getPath(), "", "" );
            }

            @Override
            public void onError( String msg ) {
            }
        };

        // With reading disabled and no search target, the scanner only lists services.
        btScanner.setReadEnabled( false );
        btScanner.setSearchTarget( "" );
        btScanner.registerReceiver();

        // Heart-rate client. A null event sets the rate to 0, and bat events show the battery
        // level. hrt events carry the rate and, in field 2, an RR interval that feeds the HRV
        // filter when nonzero.
        btHrateClient = new BluetoothLeConnection( this, "hrt" ) {
            @Override
            public void onError( String msg ) {
                showMessage( "ERROR: " + msg );
            }

            @Override
            public void log( String msg ) {
                logLine( msg );
            }

            @Override
            public void logSection( String msg ) {
                logTimestamped( msg );
            }

            @Override
            public void onDataReceived( String[] event ) {
                if ( event == null ) {
                    setHeartRate( 0 );
                    return;
                }
                String type = event[0];

                if ( type.equals( "bat" ) ) {
                    int battery = Integer.parseInt( event[1] );
                    showMessage( formatText( "Battery %d %%", battery ) );
                    return;
                }

                if ( !type.equals( "hrt" ) )
                    return;

                int hrate = Integer.parseInt( event[1] );
                setHeartRate( hrate );

                int rr = 0;
                try {
                    rr = Integer.parseInt( event[2] );
                }
                catch ( Exception ignored ) { }
                if ( rr != 0 )
                    updateHrv( rr );
            }

            // Broadcasts each state to the activity and remembers the connected device for
            // resumeTrack. On available it shows the device with its reconnect count, and the
            // connect sound plays only on the first available event after a connect request.
            @Override
            public void onConnectionStateChanged( String name, String address, String state, int reconnectCount ) {
                broadcastDeviceMessage( "bt_hrate", name, state, address );
                if ( state.equals( "connected" ) ) {
                    btHrateDeviceName = name;
                    btHrateDeviceAddress = address;
                }
                if ( state.equals( "disconnected" ) ) {
                    mainHandler.post( new MessageRunnable( DataService.this, "HR disconnected" ) );
                    btHrateDeviceName = "";
                    btHrateDeviceAddress = "";
                }
                if ( state.equals( "unavailable" ) )
                    mainHandler.post( new MessageRunnable( DataService.this, "HR unavailable" ) );
                if ( state.equals( "available" ) ) {
                    if ( reconnectCount <= 0 )
                        showMessage( "HR " + name );
                    else
                        showMessage( "HR " + name + "  (" + reconnectCount + ")" );
                    if ( hrateConnects++ == 0 )
                        playSoundIndex( 0 );
                }
            }
        };

        btHrateClient.setReadEnabled( btHrateAutoConnect );
        btHrateClient.setSearchTarget( "Heart Rate Measurement" );
        btHrateClient.registerReceiver();

        // Power client. pwr events carry watts in field 1 and the crank revolution count and event
        // time in fields 4 and 5, from which cadence is derived.
        btPowerClient = new BluetoothLeConnection( this, "pwr" ) {
            @Override
            public void onError( String msg ) {
                showMessage( "ERROR: " + msg );
            }

            @Override
            public void log( String msg ) {
                logLine( msg );
            }

            @Override
            public void logSection( String msg ) {
                logTimestamped( msg );
            }

            @Override
            public void onDataReceived( String[] event ) {
                if ( event == null ) {
                    pushPower( 0f );
                    return;
                }
                String type = event[0];

                if ( type.equals( "bat" ) ) {
                    int battery = Integer.parseInt( event[1] );
                    showMessage( formatText( "Battery %d %%", battery ) );
                    return;
                }

                if ( !type.equals( "pwr" ) )
                    return;

                pushPower( Integer.parseInt( event[1] ) );

                Integer.parseInt( event[2] );
                Integer.parseInt( event[3] );

                int eventCount = Integer.parseInt( event[4] );
                int eventTime  = Integer.parseInt( event[5] );

                // No new revolutions means the crank stands still, so cadence is 0 and the stored
                // count and time are kept.
                int revolutions = eventCount - lastEventCount;

                if ( revolutions == 0 ) {
                    cadence = 0;
                    return;
                }

                int delta = eventTime - lastEventTime;
                if ( delta < 0 )
                    delta += 64000;    // wrap-around of the 1/1024 s counter: 65536/1.024 ms

                lastEventCount = eventCount;
                lastEventTime  = eventTime;

                // Revolutions per minute, with the time difference taken as milliseconds: 2
                // revolutions over 1500 give 2 * 60 / 1.5 = 80.
                if ( delta > 0 )
                    cadence = revolutions * 60 / ( delta * 0.001f );
            }

            // Same handling as the heart-rate client, with the power labels and sound slot 1.
            @Override
            public void onConnectionStateChanged( String name, String address, String state, int reconnectCount ) {
                broadcastDeviceMessage( "bt_power", name, state, address );
                if ( state.equals( "connected" ) ) {
                    btPowerDeviceName = name;
                    btPowerDeviceAddress = address;
                }
                if ( state.equals( "disconnected" ) ) {
                    mainHandler.post( new MessageRunnable( DataService.this, "PWR disconnected" ) );
                    btPowerDeviceName = "";
                    btPowerDeviceAddress = "";
                }
                if ( state.equals( "unavailable" ) )
                    mainHandler.post( new MessageRunnable( DataService.this, "PWR unavailable" ) );
                if ( state.equals( "available" ) ) {
                    if ( reconnectCount <= 0 )
                        showMessage( "PWR " + name );
                    else
                        showMessage( "PWR " + name + "  (" + reconnectCount + ")" );
                    if ( powerConnects++ == 0 )
                        playSoundIndex( 1 );
                }
            }
        };

        btPowerClient.setReadEnabled( btPowerAutoConnect );
        btPowerClient.setSearchTarget( "Cycling Power Measurement" );
        btPowerClient.registerReceiver();

        // Cadence client. cad events carry the crank count and time in fields 3 and 4; setCadence
        // also refreshes cadLastSeen.
        btCadenceClient = new BluetoothLeConnection( this, "cad" ) {
            // The sensor's own crank count and time, apart from those of a power meter with crank
            // data.
            int lastEventCount = 0;
            int lastEventTime = 0;

            @Override
            public void onError( String msg ) {
                showMessage( "ERROR: " + msg );
            }

            @Override
            public void log( String msg ) {
                logLine( msg );
            }

            @Override
            public void logSection( String msg ) {
                logTimestamped( msg );
            }

            @Override
            public void onDataReceived( String[] event ) {
                if ( event == null ) {
                    setCadence( 0f );
                    return;
                }
                if ( !event[0].equals( "cad" ) )
                    return;

                int eventCount = Integer.parseInt( event[3] );
                int eventTime  = Integer.parseInt( event[4] );

                int revolutions = eventCount - lastEventCount;

                if ( revolutions == 0 ) {
                    setCadence( 0f );
                    return;
                }

                int delta = eventTime - lastEventTime;
                if ( delta < 0 )
                    delta += 64000;    // wrap-around of the 1/1024 s counter: 65536/1.024 ms

                lastEventCount = eventCount;
                lastEventTime  = eventTime;

                // Example: 1 revolution over 750 gives 80 rpm.
                if ( delta > 0 )
                    setCadence( revolutions * 60 / ( delta * 0.001f ) );
            }

            // Same handling as the other clients; the first available event plays sound slot 1, as
            // for power.
            @Override
            public void onConnectionStateChanged( String name, String address, String state, int reconnectCount ) {
                broadcastDeviceMessage( "bt_cadence", name, state, address );
                if ( state.equals( "connected" ) ) {
                    btCadenceDeviceName = name;
                    btCadenceDeviceAddress = address;
                }
                if ( state.equals( "disconnected" ) ) {
                    mainHandler.post( new MessageRunnable( DataService.this, "CAD disconnected" ) );
                    btCadenceDeviceName = "";
                    btCadenceDeviceAddress = "";
                }
                if ( state.equals( "unavailable" ) )
                    mainHandler.post( new MessageRunnable( DataService.this, "CAD unavailable" ) );
                if ( state.equals( "available" ) ) {
                    if ( reconnectCount <= 0 )
                        showMessage( "CAD " + name );
                    else
                        showMessage( "CAD " + name + "  (" + reconnectCount + ")" );
                    if ( cadenceConnects++ == 0 )
                        playSoundIndex( 1 );
                }
            }
        };

        btCadenceClient.setReadEnabled( btCadenceAutoConnect );
        btCadenceClient.setSearchTarget( "CSC Measurement" );
        btCadenceClient.registerReceiver();

        // GPS

        logLine( "" );
        logTimestamped( "Location Manager" );

        locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

        // The GPS test provider is removed at start unless a service of class GpsService is
        // running. The list of running services is searched for that class name.
        boolean serviceRunning = false;
        {
            ActivityManager manager;
            String myService;

            manager = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );
            myService = GpsService.class.getName();

            for ( ActivityManager.RunningServiceInfo info : manager.getRunningServices( 1000 ) )
                if ( myService.equals( info.service.getClassName() ) ) {
                    serviceRunning = true;
                    break;
                }
        }
        if ( !serviceRunning )
            try {
                locationManager.removeTestProvider( LocationManager.GPS_PROVIDER );
            }
            catch ( Exception ignored ) { }

        // With the GPS provider off, the user is told, and the location settings open after 2
        // seconds. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service.
        boolean providerEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
        logTimestamped( "PROVIDER: enabled=" + providerEnabled );

        if ( !providerEnabled ) {
            showMessage( locationDisabledText );

            final Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

            mainHandler.postDelayed( new Runnable() {
                @Override
                public void run() { startActivity( intent ); }
            }, 2000 );
        }

        boolean status;

        logTimestamped( "Add NMEA Listener" );

        // From Android N on, OnNmeaMessageListener is used; older versions reach the GpsStatus
        // listener method by reflection. Both feed parseNmea.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            nmeaListener = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage( String nmea, long timestamp ) {
                    parseNmea( nmea );
                }
            };

            status = locationManager.addNmeaListener( nmeaListener );
        }
        else {
            legacyNmeaListener = new GpsStatus.NmeaListener() {
                @Override
                public void onNmeaReceived( long timestamp, String nmea ) {
                    parseNmea( nmea );
                }
            };

            status = false;
            try {
                // removed from the SDK, only reachable by reflection
                status = (Boolean) LocationManager.class.getMethod( "addNmeaListener", GpsStatus.NmeaListener.class )
                        .invoke( locationManager, legacyNmeaListener );
            }
            catch ( Exception ignored ) {
            }
        }

        if ( !status )
            logLine( "Adding NMEA-Listener failed" );

        // Starts as no signal; the first fix or valid RMC sentence turns it on.
        gpsEnabled = false;

        logTimestamped( "Location Listener" );

        locationListener = new GpsListener();

        // Exceptions here, such as a missing location permission, are logged, and the service
        // keeps running without updates.
        try {
            locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, locationIntervalMs, 0, locationListener );
        }
        catch ( Exception e ) {
            logLine( "requestLocationUpdates: " + e.toString() );
        }

        logLine( "" );
        logLine( "Last Known Locations" );

        Date date;
        Location gpsLoc, lastLoc;

        // The last GPS location gets the same geoid correction as live fixes. The network location
        // is used instead when its fix time is newer, and a missing location counts as time 0.
        gpsLoc = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
        if ( gpsLoc != null ) {
            gpsLoc.setAltitude( gpsLoc.getAltitude() - geoidCorrection );
            date = new Date( gpsLoc.getTime() );
            logLine( "GPS " + DateFormatter.format( "yyyy-MM-dd HH:mm:ss", date ) );
            logLine( formatText( "%.6f / %.6f / %3.0f acc: %.0f",
                    gpsLoc.getLatitude(),
                    gpsLoc.getLongitude(),
                    gpsLoc.getAltitude(),
                    gpsLoc.getAccuracy() ) );
            logLine( "" );
        }
        lastLoc = gpsLoc;

        {
            Location netLoc;
            long gTime, nTime;

            netLoc = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
            if ( netLoc != null ) {
                date = new Date( netLoc.getTime() );
                logLine( "NET " + DateFormatter.format( "yyyy-MM-dd HH:mm:ss", date ) );
                logLine( formatText( "%.6f / %.6f / %3.0f acc: %.0f",
                        netLoc.getLatitude(),
                        netLoc.getLongitude(),
                        netLoc.getAltitude(),
                        netLoc.getAccuracy() ) );
                logLine( "" );
            }
            gTime = ( gpsLoc == null ) ? 0 : gpsLoc.getTime();
            nTime = ( netLoc == null ) ? 0 : netLoc.getTime();
            if ( nTime > gTime )
                lastLoc = netLoc;
        }

        // The chosen location seeds currentLocation, so the first ticks already have a position;
        // later code recognises it by reference.
        lastKnownLoc = lastLoc;
        currentLocation = lastLoc;

        // Queries SRTM3 at the starting location before the tick does.
        if ( useSrtm3Altitude && lastLoc != null )
            srtm3Matrix.altitudeAt( lastLoc );

        // Example: a level of 45 and a scale of 100 give 0.45.
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
                float level = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
                float scale = intent.getIntExtra( BatteryManager.EXTRA_SCALE, -1 );
                if ( level >= 0 && scale > 0 )
                    batteryLevel = level / scale;
                else batteryLevel = -1;
            }
        };

        registerReceiver( batteryReceiver, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );

        // Detects Wi-Fi and mobile transport through NetworkCapabilities from Android Q on and
        // through NetworkInfo before that. Each flag is broadcast only when it changes, and
        // networkAvailable is true when either one is up.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
                boolean wifi, mobile;
                wifi = mobile = false;
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                    Network nw = connectivityManager.getActiveNetwork();
                    if ( nw != null ) {
                        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities( nw );
                        if ( nc != null ) {
                            wifi = nc.hasTransport( NetworkCapabilities.TRANSPORT_WIFI );
                            mobile = nc.hasTransport( NetworkCapabilities.TRANSPORT_CELLULAR );
                        }
                    }
                }
                else {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if ( networkInfo != null ) {
                        if ( networkInfo.getType() == ConnectivityManager.TYPE_WIFI )
                            wifi = true;
                        if ( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE )
                            mobile = true;
                    }
                }

                if ( wifi != wifiAvailable ) {
                    String state;
                    state = ( wifi ) ? "available" : "unavailable";
                    wifiAvailable = wifi;
                    broadcastDeviceMessage( "network", "", state, "wifi" );
                }
                if ( mobile != mobileAvailable ) {
                    String state;
                    state = ( mobile ) ? "available" : "unavailable";
                    mobileAvailable = mobile;
                    broadcastDeviceMessage( "network", "", state, "mobile" );
                }

                networkAvailable = ( wifiAvailable || mobileAvailable );
            }
        };

        registerReceiver( networkReceiver, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );

        // reload the recorded track points after a service restart

        if ( trackingStarted ) {
            // Rebuilds distance, ascent, break and notification state by replaying the track file,
            // then reopens it for appending through resumeTrack. The totals restart from zero and
            // the three ascent references are cleared.
            logTimestamped( "Service Restart" );
            logTimestamped( "reload_gps: " + currentTrackFile.getPath() );

            trackName = "";
            trackNameShort = "";

            pointCount = 0;
            totalDistance = 0;
            gpsCount = 0;

            breakCurrent = 0;
            breakAccum   = 0;

            String line = null;
            lastTrackLoc = null;

            for ( int k = 0; k < 3; k++ ) {
                ascentRef[k] = -9999;
                ascentRefDist[k] = 0;
                ascent[k] = 0;
                descent[k] = 0;
            }

            BufferedReader bufferedReader = null;
            String firstLine;
            Date beginDate;

            try {
                bufferedReader = new BufferedReader( new FileReader( currentTrackFile ) );
                firstLine = bufferedReader.readLine();
            }
            catch ( IOException e ) {
                logLine( "reload_gps: " + e.toString() );
                firstLine = null;
            }

            // The first line is the track name. A 16-character name is parsed as yyyy-MM-dd-HH-mm
            // and any other as yyyy-MM-dd-HH-mm-ss, and the parsed time becomes the start time.
            // When parsing fails, trackStartTime keeps its earlier value.
            if ( firstLine != null ) {
                trackName = firstLine;
                trackNameShort = firstLine;
                logLine( "name = " + trackName );

                if ( trackNameShort.length() > 16 )
                    trackNameShort = trackNameShort.substring( 0, 16 );

                SimpleDateFormat simpleDateFormat;

                if ( trackName.length() == 16 )
                    simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd-HH-mm" );
                else
                    simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd-HH-mm-ss" );

                try {
                    beginDate = simpleDateFormat.parse( trackName );
                }
                catch ( Exception e ) {
                    logLine( "reload_gps: " + e.toString() );
                    beginDate = null;
                }

                if ( beginDate != null )
                    trackStartTime = beginDate.getTime();

                logLine( "track_begin_time = " + simpleDateFormat.format( trackStartTime ) );

                currentTime = trackStartTime;
                lapTimeBase = trackStartTime;

                logLine( "read gps file: " + currentTrackFile.getName() );

                while ( true ) {
                    line = null;
                    try {
                        line = bufferedReader.readLine();
                    }
                    catch ( IOException e ) {
                        logLine( "reload_gps: " + e.toString() );
                    }
                    // At the end of the file, the lap, distance and ascent counters are moved past
                    // the replayed values, so milestones already reached do not fire again.
                    if ( line == null ) {
                        // Example: with lapTimeMinutes 60 and 150 minutes elapsed, lapTimeBase
                        // advances twice and two laps are counted.
                        if ( lapMode == 1 ) {
                            long intervalMilli = lapTimeMinutes * 60000;
                            while ( currentTime > ( lapTimeBase + intervalMilli ) ) {
                                lapTimeBase += intervalMilli;
                                ++lapCount;
                            }
                        }

                        if ( lapMode == 2 ) {
                            int intervalMeter = lapDistKm * 1000;
                            while ( totalDistance > ( lapDistanceBase + intervalMeter ) ) {
                                lapDistanceBase += intervalMeter;
                                ++lapCount;
                            }
                        }

                        // The active ascent uses the barometer when the last replayed line had a
                        // pressure, otherwise SRTM3 if enabled, otherwise GPS.
                        double a = ascent[0];
                        if ( useSrtm3Altitude )
                            a = ascent[1];
                        if ( pressure > 0 )
                            a = ascent[2];

                        // Example: an interval of 10 and 23.5 km replayed give nextDistNotify 30.
                        nextDistNotify = 0;
                        while ( totalDistance >= nextDistNotify * 1000 )
                            nextDistNotify += distanceNotifyInterval;

                        nextAscentNotify = 0;
                        while ( a >= nextAscentNotify )
                            nextAscentNotify += ascentNotifyInterval;

                        ascentLimitIndex = 0;
                        while ( a >= ascentLimits[ascentLimitIndex] ) ascentLimitIndex += 1;

                        long totalTime = currentTime - trackStartTime;
                        logLine( "gps_count  = " + gpsCount );
                        logLine( "num_points = " + pointCount );
                        logLine( "track_begin_time: " + simpleDateFormat.format( trackStartTime ) );
                        logLine( "current_time: " + simpleDateFormat.format( currentTime ) );
                        logLine( "total_time = " + formatDuration( totalTime ) );
                        logLine( formatText( "total_dist = %.2f km", totalDistance / 1000 ) );
                        logLine( formatText( "ascent[0] = %.2f m", ascent[0] ) );
                        logLine( formatText( "ascent[1] = %.2f m", ascent[1] ) );
                        logLine( formatText( "ascent[2] = %.2f m", ascent[2] ) );
                        logLine( "end of reload_gps" );
                        break;
                    }

                    // gps:disabled, written on begin when GPS was off, puts the service back into
                    // indoor mode without location updates.
                    if ( line.equals( "gps:enabled" ) ) {
                        // nothing to do
                    }
                    else if ( line.equals( "gps:disabled" ) ) {
                        gpsActive = false;
                        locationManager.removeUpdates( locationListener );
                        setGpsEnabled( false, "gps:disable" );
                        indoor = true;
                        currentLocation = null;
                    }
                    else if ( line.length() != 0 && line.charAt( 0 ) != '#' ) {
                        int start, end;
                        double lon = 0, lat = 0,
                               alt = 0, srtm3Alt = 0, baroAlt = 0;
                        long t = 0;
                        float acc = 0f;
                        float speed = 0f;
                        float linePressure = 0f;

                        // line: t lon lat alt acc gps_alt srtm3_alt baro_alt spd prs hrt pwr cad tmp
                        try {
                            // Each field ends at the next space, in the order of the header
                            // comment above, and the last field runs to the end of the line. Parse
                            // errors are logged, and the values read so far are kept.
                            start = 0;

                            end = line.indexOf( " ", start );
                            if ( end == -1 ) break;
                            t = Long.parseLong( line.substring( start, end ) );
                            start = end + 1;

                            end = line.indexOf( " ", start );
                            if ( end == -1 ) break;
                            lon = Double.parseDouble( line.substring( start, end ) );
                            start = end + 1;

                            end = line.indexOf( " ", start );
                            if ( end == -1 ) break;
                            lat = Double.parseDouble( line.substring( start, end ) );
                            start = end + 1;

                            end = line.indexOf( " ", start );
                            if ( end == -1 ) break;
                            alt = Double.parseDouble( line.substring( start, end ) );
                            start = end + 1;

                            end = line.indexOf( " ", start );
                            if ( end == -1 ) break;
                            acc = Float.parseFloat( line.substring( start, end ) );
                            start = end + 1;

                            end = line.indexOf( " ", start );
                            if ( end == -1 ) break;
                            Double.parseDouble( line.substring( start, end ) );
                            start = end + 1;

                            end = line.indexOf( " ", start );
                            if ( end == -1 ) break;
                            srtm3Alt = Double.parseDouble( line.substring( start, end ) );
                            start = end + 1;

                            end = line.indexOf( " ", start );
                            if ( end == -1 ) break;
                            baroAlt = Double.parseDouble( line.substring( start, end ) );
                            start = end + 1;

                            end = line.indexOf( " ", start );
                            if ( end == -1 ) break;
                            speed = Float.parseFloat( line.substring( start, end ) );
                            start = end + 1;

                            end = line.indexOf( " ", start );
                            if ( end == -1 ) break;
                            linePressure = Float.parseFloat( line.substring( start, end ) );
                            start = end + 1;

                            end = line.indexOf( " ", start );
                            if ( end == -1 ) break;
                            Integer.parseInt( line.substring( start, end ) );
                            start = end + 1;

                            end = line.indexOf( " ", start );
                            if ( end == -1 ) break;
                            Integer.parseInt( line.substring( start, end ) );
                            start = end + 1;

                            end = line.indexOf( " ", start );
                            if ( end == -1 ) break;
                            Float.parseFloat( line.substring( start, end ) );
                            start = end + 1;

                            Float.parseFloat( line.substring( start ) );
                        }
                        catch ( Exception e ) {
                            logLine( "reload_gps: " + e.toString() );
                        }

                        ++gpsCount;

                        if ( !( acc < 0 ) ) {    // negative accuracy marks a pause
                            ++pointCount;

                            Location loc;

                            loc = new Location( "gps" );
                            loc.setTime( t );
                            loc.setLongitude( lon );
                            loc.setLatitude( lat );
                            loc.setAltitude( alt );
                            loc.setAccuracy( acc );
                            loc.setSpeed( speed );

                            currentTime = t;

                            pressure = linePressure;

                            // Replays the tick's movement rule. A point closer than max(accuracy,
                            // pointMinDist) to the last moving point only extends the break. A
                            // point farther away adds distance and ascent and closes any break
                            // that had reached breakLimit.
                            if ( lastTrackLoc == null )
                                lastTrackLoc = loc;
                            else {
                                long dt = t - lastTrackLoc.getTime();
                                double delta = loc.distanceTo( lastTrackLoc );
                                double distAcc = ( acc < pointMinDist ) ? pointMinDist : acc;

                                if ( delta < distAcc ) {
                                    breakCurrent = dt;
                                }
                                else {
                                    totalDistance += delta;

                                    accumulateAscent( 0, alt, totalDistance, acc );
                                    accumulateAscent( 1, srtm3Alt, totalDistance, acc );
                                    if ( barometerSensor != null )
                                        accumulateAscent( 2, baroAlt, totalDistance, acc );

                                    if ( breakCurrent >= breakLimit )    // end of break
                                        breakAccum += dt;

                                    breakCurrent = 0;
                                    lastTrackLoc  = loc;
                                }
                            }

                            // pointCount was already incremented, so the store index is pointCount
                            // - 1. Growing the arrays when the count exceeds their length keeps
                            // that index inside them.
                            if ( pointCount > altitudeValues.length )
                                growBuffers();

                            altitudeValues[ pointCount - 1 ] = (float) baroAlt;
                            distanceValues[ pointCount - 1 ] = (float) totalDistance;
                        }
                    }
                }
            }

            try {
                if ( bufferedReader != null )
                    bufferedReader.close();
            }
            catch ( IOException e ) {
                logLine( "reload_gps: " + e.toString() );
            }

            // Reopens the files in append mode and tells the server about the restart.
            resumeTrack();
            sendTrackingCommand( "service_restart " + new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( Calendar.getInstance().getTime() ) );
        }

        // Ticks every 1000 ms for up to 100000000 ms, about 27.8 hours.
        timer = new CountDownTimer( 100000000, 1000 ) {
            @Override
            public void onTick( long millisUntilFinished ) {
                // Reads the shared fix once into a local variable, so the whole tick uses one
                // location even if the listener replaces it meanwhile.
                Location loc = currentLocation;
                long time = now();
                currentTime = time;

                Intent updateIntent = new Intent( "STRACKS_UPDATE_TRACKPOINT" );
                updateIntent.putExtra( "time", time );

                // SRTM3 downloads follow network availability. While SRTM3 is enabled and its
                // altitude is still unknown, for at most ten ticks, the tick treats the location
                // as missing, so the first ticks record pauses instead of points without an SRTM3
                // altitude. The wait ends when an altitude arrives or ten ticks have passed.
                srtm3Matrix.setEnabled( networkAvailable );
                if ( useSrtm3Altitude && loc != null && ++srtmRetries <= 10 ) {
                    if ( srtm3Matrix.altitudeAt( loc ) == -9999 ) {
                        if ( srtmRetries == 10 ) {
                            logLine( "" );
                            logTimestamped( formatText( "SRTM3: timeout (%d)", srtmRetries ) );
                        }
                        loc = null;
                    }
                    else {
                        logLine( "" );
                        logTimestamped( formatText( "SRTM3: ok (%d)", srtmRetries ) );
                        srtmRetries = 10;
                    }
                }

                // LOCATION

                double locAlt, gpsAlt, srtm3Alt, locLon, locLat;
                float locAcc, locSpeed;

                if ( loc != null ) {
                    locLon = loc.getLongitude();
                    locLat = loc.getLatitude();
                    locAlt = loc.getAltitude();
                    locSpeed = loc.getSpeed();
                    locAcc = loc.getAccuracy();

                    // find the nearest waypoint
                    if ( loc != lastKnownLoc && waypointLocation == null && waypointSearches < 10 && locAcc < waypointRadius ) {
                        // Searches only with a live fix more accurate than waypointRadius, until a
                        // waypoint has been found, and at most ten times. A linear scan picks the
                        // nearest waypoint, which is kept only if it lies within waypointRadius.
                        ++waypointSearches;

                        if ( waypoints != null ) {
                            long chrono = System.currentTimeMillis();
                            Waypoint nearestPoint = null;
                            double minDist = Double.MAX_VALUE;

                            for ( int i = 0; i < waypoints.length; i++ ) {
                                Waypoint current = waypoints[i];
                                double d = loc.distanceTo( current.getLocation() );
                                if ( d < minDist ) {
                                    minDist = d;
                                    nearestPoint = current;
                                }
                            }

                            if ( minDist <= waypointRadius ) {
                                waypointLocation = nearestPoint.getLocation();
                                waypointName = nearestPoint.getName();
                            }
                            else {
                                waypointLocation = null;
                                waypointName = "null";
                            }

                            synchronized ( DataService.this ) {
                                logLine( "" );
                                logTimestamped( "find_waypoint " + waypointSearches );
                                logLine( formatText( "%s  %.2f m  %d msec", waypointName, minDist, System.currentTimeMillis() - chrono ) );
                            }
                        }
                    }

                    // Distances in metres to home and to the found waypoint, or -9999 when
                    // unknown.
                    double home = ( homeLocation != null ) ? homeLocation.distanceTo( loc ) : -9999;
                    double waypoint = ( waypointLocation != null ) ? waypointLocation.distanceTo( loc ) : -9999;

                    // Example: a heading of 90 and a bearing of 130 give a change of 40, which
                    // exceeds 15, so the heading moves to 110. The change is first folded into the
                    // range -180 to 180, so a turn from 350 to 10 counts as +20.
                    if ( lastTrackLoc != null && loc != lastTrackLoc ) {
                        float headingChange = lastTrackLoc.bearingTo( loc ) - heading;
                        if ( headingChange > 180 )
                            headingChange -= 360;
                        if ( headingChange < -180 )
                            headingChange += 360;

                        if ( Math.abs( headingChange ) > 15 )
                            heading += headingChange / 2;

                        if ( heading < 0 )
                            heading += 360;
                        else if ( heading > 360 )
                            heading -= 360;
                    }

                    speed = loc.getSpeed();

                    double distance;
                    // distance is how far the fix lies from the nearest SRTM3 grid point. srtm3
                    // calibrations happen only within srtm3CalibDist of such a point.
                    if ( useSrtm3Altitude ) {
                        srtm3Alt = srtm3Matrix.altitudeAt( loc );
                        distance = loc.distanceTo( Srtm3Matrix.nearest( loc ) );
                        srtmLocation = Srtm3Matrix.nearest( loc );
                    }
                    else {
                        distance = -9999;
                        srtm3Alt = -9999;
                    }

                    // The last known location is used as it is. Live fixes go into a 32-slot ring,
                    // and gpsAlt is the mean altitude of up to the eight newest, so the first fix
                    // averages one value and the third averages three.
                    if ( loc == lastKnownLoc )
                        gpsAlt = locAlt;
                    else {
                        // floating average of the last 8 GPS altitudes
                        int numPoints = 8;
                        altitudeHistory.points[ altitudeHistory.index++ % 32 ] = loc;

                        double altitude_sum = 0;
                        int n = ( altitudeHistory.index < numPoints ) ? altitudeHistory.index : numPoints;

                        for ( int k = 0; k < n; k++ ) {
                            Location p = altitudeHistory.points[ ( altitudeHistory.index - k - 1 ) % 32 ];
                            altitude_sum += p.getAltitude();
                        }
                        altitudeHistory.average = (float)( altitude_sum / n );

                        gpsAlt = altitudeHistory.average;
                    }

                    // Calibration sources in priority order: first a found waypoint within its
                    // radius that has not been used yet; then SRTM3 when no calibration location
                    // exists yet or the fix is near a grid point; then GPS while no waypoint or
                    // SRTM3 calibration has set calibrationLocation, up to 25 calibrations in all.
                    if ( pressure > 0 ) {
                        if ( waypointLocation != null && calibrationLocation != waypointLocation && waypoint < waypointRadius )
                            calibrate( waypointName, waypointLocation.getAltitude(), waypointLocation, waypoint, locAcc );
                        else
                        if ( srtm3Alt != -9999 && ( calibrationLocation == null || distance < srtm3CalibDist ) )
                            calibrate( "srtm3", srtm3Alt, srtmLocation, distance, locAcc );
                        else
                        if ( calibrationLocation == null && calibrationCount < 25 )
                            calibrate( "gps", gpsAlt, null, 0, locAcc );
                    }

                    // Matches the fix to the loaded course. If the previously matched point is no
                    // longer within onCourseDist, the 100 points on either side are searched for
                    // the nearest one. The segments to both neighbours are then walked to find a
                    // closer location between points.
                    if ( currentCourse != null ) {
                        Course course = currentCourse;
                        int p = courseIndex;
                        double minDist = Double.MAX_VALUE;
                        if ( p < 0 )
                            p = 0;

                        if ( !( loc.distanceTo( course.points[p].location ) < onCourseDist ) ) {
                            // search the closest course point near the last one
                            int start = p - 100;
                            int end   = p + 100;
                            if ( start < 0 )
                                start = 0;
                            if ( end > course.points.length ) end = course.points.length;
                            int nearest = -1;
                            for ( int k = start; k < end; k++ ) {
                                double d = course.points[k].location.distanceTo( loc );
                                if ( d < minDist ) {
                                    nearest = k;
                                    minDist = d;
                                }
                            }
                            p = nearest;
                        }

                        Location pointLoc = currentCourse.points[p].location;
                        double closestDist = loc.distanceTo( pointLoc );

                        Location min = new Location( "gps" );
                        min.setLongitude( pointLoc.getLongitude() );
                        min.setLatitude ( pointLoc.getLatitude()  );

                        // refine the closest location on the segments to the neighbor points
                        for ( int q = -1; q <= 1; ++q ) {
                            int neighbor = p + q;
                            if ( neighbor == p || neighbor < 0 || neighbor >= currentCourse.points.length )
                                continue;

                            Location pLoc = ( neighbor >= 0 && neighbor < currentCourse.points.length ) ? currentCourse.points[neighbor].location : null;

                            // Steps of about 5 m: a 23 m segment gives steps = 4 and a step of one
                            // fifth of the segment. The walk stops at the first sample that is not
                            // closer than the best so far.
                            int steps = (int)( pointLoc.distanceTo( pLoc ) / 5.0 );

                            double dLon = ( pLoc.getLongitude() - pointLoc.getLongitude() ) / ( steps + 1 );
                            double dLat = ( pLoc.getLatitude()  - pointLoc.getLatitude()  ) / ( steps + 1 );
                            double lon = pointLoc.getLongitude() + dLon;
                            double lat = pointLoc.getLatitude()  + dLat;

                            while ( --steps > 0 ) {
                                lon += dLon;
                                lat += dLat;

                                double lo, lo2, la, la2, cosCentralAngle;
                                lo = Math.PI / 180 * loc.getLongitude();
                                la = Math.PI / 180 * loc.getLatitude();
                                lo2 = Math.PI / 180 * lon;
                                la2 = Math.PI / 180 * lat;
                                // Great-circle distance from the spherical law of cosines with an
                                // Earth radius of 6371 km. Rounding can push the cosine just past
                                // ±1, where acos would return NaN; the clamp below prevents that.
                                cosCentralAngle = Math.sin( la ) * Math.sin( la2 ) +
                                        Math.cos( la ) * Math.cos( la2 ) * Math.cos( lo - lo2 );
                                if ( cosCentralAngle > 1.0 )  cosCentralAngle =  1.0;
                                if ( cosCentralAngle < -1.0 ) cosCentralAngle = -1.0;

                                double dDistance = Math.acos( cosCentralAngle ) * 6.371E06;

                                if ( !( dDistance < closestDist ) )
                                    break;

                                min.setLongitude( lon );
                                min.setLatitude ( lat );
                                closestDist = dDistance;
                            }
                        }

                        courseClosestLocation = min;
                        double courseDist = loc.distanceTo( min );

                        courseIndex     = p;
                        courseClosestDist = courseDist;

                        // Each tick at offCourseDist or more counts as off course, and the first
                        // four are logged. Coming within onCourseDist clears the count, while
                        // ticks between the two distances leave it unchanged.
                        if ( courseDist >= offCourseDist ) {
                            ++offCourseCount;
                            if ( offCourseCount <= 4 )
                                logTimestamped( formatText( "Off Course %d  p = %d  d = %.1f", offCourseCount, p, courseDist ) );
                        }
                        if ( courseDist <= onCourseDist && offCourseCount > 0 ) {
                            logTimestamped( formatText( "On Course %d  p = %d  d = %.1f", offCourseCount, p, courseDist ) );
                            offCourseCount  = 0;
                        }

                        // The state changes only after offCourseLimit off-course ticks, or when
                        // the count is back to zero. Each change plays slot 15 or 14, and a slot
                        // set to tts speaks a fixed text in the current language.
                        if ( onCourse ) {
                            if ( offCourseCount >= offCourseLimit ) {
                                logLine( "COURSE LOST" );
                                onCourse = false;

                                String warning = soundUris[ 15 ];
                                if ( warning.equals( "tts" ) ) {
                                    if ( language.equals( "Deutsch" ) )
                                        warning = formatText( "tts:Warnung:Abweichung vom Kurs" );
                                    else
                                        warning = formatText( "tts:Warning:Course lost" );
                                }

                                playSound( warning );
                            }
                        }
                        else {
                            if ( offCourseCount == 0 ) {
                                logLine( "COURSE FOUND" );
                                onCourse = true;

                                String found = soundUris[14];
                                if ( found.equals( "tts" ) ) {
                                    if ( language.equals( "Deutsch" ) )
                                        found = formatText( "tts:Hinweis:Kurs gefunden" );
                                    else
                                        found = formatText( "tts:Notice:Course found" );
                                }

                                playSound( found );
                            }
                        }
                    }

                    // Fix fields go into the per-second update. Without a fix, the else branch
                    // sets sentinel values and no location fields are sent.
                    updateIntent.putExtra( "lon", locLon );
                    updateIntent.putExtra( "lat", locLat );
                    updateIntent.putExtra( "alt", locAlt );
                    updateIntent.putExtra( "spd", locSpeed );
                    updateIntent.putExtra( "acc", locAcc );

                    if ( currentCourse != null && courseIndex != -1 ) {
                        int index = courseIndex;
                        double p_dst = currentCourse.points[index].distance;
                        double p_asc = currentCourse.points[index].ascent;

                        updateIntent.putExtra( "crs_index", index );
                        updateIntent.putExtra( "crs_lon", courseClosestLocation.getLongitude() );
                        updateIntent.putExtra( "crs_lat", courseClosestLocation.getLatitude() );
                        updateIntent.putExtra( "crs_dst", p_dst );
                        updateIntent.putExtra( "crs_asc", p_asc );
                        updateIntent.putExtra( "crs_closest_dst", courseClosestDist );
                        updateIntent.putExtra( "crs_on_track", onCourse );
                    }

                    updateIntent.putExtra( "gps_alt", gpsAlt );
                    updateIntent.putExtra( "srtm3_alt", srtm3Alt );
                    updateIntent.putExtra( "srtm3_dist", distance );

                    updateIntent.putExtra( "home_dist", home );
                    updateIntent.putExtra( "speed", speed );
                    updateIntent.putExtra( "heading", heading );
                }
                else {
                    locAlt = 0;
                    gpsAlt = -9999;
                    srtm3Alt = -9999;
                    locAcc = -1;
                    locLon = 0;
                    locLat = 0;
                    locSpeed = 0;
                }

                // PRESSURE/ALTITUDE

                double baroAlt;

                // Barometric fields are sent only when a pressure exists. baroAlt stays -9999
                // until the first calibration, because currentAltitude returns that value.
                if ( pressure > 0 ) {
                    baroAlt = currentAltitude();
                    updateIntent.putExtra( "baro_alt", baroAlt );
                    updateIntent.putExtra( "prs", pressure );
                    updateIntent.putExtra( "prsnn", calibratedPressure );
                    updateIntent.putExtra( "cali", calibrationCount );
                }
                else
                    baroAlt = -9999;

                // SENSORS

                if ( heartRate > 0 )
                    updateIntent.putExtra( "hrt", heartRate );
                if ( hrvValue > 0 )
                    updateIntent.putExtra( "hrvt", hrvValue );
                if ( artefacts > 0 )
                    updateIntent.putExtra( "artefacts", artefacts );
                if ( hrr > 0 )
                    updateIntent.putExtra( "hrr", hrr );
                if ( sdnn > 0 )
                    updateIntent.putExtra( "sdnn", sdnn );
                if ( rmssd > 0 )
                    updateIntent.putExtra( "rmssd", rmssd );
                if ( pnn50 > 0 )
                    updateIntent.putExtra( "pnn50", pnn50 );
                if ( power > 0 )
                    updateIntent.putExtra( "pwr", power );
                if ( torque > 0 )
                    updateIntent.putExtra( "trq", torque );
                if ( cadence > 0 )
                    updateIntent.putExtra( "cad", cadence );
                if ( temperature > -100 )
                    updateIntent.putExtra( "temp", temperature );
                if ( speedSensor > 0 )
                    updateIntent.putExtra( "spd", speedSensor );
                if ( distanceSensor > 0 )
                    updateIntent.putExtra( "dst", distanceSensor );

                // LAP NOTIFICATION

                long lapInterval = lapTimeMinutes * 60000;
                int lapIntervalMeter = lapDistKm * 1000;

                // lapMode 1 starts a lap once the time passes lapTimeBase plus the interval, and
                // lapMode 2 once the distance passes lapDistanceBase plus lapDistKm km. A new lap
                // takes the current time and distance as its base, and only a recording plays slot
                // 7 and writes #lap.
                if ( ( lapMode == 1 && time > lapTimeBase + lapInterval ) ||
                     ( lapMode == 2 && totalDistance > lapDistanceBase + lapIntervalMeter ) ) {
                    ++lapCount;
                    lapTimeBase = time;
                    lapDistanceBase = totalDistance;
                    if ( trackWriter != null ) {
                        playSoundIndex( 7 );
                        writeGpsLine( "#lap" );
                    }
                    updateIntent.putExtra( "lap", lapCount );
                }

                // The update is sent before recording, so listeners see the new position even when
                // nothing is written.
                sendBroadcast( updateIntent );

                // TRACK RECORDING

                if ( trackWriter == null ) {
                    // Without a recording, only live-tracking points are sent, with zero speed,
                    // distance and ascent.
                    if ( liveTracking && loc != null )
                        recordTrackPoint( "point", time, loc, gpsAlt, srtm3Alt, baroAlt, 0, 0, 0, heartRate );
                }
                else
                if ( loc != null ) {
                    // The first fix of a recording only sets the anchor and the start pressure and
                    // altitude for the finish summary.
                    if ( lastTrackLoc == null ) {
                        startPressure = pressure;
                        startAltitude = currentAltitude();
                        lastTrackLoc = loc;
                    }
                    else {
                        long dt = time - lastTrackLoc.getTime();
                        double distanceDif = loc.distanceTo( lastTrackLoc );
                        double distAcc = ( locAcc < pointMinDist ) ? pointMinDist : locAcc;

                        // Moving less than max(accuracy, pointMinDist) counts as standing: with
                        // pointMinDist 5 and accuracy 8, the fix must be 8 m from the last moving
                        // point. The break sound plays once, on the tick where the standstill
                        // first reaches breakLimit.
                        if ( distanceDif < distAcc ) {
                            if ( acousticSignalsEnabled && breakCurrent < breakLimit && dt >= breakLimit )
                                playSoundIndex( 6 );
                            breakCurrent = dt;
                        }
                        else {
                            totalDistance += distanceDif;

                            accumulateAscent( 0, locAlt, totalDistance, locAcc );
                            accumulateAscent( 1, srtm3Alt, totalDistance, locAcc );
                            if ( barometerSensor != null )
                                accumulateAscent( 2, baroAlt, totalDistance, locAcc );

                            // A standstill that reached breakLimit ends here: slot 5 plays, and
                            // the whole time since the last moving point is added to breakAccum.
                            if ( breakCurrent >= breakLimit ) {
                                playSoundIndex( 5 );    // end of break
                                breakAccum += dt;
                            }

                            breakCurrent = 0;
                            lastTrackLoc = loc;
                        }
                    }

                    // The buffers hold one entry per written line. Once pointCount reaches the
                    // length they are doubled before the store, as often as the pause lines since
                    // the last store need.
                    while ( pointCount > altitudeValues.length - 1 )
                        growBuffers();

                    // Stores the point's barometric altitude and distance at the same index as its
                    // line, so calibrate can correct them later.
                    altitudeValues[ pointCount ] = (float) baroAlt;
                    distanceValues[ pointCount ] = (float) totalDistance;

                    writeDataLine( time, locLon, locLat, locAlt, locAcc, gpsAlt, srtm3Alt, baroAlt, locSpeed, pressure, heartRate, power, cadence, temperature );

                    pointCount++;

                    // Same source priority as the display: the barometer when a pressure exists,
                    // otherwise SRTM3 if enabled, otherwise GPS.
                    double locAscent = ( useSrtm3Altitude ) ? ascent[1] : ascent[0];
                    if ( pressure > 0 ) locAscent = ascent[2];

                    // Live points are sent only for fixes with a positive accuracy.
                    if ( liveTracking && locAcc > 0 )
                        recordTrackPoint( "trkpoint", time, loc, gpsAlt, srtm3Alt, baroAlt, locSpeed, totalDistance, locAscent, heartRate );

                    // HEART RATE / TOTAL ASCENT / TOTAL DISTANCE

                    if ( acousticSignalsEnabled ) {
                        // Example with limit 170: the alarm plays at 170 and hrateAlert moves to
                        // 1000; the alarm re-arms when the rate falls to 160.
                        if ( heartRate >= hrateAlert ) {
                            hrateAlert = 1000;
                            playSoundIndex( 8 );
                        }
                        if ( heartRate <= hrateLimitLow )
                            hrateAlert = hrateLimit;

                        boolean notify = ( locAscent >= nextAscentNotify );

                        // Each milestone in ascentLimits fires once. The index advances, and an
                        // AscentNotifier starts with the reached index and whether the regular
                        // ascent sound also fires on this tick.
                        if ( locAscent >= ascentLimits[ascentLimitIndex] ) {
                            synchronized ( DataService.this ) {
                                logTimestamped( "Total Ascent Limit" );
                                logLine( "ascent = " + locAscent );
                                logLine( "index = " + ascentLimitIndex );
                                logLine( "" );
                            }
                            int index = ascentLimitIndex++;
                            new AscentNotifier( DataService.this, notify, index ).start();
                        }

                        // Announces the milestone reached, then moves the target past the current
                        // ascent. With interval 100, target 200 and ascent 230, it announces 200
                        // and the target becomes 300.
                        if ( notify ) {
                            String ascentNotify = soundUris[10];
                            if ( ascentNotify.equals( "tts" ) ) {
                                if ( language.equals( "Deutsch" ) )
                                    ascentNotify = formatText( "tts:Aufstieg:%d Meter", nextAscentNotify );
                                else
                                    ascentNotify = formatText( "tts:Total Ascent:%d Meters", nextAscentNotify );
                            }

                            playSound( ascentNotify );
                            while ( locAscent >= nextAscentNotify )
                                nextAscentNotify += ascentNotifyInterval;
                        }

                        // nextDistNotify counts kilometres: with interval 10 and 10.2 km, the
                        // sound announces 10 and the next target becomes 20.
                        if ( totalDistance >= nextDistNotify * 1000 ) {
                            String distanceNotify;

                            distanceNotify = soundUris[9];
                            if ( distanceNotify.equals( "tts" ) ) {
                                if ( language.equals( "Deutsch" ) )
                                    distanceNotify = formatText( "tts:Distanz:%d Kilometer", nextDistNotify );
                                else
                                    distanceNotify = formatText( "tts:Total Distance:%d Kilometers", nextDistNotify );
                            }
                            playSound( distanceNotify );
                            while ( totalDistance >= nextDistNotify * 1000 )
                                nextDistNotify += distanceNotifyInterval;
                        }
                    }
                }
                else {
                    // Without a fix during a recording, indoor mode adds indoorSpeed metres on
                    // each one-second tick, so 25 km/h gives about 6.94 m. Outside indoor mode,
                    // the time since the last moving point, or since the start, becomes the
                    // current break. A line with accuracy -1 is written, which the reload treats
                    // as a pause.
                    if ( indoor ) {
                        locSpeed = indoorSpeed;
                        totalDistance += locSpeed;
                    }
                    else
                        breakCurrent = time - ( ( lastTrackLoc != null ) ? lastTrackLoc.getTime() : trackStartTime );

                    writeDataLine( time, 0.0, 0.0, 0.0, -1f, 0.0, 0.0, 0.0, locSpeed, 0f, heartRate, power, cadence, temperature );
                    pointCount++;
                    updateDisplay();
                }

                updateDisplay();

                // Restarts ANT+ once any sensor seen before has been silent for longer than
                // antTimeout seconds. Sensors never seen, with a time of 0, are ignored.
                if ( antTimeout > 0 ) {
                    long now, timeout;
                    boolean restart;

                    restart = false;

                    timeout = antTimeout * 1000;
                    now = now();

                    if ( hrLastSeen > 0 && now > hrLastSeen + timeout ) {
                        logTimestamped( "ANT+ HR TIMEOUT " + antTimeout );
                        restart = true;
                    }
                    if ( pwrLastSeen > 0 && now > pwrLastSeen + timeout ) {
                        logTimestamped( "ANT+ PWR TIMEOUT " + antTimeout );
                        restart = true;
                    }
                    if ( cadLastSeen > 0 && now > cadLastSeen + timeout ) {
                        logTimestamped( "ANT+ CAD TIMEOUT " + antTimeout );
                        restart = true;
                    }

                    if ( restart )
                        restartAnt( "TIMEOUT " + antTimeout + " sec" );
                }
            }

            @Override
            public void onFinish() { }
        };

        timer.start();

        broadcastState();

        logTimestamped( "Scan ANT+ devices." );

        // Creates antRrFilter, which updateHrv also needs for Bluetooth RR intervals.
        startAnt();

        // After one second, reconnects each Bluetooth sensor that has a stored address, resetting
        // its connect count so the connect sound plays again.
        new RepeatingTask() {
            @Override
            public void execute() {
                try {
                    Thread.sleep( 1000 );
                }
                catch ( InterruptedException ignored ) {
                }

                logTimestamped( "Connect BT devices." );

                if ( !btHrateAddress.equals( "" ) ) {
                    hrateConnects = 0;
                    btHrateClient.connect( btHrateAddress );
                }

                if ( !btPowerAddress.equals( "" ) ) {
                    powerConnects = 0;
                    btPowerClient.connect( btPowerAddress );
                }

                if ( !btCadenceAddress.equals( "" ) ) {
                    cadenceConnects = 0;
                    btCadenceClient.connect( btCadenceAddress );
                }
            }
        }.start();

        // Shows the popup warning when the gps folder, where tracks are written, is missing. This
        // happens only from Android O on, where the popup channel exists.
        if ( !gpsDir.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationCompat.Builder notification = new NotificationCompat.Builder( this, POPUP_CHANNEL_ID );
            notification.setSmallIcon( 2131099660 );
            notification.setContentTitle( "sTracks Error" );
            notification.setContentText( "App-Folder not existing." );
            notification.setColor( 0xffa00000 );
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText( "App-Folder not existing." );
            notification.setStyle( style );
            notificationManager.notify( POPUP_NOTIFICATION_ID, notification.build() );
        }

        logTimestamped( "onCreate finished" );
    }

    /**
     * Tears down the tick, notifications, NMEA and location listeners, Bluetooth clients,
     * receivers, wake lock and ProviderService, then kills the process.
     */
    @Override
    public void onDestroy() {
        logTimestamped( "onDestroy" );

        timer.cancel();

        notificationManager.cancel( NOTIFICATION_ID );
        notificationManager.cancel( POPUP_NOTIFICATION_ID );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            if ( nmeaListener != null )
                locationManager.removeNmeaListener( nmeaListener );
        }
        else if ( legacyNmeaListener != null ) {
            try {
                LocationManager.class.getMethod( "removeNmeaListener", GpsStatus.NmeaListener.class )
                        .invoke( locationManager, legacyNmeaListener );
            }
            catch ( Exception ignored ) {
            }
        }

        locationManager.removeUpdates( locationListener );

        btHrateClient.disconnect();
        btHrateClient.unregisterReceiver();

        btPowerClient.disconnect();
        btPowerClient.unregisterReceiver();

        btCadenceClient.disconnect();
        btCadenceClient.unregisterReceiver();

        btScanner.disconnect();
        btScanner.unregisterReceiver();

        unregisterReceiver( batteryReceiver );
        unregisterReceiver( networkReceiver );

        wakeLock.release();

        stopService( new Intent( this, ProviderService.class ) );
        super.onDestroy();

        // kill the process shortly after the service has been destroyed
        RepeatingTask killTask = new RepeatingTask() {
            @Override
            public void execute() {
                try {
                    Thread.sleep( 500 );
                }
                catch ( InterruptedException ignored ) {
                }
                android.os.Process.killProcess( android.os.Process.myPid() );
            }
        };

        // The daemon thread does not keep the process alive on its own; the 500 ms pause lets
        // onDestroy return first.
        killTask.setDaemon( true );
        killTask.start();
    }

    @Override
    public void onLowMemory() {
        logTimestamped( "onLowMemory" );
        super.onLowMemory();
    }

    /**
     * Handles one command from the intent's cmd extra with up to two parameters, refreshes the
     * display and returns START_STICKY. A sticky restart delivers a null intent, which becomes an
     * empty command, and onCreate then reloads the interrupted track.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        super.onStartCommand( intent, START_STICKY, startId );

        String cmd;
        String param1 = "";
        String param2 = "";

        if ( intent != null ) {
            if ( intent.hasExtra( "cmd" ) )    cmd = intent.getStringExtra( "cmd" );
                else cmd = "";

            if ( intent.hasExtra( "param1" ) ) param1 = intent.getStringExtra( "param1" );
            if ( intent.hasExtra( "param2" ) ) param2 = intent.getStringExtra( "param2" );
        }
        else {
            cmd = "";
            param1 = "";
            param2 = "";
        }

        logLine( "" );
        // update_config carries every setting in param1, so only the command name is logged.
        if ( cmd.equals( "update_config" ) )
            logTimestamped( "cmd: " + cmd );
        else
            logTimestamped( "cmd: " + cmd + " " + param1 + " " + param2 );

        if ( cmd.equals( "crash" ) ) {
            playSound( null );
        }

        // Loads current_course.trk into a new Course and starts matching at point 0. The log lines
        // read the last point, so the file must yield at least one point.
        if ( cmd.equals( "load_current_course" ) ) {
            currentCourse = new Course();

            CourseLoader courseLoader;
            ArrayList<CoursePoint> pointList;

            courseLoader = new CourseLoader( currentCourse, currentCourseFile, pointList = new ArrayList<>() );
            courseLoader.load();
            currentCourse.points = new CoursePoint[ pointList.size() ];
            currentCourse.points = pointList.toArray( currentCourse.points );

            logLine( "" );
            logLine( "Course  " + currentCourse.totalLength );
            logLine( "size = " + currentCourse.points.length );
            logLine( "dist = " + currentCourse.points[ currentCourse.points.length - 1 ].distance );
            logLine( "asc  = " + currentCourse.points[ currentCourse.points.length - 1 ].ascent );

            // Reverse: the points are taken backwards and each distance becomes totalLength minus
            // the old one, so in a 10000 m course a point at 2500 m moves to 7500 m. The ascent is
            // then recomputed in the new direction.
            if ( param1.equals( "reverse" ) ) {
                Course reverseCourse = currentCourse;
                CoursePoint[] reverseCoursePoints = reverseCourse.points;
                double totalLength = reverseCoursePoints[ reverseCoursePoints.length - 1 ].distance;
                int n = reverseCoursePoints.length;
                reverseCourse.points = new CoursePoint[ n ];

                for ( int p = 0; p < n; ++p ) {
                    CoursePoint point = reverseCoursePoints[ n - p - 1 ];
                    double resetDist = totalLength - point.distance;
                    reverseCourse.points[ p ] = new CoursePoint( reverseCourse, point.location, resetDist, 0 );
                }

                // recompute the ascent of the reversed course
                double eps = 0.9f;
                // Same rules as accumulateAscent with a 0.9 m threshold. A step counts once the
                // distance since the reference point exceeds the larger of its accuracy and 5 m,
                // climbs steeper than 50% are not added, and the reference moves whenever the
                // threshold is reached.
                CoursePoint p0 = reverseCourse.points[ 0 ];
                double ascentSum = 0;
                p0.ascent = 0;

                for ( int i = 1; i < reverseCourse.points.length; ++i ) {
                    CoursePoint p1 = reverseCourse.points[ i ];
                    double delta = p1.distance - p0.distance;
                    double ai    = p1.location.getAltitude() - p0.location.getAltitude();
                    double accuracy = p1.location.getAccuracy();
                    if ( accuracy < 5f ) accuracy = 5f;

                    if ( delta > accuracy ) {
                        double quot = ai / delta;
                        if ( Math.abs( ai ) >= eps ) {
                            if ( Math.abs( quot ) < 0.5 && ai > 0 )
                                ascentSum += ai;
                            p0 = p1;
                        }
                    }

                    p1.ascent = ascentSum;
                }

                mainHandler.post( new MessageRunnable( this, "Course reversed)" ) );
                logLine( "course reversed" );
            }

            courseIndex = 0;
        }
        else if ( cmd.equals( "update_config" ) ) {

            // param1 holds key=value pairs separated by semicolons, and a pair without exactly one
            // = gives an empty value. Numeric keys need values that parse. Settings apply at once
            // and are not written to the preferences.
            String[] pairs;

            pairs = param1.split( ";" );

            for ( int i = 0; i < pairs.length; i++ ) {
                String[] pair = pairs[i].split( "=" );
                String key  = pair[0];
                String value = ( pair.length == 2 ) ? pair[1] : "";

                if ( key.equals( "user" ) ) {
                    userName = value;
                    trackingName = value;
                    continue;
                }
                if ( key.equals( "language" ) ) {
                    language = value;
                    continue;
                }

                if ( key.equals( "live_tracking" ) ) {
                    liveTracking = value.equals( "true" );
                    continue;
                }
                if ( key.equals( "acoustic_signals_enabled" ) ) {
                    acousticSignalsEnabled = value.equals( "true" );
                    continue;
                }

                if ( key.equals( "server_host" ) ) {
                    serverHost = value;
                    continue;
                }
                if ( key.equals( "srtm3_url" ) ) {
                    srtm3Url = value;
                    continue;
                }

                if ( key.equals( "use_srtm3_altitude" ) ) {
                    useSrtm3Altitude = value.equals( "true" );
                    continue;
                }
                if ( key.equals( "use_barometer_altitude" ) ) {
                    useBarometerAltitude = value.equals( "true" );
                    continue;
                }

                if ( key.equals( "accuracy_filter" ) ) {
                    accuracyFilter = Float.parseFloat( value );
                    continue;
                }

                if ( key.equals( "ascent_eps" ) ) {
                    ascentEps = Float.parseFloat( value );
                    continue;
                }

                if ( key.equals( "srtm3_calibration_dist" ) ) {
                    srtm3CalibDist = Float.parseFloat( value );
                    continue;
                }

                if ( key.equals( "point_mindist" ) ) {
                    pointMinDist = Float.parseFloat( value );
                    continue;
                }

                if ( key.equals( "break_limit" ) ) {
                    breakLimit = Long.parseLong( value );    // milliseconds
                    continue;
                }

                // sound_uriN sets slot N; an index outside 0 to 15, or one that is not a number,
                // is reported instead.
                if ( key.startsWith( "sound_uri" ) ) {
                    int index = -1;

                    try {
                        index = Integer.parseInt( key.replace( "sound_uri", "" ) );
                    }
                    catch ( NumberFormatException ignored ) {
                    }

                    if ( index < 0 || index >= soundUris.length )
                        showMessage( "sound: illegal index = " + index );
                    else
                        soundUris[ index ] = value;

                    continue;
                }

                // There is no continue here; the else-if chain below matches none of its keys for
                // this key.
                if ( key.equals( "user_hrate_limit" ) ) {
                    int limit = Integer.parseInt( value );
                    hrateLimit = limit;
                    hrateLimitLow = limit - 10;
                    hrateAlert = limit;
                }

                // Expects three space-separated integers; the fourth limit is left as it is.
                if ( key.equals( "ascent_limits" ) ) {
                    String[] split = value.split( " " );

                    ascentLimits[ 0 ] = Integer.parseInt( split[0].trim() );
                    ascentLimits[ 1 ] = Integer.parseInt( split[1].trim() );
                    ascentLimits[ 2 ] = Integer.parseInt( split[2].trim() );
                }
                else if ( key.equals( "ascent_notify_interval" ) ) {
                    ascentNotifyInterval = Integer.parseInt( value );
                }
                else if ( key.equals( "distance_notify_interval" ) ) {
                    distanceNotifyInterval = Integer.parseInt( value );
                }
                else if ( key.equals( "bt_hrate_auto_connect" ) ) {
                    btHrateAutoConnect = value.equals( "true" );
                    btHrateClient.setReadEnabled( btHrateAutoConnect );
                }
                else if ( key.equals( "bt_power_auto_connect" ) ) {
                    btPowerAutoConnect = value.equals( "true" );
                    btPowerClient.setReadEnabled( btPowerAutoConnect );
                }
                else if ( key.equals( "bt_cadence_auto_connect" ) ) {
                    btCadenceAutoConnect = value.equals( "true" );
                    btCadenceClient.setReadEnabled( btCadenceAutoConnect );
                }
            }

            logLine( "" );
        }

        else
        if ( cmd.equals( "login" ) ) {
            userName = param1;
            trackingName = param1;
        }

        else
        if ( cmd.equals( "logout" ) ) {
            userName = "";
            trackingName = "";
        }

        else
        if ( cmd.equals( "gps" ) ) {
            // enable requests updates again and waits for a new signal. disable stops updates and
            // ANT+ and reports the signal as lost.
            if ( param1.equals( "enable" ) ) {
                gpsActive = true;
                gpsEnabled = false;
                locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, locationIntervalMs, 0, locationListener );
            }
            if ( param1.equals( "disable" ) ) {
                gpsActive = false;
                locationManager.removeUpdates( locationListener );
                antClient.disable();
                setGpsEnabled( false, "cmd" );
            }
        }

        else
        if ( cmd.equals( "baro_calibrate" ) ) {
            // param1 is the known altitude in metres. With no location and accuracy 0, the
            // accuracy check passes and the 3 m check is skipped.
            calibrate( "User", Float.parseFloat( param1 ), null, 0, 0 );
        }

        else
        if ( cmd.equals( "sound" ) ) {
            // Test sound: it plays even when acoustic signals are off, and the setting is restored
            // afterwards. An empty parameter plays the default notification sound.
            String uri = param1.equals( "" ) ? "default" : param1;

            boolean audio;
            audio = acousticSignalsEnabled;
            acousticSignalsEnabled = true;
            playSound( uri );
            acousticSignalsEnabled = audio;
        }

        else
        if ( cmd.equals( "speak" ) ) {
            speak( param1, param2 );
        }

        else
        if ( cmd.equals( "bt_connect" ) ) {
            // scan connects the logging scanner; hrt, pwr and cad store the address, reset the
            // connect count and connect.
            if ( param1.equals( "scan" ) )
                btScanner.connect( param2 );
            if ( param1.equals( "hrt" ) ) {
                btHrateAddress = param2;
                hrateConnects = 0;
                btHrateClient.connect( param2 );
            }
            if ( param1.equals( "pwr" ) ) {
                btPowerAddress = param2;
                powerConnects = 0;
                btPowerClient.connect( param2 );
            }

            if ( param1.equals( "cad" ) ) {
                btCadenceAddress = param2;
                cadenceConnects = 0;
                btCadenceClient.connect( param2 );
            }
        }
        else
        if ( cmd.equals( "bt_disconnect" ) ) {
            // all disconnects every client. Each sensor's address and device fields are cleared,
            // so the next start does not reconnect it.
            if ( param1.equals( "scan" ) || param1.equals( "all" ) )
                btScanner.disconnect();
            if ( param1.equals( "hrt" ) || param1.equals( "all" ) ) {
                btHrateAddress = "";
                btHrateDeviceAddress = "";
                btHrateDeviceName = "";
                hrateConnects = 0;
                btHrateClient.disconnect();
            }
            if ( param1.equals( "pwr" ) || param1.equals( "all" ) ) {
                btPowerAddress = "";
                btPowerDeviceAddress = "";
                btPowerDeviceName = "";
                powerConnects = 0;
                btPowerClient.disconnect();
            }
            if ( param1.equals( "cad" ) || param1.equals( "all" ) ) {
                btCadenceAddress = "";
                btCadenceDeviceAddress = "";
                btCadenceDeviceName = "";
                cadenceConnects = 0;
                btCadenceClient.disconnect();
            }
        }

        else if ( cmd.equals( "ant_update" ) ) {
            antClient.refresh();
        }

        else if ( cmd.equals( "ant_reset_hrv" ) ) {
            // Resets the HRV window, 120 s when param1 is not a number, together with all heart
            // values.
            int newHrvWindow = 120;    // seconds

            try {
                newHrvWindow = Integer.parseInt( param1 );
            }
            catch ( NumberFormatException ignored ) {
            }
            hrvWindow = newHrvWindow;

            heartRate   =    0;
            hrvValue    =   -1;
            artefacts   =   -1;

            hrr       = -1f;
            sdnn      = -1f;
            rmssd     = -1f;
            pnn50     = -1f;
        }

        else
        if ( cmd.equals( "ant_start" ) ) {
            heartRate   =    0;
            hrvValue    =   -1;
            artefacts   =   -1;
            hrr       = -1f;
            sdnn      = -1f;
            rmssd     = -1f;
            pnn50     = -1f;

            // Starting a channel also clears its last-seen time, so the timeout check waits for a
            // new reading.
            if ( param1.equals( "all" ) ) {
                antClient.start( "all" );
                hrLastSeen  = 0;
                pwrLastSeen = 0;
                cadLastSeen = 0;
            }
            else if ( param1.equals( "hrate" ) ) {
                antClient.start( "hrate" );
                hrLastSeen  = 0;
            }
            else if ( param1.equals( "power" ) ) {
                antClient.start( "power" );
                pwrLastSeen = 0;
            }
            else if ( param1.equals( "cadence" ) ) {
                antClient.start( "cadence" );
                cadLastSeen = 0;
            }
        }
        else
        if ( cmd.equals( "ant_stop" ) ) {
            if ( param1.equals( "all" ) )
                antClient.stop( "all" );
            else if ( param1.equals( "hrate" ) )
                antClient.stopHrate();
            else if ( param1.equals( "power" ) )
                antClient.stopPower();
            else if ( param1.equals( "cadence" ) )
                antClient.stopCadence();
        }

        else
        if ( cmd.equals( "ant_restart" ) ) {
            // disconnect forgets the remembered ANT+ devices before the restart, so none of them
            // is connected automatically.
            if ( param1.equals( "disconnect" ) ) {
                antHrateName = "";
                antHrateConnects = 0;
                antPowerName = "";
                antPowerConnects = 0;
                antCadenceName = "";
                antCadenceConnects = 0;
            }

            restartAnt( "user reset" );
        }

        else
        if ( cmd.equals( "ant_connect" ) ) {
            if ( param1.equals( "hrate" ) )
                antClient.connectHrate( param2 );
            if ( param1.equals( "power" ) )
                antClient.connectPower( param2 );
            if ( param1.equals( "cadence" ) )
                antClient.connectCadence( param2 );
            if ( param1.equals( "temp" ) )
                antClient.connectTemp( param2 );
        }
        else
        if ( cmd.equals( "ant_disconnect" ) ) {
            if ( param1.equals( "hrate" ) ) {
                antHrateName = "";
                hrLastSeen  = 0;
                antClient.disconnectHrate();
            }
            else
            if ( param1.equals( "power" ) ) {
                antPowerName = "";
                pwrLastSeen = 0;
                antClient.disconnectPower();
            }
            else
            if ( param1.equals( "cadence" ) ) {
                antCadenceName = "";
                cadLastSeen = 0;
                antClient.disconnectCadence();
            }
            else
            if ( param1.equals( "temp" ) ) {
                antTempName = "";
                antClient.disconnectTemp();
            }
        }

        else
        if ( cmd.equals( "ant_pwr_calibrate" ) ) {
            antClient.calibratePower();
        }

        else
        if ( cmd.equals( "ant_pwr_auto_zero" ) ) {
            antClient.setPowerAutoZero( true );
        }

        else
        if ( cmd.equals( "exit" ) || ( cmd.equals( "disconnect" ) && trackWriter == null ) ) {
            // exit stops the service; disconnect does so only when no recording is running. A
            // leftover current track is renamed to stopped_track, so the next start does not
            // reload it.
            if ( currentTrackFile.exists() ) {
                currentTrackFile.renameTo( new File( gpsDir, "stopped_track.gps" ) );
                currentCalFile.renameTo( new File( gpsDir, "stopped_track.cal" ) );
                mainHandler.post( new MessageRunnable( this, "service: gps_file should not exist." ) );
            }

            broadcastState();

            sendTrackingCommand( "service_stop" );
            stopSelf();
        }

        else
        if ( cmd.equals( "stop_self" ) ) {
            stopSelf();
        }

        else
        if ( cmd.equals( "connect" ) ) {
            // report the current device states to the newly connected activity
            new RepeatingTask() {
                @Override
                public void execute() {
                    try {
                        Thread.sleep( 2000 );
                    }
                    catch ( InterruptedException ignored ) {
                    }
                    broadcastDeviceMessage( "gps", "", ( gpsEnabled ) ? "available" : "unavailable", "start" );
                    broadcastDeviceMessage( "network", "", ( wifiAvailable ) ? "available" : "unavailable", "wifi" );
                    broadcastDeviceMessage( "network", "", ( mobileAvailable ) ? "available" : "unavailable", "mobile" );
                }
            }.start();

            // Marks in the track file where the activity reconnected during a recording.
            if ( trackWriter != null )
                writeGpsLine( "#resuming" );
        }

        else
        if ( cmd.equals( "begin" ) || cmd.equals( "resume" ) ) {
            // begin truncates the current files and writes the name line, the GPS state line read
            // back on reload, and the column header. It resets time, distance, breaks, ascent and
            // notification state and tells the server. resume reopens the files for appending.
            trackName = param1;
            trackNameShort = param1;
            if ( param1.length() > 16 )
                trackNameShort = trackNameShort.substring( 0, 16 );

            if ( cmd.equals( "begin" ) ) {
                logTimestamped( "track_begin" );
                lapCount = 0;
                lapTimeBase = now();
                lapDistanceBase = 0;

                pointCount = 0;

                if ( trackWriter != null )
                    try {
                        trackWriter.close();
                    }
                    catch ( IOException e ) {
                        logLine( "track_begin: " + e.toString() );
                    }
                if ( calibrationWriter != null )
                    try {
                        calibrationWriter.close();
                    }
                    catch ( IOException e ) {
                        logLine( "track_begin: " + e.toString() );
                    }

                trackWriter = null;
                calibrationWriter = null;
                try {
                    trackWriter = new FileWriter( currentTrackFile );
                    calibrationWriter = new FileWriter( currentCalFile );
                }
                catch ( IOException e ) {
                    logLine( "track_begin: " + e.toString() );
                }

                writeGpsLine( trackName );
                if ( gpsActive )
                    writeGpsLine( "gps:enabled" );
                else
                    writeGpsLine( "gps:disabled" );
                writeGpsLine( "# t lon lat alt acc gps_alt srtm3_alt baro_alt spd prs hrt pwr cad tmp" );

                writeCalibrationLine( "# point_num total_dist delta" );

                currentTime = trackStartTime = now();
                breakCurrent    =   0;
                breakAccum      =   0;

                totalDistance = 0;
                lastTrackLoc = null;

                for ( int k = 0; k < 3; k++ ) {
                    ascentRef[k] = -9999;
                    ascentRefDist[k] = 0;
                    ascent[k] = 0;
                    descent[k] = 0;
                }

                ascentLimitIndex = 0;

                nextAscentNotify = ascentNotifyInterval;
                nextDistNotify   = distanceNotifyInterval;

                sendTrackingCommand( "trk_begin " + trackName );
            }
            else {
                resumeTrack();
            }
        }

        else
        if ( cmd.equals( "finish" ) ) {
            // Logs a summary. With a recording, it moves the track and calibration files to names
            // taken from the track's first line and copies the service log beside them. It then
            // keeps the newest 50 files, closes the writers and broadcasts the stopped state.
            long duration = trackDuration();
            long breakTime = breakTime();

            float pressureDif = pressure - startPressure;
            double altitudeDif = currentAltitude() - startAltitude;

            logLine( "" );
            logTimestamped( trackName );
            logLine( "" );

            logLine( "GPS   Count   = " + gpsCount );
            logLine( "Point Number  = " + pointCount );

            logLine( "Total Time    = " + formatDuration( duration ) );
            logLine( "Break Time    = " + formatDuration( breakTime ) );
            logLine( "Distance      = " + formatText( "%.1f km", totalDistance / 1000 ) );
            logLine( "" );
            logLine( formatText( "Ascent[GPS]  = %.1f m   (%.2f)", ascent[0], 11.5f ) );
            logLine( formatText( "Ascent[SRTM3]= %.1f m   (%.2f)", ascent[1], 5.0f ) );
            logLine( formatText( "Ascent[BARO] = %.1f m   (%.2f)", ascent[2], 0.9f ) );
            logLine( "" );

            logLine( "Calibration Summary" );
            logLine( formatText( "count = %d", calibrationCount ) );
            logLine( formatText( "delta = %.1f m", baroDelta ) );
            logLine( formatText( "diff  = %.1f hPa / %.1f m", pressureDif, altitudeDif ) );
            logLine( "" );

            if ( trackWriter != null ) {
                if ( currentTrackFile.exists() ) {
                    String trackBaseName;
                    String line;

                    try ( BufferedReader reader = new BufferedReader( new FileReader( currentTrackFile ) ) ) {
                        line = reader.readLine();
                    }
                    catch ( IOException e ) {
                        logLine( e.toString() );
                        line = "track_save";
                    }
                    // If the first line cannot be read, track_save is used as the base name.
                    trackBaseName = line.trim();

                    // move gps track

                    File dstFile = new File( gpsDir, trackBaseName + ".gps" );
                    currentTrackFile.renameTo( dstFile );

                    // move calibration

                    dstFile = new File( gpsDir, trackBaseName + ".cal" );
                    currentCalFile.renameTo( dstFile );

                    // copy service log

                    dstFile = new File( gpsDir, trackBaseName + ".log" );
                    File srcFile = serviceLogFile;

                    try {
                        FileInputStream inputStream  = new FileInputStream( srcFile );
                        FileOutputStream outputStream = new FileOutputStream( dstFile );

                        byte[] buffer = new byte[1024];
                        int nRead;

                        while ( ( nRead = inputStream.read( buffer ) ) != -1 ) {
                            outputStream.write( buffer, 0, nRead );
                        }

                        inputStream.close();
                        outputStream.close();
                    }
                    catch ( IOException e ) {
                        logLine( "copy_file: " + e.toString() );
                    }

                    // delete old files, keep the latest 50

                    File[] directoryList = gpsDir.listFiles();
                    // Files are ordered by TrackFileComparator, and the first length - 50 of them
                    // are deleted, sparing current_track files. With 50 files or fewer, nothing is
                    // deleted.
                    Arrays.sort( directoryList, new TrackFileComparator( this ) );
                    int numberToDelete = directoryList.length - 50;

                    for ( int k = 0; k < numberToDelete; k++ )
                        if ( !directoryList[k].getName().startsWith( "current_track" ) )
                            directoryList[k].delete();
                }

                sendTrackingCommand( "trk_finish" );

                try {
                    trackWriter.close();
                    if ( calibrationWriter != null )
                        calibrationWriter.close();
                }
                catch ( IOException e ) {
                    logLine( "track_finish: " + e.toString() );
                }

                trackName = "";
                trackNameShort = "";
                trackWriter = null;
                calibrationWriter = null;

                broadcastState();
            }
        }

        else if ( cmd.equals( "stop" ) ) {
            writeGpsLine( "#stop " + currentTime );
        }

        else if ( cmd.equals( "start" ) ) {
            // start marks a resume in the track. With indoor, fixes are ignored and the distance
            // grows at param2 km/h, 25 when that is not a number: 18 km/h gives 5 m per tick.
            indoor = param1.equals( "indoor" );
            if ( indoor )
                currentLocation = null;
            float kmh = 25;
            try {
                kmh = Float.parseFloat( param2 );
            }
            catch ( NumberFormatException ignored ) {
            }
            indoorSpeed = kmh / 3.6f;

            writeGpsLine( "#start " + currentTime );
        }

        else if ( cmd.equals( "lap" ) ) {
            playSoundIndex( 7 );
            writeGpsLine( "#lap" );
        }

        // Every command ends with a display refresh, so state changes reach the notification at
        // once.
        updateDisplay();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved( Intent rootIntent ) {
        logTimestamped( "onTaskRemoved" );
        super.onTaskRemoved( rootIntent );
    }

    /**
     * Logs only changes of level.
     */
    @Override
    public void onTrimMemory( int level ) {
        if ( level != trimLevel )
            logTimestamped( "onTrimMemory  level = " + level );
        trimLevel = level;
        super.onTrimMemory( level );
    }

    /**
     * Sends one tracking command on a background task when the network is up, live tracking is on
     * and a name is set. trackingReady stays false until the server answers ok or an empty line;
     * while it is false, recordTrackPoint sends trk_begin again.
     */
    void sendTrackingCommand( final String command ) {
        if ( !networkAvailable )
            return;
        if ( !liveTracking )
            return;
        if ( trackingName.equals( "" ) )
            return;
        synchronized ( this ) {
            logTimestamped( "tracking: " + command );
        }
        trackingReady = false;

        new RepeatingTask() {
            @Override
            public void execute() {
                HttpClient httpClient = new HttpClient();
                httpClient.setTimeout( 5000 );

                if ( !httpClient.connect( serverHost, httpPort ) )
                    return;

                // Message format: name, version with two decimals, command.
                httpClient.send( formatText( "%s %.2f %s", trackingName, version, command ) );
                String response = httpClient.readLine();

                if ( !response.equals( "ok" ) && !response.equals( "" ) ) {
                    logLine( "send_tracking_cmd: " + response );
                    httpClient.close();
                    return;
                }

                httpClient.close();
                trackingReady = true;
            }
        }.start();
    }

    /**
     * Sends one live point. The altitude is the barometric one when available, otherwise SRTM3 if
     * enabled and known, otherwise the GPS average; if none is known, nothing happens. Points go
     * out at most once per 30 m or 5 s.
     */
    void recordTrackPoint( String command, long time, Location location, double gpsAltitude, double srtm3Altitude,
                           double baroAltitude, float speed, double distance, double ascent, int heartRate ) {
        double lon = location.getLongitude();
        double lat = location.getLatitude();
        float accuracy = location.getAccuracy();

        if ( !useSrtm3Altitude || srtm3Altitude == -9999 ) srtm3Altitude = gpsAltitude;
        if ( pressure > 0 && baroAltitude != -9999 )
            srtm3Altitude = baroAltitude;

        if ( srtm3Altitude == -9999 ) return;

        double distDelta = 0;
        double offset = 0;

        if ( lastRecordedLocation != null ) {
            distDelta = location.distanceTo( lastRecordedLocation );
            offset = time - lastRecordedTime;
        }

        // send at most every 30 m or 5 seconds
        if ( lastRecordedLocation == null || distDelta >= 30 || offset >= 5000 ) {
            if ( networkAvailable && !trackingName.equals( "" ) ) {
                if ( !trackingReady ) {
                    sendTrackingCommand( "trk_begin " + trackName );
                }
                else {
                    // Battery fraction to rounded percent: 0.456 becomes 46.
                    int iBattery = (int)( batteryLevel * 100f + 0.5 );
                    long seconds = time / 1000;

                    String line = formatText( "%s %s %s %d %.6f %.6f %.1f %.2f %.2f %.1f %.1f %d %d", trackingName, version,
                            command, seconds, lon, lat, srtm3Altitude, accuracy, speed, distance, ascent, heartRate, iBattery );
                    new TrackPointUploader( this, line ).start();
                }
            }

            // The throttle anchor moves even when nothing could be sent, so an offline stretch
            // does not produce a burst of points later.
            lastRecordedLocation = location;
            lastRecordedTime = time;
        }
    }

    /**
     * Posts to the main thread, so callers on any thread can use it.
     */
    public void showMessage( final String text ) {
        mainHandler.post( new MessageRunnable( this, text ) );
    }

    /**
     * Creates a new TextToSpeech engine on each call and speaks once it is initialised. The
     * language is German or English, with English at rate 0.6. The text is queued first, then
     * either the follow text or 100 ms of silence, each tagged with an utterance id for
     * TtsProgressListener. A null text speaks nothing.
     */
    void speak( final String text, final String followText ) {
        tts = new TextToSpeech( this, new TtsEngine( this ) {
            @Override
            public void onInit( int status ) {
                if ( status != TextToSpeech.SUCCESS ) {
                    logLine( "" );
                    logLine( "TextToSpeech: Initialization failed." );
                    return;
                }

                Locale locale;

                if ( language.equals( "Deutsch" ) )
                    locale = Locale.GERMAN;
                else {
                    locale = Locale.ENGLISH;
                    tts.setSpeechRate( 0.6f );
                }

                int result = tts.setLanguage( locale );

                if ( result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED ) {
                    logLine( "tts: Language not supported" );
                } else {
                    tts.setOnUtteranceProgressListener( new TtsProgressListener( this ) );

                    if ( text == null ) return;
                    HashMap<String, String> params1 = new HashMap<>();
                    params1.put( TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "tts_text1_id" );
                    tts.speak( text, TextToSpeech.QUEUE_ADD, params1 );

                    HashMap<String, String> params2 = new HashMap<>();
                    params2.put( TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "tts_text2_id" );
                    if ( followText != null )
                        tts.speak( followText, TextToSpeech.QUEUE_ADD, params2 );
                    else
                        tts.playSilence( 100, TextToSpeech.QUEUE_ADD, params2 );
                }
            }
        } );
    }

    /**
     * Creates the RR filter and the ANT+ client and starts all channels. The client's callbacks
     * write the shared sensor fields and refresh the last-seen times. This must run before
     * updateHrv or any command that uses antClient.
     */
    void startAnt() {
        antRrFilter = new AntRrFilter( 500, 2000, 5 );

        antClient = new AntClient( this ) {

            @Override
            public void onCadenceEvent( int deviceNumber, long timestamp, float value ) {
                cadLastSeen = now();
                cadence = value;
            }

            // Device events: failures and search timeouts restart ANT+, and a discovered device
            // whose number matches a remembered name is connected. A connection stores the number
            // and plays the connect sound on the first heart-rate or power connect. Every event is
            // also broadcast.
            @Override
            public void onDeviceEvent( String device, int deviceNumber, String event, String code ) {
                String id = formatText( "%d", deviceNumber );

                if ( event.equals( "state" ) && code.equals( "DEAD" ) )
                    showMessage( device + "  " + deviceNumber + " " + event + " " + code );

                if ( event.equals( "stopped" ) && ( code.equals( "OTHER_FAILURE" ) || code.equals( "CHANNEL_NOT_AVAILABLE" ) ) ) {
                    logTimestamped( formatText( "ANT: %-7s %s", device, code ) );
                    restartAnt( code );
                    return;
                }

                if ( event.equals( "connect_failed" ) ) {
                    logTimestamped( formatText( "ANT: %-7s %s", device, event ) );
                    if ( code.equals( "SEARCH_TIMEOUT" ) ) {
                        restartAnt( code );
                        return;
                    }
                }

                if ( event.equals( "device" ) ) {
                    if ( id.equals( antHrateName ) )
                        antClient.connectHrate( id );
                    if ( id.equals( antPowerName ) )
                        antClient.connectPower( id );
                    if ( id.equals( antCadenceName ) )
                        antClient.connectCadence( id );
                    if ( id.equals( antTempName ) )
                        antClient.connectTemp( id );
                }

                if ( event.equals( "connected" ) ) {

                    if ( device.equals( "hrate" ) ) {
                        showMessage( "ANT+ HR-Sensor: " + id );
                        if ( antHrateConnects == 0 )
                            playSoundIndex( 0 );
                        antHrateName = id;
                        antHrateConnects++;
                    }

                    if ( device.equals( "power" ) ) {
                        showMessage( "ANT+ PWR-Sensor: " + id );
                        if ( antPowerConnects == 0 )
                            playSoundIndex( 1 );
                        antPowerName = id;
                        antPowerConnects++;
                    }

                    if ( device.equals( "cadence" ) ) {
                        showMessage( "ANT+ CAD-Sensor: " + id );
                        antCadenceName = id;
                        antCadenceConnects++;
                    }

                    if ( device.equals( "temp" ) ) {
                        showMessage( "ANT+ Temp-Sensor: " + id );
                        antTempName = id;
                        antTempConnects++;
                    }
                }

                if ( event.equals( "state" ) ) {

                    if ( device.equals( "hrate" ) )
                        showMessage( formatText( "ANT+ HR %s : %s", id, code ) );

                    if ( device.equals( "power" ) )
                        showMessage( formatText( "ANT+ PWR %s : %s", id, code ) );

                    if ( device.equals( "cadence" ) )
                        showMessage( formatText( "ANT+ CAD %s : %s", antCadenceName, code ) );

                    if ( device.equals( "temp" ) )
                        showMessage( formatText( "ANT+ TEMP %s : %s", antTempName, code ) );
                }

                broadcastDeviceMessage( device, id, event, code );
            }

            @Override
            public void onHeartRate( int deviceNumber, long timestamp, int rate, long rrTimestamp ) {
                setHeartRate( rate );
            }

            @Override
            public void onCadence( int deviceNumber, long timestamp, float value ) {
                cadence = value;
            }

            @Override
            public void onPower( int deviceNumber, long timestamp, float watts ) {
                pushPower( watts );
            }

            @Override
            public void onTorque( int deviceNumber, long timestamp, float value ) {
                torque = value;
            }

            @Override
            public void onDistance( int deviceNumber, long timestamp, float value ) {
                distanceSensor = value;
            }

            @Override
            public void onSpeed( int deviceNumber, long timestamp, float value ) {
                speedSensor = value / 3.6f;
            }

            @Override
            public void onHrv( int deviceNumber, long timestamp, float rrInterval ) {
                // Scales the interval by 1000/1024, so 1024 becomes 1000.
                updateHrv( rrInterval * 1000 / 1024 );
            }

            @Override
            public void onTemperature( int deviceNumber, long timestamp, float value ) {
                temperature = value;
            }
        };

        antClient.start( "all" );
    }

    /**
     * Example: 3725000 ms gives 01:02:05; fractions of a second are dropped.
     */
    String formatDuration( long milliseconds ) {
        int totalSeconds = (int)( milliseconds / 1000 );
        int h, m, rest;
        h = totalSeconds / 3600;
        rest = totalSeconds - ( h * 3600 );
        m = rest / 60;
        return formatText( "%02d:%02d:%02d", h, m, rest - m * 60 );
    }

    /**
     * Moving time: the time elapsed since the start, minus finished breaks and any running break
     * that has reached breakLimit, never negative. Example: 60 min elapsed, 5 min of breaks and a
     * 2 min standstill with a 10 s limit give 53 min less 1 ms.
     */
    long trackDuration() {
        long duration = currentTime - trackStartTime - 1 - breakAccum;
        if ( breakCurrent >= breakLimit )
            duration -= breakCurrent;
        return ( duration < 0 ) ? 0 : duration;
    }

    /**
     * Re-announces GPS, ANT+ and connected Bluetooth devices, so a newly attached activity sees
     * their state. It then reopens both track files for appending, closing any writer that is
     * already open.
     */
    void resumeTrack() {
        logTimestamped( "track_resume" );
        broadcastDeviceMessage( "gps", "", ( gpsEnabled ) ? "available" : "unavailable", "resume" );

        if ( antClient != null )
            antClient.refresh();

        if ( !btHrateDeviceName.equals( "" ) )
            broadcastDeviceMessage( "bt_hrate", btHrateDeviceName, "connected", btHrateDeviceAddress );
        if ( !btPowerDeviceName.equals( "" ) )
            broadcastDeviceMessage( "bt_power", btPowerDeviceName, "connected", btPowerDeviceAddress );
        if ( !btCadenceDeviceName.equals( "" ) )
            broadcastDeviceMessage( "bt_cadence", btCadenceDeviceName, "connected", btCadenceDeviceAddress );

        if ( trackWriter != null )
            try {
                trackWriter.close();
            }
            catch ( IOException e ) {
                logLine( "track_resume: " + e.toString() );
            }
        if ( calibrationWriter != null )
            try {
                calibrationWriter.close();
            }
            catch ( IOException e ) {
                logLine( "track_resume: " + e.toString() );
            }

        trackWriter = null;
        calibrationWriter = null;
        try {
            trackWriter = new FileWriter( currentTrackFile, true );
            calibrationWriter = new FileWriter( currentCalFile, true );
        }
        catch ( IOException e ) {
            logLine( "track_resume: " + e.toString() );
        }
    }

    void setCadence( float value ) {
        cadLastSeen = now();
        cadence = value;
    }

    /**
     * Logs and broadcasts a device state change; the code USER_CANCELLED is shortened to user.
     */
    void broadcastDeviceMessage( String device, String name, String msg, String val ) {
        if ( val != null && val.equals( "USER_CANCELLED" ) )
            val = "user";

        logLine( "" );
        logTimestamped( "device message" );
        logLine( formatText( "%s %s %s %s", device, name, msg, val ) );

        Intent intent = new Intent( "STRACKS_UPDATE_DEVICE_MESSAGE" );
        intent.putExtra( "device", device );
        intent.putExtra( "name", name );
        intent.putExtra( "msg", msg );
        intent.putExtra( "val", val );
        sendBroadcast( intent );
    }

    /**
     * Acts only on a change. It broadcasts the new state, plays slot 3 or 4, and refreshes the
     * status notification when no recording is running; during a recording, updateDisplay covers
     * that.
     */
    void setGpsEnabled( boolean enabled, String source ) {
        if ( enabled == gpsEnabled )
            return;

        if ( enabled ) {
            broadcastDeviceMessage( "gps", "", "available", source );
            playSoundIndex( 3 );
        }
        else {
            broadcastDeviceMessage( "gps", "", "unavailable", source );
            playSoundIndex( 4 );
        }

        gpsEnabled = enabled;
        if ( trackWriter == null )
            updateNotificationStatus();
    }

    /**
     * Receives GPS fixes and stores the accepted one in currentLocation for the tick.
     */
    private class GpsListener implements LocationListener {

        String lastStatus = "unknown";

        @Override
        public void onLocationChanged( Location location ) {
            if ( indoor )
                return;
            // A longitude or latitude of exactly 0 is treated as invalid.
            if ( location.getLongitude() == 0 || location.getLatitude() == 0 ) {
                logTimestamped( "LOCATION IGNORED (invalid)" );
                return;
            }

            // The signal counts as present before the accuracy filter, so inaccurate fixes still
            // keep the GPS state on.
            setGpsEnabled( true, "onLocationChanged" );

            float accuracy = location.getAccuracy();
            if ( accuracy > accuracyFilter ) {
                synchronized ( this ) {
                    logTimestamped( formatText( "LOCATION IGNORED (acc = %.1f)", accuracy ) );
                    logLine( formatText( "lon = %.7f", location.getLongitude() ) );
                    logLine( formatText( "lat = %.7f", location.getLatitude() ) );
                    logLine( formatText( "alt = %.1f", location.getAltitude() ) );
                }
                return;
            }

            ++gpsCount;

            // The fix time is replaced with the wall clock, the same clock the tick uses for dt
            // and break time.
            location.setTime( now() );

            double altitude = location.getAltitude();
            mockLocation = location.isFromMockProvider();

            // Mock fixes drive the barometer: pressure follows the barometric formula with
            // refPressure, so 1000 m gives about 898.8 hPa. Their altitude is not geoid-corrected.
            if ( mockLocation ) {
                // simulate the barometer from the mocked altitude
                double netPressure = Math.pow( 1.0 - altitude / 44330.0, 5.255 ) * refPressure;
                pressure = (float) netPressure;
            }
            else
                location.setAltitude( altitude - geoidCorrection );

            currentLocation = location;
        }

        @Override
        public void onProviderDisabled( String provider ) {
            setGpsEnabled( false, provider );
        }

        @Override
        public void onProviderEnabled( String provider ) {
            logTimestamped( provider + " enabled." );
        }

        /**
         * Logs a status change only when the text differs from the last one.
         */
        @Override
        public void onStatusChanged( String provider, int status, Bundle extras ) {
            String statusString = null;
            switch ( status ) {
                case LocationProvider.AVAILABLE:
                    statusString = "Available";
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    statusString = "Out of Service";
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    statusString = "Temporarily Unavailable";
                    break;
            }

            if ( !statusString.equals( lastStatus ) ) {
                logTimestamped( "GPS Status Changed: " + statusString );
                lastStatus = statusString;
            }
        }
    }

    /**
     * Averages the last 20 pressure samples. pressure is set only once twenty samples have
     * arrived, and real readings are ignored while fixes are mocked.
     */
    private class BarometerListener implements SensorEventListener {

        @Override
        public void onSensorChanged( SensorEvent event ) {
            if ( !mockLocation && event.sensor.getType() == Sensor.TYPE_PRESSURE ) {
                // floating average over the last 20 values
                float netPressure = event.values[0];
                int index = baroCount % baroBuf.length;
                baroSum = netPressure - baroBuf[index] + baroSum;
                baroBuf[index] = netPressure;

                if ( ++baroCount >= baroBuf.length )
                    pressure = baroSum / baroBuf.length;
            }
        }

        @Override
        public void onAccuracyChanged( Sensor sensor, int accuracy ) {
        }
    }
}
