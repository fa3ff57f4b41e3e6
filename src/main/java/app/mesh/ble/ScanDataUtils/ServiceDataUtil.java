package app.mesh.ble.ScanDataUtils;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.util.UUID;

public class ServiceDataUtil {

    /**
     * Return the service data for the given service UUID
     *
     * @param scanResult scan result
     * @param serviceUuid service uuid
     * @return raw bytes of the service data for the given UUID, or null if there is no scan record
     */
    public static byte[] getServiceData(ScanResult scanResult, UUID serviceUuid) {
        ScanRecord scanRecord = scanResult.getScanRecord();
        byte[] serviceData = null;
        if (scanRecord != null) {
            // Returns null both when there is no scan record and when the record carries no
            // service data for this UUID.
            ParcelUuid parcelUUID = new ParcelUuid(serviceUuid);
            serviceData = scanRecord.getServiceData(parcelUUID);
        }
        return serviceData;
    }
}
