/*
 * Receives the binder for the LE service bound by BluetoothLeConnection.bindToService() and stores
 * the service on that connection. On connect it casts the service to the subtype matching
 * deviceType, wires the logging listener and autoConnect flag, then starts a delayed ConnectTask
 * for the address captured at bind time. When the service is lost unexpectedly it disconnects it
 * and clears the reference.
 */
package com.cyratia.share.bluetooth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class LeServiceConnection implements ServiceConnection {
    final BluetoothLeConnection manager;
    final String address;

    LeServiceConnection(BluetoothLeConnection man, String addr) {
        this.manager = man;
        this.address = addr;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        manager.logSection("onServiceConnected");

        if (manager.deviceType.equals("hrt")) {
            // Each cast throws ClassCastException if the bound service does not match deviceType.
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            manager.service = (HrateLeService) binder.getService();
        }
        else if (manager.deviceType.equals("pwr")) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            manager.service = (PowerLeService) binder.getService();
        }
        else if (manager.deviceType.equals("cad")) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            manager.service = (CadenceLeService) binder.getService();
        }
        else if (manager.deviceType.equals("any")) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            manager.service = binder.getService();
        }

        if (manager.service == null) {
            manager.log("btLeService = null");
            return;
        }

        manager.service.listener = new BluetoothLogger(this);
        // autoConnect takes readEnabled as it stands when the service connects; later
        // setReadEnabled() calls do not reach the service through here.
        manager.service.autoConnect = manager.readEnabled;

        // connect with delay
        ConnectTask task = new ConnectTask(this);
        task.launch();
    }

    /**
     * Android calls this when the service's process is lost, not on unbindService(), so the
     * reference must be cleared here as well.
     */
    public void onServiceDisconnected(ComponentName name) {
        manager.log("onServiceDisconnected");
        if (manager.service != null) {
            manager.service.disconnect();
        }
        manager.service = null;
    }
}
