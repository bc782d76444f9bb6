/*
 * Wraps a single GATT connection to one BLE sensor as a bound Android service. Clients get the
 * instance through fromBinder, call connect, and then learn the outcome only from broadcast
 * intents that the GATT callback sends. Every broadcast carries EXTRA_TYPE, taken from the
 * subclass's getDeviceType, and EXTRA_ID, taken from the id passed to connect. Characteristic
 * values are turned into short text records such as "hrt", "pwr", "cad", "bat" and "temp". The
 * fields bluetoothGatt and connectedAddress are shared between client calls and the GATT callback
 * thread. enableNotification coordinates with onDescriptorWrite through descriptorWritten.
 */
package com.cyratia.share.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.sensors.scan.BleActions;

import task.RepeatingTask;

import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {

	/**
	 * Matching uses exact string equality against UUID.toString(), which is lowercase, so these
	 * constants must use that form to match.
	 */
	public static final String batteryUuid = BleActions.batteryUuid;
	public static final String temperatureUuid = BleActions.temperatureUuid;
	public static final String heartRateUuid = BleActions.heartRateUuid;
	public static final String powerUuid = BleActions.powerUuid;
	public static final String cadenceUuid = BleActions.cadenceUuid;
    public static final String descriptorUuid;

    static {
        // This is the descriptor that enableNotification looks up on a characteristic and writes
        // with ENABLE_NOTIFICATION_VALUE.
        descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";
    }

	/**
	 * The host has no members of its own. log() casts listener to BluetoothLogger to reach
	 * host.manager, so any non-null listener must be of that type.
	 */
	public abstract static class LeServiceHost
	{
	}

	BluetoothAdapter bluetoothAdapter;
	BluetoothGatt bluetoothGatt;
	BluetoothDevice device;
	IBinder binder;
	String connectedAddress;
	boolean autoConnect;
	/**
	 * These two are volatile because onDescriptorWrite sets descriptorWritten on the GATT callback
	 * thread, while the retry task reads both fields on its own thread.
	 */
	volatile boolean descriptorWritten;
	volatile int writeAttempts;
	int deviceId;
	LeServiceHost listener;

	/**
	 * Works only for the binder returned by this service's onBind. Any other IBinder fails the
	 * LocalBinder cast with a ClassCastException.
	 */
	public static BluetoothLeService fromBinder(IBinder binder) {
		LocalBinder localBinder = (LocalBinder)binder;
		return localBinder.getService();
	}

	public class LocalBinder extends Binder {

		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	public BluetoothLeService() {
		this.device = null;
		this.connectedAddress = "";
		this.autoConnect = false;
		this.descriptorWritten = false;
		this.writeAttempts = 0;
        this.deviceId = 0;
        this.listener = null;
	}

	public String getDeviceType() {
		return "any";
	}

	void broadcastDeviceEvent(String actionName, BluetoothDevice device) {
		Intent eventIntent = new Intent(actionName);
		eventIntent.putExtra("EXTRA_TYPE", this.getDeviceType());
		eventIntent.putExtra("EXTRA_ID", this.deviceId);
		eventIntent.putExtra("EXTRA_NAME", device.getName());
		eventIntent.putExtra("EXTRA_ADDR", device.getAddress());
		this.sendBroadcast(eventIntent);
	}

	/**
	 * EXTRA_BYTES is always a hex dump with a trailing space, and negative bytes print unsigned:
	 * the bytes {0x16, -1} become "16 FF ". EXTRA_DATA is added only for the five known UUIDs.
	 */
	void broadcastCharacteristic(String actionName, BluetoothGattCharacteristic characteristic) {
		Intent eventIntent = new Intent(actionName);
		eventIntent.putExtra("EXTRA_TYPE", this.getDeviceType());
		eventIntent.putExtra("EXTRA_ID", this.deviceId);
		byte[] values = characteristic.getValue();
        String bytesString = "";

        if (values != null) {
            for(byte byt : values)
                bytesString = bytesString + String.format("%02X ", byt);
        }

        String uuid = characteristic.getUuid().toString();
        eventIntent.putExtra("EXTRA_BYTES", bytesString);

        // Battery and temperature both take only the first byte, read as unsigned.
        if (uuid.equals(batteryUuid)) {
            int level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            final String s = String.format("bat %d", level);
            eventIntent.putExtra("EXTRA_DATA", s);
            this.sendBroadcast(eventIntent);
            return;
        }

        if (uuid.equals(temperatureUuid)) {
            int temperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            final String s = String.format("temp %d", temperature);
            eventIntent.putExtra("EXTRA_DATA", s);
            this.sendBroadcast(eventIntent);
            return;
        }

        // Flag bit 0 picks a 16-bit rate at offset 1, which moves the next field to offset 3;
        // otherwise the rate is 8-bit and the next field is at offset 2. Energy is read only to
        // step past it and is not put in the output.
        if (uuid.equals(heartRateUuid)) {
            int offset = 2;
            int bpm = 0;
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            if ((flags & 1) != 0) {
                bpm = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                offset = 3;
            } else {
                bpm = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            }
            int energy = 0;
            // bit 3 indicates energy value is present
            if ((flags & 8) != 0) {
                energy = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
            }

            String s = String.format("hrt %d", bpm);

            // remaining values are RR intervals in 1/1024 s
            while (offset < values.length - 1) {
                int rr1024 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                float rrms = rr1024;
                rrms /= 1.024f;
                int rr = (int)(0.5f + rrms);
                s += " " + rr;
                offset += 2;
            }

            eventIntent.putExtra("EXTRA_DATA", s);

            this.sendBroadcast(eventIntent);
            return;
        }

        // Instantaneous power is a signed 16-bit value at offset 2. Optional fields follow in flag
        // order, and -1 marks a field that is absent. With all flags clear the output is "pwr P -1
        // -1 -1 -1".
        if (uuid.equals(powerUuid)) {
            int power = 0;
            int balance = -1;
            int torque = -1;
            int revolutions = -1;
            int eventTime = -1;
            int offset = 4;
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
            if ((flags & 1) != 0)
                balance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
            if ((flags & 4) != 0) {
                torque = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
            }
            if ((flags & 16) != 0) {
                // wheel revolutions and event time in 1/2048 s
                revolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset);
                offset += 4;
                // Wheel event time is in 1/2048 s; dividing by 2.048 and adding 0.5 gives rounded
                // milliseconds, so a raw 2048 becomes 1000.
                eventTime = (int)(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset) / 2.048F + 0.5F);
                offset += 2;
            }
            if ((flags & 32) != 0) {
                // crank revolutions and event time in 1/1024 s
                revolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                eventTime = (int)(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset+2) / 1.024F + 0.5F);
            }

            String str = "pwr " + power + " " + balance + " " + torque + " " + revolutions + " " + eventTime;
            eventIntent.putExtra("EXTRA_DATA", str);
            this.sendBroadcast(eventIntent);
            return;
        }

        // Flag bit 0 adds a 32-bit count and a 1/1024 s time, and bit 1 adds a 16-bit count and a
        // 1/1024 s time. Each time is converted to rounded milliseconds. Absent fields stay 0, so
        // with flags 0 the output is "cad 0 0 0 0".
        if (uuid.equals(cadenceUuid)) {
            int offset = 1;
            int cadence = 0;
            int avgCadence = 0;
            int crankRevs = 0;
            int avgCrankRevs = 0;
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if ((flags & 1) != 0) {
                crankRevs = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset);
                offset += 4;
                avgCrankRevs = (int)(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset) / 1.024F + 0.5F);
                offset += 2;
            }
            if ((flags & 2) != 0) {
                cadence = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
                avgCadence = (int)(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset) / 1.024F + 0.5F);
                offset += 2;
            }

            String s = "cad " + crankRevs + " " + avgCrankRevs + " " + cadence + " " + avgCadence;

            eventIntent.putExtra("EXTRA_DATA", s);
            this.sendBroadcast(eventIntent);
            return;
        }

		// Characteristics with an unknown UUID are still broadcast, but carry only EXTRA_BYTES and
		// no EXTRA_DATA.
		this.sendBroadcast(eventIntent);
	}

	/**
	 * When key is null, EXTRA_DATA is left out, which is how the services-discovered and
	 * service-changed events are sent.
	 */
	void broadcastMessage(String eventName, String key) {
		Intent eventIntent = new Intent(eventName);
		eventIntent.putExtra("EXTRA_TYPE", this.getDeviceType());
		eventIntent.putExtra("EXTRA_ID", this.deviceId);

		if (key != null)
			eventIntent.putExtra("EXTRA_DATA", key);

		this.sendBroadcast(eventIntent);
	}

    /**
     * Blank lines are passed on without the "BLE (type)" prefix, so they act as separators in the
     * host log.
     */
    void log(String s) {
        Log.d("BLE Service", s);

        if (listener == null)
            return;

        if (s.equals(""))
            ((BluetoothLogger)listener).host.manager.log("");
        else
            ((BluetoothLogger)listener).host.manager.log("BLE (" + getDeviceType() + ") " + s);
    }

	@Override
	public IBinder onBind(Intent intent) {
        log("onBind");
        return this.binder;
    }

	/**
	 * The GATT is closed and cleared on unbind, so the next connect cannot take the reuse path and
	 * builds a new connection.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
        log("");
        log("close");
		if (this.bluetoothGatt != null)
			this.bluetoothGatt.close();
		this.bluetoothGatt = null;
		return super.onUnbind(intent);
	}

	/**
	 * If the manager or adapter is missing, bluetoothAdapter stays null. connect, disconnect,
	 * readCharacteristic and both notification methods then return early.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        log("onCreate");
		this.binder = new LocalBinder();
		final BluetoothManager bluetoothManager = (BluetoothManager)this.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
            log("bluetoothManager = null");
			return;
		}
		this.bluetoothAdapter = bluetoothManager.getAdapter();
		if (this.bluetoothAdapter == null) {
            log("bluetoothAdapter = null");
			return;
		}
	}

	/**
	 * A true result only means a connection was requested; the real outcome arrives later as an
	 * ACTION_CONNECTED or ACTION_ERROR broadcast. The existing GATT is reused only when
	 * connectedAddress equals addr. That field is set on STATE_CONNECTED and cleared on every
	 * failure or disconnect.
	 */
	public boolean connect(String addr, int id) {
		this.deviceId = id;
        log("");
        log("connect");
		log("addr = " + addr);
		log("id   = " + id);

		if (this.bluetoothAdapter == null) {
            log("bluetoothAdapter = null");
			return false;
		}
		if (addr == null) {
            log("address = null");
			return false;
		}
		if (this.bluetoothGatt != null && addr.equals(this.connectedAddress)) {
            log("existing connection");
			return (this.bluetoothGatt.connect());
		}
		this.device = null;
		try {
			// getRemoteDevice throws for an address that is not well formed. The exception is
			// logged, device stays null, and connect returns false.
			this.device = this.bluetoothAdapter.getRemoteDevice(addr);
		}
		catch (Exception ex) {
            log(ex.toString());
		}
		if (this.device == null) {
            log("Device not found.");
			return false;
		}

        log("new connection");

		// connect by calling connectGatt()

		BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				broadcastCharacteristic("ACTION_DATA_AVAILABLE", characteristic);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                log("onCharacteristicRead");
				log("status = " + status);
				if (status == BluetoothGatt.GATT_SUCCESS)
					broadcastCharacteristic("ACTION_DATA_AVAILABLE", characteristic);
			}

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				BluetoothDevice device = gatt.getDevice();
                log("onConnectionStateChange");
				log("status = " + status);
				log("newState = " + newState);
				// A non-success status is reported only as ACTION_ERROR "STATUS n"; no
				// ACTION_DISCONNECTED is sent in this case.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					String error = "STATUS " + status;
                    log("ERROR: " + error);
					broadcastMessage("ACTION_ERROR", error);
					// As on a disconnect, the failed GATT is closed and the next connect() builds
					// a new one.
					connectedAddress = "";
					gatt.close();
					return;
				}
				// Discovery results arrive in onServicesDiscovered.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
                    log("STATE_CONNECTED");
                    connectedAddress = device.getAddress();
					broadcastDeviceEvent("ACTION_CONNECTED", device);
					// Service discovery is started only after the connection is up. Its result
					// comes back through onServicesDiscovered.
					final boolean discoverServicesStatus = bluetoothGatt.discoverServices();

					if (!discoverServicesStatus) {
                        log("discoverServices failed");
                        broadcastMessage("ACTION_ERROR", "discoverServices failed");
                        connectedAddress = "";
						gatt.close();
					}
				}
				else {
					if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        log("STATE_DISCONNECTED");
                        connectedAddress = "";
						broadcastDeviceEvent("ACTION_DISCONNECTED", device);
						gatt.close();
					}
				}
			}

			@Override
			public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                log("onDescriptorRead");
				log("status = " + status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                log("onDescriptorWrite");
				log("status = " + status);

				// Setting descriptorWritten ends the retry loop in enableNotification. A failed
				// status leaves the loop running.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					log("count = " + writeAttempts);
					descriptorWritten = true;
				}
			}

			@Override
			public void onServiceChanged(BluetoothGatt gatt) {
                log("onServiceChanged");
				broadcastMessage("ACTION_SERVICE_CHANGED", null);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                log("onServicesDiscovered");
				log("status = " + status);
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// Clients are expected to react to this broadcast by calling getGattServices
					// and then enableNotification or readCharacteristic.
					broadcastMessage("ACTION_SERVICES_DISCOVERED", null);
				}
				else {
					String errorMessage = "services discovered " + status;
                    log("ERROR: " + errorMessage);

                    broadcastMessage("ACTION_ERROR", errorMessage);
				}
			}
		};

		// A GATT held for another address, or for an attempt still waiting, is released first.
		if (this.bluetoothGatt != null)
			this.bluetoothGatt.close();

		// TRANSPORT_LE forces a BLE connection on dual-mode devices.
		this.bluetoothGatt = device.connectGatt(this, this.autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);

		this.log("connect done");
		return true;
	}

	/**
	 * Only asks the GATT to disconnect. The STATE_DISCONNECTED callback later clears
	 * connectedAddress, broadcasts the event and closes the GATT.
	 */
	public void disconnect() {
        this.log("");
        this.log("disconnect");
		if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            this.log("Adapter not initialized");
			return;
		}
		this.bluetoothGatt.disconnect();
	}

	/**
	 * Returns null until a GATT exists, and again after onUnbind has cleared it.
	 */
	public List<BluetoothGattService> getGattServices() {

		if (this.bluetoothGatt == null)
			return null;

		return this.bluetoothGatt.getServices();
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.log("");
        this.log("readCharacteristic");
		if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            this.log("Adapter not initialized");
			return;
		}
		this.bluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * setCharacteristicNotification turns on delivery only on this device. For the four listed
	 * sensor UUIDs, the descriptor write then turns notifications on at the sensor, and the retry
	 * task handles that write away from the caller.
	 */
	public void enableNotification(final BluetoothGattCharacteristic characteristic) {
        this.log("");
        this.log("startNotification");
        this.log(characteristic.getUuid().toString());
		if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            this.log("Adapter not initialized");
			return;
		}

		this.log("setCharacteristicNotification");

        boolean setOK = this.bluetoothGatt.setCharacteristicNotification(characteristic, true);
        this.log(setOK ? "OK" : "FAILED");

		// Only heart rate, power, cadence and temperature get the descriptor write; others have
		// notifications enabled locally only.
		if (!characteristic.getUuid().toString().equals(heartRateUuid) && !characteristic.getUuid().toString().equals(powerUuid) && !characteristic.getUuid().toString().equals(cadenceUuid) && !characteristic.getUuid().toString().equals(temperatureUuid))
			return;

		final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUuid));
		if (descriptor == null) {
            this.log("ERROR: DESCRIPTOR == null");
			return;
		}

		this.log("WRITE DESCRIPTOR");

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// Both flags are reset before the task starts, so a confirmation left from an earlier
		// descriptor write cannot end this loop early.
		this.descriptorWritten = false;
		this.writeAttempts = 0;

		// retry the descriptor write until it is confirmed, at most 10 times
		RepeatingTask task = new RepeatingTask() {

			@Override
			public void perform() {

                // writeAttempts++ < 10 passes for values 0 through 9, so the loop makes at most
                // ten writes 200 ms apart, about two seconds in total. It stops sooner once
                // onDescriptorWrite confirms a write.
                while (!descriptorWritten && writeAttempts++ < 10) {

                    if (bluetoothGatt != null)
                        bluetoothGatt.writeDescriptor(descriptor);

                    try {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException ex) {}
                }
			}
		};

		task.execute();
	}

	/**
	 * Disabling changes only local delivery; unlike enableNotification, it does not write the
	 * sensor's descriptor.
	 */
	public void disableNotification(BluetoothGattCharacteristic characteristic) {
        this.log("");
        this.log("stopNotification");
        this.log(characteristic.getUuid().toString());
		if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
            this.log("Adapter not initialized");
			return;
		}
		this.log("setCharacteristicNotification");

        boolean setOK = this.bluetoothGatt.setCharacteristicNotification(characteristic, false);
        this.log(setOK ? "OK" : "FAILED");
    }
}
