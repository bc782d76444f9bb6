package com.cyratia.service;

import java.io.File;
import java.io.FileFilter;

/**
 * Picks the waypoint files (*.wpt) of the WayPoints folder.
 */
class WaypointFileFilter implements FileFilter {
    final DataService dataService;

    WaypointFileFilter(DataService dataService) {
        this.dataService = dataService;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(".wpt");
    }
}
