/*
 * On click, asks for confirmation with the app name as title, the filter hint as message and a
 * Cancel button. Confirming runs FilterConfirmRunnable for the same AppController.
 */
package app.device;

import android.view.View;

import com.cynorix.isd.uno_next.R;

public final class FilterClickListener implements View.OnClickListener {
    public final AppController context;

    public FilterClickListener(AppController var1) {
        this.context = var1;
    }

    @Override
    public final void onClick(View view) {
        CommonUtils.showConfirmDialog(this.context.getActivity(), this.context.getString(R.string.app_name), this.context.getString(R.string.filter_hint), new FilterConfirmRunnable(this.context), true);
    }
}
