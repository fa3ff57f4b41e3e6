// Stand-in for the Nordic DFU service's work on a UNO Next (BleDfuService runs no radio here): it
// takes the service start the app made, reads the DFU zip it names, flashes the zip's application
// image into the device stand-in (which reboots) and reports as DfuBaseService does, through the
// library's progress and error broadcasts.
package host;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cynorix.isd.uno_next.BleDfuService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

/** {@code Intent start = DfuServiceStandIn.takeStart(); DfuServiceStandIn.run(start);} then idle. */
public final class DfuServiceStandIn {
    private DfuServiceStandIn() {
    }

    /** The last start of BleDfuService the app made (earlier starts of other services are skipped), or null. */
    public static Intent takeStart() {
        Application app = RuntimeEnvironment.getApplication();
        Intent found = null;
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && BleDfuService.class.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    /** The zip the start names, by file path or by Uri. */
    public static byte[] zip(Intent start) throws IOException {
        String path = start.getStringExtra(DfuBaseService.EXTRA_FILE_PATH);
        Uri uri = start.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI);
        try (InputStream in = path != null ? new FileInputStream(new File(path))
                : RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return read(in);
        }
    }

    /**
     * The service's run: connect, start, upload the application image (progress 0..100 by 25),
     * the device reboots with it, completed. A zip without an application image ends in an error.
     */
    public static void run(Intent start) throws IOException {
        String address = start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
        SensorStandIn d = Devices.find(address);
        byte[] image = application(zip(start));
        progress(address, DfuBaseService.PROGRESS_CONNECTING);
        if (d == null || !d.inRange || image == null) {
            error(address, image == null ? DfuBaseService.ERROR_FILE_INVALID : DfuBaseService.ERROR_DEVICE_DISCONNECTED);
            return;
        }
        progress(address, DfuBaseService.PROGRESS_STARTING);
        Devices.drop(d);   // the device restarts into its bootloader
        for (int p = 0; p <= 100; p += 25) {
            progress(address, p);
        }
        progress(address, DfuBaseService.PROGRESS_DISCONNECTING);
        synchronized (d) {
            d.firmwareVersion = SensorStandIn.versionIn(image, d.firmwareVersion);
        }
        Devices.restore(d);
        progress(address, DfuBaseService.PROGRESS_COMPLETED);
    }

    /** The service reports an error (error codes as DfuBaseService's). */
    public static void error(String address, int error) {
        Intent i = new Intent(DfuBaseService.BROADCAST_ERROR);
        i.putExtra(DfuBaseService.EXTRA_DATA, error);
        i.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
        i.putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(i);
    }

    static void progress(String address, int progress) {
        Intent i = new Intent(DfuBaseService.BROADCAST_PROGRESS);
        i.putExtra(DfuBaseService.EXTRA_DATA, progress);
        i.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
        // The part is always 1 of 1 and no speed extras are added, unlike DfuBaseService's
        // progress broadcasts, which also carry the current and average speed.
        i.putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1);
        i.putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1);
        // sendBroadcastSync runs the receivers before this returns, where DfuBaseService sends its
        // broadcasts asynchronously; the error broadcast here is asynchronous, as in the service.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(i);
    }

    /** The manifest's application bin_file, or null. */
    static byte[] application(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), read(in));
            }
        }
        byte[] manifest = entries.get("manifest.json");
        try {
            String bin = new JSONObject(new String(manifest, StandardCharsets.UTF_8))
                    .getJSONObject("manifest").getJSONObject("application").getString("bin_file");
            return entries.get(bin);
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
