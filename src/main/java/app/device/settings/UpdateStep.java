/*
 * Runnable base that keeps the update task it follows up on.
 */
package app.device.settings;

/**
 * A step run on the update screen's handler after the DFU service reported completion.
 */
public abstract class UpdateStep implements Runnable {
    public final UpdateTask task;

    public UpdateStep(UpdateTask task) {
        this.task = task;
    }
}
