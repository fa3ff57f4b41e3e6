/*
 * Decides whether the connected device needs a firmware update. When device info is known, it
 * first logs the current firmware, sensor and wifi versions. It then takes the first FirmwareItem
 * whose version range covers the device. With no match it sets progress to 100 and posts the
 * completed step. With a match it sets progress to 10, posts the please-wait step, and starts the
 * update with that item 8000 ms later on the fragment's handler.
 */
package app.device.settings;

import app.device.CommonUtils;

public final class FirmwareMatchRunnable implements Runnable {
    public final FirmwareUpdateFragment fragment;

    public FirmwareMatchRunnable(FirmwareUpdateFragment firmwareUpdateFragment) {
        fragment = firmwareUpdateFragment;
    }

    @Override
    public final void run() {
        if(fragment.deviceInfo != null){
            fragment.appendLog("Current Ver:" +
                    CommonUtils.formatVersion(fragment.deviceInfo.firmwareVersion)+
                    "/"+CommonUtils.formatVersion(fragment.deviceInfo.sensorVersion)+
                    "/"+CommonUtils.formatVersion(fragment.deviceInfo.wifiVersion)
            );
        }
        final FirmwareItem firmwareItem = firmware_matching();
        if(firmwareItem == null){
            fragment.setProgress(100);
            fragment.handler.post(new CompletedRunnable(fragment));
        } else {
            fragment.setProgress(10);
            fragment.handler.post(new PleaseWaitRunnable(fragment));
            fragment.handler.postDelayed(() -> fragment.startUpdate(firmwareItem), 8000);
        }
    }

    /**
     * Returns null when device info is missing or no item matches; if several ranges overlap, the
     * order of FirmwareItem.items decides which item wins.
     */
    private FirmwareItem firmware_matching() {
        if(fragment.deviceInfo == null){
            return null;
        }else {
            for(FirmwareItem item : FirmwareItem.items){
                if(item.inVersionRange(fragment.deviceInfo)) return item;
            }
            return null;
        }
    }
}
