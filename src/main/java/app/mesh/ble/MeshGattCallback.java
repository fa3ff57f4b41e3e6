/*
 * GATT callback that binds a device during mesh add-connect. Once connected, it discovers
 * services, picks the write and notify characteristics of the known service, enables notifications
 * and stores the GATT on the device. Bind replies then arrive as notifications. Each outcome is
 * posted to the activity's handler as BindConnectedTask, BindSuccessTask or DiscoveryErrorTask, so
 * the follow-up runs on that handler instead of the Bluetooth callback thread.
 */
package app.mesh.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;

import app.ble.scan.SpeedScanHelper;

import java.util.Arrays;

public class MeshGattCallback extends BluetoothGattCallback {
  public final MeshAddConnectActivity activity;

  public MeshGattCallback(MeshAddConnectActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    super.onCharacteristicChanged(gatt, characteristic);
    Log.i("MeshAddConnectActivity", "Changed:" + gatt.getDevice().getAddress() + ": " + Arrays.toString(characteristic.getValue()));
    byte[] v = characteristic.getValue();
    String addr = gatt.getDevice().getAddress();

    Log.e("MeshAddConnectActivity", "Changed Response:" + Arrays.toString(v));
    // Accepts only replies of at least 3 bytes with opcode 7 and byte 2 equal to 1, the length
    // handleStartResponse reads.
    if (v.length >= 3 && v[0] == 7 && v[2] == 1) {
      // The device gets the scan helper's repository as its store before it parses the reply, and
      // the success task follows 300 ms later.
      this.activity.bleDevice.deviceStore = SpeedScanHelper.instance.repository;
      Log.e("MeshAddConnectActivity", "@@M Set bind response=" + this.activity.bleDevice.handleStartResponse(v));
      this.activity.handler.postDelayed(new BindSuccessTask(this), 300L);
    }
  }

  @Override
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    super.onConnectionStateChange(gatt, status, newState);
    String address = gatt.getDevice().getAddress();

    Log.i("MeshAddConnectActivity", "@@M Conn State Changed:" + address + " " + SpeedScanHelper.stateName(newState) + " " + newState);
    // Only a connect leads to service discovery; any other state change is just logged.
    if (newState == BluetoothProfile.STATE_CONNECTED) {
      gatt.discoverServices();
    }
  }

  @Override
  public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    super.onDescriptorWrite(gatt, descriptor, status);
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    super.onServicesDiscovered(gatt, status);
    String address = gatt.getDevice().getAddress();

    try {
      // If the service or a characteristic is absent, a null makes a later call throw, and control
      // lands in the catch.
      BluetoothGattService service = gatt.getService(SpeedScanHelper.SERVICE_UUID);
      this.activity.bleDevice.writeCharacteristic = service.getCharacteristic(SpeedScanHelper.WRITE_CHAR_UUID);
      this.activity.bleDevice.notifyCharacteristic = service.getCharacteristic(SpeedScanHelper.NOTIFY_CHAR_UUID);

      BluetoothGattCharacteristic writeCharacteristic = this.activity.bleDevice.writeCharacteristic;

      boolean written = gatt.writeCharacteristic(writeCharacteristic);
      // Notifications need both the local flag and ENABLE_NOTIFICATION_VALUE written to the client
      // configuration descriptor on the device.
      boolean result = gatt.setCharacteristicNotification(this.activity.bleDevice.notifyCharacteristic, true);
      BluetoothGattDescriptor descriptor = this.activity.bleDevice.notifyCharacteristic.getDescriptor(SpeedScanHelper.CLIENT_CONFIG_UUID);

      descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      result = gatt.writeDescriptor(descriptor);

      Log.e("MeshAddConnectActivity", "writeDescriptor = " + result);

      MeshAddConnectActivity activity = this.activity;
      // The GATT is stored only after every setup call has returned; BindClickListener later
      // writes through it.
      activity.bleDevice.gatt = gatt;
      activity.handler.post(new BindConnectedTask(this));
    } catch (Exception e) {
      // If the failure came before the assignment above, this closes whatever GATT was stored
      // earlier, not the one passed in; a failure while closing, such as none being stored, is
      // only logged.
      try {
        this.activity.bleDevice.gatt.close();
        this.activity.bleDevice.gatt = null;
      } catch (Exception closeError) {
        Log.e("MeshAddConnectActivity", "Close Discovery device fail:" + address, closeError);
      }

      // The error task is posted whether or not the close worked.
      this.activity.handler.post(new DiscoveryErrorTask(this));
    }
  }
}
