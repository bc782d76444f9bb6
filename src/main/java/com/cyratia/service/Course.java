package com.cyratia.service;

/**
 * A loaded course: its points in order and its length in metres.
 */
class Course {
    CoursePoint[] points;
    double totalLength;
}
