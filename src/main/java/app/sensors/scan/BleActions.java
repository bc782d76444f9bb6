/*
 * Holds the UUID strings the app compares against, and a table that turns a full 128-bit service
 * or characteristic UUID into a readable name. Each table key is a 16-bit code placed on the
 * Bluetooth Base UUID, and lookup returns the caller's text for anything not in the table.
 */
package app.sensors.scan;

import java.util.HashMap;

/**
 * The Bluetooth LE UUIDs that the app uses, and the names of the standard GATT services and
 * characteristics, looked up by their lower-case 128-bit UUID.
 */
public class BleActions {

    /**
     * Same form as the table keys: 0x2a19 placed on the base UUID, matching the Battery Level
     * entry below.
     */
    public static final String batteryUuid = "00002a19-0000-1000-8000-00805f9b34fb";
    public static final String temperatureUuid = "00002a6e-0000-1000-8000-00805f9b34fb";
    public static final String heartRateUuid = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String powerUuid = "00002a63-0000-1000-8000-00805f9b34fb";
    public static final String cadenceUuid = "00002a5b-0000-1000-8000-00805f9b34fb";

    /**
     * Filled once by the static block; every key is lower-case because every short code passed to
     * put is lower-case.
     */
    static final HashMap<String, String> names = new HashMap<>();

    static void put(String shortUuid, String name) {
        // For example, put("180d", ...) stores the key 0000180d-0000-1000-8000-00805f9b34fb.
        names.put("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb", name);
    }

    static {
        // services
        put("1800", "Generic Access");
        put("1801", "Generic Attribute");
        put("180a", "Device Information");
        put("180d", "Heart Rate");
        put("180f", "Battery Service");
        put("1816", "Cycling Speed and Cadence");
        put("1818", "Cycling Power");
        put("181a", "Environmental Sensing");
        // characteristics
        put("2a00", "Device Name");
        put("2a01", "Appearance");
        put("2a04", "Peripheral Preferred Connection Parameters");
        put("2a05", "Service Changed");
        put("2a19", "Battery Level");
        put("2a24", "Model Number String");
        put("2a25", "Serial Number String");
        put("2a26", "Firmware Revision String");
        put("2a27", "Hardware Revision String");
        put("2a28", "Software Revision String");
        put("2a29", "Manufacturer Name String");
        put("2a37", "Heart Rate Measurement");
        put("2a38", "Body Sensor Location");
        put("2a39", "Heart Rate Control Point");
        put("2a5b", "CSC Measurement");
        put("2a5c", "CSC Feature");
        put("2a5d", "Sensor Location");
        put("2a55", "SC Control Point");
        put("2a63", "Cycling Power Measurement");
        put("2a65", "Cycling Power Feature");
        put("2a66", "Cycling Power Control Point");
        put("2a6e", "Temperature");
    }

    /**
     * The name of a service or characteristic, or the fallback for an unknown UUID.
     */
    public static String lookup(String uuid, String fallback) {
        // Exact, case-sensitive match: an upper-case UUID string misses and gets the fallback. No
        // entry maps to null, so null here means unknown.
        String name = names.get(uuid);
        return (name == null) ? fallback : name;
    }
}
