package com.cyratia.share1.ant;

import android.content.Context;

import ant.AntRadio;

import java.util.HashMap;

/**
 * ANT+ sensors of the kinds hrate, power, cadence and temp, one radio channel per kind: a
 * channel searches for sensors or is connected to one by its device number. Events and values
 * go to the callbacks that a subclass overrides.
 */
public abstract class AntClient {
    static final long SEARCH_TIMEOUT_MS = 30000;
    static final String[] SEARCH_KINDS = { "hrate", "power", "cadence", "temp" };

    final Context context;
    final HashMap<String, AntRadio.Channel> channels = new HashMap<>();
    /** The device number of each kind's sensor; 0 while the channel searches. */
    final HashMap<String, Integer> devices = new HashMap<>();

    public AntClient(Context context) {
        this.context = context;
    }

    // callbacks

    public void onDeviceEvent(String device, int deviceNumber, String event, String code) {
    }

    public void onHeartRate(int deviceNumber, long timestamp, int rate, long rrTimestamp) {
    }

    /** One RR interval in 1/1024 s. */
    public void onHrv(int deviceNumber, long timestamp, float rrInterval) {
    }

    public void onPower(int deviceNumber, long timestamp, float watts) {
    }

    public void onTorque(int deviceNumber, long timestamp, float value) {
    }

    /** The cadence that a power meter reports. */
    public void onCadence(int deviceNumber, long timestamp, float value) {
    }

    /** The cadence of a cadence sensor. */
    public void onCadenceEvent(int deviceNumber, long timestamp, float value) {
    }

    /** km/h */
    public void onSpeed(int deviceNumber, long timestamp, float value) {
    }

    public void onDistance(int deviceNumber, long timestamp, float value) {
    }

    public void onTemperature(int deviceNumber, long timestamp, float value) {
    }

    // searching and connecting

    /**
     * Searches for sensors of one kind, or of all four kinds with "all": each one found
     * is reported as a "device" event; none found ends in "connect_failed" SEARCH_TIMEOUT.
     */
    public void start(String which) {
        for (String kind : SEARCH_KINDS)
            if (which.equals("all") || which.equals(kind))
                open(kind).search(SEARCH_TIMEOUT_MS);
    }

    /** Closes the channels of one kind, or all with "all", and reports them stopped. */
    public void stop(String which) {
        for (String kind : channels.keySet().toArray(new String[0]))
            if (which.equals("all") || which.equals(kind))
                close(kind, "USER_CANCELLED");
    }

    public void stopHrate() {
        stop("hrate");
    }

    public void stopPower() {
        stop("power");
    }

    public void stopCadence() {
        stop("cadence");
    }

    public void connectHrate(String deviceNumber) {
        connect("hrate", deviceNumber);
    }

    public void connectPower(String deviceNumber) {
        connect("power", deviceNumber);
    }

    public void connectCadence(String deviceNumber) {
        connect("cadence", deviceNumber);
    }

    public void connectTemp(String deviceNumber) {
        connect("temp", deviceNumber);
    }

    public void disconnectHrate() {
        stop("hrate");
    }

    public void disconnectPower() {
        stop("power");
    }

    public void disconnectCadence() {
        stop("cadence");
    }

    public void disconnectTemp() {
        stop("temp");
    }

    /** Stops the searches that still run; connected sensors stay. */
    public void disable() {
        for (String kind : channels.keySet().toArray(new String[0]))
            if (devices.get(kind) == 0)
                close(kind, "USER_CANCELLED");
    }

    /** Reports the state of every open channel again: TRACKING or SEARCHING. */
    public void refresh() {
        for (String kind : channels.keySet()) {
            int number = devices.get(kind);
            onDeviceEvent(kind, number, "state", (number != 0) ? "TRACKING" : "SEARCHING");
        }
    }

    public void calibratePower() {
        request("power", "calibrate", "CALIBRATION_REQUESTED");
    }

    public void setPowerAutoZero(boolean on) {
        request("power", on ? "auto_zero on" : "auto_zero off", on ? "AUTO_ZERO_ON" : "AUTO_ZERO_OFF");
    }

    void request(String kind, String command, String code) {
        AntRadio.Channel channel = channels.get(kind);
        boolean sent = channel != null && channel.request(command);
        onDeviceEvent(kind, sent ? devices.get(kind) : 0, "state", sent ? code : "NOT_CONNECTED");
    }

    void connect(String kind, String deviceNumber) {
        int number;
        try {
            number = Integer.parseInt(deviceNumber);
        }
        catch (NumberFormatException e) {
            onDeviceEvent(kind, 0, "connect_failed", "OTHER_FAILURE");
            return;
        }
        open(kind).connect(number, SEARCH_TIMEOUT_MS);
    }

    AntRadio.Channel open(final String kind) {
        AntRadio.Channel old = channels.remove(kind);
        if (old != null)
            old.close();
        devices.put(kind, 0);

        AntRadio.Channel channel = AntRadio.open(kind, new AntRadio.Receiver() {
            @Override
            public void onFound(int deviceNumber) {
                onDeviceEvent(kind, deviceNumber, "device", "FOUND");
            }

            @Override
            public void onConnected(int deviceNumber) {
                devices.put(kind, deviceNumber);
                onDeviceEvent(kind, deviceNumber, "connected", "TRACKING");
            }

            @Override
            public void onSearchTimeout() {
                forget(kind);
                onDeviceEvent(kind, 0, "connect_failed", "SEARCH_TIMEOUT");
            }

            @Override
            public void onData(int deviceNumber, long timestamp, float[] values) {
                dispatch(kind, deviceNumber, timestamp, values);
            }

            @Override
            public void onLost(int deviceNumber) {
                onDeviceEvent(kind, deviceNumber, "state", "DEAD");
            }
        });
        channels.put(kind, channel);
        return channel;
    }

    void forget(String kind) {
        AntRadio.Channel channel = channels.remove(kind);
        if (channel != null)
            channel.close();
        devices.remove(kind);
    }

    void close(String kind, String code) {
        int number = devices.get(kind);
        forget(kind);
        onDeviceEvent(kind, number, "stopped", code);
    }

    /**
     * Values as the sensors send them: hrate rate and RR intervals (1/1024 s), power watts, torque
     * and cadence, cadence cadence, speed (km/h) and distance, temp degrees.
     */
    void dispatch(String kind, int number, long timestamp, float[] values) {
        if (kind.equals("hrate")) {
            onHeartRate(number, timestamp, (int) values[0], timestamp);
            for (int i = 1; i < values.length; i++)
                onHrv(number, timestamp, values[i]);
        }
        else if (kind.equals("power")) {
            onPower(number, timestamp, values[0]);
            if (values.length > 1)
                onTorque(number, timestamp, values[1]);
            if (values.length > 2)
                onCadence(number, timestamp, values[2]);
        }
        else if (kind.equals("cadence")) {
            onCadenceEvent(number, timestamp, values[0]);
            if (values.length > 1)
                onSpeed(number, timestamp, values[1]);
            if (values.length > 2)
                onDistance(number, timestamp, values[2]);
        }
        else if (kind.equals("temp"))
            onTemperature(number, timestamp, values[0]);
    }
}
