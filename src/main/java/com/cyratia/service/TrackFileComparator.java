package com.cyratia.service;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the files of the gps folder oldest first: track files are named by their start date
 * (yyyy-MM-dd-HH-mm), so the name order is the date order.
 */
class TrackFileComparator implements Comparator<File> {
    final DataService dataService;

    TrackFileComparator(DataService dataService) {
        this.dataService = dataService;
    }

    @Override
    public int compare(File a, File b) {
        return a.getName().compareTo(b.getName());
    }
}
