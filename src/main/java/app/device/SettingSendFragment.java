/*
 * Fragment that shows a "connecting" or "sending" overlay while a setting goes to a device, and
 * tracks a small send state machine. sendSetting and sendAscSetting set SEND_REQ, show the sending
 * overlay, arm a 3-second timeout and pass the data to the SendListener. A caller must then move
 * to WAIT_RSP through setState. A following STATUS_UPDATE hides the overlay and shows a failure
 * dialog when res is non-zero. If the timeout fires while the state is still WAIT_RSP, it forces
 * STATUS_UPDATE with res -1.
 */
package app.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.device.list.CalibrationData;
import app.ble.scan.SensorDevice;

import com.cynorix.isd.uno_next.DeviceActivity;

public class SettingSendFragment<T> extends Fragment {

    /**
     * setState accepts only some transitions between these states: START, BLE_CONNECTING, WAIT_RSP
     * and STATUS_UPDATE. Requests for NONE or SEND_REQ are ignored.
     */
    public enum SendState{
        NONE,
        BLE_CONNECTING,
        START,
        SEND_REQ,
        WAIT_RSP,
        STATUS_UPDATE
    }

    /**
     * onSend receives the data to transmit. onCancel is called by notifyResult once a response has
     * ended a send.
     */
    public interface SendListener<T>{
        void onSend(T cmdData);
        void onCancel();
    }


    public static final String TAG = SettingSendFragment.class.getName();
    /**
     * Set by the two-argument constructor, or in onAttach when the fragment was created without
     * it. Used for runOnUiThread, strings and the failure dialog.
     */
    public Activity activity;

    /**
     * Layout to inflate; 0 means not set yet. It is saved under "RES_ID" and restored in
     * onCreateView.
     */
    public int resId = 0;

    public SensorDevice sensorData = null;
    public SendListener<T> listener = null;

    /**
     * Bound to the main looper, so timeoutTask always runs on the UI thread.
     */
    public Handler handler;

    public SendState state = SendState.NONE;
    public View dialogView;
    public TextView dialogText;

