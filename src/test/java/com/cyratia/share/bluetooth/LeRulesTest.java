package com.cyratia.share.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

/** The LE service's parsing of characteristic values and the receiver's id and reconnect rules. */
@RunWith(RobolectricTestRunner.class)
public class LeRulesTest {
    final Application app = RuntimeEnvironment.getApplication();

    String parse(String uuid, int... bytes) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), 0, 0);
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) bytes[i];
        c.setValue(b);
        Robolectric.buildService(BluetoothLeService.class).create().get().broadcastCharacteristic("D", c);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getStringExtra("EXTRA_DATA");
    }

    @Test
    public void parsesHeartRatePowerAndCadence() {
        String hrt = BluetoothLeService.heartRateUuid, pwr = BluetoothLeService.powerUuid;
        // 8-bit rate, RR 1024 and 800 (1/1024 s)
        assertEquals("hrt 72 1000 781", parse(hrt, 0x10, 72, 0, 4, 0x20, 3));
        // 16-bit rate 300, energy skipped, RR 512
        assertEquals("hrt 300 500", parse(hrt, 0x19, 0x2c, 1, 9, 9, 0, 2));
        // balance 100, torque 32, crank 10 at 1024/1024 s
        assertEquals("pwr 250 100 32 10 1000", parse(pwr, 0x25, 0, 250, 0, 100, 32, 0, 10, 0, 0, 4));
        // signed power -2, wheel 5 at 4096/2048 s
        assertEquals("pwr -2 -1 -1 5 2000", parse(pwr, 0x10, 0, 0xfe, 0xff, 5, 0, 0, 0, 0, 16));
        // wheel 7 at 2048/1024 s, crank 12 at 3072/1024 s
        assertEquals("cad 7 2000 12 3000", parse(BluetoothLeService.cadenceUuid, 3, 7, 0, 0, 0, 0, 8, 12, 0, 0, 12));
        assertEquals("bat 87", parse(BluetoothLeService.batteryUuid, 87));
    }

    final List<String> states = new ArrayList<>();
    final BluetoothLeConnection c = new BluetoothLeConnection(app, "hrt") {
        public void onError(String msg) {
            states.add("error " + msg);
        }

        public void onConnectionStateChanged(String name, String addr, String state, int count) {
            states.add(state + " " + addr + " " + count);
        }

        public void log(String msg) { }

        public void logSection(String title) { }
    };

    void event(String action, String type, int id) {
        c.receiver.onReceive(app, new Intent(action).putExtra("EXTRA_TYPE", type).putExtra("EXTRA_ID", id)
                .putExtra("EXTRA_ADDR", "A").putExtra("EXTRA_DATA", "x"));
    }

    int binds() {
        return shadowOf(app).getBoundServiceConnections().size();
    }

    @Test
    public void receiverDropsStaleEventsAndRetriesUntilConnected() {
        c.connect("A");
        int id = c.connectId;
        event("ACTION_CONNECTED", "hrt", id - 1); // an older attempt
        event("ACTION_ERROR", "pwr", id); // another connection type
        assertEquals(Arrays.asList(), states);

        // a link lost before ACTION_CONNECTED is retried 6 times, then reported
        for (int i = 1; i <= 7; i++)
            event("ACTION_DISCONNECTED", "hrt", id);
        assertEquals(7, binds());
        assertEquals(Arrays.asList("disconnected  0"), states);

        // a connected link that drops is reported, not retried
        c.connect("A");
        event("ACTION_CONNECTED", "hrt", id);
        event("ACTION_DISCONNECTED", "hrt", id);
        assertEquals(8, binds());
        // after disconnect() the drop is reported and the count reset
        c.connect("A");
        c.disconnect();
        event("ACTION_DISCONNECTED", "hrt", id);
        assertEquals(0, c.reconnectCount);
        assertEquals(Arrays.asList("disconnected  0", "connected A 0", "disconnected A 0", "disconnected  0"), states);
    }
}
