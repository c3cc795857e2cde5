// Stand-in for the Pushy push SDK's socket service: a service that only stays running.
package me.pushy.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushySocketService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
