package app.device;

/**
 * Replays the checked-change listener with a null view and false, as if the switch had been turned
 * off.
 */
public final class CheckedChangeTask implements Runnable {
    public final SwitchSettingFragment.Callback owner;

    public CheckedChangeTask(SwitchSettingFragment.Callback callback) {
        this.owner = callback;
    }

    @Override
    public final void run() {
        this.owner.outer.checkedChangeListener.onCheckedChanged(null, false);
    }
}
