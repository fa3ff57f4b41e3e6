/*
 * Configures the Nordic DFU service: no notification target activity, debug mode reported on, and
 * binding rejected with an exception.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;

import no.nordicsemi.android.dfu.DfuBaseService;

public class BleDfuService extends DfuBaseService {
    @Override
    public Class<? extends Activity> getNotificationTarget() {
        return null;
    }

    @Override
    public boolean isDebug() {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
