/*
 * Tags every inherited broadcast and log line with device type "cad"; all other behavior is
 * inherited.
 */
package com.cyratia.share.bluetooth;

public class CadenceLeService extends BluetoothLeService {

    public static final int defaultId = 0;

	@Override
	public String getDeviceType() {
		return "cad";
	}
}
