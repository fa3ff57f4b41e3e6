/*
 * Dialog that reads a device's Wi-Fi log and lists it under the device's model, serial and
 * versions. onCreateDialog creates the handler and asks for entry startIndex through a
 * DeviceActivity raw request. The first reply reports the number of entries, and the remaining
 * indexes are then requested on the handler 100 ms apart. Every reply is appended to logEntries
 * and schedules a full redraw of the text, so the last redraw shows every entry that has arrived.
 */
package app.device.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.device.CommonUtils;
import app.ble.scan.SensorDevice;
import app.util.StrBuilder;
import androidx.fragment.app.DialogFragment;
import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

import java.util.ArrayList;
import java.util.Arrays;

public class WifiErrorCodeFragment extends DialogFragment {

    public static final int startIndex = 0;
    public SensorDevice device;
    public TextView subTitleText;
    public TextView logsText;
    public Handler handler;
    /**
     * Entries are kept in arrival order and are not sorted by their index field.
     */
    public ArrayList<LogEntry> logEntries = new ArrayList<LogEntry>();

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Requests one log entry with the 3-byte packet {'%', 0, index}. index is cast to a byte, so
     * only its low 8 bits are sent.
     */
    public void loadLog(int index) {
        Log.i("WIFIErrorCodeFragment", "Start load log at inddex:" + index);
        final CommandPacket command = new CommandPacket();
        command.packet = new byte[]{'%', 0, (byte) index};
        command.callback = new Runnable() {
            public void run() {
                Log.i("WIFIErrorCodeFragment", "mRaw callback:" + Arrays.toString(command.reply));
                LogEntry log = new LogEntry();
                // A reply needs at least 8 bytes. A shorter one is logged but still added as an
                // entry with count 0 and a null ssid, so a short first reply triggers no further
                // requests.
                if (command.reply.length < 8) {
                    Log.e("WIFIErrorCodeFragment", "byte length error:" + command.reply.length);
                } else {
                    // Reply layout: byte 3 holds the count, byte 4 the index, byte 5 the code and
                    // byte 6 the status, with a C string from byte 7 on. The bytes are read as
                    // signed values, so a raw 0xFF becomes -1.
                    int subCmd = command.reply[2];
                    log.count = command.reply[3];
                    log.index = command.reply[4];
                    log.code = command.reply[5];
                    log.status = command.reply[6];
                    log.ssid = CommonUtils.readCString(command.reply, 7, command.reply.length);
                }
                logEntries.add(log);
                // The first reply tells how many entries exist; request the rest one by one.
                if (logEntries.size() == 1) {
                    // With a count of 3, loadLog(1) runs after 100 ms and loadLog(2) after 200 ms.
                    for (int i = 1; i < log.count; i++) {
                        final int nextIndex = i;
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                loadLog(nextIndex);
                            }
                        }, i * 100);
                    }
                }

                // Each reply schedules a redraw. The delay uses the count of the entry just
                // parsed: a count of 3 gives 500 ms, which leaves room for the follow-up replies
                // before the text is drawn.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        subTitleText.setText("");
                        // This String shadows the parsed LogEntry of the same name; the delay
                        // expression below still refers to the entry.
                        String log = "";

                        log += "Model:" + device.model + "\n";
                        log += "SN:" + device.serialNumber + "\n";
                        log += "FW Version:" + CommonUtils.formatVersion( device.firmwareVersion) + "\n";
                        log += "Wifi Version:" + CommonUtils.formatVersion( device.wifiVersion) + "\n";
                        log += "Sensor Version:" + CommonUtils.formatVersion( device.sensorVersion) + "\n";
                        log += "\n";
                        logsText.setText("");
                        for(LogEntry entry: logEntries) {
                            log += entry.toString() + "\n";
                        }

                        logsText.setText(log);
                    }
                }, (log.count + 2) * 100);

            }
        };
        // The callback above runs once DeviceActivity has filled command.reply.
        DeviceActivity.instance.sendRawRequest(command);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.wifierrorcode_fragment, (ViewGroup) null);

        this.subTitleText = (TextView) view.findViewById(R.id.tvSubTitle);
        this.logsText = (TextView) view.findViewById(R.id.tvLogs);
        this.handler = new Handler();

        AlertDialog builder = new AlertDialog.Builder(this.requireContext())
                .setView(view)
                .setPositiveButton(getString(R.string.ok), new DialogCloseListener(this))
                .create();

        // Starts the chain of requests; the dialog returns right away, and the log text arrives
        // through later callbacks.
        loadLog(startIndex);

        return builder;
    }

    /**
     * One decoded log record. ssid holds the network name, or the server name for code 4.
     */
    public class LogEntry {
        public String ssid;
        public int count;
        public int index;
        public int code;
        public int status;

        @Override
        public String toString() {
            // Codes 1 to 4 have their own layouts. Code 1 shows status as RSSI, and code 4 shows
            // the ssid field as the server together with the status.
            if (this.code == 1) {
                return String.format("%2d WIFI CONN OK, SSID:%s, RSSI : %d", this.index, this.ssid, this.status);
            }
            if (this.code == 2) {
                return String.format("%2d WIFI DISCONNT, SSID:%s", this.index, this.ssid);
            }
            if (this.code == 3) {
                return String.format("%2d DHCP NO IP, SSID:%s", this.index, this.ssid);
            }

            if (this.code == 4) {
                return String.format("%2d MQTT CONN: SERVER:%s, STATUS:%d", this.index, this.ssid, this.status);
            }

            String errorCode;
            try {
                final String[] codeNames = {
                        "WIFI_CONN_NO",
                        "WIFI_CONN_OK",
                        "WIFI_CONN_DIS",
                        "WIFI_CONN_NO_IP",
                        "WIFI_CONN_MQTT",
                        "WIFI_CONN_HWFAIL",
                };

                // Any other code is looked up by position. Code 0 gives "WIFI_CONN_NO(0)" and code
                // 5 gives "WIFI_CONN_HWFAIL(5)". An index outside the table, such as 7 or -1,
                // throws, and the catch turns it into "Unknow(7)".
                errorCode = codeNames[code] + "(" + code + ")";
            } catch (Exception e) {
                errorCode = StrBuilder.concat("Unknow(", code, ")");
            }

            String mqttCode;
            try {
                final String[] mqttNames = {
                        "Unknow",
                        "MQTT_CONN_OK",
                        "MQTT_CONN_ERRDIS",
                        "MQTT_CONN_DENY",
                };

                // status is mapped the same way over indexes 0 to 3, so status 2 reads
                // "MQTT_CONN_ERRDIS(2)" and status 9 falls back to "Unknow(9)".
                mqttCode = mqttNames[status] + "(" + status + ")";
            } catch (Exception e) {
                mqttCode = StrBuilder.concat("Unknow(", status, ")");
            }

            return String.format("%3d %17s %15s %6s", index, errorCode, ssid, mqttCode);
        }
    }

}
