package app.device.settings;

import android.util.Log;

import e.a.a.h.g_2;
import e.a.a.h.h_2;
import e.a.a.h.i_2;
import e.a.a.i.c_2;

public class UploadStateListener implements g_2 {
    public final FirmwareUpdateFragment fragment;

    public UploadStateListener(FirmwareUpdateFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void a(int sent, int total, long timestamp) {
        Log.e("FirmwareUpdateFragment", "onUploadProgressChanged: " + sent + "/" + total);
        fragment.handler.post(new Runnable() {
            public void run() {
                if (fragment.D) {
                    return;
                }

                float progress = 0;
                if (fragment.firstPartSize == 0) {
                    progress = (float) (sent * 100.0 / total);
                } else {
                    // two images: report progress over their combined size
                    int fullPart = fragment.firstPartSize + fragment.secondPartSize;
                    if (total == fragment.firstPartSize) {
                        progress = (float) (sent * 100.0 / fullPart);
                    } else {
                        progress = (float) ((fragment.firstPartSize + sent) * 100.0 / fullPart);
                    }
                }
                fragment.setProgress((int) progress);
            }
        });


    }

    @Override
    public void b(i_2.e_2 state) {
        Log.e("FirmwareUpdateFragment", "onUpgradeCanceled");
        fragment.failUpdate();
    }

    @Override
    public void c(i_2.e_2 prevState, i_2.e_2 newState) {
        Log.e("FirmwareUpdateFragment", "onStateChanged to:" + newState.name());

        if (newState.name().equalsIgnoreCase("RESET")) {
            fragment.handler.postDelayed(new DfuCompleteRunnable(this), 30000);
        }
    }

    @Override
    public void d(i_2.e_2 state, c_2 error) {
        Log.e("FirmwareUpdateFragment", "onUpgradeFailed:" + error.getMessage(), error);

        fragment.failUpdate();
    }

    @Override
    public void e() {
        Log.e("FirmwareUpdateFragment", "onUpgradeCompleted");


        fragment.handler.postDelayed(new ConnectRunnable(this), 6000);

        fragment.handler.postDelayed(new VersionCheckRunnable(this), 8000);
    }

    @Override
    public void f(h_2 imageData) {
        Log.e("FirmwareUpdateFragment", "onUpgradeStarted");
        if (fragment.D) {
            return;
        }

        fragment.refreshStatusText();
    }
}
