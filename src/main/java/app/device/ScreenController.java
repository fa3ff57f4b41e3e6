/*
 * Shows one sensor's history for a device as a zoomable line chart in a fragment, with a period
 * selector and a horizontal sensor list above it. loadSensor starts each load: it resets the chart
 * and a 15-second timeout, then in week mode starts a PeriodFetchThread whose callback parses
 * httpUrl into a CloudHistory, and otherwise asks the bound MqttService for data, whose reply
 * reaches updateListener. Both routes end in updateData, which rebuilds the data sets. The custom
 * renderers and formatters read the shared sensorType, sensorLimits and historyStartMillis to draw
 * level bands, time labels and a highlight line at the x pixel chartPaddingPx. onCreateView has to
 * build the chart before loadSensor runs, and many state changes take the fragment's lock.
 */
package app.device;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.scan.SensorDevice;

import com.cynorix.isd.uno_next.MqttService;
import com.cynorix.isd.uno_next.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarLineScatterCandleBubbleData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.ChartHighlighter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.jobs.MoveViewJob;
import com.github.mikephil.charting.jobs.ViewPortJob;
import com.github.mikephil.charting.listener.BarLineChartTouchListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.FSize;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.trinnguyen.SegmentView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers itself as the chart's value-selected listener; both callbacks are empty, since the
 * renderer draws the selection.
 */
public class ScreenController extends Fragment implements OnChartValueSelectedListener {

    public static final String TAG = ScreenController.class.getName();

    /**
     * Fills the alternating level bands behind the left-axis grid; in dark mode it is set
     * transparent.
     */
    public final Paint highlightPaint;
    /**
     * Reused for the vertical highlight line and reset before each draw.
     */
    public final Path highlightPath = new Path();
    /**
     * linePaint strokes the highlight line, textPaint draws the date under it, and circlePaint
     * with circleStrokePaint paint the marker bitmaps when they are first built.
     */
    public final Paint linePaint, textPaint, circlePaint, circleStrokePaint;

    public LineChart chart;
    public SegmentView segmentView;
    public View dialogView;
    public Handler handler;
    /**
     * Temperature unit from the default preferences; only 1 selects Fahrenheit, and any other
     * value, including the default -1, keeps Celsius.
     */
    public int tempUnit;

    /**
     * Kept so a period change can stop a running fling before it forces a new scale.
     */
    public BarLineChartTouchListener chartTouchListener;

    /**
     * X pixel of the highlight line, 55% of the chart width, set after the first layout; it is 0
     * until then.
     */
    public int chartPaddingPx;

    /**
     * Null until the service connects, and again after onDestroyView or a disconnect; callers
     * check it before use.
     */
    public MqttService mqttService;
    /**
     * Set once a reply or a cloud history has been applied; timeoutRunnable only warns while it is
     * false.
     */
    public boolean historyLoaded;
    /**
     * Counts seconds since the epoch and marks the time of slot 0: the x formatter computes slot ×
     * intervalMillis + historyStartMillis and converts it with TimeUnit.SECONDS.
     */
    public long historyStartMillis;
    /**
     * Scratch font metrics shared by the renderers; getGridClippingRect reads the ascent right
     * after filling it.
     */
    public static Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    /**
     * Names for the five left-axis limits, built in onCreateView; the fifth is empty, so the top
     * limit gets no label.
     */
    public String[] levelLabels;
    /**
     * Number of limits per sensor; each limits array below holds this many values.
     */
    public int levelCount = 5;
    /**
     * Extra height below the content rect that the x grid lines and their clip reach into.
     * getGridClippingRect recomputes it from the label text size, the y offset and the font
     * ascent.
     */
    public float offsetDp;
    /**
     * Built on the first highlight draw, one per level color, and reused for each later highlight.
     */
    public Bitmap[] markerBitmaps;

    /**
     * Five ascending values per sensor: index 0 is the axis bottom, index 4 the axis top, and
     * indices 1 to 3 are the boundaries between the four level bands. For example, 900 on this
     * scale falls in band 1, between 800 and 1000.
     */
    public final float[] limitsPpm = new float[]{
            0, 800, 1000, 4000, 4200
    };

    public final float[] limitsCo2 = new float[]{
            0, 28, 35, 140, 147
    };

    public final float[] limitsTemp = new float[]{
            0, 60, 75, 300, 315
    };

    public final float[] limitsCo = new float[]{
            0, 7.2f, 9, 36, 37.8f
    };

    /**
     * Kept in the divided-by-1000 scale that updateData gives sensor types 6, 7 and 8: a raw 64
     * plots as 0.064, the first band boundary here.
     */
    public final float[] limitsPm25 = new float[]{
            0, 0.064f, 0.08f, 0.32f, .336f
    };

    public final float[] limitsTvoc = new float[]{
            0, 0.448f, 0.56f, 2.24f, 2.352f
    };

    public final float[] limitsHcho = new float[]{
            0, 0.048f, 0.06f, 0.24f, 0.252f
    };

    // one color per level band
    public final int[] levelColors = new int[]{
            Color.rgb(0, 141, 207),
            Color.rgb(233, 175, 3),
            Color.rgb(208, 2, 27),
            Color.rgb(103, 58, 183),
    };

    /**
     * Limits array chosen by setSensorType, or null for sensor types 3, 4 and 9, which have no
     * bands; the axis renderers, formatters and marker coloring change behaviour on null.
     */
    public float[] sensorLimits;
    /**
     * One marker bitmap and one band for each gap between the five limits, so 4.
     */
    public int bitmapCount = levelCount - 1;

    /**
     * Number of x slots. In week mode 3361 slots of 360 s span 1,209,960 s; onCreateView switches
     * non-week mode to 432 slots of 600 s, 259,200 s.
     */
    public int pointCount = 3361;
    /**
     * Chooses between cloud history (true) and history requested over MqttService (false); it has
     * to be set before onCreateView, which picks segments, scales and label steps from it.
     */
    public boolean weekMode = true;
    /**
     * Forced x scales for the segments. At scale s about pointCount / s slots are visible: 3361 /
     * 37.33 ≈ 90 slots, or 32,400 s at 360 s each, for oneDayZoom, about 250 for eightHourZoom and
     * about 1690 for oneWeekZoom.
     */
    public float oneDayZoom = 37.333332f;
    public float eightHourZoom = 13.44f;
    public float oneWeekZoom = 1.9881657f;
    /**
     * Bounds, in slots, for the x label step: minLabelCount is the smallest step, and the other
     * two are the largest in week and non-week mode. 20 slots of 360 s put labels 7,200 s apart.
     */
    public int minLabelCount = 20;
    public int eightHourLabelCount = 60;
    public int oneWeekLabelCount = 420;
    // seconds between two chart points
    public long intervalMillis = 360;

    /**
     * Width of one sensor list item in dp, used to scroll the list to the selected sensor.
     */
    public int sensorItemWidth = 96;

    /**
     * Set by the one-argument constructor or, failing that, in onAttach.
     */
    public Activity activity;
    /**
     * Label count forced on the x axis; the x renderer logs when the axis holds a different count.
     */
    public int dataCount = 4;

    /**
     * Device whose history is shown; onCreateView returns no view while it is null.
     */
    public SensorDevice device;
    /**
     * Sensor type code shown now; codes 3, 4 and 9 get no level bands and no power band.
     */
    public int sensorType;
    /**
     * Text that run1 in loadSensor parses as the cloud history; when it is empty a no-connection
     * dialog is shown instead.
     */
    public String httpUrl = null;

    /**
     * Y values of the power band in data set 0. highValue, 4300, lies above every top limit and
     * lowValue, -1, below every bottom limit; drawHighlighted compares against lowValue to find
     * off slots.
     */
    public float lowValue = -1;
    public float highValue = 4300;

