package com.gemius.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Gemius audience-measurement SDK's service, which no registry serves: started
 * with the "GemiusIdentifier" extra, it measures nothing and stops.
 */
public class MobilePlugin extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
