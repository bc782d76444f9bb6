package com.cyratia.service;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the files of the gps folder oldest first: track files are named by their start date
 * (yyyy-MM-dd-HH-mm, or with -ss), so the name order is the date order once the extension dot
 * sorts before the '-' of the seconds, e.g. 10-00.gps before 10-00-30.gps.
 */
class TrackFileComparator implements Comparator<File> {
    final DataService dataService;

    TrackFileComparator(DataService dataService) {
        this.dataService = dataService;
    }

    @Override
    public int compare(File a, File b) {
        return a.getName().replace('.', ' ').compareTo(b.getName().replace('.', ' '));
    }
}
