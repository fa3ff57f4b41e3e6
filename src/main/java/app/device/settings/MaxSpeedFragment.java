/*
 * Dialog for choosing a maximum speed level of 1 to 3. onCreateDialog seeds speedLevel from the
 * SensorDevice in firmware and wires three toggle buttons. Their listeners set speedLevel and call
 * refreshSpeedSelection to check the matching button and swap the preview image. onResume takes
 * over the OK button: a press runs onConfirm, sends an 11-byte raw packet carrying the level
 * through DeviceActivity.instance, and dismisses.
 */
package app.device.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import app.ble.scan.SensorDevice;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

public  class MaxSpeedFragment extends DialogFragment {
    /**
     * Starts at 3 but is overwritten in onCreateDialog from firmware.getClampedSpeed().
     */
    public int speedLevel = 3;
    public static final int DEFAULT_FLAG = 0;
    public Button speed1Button;
    public Button speed2Button;
    public Button speed3Button;
    public ImageView previewImage;
    /**
     * Must be set before onCreateDialog runs, which reads it without a null check.
     */
    public SensorDevice firmware;
    public Runnable onConfirm;
    /**
     * Latest write request; its reply goes to RawResponseRunnable, which holds this fragment.
     */
    public CommandPacket pendingCommand;

    /**
     * Setting the positive button's View listener replaces the builder's MaxSpeedOkListener for
     * that button, so only this handler runs on OK.
     */
    @Override public void onResume() {
        super.onResume();
        //覆寫對話框按鈕的點擊事件
        final AlertDialog alert = (AlertDialog)getDialog();
        if (alert != null) {
            Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onConfirm!=null)onConfirm.run();
                    pendingCommand = new CommandPacket();

                    // sum takes the value flag had before this increment, and byte 1 of the packet
                    // carries it.
                    int sum = pendingCommand.flag++;

                    byte[] packet ={ 0x11, (byte)sum, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00,0, 0, 0};

                    int val = speedLevel;
                    // The level is written little-endian into bytes 9 and 10; level 2 gives 0x02,
                    // 0x00.
                    packet[9] = (byte) (val & 0xff);
                    packet[10] = (byte) ((val & 0xff00)>>8);


                    pendingCommand.packet=packet;


                    pendingCommand.callback = new RawResponseRunnable(MaxSpeedFragment.this);
                    // Sending relies on DeviceActivity.instance being set.
                    DeviceActivity.instance.sendRawRequest(pendingCommand);
                    alert.dismiss();
                }
            });
        }
    }
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());


        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.fragment_max_speed, null);

        MaterialButtonToggleGroup toggleGroup = (MaterialButtonToggleGroup)v.findViewById(R.id.mbtGroup);

        this.speed1Button = (Button)v.findViewById(R.id.btnSpeed1);
        this.speed2Button = (Button)v.findViewById(R.id.btnSpeed2);
        this.speed3Button = (Button)v.findViewById(R.id.btnSpeed3);

        previewImage= (ImageView) v.findViewById(R.id.ivPreview);


        Handler handler = new Handler();

        this.speed1Button.setOnClickListener(new SpeedOneListener(this));
        this.speed2Button.setOnClickListener(new SpeedTwoListener(this));
        this.speed3Button.setOnClickListener(new SpeedThreeListener(this));
        speed1Button.setText("1 "+getString(R.string.maxspeed_level));
        speed2Button.setText("2 "+getString(R.string.maxspeed_level));
        speed3Button.setText("3 "+getString(R.string.maxspeed_level));

        Log.e("MaxSpeedFragment","getMaxSpeedLevel = "+firmware.getClampedSpeed());
        // The device's clamped speed seeds the selection, so the dialog opens on the stored level.
        this.speedLevel = firmware.getClampedSpeed();
        refreshSpeedSelection();


            //custom view to alert dialog
            AlertDialog dg = builder.setView(v)
                    .setPositiveButton(getString(R.string.ok), new MaxSpeedOkListener(this))
                    .setNegativeButton(R.string.cancel, DismissClickListener.INSTANCE).create();

            return dg;
        }
        /**
         * Checks only the button for the current level; levels outside 1 to 3 check none. The
         * image index is level mod 4, so levels 0 to 3 pick their own image and 4 wraps to image
         * 0. For example, level 2 checks speed2Button and shows crop2.
         */
        public void refreshSpeedSelection()
        {
        final int[] images = {R.drawable.crop1,//0
                R.drawable.crop1,
                R.drawable.crop2,
                R.drawable.crop3};

                if (this.speedLevel == 1) {
                    ((MaterialButton) this.speed1Button).setChecked(true);
                }
                if (this.speedLevel == 2) {
                    ((MaterialButton) this.speed2Button).setChecked(true);
                }
                if (this.speedLevel== 3) {
                    ((MaterialButton) this.speed3Button).setChecked(true);
                }

                previewImage.setImageResource(images[this.speedLevel%4]);

        }
}
