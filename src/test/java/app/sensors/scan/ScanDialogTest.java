/*
 * Robolectric tests of the sensor scan dialog as a user meets it. open() starts the main activity
 * with Bluetooth scan permissions and taps a sensor button. dialog() and shown() inspect the
 * newest dialog's visible texts, and scan() presses its positive button and runs the main looper.
 * Bluetooth is switched on before each test, and the shadow scanner exposes the active scans and
 * their callbacks, so the tests can feed in fake results and read the service intents that a
 * choice produces.
 */
package app.sensors.scan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyratia.stracks.sTracksActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanDialogTest {
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();

    @Before
    public void bluetoothOn() {
        shadowOf(adapter).setEnabled(true);
    }

    /** Launches the app and taps the button with the given word. */
    public sTracksActivity open(String word) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        sTracksActivity activity = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        // The activity starts the service during setup. Taking that intent off the queue leaves
        // getNextStartedService() with only the intents the dialog causes.
        shadowOf(app).getNextStartedService();
        // Clicks the first visible match in depth-first order of the view tree.
        views(activity.getWindow().getDecorView(), word).get(0).performClick();
        return activity;
    }

    public AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The shown text views under v whose text contains the word. */
    static List<TextView> views(View v, String word) {
        List<TextView> list = new ArrayList<>();
        // A hidden or gone subtree is skipped whole, so texts in invisible rows are never counted.
        if (v.getVisibility() != View.VISIBLE)
            return list;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(word))
            list.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                list.addAll(views(((ViewGroup) v).getChildAt(i), word));
        return list;
    }

    public List<TextView> shown(String word) {
        return views(dialog().getWindow().getDecorView(), word);
    }

    public ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    public void scan() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the test inspects the scanner.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenHeartRateSensorGoesToTheService() {
        open("Heartrate");
        assertEquals("Heartrate", shadowOf(dialog()).getTitle().toString());
        scan();
        ShadowBluetoothLeScanner.ScanParams params = scanner().getActiveScans().get(0);
        // The first filter limits the scan to the service UUID the test expects for a heart-rate
        // sensor.
        assertEquals("0000180d-0000-1000-8000-00805f9b34fb", params.scanFilters().get(0).getServiceUuid().toString());
        assertEquals(1, shown("Scanning").size());

        ScanCallback callback = params.scanCallback();
        // The first address is reported twice, and the next assertion expects two rows, so a
        // repeated device is listed only once.
        for (String address : new String[] { "00:11:22:33:44:55", "66:77:88:99:AA:BB", "00:11:22:33:44:55" })
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(address), null, -60, 0));
        // The colon matches the device address rows.
        assertEquals(2, shown(":").size());
        shown("66:77:88:99:AA:BB").get(0).performClick();

        // Choosing a device starts the service twice, in this order: first with a preference
        // turning on auto-connect, then with the bt_connect command naming the sensor type and its
        // address.
        assertEquals("bt_hrate_auto_connect=true", shadowOf(app).getNextStartedService().getStringExtra("param1"));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("bt_connect", intent.getStringExtra("cmd"));
        assertEquals("hrt", intent.getStringExtra("param1"));
        assertEquals("66:77:88:99:AA:BB", intent.getStringExtra("param2"));
        assertFalse(dialog().isShowing());
        // Idling once more runs pending main-thread work, after which no scan may remain active.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void scanWithoutResultsSaysSoAlsoInGerman() {
        open("Heartrate");
        scan();
        // At nine seconds the empty-result text must still be absent. One more second reaches ten,
        // when it appears, the scanning text goes and the scan is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(shown("No devices detected.").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shown("No devices detected.").size());
        assertTrue(shown("Scanning").isEmpty());
        assertTrue(scanner().getActiveScans().isEmpty());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog().isShowing());
        // Closing with the negative button starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // commit() writes synchronously, so the next activity reads German and its title, button
        // and status texts must follow the preference.
        app.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).edit().putString("language", "Deutsch").commit();
        open("Power");
        assertEquals("Leistung", shadowOf(dialog()).getTitle().toString());
        assertEquals("Fertig", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        scan();
        assertEquals(1, shown("Suche nach Sensoren").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, shown("Keine Sensoren gefunden.").size());
    }

    @Test
    public void bluetoothOffRequestsEnablingInstead() {
        // With the adapter off, tapping a sensor must ask the system to enable Bluetooth and show
        // no dialog.
        shadowOf(adapter).setEnabled(false);
        sTracksActivity activity = open("Cadence");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
