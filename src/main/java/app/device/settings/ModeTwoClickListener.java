/*
 * Selects range 2 on the owning fragment. The index is set first so that getSelectedRange returns
 * that range, and its current value fills etValue before updateFromInput reads it.
 */
package app.device.settings;

import android.view.View;

public final class ModeTwoClickListener implements View.OnClickListener {
    public final IaqLedFragment owner;

    @Override
    public final void onClick(View view) {
        IaqLedFragment fragment = this.owner;
        fragment.selectedIndex = 2;
        fragment.etValue.setText("" + fragment.getSelectedRange().currentValue);
        fragment.updateFromInput();
    }

    public ModeTwoClickListener(IaqLedFragment owner) {
        this.owner = owner;
    }
}
