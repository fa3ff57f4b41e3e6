package app.device;

import com.cynorix.isd.uno_next.MainActivity;

/**
 * Notifies the adapter that one item was inserted at the given index (despite the class name).
 */
public class ListUpdateRunnable implements Runnable {
    public final MainActivity activity;
    public final int index;

    public ListUpdateRunnable(MainActivity activity, int i) {
        this.activity = activity;
        this.index = i;
    }

    @Override
    public void run() {
        // The adapter may not exist yet, so a null adapter makes this a no-op.
        if (activity.adapter != null) {
            activity.adapter.notifyItemRangeInserted(this.index, 1);
        }
    }
}
