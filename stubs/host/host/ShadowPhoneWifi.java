// Stand-in for the phone's Wi-Fi radio: Robolectric's WifiManager shadow with the access points
// the test puts in range; a scan completes as the platform's does, with EXTRA_RESULTS_UPDATED.
package host;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;

/** Name it in {@code @Config(shadows = ShadowPhoneWifi.class)}; {@link #inRange} sets the access points. */
@Implements(WifiManager.class)
public class ShadowPhoneWifi extends ShadowWifiManager {

    /** An access point: capabilities as the platform gives them, e.g. "[WPA2-PSK-CCMP][ESS]" or "[ESS]". */
    public static ScanResult ap(String ssid, int frequencyMhz, String capabilities, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = String.format("02:00:00:%02x:%02x:%02x", ssid.hashCode() & 0xFF, frequencyMhz & 0xFF, level & 0xFF);
        r.frequency = frequencyMhz;
        r.capabilities = capabilities;
        r.level = level;
        return r;
    }

    /** The access points the phone's next scans find. */
    public static void inRange(ScanResult... aps) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager shadow = Shadow.extract(wifi);
        shadow.setScanResults(Arrays.asList(aps));
    }

    /** The user turns the phone's Wi-Fi on or off; the platform announces the new state. */
    @Implementation
    protected boolean setWifiEnabled(boolean enabled) {
        boolean ok = super.setWifiEnabled(enabled);
        Intent changed = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
        changed.putExtra(WifiManager.EXTRA_WIFI_STATE, enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
        // The platform sends the ENABLING or DISABLING state first and adds
        // EXTRA_PREVIOUS_WIFI_STATE; this sends only the final state, and sends it even when super
        // reports failure.
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(changed));
        return ok;
    }

    /** A scan ends with fresh results, announced on the main looper. */
    @Implementation
    protected boolean startScan() {
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent done = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            done.putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
            RuntimeEnvironment.getApplication().sendBroadcast(done);
        });
        // This always returns true with EXTRA_RESULTS_UPDATED set, while the platform may refuse a
        // throttled scan or report results that were not updated.
        return true;
    }
}
