/*
 * RecyclerView adapter that shows one row for each sensor a SensorDevice has enabled, with a name,
 * an icon and a formatted reading. setSensorData rebuilds the ordered list of sensor type codes.
 * onBindViewHolder maps each code to a label and icon, then calls updateValue for the value text
 * and its threshold color. Tapping a row records the selected type, redraws every row and tells
 * the ItemClickListener. The temperature unit comes from default shared preferences, and a
 * registered listener redraws the rows when it changes.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.scan.SensorDevice;

import com.cynorix.isd.uno_next.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SensorAdapter extends RecyclerView.Adapter<SensorAdapter.SensorViewHolder> {
    /**
     * Indexed by severity level 0 to 3, the same order applyThresholdColor walks. Because the
     * array is static, every constructor call overwrites these starting RGB values for all adapter
     * instances.
     */
    public static final int[] colors = {
            Color.rgb(74, 74, 74), //Normal
            Color.rgb(223, 175, 3), //Warning
            Color.rgb(208, 2, 27), //Danger
            Color.rgb(103, 58, 183) //Fatal
    };

    /**
     * Used when binding to look up label strings, icons and the selection colors.
     */
    public Context context;
    /**
     * Layout inflated for every row in onCreateViewHolder; its views are found by id in
     * SensorViewHolder.
     */
    public int layoutRes;
    /**
     * Fills valueView for one sensor type code while holding the sensorData monitor. Every case
     * first checks isDataFresh(false) and the sensor's availability mask. When both pass, it shows
     * the reading with its unit; otherwise it shows "--" with the same unit in the normal color. A
     * code with no case leaves the view untouched.
     */
    public final void updateValue(TextView valueView, int type) {
        // sensorData must be non-null here, since it is the lock; onBindViewHolder checks this
        // before calling.
        synchronized (sensorData) {
            // In the integer cases, color holds the format pattern "%d" rather than a color value.
            String value, color;
            switch (type) {
                case 11: // PM1
                    // PM1 checks mask 16, the same bit as PM10, and is graded against PM10_LEVELS.
                    if (sensorData.isDataFresh(false) && sensorData.hasAvailableSensor((short) 16)) {
                        color = "%d";
                        int pm25 = sensorData.pm1Value;
                        value = String.format(color, pm25);

                        // There is no space before the unit, so a reading of 12 shows as 12μg/m3.
                        value += "\u03bcg/m3";
                        valueView.setText(value);
                        // The text color comes from the PM10 thresholds; see applyThresholdColor
                        // for how a level is picked.
                        applyThresholdColor(valueView, pm25, SensorDevice.PM10_LEVELS);
                    } else {
                        value = "-- \u03bcg/m3";
                        valueView.setText(value);
                        valueView.setTextColor(colors[0]);
                    }
                    break;
                case 1: // PM2.5
                    // PM2.5 requires mask 32 and is graded against PM25_LEVELS.
                    if (sensorData.isDataFresh(false) && sensorData.hasAvailableSensor((short) 32)) {
                        color = "%d";
                        int pm25 = sensorData.pm25;
                        value = String.format(color, pm25);

                        value += "\u03bcg/m3";
                        valueView.setText(value);
                        applyThresholdColor(valueView, pm25, SensorDevice.PM25_LEVELS);
                    } else {
                        value = "-- \u03bcg/m3";
                        valueView.setText(value);
                        valueView.setTextColor(colors[0]);
                    }
                    break;
                case 4: // temperature

                    // Temperature checks mask value 3 and is always drawn in the normal color,
                    // since there are no thresholds for it.
                    if (sensorData.isDataFresh(false) && sensorData.hasAvailableSensor((short) 3)) {
                        DecimalFormat decimalFormat = new DecimalFormat("0.#");
                        String temp;
                        float temperature = sensorData.temperature;
                        // Only tempUnit 1 gives Fahrenheit. Any other value, including the -1
                        // stored when no preference exists, gives Celsius.
                        if (this.tempUnit == 1) {
                            // Example: 21.5°C becomes 21.5 × 1.8 + 32 = 70.7. DecimalFormat "0.#"
                            // keeps at most one decimal, so the text is 70.7°F.
                            float tempF = (float)(temperature*1.8f)+32;
                            temp = decimalFormat.format(tempF)+"°F";
                        } else {
                            temp = decimalFormat.format(temperature)+"°C";
                        }
                        valueView.setText(temp);
                        valueView.setTextColor(colors[0]);
                    } else {
                        // The placeholder follows the same unit choice, so it shows "-- °F" only
                        // when tempUnit is 1.
                        if (this.tempUnit == 1) {
                            value = "-- °F";
                        } else {
                            value = "-- °C";
                        }
                        valueView.setText(value);
                        valueView.setTextColor(colors[0]);
                    }
                    break;
                case 3: // humidity

                    // Humidity checks mask 4 and uses no thresholds.
                    if (sensorData.isDataFresh(false) && sensorData.hasAvailableSensor((short) 4)) {
                        DecimalFormat decimalFormat = new DecimalFormat("0.#");
                        color = "%d";
                        // Humidity is rounded to a whole percent, so 45.6 shows as 46%.
                        int value2 = Math.round(sensorData.humidity) ;
                        value = String.format(color, value2);
                        value += "%";
                        valueView.setText(value);
                        valueView.setTextColor(colors[0]);
                    } else {
                        value = "-- %";
                        valueView.setText(value);
                        valueView.setTextColor(colors[0]);
                    }
                    break;
                case 2: // PM10

                    // PM10 checks mask 16 and is graded against PM10_LEVELS.
                    if (sensorData.isDataFresh(false) && sensorData.hasAvailableSensor((short) 16)) {
                        color = "%d";
                        int pm10 = sensorData.pm10;
                        value = String.format(color, pm10);
                        value += "\u03bcg/m3";
                        valueView.setText(value);
                        applyThresholdColor(valueView, pm10, SensorDevice.PM10_LEVELS);
                    } else {
                        value = "-- \u03bcg/m3";
                        valueView.setText(value);
                        valueView.setTextColor(colors[0]);
                    }
                    break;

                case 7: // TVOC
                    // TVOC checks mask 64.
                    if (sensorData.isDataFresh(false) && sensorData.hasAvailableSensor((short) 64)) {
                        // "0.##" keeps at most two decimals and drops trailing zeros, so 0.5 shows
                        // as 0.5ppm and 1.234 shows as 1.23ppm.
                        DecimalFormat decimalFormat2 = new DecimalFormat("0.##");
                        float tvoc = sensorData.tvoc;
                        value = decimalFormat2.format(tvoc);
                        value += "ppm";
                        valueView.setText(value);
                        applyThresholdColor(valueView, tvoc, SensorDevice.TVOC_LEVELS);
                    } else {
                        value = "-- ppm";
                        valueView.setText(value);
                        valueView.setTextColor(colors[0]);
                    }
                    break;

                case 6: // HCHO
                    // HCHO checks mask 128 and uses the same two-decimal format as TVOC.
                    if (sensorData.isDataFresh(false) && sensorData.hasAvailableSensor((short) 128)) {
                        DecimalFormat decimalFormat2 = new DecimalFormat("0.##");
                        float hcho = sensorData.hcho;
                        value = decimalFormat2.format(hcho);
                        value+= "ppm";
                        valueView.setText(value);
                        applyThresholdColor(valueView, hcho, SensorDevice.HCHO_LEVELS);
                    } else {
                        value = "-- ppm";
                        valueView.setText(value);
                        valueView.setTextColor(colors[0]);
                    }
                    break;

                case 0: // CO2

                    // CO2 checks mask 8 and is shown as a whole number of ppm.
                    if (sensorData.isDataFresh(false) && sensorData.hasAvailableSensor((short) 8)) {
                        color = "%d";
                        int co2 = sensorData.co2;
                        value = String.format(color, co2);
                        value += "ppm";
                        valueView.setText(value);
                        applyThresholdColor(valueView, co2, SensorDevice.CO2_LEVELS);
                    } else {
                        value = "-- ppm";
                        valueView.setText(value);
                        valueView.setTextColor(colors[0]);
                    }
                    break;

                case 5: // CO

                    // CO checks mask 512 and is shown as a whole number of ppm.
                    if (sensorData.isDataFresh(false) && sensorData.hasAvailableSensor((short) 512)) {
                        color = "%d";
                        int co = sensorData.co;
                        value = String.format(color, co);
                        value += "ppm";
                        valueView.setText(value);
                        applyThresholdColor(valueView, co, SensorDevice.CO_LEVELS);
                    } else {
                        value = "-- ppm";
                        valueView.setText(value);
                        valueView.setTextColor(colors[0]);
                    }
                    break;

                case 8: // O3

                    // O3 checks mask 256 and is graded against O3_LEVELS.
                    if (sensorData.isDataFresh(false) && sensorData.hasAvailableSensor((short) 256)) {
                        DecimalFormat decimalFormat2 = new DecimalFormat("0.##");
                        float o3 = sensorData.o3;
                        value = decimalFormat2.format(o3);

                        value += "ppm";
                        valueView.setText(value);
                        applyThresholdColor(valueView, o3, SensorDevice.O3_LEVELS);
                    } else {
                        value = "-- ppm";
                        valueView.setText(value);
                        valueView.setTextColor(colors[0]);
                    }
                    break;

                case 9: // light

                    // Light checks mask 1024 and is always drawn in the normal color.
                    if (sensorData.isDataFresh(false) && sensorData.hasAvailableSensor((short) 1024)) {
                        color = "%d";
                        int light = sensorData.lux;
                        value = String.format(color, light);
                        // Unlike the other units, lux has a leading space, so 300 shows as 300
                        // lux.
                        value += " lux";
                        valueView.setText(value);
                        valueView.setTextColor(colors[0]);
                    } else {
                        value = "-- lux";
                        valueView.setText(value);
                        valueView.setTextColor(colors[0]);
                    }
                    break;


                default:
                    break;
            }
        }
    }

    /**
     * Receives the sensor type code of a tapped row, not its position. It is called after
     * selectedType has been updated.
     */
    public interface ItemClickListener {
        void onItemClick(int type);
    }

    /**
     * Sensor type codes in display order. setSensorData, getItemCount, getPositionByType and
     * onBindViewHolder all access it under the adapter's own monitor.
     */
    public final List<Integer> sensorTypes = new ArrayList<>();
    /**
     * Null until setSensorData is given a device. updateValue also uses this object as its lock.
     */
    public SensorDevice sensorData;


    public ItemClickListener listener;
    /**
     * Compared with type codes, not positions, so the selection stays on the same sensor when rows
     * are rebuilt.
     */
    public int selectedType;//-1 for none selected
    /**
     * Read from the "UNOnext_temp_unit" preference; the value 1 means Fahrenheit.
     */
    public int tempUnit;

    public SharedPreferences prefs;


    /**
     * Kept in a field because SharedPreferences does not keep strong references to registered
     * listeners, so an unreferenced listener could be garbage collected.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    /**
     * Walks the first three thresholds in order and uses the color of the first one the value does
     * not exceed; a value above all three gets colors[3]. threshold_list needs at least three
     * entries. Example with thresholds {12, 35, 55}: 30 gives colors[1], 55 gives colors[2] and 80
     * gives colors[3].
     */
    public final void applyThresholdColor(TextView text, float value, float[] threshold_list){
        for (int i = 0; i < 3; i++) {
            if (value <= threshold_list[i]) {
                text.setTextColor(colors[i]);
                return;
            }
        }
        text.setTextColor(colors[3]);
    }
    @Override
    public void onBindViewHolder(SensorViewHolder holder, int position) {
        // Locks the same monitor as the synchronized methods, so setSensorData cannot change the
        // list while a row is being bound.
        synchronized (this) {
            // If the list shrank before the redraw, a position past its end leaves the holder as
            // it was.
            if (sensorTypes.size() > position) {
                int type = sensorTypes.get(position);

                // A type code with no case leaves name null, and setText(null) shows empty text.
                String name = null;
                switch (type) {
                    case 1:
                        name = context.getString(R.string.pm2_5);
                        break;
                    case 2:
                        name = context.getString(R.string.pm10);
                        break;
                    case 11:
                        name = context.getString(R.string.pm1);
                        break;
                    case 0:
                        name = context.getString(R.string.co2);
                        break;
                    case 4:
                        name = context.getString(R.string.temp);
                        break;
                    case 3:
                        name = context.getString(R.string.humidity);
                        break;
                    case 7:
                        name = context.getString(R.string.tvoc);
                        break;
                    case 5:
                        name = context.getString(R.string.co);
                        break;
                    case 6:
                        name = context.getString(R.string.hcho);
                        break;
                    case 8:
                        name = context.getString(R.string.o3);
                        break;

                    case 9:
                        name = context.getString(R.string.light);
                        break;
                    default:
                        break;
                }

                holder.nameView.setText(name);

                // Codes share icons: all PM types use icon_pm, and CO2, TVOC, CO, HCHO and O3 use
                // icon_air.
                Drawable drawable = null;
                switch (type) {
                    case 1:
                    case 2:
                    case 11:
                        drawable = context.getDrawable(R.drawable.icon_pm);
                        break;
                    case 0:
                    case 7:
                    case 5:
                    case 6:
                    case 8:
                        drawable = context.getDrawable(R.drawable.icon_air);
                        break;
                    case 4:
                        drawable = context.getDrawable(R.drawable.temp);
                        break;
                    case 3:
                        drawable = context.getDrawable(R.drawable.humidity);
                        break;
                    case 9:
                        drawable = context.getDrawable(R.drawable.lux);
                        break;
                    default:
                        break;
                }
                holder.iconView.setImageDrawable(drawable);
                // With no device set, the value view keeps whatever text the recycled holder
                // already had.
                if (sensorData != null) updateValue(holder.valueView, type);
                // selectIcon is null when the row layout has no icon_select view; in that case
                // selection styling is skipped entirely.
                if (holder.selectIcon != null) {
                    if (selectedType == type) {
                        holder.selectIcon.setVisibility(View.VISIBLE);
                        holder.nameView.setTextColor(context.getColor(R.color.color_textdark));
                        holder.iconView.setAlpha(1.0f);
                        holder.valueView.setAlpha(1.0f);
                    } else {
                        holder.selectIcon.setVisibility(View.INVISIBLE);
                        holder.nameView.setTextColor(context.getColor(R.color.color_textlight));
                        holder.valueView.setTextColor(context.getColor(R.color.color_textdark));
                        holder.iconView.setAlpha(0.4f);
                        holder.valueView.setAlpha(0.4f);
                    }
                    // The name follows the icon's alpha: 1.0 when the row is selected and 0.4 when
                    // it is not.
                    holder.nameView.setAlpha(holder.iconView.getAlpha());
                }

                // The listener captures the type code at bind time, so it stays correct even if
                // the position later changes.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping sets the selection and redraws every row, then hands the
                        // sensor type to the listener.
                        if (selectedType != type) {
                            selectedType = type;
                            //update icon
                            notifyDataSetChanged();
                        }
                        // The listener is called even when the tapped type was already selected.
                        if (listener != null) listener.onItemClick(type);
                    }
                });

            }
        }
    }

    @Override
    public SensorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = inflater.inflate(layoutRes, parent, false);
        return new SensorViewHolder(view);
    }

    @Override
    public synchronized int getItemCount() {
        return sensorTypes.size();
    }

    /**
     * Overwrites the shared static colors with resource colors, then reads the stored temperature
     * unit. It also starts listening for unit changes right away.
     */
    public SensorAdapter(Context context, ItemClickListener listener, int layoutRes) {
        colors[0] = context.getColor(R.color.color_textdark);
        colors[1] = context.getColor(R.color.filter_usage_yellow);
        colors[2] = context.getColor(R.color.filter_usage_red);
        colors[3] = context.getColor(R.color.filter_usage_purple);

        this.layoutRes = layoutRes;
        this.context = context;
        this.listener = listener;
        // -1 means no row is selected, so every row starts dimmed when a selectIcon exists.
        this.selectedType = -1;

        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 is returned when no unit has been saved yet, which displays as Celsius.
        this.tempUnit = prefs.getInt("UNOnext_temp_unit",-1);
        this.prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key.equals("UNOnext_temp_unit")) {
                    // Re-reading the unit and calling notifyDataSetChanged rebinds every row, so
                    // temperatures switch units at once.
                    tempUnit = prefs.getInt("UNOnext_temp_unit",-1);
                    notifyDataSetChanged();
                }
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * Replaces the device and rebuilds the rows in a fixed order: PM1, CO2, PM2.5, temperature,
     * humidity, PM10, TVOC, CO, HCHO, O3, light. A null device empties the list and returns before
     * notifyDataSetChanged is called.
     */
    public synchronized void setSensorData(SensorDevice data){
        sensorData = data;

        sensorTypes.clear();
        if(sensorData == null){
            return;
        }
        // sensor items in display order
        if(sensorData.isSensorEnabled(11)) {
            sensorTypes.add(11);
        }
        if(sensorData.isSensorEnabled(0)) {
            sensorTypes.add(0);
        }
        if(sensorData.isSensorEnabled(1)) {
            sensorTypes.add(1);
        }
        if(sensorData.isSensorEnabled(4)) {
            sensorTypes.add(4);
        }
        if(sensorData.isSensorEnabled(3)) {
            sensorTypes.add(3);
        }
        if(sensorData.isSensorEnabled(2)) {
            sensorTypes.add(2);
        }
        if(sensorData.isSensorEnabled(7)) {
            sensorTypes.add(7);
        }
        if(sensorData.isSensorEnabled(5)) {
            sensorTypes.add(5);
        }
        if(sensorData.isSensorEnabled(6)) {
            sensorTypes.add(6);
        }
        if(sensorData.isSensorEnabled(8)) {
            sensorTypes.add(8);
        }

        if(sensorData.isSensorEnabled(9)) {
            sensorTypes.add(9);
        }

        // One full refresh after all the adds, rather than one notification per inserted row.
        notifyDataSetChanged();
    }

    /**
     * Position of a sensor type in the current list, or -1 when the device does not show it.
     */
    public synchronized int getPositionByType(int type) {
        return sensorTypes.indexOf(type);
    }

    /**
     * Inner view holder that caches the four views of a row once, so binding does not search the
     * view tree again.
     */
    public class SensorViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameView;
        public final TextView valueView;
        public final ImageView iconView;
        /**
         * Null when the row layout has no icon_select view.
         */
        public final ImageView selectIcon;

        /**
         * Holds the same view as the inherited itemView, the one passed to the superclass
         * constructor.
         */
        public final View itemView;

        public SensorViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = itemView.findViewById(R.id.sensor_name);
            valueView = itemView.findViewById(R.id.sensor_value);
            iconView = itemView.findViewById(R.id.sensor_icon);
            selectIcon = itemView.findViewById(R.id.icon_select);
        }


    }

}
