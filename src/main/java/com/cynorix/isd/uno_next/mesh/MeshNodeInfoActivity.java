/*
 * Node detail screen for a mesh network. onCreate takes the node and session from the statics,
 * makes the session report to a SessionCallbacks, wires the buttons and starts pollTask, which
 * requests the node's sensor data every 10 s while stopped is false. The connection test uses the
 * same flag: with stopped true the regular poll ends and PollTask rounds run, filling samples that
 * updateChartData turns into answer times. All timers share one Handler on the main thread, so the
 * poll, the rounds and the callbacks' UI updates run one at a time. closeConnections ends both
 * loops and releases the session.
 */
package com.cynorix.isd.uno_next.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import app.ble.scan.SensorDevice;
import app.client.ble.core.mesh.ProvisioningSession;
import app.device.CommonUtils;
import app.mesh.ble.AddGroupClickListener;
import app.mesh.ble.ConfigureNodeTask;
import app.mesh.ble.ExitActivityTask;
import app.mesh.ble.FinishActivityRunnable;
import app.mesh.ble.FinishActivityTask;
import app.mesh.ble.HideProgressClickListener;
import app.mesh.ble.MeshHelper;
import app.mesh.ble.MeshItemAdapter;
import app.mesh.ble.NodeIconRunnable;
import app.mesh.ble.NodeInfoClickListener;
import app.mesh.ble.NodeInfoExitRunnable;
import app.mesh.ble.NodeListSyncTask;
import app.mesh.ble.ReloadRunnable;
import app.mesh.ble.ConnectionTestClickListener;
import app.mesh.ble.ResetNodeClickListener;
import app.mesh.ble.TestMenuClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.transport.SensorGet;
import no.nordicsemi.android.mesh.transport.SensorStatus;

/**
 * Screen of one provisioned node, opened through the statics selectedNode and meshHelper, which
 * must be set before launch. It shows the node serial and AQI icon and the nodes of the network,
 * and offers adding the node to a group, a connection test, a node reset and exit. The session it
 * is handed stays open and reports to this screen until the screen closes.
 */
public class MeshNodeInfoActivity extends AppCompatActivity {
    /**
     * These are read only in onCreate, so they must be set before the screen starts; a screen
     * launched with either one null finishes at once.
     */
    public static SensorDevice selectedNode = null;
    public static ProvisioningSession meshHelper = null;
    public static SensorDevice currentDevice = null;

    public SensorDevice node;
    public SensorDevice device;
    public ProvisioningSession connection;
    public MeshItemAdapter nodeAdapter;
    /**
     * The no-argument constructor runs while the activity is constructed, so the handler posts to
     * the main thread's looper; pollTask, the PollTask rounds and the callbacks' runnables all run
     * there.
     */
    public Handler handler = new Handler();
    public ImageView nodeIcon;
    public TextView serialText;
    public RecyclerView nodeList;
    public LineChart chart;
    /**
     * True while the connection test is shown; the regular AQI poll stays off until it is cleared.
     */
    public boolean stopped = false;
    public View progressLayout, nodeInfoLayout, buttonLayout, connectionTestButton;
    public TextView testResultText;
    /**
     * Each sample is one sensor source of one test round; answered when lastSeenTime reaches its
     * createdTime.
     */
    public List<ProvisioningSession.SensorSource> samples = new ArrayList<>();
    /**
     * Rounds still to send in the connection test. Each PollTask run that sends a round takes one,
     * and the run that finds 0 shows the result.
     */
    public int remainingRounds = 0;
    public AlertDialog progressDialog = null;

