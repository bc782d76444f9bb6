package com.cyratia.share.bluetooth;

/**
 * The LE service's log listener: it passes the service's log lines to the connection's manager.
 */
class BluetoothLogger extends BluetoothLeService.LeServiceHost {
    final LeServiceConnection host;

    BluetoothLogger(LeServiceConnection host) {
        this.host = host;
    }
}
