/*
 * A Runnable that reaches the activity through the given listener and reports DFU completion to
 * its progress listener.
 */
package app.device;

/**
 * Reports a finished Lite update to the firmware screen's progress listener, with an empty address.
 */
public final class DfuCompleteRunnable implements Runnable {
    public final FwDfuListener listener;

    public DfuCompleteRunnable(FwDfuListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.activity.progressListener.onDfuCompleted("");
    }
}
