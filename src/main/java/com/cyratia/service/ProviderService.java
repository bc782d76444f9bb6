package com.cyratia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Companion service that DataService stops when it is destroyed.
 */
public class ProviderService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
