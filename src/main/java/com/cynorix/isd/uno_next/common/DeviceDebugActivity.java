/*
 * Dialog that shows the static device's values as label/value rows in a RecyclerView. Creating the
 * dialog turns on DeviceActivity's debug polling, resets the device's Wi-Fi status and clears its
 * broker URL before the first build. Each refresh tick posts the next one, and the first four
 * ticks also request debug polling again. OK or cancel turns polling off and drops queued ticks,
 * and onDestroy stops any tick that was already posted from rescheduling.
 */
package com.cynorix.isd.uno_next.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.DialogFragment;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

import app.device.list.EngModeAdapter;
import app.ble.scan.SensorDevice;
import app.ble.scan.UnoSchedule;
import app.device.settings.DebugClickListener;

import java.util.ArrayList;

/**
 * Debug dialog that lists the static device's fields and rebuilds the list every two seconds while
 * shown. The static device must be set before onCreateDialog runs, since it is used without a null check.
 */
public class DeviceDebugActivity extends DialogFragment  {
    /**
     * Static, so it is shared by every instance and must be set before the dialog is shown.
     */
    public static SensorDevice device;

    public DebugAdapter debugAdapter;
    /**
     * Each entry becomes one row: a String is split at its first ":", a String[] gives title and
     * value, and any other object shows its toString().
     */
    public ArrayList<Object> debugLines = new ArrayList<>();
    public RecyclerView recyclerView;
    public Button refreshButton;
    /**
     * Created without a looper, so it uses the looper of the thread that builds the fragment.
     */
    public Handler handler = new Handler();
    /**
     * Counts down once per tick, so debug polling is requested again on about the first four ticks
     * (about 8 s).
     */
    public int remainingRefreshes = 4;
    /**
     * Cleared in onDestroy; a tick checks it before scheduling the next one.
     */
    public boolean refreshing = true;

