/*
 * Tests Srtm3Matrix on tiles of 1201 × 1201 big-endian 16-bit heights built by tile(), where the
 * height is r + 2c, so every expected value can be worked out by hand. Tiles come from a temporary
 * folder, or from a local HttpServer started by serve that records every path it is asked for.
 * altitudeAt gives -9999 wherever the tests expect no height.
 */
package geo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class Srtm3MatrixTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A whole tile whose height at row r (from the north) and column c is r + 2c. */
    public static byte[] tile() {
        // ByteBuffer writes shorts big-endian by default, two bytes per height.
        ByteBuffer b = ByteBuffer.allocate(1201 * 1201 * 2);
        for (int r = 0; r < 1201; r++)
            for (int c = 0; c < 1201; c++)
                b.putShort((short) (r + 2 * c));
        return b.array();
    }

    /** Serves tile() as N47E011.hgt on 127.0.0.1 and nothing else (404), noting each path asked. */
    public static HttpServer serve(List<String> asked) throws IOException {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            asked.add(path);
            byte[] body = path.equals("/N47E011.hgt") ? tile() : null;
            // A length of -1 sends the 404 with no body.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        return server;
    }

    static Location at(double lon, double lat) {
        Location l = new Location("test");
        l.setLongitude(lon);
        l.setLatitude(lat);
        return l;
    }

    @Test
    public void readsTilesInterpolatesAndSkipsVoids() throws Exception {
        File dir = tmp.newFolder();
        byte[] t = tile();
        Files.write(new File(dir, "N47E011.hgt").toPath(), t);
        // The bytes 0x80 0x00 make the first height -32768, which this tile uses as its void.
        t[0] = (byte) 0x80; // void at the north-west corner
        t[1] = 0;
        Files.write(new File(dir, "S01W002.hgt").toPath(), t);
        Srtm3Matrix m = new Srtm3Matrix(dir, null, "http://127.0.0.1:9/");
        // At 47.5 N, 11.25 E: row (48 − 47.5) × 1200 = 600 and column 0.25 × 1200 = 300, giving
        // 600 + 2 × 300.
        assertEquals(600 + 600, m.altitudeAt(at(11.25, 47.5)), 1e-6);
        // Half a grid step east and south gives row 600.5 and column 300.5, so the interpolated
        // height is 600.5 + 601.
        assertEquals(600.5 + 601, m.altitudeAt(at(11.25 + 1 / 2400.0, 47.5 - 1 / 2400.0)), 1e-6);
        assertEquals(1200 + 1200, m.altitudeAt(at(11.5, 47)), 1e-6); // southern edge
        // S01W002 spans −1 to 0 latitude and −2 to −1 longitude: row 600 and column 600 give 600 +
        // 1200.
        assertEquals(600 + 1200, m.altitudeAt(at(-1.5, -0.5)), 1e-6);
        // The point lies beside the void corner, so the height is reported as missing.
        assertEquals(-9999, m.altitudeAt(at(-1.9999, -0.0001)), 0);
        // No N47E012 file exists in the folder, so there is no height.
        assertEquals(-9999, m.altitudeAt(at(12.5, 47.5)), 0);
    }

    @Test
    public void nearestIsTheGridPoint() {
        // Coordinates round to the 1/1200 degree grid: 11.2504 × 1200 ≈ 13500.5 rounds to 13500,
        // which is 11.25.
        Location p = Srtm3Matrix.nearest(at(11.2504, 47.4996));
        assertEquals(11.25, p.getLongitude(), 1e-9);
        assertEquals(47.5, p.getLatitude(), 1e-9);
        // −1.0006 × 1200 = −1200.72 rounds to −1201.
        assertEquals(-1201 / 1200.0, Srtm3Matrix.nearest(at(-1.0006, 47)).getLongitude(), 1e-9);
    }

    @Test
    public void fetchesOnlyWhileEnabledAndOnlyOnce() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer server = serve(asked);
        File dir = tmp.newFolder();
        // Runnable::run carries out each fetch on the calling thread.
        Srtm3Matrix m = new Srtm3Matrix(dir, Runnable::run, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // While the matrix is disabled, no request is made.
        assertEquals(-9999, m.altitudeAt(at(11.25, 47.5)), 0);
        assertEquals(List.of(), asked);
        m.setEnabled(true);
        assertEquals(-9999, m.altitudeAt(at(11.25, 47.5)), 0);
        // The enabling query itself still returned -9999; the tile fetched then is used from this
        // call on.
        assertEquals(1200, m.altitudeAt(at(11.25, 47.5)), 1e-6);
        assertEquals(-9999, m.altitudeAt(at(12.5, 47.5)), 0); // the server has no such tile
        assertEquals(-9999, m.altitudeAt(at(12.5, 47.5)), 0);
        // The missing tile was requested only once, even though it was queried twice.
        assertEquals(List.of("/N47E011.hgt", "/N47E012.hgt"), asked);
        // Only the tile that was served is written to the folder.
        assertArrayEquals(new String[] {"N47E011.hgt"}, dir.list());
        server.stop(0);
    }
}
