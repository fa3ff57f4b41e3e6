/*
 * Shows a device's error list in a RecyclerView, with a dialog overlay for connection status.
 * setModel and setState are synchronized and post their UI work through the stored activity's
 * runOnUiThread. They push a new model to the adapter and post ConnectingStatusTask or
 * HideErrorRunnable. The view is inflated only if a model is already set, and dialogView stays
 * null until then, which gates the status posts. spanCount chooses a single-column list or a grid.
 */
package com.cynorix.isd.uno_next;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import app.device.ConnectingStatusTask;
import app.device.ErvErrorAdapter;
import app.device.HideErrorRunnable;
import app.ble.scan.SensorDevice;

public class ErvErrorFragment extends Fragment {
    /**
     * setState posts HideErrorRunnable and refreshes the list for STATUS_UPDATE, and
     * ConnectingStatusTask for the other two once the view exists.
     */
    public enum State { NONE, BLE_CONNECTING, STATUS_UPDATE }

    public SensorDevice model;
    public ErvErrorAdapter adapter;
    public View dialogView;
    public TextView dialogText;
    public Activity activity;
    public int spanCount = 1;
    public State state = State.NONE;

    public synchronized void setModel(SensorDevice model) {
        // The same instance means no change, so nothing is refreshed or posted.
        if (this.model == model) return;
        this.model = model;
        if (model != null && adapter != null) {
            // The adapter is locked while its model is swapped and it is notified.
            synchronized (adapter) {
                adapter.model = model;
                adapter.notifyDataSetChanged();
            }
        }
        // Status can only be shown once the view exists, that is after onCreateView has inflated the layout.
        if (model != null && dialogView != null)
            activity.runOnUiThread(new ConnectingStatusTask(this));
    }

    public synchronized void setState(State state) {
        this.state = state;
        if (state == State.STATUS_UPDATE) {
            // activity must already be set, by the constructor or onAttach; adapter may still be
            // null before onCreateView.
            activity.runOnUiThread(new HideErrorRunnable(this));
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else if (dialogView != null)
            activity.runOnUiThread(new ConnectingStatusTask(this));
    }

    /**
     * Fragments need a public no-argument constructor for re-creation; activity is then filled in
     * by onAttach.
     */
    public ErvErrorFragment() {
    }

    public ErvErrorFragment(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Keeps an activity given to the constructor; otherwise takes the hosting one.
        if (activity == null)
            activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without a model no view is created, so dialogView and adapter stay null.
        if (model == null)
            return null;

        View view = inflater.inflate(R.layout.erv_error_list_fragment, container, false);
        dialogView = view.findViewById(R.id.dialog);
        dialogView.setClickable(true);
        dialogText = view.findViewById(R.id.dialog_text);

        // Set the adapter
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.list);
        // A spanCount of 1 or less gives a vertical list; 3, for example, gives a three-column
        // grid.
        if (spanCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(activity, spanCount));
        }
        adapter = new ErvErrorAdapter(activity, model);
        recyclerView.setAdapter(adapter);

        return view;
    }

}
