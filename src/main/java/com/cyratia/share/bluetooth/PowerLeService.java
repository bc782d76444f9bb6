/*
 * Tags every inherited broadcast and log line with device type "pwr"; all other behavior is
 * inherited.
 */
package com.cyratia.share.bluetooth;

public class PowerLeService extends BluetoothLeService {

    public static final int defaultId = 0;

	@Override
	public String getDeviceType() {
		return "pwr";
	}
}
