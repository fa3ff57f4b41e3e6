/*
 * Thread whose run resets SpeedScanHelper's shared scan state; the constructor ignores its
 * activity argument.
 */
package com.cynorix.isd.uno_next;

import app.ble.scan.SpeedScanHelper;

public class BackgroundThread  extends Thread{
    @Override
    public void run() {
        super.run();
        SpeedScanHelper.instance.resetState(true);
    }

    public BackgroundThread(MainActivity activity) {
    }
}
