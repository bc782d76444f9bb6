package geo;

import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A named location read from a waypoint file: the name is the file name without its extension
 * and the first line holds "lon lat alt" (altitude in metres above sea level).
 */
public class Waypoint {
    String name = "";
    Location location = new Location("waypoint");

    /**
     * An unreadable file leaves the location at 0 / 0.
     */
    public void read(File file) {
        name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0)
            name = name.substring(0, dot);

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String[] fields = reader.readLine().trim().split("\\s+");
            location.setLongitude(Double.parseDouble(fields[0]));
            location.setLatitude(Double.parseDouble(fields[1]));
            location.setAltitude(Double.parseDouble(fields[2]));
        }
        catch (IOException | RuntimeException ignored) {
        }
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }
}
