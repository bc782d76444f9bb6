/*
 * Issues one read of a given characteristic through the connection's current service after a 500
 * ms pause; the receiver launches it once the target is found and notification has been requested.
 */
package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import task.RepeatingTask;

class CharacteristicReadTask extends RepeatingTask {
    private final BluetoothLeConnection manager;
    private final BluetoothGattCharacteristic characteristic;

    CharacteristicReadTask(BluetoothLeConnection man,
                           BluetoothGattCharacteristic c) {
        this.manager = man;
        this.characteristic = c;
    }

    @Override
    public void perform() {
        try {
            // An interrupt only cuts the pause short; the read still follows.
            Thread.sleep(500);
        }
        catch (InterruptedException e) { }

        manager.service.readCharacteristic(characteristic);
    }
}
