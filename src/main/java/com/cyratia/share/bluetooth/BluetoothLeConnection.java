/*
 * Holds the state of one Bluetooth LE link of a given device type and drives it through an Android
 * bound service. connect() resets the retry count and calls bindToService(), which binds the
 * service class chosen by deviceType; LeServiceConnection then starts the actual connect, and
 * BluetoothLeReceiver turns the service's broadcasts into the abstract callbacks. The receiver,
 * both helper tasks and the service connection read and write these package-private fields
 * directly, and registerReceiver() must be called before any broadcast can reach the receiver.
 */
package com.cyratia.share.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;

import java.security.SecureRandom;

public abstract class BluetoothLeConnection {
    BroadcastReceiver receiver = null;
    BluetoothLeService service = null;

    Context context;

    String deviceType = ""; // hrt, pwr, cad, any
    String searchTarget = ""; // characteristic name
    String address = "";
    String deviceName = "";
    /**
     * Address of the latest bind; the receiver reuses it when it reconnects after a drop.
     */
    String pendingAddress = "";

    /**
     * Starts at a random value; ConnectTask raises it before every service connect, and the
     * receiver drops events whose id differs.
     */
    int connectId = 0;
    /**
     * A value of -1 means no reconnect is wanted (set by disconnect()); connect() sets 0 and each
     * automatic reconnect adds one, so from 5 it goes to 6 and the next drop is not retried.
     */
    int reconnectCount = -1;

    ServiceConnection serviceConnection;

    boolean readEnabled = false;

    public BluetoothLeConnection(Context c, String type) {
        this.context = c;
        this.deviceType = type;
        this.connectId = new SecureRandom().nextInt();

        this.receiver = new BluetoothLeReceiver(this);
    }

    public void setSearchTarget(String name) {
        this.searchTarget = name;
    }

    void bindToService(String address) {
        this.log("");
        this.logSection("connect " + this.deviceType);
        this.log("connect id = " + this.connectId);
        this.log("address = " + address);
        this.log("");

        // An earlier binding, connected or not, is released first. disconnect() sets
        // reconnectCount to -1, so the count is kept across it.
        if (this.serviceConnection != null) {
            int count = this.reconnectCount;
            disconnect();
            this.reconnectCount = count;
        }

        this.pendingAddress = address;
        Intent intent = null;

        // Subclasses get null here when a new binding starts; disconnect() does the same when it
        // ends.
        this.onDataReceived(null);

        this.serviceConnection = new LeServiceConnection(this, address);

        this.log("bind LE Services");

        if (deviceType.equals("hrt")) {
            intent = new Intent(context, HrateLeService.class);
        }
        else if (deviceType.equals("pwr")) {
            intent = new Intent(context, PowerLeService.class);
        }
        else if (deviceType.equals("cad")) {
            intent = new Intent(context, CadenceLeService.class);
        }
        else if (deviceType.equals("any")) {
            intent = new Intent(context, BluetoothLeService.class);
        }

        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
        // LeServiceConnection.onServiceConnected.
        context.bindService(intent,
                this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void connect(String address) {
        reconnectCount = 0;
        bindToService(address);
    }

    public void setReadEnabled(boolean e) {
        this.readEnabled = e;
    }

    public void disconnect() {
        reconnectCount = -1;

        // With no service bound, only the retry count is cleared and the binding is left as it is.
        if (this.service == null) return;

        this.log("btLeService.disconnect");
        try {
            this.service.disconnect();
        }
        catch (Exception e) {
            this.log(e.toString());
        }
        // The reference is cleared even if the service's disconnect threw, so later calls return
        // early.
        this.service = null;

        this.log("unbind btServiceConnection");
        try {
            context.unbindService(this.serviceConnection);
        }
        catch (Exception e) {
            this.log(e.toString());
        }
        this.serviceConnection = null;

        this.onDataReceived(null);
    }

    public void registerReceiver() {
        IntentFilter filter;
        filter = new IntentFilter();

        filter.addAction("ACTION_ERROR");
        filter.addAction("ACTION_CONNECTED");
        filter.addAction("ACTION_DISCONNECTED");
        filter.addAction("ACTION_SERVICE_CHANGED");
        filter.addAction("ACTION_SERVICES_DISCOVERED");
        filter.addAction("ACTION_DATA_AVAILABLE");

        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregisterReceiver() {
        // Android throws IllegalArgumentException for a receiver that is not registered, so calls
        // must pair with registerReceiver().
        context.unregisterReceiver(receiver);
    }

    // Callbacks implemented in the derived class

    public abstract void onError(String msg);

    public abstract void onConnectionStateChanged(String name, String addr, String state, int reconnectCount);

    /**
     * Optional hook: receives the space-separated fields of each data broadcast, or null when a
     * binding starts or ends.
     */
    public void onDataReceived(String[] values) {
    }

    // Logging

    public abstract void log(String msg);

    public abstract void logSection(String title);
}
