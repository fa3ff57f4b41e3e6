/*
 * Stateless click listener shared through the single INSTANCE built in the static initializer. A
 * click only reads AppController.TAG into a local.
 */
package app.device;

import android.view.View;

public final class EmptyClickListener implements View.OnClickListener {
    public static final EmptyClickListener INSTANCE;

    @Override
    public final void onClick(View view) {
        String tag = AppController.TAG;
    }

    static {
        INSTANCE = new EmptyClickListener();
    }
}
