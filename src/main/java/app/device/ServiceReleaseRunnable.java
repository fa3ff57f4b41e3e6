package app.device;

/**
 * Releases the fragment's device from the MQTT service's ERV data when run.
 */
public final class ServiceReleaseRunnable implements Runnable {
    public final ErvThresholdFragment fragment;

    public ServiceReleaseRunnable(ErvThresholdFragment fragment) {
        this.fragment = fragment;
    }

    public final void run() {
        AppController.sService.releaseErvDevice(fragment.device);
    }
}
