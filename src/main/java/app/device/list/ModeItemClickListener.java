/*
 * Handles a tap on an engineer-mode row. When Bluetooth is not ready, it asks DeviceActivity to
 * ensure it. Otherwise the row's itemId goes to the fragment's callback, except ids 5, 6 and 7,
 * which first pass through a confirmation dialog carrying a ProgressRunnable.
 */
package app.device.list;

import android.view.View;

import app.device.CommonUtils;
import app.device.DeviceListFragment;
import app.device.ProgressRunnable;

import com.cynorix.isd.uno_next.DeviceActivity;
import com.cynorix.isd.uno_next.R;

/**
     * 模式按鍵按下
     */
    public class ModeItemClickListener implements View.OnClickListener {
        public final EngModeAdapter owner;
        public final EngModeAdapter.ModeViewHolder holder;

        public ModeItemClickListener(EngModeAdapter owner, EngModeAdapter.ModeViewHolder holder) {
            this.owner = owner;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            if (owner.listener != null) {
                int itemId = holder.itemId;
                // Throws ClassCastException if the adapter was given a listener of any other type.
                DeviceListFragment.ModeHandler handler = (DeviceListFragment.ModeHandler) owner.listener;
                // With no DeviceActivity instance, the Bluetooth check is skipped and the item is
                // handled directly.
                if (DeviceActivity.instance != null && !DeviceActivity.instance.isBleReady()) {
                    DeviceActivity.instance.ensureBluetooth();
                } else {
                    DeviceListFragment deviceListFragment = handler.fragment;
                    // Without a fragment callback, the tap is ignored.
                    if (deviceListFragment.listener != null) {
                        // DFU items need a confirmation first
                        if (itemId == 6 || itemId == 5 || itemId == 7) {
                            CommonUtils.showConfirmDialog(deviceListFragment.getActivity(), deviceListFragment.getString(R.string.app_name), deviceListFragment.getString(R.string.dfu_warning), new ProgressRunnable(handler, itemId), false);
                        } else {
                            ((DeviceListFragment.DeviceListCallback) deviceListFragment.listener).onMenuItemSelected(itemId);
                        }
                    }
                }
            }
        }
    }
