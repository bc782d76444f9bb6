/*
 * Routes the Bluetooth LE service's broadcasts to one BluetoothLeConnection, acting only on events
 * whose type matches its deviceType and whose id equals its current connectId. Connect and
 * disconnect events update the stored name and address and may start a bounded reconnect through
 * bindToService(). After service discovery it scans every GATT characteristic for the one named by
 * searchTarget, reports the device as available or unavailable, and for a match enables
 * notification and schedules a delayed read. Data broadcasts are split on spaces and passed to
 * onDataReceived().
 */
package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.sensors.scan.BleActions;

import java.util.Iterator;
import java.util.List;

class BluetoothLeReceiver extends BroadcastReceiver {
    private final BluetoothLeConnection manager;

    BluetoothLeReceiver(BluetoothLeConnection man) {
        this.manager = man;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Defaults to 0 when the extra is absent, which then passes the id check only if connectId
        // is 0.
        int id = intent.getIntExtra("EXTRA_ID",0);

        String type = intent.getStringExtra("EXTRA_TYPE");
        // The type check comes before the id check, so broadcasts for other device types are
        // dropped without logging.
        if (!type.equals(manager.deviceType)) {
            // ignore events of connections with a different type
            return;
        }

        // Data broadcasts skip the diagnostic log; every other action is logged with both ids.
        if (!action.equals("ACTION_DATA_AVAILABLE")) {
            manager.log("");
            manager.log("BT Receiver: " + action);
            manager.log("bt_type = " + manager.deviceType);
            manager.log("type = " + type);
            manager.log("service id = " + id);
            manager.log("connect id = " + manager.connectId);
        }

        // connectId moves forward on each ConnectTask run, so late events from an earlier connect
        // attempt stop here.
        if (id != manager.connectId) {
            // check ID: events must be correlated to the recent
            // connect call
            manager.log("WRONG ID: " + id);
            return;
        }

        if (action.equals("ACTION_ERROR")) {
            String data = intent.getStringExtra("EXTRA_DATA");
            manager.onError(data);
        }

        else if (action.equals("ACTION_CONNECTED")) {
            String name = intent.getStringExtra("EXTRA_NAME");
            String addr = intent.getStringExtra("EXTRA_ADDR");
            manager.log("name = " + name);
            manager.log("addr = " + addr);

            String state = "connected";
            manager.onConnectionStateChanged(name, addr, state, manager.reconnectCount);

            // The listener is notified before name and address are stored, so it gets them as
            // arguments rather than from the fields.
            manager.address = addr;
            manager.deviceName = name;
        }

        else if (action.equals("ACTION_DISCONNECTED")) {
            String name = intent.getStringExtra("EXTRA_NAME");
            String addr = intent.getStringExtra("EXTRA_ADDR");
            manager.log("name = " + name);
            manager.log("addr = " + addr);

            boolean reconnect = true;
            // A count of -1 comes from disconnect(), so the link was closed on request and is
            // reported as disconnected below.
            if (manager.reconnectCount >= 0) {
                String address = manager.pendingAddress;

                manager.log("");
                manager.logSection("CHECK RECONNECT");

                // A retry happens only when a bind address exists and no ACTION_CONNECTED has
                // stored an address since the last reported disconnect, so a link that drops after
                // connecting is reported rather than retried.
                if (manager.pendingAddress.equals("") ||
                        !manager.address.equals("")) {
                    manager.log("No active connection");
                    reconnect = false;
                }
                else if (manager.reconnectCount < 0 ||
                        manager.reconnectCount > 5) {
                    manager.log("NO RECONNECT " +
                            manager.reconnectCount);
                    reconnect = false;
                }
                else {
                    // Counts 0 to 5 are retried and raised by one; at 6 the next drop is reported.
                    // A fresh connect() at 0 thus allows retries numbered 1 through 6.
                    manager.reconnectCount ++;
                    manager.log("DO RECONNECT " +
                            manager.reconnectCount);
                    // bindToService() keeps reconnectCount across its internal disconnect(), so
                    // the raised value survives.
                    manager.bindToService(address);
                }
                // Once a retry has started the disconnect is not reported, so listeners see no
                // state change during retries.
                if (reconnect) {
                    return;
                }
            }
            else {
                // disconnected on request: no reconnect
                manager.reconnectCount = 0;
            }

            // Reached when no retry was started; the stored name and address are reported, then
            // cleared so the next connect can set them.
            String state = "disconnected";
            manager.onConnectionStateChanged(manager.deviceName,
                    manager.address, state, 0);
            manager.address = "";
            manager.deviceName = "";
        }

        else if (action.equals("ACTION_SERVICE_CHANGED")) {
            manager.log("SERVICE_CHANGED");
        }

        else if (action.equals("ACTION_SERVICES_DISCOVERED")) {
            manager.log("SERVICES_DISCOVERED");

            String target = manager.searchTarget;
            // The service stored by LeServiceConnection supplies the GATT handle, the battery read
            // and the notification request.
            BluetoothLeService service = manager.service;

            manager.log("");
            manager.logSection("GATT Services");
            manager.log("search: " + target);

            String name, uuid;
            BluetoothGattService gattService;
            BluetoothGattCharacteristic characteristic;
            BluetoothGattCharacteristic targetCharacteristic = null;
            BluetoothGattCharacteristic battery = null;

            List<BluetoothGattService> gattServices;
            BluetoothGatt gatt = service.bluetoothGatt;
            if (gatt == null) {
                gattServices = null;
            }
            else {
                gattServices = gatt.getServices();
            }
            // A missing GATT handle and an empty service list are treated alike: the target stays
            // null and the device is reported unavailable.
            if (gattServices == null || gattServices.size() == 0) {
                manager.log("No GATT services found");
            }
            else {
                Iterator<BluetoothGattService> serviceIt;
                Iterator<BluetoothGattCharacteristic> chrIt;

                serviceIt = gattServices.iterator();
                while (serviceIt.hasNext()) {
                    gattService = serviceIt.next();
                    uuid = gattService.getUuid().toString();
                    name = BleActions.lookup(uuid,
                            "Unknown Service");
                    manager.log("");
                    manager.log(name);

                    List<BluetoothGattCharacteristic> gattCharacs;
                    gattCharacs = gattService.getCharacteristics();
                    chrIt = gattCharacs.iterator();

                    while (chrIt.hasNext()) {
                        characteristic = chrIt.next();
                        uuid = characteristic.getUuid().toString();
                        name = BleActions.lookup(uuid, "Unknown");

                        // Matching is by resolved name, not UUID; if several characteristics
                        // match, the last one seen wins, and the same holds for the battery
                        // characteristic.
                        if (name.equals(target)) {
                            targetCharacteristic = characteristic;
                        }
                        if (name.equals("Battery Level")) {
                            battery = characteristic;
                        }

                        // Only the notify and read bits are decoded for the log; other properties
                        // are not shown.
                        final int properties = characteristic.getProperties();

                        String props = "props = ";
                        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            props = props + "notify ";
                        }
                        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                            props = props + "read ";
                        }

                        manager.log("  " + name);
                        manager.log("    " + uuid);
                        manager.log("    " + props);
                        manager.log("");
                    }
                }
            }