    /**
     * Regular poll: while not stopped, asks the node's AQI element (#10 of an 11-element node) for
     * its sensor data every 10 s; the answer reaches MeshHelper.nodeIcons and the icon through
     * onAqiUpdated.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (stopped) {
                return;
            }
            try {
                ProvisionedMeshNode meshNode = MeshHelper.findNodeByName(node.serialNumber);
                // Only nodes with exactly 11 elements are polled; for any other node no message
                // goes out, but the loop is still rescheduled.
                if (meshNode != null && meshNode.getElements().size() == 11) {
                    Element aqiElement = MeshHelper.getElementAt(meshNode, 10);
                    // This is the network's first application key. An empty key list throws here,
                    // and the catch below logs it like any other poll failure.
                    ApplicationKey appKey = connection.meshApi.getMeshNetwork().getAppKeys().get(0);
                    if (aqiElement != null) {
                        connection.postMessage(aqiElement.getElementAddress(), new SensorGet(appKey, null));
                    }
                }
            } catch (Exception e) {
                Log.e("MeshNodeInfoActivity", "AQI poll fail", e);
            }
            // The loop is rescheduled after the catch as well, so one failed request does not end
            // it; only stopped, onPause or closeConnections do.
            handler.postDelayed(this, 10000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mesh_node_info);
        // The statics are copied once, so setting them again later does not change an open screen.
        node = selectedNode;
        device = selectedNode;
        currentDevice = selectedNode;
        connection = meshHelper;
        // The return matters: without it, updateViews below would dereference a null node.
        if (node == null || connection == null) {
            Log.e("MeshNodeInfoActivity", "No node or session, exit");
            finish();
            return;
        }
        // The session handed over by the connect screen now reports to this screen.
        connection.callbacks = new SessionCallbacks(this);

        serialText = findViewById(R.id.tvSN);
        nodeIcon = findViewById(R.id.ivAqi);
        buttonLayout = findViewById(R.id.llButtons);
        nodeInfoLayout = findViewById(R.id.llNodeInfo);
        progressLayout = findViewById(R.id.llTestProgress);
        testResultText = findViewById(R.id.tvTestResult);
        chart = findViewById(R.id.testChart);
        connectionTestButton = findViewById(R.id.btnConnectionTest);
        nodeList = findViewById(R.id.lvList);
        nodeList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        nodeAdapter = new MeshItemAdapter();
        // Nodes without Repeaters, each with its AQI icon.
        nodeAdapter.showAqi = true;
        nodeAdapter.showNodesOnly = true;
        nodeList.setAdapter(nodeAdapter);

        nodeIcon.setOnClickListener(new NodeInfoClickListener(this));
        findViewById(R.id.btnAddGroup).setOnClickListener(new AddGroupClickListener(this));
        findViewById(R.id.btnTestMenu).setOnClickListener(new TestMenuClickListener(this));
        findViewById(R.id.btnResetNode).setOnClickListener(new ResetNodeClickListener(this));
        // Exit is posted instead of run inside the click, so it runs after the current click
        // handling returns.
        findViewById(R.id.btnExit).setOnClickListener(v -> handler.post(new ExitActivityTask(this)));
        findViewById(R.id.btnCloseTest).setOnClickListener(new HideProgressClickListener(this));
        connectionTestButton.setOnClickListener(new ConnectionTestClickListener(this));

        // The screen starts on the node view, with the test progress area hidden.
        buttonLayout.setVisibility(View.VISIBLE);
        nodeInfoLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        updateViews();
    }

    /**
     * Shows the serial and stored AQI icon, reloads the node list, and restarts the regular poll
     * unless stopped.
     */
    public void updateViews() {
        serialText.setText(node.serialNumber);
        // getOrDefault gives -1 when no AQI has been stored for this serial, and getAqiIconRes
        // picks the icon for that value.
        nodeIcon.setImageResource(CommonUtils.getAqiIconRes(MeshHelper.nodeIcons.getOrDefault(node.serialNumber, -1)));
        handler.post(new ConfigureNodeTask(this));
        // Removing before posting keeps a single pending pollTask, so repeated calls do not start
        // parallel 10 s loops; the first request goes out 1 s later.
        handler.removeCallbacks(pollTask);
        if (!stopped) {
            handler.postDelayed(pollTask, 1000);
        }
    }

    /**
     * Reloads the node list and the icon after the network changed, for example after a
     * subscription.
     */
    public void reload() {
        // notifyDataSetChanged after reloadItems makes the list rebind every row, since no finer
        // change is reported.
        nodeAdapter.reloadItems();
        nodeAdapter.notifyDataSetChanged();
        nodeIcon.setImageResource(CommonUtils.getAqiIconRes(MeshHelper.nodeIcons.getOrDefault(node.serialNumber, -1)));
    }

