/*
 * Supplies the engineer-mode menu to a RecyclerView. Each row shows a 1-based number and a label,
 * and carries a stable item id that the click handler acts on. Rows come from the parallel labels
 * and itemIds arrays or, while the device is paired, from the one-entry alternate arrays.
 * setDevice copies versions and flags from a SensorDevice and refreshes the list only when one of
 * them changes. onBindViewHolder reads those cached values to append version text or the ERV
 * state, and gives each row a ModeItemClickListener that reads the row's itemId when tapped.
 */
package app.device.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.scan.SensorDevice;

import com.cynorix.isd.uno_next.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Engineer mode menu list as RecyclerView
 */
public class EngModeAdapter extends RecyclerView.Adapter<EngModeAdapter.ModeViewHolder> {

    /**
     * ModeItemClickListener casts this to DeviceListFragment.ModeHandler; while it is null, row
     * taps do nothing.
     */
    public ModeListener listener;

    /**
     * Indexed by position and kept parallel to itemIds; removeItem trims both together so they
     * stay the same length.
     */
    public int labels[] = {
            R.string.eng_fw_ver,
            R.string.eng_sensor_ver,
            R.string.eng_wifi_ver,
            R.string.eng_calibration,
            R.string.eng_mqtt_broker_setting,
            R.string.eng_reset_baud_rate,
            R.string.eng_toggle_control_mode,
            R.string.eng_set_temp_unit,
            R.string.eng_erv_filter_reset,
            R.string.eng_wifi_dfu,
            R.string.eng_sensor_dfu,
            R.string.eng_dfu_menu,
            R.string.eng_iaq_led,
            R.string.eng_wifi_error_code,
            R.string.maxspeed,
            R.string.uno_sys_op,
            R.string.low_power_mode
    };

    /**
     * Ids are not in position order. The id, not the position, decides the version text and the
     * click action; for example, position 6 carries id 9, the ERV row.
     */
    public int itemIds[] = {
            0,
            1,
            2,
            3,
            4,
            8,
            9,
            11,
            10,
            7,
            5,
            6,
            12,
            13,
            14,
            15,
            16
    };

    public int firmwareVersion;
    public int wifiVersion;
    public int sensorVersion;
    public boolean showAlternate;
    /**
     * These replace itemIds and labels while showAlternate is set, giving a single row with id 6.
     */
    public int[] alternateIds = {6};
    public int[] alternateLabels = {R.string.eng_dfu_menu};

    public boolean erv;
    public boolean mesh;
    public SensorDevice device;

    public EngModeAdapter(ModeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return (showAlternate) ? alternateIds.length : itemIds.length;
    }

    @Override
    public ModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.eng_mode_item, parent, false);

        // Return a new holder instance
        return new ModeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ModeViewHolder holder, int position) {
        int itemId;

        //Setup number
        holder.number.setText(String.format("%d", position + 1));

        if (showAlternate) {
            if (position >= alternateIds.length) return;
            itemId = alternateIds[position];
        } else {
            if (position >= itemIds.length) return;
            itemId = itemIds[position];
        }

        // Save itemId for onclick event
        holder.itemId = itemId;

        Context context = holder.itemView.getContext();

        // Setup content
        if (holder.itemId == 0) {
            holder.content.setText(context.getString(labels[position]) + " " + formatVersion(context, firmwareVersion, "."));
        } else if (holder.itemId == 1) {
            holder.content.setText(context.getString(labels[position]) + " " + formatVersion(context, sensorVersion, "."));
        } else if (holder.itemId == 2) {
            holder.content.setText(context.getString(labels[position]) + " " + formatVersion(context, wifiVersion, "."));
        } else if (holder.itemId == 9) {
            String erv_value;
            // Below firmware 521 the ERV state is not shown; otherwise it reflects the modeOn flag
            // copied in setDevice.
            if (firmwareVersion < 521) erv_value = "N/A";
            else erv_value = (erv) ? context.getString(R.string.control_on) : context.getString(R.string.control_off);
            holder.content.setText(context.getString(labels[position]) + " " + erv_value);
        } else if (showAlternate) {
            holder.content.setText(context.getString(alternateLabels[position]));
        } else {
            holder.content.setText(context.getString(labels[position]));
        }

        // Setup onclick event
        holder.root.setOnClickListener(new ModeItemClickListener(this, holder));
    }

    /**
     * A null source is stored but leaves the cached values and the list as they are. Otherwise the
     * six derived values are compared with the cached ones, and notifyDataSetChanged runs only
     * when any of them differ, so repeated calls with unchanged data cause no rebinding. A paired
     * device switches the list to the alternate row.
     */
    public void setDevice(SensorDevice source) {
        device = source;
        if (device == null) return;

        // Fetch information
        final int firmwareVersion = device.firmwareVersion;
        final int sensorVersion = device.sensorVersion;
        final int wifiVersion = device.wifiVersion;
        final boolean showAlternate = device.paired;
        final boolean erv = device.modeOn;
        final boolean mesh = device.isRepeaterOrLite();

        if (firmwareVersion != this.firmwareVersion || sensorVersion != this.sensorVersion ||
                wifiVersion != this.wifiVersion || showAlternate != this.showAlternate ||
                erv != this.erv || mesh != this.mesh) {
            this.firmwareVersion = firmwareVersion;
            this.sensorVersion = sensorVersion;
            this.wifiVersion = wifiVersion;
            this.showAlternate = showAlternate;
            this.erv = erv;
            this.mesh = mesh;

            notifyDataSetChanged();
        }
    }

    /**
     * Splits the low 16 bits into a 4-bit, a 4-bit and an 8-bit field, and pads the last to two
     * digits; for example, 0x1203 with dot "." gives "1.2.03". Zero yields the unknown-version
     * string instead.
     */
    public static String formatVersion(Context context, int version, String dot) {
        if (version == 0) {
            return context.getString(R.string.unknown_version);
        } else {
            int hw = (version & 0xF000) >> 12;
            int sw = (version & 0x0F00) >> 8;
            int fw = (version & 0x00FF);
            return String.format("%1$d" + dot + "%2$d" + dot + "%3$02d", hw, sw, fw);
        }
    }

    /**
     * Drops every entry whose id matches, along with its label at the same index; an absent id
     * leaves the arrays unchanged. The alternate arrays are not touched, and the adapter is not
     * notified here.
     */
    public void removeItem(int itemId){
        List<Integer> newItemIds=new ArrayList<>(), newLabels=new ArrayList<>();
        for(int i=0; i<itemIds.length; i++){
            if(itemId!=itemIds[i]){
                newItemIds.add(itemIds[i]);
                newLabels.add(labels[i]);
            }
        }
        itemIds=newItemIds.stream().mapToInt(i->i).toArray();
        labels=newLabels.stream().mapToInt(i->i).toArray();
    }

    public interface ModeListener {
    }

    /**
     * Provide a reference to the views for each data item
     */
    public class ModeViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView number;
        public final TextView content;
        /**
         * Written on each bind and read by ModeItemClickListener to choose the action.
         */
        public int itemId;

        public ModeViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            number = itemView.findViewById(R.id.item_number);
            content = itemView.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + content.getText() + "'";
        }
    }
}