            manager.log("");

            if (targetCharacteristic == null) {
                manager.log("CHARACTERISTIC not found");
                manager.log("");
            }

            // The battery is read once, and only when the target was also found.
            if (targetCharacteristic != null) {
                if (battery != null) {
                    // add battery reading
                    service.readCharacteristic(battery);
                }

                final int properties = targetCharacteristic.getProperties();

                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    manager.log("PROPERTY_NOTIFY");
                }
                if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    manager.log("PROPERTY_READ");
                }
            }

            if (targetCharacteristic != null) {
                manager.log("");

                if (manager.deviceType.equals("hrt")) {
                    manager.logSection("HRATE DEVICE");
                }
                if (manager.deviceType.equals("pwr")) {
                    manager.logSection("POWER DEVICE");
                }
                if (manager.deviceType.equals("cad")) {
                    manager.logSection("CADENCE DEVICE");
                }
                if (manager.deviceType.equals("any")) {
                    manager.logSection("BT DEVICE");
                }
                manager.log("name = " + manager.deviceName);
                manager.log("addr = " + manager.address);

                manager.log("Update Device");
                String state = "available";

                // Reported as available before notification is enabled and the first read is
                // scheduled.
                manager.onConnectionStateChanged(manager.deviceName,
                        manager.address, state, manager.reconnectCount);

                manager.log("Start Notification");
                service.enableNotification(targetCharacteristic);

                manager.log("Read Chracteristic (delay)");
                CharacteristicReadTask task;
                // The first read goes to CharacteristicReadTask, which waits 500 ms before issuing
                // it after the notification request.
                task = new CharacteristicReadTask(manager, targetCharacteristic);
                task.launch();
            }
            else {
                // connect worked, but the target characteristic was not found
                manager.reconnectCount = 0;
                // A connected device without the searched characteristic is reported as
                // unavailable, with reconnectCount reset to 0 just above.
                manager.onConnectionStateChanged(manager.deviceName, manager.address,
                        "unavailable", 0);
            }
        }

        else if (action.equals("ACTION_DATA_AVAILABLE")) {
            String data = intent.getStringExtra("EXTRA_DATA");
            // split drops trailing empty strings, so data made only of spaces, such as a single
            // space, gives an empty array and is ignored; an empty string gives one empty field
            // and is still passed on.
            String[] values = data.split(" ");
            if (values.length < 1) {
                return;
            }
            manager.onDataReceived(values);
        }
    }
}