    /**
     * Draws the answer time of each sample in ms, 0 for no answer, in sample order.
     */
    public void updateChartData() {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < samples.size(); i++) {
            ProvisioningSession.SensorSource source = samples.get(i);
            // For example, createdTime 1000 and lastSeenTime 1180 give 180 ms. A source whose
            // lastSeenTime is below its createdTime gives 0.
            long answerTime = source.lastSeenTime >= source.createdTime ? source.lastSeenTime - source.createdTime : 0;
            // The x value is the sample's position in the list, so one round follows another along
            // the axis.
            entries.add(new Entry(i, answerTime));
        }
        LineDataSet dataSet = new LineDataSet(entries, "ms");
        // A new data set replaces the old one on each call, and invalidate makes the chart redraw
        // it.
        chart.setData(new LineData(Collections.singletonList(dataSet)));
        chart.invalidate();
    }

    /**
     * Releases the session, so it never reconnects, and closes its connection.
     */
    public void disconnect() {
        // The dialog is dismissed and then cleared, so a second call skips it.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        connection.released = true;
        connection.closeConnection();
    }

    /**
     * Stops the regular poll and any test round, then disconnects.
     */
    public void closeConnections() {
        // Setting stopped alone would not end a connection test, because PollTask runs only while
        // stopped is true. Zeroing remainingRounds makes its next run show the result and stop
        // instead of sending another round.
        stopped = true;
        handler.removeCallbacks(pollTask);
        remainingRounds = 0;
        disconnect();
    }

    /**
     * The regular poll runs only while this screen is in front: a screen on top (adding a node)
     * gives the session's callbacks to a session of its own until this one takes them back.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending poll here pairs with onResume, which posts it again 1 s after the
        // screen returns.
        handler.removeCallbacks(pollTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // node is null when onCreate left early, and stopped keeps the regular poll off while the
        // test is shown.
        if (node != null && !stopped) {
            handler.removeCallbacks(pollTask);
            handler.postDelayed(pollTask, 1000);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back leaves the screen only through
        // FinishActivityTask.
        new FinishActivityTask(this).run();
    }

    /**
     * Session callbacks of the node info screen; UI work is posted to the screen's handler.
     */
    public static class SessionCallbacks implements ProvisioningSession.MeshHelperCallbacks {
        public final MeshNodeInfoActivity activity;

        public SessionCallbacks(MeshNodeInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSubscribeResult(boolean isSuccess) {
            Log.i("MeshNodeInfoActivity", "Subscribe result=" + isSuccess);
            // The result is only logged; the reload is posted whether the subscription succeeded
            // or not.
            activity.handler.post(new ReloadRunnable(this));
        }

        @Override
        public void onConnected(boolean isConnected) {
        }

        @Override
        public void logMessage(String message) {
            Log.i("MeshNodeInfoActivity", "Callback log:" + message);
        }

        @Override
        public void onError(String message) {
            Log.e("MeshNodeInfoActivity", "Callback error:" + message);
        }

        @Override
        public void onSensorStatus(SensorStatus meshMessage) {
        }

        /**
         * The connection is lost for good, so the screen closes.
         */
        @Override
        public void onRefresh() {
            activity.handler.post(new FinishActivityRunnable(this));
        }

        @Override
        public void onAqiUpdated() {
            activity.handler.post(new NodeIconRunnable(this));
        }

        /**
         * The node reset is the last reset of the reset flow; the screen leaves 3 s later, after
         * the groups are cleared at 2 s.
         */
        @Override
        public void onResetResult(boolean isReset) {
            Log.i("MeshNodeInfoActivity", "Reset result=" + isReset);
            // The exit is scheduled whether isReset is true or false.
            activity.handler.postDelayed(new NodeInfoExitRunnable(this), 3000);
        }

        @Override
        public void onClose() {
        }
    }

    /**
     * One round of the connection test: a SensorGet to element elementIndex (counted among the
     * 2-model elements from 1) of every node but Repeaters, each noted as a sensor source that
     * the session stamps when it answers. The round's sources go to samples after 2.5 s and the
     * next round runs after 3 s; after the last round the answered count and the chart are shown.
     * The rounds run only while the test view is shown (stopped).
     */
    public static class PollTask implements Runnable {
        public final MeshNodeInfoActivity activity;
        /**
         * This index is passed to MeshHelper.getElementAt for each node, so the same element
         * position is tested on every node.
         */
        public final int elementIndex;

        public PollTask(MeshNodeInfoActivity activity, int elementIndex) {
            this.activity = activity;
            this.elementIndex = elementIndex;
        }

        @Override
        public void run() {
            MeshNodeInfoActivity a = activity;
            ProvisioningSession session = a.connection;
            // Closing the test view (stopped cleared) ends the rounds.
            if (!a.stopped) {
                // Returning without posting again ends the chain of rounds.
                return;
            }
            // The chart is redrawn at the start of every run, so it shows the samples gathered up
            // to the previous round.
            a.updateChartData();
            // With remainingRounds 3, the runs at 0, 3 and 6 s send rounds, and the run at 9 s
            // shows answered/total, for example 7/9.
            if (a.remainingRounds <= 0) {
                int answered = 0;
                for (ProvisioningSession.SensorSource source : a.samples) {
                    // This uses the same rule as the chart: a source counts as answered once
                    // lastSeenTime has reached createdTime.
                    if (source.lastSeenTime >= source.createdTime) {
                        answered++;
                    }
                }
                a.testResultText.setText(a.getString(R.string.mesh_connection_test) + ": " + answered + "/" + a.samples.size());
                return;
            }
            a.remainingRounds--;
            // A new list each round, so earlier samples keep their own answers.
            session.sensorSources = new ArrayList<>();
            ApplicationKey appKey = session.meshApi.getMeshNetwork().getAppKeys().get(0);
            for (ProvisionedMeshNode meshNode : MeshHelper.getFilteredNodes()) {
                Element element = MeshHelper.getElementAt(meshNode, elementIndex);
                // Nodes without an element at that position are skipped, so a round can hold fewer
                // sources than there are nodes.
                if (element == null) {
                    continue;
                }
                // SensorSource is an inner class of ProvisioningSession, so each instance is
                // created through this session.
                ProvisioningSession.SensorSource source = session.new SensorSource();
                source.name = meshNode.getNodeName();
                source.address = element.getElementAddress();
                // The stamp is taken before postMessage, so the answer time covers the sending as
                // well as the node's reply.
                source.createdTime = System.currentTimeMillis();
                session.sensorSources.add(source);
                session.postMessage(source.address, new SensorGet(appKey, null));
            }
            // The 2.5 s task runs before the next round replaces session.sensorSources at 3 s, so
            // it still sees this round's list.
            a.handler.postDelayed(new NodeListSyncTask(this), 2500);
            a.handler.postDelayed(this, 3000);
        }
    }
}
