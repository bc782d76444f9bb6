package com.cyratia.service;

import android.location.Location;

/**
 * Ring of the last 32 fixes; index counts every fix added and average is the mean altitude of
 * the newest ones.
 */
class AltitudeHistory {
    Location[] points = new Location[32];
    int index = 0;
    float average = 0f;
}
