package app.device;

import android.util.Log;

import e.a.a.b_2;
import e.a.a.i.c_2;

/**
 * Only logs messages and errors; it keeps no state from the fragment.
 */
public class ErrorLogCallback implements b_2 {

    public ErrorLogCallback(EngineeringFragment fragment) {

    }

    @Override
    public void b(e.a.a.l.a message) {
        e.a.a.l.c.a logMsg = (e.a.a.l.c.a) message;
        Log.e(EngineeringFragment.TAG, logMsg.toString());
        // The message bytes are decoded with the platform default charset.
        Log.e(EngineeringFragment.TAG, "line:" + new String(logMsg.a_4));
    }

    @Override
    public void a(c_2 error) {
        Log.e(EngineeringFragment.TAG, "on error:" + error.getMessage(), error);
    }
}
