/*
 * Runs fetchFirmwareList on its own thread, off the UI thread, and logs and swallows any failure,
 * including JSON errors.
 */
package app.device.settings;

import android.util.Log;

import java.util.ArrayList;

public class FirmwareListThread extends Thread {
   @Override
   public void run() {
      try {
         FirmwareItem.fetchFirmwareList();
      } catch (Exception e) {
         ArrayList<FirmwareItem> items = FirmwareItem.items;
         Log.e("FirmwareItem", "Update firmware list fail", e);
      }

   }
}
