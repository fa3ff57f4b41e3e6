/*
 * Fills a RecyclerView from a SensorDevice's active channel list, one platform two-line row per
 * channel. Binding and counting both lock on the adapter, so code that replaces model under that
 * same lock cannot interleave with a bind.
 */
package app.device;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.scan.FanController;
import app.ble.scan.SensorDevice;

import com.cynorix.isd.uno_next.R;

/**
 * Lists the ERV units of one sensor that report an error: one row per active channel, with its
 * slot id and its 12-bit error code. The rows are read from the model on every bind, so a
 * notifyDataSetChanged after a status update shows the latest codes.
 */
public class ErvErrorAdapter extends RecyclerView.Adapter<ErvErrorAdapter.ErrorViewHolder> {
    public final Activity activity;
    /**
     * Not final: it may be replaced or set to null, and a null model shows no rows.
     */
    public SensorDevice model;

    public ErvErrorAdapter(Activity activity, SensorDevice model) {
        this.activity = activity;
        this.model = model;
    }

    @Override
    public ErrorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        return new ErrorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ErrorViewHolder holder, int position) {
        synchronized (this) {
            // Guards against a list that shrank between getItemCount and this bind; such a row
            // keeps whatever text its recycled view last showed.
            if (model == null || position >= model.activeChannels.size()) {
                return;
            }
            FanController channel = model.activeChannels.get(position);
            // The title is the resource text, a space, then # and the slot, so slot 2 gives
            // "<erv_error text> #2".
            holder.titleView.setText(activity.getString(R.string.erv_error) + " #" + channel.slot);
            // The code shown is the channel's speedLevel, printed in decimal.
            holder.codeView.setText(String.valueOf(channel.speedLevel));
        }
    }

    @Override
    public synchronized int getItemCount() {
        // A null model counts as an empty list.
        return model == null ? 0 : model.activeChannels.size();
    }

    public static class ErrorViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView codeView;

        public ErrorViewHolder(View itemView) {
            super(itemView);
            // text1 and text2 are the two TextViews of the simple_list_item_2 layout inflated in
            // onCreateViewHolder.
            titleView = itemView.findViewById(android.R.id.text1);
            codeView = itemView.findViewById(android.R.id.text2);
        }
    }
}