    /**
     * Creates the shared anti-aliased paints; the framework uses this constructor when it
     * recreates the fragment, which leaves activity to onAttach.
     */
    public ScreenController() {
        this.highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.circleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public ScreenController(Activity activity) {
        this();
        this.activity = activity;
    }

    /**
     * Fills activity and handler only when they are still unset; the handler runs on the main
     * looper, so posted runnables run on the UI thread.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (activity == null)
            activity = getActivity();

        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Created in onCreateView; loadSensor and onDestroyView use it, so neither may run before the
     * view exists.
     */
    public SensorAdapter sensorAdapter;

    /**
     * Last reply that matched the current sensor; its timestamp anchors the x axis and gates power
     * replies.
     */
    public SensorDevice.HistoryData latestUpdate;
    /**
     * Last cloud history fetched in week mode; loadSensor redraws from it and reuses it when it is
     * at most 60 s old.
     */
    public SensorDevice.CloudHistory latestHistory;

    /**
     * Posted 15 s after each device update; if no newer update cancels it, it refreshes the
     * timestamp display on the UI thread.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {

            // Skips the work once the fragment is detached, when activity and views may be gone.
            if (!isAdded()) return;

            activity.runOnUiThread(new RefreshTimestampRunnable(ScreenController.this));
        }
    };

    /**
     * Posted 15 s after loadSensor starts; it shows a dialog only if no history has been applied
     * by then.
     */
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {

            if (!isAdded()) return;

            if (!historyLoaded) {
                hideDialog();

                int title = R.string.device_busy;
                int message = R.string.device_busy_message;

                if (device.firmwareVersion < 516) {
                    title = R.string.no_response_from_network;
                    message = R.string.no_response_from_network_message;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, null);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    };

    /**
     * Handles MqttService callbacks: onActionResponse applies history replies, and
     * onDeviceDataUpdated keeps the refresh timer and the week-mode reload going.
     */
    public MqttService.DeviceListener updateListener = new MqttService.DeviceListener() {
        @Override
        public void onActionResponse(SensorDevice sensor, final SensorDevice.HistoryData history) {

            // Null replies are dropped before the switch to the UI thread.
            if (history == null) return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Locks the fragment so a reply does not interleave with loadSensor or a cloud
                    // redraw that changes sensorType and the data sets.
                    synchronized (ScreenController.this) {

                        String historyUid = MqttService.sensorName(sensorType);
                        // Only a reply whose param1 names the current sensor type is applied;
                        // replies for an earlier selection fall through.
                        if (historyUid != null && historyUid.equals(history.param1)) {
                            latestUpdate = history;

                            handler.removeCallbacks(timeoutRunnable);
                            hideDialog();

                            historyLoaded = true;

                            long ts = latestUpdate.timestamp;
                            // Rounds the reply time down to a slot boundary; in non-week mode
                            // 1,000,000 / 600 = 1666, and 1666 × 600 = 999,600.
                            historyStartMillis = ts / intervalMillis * intervalMillis;

                            ts = TimeUnit.SECONDS.toMillis(historyStartMillis);
                            SimpleDateFormat df = new SimpleDateFormat(" MM-dd HH:mm", Locale.ENGLISH);
                            String date = df.format(new Date(ts));
                            Log.d("@@~", "deviceUpdateHistory, ts = " + date);

                            // Moves the start back by the whole window so the reply's time is the
                            // end of the chart: 999,600 − 600 × 432 = 740,400.
                            historyStartMillis -= intervalMillis * pointCount;

                            // Cleared before the new sets are built, so the previous sensor's data
                            // does not mix into this reply.
                            clearChartData();

                            SensorDataView sensorDataView = (SensorDataView) chart.getMarker();
                            String sensorUnit;
                            switch (sensorType) {
                                case 1:
                                case 2:
                                    sensorUnit = "\u03bcg/m3";
                                    break;
                                case 3:
                                    sensorUnit = "%";
                                    break;
                                case 9:
                                    sensorUnit = "lux";
                                    break;
                                case 4:
                                    sensorUnit = tempUnit == 1 ? "\u00b0F" : "\u00b0C";
                                    break;
                                default:
                                    sensorUnit = "ppm";
                                    break;
                            }
                            sensorDataView.setSensorUnit(sensorUnit);

                            // Chooses the limits first, because updateAxes reads sensorLimits.
                            setSensorType(sensorType);
                            updateAxes();

                            // Week mode is drawn from cloud history instead, so only non-week mode
                            // draws the reply here.
                            if (!weekMode) {
                                updateData(latestUpdate, null, true);
                            }
                        }

                        // A power band reply is drawn only for sensors that show the band, and
                        // only after a value reply has set latestUpdate.
                        if (sensorType != 4
                                && sensorType != 3
                                && sensorType != 9
                                && latestUpdate != null) {

                            if ("erv_pwr".equals(history.param1)) {
                                // The power reply has to carry the same timestamp as the value
                                // reply, so both use the same slots; any other is ignored.
                                if (latestUpdate.timestamp == history.timestamp) {
                                    updateData(history, null, true);
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onErvDataReceived(SensorDevice sensor, String errorCode) {

            // Hands the device back to the service when it reports ERV data; errorCode is not
            // read.
            if (mqttService != null) {

                Log.e(TAG, "removeErvBleDevice");
                mqttService.releaseErvDevice(sensor);
            }
        }

        @Override
        public void onDeviceDataUpdated(SensorDevice sensor) {

            // Only updates for this fragment's device count; the check compares identity, not
            // equality.
            if (sensor == device) {

                // Restarts the 15 s refresh timer, so it fires only once updates stop.
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, 15_000);

                activity.runOnUiThread(new RefreshTimestampRunnable(ScreenController.this));

                // Week mode retries the cloud load when history is marked loaded but no data
                // arrived.
                if (weekMode && historyLoaded) {
                    if (latestHistory == null || latestHistory.data == null) {
                        activity.runOnUiThread(() -> {
                            synchronized (ScreenController.this) {
                                // Rechecked on the UI thread under the lock, because another load
                                // may have filled latestHistory after the first check.
                                if (historyLoaded && (latestHistory == null || latestHistory.data == null)) {
                                    loadSensor(sensorType);
                                }
                            }
                        });
                    }
                }
            }
        }

        // Power replies are not used here.
        @Override
        public void onActionReply(SensorDevice sensor, final int power, final int timestamp) {
        }
    };

    /**
     * Tears down in order: leave the service under the lock, unbind, cancel both timers, then drop
     * the segment and adapter listeners so no callback reaches the destroyed view.
     */
    @Override
    public void onDestroyView() {

        Log.d(TAG, "onDestroyView");

        super.onDestroyView();

        synchronized (ScreenController.this) {

            if (mqttService != null) {
                mqttService.removeListener(updateListener);
                mqttService.releaseActionDevice(device);
            }

            mqttService = null;
        }

        activity.unbindService(serviceConnection);

        handler.removeCallbacks(refreshRunnable);
        handler.removeCallbacks(timeoutRunnable);

        segmentView.setOnSegmentItemSelectedListener(null);
        sensorAdapter.listener = null;

        // The preferences listener is unregistered only when the adapter has one.
        if (sensorAdapter.prefListener != null) {
            sensorAdapter.prefs.unregisterOnSharedPreferenceChangeListener(sensorAdapter.prefListener);
        }
    }

    // draws up to two lines of a "\n" separated label
    public static void drawMultiLine(ScreenController screen, Canvas canvas, String lineText, float x, float y, Paint paint, MPPointF point, float angle) {

        // A label without "\n" draws as one line; a third or later line is not drawn.
        String[] split = lineText.split("\n");

        if (split == null) return;

        if (split.length >= 1) {
            Utils.drawXAxisValue(canvas, split[0], x, y, paint, point, angle);
        }

        if (split.length >= 2) {
            // Moved down by one text size so the two lines stack.
            Utils.drawXAxisValue(canvas, split[1], x, y + paint.getTextSize(), paint, point, angle);
        }
    }

    /**
     * Builds the chart: segments and sensor list, the custom renderer, highlighter and touch
     * listener, axes with their renderers and formatters, then runs loadSensor and binds
     * MqttService. Returns null, so no view, while no device is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (device == null) {
            return null;
        }

        Log.d(TAG, "onCreateView");

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        View view = inflater.inflate(R.layout.linechart_fragment, container, false);

        segmentView = view.findViewById(R.id.segment);

        // Non-week mode has two segments and its own slot count, slot length, zooms and label
        // steps, set here before the axes below read them.
        if (!weekMode) {
            segmentView.setNumSegments(2);

            // 72 × 6 = 432 slots of 600 s, 259,200 s in all.
            pointCount = 72 * 6;
            intervalMillis = 10 * 60;
            oneDayZoom = 8.0f;
            eightHourZoom = 2.88f;
            minLabelCount = 12;
            eightHourLabelCount = 24;
        } else {
            segmentView.setNumSegments(3);
        }

        tempUnit = PreferenceManager.getDefaultSharedPreferences(activity).getInt("UNOnext_temp_unit", -1);

        // Index 0 is the widest period in both modes; in week mode index 1 is one day and index 2
        // eight hours.
        if (weekMode) {
            segmentView.setText(0, getString(R.string.one_week));
            segmentView.setText(1, getString(R.string.one_day));
            segmentView.setText(2, getString(R.string.eight_hours));
        } else {
            segmentView.setText(0, getString(R.string.one_day));
            segmentView.setText(1, getString(R.string.eight_hours));
        }

        segmentView.setSelectedIndex(0);
        // On selection, forces the chosen scale, sets the label step, reopens the scale range and
        // recenters on the highlighted entry.
        segmentView.setOnSegmentItemSelectedListener(new SegmentView.OnSegmentItemSelectedListener() {
            @Override
            public void onSegmentItemSelected(int index) {

                // Read before rescaling so the selection can be recentered afterwards.
                Highlight[] highlighted = chart.getHighlighted();

                AxisBase xAxis = null;
                int labels = 0;

                if (weekMode) {

                    switch (index) {
                        // Index 2, the eight-hour segment, uses oneDayZoom and minLabelCount, the
                        // narrowest view and the smallest label step.
                        case 2:

                            // Stops any fling first; a running deceleration would keep moving the
                            // view after the scale is set.
                            chartTouchListener.stopDeceleration();

                            // Equal minimum and maximum force the viewport to exactly this scale.
                            chart.getViewPortHandler().setMinMaxScaleX(oneDayZoom, oneDayZoom);
                            xAxis = chart.getXAxis();
                            labels = minLabelCount;
                            break;

                        // Index 1, the one-day segment, uses eightHourZoom and
                        // eightHourLabelCount.
                        case 1:

                            chartTouchListener.stopDeceleration();

                            chart.getViewPortHandler().setMinMaxScaleX(eightHourZoom, eightHourZoom);
                            xAxis = chart.getXAxis();
                            labels = eightHourLabelCount;
                            break;

                        default:
                            chartTouchListener.stopDeceleration();

                            chart.getViewPortHandler().setMinMaxScaleX(oneWeekZoom, oneWeekZoom);
                            xAxis = chart.getXAxis();
                            labels = oneWeekLabelCount;
                            break;
                    }

                } else {

                    // In non-week mode index 1 is eight hours and index 0 one day.
                    switch (index) {
                        case 1:

                            chartTouchListener.stopDeceleration();

                            chart.getViewPortHandler().setMinMaxScaleX(oneDayZoom, oneDayZoom);
                            xAxis = chart.getXAxis();
                            labels = minLabelCount;
                            break;

                        default:

                            chartTouchListener.stopDeceleration();

                            chart.getViewPortHandler().setMinMaxScaleX(eightHourZoom, eightHourZoom);
                            xAxis = chart.getXAxis();
                            labels = eightHourLabelCount;
                            break;
                    }
                }

                if (xAxis != null) {
                    xAxis.setGranularity(labels);
                }

                // Reopens the range from oneWeekZoom to oneDayZoom so pinching can rescale; the
                // forced scale lies inside it and is kept.
                chart.getViewPortHandler().setMinMaxScaleX(oneWeekZoom, oneDayZoom);

                // With a highlight, converts its x to pixels and moves the viewport so the entry
                // lands chartPaddingPx right of the content's left edge, under the highlight line.
                if (highlighted != null && highlighted.length > 0) {
                    float[] set = new float[2];
                    set[0] = highlighted[0].getX();
                    chart.getTransformer(YAxis.AxisDependency.LEFT).pointValuesToPixel(set);
                    set[0] -= chartPaddingPx;
                    chart.getViewPortHandler().centerViewPort(set, view);
                }

                // Reapplies the forced label count of dataCount that the x renderer expects.
                chart.getXAxis().setLabelCount(dataCount, true);
            }
        });

        // Loading overlay; clickable so taps do not reach the chart beneath it while it shows.
        dialogView = view.findViewById(R.id.dialog);
        dialogView.setClickable(true);

        RecyclerView recyclerView = view.findViewById(R.id.list);

        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);

        // A tap reloads when it picks a different sensor or when the current one has not loaded.
        sensorAdapter = new SensorAdapter(activity, new SensorAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int type) {

                synchronized (ScreenController.this) {
                    if (sensorType != type || !historyLoaded) {

                        loadSensor(type);
                    }
                }
            }
        }, R.layout.chart_sensor_item);

        if (device != null) {
            sensorAdapter.setSensorData(device);
            sensorAdapter.selectedType = sensorType;
            sensorAdapter.notifyDataSetChanged();
        }

        // Scrolls the sensor strip once after the first layout so the selected item is in view:
        // position 3 gives 3 × 96 = 288 dp.
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                int i = sensorAdapter.getPositionByType(sensorType);
                int scroll = i * sensorItemWidth;
                HorizontalScrollView scrollView = view.findViewById(R.id.sensor_data_scroll);
                // Posted so the scroll runs after the current layout pass.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo((int) Utils.convertDpToPixel(scroll), 0);
                    }
                }, 0);
                // Removed after the first call, so later layouts do not pull the strip back.
                recyclerView.removeOnLayoutChangeListener(this);
            }
        });

        recyclerView.setAdapter(sensorAdapter);

        chart = view.findViewById(R.id.chart1);
        chart.setDoubleTapToZoomEnabled(false);

        // Names for limits 0 to 3; the fifth limit, the axis top, gets an empty label.
        String[] temp = new String[levelCount];
        temp[0] = getString(R.string.good);
        temp[1] = getString(R.string.moderate);
        temp[2] = getString(R.string.unhealthy);
        temp[3] = getString(R.string.very_unhealthy);
        temp[4] = "";
        levelLabels = temp;

        // The marker shows the value text and side lines set in drawHighlighted; updateListener
        // and loadSensor set its unit.
        SensorDataView marker = new SensorDataView(activity, R.layout.linechart_marker) {};
        chart.setMarker(marker);

        // Runs once after the chart is measured, since its width is 0 before layout.
        chart.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                chart.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The highlight line sits at 55% of the chart width: a 1000 px chart puts it at x
                // = 550.
                chartPaddingPx = (int) (chart.getWidth() * 0.55);
                RectF rect = chart.getViewPortHandler().getContentRect();
                // mTransOffsetX lets the content be dragged past its edge by the gap between the
                // content's left edge and the line, so the first entry can reach the line.
                chart.getViewPortHandler().mTransOffsetX = chartPaddingPx - rect.left;
                chart.getViewPortHandler().mTransOffsetY = rect.right - chartPaddingPx;
            }
        });

        // Replaces the line renderer so data can draw slightly past the content rect and the
        // highlight is drawn at chartPaddingPx instead of at the entry's own x.
        chart.setRenderer(new LineChartRenderer(chart, chart.getAnimator(), chart.getViewPortHandler()) {

            @Override
            public void drawData(Canvas canvas) {
                // When a clip has been saved for data, it is undone and replaced by the content
                // rect grown 1 dp at top and bottom, so a 2 dp line on the top or bottom limit is
                // not cut in half.
                int count = canvas.getSaveCount();
                if (count > 1) {
                    canvas.restoreToCount(count - 1);
                    RectF rect = new RectF();
                    rect.set(chart.getViewPortHandler().getContentRect());
                    rect.bottom += Utils.convertDpToPixel(2) / 2.f;
                    rect.top -= Utils.convertDpToPixel(2) / 2.f;
                    canvas.save();
                    canvas.clipRect(rect);
                }

                super.drawData(canvas);
            }

            // For each highlight draws the vertical line at chartPaddingPx, the entry's time under
            // it, and a marker bitmap colored by the value's level band, then fills the marker's
            // text and side lines.
            @Override
            public void drawHighlighted(Canvas canvas, Highlight[] highlights) {

                BarLineScatterCandleBubbleData lineData = mChart.getLineData();

                for (Highlight high : highlights) {

                    // Line style comes from data set 1, the first value set; with no such set no
                    // line is drawn.
                    ILineDataSet set = ((LineData) chart.getData()).getDataSetByIndex(1);

                    if (set != null) {

                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setColor(set.getHighLightColor());
                        linePaint.setStrokeWidth(set.getHighlightLineWidth());
                        linePaint.setPathEffect(set.getDashPathEffectHighlight());

                        if (set.isVerticalHighlightIndicatorEnabled()) {

                            highlightPath.reset();
                            highlightPath.moveTo(chartPaddingPx, chart.getViewPortHandler().getContentRect().top);
                            // The line stops two text sizes above the bottom edge plus extra
                            // bottom offset, where the date text starts.
                            highlightPath.lineTo(chartPaddingPx, chart.getViewPortHandler().getContentRect().bottom + chart.getExtraBottomOffset() - textPaint.getTextSize() * 2);

                            // Leaves the data clip so the line can run into the bottom margin.
                            int count = canvas.getSaveCount();
                            if (count > 1) {
                                canvas.restoreToCount(count - 1);
                            }

                            canvas.drawPath(highlightPath, linePaint);
                        }
                    }

                    ILineDataSet data = (ILineDataSet) lineData.getDataSetByIndex(high.getDataSetIndex());

                    // The power set has highlighting disabled, so highlights on it are skipped.
                    if (data == null || !data.isHighlightEnabled()) continue;

                    Entry entry = data.getEntryForXValue(high.getX(), high.getY());

                    if (!isInBoundsX(entry, data)) continue;

                    Transformer transformer = ((BarLineChartBase) mChart).getTransformer(data.getAxisDependency());

                    float range = entry.getX();
                    float entryY = entry.getY();

                    MPPointD pos = transformer.getPixelForValues(range, entryY);

                    float pixelY = (float) pos.y;

                    // A point above the view is clamped to the extra top offset so the marker
                    // stays on screen.
                    if (pixelY < 0f) {
                        pixelY = chart.getExtraTopOffset();
                    }

                    // x is the highlight line, not the entry's own pixel; the chart reads mDrawX
                    // and mDrawY to place the marker.
                    float x = chartPaddingPx;
                    float y = pixelY;

                    high.mDrawX = x;
                    high.mDrawY = y;

                    AxisBase xAxis = chart.getXAxis();
                    // Uses the x formatter, so the date shows the same two-line time as the axis
                    // labels.
                    String dateText = xAxis.getValueFormatter().getAxisLabel(entry.getX(), xAxis);

                    MPPointF point = MPPointF.getInstance(0.5f, 0f);

                    float dateX = x;
                    // Same y as the end of the highlight line, so the date hangs just below it.
                    float dateY = chart.getViewPortHandler().getContentRect().bottom + chart.getExtraBottomOffset() - textPaint.getTextSize() * 2;
                    textPaint.setColor(Color.WHITE);
                    textPaint.setTextSize(Utils.convertDpToPixel(13));
                    drawMultiLine(ScreenController.this, canvas, dateText, dateX, dateY, textPaint, point, 0);

                    if (data.isVisible()) {

                        // Built once from the circle sizes of the highlighted set: radius 9 from
                        // createDynamicDataSet gives (9 + 6) × 2 = 30 px squares, leaving 6 px
                        // around the circle for the outer blur.
                        if (markerBitmaps == null) {

                            float radius = data.getCircleRadius();
                            float innerRadius = data.getCircleHoleRadius();

                            circlePaint.setStyle(Paint.Style.FILL);
                            circleStrokePaint.setStyle(Paint.Style.FILL);

                            markerBitmaps = new Bitmap[bitmapCount];
                            for (int i = 0; i < bitmapCount; i++) {
                                Bitmap.Config conf = Bitmap.Config.ARGB_4444;
                                markerBitmaps[i] = Bitmap.createBitmap((int) ((radius + 6) * 2), (int) ((radius + 6) * 2), conf);
                                Canvas canvas2 = new Canvas(markerBitmaps[i]);

                                // draw blur circle
                                circlePaint.setColor(levelColors[i]);
                                // OUTER blur paints only outside the circle, giving a glow in the
                                // band color.
                                circlePaint.setMaskFilter(new BlurMaskFilter(6, BlurMaskFilter.Blur.OUTER));
                                canvas2.drawCircle(radius + 6, radius + 6, radius, circlePaint);

                                // draw out line circle
                                circleStrokePaint.setColor(data.getCircleColor(0));
                                canvas2.drawCircle(radius + 6, radius + 6, radius, circleStrokePaint);

                                // draw small circle
                                circleStrokePaint.setColor(levelColors[i]);
                                canvas2.drawCircle(radius + 6, radius + 6, innerRadius, circleStrokePaint);
                            }
                        }

                        float cx = chartPaddingPx;
                        // cy is the value, not a pixel; it picks the band, while y places the
                        // bitmap.
                        float cy = entry.getY();

                        circlePaint.setStyle(Paint.Style.FILL);
                        float radius = data.getCircleRadius();

                        int bitmapIndex;

                        if (markerBitmaps != null) {

                            if (sensorLimits != null) {
                                // Band i is the first whose upper limit sensorLimits[i + 1] is
                                // above cy; 900 on the ppm limits gives band 1, and values from
                                // 4000 up keep the starting band 3.
                                bitmapIndex = bitmapCount - 1;
                                for (int i = 0; i < bitmapCount; i++) {
                                    if (cy < sensorLimits[i + 1]) {
                                        bitmapIndex = i;
                                        break;
                                    }
                                }

                                // draw bitmap circle
                                Bitmap bitmap = markerBitmaps[bitmapIndex];
                                canvas.drawBitmap(bitmap, cx - (radius + 6), y - (radius + 6), null);
                            } else {
                                // draw bitmap circle
                                Bitmap bitmap = markerBitmaps[0];
                                canvas.drawBitmap(bitmap, cx - (radius + 6), y - (radius + 6), null);
                                // Sensors without limits use band 0's bitmap.
                                bitmapIndex = 0;
                            }
                        } else {
                            // -1 means no bitmap exists; the text color below then falls back to
                            // band 0, as it does for band 0 itself.
                            bitmapIndex = -1;
                        }

                        SensorDataView view = (SensorDataView) chart.getMarker();

                        String sensorValue;
                        float value = entry.getY();
                        // Types 6, 7 and 8 show up to three decimals, type 4 one, and others a
                        // rounded integer: 21.46 shows as 21.5 for type 4 and 412.6 as 413
                        // otherwise.
                        switch (sensorType) {
                            case 6:
                            case 7:
                            case 8:
                                sensorValue = new DecimalFormat("0.###").format(value);
                                break;
                            case 4:
                                sensorValue = new DecimalFormat("0.#").format(value);
                                break;
                            default:
                                sensorValue = String.format("%d", Math.round(value));
                                break;
                        }
                        if (bitmapIndex > 0) {
                            int bitmapColor = levelColors[bitmapIndex];
                            view.dataText.setText(sensorValue);
                            view.dataText.setTextColor(bitmapColor);
                        } else {
                            int bitmapColor = levelColors[0];
                            view.dataText.setText(sensorValue);
                            view.dataText.setTextColor(bitmapColor);
                        }

                        // Data set 0 holds two power entries per slot, at x = slot and slot +
                        // 0.999, so a slot's first entry has index slot × 2; slot 10 reads entry
                        // 20.
                        IDataSet noFanDataSet = (ILineDataSet) lineData.getDataSetByIndex(0);
                        int index = (int) entry.getX();
                        boolean side1OverLine = false, side2OverLine = false;
                        if (noFanDataSet != null) {
                            int count = noFanDataSet.getEntryCount();

                            // Without power data for this slot both side lines stay off.
                            if (count > index * 2) {
                                float powerY = noFanDataSet.getEntryForIndex(index * 2).getY();
                                // An off slot draws only the second side line; an on slot draws
                                // both.
                                if (powerY == lowValue) {
                                    side1OverLine = false;
                                    side2OverLine = true;

                                } else {
                                    side1OverLine = true;
                                    side2OverLine = true;
                                }
                            }
                        }
                        view.setOverLines(side1OverLine, side2OverLine);

                        // Lets the marker lay out for this entry before markers are switched on.
                        view.refreshContent(entry, high);
                        chart.setDrawMarkers(true);
                    } else {
                        // An invisible set stands for missing data, so no marker is shown.
                        chart.setDrawMarkers(false);
                    }

                    // Returns the pooled points for reuse.
                    MPPointD.recycleInstance(pos);
                    MPPointF.recycleInstance(point);
                }
            }
        });

        chart.setOnChartValueSelectedListener(this);
        // Replaces the library's search with the entry nearest in x, ignoring the touched y.
        chart.setHighlighter(new ChartHighlighter(chart) {
            @Override
            public Highlight getHighlight(float gx, float gy) {
                MPPointD vals = mChart.getTransformer(YAxis.AxisDependency.LEFT).getValuesByTouchPoint(gx, gy);
                float val = (float) vals.x;
                MPPointD.recycleInstance(vals);

                // With no data there is no highlight; checked after the pooled point is returned.
                if (mChart.getData() == null)
                    return null;

                // pick the highlight whose x is closest to the touched x, within 1
                List highlights = getHighlightsAtXValue(val);
                int size = highlights.size();
                // Starts at 1, so entries a full slot or more away are never chosen and the result
                // can be null.
                float closest = 1;
                Highlight nearest = null;
                for (int i = 0; i < size; i++) {
                    Highlight high = (Highlight) highlights.get(i);
                    float diff = high.getX() - val;

                    if (diff < 0) {
                        diff = -diff;
                    }
                    if (diff < closest) {
                        nearest = high;
                        closest = diff;
                    }
                }

                return nearest;
            }
        });

        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        chart.setHighlightPerTapEnabled(true);

        chart.setMinOffset(0f);

        // Forces the label count of dataCount that the x renderer expects.
        chart.getXAxis().setLabelCount(dataCount, true);

        // 3f is the library's drag trigger distance; computeScroll keeps the selection on the
        // highlight line, and onTouch keeps the segment in step with pinch zoom.
        chartTouchListener = new BarLineChartTouchListener(chart, chart.getViewPortHandler().getMatrixTouch(), 3f) {

            @Override
            public void computeScroll() {
                super.computeScroll();

                // After each scroll step, selects the entry under the highlight line, or clears
                // the selection when none lies within a slot, so the marker follows flings.
                Highlight something = chart.getHighlightByTouchPoint(chartPaddingPx, 0.f);

                if (something != null) {
                    Highlight high = chart.getHighlightByTouchPoint(chartPaddingPx, 0.f);

                    if (high != null) {
                        ((ChartData) chart.getData()).getEntryForHighlight(high);
                    }

                    // false skips the listener callback, so onValueSelected is not called for
                    // these selections.
                    chart.highlightValue(something, false);

                } else {
                    chart.highlightValue(null, false);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                super.onTouch(v, event);

                // Only move events matter; super.onTouch has already applied the gesture.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {

                    int mode = this.mTouchMode;

                    // zoom gestures switch the selected period to match the new scale
                    if (mode == 2 || mode == 3 || mode == 4) {

                        // Maps the new scale to a segment: from index 0 in week mode a scale of 14
                        // is past eightHourZoom, 13.44, but short of oneDayZoom, 37.33, so index 1
                        // is selected.
                        if (segmentView.getSelectedIndex() == 0) {
                            float scaleX = chart.getViewPortHandler().getScaleX();
                            if (scaleX >= oneDayZoom) {
                                if (weekMode) {
                                    segmentView.setSelectedIndex(2);
                                } else {
                                    segmentView.setSelectedIndex(1);
                                }
                            } else if (weekMode && scaleX >= eightHourZoom) {
                                segmentView.setSelectedIndex(1);
                            }
                        } else if (segmentView.getSelectedIndex() == 1) {
                            float scaleX = chart.getViewPortHandler().getScaleX();
                            if (weekMode && scaleX >= oneDayZoom) {
                                segmentView.setSelectedIndex(2);
                            } else if ((weekMode && scaleX <= oneWeekZoom) || (!weekMode && scaleX <= eightHourZoom)) {
                                segmentView.setSelectedIndex(0);
                            }
                        } else {
                            float scaleX = chart.getViewPortHandler().getScaleX();
                            if (weekMode && scaleX <= oneWeekZoom) {
                                segmentView.setSelectedIndex(0);
                            } else if (weekMode && scaleX <= eightHourZoom) {
                                segmentView.setSelectedIndex(1);
                            } else if (!weekMode && scaleX <= eightHourZoom) {
                                segmentView.setSelectedIndex(0);
                            }
                        }
                    }
                }
                // Returns true for every event, so this view keeps receiving the rest of the
                // gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // Overrides the library's tap handling, so a tap does not select the touched
                // entry; the selection follows the highlight line instead.
                return false;
            }
        };
        chart.setOnTouchListener(chartTouchListener);

        // enable scaling and dragging
        chart.setDragXEnabled(true);
        chart.setScaleXEnabled(true);
        chart.setDragYEnabled(true);
        chart.setScaleYEnabled(true);
        chart.setDrawGridBackground(false);

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(false);

        chart.getLegend().setEnabled(false);

        YAxis rightAxis = chart.getAxisRight();
        YAxis leftAxis = chart.getAxisLeft();

        // Bounds come only from visible sets, so the sets holding missing slots at y = 0 do not
        // pull the axes down.
        LineData data = new LineData() {
            @Override
            public void calcMinMax() {
                List<ILineDataSet> dataSets = mDataSets;
                if (dataSets == null) {
                    return;
                }
                // Starts from opposite extremes so the first visible set sets each bound.
                mYMax = -Float.MAX_VALUE;
                this.mYMin = Float.MAX_VALUE;
                mXMax = -Float.MAX_VALUE;
                mXMin = Float.MAX_VALUE;
                mLeftAxisMax = -Float.MAX_VALUE;
                mLeftAxisMin = Float.MAX_VALUE;
                mRightAxisMax = -Float.MAX_VALUE;
                mRightAxisMin = Float.MAX_VALUE;
                Iterator<ILineDataSet> iterator = dataSets.iterator();
                while (iterator.hasNext()) {
                    ILineDataSet dataSet = iterator.next();
                    if (dataSet.isVisible()) {
                        calcMinMax(dataSet);
                    }
                }
                // sensors without level bands scale the right axis to the data
                if (sensorType == 3 || sensorType == 9 || sensorType == 4) {
                    // Sensors without bands size the right axis to the data; banded sensors get
                    // the limits from updateAxes instead.
                    rightAxis.setAxisMaximum(mRightAxisMax);
                    rightAxis.setAxisMinimum(mRightAxisMin);
                }
            }

            // Returns the first visible right-axis set, passing over invisible ones.
            @Override
            public ILineDataSet getFirstRight(List list) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    ILineDataSet dataSet = (ILineDataSet) iterator.next();
                    if (dataSet.isVisible() && dataSet.getAxisDependency() == YAxis.AxisDependency.RIGHT) {
                        return dataSet;
                    }
                }
                return null;
            }
        };

        for (Iterator iterator = data.getDataSets().iterator(); iterator.hasNext(); ) {
            IDataSet dataSet = (IDataSet) iterator.next();
            dataSet.setValueTextColor(-1);
        }

        chart.setExtraTopOffset(15f);

        // Room below the content for the two-line x labels and the highlight date.
        chart.setExtraBottomOffset(60f);

        chart.setClipDataToContent(true);

        // The data starts empty; updateData adds the sets later.
        chart.setData(data);

        if (weekMode) {
            // Week mode starts at the one-week scale. The other mode starts at the eight-hour
            // scale, its widest view. setMaximumScaleX caps zooming at oneDayZoom.
            chart.getViewPortHandler().setMinMaxScaleX(oneWeekZoom, oneWeekZoom);
        } else {
            chart.getViewPortHandler().setMinMaxScaleX(eightHourZoom, eightHourZoom);
        }

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(12);
        xAxis.setTextColor(Color.argb(0.8f, 1f, 1f, 1f));

        xAxis.setDrawGridLines(true);

        xAxis.setAxisLineColor(Color.rgb(231, 231, 231));
        xAxis.setAxisLineWidth(1f);

        xAxis.setGridColor(Color.argb(0.7f, 1f, 1f, 1f));
        xAxis.setAvoidFirstLastClipping(false);

        xAxis.setGranularityEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);

        // Week mode ends x at pointCount − 1, the last slot; non-week mode at pointCount, the
        // extra slot its loop in updateData writes.
        int labelCount;
        if (weekMode) {
            xAxis.setAxisMaximum(pointCount - 1);
            chart.getViewPortHandler().setMinMaxScaleX(oneWeekZoom, oneWeekZoom);
            // Whatever segment is chosen, zooming in stops at oneDayZoom.
            chart.getViewPortHandler().setMaximumScaleX(oneDayZoom);
            labelCount = oneWeekLabelCount;
        } else {
            xAxis.setAxisMaximum(pointCount);
            chart.getViewPortHandler().setMinMaxScaleX(eightHourZoom, eightHourZoom);
            chart.getViewPortHandler().setMaximumScaleX(oneDayZoom);
            labelCount = eightHourLabelCount;
        }
        xAxis.setGranularity(labelCount);
        xAxis.setAxisMinimum(0f);

        // Label values run down from the axis maximum in a clamped step, labels are drawn as two
        // lines, and grid lines reach into the label area.
        chart.setXAxisRenderer(new XAxisRenderer(chart.getViewPortHandler(), xAxis, chart.getTransformer(YAxis.AxisDependency.LEFT)) {

            // spreads the x labels in steps clamped to the selected period
            @Override
            public void computeAxisValues(float min, float max) {
                // labels should equal dataCount, forced through setLabelCount.
                int labels = this.mAxis.getLabelCount();
                if (labels != dataCount) {
                    Log.e(TAG, "ERROR != global count" + dataCount + "," + labels);
                }
                float range = Math.abs(max - min);
                // With no entries nothing is recomputed and the previous label values stay.
                if (((LineData) chart.getData()).getEntryCount() <= 0) {
                    return;
                }
                if (labels != 0 && !(range <= 0) && !Double.isInfinite(range)) {
                    // The step is range / labels, rounded, then passed through
                    // Utils.roundToNextSignificant.
                    double interval = Utils.roundToNextSignificant((float) Math.round(range / labels));
                    // Clamped into [minLabelCount, oneWeekLabelCount] in week mode or
                    // [minLabelCount, eightHourLabelCount] otherwise; a wide week view whose step
                    // comes out above 420 is cut to 420.
                    if (this.mAxis.isGranularityEnabled()) {
                        if (weekMode) {
                            if (interval < minLabelCount) {
                                interval = minLabelCount;
                            } else if (interval > oneWeekLabelCount) {
                                interval = oneWeekLabelCount;
                            }
                        } else {
                            if (interval < minLabelCount) {
                                interval = minLabelCount;
                            } else if (interval > eightHourLabelCount) {
                                interval = eightHourLabelCount;
                            }
                        }
                    }
                    Utils.roundToNextSignificant(Math.pow(10.0, (int) Math.log10(interval)));
                    double first = interval == 0.0 ? 0.0 : Math.ceil(min / interval) * interval;
                    double last = interval == 0.0 ? 0.0 : Utils.nextUp(Math.floor(max / interval) * interval);
                    int n;
                    if (interval != 0.0 && last != first) {
                        n = 0;
                        // Counts steps over the whole axis, not just min to max: in week mode 3360
                        // down to 0 by 420 gives 9 values.
                        for (double f = this.mAxis.mAxisMaximum; f >= this.mAxis.mAxisMinimum; f -= interval) {
                            n++;
                        }
                    } else if (last == first) {
                        n = 1;
                    } else {
                        n = 0;
                    }
                    AxisBase axis = this.mAxis;
                    axis.mEntryCount = n;
                    // The array only grows; slots past mEntryCount are ignored.
                    if (axis.mEntries.length < n) {
                        axis.mEntries = new float[n];
                    }
                    // Values start at the axis maximum so the newest slot has a label: 3360, 2940,
                    // …, 0.
                    double f = axis.mAxisMaximum;
                    int index = 0;
                    while (index < n) {
                        // avoid -0.0
                        if (f == 0.0) {
                            f = 0.0;
                        }
                        if (f >= this.mAxis.mAxisMinimum && f <= this.mAxis.mAxisMaximum) {
                            this.mAxis.mEntries[index] = (float) f;
                            index++;
                        }
                        f -= interval;
                    }
                    // Decimals follow the step: 0.25 gives ceil(0.6) = 1 decimal; steps of 1 or
                    // more give none.
                    if (interval < 1.0) {
                        this.mAxis.mDecimals = (int) Math.ceil(-Math.log10(interval));
                    } else {
                        this.mAxis.mDecimals = 0;
                    }
                    return;
                }
                // A zero label count or a zero or infinite range leaves the axis with no label
                // values.
                AxisBase axis = this.mAxis;
                axis.mEntries = new float[0];
                axis.mCenteredEntries = new float[0];
                axis.mEntryCount = 0;
            }

            // Sizes labels without rotation and at twice one line's height, so the chart reserves
            // room for the two-line labels.
            @Override
            public void computeSize() {
                String longest = mXAxis.getLongestLabel();
                mAxisLabelPaint.setTypeface(null);
                mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
                FSize labelSize = Utils.calcTextSize(mAxisLabelPaint, longest);
                float labelWidth = labelSize.width;
                // two text lines per label
                float labelHeight = Utils.calcTextHeight(mAxisLabelPaint, "Q") * 2;
                FSize rotatedSize = Utils.getSizeOfRotatedRectangleByDegrees(labelWidth, labelHeight, 0f);
                mXAxis.mLabelRotatedWidth = Math.round(rotatedSize.width);
                mXAxis.mLabelRotatedHeight = Math.round(rotatedSize.height);
                FSize.recycleInstance(rotatedSize);
                FSize.recycleInstance(labelSize);
            }

            @Override
            public void drawGridLine(Canvas canvas, float x, float y, Path path) {
                // Starts offsetDp below the content bottom so grid lines run down between the
                // labels; renderGridLines calls getGridClippingRect first, which sets offsetDp.
                path.moveTo(x, mViewPortHandler.getContentRect().bottom + offsetDp);
                path.lineTo(x, mViewPortHandler.getContentRect().top);
                canvas.drawPath(path, mGridPaint);
                path.reset();
            }

            @Override
            public void drawLabel(Canvas canvas, String text, float x, float y, MPPointF anchor, float angle) {
                // Anchor x 0 left-aligns each label at its grid line plus the axis x offset.
                anchor.x = 0f;
                drawMultiLine(ScreenController.this, canvas, text, x + this.mAxis.getXOffset(), y, mAxisLabelPaint, anchor, angle);
            }

            @Override
            public void drawLabels(Canvas canvas, float pos, MPPointF anchor) {
                // Holds x,y pairs; only x is filled, since only the x pixels are read.
                int count = mXAxis.mEntryCount * 2;
                float[] positions = new float[count];
                for (int index = 0; index < count; index += 2) {
                    positions[index] = mXAxis.mEntries[index / 2];
                }
                mTrans.pointValuesToPixel(positions);
                for (int index = 0; index < count; index += 2) {
                    float x = positions[index];
                    // Labels whose pixel falls outside the content are skipped.
                    if (mViewPortHandler.isInBoundsX(x)) {
                        String label = mXAxis.getValueFormatter().getAxisLabel(mXAxis.mEntries[index / 2], mXAxis);
                        // Runs only with avoidFirstLastClipping enabled, which onCreateView turns
                        // off.
                        if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                            int entryCount = mXAxis.mEntryCount;
                            if (index / 2 == entryCount - 1 && entryCount > 1) {
                                float width = Utils.calcTextWidth(mAxisLabelPaint, label);
                                if (width > mViewPortHandler.offsetRight() * 2f && x + width > mViewPortHandler.getChartWidth()) {
                                    x -= width / 2f;
                                }
                            } else if (index == 0) {
                                x += Utils.calcTextWidth(mAxisLabelPaint, label) / 2f;
                            }
                        }
                        anchor.x = 0f;
                        drawLabel(canvas, label, x, pos, anchor, 0f);
                    }
                }
            }

            @Override
            public RectF getGridClippingRect() {
                // Extends the clip below the content by offsetDp: text size plus y offset minus
                // the ascent, which is negative and so adds height.
                mGridClippingRect.set(mViewPortHandler.getContentRect());
                mAxisLabelPaint.getFontMetrics(fontMetrics);
                offsetDp = mAxisLabelPaint.getTextSize() + this.mAxis.getYOffset() - fontMetrics.ascent;
                RectF rect = mGridClippingRect;
                rect.bottom += offsetDp;
                return rect;
            }

            @Override
            public void renderGridLines(Canvas canvas) {
                if (mXAxis.isDrawGridLinesEnabled() && mXAxis.isEnabled()) {
                    int save = canvas.save();
                    // Clip and offsetDp are updated before any line is drawn.
                    canvas.clipRect(getGridClippingRect());
                    // Reallocated only when the number of label values changes.
                    if (this.mRenderGridLinesBuffer.length != this.mAxis.mEntryCount * 2) {
                        this.mRenderGridLinesBuffer = new float[mXAxis.mEntryCount * 2];
                    }
                    float[] positions = this.mRenderGridLinesBuffer;
                    for (int index = 0; index < positions.length; index += 2) {
                        positions[index] = mXAxis.mEntries[index / 2];
                        positions[index + 1] = mXAxis.mEntries[index / 2];
                    }
                    mTrans.pointValuesToPixel(positions);
                    setupGridPaint();
                    Path path = this.mRenderGridLinesPath;
                    path.reset();
                    for (int index = 0; index < positions.length; index += 2) {
                        drawGridLine(canvas, positions[index], positions[index + 1], path);
                    }
                    canvas.restoreToCount(save);
                }
            }
        });

        // Turns an x slot into " MM-dd" over " HH:mm": seconds are slot × intervalMillis +
        // historyStartMillis, converted to milliseconds for Date. Slot 10 with 360 s slots and a
        // start of 789,840 s gives 793,440 s.
        xAxis.mAxisValueFormatter = new ValueFormatter() {
            public final SimpleDateFormat mFormat = new SimpleDateFormat(" MM-dd\n HH:mm", Locale.ENGLISH);

            @Override
            public String getAxisLabel(float value, AxisBase axis) {

                // Values outside 0 to pointCount get no label.
                if (value < 0 || value > pointCount) {
                    return "";
                }

                long t = TimeUnit.SECONDS.toMillis((long) value * intervalMillis + historyStartMillis);
                String date = mFormat.format(new Date(t));
                return date;
            }
        };

        leftAxis.setTextColor(-1);
        leftAxis.setTextSize(13f);
        leftAxis.setTextColor(Color.rgb(170, 170, 170));

        leftAxis.setDrawAxisLine(false);
        leftAxis.setGridColor(Color.rgb(231, 231, 231));
        leftAxis.setGridLineWidth(1f);
        YAxis.YAxisLabelPosition labelPosition = YAxis.YAxisLabelPosition.INSIDE_CHART;
        leftAxis.setPosition(labelPosition);
        leftAxis.setXOffset(12f);
        leftAxis.setYOffset(3f);
        // Only values equal to a limit get that level's name; other values, and all values while
        // sensorLimits is null, get an empty label.
        leftAxis.mAxisValueFormatter = new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {

                if (sensorLimits == null) {
                    return "";
                }

                for (int i = 0; i < levelCount; i++) {
                    if (sensorLimits[i] == value) {
                        return levelLabels[i];
                    }
                }

                return "";
            }
        };

        // Puts one entry at each of the five limits and shades every other band between them.
        YAxisRenderer pm2_5RendererLeftYAxis = new YAxisRenderer(chart.getViewPortHandler(), leftAxis, chart.getTransformer(YAxis.AxisDependency.LEFT)) {

            @Override
            public void computeAxisValues(float min, float max) {

                // Without limits updateAxes disables this axis, and the old values are left as
                // they are.
                if (sensorLimits == null) return;

                // the level limits are the axis entries
                AxisBase axis = this.mAxis;

                // Entries are exactly the limits, e.g. 0, 800, 1000, 4000 and 4200 for ppm.
                axis.mEntryCount = levelCount;

                if (axis.mEntries.length < axis.mEntryCount) {

                    axis.mEntries = new float[axis.mEntryCount];
                }

                for (int i = 0; i < levelCount; i++) {
                    this.mAxis.mEntries[i] = sensorLimits[i];
                }

                axis.mDecimals = 0;
                // Minimum follows the first limit; the maximum comes from updateAxes.
                axis.mAxisMinimum = sensorLimits[0];
                axis.mAxisRange = Math.abs(axis.mAxisMaximum - axis.mAxisMinimum);
            }

            // Draws labels at the limit positions raised by yoff, the negated y offset of 3.
            @Override
            public void renderAxisLabels(Canvas canvas) {

                if (mYAxis.isEnabled() && mYAxis.isDrawLabelsEnabled()) {

                    float[] positions = getTransformedPositions();

                    mAxisLabelPaint.setTypeface(null);
                    mAxisLabelPaint.setTextSize(mYAxis.getTextSize());
                    mAxisLabelPaint.setColor(mYAxis.getTextColor());

                    float xoff = mYAxis.getXOffset();
                    float yoff = -mYAxis.getYOffset();

                    YAxis.AxisDependency dependency = mYAxis.getAxisDependency();
                    YAxis.YAxisLabelPosition position = mYAxis.getLabelPosition();

                    float xPos;

                    // Inside labels on the left are left-aligned from the content's left edge plus
                    // the x offset; the other branches mirror this for the right side and for
                    // outside labels.
                    if (dependency == YAxis.AxisDependency.LEFT) {
                        if (position == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
                            mAxisLabelPaint.setTextAlign(Paint.Align.RIGHT);
                            xPos = mViewPortHandler.getContentRect().left - xoff;
                        } else {
                            mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
                            xPos = mViewPortHandler.getContentRect().left + xoff;
                        }
                    } else if (position != YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
                        mAxisLabelPaint.setTextAlign(Paint.Align.RIGHT);
                        xPos = mViewPortHandler.getContentRect().right - xoff;
                    } else {
                        mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
                        xPos = mViewPortHandler.getContentRect().right + xoff;
                    }

                    drawYLabels(canvas, xPos, positions, yoff);
                }
            }

            @Override
            public void renderGridLines(Canvas canvas) {

                if (!mYAxis.isEnabled()) {
                    return;
                }

                // The band fill and the lines share one clip, restored at the end.
                if (mYAxis.isDrawGridLinesEnabled()) {

                    int highlightedState = canvas.save();
                    canvas.clipRect(getGridClippingRect());

                    float[] limitLines = getTransformedPositions();

                    // every other band between the grid lines is filled
                    highlightPaint.setStyle(Paint.Style.FILL);

                    // Dark mode hides the band fill and draws lines in the primary dark color.
                    if (CommonUtils.isDarkMode(ScreenController.this.getActivity())) {
                        highlightPaint.setColor(Color.TRANSPARENT);
                        mGridPaint.setColor(ScreenController.this.getContext().getColor(R.color.colorPrimaryDark));
                    } else {
                        highlightPaint.setColor(Color.argb(76, 238, 238, 238));
                        mGridPaint.setColor(mYAxis.getGridColor());
                    }

                    mGridPaint.setStrokeWidth(mYAxis.getGridLineWidth());
                    mGridPaint.setPathEffect(null);

                    Path line = mRenderGridLinesPath;

                    line.reset();

                    // limitLines holds x,y pairs, so entries k and k + 1 have their y at i + 1 and
                    // i + 3. The test fills for i = 0 and i = 4, the bands 0–1 and 2–3; at i = 8
                    // the bound stops it, as index 11 is past the ten values.
                    for (int i = 0; i < limitLines.length; i += 2) {
                        if (i % 4 != 2 && i + 3 < limitLines.length) {
                            RectF r = new RectF(mViewPortHandler.getContentRect().left, limitLines[i + 3], mViewPortHandler.getContentRect().right, limitLines[i + 1]);

                            canvas.drawRect(r, highlightPaint);
                        }
                        // Each limit then gets its own line; resetting the path keeps earlier
                        // lines from being drawn again.
                        linePath(line, i, limitLines);
                        canvas.drawPath(line, mGridPaint);
                        line.reset();
                    }

                    canvas.restoreToCount(highlightedState);
                }
            }
        };

        chart.setRendererLeftYAxis(pm2_5RendererLeftYAxis);

        rightAxis.setTextColor(getActivity().getColor(R.color.color_textdark));
        rightAxis.setTextSize(13f);
        rightAxis.setPosition(labelPosition);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setGridColor(getContext().getColor(R.color.colorPrimaryDark));
        rightAxis.setGridLineWidth(1f);
        rightAxis.setXOffset(12f);
        rightAxis.setYOffset(3f);
        rightAxis.setEnabled(true);

        // Keeps one DecimalFormat and rebuilds it only when the sensor group changes: three
        // decimals for 6, 7 and 8, one for 4 and 5, none otherwise; type records the cached group.
        rightAxis.mAxisValueFormatter = new ValueFormatter() {
            public DecimalFormat mFormat = null;
            public int type = 0;

            @Override
            public String getAxisLabel(float value, AxisBase axis) {

                switch (sensorType) {

                    case 6:
                    case 7:
                    case 8:

                        if (mFormat == null || type != 3) {
                            type = 3;
                            mFormat = new DecimalFormat("0.000");
                        }

                        break;

                    case 4:
                    case 5:

                        if (mFormat == null || type != 1) {
                            type = 1;
                            mFormat = new DecimalFormat("0.0");
                        }

                        break;

                    default:

                        if (mFormat == null || type != 0) {
                            type = 0;
                            mFormat = new DecimalFormat("0");
                        }

                        break;
                }

                return mFormat.format(value);
            }
        };

        // With limits the entries are the four lower limits and the top limit gets no label;
        // without limits the library spaces the entries.
        YAxisRenderer genericRendererRightYAxis = new YAxisRenderer(chart.getViewPortHandler(), rightAxis, chart.getTransformer(YAxis.AxisDependency.RIGHT)) {

            @Override
            public void computeAxisValues(float min, float max) {

                if (sensorLimits == null) {
                    super.computeAxisValues(min, max);
                    return;
                }

                // all level limits but the top one are the axis entries
                AxisBase axis = this.mAxis;

                axis.mEntryCount = levelCount - 1;

                if (axis.mEntries.length < levelCount - 1) {

                    axis.mEntries = new float[levelCount - 1];
                }

                for (int i = 0; i < levelCount - 1; i++) {
                    this.mAxis.mEntries[i] = sensorLimits[i];
                }

                axis.mAxisMinimum = sensorLimits[0];
                // The maximum comes from updateAxes or from calcMinMax.
                axis.mAxisRange = Math.abs(axis.mAxisMaximum - axis.mAxisMinimum);
            }

            @Override
            public void renderAxisLabels(Canvas canvas) {

                if (mYAxis.isEnabled() && mYAxis.isDrawLabelsEnabled()) {

                    float[] positions = getTransformedPositions();

                    mAxisLabelPaint.setTypeface(null);
                    mAxisLabelPaint.setTextSize(mYAxis.getTextSize());
                    mAxisLabelPaint.setColor(mYAxis.getTextColor());

                    float xoff = mYAxis.getXOffset();

                    mAxisLabelPaint.getFontMetrics(fontMetrics);

                    float yoff = -mYAxis.getYOffset();

                    YAxis.AxisDependency dependency = mYAxis.getAxisDependency();
                    YAxis.YAxisLabelPosition position = mYAxis.getLabelPosition();

                    float xPos;

                    if (dependency == YAxis.AxisDependency.LEFT) {
                        if (position == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
                            mAxisLabelPaint.setTextAlign(Paint.Align.RIGHT);
                            xPos = mViewPortHandler.getContentRect().left - xoff;
                        } else {
                            mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
                            xPos = mViewPortHandler.getContentRect().left + xoff;
                        }
                    } else if (position != YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
                        mAxisLabelPaint.setTextAlign(Paint.Align.RIGHT);
                        xPos = mViewPortHandler.getContentRect().right - xoff;
                    } else {
                        mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
                        xPos = mViewPortHandler.getContentRect().right + xoff;
                    }

                    drawYLabels(canvas, xPos, positions, yoff);
                }
            }
        };
        chart.setRendererRightYAxis(genericRendererRightYAxis);

        // Locked so a service callback cannot interleave with the first load.
        synchronized (this) {
            latestHistory = null;
            // latestHistory is cleared so the first load fetches instead of reusing an old
            // history.
            loadSensor(sensorType);

            // When the service is not yet bound, serviceConnection sends the first non-week
            // request, since loadSensor returns early without the service.
            if (mqttService == null) {
                Intent intent = new Intent(activity, MqttService.class);
                activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

            return view;
        }
    }

    /**
     * Hides the loading overlay through runOnUiThread, so any thread can call it; before
     * dialogView exists it does nothing.
     */
    public void hideDialog() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialogView != null) {
                    dialogView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Rebuilds the data from one source: history.values in non-week mode, cloudHistory in week
     * mode. Data set 0 holds the power band and later sets the values, split where values start or
     * stop; with scroll set, the view then moves to the end.
     */
    public final void updateData(SensorDevice.HistoryData history, SensorDevice.CloudHistory cloudHistory, boolean scroll) {

        if (!weekMode) {
            // Runs pointCount + 1 times, for slots 0 to pointCount.
            for (int i = 0; i <= pointCount; i++) {

                ArrayList<Double> offsets = history.values;
                int size = offsets.size();

                // An empty reply adds nothing for any slot.
                if (size <= 0) {
                    continue;
                }

                BarLineScatterCandleBubbleData data = (LineData) chart.getData();

                if (data != null) {

                    int count = data.getDataSetCount();
                    // Set 0 is the power band and the last set takes values; both are created on
                    // first use, set 0 first so it keeps index 0.
                    ILineDataSet dataSetStaticRef = count > 0 ? (ILineDataSet) data.getDataSetByIndex(0) : null;
                    IDataSet dataSetDynamicRef = count > 1 ? (ILineDataSet) data.getDataSetByIndex(count - 1) : null;

                    if (dataSetStaticRef == null) {
                        data.addDataSet(createEmptyDataSet());
                        ++count;
                    }

                    if (dataSetDynamicRef == null) {
                        dataSetDynamicRef = createDynamicDataSet();
                        data.addDataSet(dataSetDynamicRef);
                        ++count;
                    }

                    // the latest values are right-aligned to the end of the chart
                    int offset = 0;
                    // Right-aligns the reply: with 400 values and 432 slots offset is 32, slots 0
                    // to 32 stay empty and value 0 goes to slot 33. With pointCount values or
                    // more, slot i takes value i − 1.
                    if (size < pointCount) {
                        offset = pointCount - size;
                    }

                    Double value = null;
                    if (i > offset) {
                        int j = i - offset - 1;
                        if (j < size) {
                            value = offsets.get(j);
                        }
                    }

                    // A power reply writes two entries per slot into set 0, at slot and slot +
                    // 0.999, making a flat step; a non-zero value is on.
                    if ("erv_pwr".equals(history.param1)) {

                        if (value != null && value != 0) {

                            data.addEntry(new Entry(i, highValue), 0);
                            data.addEntry(new Entry(i + 0.999f, highValue), 0);

                        } else {

                            data.addEntry(new Entry(i, lowValue), 0);
                            data.addEntry(new Entry(i + 0.999f, lowValue), 0);
                        }

                        continue;
                    }

                    // line is the entry count of dataSetDynamicRef; while it is still empty that
                    // set takes this slot's visibility.
                    int line = dataSetDynamicRef.getEntryCount();

                    if (value != null) {

                        if (line == 0) {
                            dataSetDynamicRef.setVisible(true);
                        } else if (!dataSetDynamicRef.isVisible()) {
                            LineDataSet newSet = createDynamicDataSet();
                            data.addDataSet(newSet);
                            ++count;
                            newSet.setVisible(true);
                        }

                        float y = value.floatValue();
                        // Types 6, 7 and 8 are divided by 1000 to match their limits, 3 and 9
                        // rounded to whole numbers, and 4 rounded to 0.1 and, with tempUnit 1,
                        // converted: 21.46 becomes 21.5, then 21.5 × 1.8 + 32 = 70.7.
                        if (sensorType == 7 || sensorType == 6 || sensorType == 8) {
                            y = y / 1000.f;
                        } else if (sensorType == 3 || sensorType == 9) {
                            y = (float) Math.round(y);
                        } else if (sensorType == 4) {
                            y = (float) Math.round(y * 10) / 10.0f;

                            if (tempUnit == 1) {
                                y = y * 1.8f + 32;
                            }
                        }

                        // Values go to the last set, count − 1.
                        data.addEntry(new Entry(i, y), count - 1);

                    } else {

                        if (line == 0) {
                            dataSetDynamicRef.setVisible(false);
                        } else if (dataSetDynamicRef.isVisible()) {
                            LineDataSet newSet = createDynamicDataSet();
                            data.addDataSet(newSet);
                            ++count;
                            newSet.setVisible(false);
                        }

                        // A missing value still gets a placeholder entry at y = 0.
                        data.addEntry(new Entry(i, 0f), count - 1);
                    }
                }
            }
        } else {

            // Locked because latestHistory and historyStartMillis are also changed by the fetch
            // callback and by loadSensor.
            synchronized (this) {

                JSONArray rows = cloudHistory.data;
                ArrayList<Long> timestamps = cloudHistory.timestamps;
                ArrayList<Integer> powers = cloudHistory.powerValues;

                ArrayList<String> columns = cloudHistory.columns;

                // If any part is missing, the chart gets no new entries.
                if (rows != null && timestamps != null && powers != null && columns != null) {

                    int iCount = rows.length();

                    if (iCount > 0) {

                        int jCount = columns.size();

                        final int type = sensorType;

                        // positions[i] becomes the column holding key i, or stays -1; when a key
                        // appears in several columns the last one wins.
                        String[] keys = SensorDevice.CloudHistory.getSensorNames(type);
                        int[] positions = new int[keys.length];

                        for (int i = 0; i < positions.length; i++) {
                            positions[i] = -1;
                        }

                        for (int j = 0; j < jCount; j++) {
                            String column = columns.get(j);

                            for (int i = 0; i < positions.length; i++) {
                                if (column.equals(keys[i])) {
                                    positions[i] = j;
                                }
                            }
                        }

                        BarLineScatterCandleBubbleData data = (LineData) chart.getData();

                        if (data != null) {

                            int k = data.getDataSetCount();
                            ILineDataSet dataSetStaticRef = k > 0 ? (ILineDataSet) data.getDataSetByIndex(0) : null;
                            ILineDataSet dataSetDynamicRef = k > 1 ? (ILineDataSet) data.getDataSetByIndex(k - 1) : null;

                            if (dataSetStaticRef == null) {
                                data.addDataSet(createEmptyDataSet());
                                ++k;
                            }

                            if (dataSetDynamicRef == null) {
                                dataSetDynamicRef = createDynamicDataSet();
                                data.addDataSet(dataSetDynamicRef);
                                ++k;
                            }

                            // One slot per x position, empty at first; rows fill doubles with
                            // values and bits with power states.
                            ArrayList<Double> doubles = new ArrayList<>(pointCount);
                            ArrayList<Integer> bits = new ArrayList<>(pointCount);

                            for (int i = 0; i < pointCount; i++) {

                                doubles.add(null);
                                bits.add(null);
                            }

                            // saved is the window start when reading begins; slot indexes are
                            // measured from it even after the window shifts below.
                            long saved = historyStartMillis;

                            iLoop:
                            for (int i = 0; i < iCount; i++) {

                                Long timestamp = timestamps.get(i);
                                Integer power = powers.get(i);

                                try {
                                    JSONArray row = rows.getJSONArray(i);
                                    Double value = null;

                                    // first column of this sensor that holds a number
                                    for (int j = 0; j < positions.length; j++) {
                                        int position = positions[j];
                                        if (position == -1) continue;
                                        // A key whose cell holds no number is passed over for the
                                        // next key; value stays null if no key has a number.
                                        try {
                                            value = row.getDouble(position);
                                        } catch (JSONException e) {
                                            continue;
                                        }
                                        break;
                                    }

                                    // Rows without a time, rows before the window and rows
                                    // after the rounded fetch start are ignored.
                                    if (timestamp == null || timestamp < saved) continue;

                                    if (timestamp <= latestHistory.startTime / intervalMillis * intervalMillis) {

                                        // Slot index: with saved = 789,840 and 360 s slots, a row
                                        // at 793,440 goes to slot 10.
                                        int index = (int) ((timestamp - saved) / intervalMillis);
                                        if (index > pointCount) continue;

                                        // A row exactly one slot past the window shifts it: the
                                        // oldest slot is dropped, the row's value and power are
                                        // appended, historyStartMillis moves one slot later and
                                        // index becomes the last slot.
                                        if (index == pointCount) {

                                            // A shifting row without power is ignored entirely.
                                            if (power == null) continue iLoop;

                                            doubles.remove(0);
                                            bits.remove(0);

                                            doubles.add(value);
                                            bits.add(power);

                                            historyStartMillis += intervalMillis;
                                            --index;
                                        }

                                        // A null value leaves any earlier value in the slot, so a
                                        // later row without a number does not clear it.
                                        if (value != null) {

                                            doubles.remove(index);
                                            doubles.add(index, value);
                                        }

                                        if (power != null) {
                                            bits.set(index, power);
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Same conversion as non-week mode, but dataSetDynamicRef moves to
                            // each new set, so each run of present or missing values gets one set.
                            for (int i = 0; i < pointCount; i++) {

                                Double value = doubles.get(i);

                                int line = dataSetDynamicRef.getEntryCount();

                                float y;
                                if (value != null) {

                                    if (line == 0) {
                                        dataSetDynamicRef.setVisible(true);

                                    } else if (!dataSetDynamicRef.isVisible()) {
                                        LineDataSet newSet = createDynamicDataSet();
                                        dataSetDynamicRef = newSet;
                                        data.addDataSet(newSet);
                                        ++k;
                                        newSet.setVisible(true);
                                    }

                                    y = value.floatValue();
                                    if (type == 7 || type == 6 || type == 8) {
                                        y = y / 1000.0f;

                                    } else if (type == 3 || type == 9) {

                                        y = (float) Math.round(y);
                                    } else if (type == 4) {

                                        y = (float) Math.round(y * 10) / 10.0f;

                                        if (tempUnit == 1) {
                                            y = y * 1.8f + 32;
                                        }
                                    }

                                    // k − 1 is the newest set.
                                    data.addEntry(new Entry(i, y), k - 1);

                                } else {

                                    if (line == 0) {
                                        dataSetDynamicRef.setVisible(false);

                                    } else if (dataSetDynamicRef.isVisible()) {
                                        LineDataSet newSet = createDynamicDataSet();
                                        dataSetDynamicRef = newSet;
                                        data.addDataSet(newSet);
                                        ++k;
                                        newSet.setVisible(false);
                                    }

                                    data.addEntry(new Entry(i, 0f), k - 1);
                                }
                            }

                            // power state band, not drawn for humidity, temperature and brightness
                            if (type != 4 && type != 9 && type != 3) {

                                // Each slot gets entries at slot and slot + 0.999, at highValue
                                // when power is non-zero and lowValue otherwise; the last slot
                                // gets only its first entry, so the band stops at the axis
                                // maximum.
                                for (int i = 0; i < pointCount; i++) {

                                    Integer power = bits.get(i);

                                    if (power != null && power != 0) {
                                        Entry entry = new Entry(i, highValue);
                                        data.addEntry(entry, 0);

                                        if (i != pointCount - 1) {
                                            entry = new Entry(i + 0.999f, highValue);
                                            data.addEntry(entry, 0);
                                        }

                                    } else {
                                        Entry entry = new Entry(i, lowValue);
                                        data.addEntry(entry, 0);

                                        if (i != pointCount - 1) {
                                            entry = new Entry(i + 0.999f, lowValue);
                                            data.addEntry(entry, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Shared end for both modes: recomputes data bounds, then lets the chart recompute its
        // axes.
        BarLineScatterCandleBubbleData data = (LineData) chart.getData();

        data.notifyDataChanged();

        chart.getXAxis().setGranularityEnabled(true);

        chart.notifyDataSetChanged();

        if (scroll) {

            // move the view to the last entry
            float xValue = data.getEntryCount();
            // Queues a MoveViewJob to x = the data's entry count; it is posted at once when the
            // chart has a size, otherwise kept in mJobs for the chart to run after layout.
            ViewPortHandler viewPortHandler = chart.getViewPortHandler();
            Transformer transformer = chart.getTransformer(YAxis.AxisDependency.LEFT);
            ViewPortJob job = (MoveViewJob) MoveViewJob.pool.get();
            job.mViewPortHandler = viewPortHandler;
            job.xValue = xValue;
            job.yValue = 0f;
            job.mTrans = transformer;
            job.view = chart;
            if (chart.getViewPortHandler().getChartHeight() > 0f && chart.getViewPortHandler().getChartWidth() > 0f) {
                chart.post(job);
            } else {
                chart.mJobs.add(job);
            }
        }
    }

    /**
     * Empties the data's own set list, power band included; updateData creates set 0 and a value
     * set again on its next run.
     */
    public final void clearChartData() {

        BarLineScatterCandleBubbleData data = (LineData) chart.getData();
        List dataSets = data.getDataSets();
        if (dataSets != null) {
            dataSets.clear();
        }
        // Recomputes bounds for the empty data.
        data.notifyDataChanged();
    }

    /**
     * Switches to sensor i and starts loading its history under the fragment's lock: clears chart
     * and limits, shows the loading view and restarts the 15 s timeout before asking for data.
     * Needs sensorAdapter, chart and handler from onCreateView.
     */
    public final synchronized void loadSensor(int i) {

        clearChartData();
        historyLoaded = false;
        // Limits stay null until setSensorType runs for the reply or cloud redraw, so meanwhile
        // the axes return to plain scales.
        sensorLimits = null;

        sensorType = i;

        sensorAdapter.selectedType = i;
        sensorAdapter.notifyDataSetChanged();

        updateAxes();

        activity.runOnUiThread(new ShowViewRunnable(this));

        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 15_000);

        // Without a device nothing is requested; in non-week mode without the service the request
        // waits for serviceConnection.
        if (device == null || (!weekMode && mqttService == null)) return;

        if (mqttService != null) {
            mqttService.addDevice(device);
        }

        if (weekMode) {
            long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            // Window start: now rounded down to a slot, minus the whole window. With now =
            // 2,000,000 s: 2,000,000 / 360 = 5555, × 360 = 1,999,800, minus 1,209,960 gives
            // 789,840.
            long startMillis = (now / intervalMillis * intervalMillis) - pointCount * intervalMillis;

            SensorDevice.CloudHistory savedHistory = latestHistory;

            // A history whose startTime is at most 60 s before now is reused without a fetch; the
            // timeout is cancelled and the redraw below uses it.
            if (savedHistory != null && now - savedHistory.startTime <= 60) {

                handler.removeCallbacks(timeoutRunnable);
                hideDialog();

            } else {

                long now1 = now;

                // Bound to the calling thread's looper and handed to the callback built around
                // run1.
                Handler handler = new Handler();
                Runnable run1 = new Runnable() {
                    @Override
                    public void run() {

                        // run1 parses httpUrl with the fetch time now1; an empty string gives no
                        // history and, while the fragment is attached, a no-connection dialog.
                        String json = httpUrl;
                        SensorDevice.CloudHistory updatedHistory = null;

                        if (!TextUtils.isEmpty(json)) {

                            updatedHistory = new SensorDevice.CloudHistory(json, now1);

                        } else {

                            if (isAdded()) {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(R.string.no_http_connection);
                                    builder.setMessage(R.string.no_http_connection_message);
                                    builder.setPositiveButton(R.string.ok, null);

                                    AlertDialog dialog = builder.create();
                                    dialog.show();

                                } catch (Exception e) {
                                    Log.e(TAG, "FAIL", e);
                                }
                            }
                        }

                        boolean notify = true;

                        synchronized (ScreenController.this) {

                            if (updatedHistory != null) {

                                // Scrolls only when the history is new or its endTime changed, so
                                // refetching the same data keeps the user's position.
                                notify = latestHistory == null || latestHistory.endTime != updatedHistory.endTime;

                                latestHistory = updatedHistory;

                                historyLoaded = true;

                            } else {

                                // A failed fetch leaves history unloaded, so tapping the sensor
                                // again retries.
                                historyLoaded = false;
                            }

                            ScreenController.this.handler.removeCallbacks(timeoutRunnable);
                            hideDialog();
                        }

                        // Start time of slot 0 for the x labels, set before the UI redraw that
                        // reads it.
                        historyStartMillis = startMillis / intervalMillis * intervalMillis;

                        long ts = TimeUnit.SECONDS.toMillis(historyStartMillis);
                        SimpleDateFormat df = new SimpleDateFormat(" MM-dd HH:mm", Locale.ENGLISH);
                        String date = df.format(new Date(ts));
                        Log.d("@@~", "deviceUpdateHistory, ts = " + date);

                        boolean finalNotify = notify;
                        // Redraws on the UI thread under the lock: clear, set unit and limits,
                        // update axes, then rebuild from latestHistory.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (ScreenController.this) {
                                    clearChartData();

                                    SensorDataView sensorDataView = (SensorDataView) chart.getMarker();
                                    String text;

                                    switch (sensorType) {
                                        case 1:
                                        case 2:
                                            text = "\u03bcg/m3";
                                            break;
                                        case 3:
                                            text = "%";
                                            break;
                                        case 9:
                                            text = "lux";
                                            break;
                                        case 4:
                                            text = tempUnit == 1 ? "\u00b0F" : "\u00b0C";
                                            break;
                                        default:
                                            text = "ppm";
                                            break;
                                    }

                                    sensorDataView.setSensorUnit(text);

                                    setSensorType(sensorType);
                                    updateAxes();

                                    if (latestHistory != null) {
                                        updateData(null, latestHistory, finalNotify);
                                    }
                                }
                            }
                        });

                    }
                };

                // The thread gets the window from startMillis to now and a StringResultCallback
                // built from handler and run1.
                StringResultCallback http1 = new StringResultCallback(this, handler, run1);

                PeriodFetchThread thread = new PeriodFetchThread(this, startMillis, now, http1);
                thread.start();
            }

            // Runs right away, whether or not a fetch started: sets the marker unit and limits,
            // and redraws from latestHistory, if any, without scrolling; a running fetch redraws
            // again when it ends.
            SensorDataView sensorDataView = (SensorDataView) chart.getMarker();
            String text;
            switch (sensorType) {
                case 1:
                case 2:
                    text = "\u03bcg/m3";
                    break;
                case 3:
                    text = "%";
                    break;
                case 9:
                    text = "lux";
                    break;
                case 4:
                    text = tempUnit == 1 ? "\u00b0F" : "\u00b0C";
                    break;
                default:
                    text = "ppm";
                    break;
            }
            sensorDataView.setSensorUnit(text);

            setSensorType(sensorType);
            updateAxes();

            if (latestHistory != null) {
                clearChartData();

                updateData(null, latestHistory, false);
            }

        } else {

            // Non-week mode asks the service for pointCount values of this sensor; the reply
            // arrives in updateListener.onActionResponse.
            mqttService.setActionDevice(device);
            mqttService.sendDataRequest(device, sensorType, pointCount);
        }
    }

    /**
     * Value set on the right axis, a 2-wide line without circles; its circle radius 9 and hole 5
     * still size the marker bitmaps, and its highlight color and width style the highlight line.
     */
    public final LineDataSet createDynamicDataSet() {

        LineDataSet dataSet = new LineDataSet(null, "Dynamic Data");
        dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        dataSet.setColor(Color.rgb(0, 141, 207));
        dataSet.setDrawCircleHole(false);
        dataSet.setDrawCircles(false);
        dataSet.setCircleColor(Color.WHITE);
        dataSet.setLineWidth(2f);
        dataSet.setCircleHoleRadius(5f);
        dataSet.setCircleRadius(9f);
        dataSet.setFillAlpha(65);
        dataSet.setFillColor(Color.rgb(51, 181, 229));
        dataSet.mValueColors.clear();
        dataSet.mValueColors.add(Color.WHITE);
        dataSet.setValueTextSize(9f);
        dataSet.setDrawValues(false);
        dataSet.setHighLightColor(Color.rgb(74, 74, 74));
        dataSet.setHighlightLineWidth(1f);
        dataSet.setDrawHorizontalHighlightIndicator(false);
        dataSet.setDrawVerticalHighlightIndicator(true);
        return dataSet;
    }

    /**
     * Power band set on the left axis: filled at half alpha with zero line width and highlighting
     * off, so it shades on slots and drawHighlighted skips it.
     */
    public final LineDataSet createEmptyDataSet() {

        LineDataSet emptySet = new LineDataSet(null, "Erv Data");
        emptySet.setAxisDependency(YAxis.AxisDependency.LEFT);
        emptySet.setHighlightEnabled(false);
        emptySet.setColor(Color.argb(0.5f, 1f, 1f, 1f));
        emptySet.setDrawCircleHole(false);
        emptySet.setDrawCircles(false);
        emptySet.setLineWidth(0f);
        emptySet.setDrawFilled(true);
        emptySet.setFillAlpha((int) (0xff * 0.5f));
        emptySet.setFillColor(Color.argb(0.5f, 1f, 1f, 1f));
        emptySet.setDrawValues(false);
        emptySet.setDrawHorizontalHighlightIndicator(false);
        emptySet.setDrawVerticalHighlightIndicator(false);
        return emptySet;
    }

    /**
     * Applies sensorLimits to both y axes: with limits both span limits[0] to limits[4], the left
     * axis shows the bands and the right draws no grid. Without limits the left axis is disabled,
     * and the right axis ranges automatically with five forced labels and its own grid.
     */
    public final void updateAxes() {

        YAxis leftAxis = chart.getAxisLeft();
        AxisBase rightAxis = chart.getAxisRight();

        if (sensorLimits != null) {
            leftAxis.setAxisMaximum(sensorLimits[levelCount - 1]);
            leftAxis.setAxisMinimum(sensorLimits[0]);
            leftAxis.setDrawGridLines(true);
            leftAxis.setEnabled(true);
        } else {
            leftAxis.resetAxisMaximum();
            leftAxis.resetAxisMinimum();
            leftAxis.setDrawGridLines(false);
            leftAxis.setEnabled(false);
        }

        if (sensorLimits != null) {
            rightAxis.setAxisMaximum(sensorLimits[levelCount - 1]);
            rightAxis.setAxisMinimum(sensorLimits[0]);
        } else {
            rightAxis.setLabelCount(levelCount, true);
            rightAxis.resetAxisMaximum();
            rightAxis.resetAxisMinimum();
        }

        if (sensorLimits != null) {
            rightAxis.setDrawGridLines(false);
        } else {
            rightAxis.setDrawGridLines(true);
        }

        chart.notifyDataSetChanged();
    }

    /**
     * Sets sensorType and its limits; types 3, 4 and 9 get none, and unknown codes use the ppm
     * limits. Callers run updateAxes afterwards to apply them.
     */
    public void setSensorType(int type) {

        sensorType = type;

        switch (type) {
            case 0:
                sensorLimits = limitsPpm;
                break;
            case 1:
                sensorLimits = limitsCo2;
                break;
            case 2:
                sensorLimits = limitsTemp;
                break;
            case 3:
            case 4:
            case 9:
                sensorLimits = null;
                break;
            case 5:
                sensorLimits = limitsCo;
                break;
            case 6:
                sensorLimits = limitsPm25;
                break;
            case 7:
                sensorLimits = limitsTvoc;
                break;
            case 8:
                sensorLimits = limitsHcho;
                break;
            default:
                sensorLimits = limitsPpm;
                break;
        }
    }

    /**
     * The chart calls this only for highlights made with the listener asked for; the highlight line,
     * date and marker are drawn by the chart renderer, so there is nothing more to do here.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
    }

    @Override
    public void onNothingSelected() {
    }

    /**
     * On connect, stores the service and clears its device list, adds this device, sends the
     * non-week request loadSensor could not send, then adds the listener.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            synchronized (this) {

                MqttService.LocalBinder serviceBinder = (MqttService.LocalBinder) binder;
                mqttService = serviceBinder.getService();
                // Starts from an empty device list so only this fragment's device is tracked.
                mqttService.removeAllDevices();

                if (device != null) {
                    mqttService.addDevice(device);
                    if (!weekMode) {
                        mqttService.setActionDevice(device);
                        mqttService.sendDataRequest(device, sensorType, pointCount);
                    }
                }

                mqttService.addListener(updateListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (this) {
                mqttService = null;
            }
        }
    };
}