    /**
     * The no-argument constructor lets the framework recreate the fragment; resId is then restored
     * from the saved state.
     */
    public SettingSendFragment(){
        this.resId = 0;
        this.handler = new Handler(Looper.getMainLooper());
    }
    public SettingSendFragment(Activity activity, int resId){

        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper());
        this.resId = resId;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (this.activity == null) {
            this.activity = getActivity();
        }
        if(handler == null){
            handler = new Handler(Looper.getMainLooper());
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that a fragment rebuilt with the no-argument constructor inflates the same
        // layout.
        outState.putInt("RES_ID", this.resId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Saved state is consulted only when no layout was set by the constructor.
        if (this.resId == 0 && savedInstanceState != null) {
            resId = savedInstanceState.getInt("RES_ID");
        }

        View rootView = inflater.inflate(resId, container, false);
        if (rootView == null) {
            return null;
        }
        this.dialogView = rootView.findViewById(com.cynorix.isd.uno_next.R.id.dialog);
        // Making the overlay clickable lets it consume taps, so they do not reach the views
        // underneath.
        dialogView.setClickable(true);
        this.dialogText = (TextView)rootView.findViewById(com.cynorix.isd.uno_next.R.id.dialog_text);
        // Before START the overlay shows the connecting text; in any later state a recreated view
        // starts with it hidden.
        if (this.state == SendState.NONE || this.state == SendState.BLE_CONNECTING) {
            this.showConnecting();
        } else {
            this.hideDialog();
        }


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        // Cancels a pending timeout so it cannot fire after the view is gone.
        handler.removeCallbacks(this.timeoutTask);

    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the listener stops onSend and onCancel from reaching the owner after detach.
        listener = null;
    }

    /**
     * If a DeviceActivity instance exists and reports BLE not ready, the overlay is hidden.
     * Otherwise, when a view exists, the pending timeout is cancelled and the connecting text is
     * shown.
     */
    public void showConnecting(){
        DeviceActivity da = DeviceActivity.instance;
        if(da != null && !da.isBleReady()){
            this.hideDialog();
        }else{
            if (this.dialogView != null) {
                handler.removeCallbacks(this.timeoutTask);

                // Posted to the UI thread so this method can be called from any thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        if(dialogText != null) {
                            dialogText.setText(activity.getString(com.cynorix.isd.uno_next.R.string.connecting_ellipsis) + '\n' + CommonUtils.getStringRes(com.cynorix.isd.uno_next.R.string.go_close_to_device));
                        }
                        dialogView.setVisibility(View.VISIBLE);

                    }
                });

            }
        }
    }

    /**
     * The view is checked inside run because it may have been destroyed by the time the post
     * executes.
     */
    public void hideDialog(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (dialogView != null) {
                    dialogView.setVisibility(View.GONE);
                }
            }
        });
    }

    public synchronized void setListener(SendListener<T> listener){
        this.listener = listener;
    }

    public synchronized void clearListener(){
        listener = null;
    }
    /**
     * Only a different, non-null device triggers showConnecting; passing the same instance again
     * does nothing.
     */
    public synchronized void setSensorData(SensorDevice data){
        if(this.sensorData != data) {
            this.sensorData = data;
            if (this.sensorData != null) {
                showConnecting();
            }
        }
    }



    /**
     * Fires 3000 ms after a send. It acts only if the state is still WAIT_RSP; a send still in
     * SEND_REQ is left as it is, with the overlay showing.
     */
    public Runnable timeoutTask = new Runnable() {
        public void run() {
            if (state == SendState.WAIT_RSP) {
                setState(SendState.STATUS_UPDATE, -1, null);
            }
        }
    };

    /**
     * Uses the same BLE readiness check as showConnecting, but shows the sending text instead.
     */
    public void showSending(){
        DeviceActivity da = DeviceActivity.instance;
        if(da != null && !da.isBleReady()){
            this.hideDialog();
        }else{

            if (this.dialogView != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if(dialogText != null) {
                            dialogText.setText(activity.getString(com.cynorix.isd.uno_next.R.string.sending));
                        }
                        dialogView.setVisibility(View.VISIBLE);

                    }
                });
            }
        }
    }

    /**
     * Rejected only while BLE_CONNECTING; it is accepted from any other state, including NONE.
     * settingData must be non-null because its class is logged.
     */
    public void sendSetting(T settingData){
        if(state == SendState.BLE_CONNECTING){
            Log.e(TAG, "Error!, cannot sendSetting when connecting");
            return;
        }
        Log.d(TAG, "sendSetting "+settingData.getClass());
        // SEND_REQ is set before onSend so that a setState(WAIT_RSP) made during or after that
        // call is accepted.
        state = SendState.SEND_REQ;

        showSending();
        handler.removeCallbacks(this.timeoutTask);
        // Removing the old callback before posting keeps only one timeout pending, so a second
        // send restarts the 3-second window.
        handler.postDelayed(this.timeoutTask, 3000);
        if(listener != null){
            // Without a listener, the state stays SEND_REQ and the overlay stays visible.
            listener.onSend(settingData);
        }
    }


    public void sendAscSetting(boolean enable){
        if(state == SendState.BLE_CONNECTING){
            Log.e(TAG, "Error!, cannot sendSetting when connecting");
            return;
        }
        Log.d(TAG, "send asc enable= "+enable);
        state = SendState.SEND_REQ;

        showSending();
        handler.removeCallbacks(this.timeoutTask);
        handler.postDelayed(this.timeoutTask, 3000);
        // Builds the command as CalibrationData with value 1 to enable and 0 to disable.
        CalibrationData calData = new CalibrationData();
        calData.type = 5; // 0x5 is ASC
        calData.value = 0;
        if(enable){
            calData.value = 1;
        }
        if(listener != null){
            // The cast is unchecked because T is erased, so the listener must accept a
            // CalibrationData.
            listener.onSend((T)calData);
        }
    }

    public void showSendFailure(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(com.cynorix.isd.uno_next.R.string.cmd_send_fail)
                .setPositiveButton(com.cynorix.isd.uno_next.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Acts only when success is true and a listener is set. setState passes true whenever a
     * response ends WAIT_RSP, even when res is non-zero.
     */
    public void notifyResult(T settingData, boolean success) {

        if(success){
            if(listener != null){
                // This overwrites the START just set by setState, so SEND_REQ becomes the resting
                // state after a response.
                state = SendState.SEND_REQ;
                listener.onCancel();
            }

        }
    }


    /**
     * A request for the current state is ignored. START is accepted only from NONE or
     * BLE_CONNECTING, and WAIT_RSP only from SEND_REQ. BLE_CONNECTING is accepted from any other
     * state.
     */
    public synchronized void setState(SendState new_status, int res, T settingData) {
        if (this.state != new_status) {
            switch (new_status) {
                case NONE:
                    break;
                case START:
                    if (this.state == SendState.NONE ||this.state == SendState.BLE_CONNECTING) {
                        this.state = new_status;
                    }else{
                        Log.e(TAG, "!! wrong status, current:"+state+" new_status:"+new_status);
                    }
                    break;
                case STATUS_UPDATE:
                    if (this.state == SendState.WAIT_RSP) {
                        // The response arrived in time, so the pending timeout is cancelled before
                        // any UI changes.
                        handler.removeCallbacks(this.timeoutTask);

                        this.state = SendState.START;

                        this.hideDialog();
                        // res 0 means success; any other value, including the -1 from timeoutTask,
                        // shows the failure dialog.
                        if (res != 0) {
                            showSendFailure();
                        }
                        notifyResult(settingData, true);

                    }else{
                        // A STATUS_UPDATE while connecting ends the connection phase and hides the
                        // overlay.
                        if(this.state == SendState.BLE_CONNECTING){
                            this.state = SendState.START;
                            this.hideDialog();
                        }

                        notifyResult(settingData,false);
                    }
                    break;
                case BLE_CONNECTING:
                    this.state = new_status;
                    // Any pending timeout is dropped because the send it guarded cannot complete
                    // while reconnecting.
                    handler.removeCallbacks(this.timeoutTask);

                    this.showConnecting();
                    break;
                case SEND_REQ:
                    break;
                case WAIT_RSP:
                    if (this.state == SendState.SEND_REQ) {
                        this.state = new_status;
                        Log.d(TAG, "WAIT_RSP");
                    }else{
                        Log.e(TAG, "!! wrong status, current:"+state+" new_status:"+new_status);
                    }
                    break;
            }
        }
    }
}
