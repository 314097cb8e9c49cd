package com.mivorio.dev763603.app856348;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background player the screens bind to.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