    @Override
    public void onDestroy(){
        super.onDestroy();
        refreshing = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.activity_device_debug, null);
        recyclerView = view.findViewById(R.id.rvDebug);
        refreshButton = view.findViewById(R.id.btnRefresh);
        debugAdapter = new DebugAdapter();
        recyclerView.setAdapter(debugAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        refreshButton.setOnClickListener(new DebugClickListener(this) );

        // The click listener is set, but the button stays hidden.
        refreshButton.setVisibility(View.GONE);
        DeviceActivity.instance.setupDebugPoll(true);

        device.resetWifiStatus();
        device.brokerUrl = "";

        buildDebugLines();
        // refreshAdapter calls buildDebugLines again before it notifies the adapter.
        refreshAdapter();
        scheduleRefresh();

        return builder.setView(view)
                .setTitle("DEBUG VIEW")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceActivity.instance.setupDebugPoll(false);
                        // Removes every queued tick; refreshing stays true until onDestroy.
                        handler.removeCallbacksAndMessages(null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialoginterface) {
                        DeviceActivity.instance.setupDebugPoll(false);
                        handler.removeCallbacksAndMessages(null);
                    }
                })
                .create();
    }

    public void buildDebugLines() {

        // Without a device, the previous lines are kept as they were.
        if ( device == null) return;

        debugLines.clear();
        debugLines.add("Address:" + device.getAddress());
        debugLines.add("Name:" + device.deviceName);
        debugLines.add("Model:" + device.model);
        debugLines.add("Sn:" + device.serialNumber);

        if ( device.lastRawMessage != null) {
            // Parses the last raw message again, so the Wi-Fi rows below reflect it.
            device.parseWifiStatus(device.lastRawMessage);
        }
        debugLines.add("===");

        // Wi-Fi rows are left out only for a Lite model that is not a Lite Wi-Fi model.
        if(device.isLite()==false||(device.isLite()&&device.isLiteWifi()) )
        {
            debugLines.add("Wifi Version:" + EngModeAdapter.formatVersion(getActivity(), device.wifiVersion, "."));
            debugLines.add("Wifi Ssid:" + device.wifiSsid);
            debugLines.add("Wifi Conn:" + device.wifiConnected);
            debugLines.add("Wifi MqttConn:" + device.isWifiOnlyMode());
            debugLines.add("Wifi Rssi:" + device.getWifiRssi());
            debugLines.add("Wifi Sec Type:"+device.wifiStatus + "\n(0: Invalid, 1: open, 2: WPA PAK 999: Error)");
        }
        debugLines.add("===");
        debugLines.add("Ble Mac:" + device.bluetoothDevice.getAddress());
        debugLines.add("Ble Rssi:" + device.rssi);
        debugLines.add("===");
        debugLines.add("is Erv Ctrl Mode :" + device.modeOn);
        debugLines.add("Erv Count :" + device.sensorCount);
        debugLines.add("ErvFilterUsage:" + device.ervState);
        debugLines.add("===");
        debugLines.add("Default Device Status:" + device.deviceDefaultStatus);
        debugLines.add("Device Status:" + device.lightDefaultStatus);
        debugLines.add("Default Device Status Bin:" + Integer.toBinaryString(device.deviceDefaultStatus));
        debugLines.add("Device Status Bin:" + Integer.toBinaryString(device.lightDefaultStatus));
        // Check Bit
        debugLines.add("Low Power Mode=:" + (device.lightDefaultStatus & 0x400));

        debugLines.add("===");
        debugLines.add("MQTT URL:" + device.brokerUrl);
        debugLines.add("MQTT port:" + device.brokerPort);
        debugLines.add("MQTT is flat mode:" + device.brokerFlat);

        debugLines.add("===");
        debugLines.add("Scheduel size:" + device.scheduleList.size());
        for (UnoSchedule unoSchedule : device.scheduleList) {
            // One row per schedule; %d needs these fields to be integer types.
            debugLines.add(String.format("mode/minute/day=%d %d %d", unoSchedule.fanSpeed, unoSchedule.minutes, unoSchedule.daysMask));
        }
        debugLines.add("CD:" + device.countdownMinutes);
    }


    /**
     * Rebuilds the lines, then tells the adapter that the whole list changed, since row count and
     * content can both change.
     */
    public void refreshAdapter(){
        buildDebugLines();
        debugAdapter.notifyDataSetChanged();
    }



    /**
     * Each run posts the next run, so there is a single chain of 2000 ms ticks that ends once
     * refreshing is false.
     */
    public void scheduleRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("DeviceDebugActivity", "Update data...");
                // Stops at zero, so polling is not requested again after the first four ticks.
                if( 0<remainingRefreshes){
                    remainingRefreshes--;
                    DeviceActivity.instance.setupDebugPoll(true);
                }
                if ( refreshing ) {
                    buildDebugLines();
                    refreshAdapter();
                    scheduleRefresh();
                }
            }
        }, 2000);
    }


    public class DebugAdapter extends RecyclerView.Adapter {
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_debug_info, parent, false);
            return new DebugViewHolder(view);
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            DebugViewHolder holder = (DebugViewHolder) viewHolder;
            Object obj = debugLines.get(position);

            if ( obj instanceof String ) {
                String line = (String) obj;
                // Splits at the first colon only: "Wifi Ssid:Home:1" gives title "Wifi Ssid" and
                // value "Home:1". A line with no colon, such as "===", gets an empty title.
                int keyIndex = line.indexOf(":");

                if ( keyIndex>=0) {
                    holder.titleText.setText(line.substring(0, keyIndex));
                    holder.subtitleText.setText(line.substring(keyIndex+1));
                } else {
                    holder.titleText.setText("");
                    holder.subtitleText.setText(line);
                }
            }else if ( obj instanceof String[] ) {
                String[] values = (String[]) obj;
                // Expects an array of at least two elements.
                holder.titleText.setText(values[0]);
                holder.subtitleText.setText(values[1]);
            }
            else {
                holder.titleText.setText("");
                holder.subtitleText.setText(obj.toString());
            }
        }
        @Override
        public int getItemCount() {
            return debugLines.size();
        }
        public class DebugViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView titleText;
            public TextView subtitleText;

            public DebugViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.tvTitle);
                subtitleText = itemView.findViewById(R.id.tvSubTitle);
            }
            @Override
            public void onClick(View v) {
                refreshAdapter();
            }
        }
    }


}
