// Stand-in for an ANT+ radio, a device that cannot be had here: simulated sensors of each kind
// (hrate, power, cadence, temp) with a device number, found by a search, connected by number,
// sending the values that a caller gives them. A search or connect that finds no sensor fails
// with a timeout. Callbacks arrive on the main thread.
package ant;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AntRadio {

    public interface Receiver {
        void onFound(int deviceNumber);
        void onConnected(int deviceNumber);
        void onSearchTimeout();
        void onData(int deviceNumber, long timestamp, float[] values);
        void onLost(int deviceNumber);
    }

    /** A simulated sensor; requests holds the commands that reached it. */
    public static class Sensor {
        public final String kind;
        public final int number;
        public final List<String> requests = new ArrayList<>();
        Channel channel;

        Sensor(String kind, int number) {
            this.kind = kind;
            this.number = number;
        }
    }

    static final Map<String, Sensor> sensors = new HashMap<>();
    static final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized Sensor addSensor(String kind, int number) {
        Sensor sensor = new Sensor(kind, number);
        sensors.put(kind + number, sensor);
        return sensor;
    }

    /** Takes a sensor away; a channel connected to it loses it. */
    public static synchronized void removeSensor(String kind, int number) {
        final Sensor sensor = sensors.remove(kind + number);
        if (sensor != null && sensor.channel != null)
            sensor.channel.post(() -> sensor.channel.receiver.onLost(number));
    }

    public static synchronized void clear() {
        sensors.clear();
    }

    /** The sensor sends values to the channel connected to it, if any. */
    public static synchronized void send(String kind, int number, float... values) {
        Sensor sensor = sensors.get(kind + number);
        if (sensor != null && sensor.channel != null) {
            final Channel channel = sensor.channel;
            final long timestamp = System.currentTimeMillis();
            channel.post(() -> channel.receiver.onData(number, timestamp, values));
        }
    }

    public static Channel open(String kind, Receiver receiver) {
        return new Channel(kind, receiver);
    }

    public static class Channel {
        final String kind;
        final Receiver receiver;
        Sensor sensor;
        boolean closed;

        Channel(String kind, Receiver receiver) {
            this.kind = kind;
            this.receiver = receiver;
        }

        void post(Runnable r) {
            handler.post(() -> { if (!closed) r.run(); });
        }

        /** Reports every sensor of the kind, or a timeout after timeoutMs when there is none. */
        public void search(long timeoutMs) {
            boolean found = false;
            synchronized (AntRadio.class) {
                for (Sensor s : sensors.values())
                    if (s.kind.equals(kind)) {
                        final int number = s.number;
                        post(() -> receiver.onFound(number));
                        found = true;
                    }
            }
            if (!found)
                handler.postDelayed(() -> { if (!closed) receiver.onSearchTimeout(); }, timeoutMs);
        }

        public void connect(int number, long timeoutMs) {
            synchronized (AntRadio.class) {
                Sensor s = sensors.get(kind + number);
                if (s != null) {
                    sensor = s;
                    s.channel = this;
                    post(() -> receiver.onConnected(number));
                    return;
                }
            }
            handler.postDelayed(() -> { if (!closed) receiver.onSearchTimeout(); }, timeoutMs);
        }

        /** Hands a command to the connected sensor; false without one. */
        public synchronized boolean request(String command) {
            if (sensor == null || closed)
                return false;
            sensor.requests.add(command);
            return true;
        }

        public void close() {
            closed = true;
            synchronized (AntRadio.class) {
                if (sensor != null && sensor.channel == this)
                    sensor.channel = null;
            }
        }
    }
}
