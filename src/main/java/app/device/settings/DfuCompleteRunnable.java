/*
 * Posted task that reports DFU completion to the fragment's dfuListener, passing an empty string
 * as the argument.
 */
package app.device.settings;

public final class DfuCompleteRunnable implements Runnable {

    public final UploadStateListener holder;

    public DfuCompleteRunnable(UploadStateListener firmwareUpdateFragment) {
        holder = firmwareUpdateFragment;
    }

    @Override
    public final void run() {
        holder.fragment.dfuListener.onDfuCompleted("");
    }
}
