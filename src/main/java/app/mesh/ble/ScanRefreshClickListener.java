/*
 * Refresh button of the mesh scan dialog: stops the current scan and rebuilds the result list from
 * devices already found. It then makes the dialog the scan listener, starts a mesh-mode scan and
 * re-enables the button 8 seconds later.
 */
package app.mesh.ble;

import android.util.Log;
import android.view.View;

import app.ble.scan.SensorDevice;
import app.ble.scan.SpeedScanHelper;

public final class ScanRefreshClickListener implements View.OnClickListener {
  public final MeshScanDialog dialog;

  public ScanRefreshClickListener(MeshScanDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    MeshScanDialog dialog = this.dialog;
    Log.e("MeshScanDialog", "Press Refresh to scan");
    v.setEnabled(false);
    dialog.progressBar.setVisibility(View.VISIBLE);
    SpeedScanHelper.instance.stopScan();
    SpeedScanHelper.instance.resetState(true);

    try {
      // Waits 200 ms between stopping the scan and reading the ready devices; an interrupt is
      // rethrown unchecked.
      Thread.sleep(200L);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }

    dialog.scanResults.clear();

    for (SensorDevice device : SpeedScanHelper.instance.getReadyDevices()) {
      if (device.scanResult == null) {
        continue;
      }
      if (!device.isRepeaterOrLite()) {
        Log.e("MeshScanDialog", "On Not SUpport Mesh=" + device.serialNumber + " " + device.getAddress());
        continue;
      }
      Log.e("MeshScanDialog", "On Finish=" + device.getAddress());
      // Only repeater or lite devices with a scan result reach this test. On the first scan any of
      // them passes; after that, only devices advertising the proxy service pass, so one
      // advertising only 0x1827 is skipped.
      if (dialog.firstScan || MeshHelper.isMeshProxyService(device.scanResult)) {
        // Unless foreign nodes are allowed, the serial must match a mesh node by name or UUID.
        if (!dialog.allowForeignNodes && !MeshHelper.hasNode(device.serialNumber)) {
          Log.e("MeshScanDialog", "Skip one not my node:" + device.serialNumber + ":" + device.getAddress());
          // A rejected device is skipped; the loop goes on with the next one.
          continue;
        }

        if (!dialog.containsDevice(device)) {
          dialog.scanResults.add(device);
        }
        continue;
      }

      Log.e("MeshScanDialog", "Skip one unprov node:" + device.serialNumber + ":" + device.getAddress());
      continue;
    }

    dialog.handler.post(new AdapterRefreshTask(dialog));
    // The dialog becomes the scan listener before refresh starts, so results from the new scan
    // reach it; the listener it replaces gets them back when the dialog goes.
    if (SpeedScanHelper.instance.listener != dialog) {
      dialog.previousListener = SpeedScanHelper.instance.listener;
    }
    SpeedScanHelper.instance.listener = dialog;
    SpeedScanHelper.meshMode = true;
    SpeedScanHelper.instance.refresh();
    // After 8000 ms the progress bar hides and this button is enabled again.
    dialog.handler.postDelayed(new ScanResetRunnable(dialog, v), 8000L);
  }
}
