/*
 * Turns a location into a terrain height. altitudeAt() names the one-degree tile for the position,
 * and tile() returns it from the in-memory map, or reads it from the folder, or, when enabled and
 * not yet asked, hands the name to fetch(). fetch() downloads off the caller's thread into a .part
 * file and renames it into the folder. A fetched tile is never returned on the call that asked for
 * it; a later altitudeAt() reads the file. Each tile name is requested at most once per instance,
 * even when the download fails.
 */
package geo;

import android.location.Location;

import java.io.DataInputStream;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Elevations from SRTM3 tiles: 1201 x 1201 big-endian 16-bit heights in metres, rows from north
 * to south, one tile per degree, named like N47E011.hgt after its south-west corner. Tiles are
 * read from the folder; while enabled, a missing tile is fetched once from url + tile name.
 */
public class Srtm3Matrix {
    static final int SIZE = 1201;
    static final int VOID = -32768;

    final File dir;
    final Executor executor;
    final String url;
    /**
     * Off by default, so no download starts until setEnabled(true).
     */
    boolean enabled = false;

    final HashMap<String, short[]> tiles = new HashMap<>();
    /**
     * Names already handed to fetch(). The set is never cleared, so a failed download is not
     * retried by this instance.
     */
    final HashSet<String> requested = new HashSet<>();

    /**
     * Fetches run on the executor, or on a thread of their own when it is null.
     */
    public Srtm3Matrix(File dir, Executor executor, String url) {
        this.dir = dir;
        this.executor = executor;
        this.url = url;
    }

    /**
     * An empty hook for the status lines below; a subclass can override it to record them.
     */
    public void log(String text) {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    static String tileName(double lat, double lon) {
        // floor rather than a cast, so negative coordinates fall into the tile to the south or
        // west: lat -0.5 gives -1, named S01.
        int la = (int) Math.floor(lat);
        int lo = (int) Math.floor(lon);
        return String.format(Locale.US, "%s%02d%s%03d.hgt", la < 0 ? "S" : "N", Math.abs(la), lo < 0 ? "W" : "E", Math.abs(lo));
    }

    /**
     * The grid point nearest to the location, 3 arc seconds apart.
     */
    public static Location nearest(Location location) {
        Location point = new Location("srtm3");
        // 1200 steps per degree is 3 arc seconds. For example, 47.0004 * 1200 = 56400.48 rounds to
        // 56400, which gives back 47.0.
        point.setLatitude(Math.round(location.getLatitude() * 1200) / 1200.0);
        point.setLongitude(Math.round(location.getLongitude() * 1200) / 1200.0);
        return point;
    }

    /**
     * The height interpolated between the four grid points around the location, or -9999 while
     * its tile is not there or any of the four is a void.
     */
    public double altitudeAt(Location location) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        short[] tile = tile(tileName(lat, lon));
        if (tile == null)
            return -9999;

        // Row 0 is the tile's north edge, so the row counts grid steps down from the top. Lat 47.5
        // gives (48 - 47.5) * 1200 = 600, and lon 11.25 gives col 300.
        double row = (Math.floor(lat) + 1 - lat) * (SIZE - 1);
        double col = (lon - Math.floor(lon)) * (SIZE - 1);
        // At the southern edge the row is exactly 1200 (lat 47.0 gives (48 - 47) * 1200). Clamping
        // to 1199 keeps r + 1 inside the tile and makes fr 1, so the bottom row is used.
        int r = Math.min((int) row, SIZE - 2);
        int c = Math.min((int) col, SIZE - 2);
        double fr = row - r;
        double fc = col - c;

        // The flat array is in file order, indexed row * 1201 + column.
        int h00 = tile[r * SIZE + c], h01 = tile[r * SIZE + c + 1];
        int h10 = tile[(r + 1) * SIZE + c], h11 = tile[(r + 1) * SIZE + c + 1];
        if (h00 == VOID || h01 == VOID || h10 == VOID || h11 == VOID)
            return -9999;

        // A bilinear blend: it interpolates along the upper and lower rows by fc, then between the
        // two rows by fr.
        return (h00 * (1 - fc) + h01 * fc) * (1 - fr) + (h10 * (1 - fc) + h11 * fc) * fr;
    }

    /**
     * Synchronized so the tile map and the requested set are read and changed by one caller at a
     * time.
     */
    synchronized short[] tile(String name) {
        short[] tile = tiles.get(name);
        if (tile != null)
            return tile;

        File file = new File(dir, name);
        if (file.exists()) {
            // A file shorter than 2 * 1201 * 1201 bytes ends in an EOFException, which is an
            // IOException, so it is deleted below. Bytes past that length are ignored.
            tile = new short[SIZE * SIZE];
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                for (int i = 0; i < tile.length; i++)
                    tile[i] = in.readShort();
                tiles.put(name, tile);
                log("SRTM3: read " + name);
                return tile;
            }
            catch (IOException e) {
                log("SRTM3: " + name + " " + e);
                // Deleting the unreadable file lets a later call fetch it again, but only if the
                // name was never requested before.
                file.delete();
                return null;
            }
        }

        if (enabled && requested.add(name))
            fetch(name);
        return null;
    }

    void fetch(final String name) {
        Runnable download = new Runnable() {
            @Override
            public void run() {
                log("SRTM3: request " + url + name);
                // tile() opens only the plain name, so the .part suffix keeps an incomplete
                // download out of its sight.
                File part = new File(dir, name + ".part");
                try {
                    dir.mkdirs();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url + name).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        log("SRTM3: " + name + " HTTP " + connection.getResponseCode());
                        connection.disconnect();
                        return;
                    }
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1)
                            out.write(buffer, 0, n);
                    }
                    connection.disconnect();
                    // Only a file of exactly 2 * 1201 * 1201 = 2884802 bytes is moved into place.
                    if (part.length() == 2L * SIZE * SIZE && part.renameTo(new File(dir, name)))
                        log("SRTM3: received " + name);
                    else
                        log("SRTM3: bad tile " + name + " (" + part.length() + " bytes)");
                }
                catch (IOException | RuntimeException e) {
                    log("SRTM3: " + name + " " + e);
                }
                // After a successful rename there is nothing left here, so this removes only a
                // failed or wrongly sized download.
                part.delete();
            }
        };
        if (executor != null)
            executor.execute(download);
        else
            new Thread(download).start();
    }
}
