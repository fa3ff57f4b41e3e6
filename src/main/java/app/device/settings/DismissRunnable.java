package app.device.settings;

public final class DismissRunnable implements Runnable {
    public final TimerDialogFragment fragment;

    public DismissRunnable(TimerDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Closes the dialog held by the fragment's j0 field.
        this.fragment.j0.dismiss();
    }
}
