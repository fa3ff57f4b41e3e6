/*
 * Pass-through to Log.d that returns Log's result.
 */
package app.device.settings;

import android.util.Log;

public class LogWrapper {
    public static int debug(String tag,String msg)
    {
        return Log.d(tag,msg);
    }
}
