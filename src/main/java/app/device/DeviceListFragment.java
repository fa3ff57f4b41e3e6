/*
 * Fragment that lists a sensor device's engineering-mode items and tracks one request/response
 * exchange with it. The adapter's items are trimmed to the device type. New device data from
 * notifyResult or setSensorData is pushed into the adapter. A request sets state to SEND_REQ,
 * shows a sending dialog, arms a 3-second timeout and notifies the listener. A STATUS_UPDATE that
 * arrives while waiting for a response cancels the timeout and reports the outcome.
 */
package app.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.list.EngModeAdapter;
import app.ble.scan.SensorDevice;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

public class DeviceListFragment extends SettingSendFragment
{
  /**
   * Null until onCreateView runs; every refresh path checks it before use.
   */
  public EngModeAdapter adapter;
  public int spanCount = 1;
  /**
   * Runnable that may be queued on handler. Hiding the dialog, starting a request, showing the
   * connecting dialog and destroying the view all remove it and reset it to null. While it is set,
   * a successful status leaves the dialog open.
   */
  public Runnable pendingCallback = null;
  /**
   * When set, status 3 shows the no-Wi-Fi dialog instead of the generic failure. It is cleared
   * after every handled status update.
   */
  public boolean wifiRetryPending = false;

  @Override
  public View onCreateView(
          LayoutInflater inflater,
          ViewGroup container,
          Bundle savedInstanceState)
  {
    View root = super.onCreateView(inflater, container, savedInstanceState);

    // The superclass may supply no view, in which case there is nothing to configure.
    if (root == null) {
      return null;
    }

    RecyclerView recyclerView = root.findViewById(R.id.list);

    Context context = root.getContext();
    // A span count of 1 or less means a single-column list.
    if (spanCount <= 1) {
      recyclerView.setLayoutManager(new LinearLayoutManager(context));
    } else {
      recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
    }

    adapter = new EngModeAdapter(new ModeHandler());
    adapter.setDevice(this.sensorData);
    // The listed engineering items depend on the device type: items a device lacks are removed
    if (adapter.device.isLite()) {
      if (adapter.device.isLiteWifiDevice()) {
        adapter.removeItem(11);
      }
      adapter.removeItem(5);
      adapter.removeItem(9);
      if (!adapter.device.isLiteWifi()) {
        adapter.removeItem(10);
        adapter.removeItem(7);
        adapter.removeItem(4);
        adapter.removeItem(2);
        adapter.removeItem(14);
      }
    } else {
      adapter.removeItem(15);
      adapter.removeItem(14);
      adapter.removeItem(16);
    }
    recyclerView.setAdapter(adapter);

    return root;
  }

  public DeviceListFragment()
  {
  }

  public DeviceListFragment(
          Activity mainActivity,
          int spanCount)
  {
    super(mainActivity, spanCount);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // Drops any queued callback so it can't run against a destroyed view.
    if (pendingCallback != null) {
      handler.removeCallbacks(pendingCallback);
      pendingCallback = null;
    }
  }

  @Override
  public synchronized void clearListener()
  {
    listener = null;
  }

  @Override
  public void hideDialog()
  {
    super.hideDialog();
    if (pendingCallback != null) {
      handler.removeCallbacks(pendingCallback);
      pendingCallback = null;
    }
  }

  @Override
  public synchronized void setSensorData(final SensorDevice data)
  {
    super.setSensorData(data);
    if (adapter != null) {
      adapter.setDevice(sensorData);
    }
  }

  @Override
  public void showConnecting()
  {
    // Without a ready BLE link the dialog is hidden instead. The superclass hideDialog is called
    // here, not this class's, so pendingCallback stays queued.
    if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
      super.hideDialog();
      return;
    }
    super.showConnecting();
    if (pendingCallback != null) {
      handler.removeCallbacks(pendingCallback);
      pendingCallback = null;
    }
  }

  @Override
  public void notifyResult(final Object data, boolean result)
  {
    // data must be a SensorDevice or null; otherwise the cast throws.
    final SensorDevice newData = (SensorDevice) data;
    // Accepts the data only when it is the object already held or nothing is held yet. Other
    // results still reach the superclass but don't replace sensorData.
    if (newData != null && (newData == sensorData || sensorData == null)) {
      sensorData = newData;
      activity.runOnUiThread(new AdapterRefreshRunnable(this));
    }
    super.notifyResult(newData, result);
  }

  @Override
  public void setState(SendState newState, int status, Object data)
  {
    // Ignores data and routes every state change through handleStatus, which passes a null device
    // to the superclass.
    handleStatus(newState, status, null);
  }

  public synchronized void handleStatus(SendState newState, int status, SensorDevice device)
  {
    // Only a status update that answers an outstanding request is handled here. Example: status 3
    // with wifiRetryPending false shows the generic send failure, while status 0 hides the dialog
    // unless pendingCallback is set.
    if (newState == SendState.STATUS_UPDATE && state == SendState.WAIT_RSP) {
      handler.removeCallbacks(timeoutTask);
      state = SendState.START;
      if (status != 0) {
        if (wifiRetryPending && status == 3) {
          new AlertDialog.Builder(activity)
              .setTitle(R.string.eng_no_wifi_connection)
              .setMessage(R.string.eng_dfu_need_wifi_connection)
              .setPositiveButton(R.string.ok, null)
              .create()
              .show();
        } else {
          showSendFailure();
        }
        hideDialog();
      } else if (pendingCallback == null) {
        hideDialog();
      }
      wifiRetryPending = false;
    }

    // Every state change, handled or not, still reaches the superclass.
    super.setState(newState, status, device);
  }

  public void sendTempDegreeUnitSet(final long serialNo, final boolean isFahrenheit, final Runnable callback)
  {
    Log.d(TAG, "sendTempDegreeUnitSetReq");
    state = SendState.SEND_REQ;
    showSending();
    // Removing before posting keeps a single timeout queued and restarts the 3000 ms window.
    handler.removeCallbacks(timeoutTask);
    handler.postDelayed(timeoutTask, 3000);
    if (this.pendingCallback != null) {
      handler.removeCallbacks(this.pendingCallback);
      this.pendingCallback = null;
    }
    // The listener must implement DeviceListCallback or the cast throws. clearListener nulls it,
    // which skips the notification.
    if (listener != null) {
      ((DeviceListCallback) listener).onTempUnitChanged(isFahrenheit);
    }
  }

  public void sendErvFilterReset(final long serialNo, final Runnable callback)
  {
    Log.d(TAG, "sendErvFilterResetReq");
    state = SendState.SEND_REQ;
    showSending();
    handler.removeCallbacks(timeoutTask);
    handler.postDelayed(timeoutTask, 3000);
    if (this.pendingCallback != null) {
      handler.removeCallbacks(this.pendingCallback);
      this.pendingCallback = null;
    }
    if (listener != null) {
      ((DeviceListCallback) listener).onRefresh();
    }
  }

  /**
   * The adapter's listener: a tapped menu item reaches this fragment through it.
   */
  public class ModeHandler implements EngModeAdapter.ModeListener
  {
    public final DeviceListFragment fragment = DeviceListFragment.this;
  }

  /**
   * Contract the fragment's listener must satisfy, because the send methods cast listener to it.
   */
  public static interface DeviceListCallback extends SendListener<SensorDevice>
  {
    public void onStart();

    public void onStop();

    public void onRetry();

    public void onRefresh();

    public void onMenuItemSelected(int itemId);

    public void onTempUnitChanged(boolean isFahrenheit);
  }
}
