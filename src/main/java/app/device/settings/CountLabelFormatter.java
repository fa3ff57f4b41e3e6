/*
 * Builds a position label for the firmware list, such as "(2/3)". The second number counts the
 * entries of FirmwareItem.items that match the device's series. The first is the selected item's
 * 1-based place among those matches.
 */
package app.device.settings;

import app.ble.scan.SensorDevice;
import app.util.StrBuilder;

public class CountLabelFormatter {
    public static CountLabelFormatter INSTANCE = new CountLabelFormatter();

    public String formatCounts(SensorDevice device, FirmwareItem selected) {

        int localCount = 0;
        // With no device there is nothing to match, so the total stays 0.
        if (device == null) {
            localCount = 0;
        } else {
            for (FirmwareItem it : FirmwareItem.items) {
                if (it.matchesSeries(device)) {
                    localCount += 1;
                }
            }
        }

        int selectedCount = 0;

        // Counts matching items up to and including the first whose text equals the selection,
        // ignoring case. If A, B and C match and B is selected, the count is 2. A selection that
        // is never found leaves the count equal to the total, and a null selection gives 0.
        if (selected != null) {
           for (FirmwareItem it : FirmwareItem.items) {

                if (it.matchesSeries(device)) {
                    selectedCount += 1;

                    if (it.toString().equalsIgnoreCase(selected.toString())) {
                        break ;
                    }
                }
            }
        }

        return StrBuilder.concat("(",selectedCount,"/",localCount,")");
    }


}
