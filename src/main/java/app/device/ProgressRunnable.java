/*
 * Holds a mode handler and a menu item id, and when run hands the id to the handler's fragment
 * listener.
 */
package app.device;

/**
 * Runs a confirmed engineering menu item (the firmware update items 5, 6 and 7 ask first): the
 * item id goes to the list fragment's callback, as an unconfirmed tap does.
 */
public final class ProgressRunnable implements Runnable {
    public final DeviceListFragment.ModeHandler handler;
    public final int itemId;

    public ProgressRunnable(DeviceListFragment.ModeHandler handler, int itemId) {
        this.handler = handler;
        this.itemId = itemId;
    }

    @Override
    public final void run() {
        DeviceListFragment fragment = handler.fragment;
        // If the fragment has no listener, the item is dropped without any effect.
        if (fragment.listener != null) {
            ((DeviceListFragment.DeviceListCallback) fragment.listener).onMenuItemSelected(itemId);
        }
    }
}
