package com.cyratia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Owns the GPS test provider while it runs; DataService keeps that provider while this service
 * is running.
 */
public class GpsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
