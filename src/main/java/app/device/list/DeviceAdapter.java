/*
 * Fills recycled device_item rows of a RecyclerView from a list of SensorDevice objects, turning
 * each device's name, link state, signal strength and sensor readings into texts, icons, colors
 * and visibilities. onCreateViewHolder inflates a row, and DeviceViewHolder looks up its views
 * once and attaches click listeners. At click time those listeners read the holder's adapter
 * position and pass the device and an ActionType to the adapter's listener. onBindViewHolder sets
 * the view state for the device at a position, reading the adapter's public flags and
 * CommonUtils.dialogShown on every bind. Rows are reused, so most views are set on both branches,
 * and the final unbound-device step runs last so that it overrides earlier choices.
 */
package app.device.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.scan.SensorDevice;
import app.ble.scan.SpeedScanHelper;
import app.device.CommonUtils;
import app.mesh.ble.MeshHelper;

import androidx.fragment.app.FragmentActivity;

import com.cynorix.isd.uno_next.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Holds shared display flags that callers set directly; they are read only inside
 * onBindViewHolder, so a change shows once rows are bound again.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    /**
     * The activity passed to the constructor, used for resources, colors and the layout inflater.
     */
    public Context context;

    /**
     * When set, temperatures are shown as Fahrenheit converted from the stored Celsius value.
     */
    public boolean useFahrenheit;
    /**
     * While set, stale devices show "connecting" with a progress bar instead of the static
     * no-signal or boot-mode status.
     */
    public boolean scanning = false;
    /**
     * The Bluetooth RSSI level is drawn only when this is set and the device has data newer than
     * its last sighting.
     */
    public boolean rssiVisible;



    /**
     * Stored as given, not copied, so changes the caller makes to this list are what getItemCount
     * and bind positions see.
     */
    public List<SensorDevice> devices;
    /**
     * Starts null in the constructor, and the click listeners call it without a check, so it must
     * be set before any row is clicked.
     */
    public ActionListener listener;

    /**
     * Chooses between the detailed card (icon bar and extended readings) and the compact list line
     * for monitored devices.
     */
    public boolean expanded;

    // colors for the CO2 / PM2.5 levels, replaced by resource colors in the constructor
    public static final int[] levelColors = {Color.rgb(74, 74, 74), Color.rgb(223, 175, 3), Color.rgb(208, 2, 27),
            Color.rgb(103, 58, 183)};


    /**
     * Implemented by whoever handles row taps; the click listeners cast it to
     * MainActivity.DeviceActionCallback before calling.
     */
    public interface ActionListener {
        void onDeviceAction(SensorDevice device, ActionType action);
    }
    public enum ActionType {
        SENSOR, WIFI, ERV, BIND, RENAME, MESH
        }



    /**
     * Caches a row's views and wires its click listeners once per inflated view; data binding
     * happens later in onBindViewHolder.
     */
    public final class DeviceViewHolder extends RecyclerView.ViewHolder {

        public TextView deviceNameText;
        public TextView tempText;
        public TextView tempListText;
        public TextView humidityText;
        public TextView humidityListText;
        public TextView co2Text;
        public TextView pm25Text;
        public TextView pm10Text;
        public ImageView wifiIcon;
        public ImageView bondIcon;
        public ImageView renameIcon;
        public ImageView bleIcon;
        public ImageView meshIcon;
        public ImageView ervIcon;
        public ImageView ervErrorIcon;
        public View ervButton;
        public ImageView bleRssiIcon;
        public ImageView loadingDetailIcon;
        public ImageView loadingSimpleIcon;

        public TextView loadingDetailText;
        public TextView loadingSimpleText;

        public ProgressBar loadingDetailProgress;
        public ProgressBar loadingSimpleProgress;
        public ImageView aqiIcon;
        public ViewGroup sensorLayout;
        public RelativeLayout unbindLayout;
        public ViewGroup loadingDetail;
        public ViewGroup loadingSimple;
        public ViewGroup sensorDataExtend;
        public ViewGroup sensorData1;
        public ViewGroup sensorListLayout;
        public ViewGroup iconLayout;
        public ViewGroup dataLayout;

         /**
          * Six extra reading slots; these arrays line up by index with valueIds, titleIds, iconIds
          * and rowIds, so slot i of each belongs to the same row.
          */
         public TextView[] valueViews = new TextView[6];
         public TextView[] titleViews = new TextView[6];
         public ImageView[] iconViews = new ImageView[6];
         public RelativeLayout[] rowViews = new RelativeLayout[6];



        /**
         * Lets the click listeners reach the adapter's listener and devices list from the holder
         * alone.
         */
        final DeviceAdapter adapter;

         public int[]  valueIds = {
                R.id.text_extend_1,
                R.id.text_extend_2,
                R.id.text_extend_3,
                R.id.text_extend_4,
                R.id.text_extend_5,
                R.id.text_extend_6,
        };


         public int[] titleIds = {
                R.id.text_extend_1_title,
                R.id.text_extend_2_title,
                R.id.text_extend_3_title,
                R.id.text_extend_4_title,
                R.id.text_extend_5_title,
                R.id.text_extend_6_title,
        };


         public int[]  iconIds = {
                R.id.image_extend_1,
                R.id.image_extend_2,
                R.id.image_extend_3,
                R.id.image_extend_4,
                R.id.image_extend_5,
                R.id.image_extend_6,
        };


         public int[] rowIds = {
                R.id.rl_extend_1,
                R.id.rl_extend_2,
                R.id.rl_extend_3,
                R.id.rl_extend_4,
                R.id.rl_extend_5,
                R.id.rl_extend_6,
        };

        /**
         * Private, so only onCreateViewHolder builds holders, each against the inflated
         * device_item layout.
         */
        private DeviceViewHolder(View itemView) {
            super(itemView);
            adapter = DeviceAdapter.this;

            Paint whitePaint = new Paint();

            dataLayout = itemView.findViewById(R.id.data);



            sensorDataExtend = itemView.findViewById(R.id.sensor_data_extend);
            sensorData1 = itemView.findViewById(R.id.sensor_data1);

            sensorLayout = itemView.findViewById(R.id.sensor_layout);
            loadingDetail = itemView.findViewById(R.id.loading_detail);
            loadingSimple = itemView.findViewById(R.id.loading_simple);
            loadingDetailIcon = itemView.findViewById(R.id.loading_detail_icon);
            loadingSimpleIcon = itemView.findViewById(R.id.loading_simple_icon);
            loadingDetailText = itemView.findViewById(R.id.loading_detail_text);
            loadingSimpleText = itemView.findViewById(R.id.loading_simple_text);
            loadingDetailProgress = itemView.findViewById(R.id.loading_detail_pb);
            loadingSimpleProgress = itemView.findViewById(R.id.loading_simple_pb);

            sensorListLayout = itemView.findViewById(R.id.rl_list_sensor_data1);


            iconLayout = itemView.findViewById(R.id.icon_layout);

            deviceNameText = itemView.findViewById(R.id.device_name);
            bleIcon = itemView.findViewById(R.id.ble);
            bleRssiIcon = itemView.findViewById(R.id.ble_rssi);
            meshIcon = itemView.findViewById(R.id.ivMeshIcon);

            aqiIcon = itemView.findViewById(R.id.image_aqi);
            tempText = itemView.findViewById(R.id.text_temp);
            tempListText = itemView.findViewById(R.id.text_temp_list);
            humidityText = itemView.findViewById(R.id.text_humidity);
            humidityListText = itemView.findViewById(R.id.text_humidity_list);
            co2Text = itemView.findViewById(R.id.text_co2);
            TextView co2UnitText = itemView.findViewById(R.id.text_co2_unit);
            pm25Text = itemView.findViewById(R.id.text_pm2_5);
            TextView pm25UnitText = itemView.findViewById(R.id.text_pm2_5_unit);
            dpToPx(15f);
            dpToPx(24f);
            pm10Text = itemView.findViewById(R.id.text_pm10);


            wifiIcon = itemView.findViewById(R.id.wifi_icon);
            // The listeners keep the holder, not a position, so a tap always resolves to the
            // device currently bound there.
            wifiIcon.setOnClickListener(new WifiClickListener(this,DeviceAdapter.this));

            bondIcon = itemView.findViewById(R.id.bond_icon);
            bondIcon.setClickable(true);
            bondIcon.setOnClickListener(new BindClickListener(this,DeviceAdapter.this));
            renameIcon = itemView.findViewById(R.id.rename);
            renameIcon.setOnClickListener(new RenameClickListener(this, DeviceAdapter.this));
            ervIcon = itemView.findViewById(R.id.erv_icon);
            ervErrorIcon = itemView.findViewById(R.id.erv_error_icon);
            ervButton = itemView.findViewById(R.id.erv_btn);
            ervButton.setOnClickListener(new ErvClickListener(this, DeviceAdapter.this));

            meshIcon.setOnClickListener(new MeshClickListener(this,DeviceAdapter.this));

            // The id arrays hold six entries each, matching the loop bound and the array sizes.
            for (int i = 0; i < 6; i++) {
                valueViews[i] = itemView.findViewById(valueIds[i]);
            }

            for (int i = 0; i < 6; i++) {
                titleViews[i] = itemView.findViewById(titleIds[i]);
            }

            for (int i = 0; i < 6; i++) {
                iconViews[i] = itemView.findViewById(iconIds[i]);
            }

            for (int i = 0; i < 6; i++) {
                rowViews[i] = itemView.findViewById(rowIds[i]);
            }

            // A tap anywhere else on the card goes to SensorClickListener.
            itemView.setOnClickListener(new SensorClickListener(this, DeviceAdapter.this));
            unbindLayout = itemView.findViewById(R.id.rlUnBind);

        }

        /**
         * Multiplies by screen density, so 15dp at density 2.0 gives 30px; with no display metrics
         * the input is returned unchanged.
         */
        public final float dpToPx(float f) {
            Resources r = context.getResources();
            DisplayMetrics metrics = r.getDisplayMetrics();
            if (metrics == null) {
                return f;
            }
            return f * metrics.density;
        }

        /**
         * Shows the CO2 value colored by the first threshold in SensorDevice.CO2_LEVELS that it
         * does not exceed, checked from index 0; a value above entries 0 to 2 falls through to
         * color 3.
         */
        public void setCo2Value(int value, boolean available){
            if (available) {
                co2Text.setText(String.format("%d", value));

                // The i == 3 test comes first, so index 3 of the levels array is never read and
                // only three thresholds are needed.
                for (int i = 0; i <= 3; i++) {
                    if (i == 3 || value <= SensorDevice.CO2_LEVELS[i]) {
                        co2Text.setTextColor(DeviceAdapter.levelColors[i]);
                        break;
                    }
                }
            } else{
                // Missing readings show "--" in the lowest-level color, so a reused row does not
                // keep an alarm color.
                co2Text.setText("--");
                co2Text.setTextColor(DeviceAdapter.levelColors[0]);
            }
        }

        /**
         * Same threshold and color rule as setCo2Value, using SensorDevice.PM25_LEVELS.
         */
        public void setPm25Value(int value, boolean available){
            if (available) {
                pm25Text.setText(String.format("%d", value));

                for (int i = 0; i <= 3; i++) {
                    if (i == 3 || value <= SensorDevice.PM25_LEVELS[i]) {
                        pm25Text.setTextColor(DeviceAdapter.levelColors[i]);
                        break;
                    }
                }

            } else{
                pm25Text.setText("--");
                pm25Text.setTextColor(DeviceAdapter.levelColors[0]);
            }
        }

    }


    /**
     * Writes the static levelColors, so every adapter shares the colors of the last context that
     * built one.
     */
    public DeviceAdapter(FragmentActivity fragment, List<SensorDevice> devices, boolean expanded) {
        this.context = fragment;
        this.devices = devices;
        this.listener = null;
        this.expanded = expanded;
        DeviceAdapter.levelColors[0] = context.getColor(R.color.color_textdark);
        DeviceAdapter.levelColors[1] = context.getColor(R.color.filter_usage_yellow);
        DeviceAdapter.levelColors[2] = context.getColor(R.color.filter_usage_red);
        DeviceAdapter.levelColors[3] = context.getColor(R.color.filter_usage_purple);
    }

    /**
     * Sets every part of the row from scratch because the holder may still show a different device
     * from an earlier bind.
     */
    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {

        // Name and serial are captured before the fallback below can fill in a serial, so the
        // rename-icon check uses the values from before this bind.
        SensorDevice device = devices.get(position);
        String deviceNameText = device.deviceName;
        String deviceSerial = device.serialNumber;
        // A missing scan result is looked up by address in SpeedScanHelper and cached on the
        // device, so later binds and the name fallback can use it.
        if(device.scanResult==null){
            ScanResult result = SpeedScanHelper.instance.getScanResult(device.getAddress());
            device.scanResult=result;
        }

        // The mesh icon appears only for lite-wifi devices that are repeaters or lite and have a
        // scan result; every other case hides it.
        if(device.isLiteWifi()){
            if(device.isRepeaterOrLite()){
                ScanResult scanResult = device.scanResult;
                if(scanResult!=null){
                    boolean isProxyIconService = MeshHelper.isMeshProxyService(scanResult);
                    boolean isMyNode = MeshHelper.hasNode(device.serialNumber);

                    // Defaults to the free-node icon; it stays only when the node is neither in
                    // MeshHelper's node list nor advertising the proxy service.
                    holder.meshIcon.setImageResource(R.drawable.ic_mesh_free);
                    holder.meshIcon.setVisibility(View.VISIBLE);


                    // Membership in MeshHelper's node list takes priority over the proxy-service
                    // check.
                    if(isMyNode){
                        holder.meshIcon.setImageResource(R.drawable.ic_mesh_my);
                        holder.meshIcon.setVisibility(View.VISIBLE);
                    }else{
                        if(isProxyIconService){
                        holder.meshIcon.setImageResource(R.drawable.ic_mesh_not_my);
                        holder.meshIcon.setVisibility(View.VISIBLE);
                    }
                    }
                }else{
                    holder.meshIcon.setVisibility(View.GONE);
                }

            }else{
                holder.meshIcon.setVisibility(View.GONE);
            }
        }else{
            holder.meshIcon.setVisibility(View.GONE);
        }


         // Display name fallback order: deviceName, then serialNumber (possibly recovered below),
         // then "BOOT MODE" for paired devices, then "UNO." plus an address tail, then "UNKNOW".
         String deviceNameStr  = "";
         deviceNameStr = device.deviceName;
        if(deviceNameStr==null){



            // Tries to recover a serial stored in preferences under the Bluetooth address; stored
            // strings of three characters or fewer are ignored.
            if( device.scanResult!=null && device.serialNumber==null){
                String uuid = device.scanResult.getDevice().getAddress();
                String address = CommonUtils.getStringPref(uuid );
                if(address!=null) {
                    if (address.length() > 3) {
                        // This writes the recovered serial back onto the device, so it persists
                        // beyond this bind.
                        device.serialNumber = address;
                    }
                }
            }

            deviceNameStr = device.serialNumber;
            if(deviceNameStr==null){

                // A paired device with no name or serial is labeled as boot mode.
                if(device.paired){
                    deviceNameStr = "BOOT MODE";
                }else {

                    if( device.scanResult!=null && device.scanResult.getScanRecord()!=null) {
                        // Cuts the scan address at the bluetoothDevice address length minus two;
                        // for a 17-character address "AA:BB:CC:DD:EE:FF" that is index 15, giving
                        // "FF".
                        String address = device.scanResult.getDevice().getAddress().substring(device.bluetoothDevice.getAddress().length() - 2);
                        List<ParcelUuid> services = device.scanResult.getScanRecord().getServiceUuids();
                        // the service comparisons below do not change the shown name
                        if (services != null)
                        for (ParcelUuid parcelUuid : services) {
                            String serviceUUID =  parcelUuid.toString();
                            Activity activity = MeshHelper.currentActivity;
                            if (!serviceUUID.equalsIgnoreCase("00001828-0000-1000-8000-00805f9b34fb")) {
                                parcelUuid.toString().equalsIgnoreCase("00001827-0000-1000-8000-00805f9b34fb");
                            }
                        }
                        // With the tail above the label becomes "UNO.FF".
                        deviceNameStr = "UNO." + address;
                    }else {
                        // Used when there is no scan result or no scan record to take an address
                        // tail from.
                        deviceNameStr = "UNKNOW";
                    }
                }
            }
        }



        holder.deviceNameText.setText(deviceNameStr);
        // Rename is offered for monitored devices that are unpaired or already have a serial or
        // name; a paired device with neither stays unrenameable.
        if( device.monitoring && ( !device.paired || (  !TextUtils.isEmpty(deviceSerial) || !TextUtils.isEmpty(deviceNameText)))  ){
            holder.renameIcon.setVisibility(View.VISIBLE);
        }else{
            holder.renameIcon.setVisibility(View.GONE);
        }

        // Fresh data shows the readings; otherwise a status line replaces them, detailed or simple
        // depending on the card mode.
        if (device.isDataFresh(true)) {

            holder.sensorLayout.setVisibility(View.VISIBLE);
            holder.loadingSimple.setVisibility(View.GONE);
            holder.loadingDetail.setVisibility(View.GONE);
        }
        else     {
            holder.sensorLayout.setVisibility(View.GONE);
            // Uses the same condition as the layout toggle below, so the detailed status appears
            // only on expanded cards of monitored devices.
            if(expanded && device.monitoring) {
                holder.loadingSimple.setVisibility(View.GONE);
                holder.loadingDetail.setVisibility(View.VISIBLE);
                // Static status when no scan is running, or when the boot-mode dialog is up for a
                // paired device whose data is newer than its last sighting; otherwise it shows
                // connecting.
                if( !scanning || (CommonUtils.dialogShown && device.paired && device.lastDataTime>device.lastSeenMillis )){
                    // Boot mode wins whenever the dialog is shown for a paired device, even if the
                    // static branch was reached because scanning is off.
                    if(CommonUtils.dialogShown && device.paired){
                        holder.loadingDetailText.setText(R.string.boot_mode);
                    }else {
                        holder.loadingDetailText.setText(R.string.no_signal);
                    }
                    holder.loadingDetailProgress.setVisibility(View.INVISIBLE);
                    holder.loadingDetailIcon.setVisibility(View.VISIBLE);
                }
                else{
                    holder.loadingDetailText.setText(R.string.connecting_ellipsis);
                    holder.loadingDetailProgress.setVisibility(View.VISIBLE);
                    holder.loadingDetailIcon.setVisibility(View.INVISIBLE);
                }
                    }
                else{
                // Same status rules as the detailed branch, applied to the compact status views.
                holder.loadingSimple.setVisibility(View.VISIBLE);
                holder.loadingDetail.setVisibility(View.GONE);
                if( !scanning || (CommonUtils.dialogShown && device.paired && device.lastDataTime>device.lastSeenMillis )){
                    if( CommonUtils.dialogShown && device.paired){
                        holder.loadingSimpleText.setText(R.string.boot_mode);
                    }else {
                        holder.loadingSimpleText.setText(R.string.no_signal);
                    }
                    holder.loadingSimpleProgress.setVisibility(View.INVISIBLE);
                    holder.loadingSimpleIcon.setVisibility(View.VISIBLE);
                }
                else{
                    holder.loadingSimpleText.setText(R.string.connecting_ellipsis);
                    holder.loadingSimpleProgress.setVisibility(View.VISIBLE);
                    holder.loadingSimpleIcon.setVisibility(View.INVISIBLE);
                }
                    }
        }

        //toggle expand/shrink if detail data/list data view
        if(expanded && device.monitoring) {
            // Expanded cards drop the data block's bottom margin; compact cards set it to
            // card_margin_vertical, so the layout parameters must be a RelativeLayout's.
            holder.iconLayout.setVisibility(View.VISIBLE);
            ((RelativeLayout.LayoutParams)holder.dataLayout.getLayoutParams()).setMargins(0, 0, 0, 0);
            holder.sensorData1.setVisibility(View.VISIBLE);
            holder.sensorDataExtend.setVisibility(View.VISIBLE);
            holder.sensorListLayout.setVisibility(View.INVISIBLE);
        }else{
            holder.iconLayout.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams)holder.dataLayout.getLayoutParams()).setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.card_margin_vertical));
            holder.sensorData1.setVisibility(View.GONE);
            holder.sensorDataExtend.setVisibility(View.GONE);
            holder.sensorListLayout.setVisibility(View.VISIBLE);
        }

        //Signals
        if(rssiVisible && device.lastDataTime>device.lastSeenMillis) {
            // RSSI is negative dBm, so adding 200 makes a positive drawable level; -60 dBm gives
            // level 140.
            int lvl = 200 + device.rssi;
            holder.bleRssiIcon.setImageLevel(lvl);

            holder.bleIcon.setImageResource(R.drawable.bluetooth_active);
        }else {
            holder.bleRssiIcon.setImageLevel(0);
            holder.bleIcon.setImageResource(R.drawable.bluetooth_deactive);
        }

        // No Wi-Fi RSSI shows the empty icon; an RSSI in Wi-Fi-only mode shows bars at level 200
        // plus RSSI; an RSSI outside that mode shows the error icon.
        Integer wifiRssi = device.getWifiRssi();

        if (wifiRssi == null){
            holder.wifiIcon.setImageResource(R.drawable.wifi_0);
        }else if(device.isWifiOnlyMode()){
            holder.wifiIcon.setImageResource(R.drawable.ic_rssi_bar);
            holder.wifiIcon.setImageLevel(200 + wifiRssi.intValue());
        }else{
            holder.wifiIcon.setImageResource(R.drawable.wifi_error);
        }


        // "0.#" keeps at most one decimal and drops a trailing zero, so 21.37 becomes "21.4" and
        // 22.0 becomes "22"; "0.##" keeps up to two.
        DecimalFormat decimalFormat = new DecimalFormat("0.#");
        DecimalFormat decimalFormat2 = new DecimalFormat("0.##");


        // Each reading is checked with its own code passed to hasAvailableSensor; unavailable
        // readings show "--" with the unit so the layout keeps its width.
        if(device.hasAvailableSensor((short) 3)) {
            if(useFahrenheit) {
                // Celsius to Fahrenheit: 25°C gives 25 × 1.8 + 32 = 77, shown as "77°F".
                float f = device.temperature * 1.8f + 32f;
                holder.tempText.setText(decimalFormat.format(f) + "\u00B0" + "F");
                holder.tempListText.setText(decimalFormat.format(f) + "\u00B0" + "F");
            }else{
                holder.tempText.setText(decimalFormat.format(device.temperature) + "\u00B0" + "C");
                holder.tempListText.setText(decimalFormat.format(device.temperature) + "\u00B0" + "C");
            }
        }
        else{
            if(useFahrenheit) {
                holder.tempText.setText("-- " + "\u00B0" + "F");
                holder.tempListText.setText("-- " + "\u00B0" + "F");
            }else {
                holder.tempText.setText("-- " + "\u00B0" + "C");
                holder.tempListText.setText("-- " + "\u00B0" + "C");
            }
        }
        if(device.hasAvailableSensor((short) 4)) {
            // Math.round on the float humidity gives an int for %d, so 45.6 is shown as "46%".
            holder.humidityText.setText(String.format("%d", Math.round(device.humidity)) + "%");
            holder.humidityListText.setText(String.format("%d", Math.round(device.humidity)) + "%");
        }
        else{
            holder.humidityText.setText("-- %");
            holder.humidityListText.setText("-- %");
        }

        if(device.hasAvailableSensor((short) 8)){
            holder.setCo2Value(device.co2, true);
        }else{
            holder.setCo2Value(0, false);
        }

        if(device.hasAvailableSensor((short) 32)){
            holder.setPm25Value(device.pm25, true);
        }else{
            holder.setPm25Value(0, false);
        }

        if(device.hasAvailableSensor((short) 16)) {
            holder.pm10Text.setText(String.format("%d" + "\u03BCg/m3", device.pm10));
        }else{
            holder.pm10Text.setText("-- \u03BCg/m3");
        }

        // Enabled optional sensors fill the extra slots from index 0 in a fixed order: TVOC, CO,
        // HCHO, O3, light; index counts filled slots and reaches at most 5.
        int index = 0;
        boolean isInvisible = false;
        if(device.isSensorEnabled(7)){
            if(device.hasAvailableSensor((short) 64)) {
                // An enabled sensor still takes a slot when it has no reading, showing "-- ppm"
                // there.
                holder.valueViews[index].setText(decimalFormat2.format(device.tvoc) + "ppm");
            }else{
                holder.valueViews[index].setText("-- ppm");
            }
            holder.titleViews[index].setText(context.getResources().getText(R.string.tvoc));
            holder.iconViews[index].setImageResource(R.drawable.icon_air);
            holder.rowViews[index].setVisibility(View.VISIBLE);
            // Rows are made visible explicitly because a reused holder may have them hidden from
            // an earlier bind.
            index++;
        }

        if(device.isSensorEnabled(5)){
            if(device.hasAvailableSensor((short) 512)) {
                holder.valueViews[index].setText(String.format("%d",device.co) + "ppm");
            }else{
                holder.valueViews[index].setText("-- ppm");
            }
            holder.titleViews[index].setText(context.getResources().getText(R.string.co));
            holder.iconViews[index].setImageResource(R.drawable.icon_air);
            holder.rowViews[index].setVisibility(View.VISIBLE);
            index++;
        }

        if(device.isSensorEnabled(6)){
            if(device.hasAvailableSensor((short) 128)) {
                holder.valueViews[index].setText(decimalFormat2.format(device.hcho) + "ppm");
            }else{
                holder.valueViews[index].setText("-- ppm");
            }
            holder.titleViews[index].setText(context.getResources().getText(R.string.hcho));
            holder.iconViews[index].setImageResource(R.drawable.icon_air);
            holder.rowViews[index].setVisibility(View.VISIBLE);
            index++;
        }

        if(device.isSensorEnabled(8)){
            if(device.hasAvailableSensor((short) 256)) {
                holder.valueViews[index].setText(decimalFormat2.format(device.o3) + "ppm");
            }else{
                holder.valueViews[index].setText("-- ppm");
            }
            holder.titleViews[index].setText(context.getResources().getText(R.string.o3));
            holder.iconViews[index].setImageResource(R.drawable.icon_air);
            holder.rowViews[index].setVisibility(View.VISIBLE);
            index++;
        }

        if(device.isSensorEnabled(9)){
            if(device.hasAvailableSensor((short) 1024)) {
                holder.valueViews[index].setText(String.format("%d" + " lux", device.lux));
            }else{
                holder.valueViews[index].setText("-- lux");
            }
            holder.titleViews[index].setText(context.getResources().getText(R.string.light));
            holder.iconViews[index].setImageResource(R.drawable.lux);
            holder.rowViews[index].setVisibility(View.VISIBLE);
            index++;
        }


        // Unfilled slots after the last reading are INVISIBLE, keeping spacing in a partly used
        // group of three; from the next group start (slot 0 or 3) they are GONE.
        for(int i=index;i<6;i++) {
            // The flag never resets, so with index 2 slot 2 is INVISIBLE and slots 3 to 5 are
            // GONE; with index 4, slots 4 and 5 are INVISIBLE; with index 0 all are GONE.
            if(i%3==0){
                isInvisible = true;
            }

            if(isInvisible){
                holder.rowViews[i].setVisibility(View.GONE);
            }else {
                holder.rowViews[i].setVisibility(View.INVISIBLE);
            }
        }


        // While the boot-mode dialog is shown for a paired device, the AQI circle becomes a
        // settings icon; otherwise the device's aqi picks the level.
        if((CommonUtils.dialogShown && device.paired) ){
            holder.aqiIcon.setImageResource(R.drawable.setting);
        }else {
            holder.aqiIcon.setImageResource(R.drawable.aqi_levels);
            holder.aqiIcon.setImageLevel(device.aqi);
        }

        if (device.monitoring) {
            holder.bondIcon.setImageResource(R.drawable.bind_active);
        } else {
            holder.bondIcon.setImageResource(R.drawable.bind_deactive);
        }


        // The ERV icon is active when the device reports sensors; its error badge shows for low
        // light or an ervState of 100 or more.
        if(device.sensorCount>0){
            if(device.lowLight){
                holder.ervErrorIcon.setVisibility(View.VISIBLE);
            }else {
                if (device.ervState != -1 && device.ervState >= 100) {
                    holder.ervErrorIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.ervErrorIcon.setVisibility(View.GONE);
                }
            }
            holder.ervIcon.setImageResource(R.drawable.erv_active);
            holder.ervIcon.setVisibility(View.VISIBLE);
        }else{
            holder.ervErrorIcon.setVisibility(View.GONE);
            holder.ervIcon.setImageResource(R.drawable.erv_disable);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd'\n'HH:mm:ss");
        // Runs last so it overrides the AQI icon and simple status set above for devices that are
        // neither monitored nor paired, showing the unbind layout instead.
        if(device.monitoring || device.paired){
            holder.unbindLayout.setVisibility(View.GONE);
        } else {
            // The text is cleared as well as hidden so no stale status remains.
            holder.loadingSimpleText.setText("");
            holder.aqiIcon.setImageResource(R.drawable.aqi_gray_circle);
            holder.unbindLayout.setVisibility(View.VISIBLE);
            holder.loadingSimple.setVisibility(View.GONE);
            holder.loadingSimpleProgress.setVisibility(View.GONE);
            holder.loadingSimpleIcon.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.device_item, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so it must match the list at the time of any notify
        // call.
        return devices.size();
    }


    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it follows the slot in the list, not a particular
        // device.
        return position;
    }

}
