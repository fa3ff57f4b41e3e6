/*
 * RecyclerView adapter listing Wi-Fi access points for the device setup screen. setScanResults
 * filters raw scan results down to named 2.4 GHz networks that are open or PSK-secured, stores
 * them as ApInfo rows, and always appends a fixed "others" header row last. onBindViewHolder fills
 * each row with name, signal icon and lock icon. It attaches a WifiApClickListener that reads the
 * holder's ApInfo and the adapter's listener when tapped.
 */
package app.device;

import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.WifiScanFragment;

import java.util.ArrayList;
import java.util.List;

public class WifiApAdapter extends RecyclerView.Adapter<WifiApAdapter.ApViewHolder> {
    /**
     * Rebuilt on every setScanResults call. Identical SSIDs from several access points are not
     * merged, so each one becomes its own row.
     */
    public List<ApInfo> items = new ArrayList<>();
    public WifiScanFragment.ScanListener listener;
    /**
     * Sentinel row rendered as "others"; onBindViewHolder recognises it by reference, not by
     * content.
     */
    public ApInfo header = new ApInfo(null, 0, -1);

    public WifiApAdapter(WifiScanFragment.ScanListener listener) {
        this.listener = listener;
    }

    @Override
    public WifiApAdapter.ApViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_scan_ap, parent, false);

        return new ApViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WifiApAdapter.ApViewHolder holder, int position) {
        holder.apInfo = items.get(position);

        holder.selectedIcon.setVisibility(View.GONE);

        // The comparison is by identity, so a scan entry whose fields match the header still
        // renders as a normal network.
        if (header == holder.apInfo) {
            holder.ssidText.setText(holder.itemView.getContext().getString(R.string.others));
            holder.wifiIcon.setVisibility(View.INVISIBLE);
            holder.lockIcon.setVisibility(View.INVISIBLE);
        }
        else {
            holder.ssidText.setText(holder.apInfo.ssid);
            // ScanResult.level is a negative dBm value, so the drawable level is 200 plus that
            // value; for example, -60 dBm gives level 140.
            holder.wifiIcon.setImageLevel(200 + holder.apInfo.level);
            holder.wifiIcon.setVisibility(View.VISIBLE);

            // Any security code other than 0 shows the lock; in this list that means only PSK
            // entries.
            if (holder.apInfo.security != 0)
                holder.lockIcon.setVisibility(View.VISIBLE);
            else
                holder.lockIcon.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new WifiApClickListener(this, holder));
    }

    /**
     * Replaces the list contents and refreshes the whole view. A null list leaves only the header
     * row.
     */
    public void setScanResults(List<ScanResult> list) {
        this.items.clear();
        if (list != null) {
            for (ScanResult scanResult : list) {
                boolean isEnt = scanResult.capabilities.contains("WEP");
                boolean isSae = scanResult.capabilities.contains("SAE");
                boolean isPsk = scanResult.capabilities.contains("PSK");
                boolean isEntp192 = scanResult.capabilities.contains("EAP_SUITE_B_192");
                boolean isEap = scanResult.capabilities.contains("EAP");
                boolean isOwe = scanResult.capabilities.contains("OWE");
                // The substring checks overlap: "OWE" also matches OWE_TRANSITION and "EAP" also
                // matches EAP_SUITE_B_192. The chain below tests the longer name first so each
                // network gets the more specific code.
                boolean isWat = scanResult.capabilities.contains("OWE_TRANSITION");
                // security codes: 0 open, 1 WEP, 2 PSK, 3 EAP, 4 OWE, 5 SAE, 6 EAP Suite B
                int security;
                // A network offering both SAE and PSK is classed as PSK, so it is kept.
                if (isSae && isPsk) {
                    security = 2;
                } else if (isWat) {
                    security = 0;
                }
                else if (isEnt) {
                    security = 1;
                } else if (isSae) { // WPA3 - SAE
                    security = 5;
                } else if (isPsk) {
                    security = 2;
                } else if (isEntp192) {
                    security = 6;
                } else if (isEap) {
                    security = 3;
                } else if (isOwe) { // Enhanced Open
                    security = 4;
                }
                else {
                    security = 0;
                }

                // Frequency is in MHz, so only 2.4 GHz band channels pass. Entries with an empty
                // SSID are also dropped.
                boolean isValid = scanResult.frequency > 2400 && scanResult.frequency < 2500;

                if (!isValid || TextUtils.isEmpty(scanResult.SSID))
                    continue;

                // Only codes 0 and 2 produce rows; WEP, SAE-only, EAP, Suite B and OWE networks
                // are left out of the list.
                if (security == 0) {
                    this.items.add(new ApInfo(scanResult.SSID, scanResult.level, 0));
                }
                else if (security == 2) {
                    boolean wpapsk = scanResult.capabilities.contains("WPA-PSK");
                    boolean wpa2psk = scanResult.capabilities.contains("WPA2-PSK");
                    boolean rsnpsk = scanResult.capabilities.contains("RSN-PSK");

                    // The expression holds whenever any one of the three PSK names appears in the
                    // capabilities string.
                    boolean supportsPsk = wpapsk && wpa2psk || wpa2psk || rsnpsk || wpapsk;
                    if (!supportsPsk)
                        continue;
                    this.items.add(new ApInfo(scanResult.SSID, scanResult.level, 2));
                }
            }
        }

        // The header is added after all scan entries, so the "others" row is always the last
        // position.
        this.items.add(header);

        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Holds the row views looked up once at creation plus the ApInfo last bound to it, which the
     * click listener reads at tap time.
     */
    public class ApViewHolder extends RecyclerView.ViewHolder {
        public final TextView ssidText;
        public final ImageView lockIcon;
        public final ImageView wifiIcon;
        public final ImageView selectedIcon;
        public final View itemView;
        public ApInfo apInfo;

        public ApViewHolder(View view) {
            super(view);

            itemView = view;
            ssidText = (TextView) view.findViewById(R.id.wifi_ssid);
            lockIcon = (ImageView) view.findViewById(R.id.lock_icon);
            wifiIcon = (ImageView) view.findViewById(R.id.wifi_icon);
            selectedIcon = (ImageView) view.findViewById(R.id.selected_icon);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + ssidText.getText() + "'";
        }
    }

    /**
     * One list row: the network name, the raw scan signal level in dBm, and a security code where
     * 0 means open and 2 means PSK. The header uses a null name, level 0 and code -1.
     */
    public static class ApInfo {
        public String ssid;
        public int level;
        public int security;

        public ApInfo(String ssid, int level, int security) {
            this.ssid = ssid;
            this.level = level;
            this.security = security;
        }
    }
}
