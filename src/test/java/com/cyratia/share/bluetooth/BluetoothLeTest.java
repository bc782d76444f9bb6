/*
 * Runs the service's Bluetooth LE sensor paths end to end under Robolectric. bindable creates a
 * real LE service and routes binds for its class to it; a command or a stored address then starts
 * a connection. device waits for that service's GATT, offers one notifying characteristic and
 * reports the link. send pushes raw bytes through the GATT callback, and results are read from
 * broadcasts (messages, tick) and from the log files. LE tasks run on their own threads, so await
 * polls in real time while idling the main looper, and sent copies broadcasts under the list's
 * lock.
 */
package com.cyratia.share.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.*;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;

import app.sensors.scan.ScanDialogTest;

import com.cyratia.service.ServiceHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

/** The Bluetooth LE sensors from the service's start; the test plays the adapter, the device and its GATT. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeTest {
    /**
     * Two addresses, so tests with two sensors, or with a replaced attempt, can tell the devices
     * apart.
     */
    static final String A = "00:11:22:33:44:55", B = "00:11:22:33:44:66";
    @Rule
    public final ServiceHarness h = new ServiceHarness();

    static UUID uuid(String s) {
        // Four-character ids are 16-bit Bluetooth UUIDs placed into the standard base UUID, so
        // "180d" becomes 0000180d-0000-1000-8000-00805f9b34fb; longer strings are parsed as they
        // are.
        return UUID.fromString(s.length() > 4 ? s : "0000" + s + "-0000-1000-8000-00805f9b34fb");
    }

    <T extends BluetoothLeService> T bindable(Class<T> c) {
        // The permission is granted before the service is created, and its binder is registered
        // for intents naming class c, so the service's bind reaches this very instance.
        shadowOf(h.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        T le = Robolectric.buildService(c).create().get();
        shadowOf(h.app).setComponentNameAndServiceForBindServiceForIntent(new Intent(h.app, c), new ComponentName(h.app, c), le.onBind(null));
        return le;
    }

    String log(String name) {
        try {
            // A missing or unreadable log yields empty text, so await keeps polling instead of
            // failing.
            return new String(Files.readAllBytes(h.file("log/" + name).toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    /** Real-time polling while the main looper runs: the LE tasks sleep on their own threads. */
    static void await(BooleanSupplier done) throws Exception {
        // Each round idles the main looper and sleeps 20 ms; after 10 s without done, assertTrue
        // fails the test.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The start's auto connect thread has run, so a command is not raced by it. */
    void started() throws Exception {
        h.start();
        await(() -> log("service_log.txt").contains("Connect BT devices."));
    }

    /** Once the service's GATT exists, the device connects and offers one service. */
    BluetoothGattCharacteristic device(BluetoothLeService le, String service, String chr) throws Exception {
        // bluetoothGatt is set on a service thread, hence the poll.
        await(() -> le.bluetoothGatt != null);
        BluetoothGattService s = new BluetoothGattService(uuid(service), 0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(chr), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The service writes to this descriptor to turn notifications on, which cscCadence checks.
        c.addDescriptor(new BluetoothGattDescriptor(uuid(BluetoothLeService.descriptorUuid), 0));
        s.addCharacteristic(c);
        shadowOf(le.bluetoothGatt).addDiscoverableService(s);
        shadowOf(le.device).setName("Sensor");
        // The connection is reported to the GATT callback for the device's address.
        shadowOf(le.bluetoothGatt).notifyConnection(le.device.getAddress());
        // The scan case's 2a00 characteristic skips this wait; every other case waits for the
        // logged readCharacteristic, so values sent afterwards do not race the delayed read.
        if (!chr.equals("2a00")) // the delayed read has run
            await(() -> log("service_log.txt").contains("BLE (" + le.getDeviceType() + ") readCharacteristic"));
        return c;
    }

    static void send(BluetoothLeService le, BluetoothGattCharacteristic c, int... bytes) {
        // Values are narrowed to bytes, so unsigned literals such as 0xfe can be passed as ints.
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) bytes[i];
        c.setValue(b);
        // The callback is invoked directly on the test thread, in the way a device notification
        // would arrive.
        shadowOf(le.bluetoothGatt).getGattCallback().onCharacteristicChanged(le.bluetoothGatt, c);
    }

    /** The broadcasts with the action, copied under the list's lock: service threads send too. */
    List<Intent> sent(String action) {
        List<Intent> all = shadowOf(h.app).getBroadcastIntents(), list = new ArrayList<>();
        // Service threads may add broadcasts during the loop, so the filtering runs under the
        // shadow list's lock.
        synchronized (all) {
            for (Intent i : all)
                if (action.equals(i.getAction()))
                    list.add(i);
        }
        return list;
    }

    List<String> messages(String device) {
        // Each message reads as name, msg and val joined by spaces, e.g. "Sensor connected
        // 00:11:22:33:44:55".
        List<String> list = new ArrayList<>();
        for (Intent i : sent("STRACKS_UPDATE_DEVICE_MESSAGE"))
            if (i.getStringExtra("device").equals(device))
                list.add(i.getStringExtra("name") + " " + i.getStringExtra("msg") + " " + i.getStringExtra("val"));
        return list;
    }

    Bundle tick() {
        h.ticks(1);
        List<Intent> list = sent("STRACKS_UPDATE_TRACKPOINT");
        // Extras of the newest trackpoint broadcast after one tick; with no trackpoint sent, get
        // throws.
        return list.get(list.size() - 1).getExtras();
    }

    @Test
    public void heartRateWithRrGivesHrv() throws Exception {
        HrateLeService le = bindable(HrateLeService.class);
        started();
        h.command("bt_connect", "hrt", A);
        BluetoothGattCharacteristic c = device(le, "180d", BluetoothLeService.heartRateUuid);
        assertEquals(Arrays.asList("Sensor connected " + A, "Sensor available " + A), messages("bt_hrate"));
        send(le, c, 0x10, 72, 0, 4); // RR 1024/1024 s
        // Second beat: 73 bpm and an RR of 0x0300 = 768/1024 s, which is 750 ms.
        send(le, c, 0x10, 73, 0, 3);
        Bundle tp = tick();
        assertEquals(73, tp.getInt("hrt"));
        // hrr is the latest RR, 750 ms; hrvt sums both intervals, 1000 + 750 = 1750.
        assertEquals(750f, tp.getFloat("hrr"), 0);
        assertEquals(1750, tp.getInt("hrvt"));
        // SDNN is the sample standard deviation of 1000 and 750: sqrt(2 × 125² / 1) ≈ 176.78.
        // RMSSD of the single 250 ms difference is 250, and that difference exceeds 50 ms, so
        // pNN50 is 100.
        assertEquals(176.78f, tp.getFloat("sdnn"), 0.01);
        assertEquals(250f, tp.getFloat("rmssd"), 0.01);
        assertEquals(100f, tp.getFloat("pnn50"), 0);
    }

    @Test
    public void powerAndCrankCadence() throws Exception {
        PowerLeService le = bindable(PowerLeService.class);
        started();
        h.command("bt_connect", "pwr", A);
        BluetoothGattCharacteristic c = device(le, "1818", BluetoothLeService.powerUuid);
        assertEquals(Arrays.asList("Sensor connected " + A, "Sensor available " + A), messages("bt_power"));
        // 250 W; crank 10 at 63500 ms, then 12 at 500 ms after the 1/1024 s counter wrapped
        send(le, c, 0x20, 0, 250, 0, 10, 0, 0x00, 0xfe);
        // The crank time wraps from 0xfe00 = 65024 to 0x0200 = 512, a difference of 65536 − 65024
        // + 512 = 1024 ticks, one second; 2 revolutions in 1 s give 120 rpm.
        send(le, c, 0x20, 0, 250, 0, 12, 0, 0x00, 0x02);
        Bundle tp = tick();
        assertEquals(100, tp.getInt("pwr")); // mean of 5: the reset's 0, 250, 250, 0, 0
        assertEquals(120f, tp.getFloat("cad"), 0.01);
    }

    @Test
    public void cscCadence() throws Exception {
        CadenceLeService le = bindable(CadenceLeService.class);
        started();
        h.command("bt_connect", "cad", A);
        BluetoothGattCharacteristic c = device(le, "1816", BluetoothLeService.cadenceUuid);
        send(le, c, 2, 10, 0, 0, 4);
        send(le, c, 2, 12, 0, 0, 10); // 2 revolutions in 1500 ms
        // Crank times 0x0400 = 1024 and 0x0a00 = 2560 in 1/1024 s are 1500 ms apart: 2 / 1.5 s ×
        // 60 = 80 rpm.
        assertEquals(80f, tick().getFloat("cad"), 0.01);
        // The descriptor holds ENABLE_NOTIFICATION_VALUE, so the service subscribed to the
        // characteristic.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, c.getDescriptor(uuid(BluetoothLeService.descriptorUuid)).getValue());
    }

    @Test
    public void powerMeterAndCadenceSensorKeepTheirOwnCrankCounts() throws Exception {
        PowerLeService pwr = bindable(PowerLeService.class);
        CadenceLeService cad = bindable(CadenceLeService.class);
        started();
        h.command("bt_connect", "pwr", A);
        h.command("bt_connect", "cad", B);
        BluetoothGattCharacteristic p = device(pwr, "1818", BluetoothLeService.powerUuid);
        BluetoothGattCharacteristic c = device(cad, "1816", BluetoothLeService.cadenceUuid);
        send(pwr, p, 0x20, 0, 250, 0, 10, 0, 0x00, 0x04);
        // The cadence sensor's count of 100 arrives between the power meter's two messages.
        send(cad, c, 2, 100, 0, 0, 8);
        send(pwr, p, 0x20, 0, 250, 0, 12, 0, 0x00, 0x0a); // 2 revolutions in 1500 ms
        // 80 rpm comes only from the power meter's own counts, 10 and 12, taken 1500 ms apart.
        assertEquals(80f, tick().getFloat("cad"), 0.01);
    }

    /** A failed attempt closes its GATT, and so does a new address while an attempt waits. */
    @Test
    public void failedOrReplacedAttemptClosesItsGatt() throws Exception {
        HrateLeService le = bindable(HrateLeService.class);
        started();
        h.command("bt_connect", "hrt", A);
        await(() -> le.bluetoothGatt != null);
        BluetoothGatt failed = le.bluetoothGatt;
        // A non-zero status with the new state 0 (disconnected) is a failed attempt, and its GATT
        // must be closed.
        shadowOf(failed).getGattCallback().onConnectionStateChange(failed, 133, 0);
        assertTrue(shadowOf(failed).isClosed());
        h.command("bt_connect", "hrt", A);
        // Connecting to A again creates a new GATT object.
        await(() -> le.bluetoothGatt != failed);
        BluetoothGatt waiting = le.bluetoothGatt;
        // A new address while that attempt still waits replaces it and closes the waiting GATT.
        h.command("bt_connect", "hrt", B);
        await(() -> le.bluetoothGatt != waiting);
        assertTrue(shadowOf(waiting).isClosed());
        assertEquals(B, le.device.getAddress());
    }

    @Test
    public void storedAddressesConnectAtStart() throws Exception {
        // Stored addresses for each sensor type make the start connect both devices without any
        // bt_connect command.
        h.prefs().edit().putString("bt_hrate_connect_address", A).putString("bt_power_connect_address", B).commit();
        HrateLeService hrt = bindable(HrateLeService.class);
        PowerLeService pwr = bindable(PowerLeService.class);
        h.start();
        device(hrt, "180d", BluetoothLeService.heartRateUuid);
        device(pwr, "1818", BluetoothLeService.powerUuid);
        assertEquals(Arrays.asList("Sensor connected " + A, "Sensor available " + A), messages("bt_hrate"));
        assertEquals(Arrays.asList("Sensor connected " + B, "Sensor available " + B), messages("bt_power"));
        assertTrue(hrt.autoConnect);
    }

    @Test
    public void disconnectAll() throws Exception {
        h.prefs().edit().putString("bt_hrate_connect_address", A).commit();
        HrateLeService le = bindable(HrateLeService.class);
        h.start();
        device(le, "180d", BluetoothLeService.heartRateUuid);
        // One tick after disconnect all, the heart rate device's third message reports the
        // disconnect.
        h.command("bt_disconnect", "all", null);
        h.ticks(1);
        assertEquals("Sensor disconnected " + A, messages("bt_hrate").get(2));
        assertFalse(shadowOf(le.bluetoothGatt).isConnected());
        // One unbound connection and no bound ones remain, so the disconnect binds nothing again.
        assertEquals(1, shadowOf(h.app).getUnboundServiceConnections().size()); // no rebind
        assertTrue(shadowOf(h.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void scanWritesServicesToLog() throws Exception {
        BluetoothLeService le = bindable(BluetoothLeService.class);
        started();
        h.command("bt_connect", "scan", A);
        // Generic Access (1800) with Device Name (2a00) is offered, which skips device's read
        // wait.
        device(le, "1800", "2a00");
        await(() -> !messages("bt_log").isEmpty());
        assertTrue(messages("bt_log").get(0).endsWith("files/log/bluetooth_log.txt  "));
        String log = log("bluetooth_log.txt");
        assertTrue(log, log.contains("Generic Access\n  Device Name\n    00002a00-"));
        assertTrue(log.contains("stat = unavailable"));
        // After writing the log, the scan leaves the device disconnected.
        assertFalse(shadowOf(le.bluetoothGatt).isConnected());
    }

    /** The launcher stores the chosen power meter and its ticked box for the next start and scan. */
    @Test
    public void chosenPowerMeterIsRemembered() throws Exception {
        // Auto connect is switched off first, so the dialog's box starts unticked.
        h.prefs().edit().putBoolean("bt_power_auto_connect", false).commit();
        PowerLeService le = bindable(PowerLeService.class);
        started();
        ScanDialogTest d = new ScanDialogTest();
        d.bluetoothOn();
        d.open("Power");
        CheckBox box = (CheckBox) d.shown("auto connect").get(0);
        assertFalse(box.isChecked());
        box.performClick();
        d.scan();
        // A scan result for B is fed into the first active scan's callback.
        d.scanner().getActiveScans().get(0).scanCallback().onScanResult(0, new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(B), null, -60, 0));
        // Picking B in the list stores it as the power meter's address.
        d.shown(B).get(0).performClick();
        assertEquals(B, h.prefs().getString("bt_power_connect_address", ""));
        assertTrue(h.prefs().getBoolean("bt_power_auto_connect", false));
        // Delivers each start that the dialog requested to the harness's running service.
        for (Intent i; (i = shadowOf(h.app).getNextStartedService()) != null; )
            h.controller.withIntent(i).startCommand(0, 9);
        await(() -> le.bluetoothGatt != null);
        assertTrue(le.autoConnect); // false at the start

        // After a destroy, a fresh LE instance and a new start reconnect to the stored B with auto
        // connect on.
        h.controller.destroy();
        PowerLeService again = bindable(PowerLeService.class);
        h.start();
        await(() -> again.bluetoothGatt != null);
        assertEquals(B, again.device.getAddress());
        assertTrue(again.autoConnect);

        shadowOf(h.app).clearStartedServices(); // the LE binds
        d.open("Power");
        // The remembered device B is listed exactly once.
        assertEquals(1, d.shown(B).size());
        d.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling still starts the service twice: first with the auto connect setting in
        // param1, then with B in param2.
        assertEquals("bt_power_auto_connect=true", shadowOf(h.app).getNextStartedService().getStringExtra("param1"));
        assertEquals(B, shadowOf(h.app).getNextStartedService().getStringExtra("param2"));
    }
}
