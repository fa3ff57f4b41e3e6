package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.trinnguyen.SegmentView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ble.scan.SpeedScanHelper;
import app.device.CommonUtils;
import app.device.SensorDataView;
import host.AppHost;
import host.DeviceMqtt;
import host.Devices;
import host.HttpStandIn;
import host.SensorStandIn;

/** The history chart of a sensor, opened from its tile on the device screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryChartTest {
    /**
     * Shared by every test in the class and incremented once per setUp, so pid, address and serial
     * all differ between tests.
     */
    static int run;
    SensorStandIn dev;
    DeviceMqtt cloud;
    HttpStandIn http;
    Activity da;
    long now;

    @Before
    public void setUp() throws Exception {
        // The app's MQTT client id ends in the process id: one of its own per test on the shared broker.
        ShadowProcess.setPid(60000 + (int) (System.nanoTime() % 9000) + run++);
        SpeedScanHelper.instance = null;
        CommonUtils.dialogShown = false;
        // With run at 1 the address ends in 01 and the serial number part reads 0000701.
        dev = new SensorStandIn(String.format("C0:FF:EE:00:07:%02X", run), String.format("UNOEN%07d", 700 + run));
        dev.bindPressDelayMs = 300;
        dev.sensorVersion = SensorStandIn.ver(0, 1, 6);   // the newest firmware: no update starts by itself
        dev.wifiVersion = SensorStandIn.ver(0, 1, 20);
        now = System.currentTimeMillis() / 1000;
        AppHost.ensureBroker();
        cloud = new DeviceMqtt(dev);
        cloud.periodMs = 0;
        cloud.clockSeconds = () -> now;
        cloud.start();
        http = new HttpStandIn(dev);
        http.clockSeconds = () -> now;
        http.start();
        Devices.install(dev);
    }

    @After
    public void tearDown() {
        System.setProperty("history.base.url", http.baseUrl() + HttpStandIn.HISTORY_PATH);
        cloud.stop();
        http.stop();
        Devices.reset();
    }

    /** Start -> device row -> Bind -> tap the sensor's tile on the Air quality tab. */
    private LineChart openChart(String sensor) {
        Activity main = AppHost.launch();
        AppHost.idle(4000);
        ((RecyclerView) main.findViewById(R.id.device_list)).getChildAt(0).performClick();
        AppHost.idle(300);
        da = AppHost.open(main);
        AppHost.idle(1500);
        da.findViewById(R.id.bind_button).performClick();
        AppHost.idle(4000);
        RecyclerView tiles = da.findViewById(R.id.list);
        // Clicks every laid-out tile whose name matches; if none matches, nothing is clicked and
        // the chart lookup below finds no chart.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            if (sensor.equals(((TextView) tile.findViewById(R.id.sensor_name)).getText().toString())) {
                tile.performClick();
            }
        }
        AppHost.idle(500);
        return da.findViewById(R.id.chart1);
    }

    private List<String> segments() {
        SegmentView segment = da.findViewById(R.id.segment);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < segment.getNumSegments(); i++) out.add(segment.getText(i));
        return out;
    }

    /** The points of the sensor's line (the visible data sets after the power band), by x. */
    private static Map<Integer, Float> line(LineChart chart) {
        Map<Integer, Float> out = new HashMap<>();
        LineData data = chart.getData();
        // Index 0 is the power band, so the loop starts at 1; hidden sets are skipped, and a later
        // set overwrites an earlier one at the same x.
        for (int s = 1; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            if (!set.isVisible()) continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                out.put((int) e.getX(), e.getY());
            }
        }
        return out;
    }

    /** The user drags the chart sideways; the point under the fixed line is highlighted and the marker shows it. */
    private Highlight drag(LineChart chart, float dx) {
        draw();
        // Touches at 70% of the width, where the fixed line sits, and at half the height.
        float x = chart.getWidth() * 0.7f, y = chart.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 30 px first step in the drag's direction starts the drag; with dx 0, signum gives 0
        // and the gesture becomes a tap on the point under the line.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + Math.signum(dx) * 30, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        AppHost.idle(100);
        // Two draws after the gesture let the highlight and then the marker text catch up.
        draw();
        draw();
        Highlight[] h = chart.getHighlighted();
        assertNotNull("a point under the line", h);
        return h[0];
    }

    private void draw() {
        View root = da.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static String marker(LineChart chart) {
        return ((SensorDataView) chart.getMarker()).dataText.getText().toString();
    }

    /** Hours the chart spans at its zoom (interval seconds per point). */
    private static double hoursShown(LineChart chart, int points, int interval) {
        // Points divided by the zoom, times seconds per point. For example, 3361 points at 360 s
        // span 336.1 h at scale 1, so about 168 h means the chart is zoomed about 2x.
        return points / chart.getViewPortHandler().getScaleX() * interval / 3600.0;
    }

    @Test
    public void weekChartShowsTheCloudHistoryByPeriodAndThePointUnderTheLine() throws Exception {
        dev.wifiConnected = false;   // not on Wi-Fi: the chart shows the cloud history (HTTP)
        LineChart chart = openChart("CO2");
        // Waits until the week of history has been loaded.
        AppHost.await(() -> line(chart).size() > 1000);
        assertEquals(List.of("1 week", "1 day", "8 hours"), segments());

        String request = null;
        // The last history GET wins; dropping "GET " leaves the path and query.
        for (String r : http.requests) if (r.startsWith("GET /history?")) request = r.substring(4);
        assertNotNull(request);
        JSONObject reply;
        // Fetches the same query again to get the rows the chart was given; the fixed clock makes
        // the reply the same.
        try (InputStream in = new URL(http.baseUrl() + request).openStream()) {
            reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray rows = reply.getJSONObject("payload").getJSONArray("data");
        // the newest row is the chart's last point (a row past the window slides it on by one)
        long last = rows.getJSONArray(rows.length() - 1).getLong(0);
        Map<Integer, Float> line = line(chart);
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            // Each slot is 360 s and the newest row sits at slot 3360. For example, a row 3600 s
            // older than the newest lands at 3350, and rows that map below 0 fall outside the
            // window and are not checked.
            int x = 3360 - (int) ((last - row.getLong(0)) / 360);
            if (x >= 0) assertEquals("CO2 at x " + x, (float) row.getDouble(1), line.get(x), 0f);
        }
        assertEquals(168, hoursShown(chart, 3361, 360), 10);

        ((SegmentView) da.findViewById(R.id.segment)).getChildAt(1).performClick();
        assertEquals(24, hoursShown(chart, 3361, 360), 2);
        ((SegmentView) da.findViewById(R.id.segment)).getChildAt(2).performClick();
        assertEquals(8, hoursShown(chart, 3361, 360), 1.5);

        Highlight before = drag(chart, 0);
        Highlight after = drag(chart, -300);
        // Dragging left brings later points under the line, so the highlighted x grows.
        assertTrue(after.getX() > before.getX());
        // The marker shows the highlighted value rounded to a whole number.
        assertEquals(String.valueOf(Math.round(line.get((int) after.getX()))), marker(chart));
    }

    @Test
    public void liveChartShowsTheDevicesAnswerAndItsPowerBand() {
        LineChart chart = openChart("CO2");   // on Wi-Fi: the device answers an MQTT "data" request
        // The live series has 432 points at 600 s each.
        AppHost.await(() -> line(chart).size() >= 432);
        assertEquals(List.of("1 day", "8 hours"), segments());
        assertTrue(cloud.requests.toString().contains("\"param1\":\"co2\", \"param2\":432"));
        Map<Integer, Float> line = line(chart);
        for (int x = 1; x <= 432; x++) {
            // x 432 is the newest sample (age 0), and x 1 is 431 × 600 s old.
            assertEquals("CO2 at x " + x, dev.seriesValue("co2", (432 - x) * 600L).floatValue(), line.get(x), 0f);
        }
        ILineDataSet band = chart.getData().getDataSetByIndex(0);
        assertEquals(866, band.getEntryCount());
        assertEquals(4300f, band.getEntryForIndex(100).getY(), 0f);   // the ERV runs: the band is up

        // 432 points at 600 s span 72 h at scale 1, so about 25 h means a zoom of close to 3x.
        assertEquals(25, hoursShown(chart, 432, 600), 2);
        ((SegmentView) da.findViewById(R.id.segment)).getChildAt(1).performClick();
        assertEquals(9, hoursShown(chart, 432, 600), 1);

        Highlight h = drag(chart, -200);
        assertEquals(String.valueOf(Math.round(line.get((int) h.getX()))), marker(chart));
    }

    @Test
    public void liveTemperatureFollowsTheFahrenheitSetting() {
        // The unit preference is set before launch so that the chart reads it when it opens.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putInt("UNOnext_temp_unit", 1).commit();
        LineChart chart = openChart("Temperature");
        AppHost.await(() -> line(chart).size() >= 432);
        // The Celsius value is rounded to one decimal before conversion, for example 21.46 becomes
        // 21.5 and then 70.7 °F.
        float celsius = Math.round(dev.seriesValue("temp", 0).floatValue() * 10) / 10.0f;
        assertEquals(celsius * 1.8f + 32, line(chart).get(432), 0.01f);
    }

    private static String dialogText() {
        return AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void anUnreachableHistoryServerIsReportedAndRowsWithoutTimeAreLeftOut() {
        dev.wifiConnected = false;
        System.setProperty("history.base.url", "http://127.0.0.1:9/history");   // nothing listens there
        LineChart chart = openChart("CO2");
        // Waits until the error dialog exists before its text is read, because dialogText expects
        // a latest dialog.
        AppHost.await(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains("Cannot reach the server."));
        assertTrue(dialogText().contains("No connection"));
        assertTrue(line(chart).isEmpty());
        ShadowDialog.getLatestDialog().dismiss();

        System.setProperty("history.base.url", http.baseUrl() + HttpStandIn.HISTORY_PATH);
        http.untimedRows = 2;
        RecyclerView strip = da.findViewById(R.id.list);   // the chart's own sensor strip: PM2.5
        strip.getChildAt(1).performClick();
        AppHost.await(() -> line(chart).size() > 1000);
        Map<Integer, Float> line = line(chart);
        // the newest two rows have no time: the newest slot stays empty, the others are drawn
        assertEquals(null, line.get(3360));
        assertTrue(line.size() >= 3359);
        assertEquals((float) dev.pm25, line.get(3359), 2f);
    }

    @Test
    public void aLiveChartTheDeviceDoesNotAnswerReportsTheDeviceBusy() {
        dev.brokerReachable = false;   // on Wi-Fi, but its cloud connection is down: nothing answers
        LineChart chart = openChart("PM2.5");
        // Idles 14 s and finds no dialog yet, then the busy dialog appears by 15.5 s, which places
        // the app's timeout between the two.
        AppHost.idle(14000);
        assertTrue(line(chart).isEmpty());
        assertEquals(null, ShadowDialog.getLatestDialog());
        AppHost.idle(1500);
        assertTrue(dialogText().contains("The device is busy. Please try again later."));
    }
}
