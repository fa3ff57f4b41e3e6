/*
 * Runnable that calls onCheckedChanged on the stored listener with a null button and false as the
 * new checked state.
 */
package app.device;

import android.widget.CompoundButton;

public final class CheckedChangeTask implements Runnable {
    public final CompoundButton.OnCheckedChangeListener owner;

    public CheckedChangeTask(CompoundButton.OnCheckedChangeListener callback) {
        this.owner = callback;
    }

    @Override
    public final void run() {
        this.owner.onCheckedChanged(null, false);
    }
}
