package app.device;

import com.cynorix.isd.uno_next.MainActivity;

/**
 * Notifies the adapter that the item at the given index changed (despite the class name).
 */
public class ListInsertRunnable implements Runnable {
    public final MainActivity activity;
    public final int index;

    public ListInsertRunnable(MainActivity activity, int i) {
        this.activity = activity;
        this.index = i;
    }

    @Override
    public void run() {
        // The adapter may not exist yet, so a null adapter makes this a no-op.
        if (activity.adapter != null) {
            activity.adapter.notifyItemRangeChanged(this.index, 1);
        }
    }
}
