/*
 * Step that compares the firmware's maxVersion with the sensor version the device reported. A
 * sensor version at or above maxVersion logs a match and schedules a recheck; a lower one logs
 * both versions and fails the update.
 */
package app.device.settings;

import app.device.CommonUtils;

public final class VersionCompareRunnable implements Runnable {

    public final FirmwareUpdateFragment.DfuStep step;

    public VersionCompareRunnable(FirmwareUpdateFragment.DfuStep step) {
        this.step = step;
    }

    @Override
    public final void run() {
        FirmwareUpdateFragment fragment = step.fragment;
        // deviceInfo must be present when this runs. For example, maxVersion 260 with sensor
        // version 261 counts as matched, and with 259 it fails.
        if(fragment.firmware.maxVersion <= fragment.deviceInfo.sensorVersion){
            fragment.appendLog("Sensor Version Matched:"+ CommonUtils.formatVersion(fragment.deviceInfo.sensorVersion));
            fragment.scheduleRecheck();
        } else {
            fragment.appendLog("Version not match:"+CommonUtils.formatVersion(fragment.firmware.maxVersion)+"!="+CommonUtils.formatVersion(fragment.deviceInfo.sensorVersion) );
            fragment.failUpdate();
        }
    }
}
