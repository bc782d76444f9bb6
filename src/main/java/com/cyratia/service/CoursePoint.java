package com.cyratia.service;

import android.location.Location;

/**
 * One course point with its distance from the course start and the ascent climbed so far, both
 * in metres.
 */
class CoursePoint {
    final Course course;
    final Location location;
    double distance;
    double ascent;

    CoursePoint(Course course, Location location, double distance, double ascent) {
        this.course = course;
        this.location = location;
        this.distance = distance;
        this.ascent = ascent;
    }
}
