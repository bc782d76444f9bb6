package com.cyratia.service;

import android.location.Location;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a course file, one point a line as "lon lat alt" (the altitude may be left out; blank
 * lines and lines starting with '#' are skipped), into the list, with each point's distance from
 * the start and the ascent climbed so far. The ascent follows the same rules as the reversed
 * course: a step counts once it reaches 0.9 m over more than 5 m with a slope below 0.5.
 */
class CourseLoader {
    final Course course;
    final File file;
    final ArrayList<CoursePoint> list;

    CourseLoader(Course course, File file, ArrayList<CoursePoint> list) {
        this.course = course;
        this.file = file;
        this.list = list;
    }

    /**
     * A missing or unreadable file leaves the list as far as it was read.
     */
    void load() {
        double distance = 0;
        double ascentSum = 0;
        double referenceDistance = 0;
        Location previous = null;
        Location reference = null;

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                    continue;
                String[] fields = line.split("\\s+");
                Location location = new Location("course");
                location.setLongitude(Double.parseDouble(fields[0]));
                location.setLatitude(Double.parseDouble(fields[1]));
                if (fields.length > 2)
                    location.setAltitude(Double.parseDouble(fields[2]));

                if (previous != null)
                    distance += previous.distanceTo(location);
                if (reference == null)
                    reference = location;
                else {
                    double delta = distance - referenceDistance;
                    double ai = location.getAltitude() - reference.getAltitude();
                    if (delta > 5 && Math.abs(ai) >= 0.9f) {
                        if (Math.abs(ai / delta) < 0.5 && ai > 0)
                            ascentSum += ai;
                        reference = location;
                        referenceDistance = distance;
                    }
                }

                list.add(new CoursePoint(course, location, distance, ascentSum));
                previous = location;
            }
        }
        catch (IOException | RuntimeException e) {
            Log.w("CourseLoader", e.toString());
        }
        course.totalLength = distance;
    }
}
