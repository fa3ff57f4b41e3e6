/*
 * Runs a full-screen splash on start. It starts a firmware-list fetch if none is loaded, gives
 * RemoteLogger a Volley queue and device id, applies the stored night mode, and reports any crash
 * details carried in the launch intent. It then checks BLE permissions and the Bluetooth state. If
 * both are ready, proceed opens MainActivity after the splash delay or on a debug-button tap.
 * Otherwise it sets redirectPending and shows a permission request or Bluetooth dialog. Once
 * redirectPending is set, the next proceed call goes straight to MainActivity without checking
 * again, and isFinishing stops a second start.
 */
package com.cynorix.isd.uno_next;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import app.device.settings.FirmwareListThread;
import app.device.settings.FirmwareItem;
import app.device.settings.RemoteLogger;
import app.device.CommonUtils;
import app.device.CrashHandler;

import java.io.File;
import java.lang.ref.WeakReference;

public class LauncherActivity extends AppCompatActivity {

    /**
     * The splash wait in milliseconds. If the button was tapped before the first wait ends,
     * proceed runs again after a second wait, 4000 ms in total.
     */
    public int splashDelayMs = 2000;
    public Button debugButton;
    /**
     * Counts debug-button taps. It is read both by the fifth-tap check and by the splash timer.
     */
    public int tapCount = 0;
    public Handler handler;

    public void proceed() {
        // Once a tap or the splash has gone on to MainActivity, later taps and the splash's
        // delayed proceed start no second one.
        if (isFinishing()) {
            return;
        }
        if (redirectPending) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
            finish();
            return;
        }
        if (CommonUtils.hasBlePermissions(this)) {
            if (isBluetoothEnabled()) {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
                finish();
            } else {
                redirectPending = true;
                showBluetoothDialog();
            }
        } else {
            redirectPending = true;
            CommonUtils.showLocationDisabledDialog(this);
        }
    }

    public boolean redirectPending = false;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = 1;
        applyOverrideConfiguration(configuration);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 is the request code passed to requestBlePermissions. Because redirectPending was
        // set before the request, proceed opens MainActivity whether or not permission was
        // granted.
        if (requestCode == 2) {
            proceed();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();

        // The fetch starts only while the static item list is empty, so a relaunch that already
        // has items does not fetch again.
        if (FirmwareItem.items.size() == 0) {
            final FirmwareListThread getListThread = new FirmwareListThread();
            getListThread.start();
        }
        BasicNetwork network = new BasicNetwork(new HurlStack());
        File cacheDir = new File(getCacheDir(), "volley");
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        // Stop any running dispatchers, then start new cache and network dispatchers
        queue.start();
        RemoteLogger.requestQueue = queue;
        // The secure ANDROID_ID is stored as the device id for remote reports.
        RemoteLogger.deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The fallback of -1 is AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, used when no mode has
        // been stored.
        int defaultNightMode = CommonUtils.getIntPref(this, "UNOnext_NIGHT_MODE", -1);
        // A changed mode is applied to every live delegate, so activities already started follow
        // it too.
        AppCompatDelegate.setDefaultNightMode(defaultNightMode);
        final int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(fullscreen, fullscreen);
        setContentView(R.layout.launcher);
        debugButton = (Button) findViewById(R.id.btnDebug);
        debugButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                proceed();
                // Every tap proceeds (only the first goes on), and the fifth tap also sets the
                // dialog flag and shows the engineering-mode toast.
                if (++tapCount == 5) {
                    CommonUtils.dialogShown = true;
                    Toast.makeText(LauncherActivity.this, "Start ENG MODE", Toast.LENGTH_LONG).show();
                }
            }
        });

        if (getIntent() != null && getIntent().hasExtra("stacktrace")) {
            // The stack trace and the uncaughtException extra are joined with a "__" separator
            // line, then sent to the remote logger and written to logcat.
            String report = getIntent().getStringExtra("stacktrace") + "\n__\n" + getIntent().getStringExtra("uncaughtException");
            RemoteLogger.report("LogHelper", report, null);
            Log.e("LogHelper", report);
        }
        if (!CommonUtils.hasBlePermissions(this)) {
            redirectPending = true;
            CommonUtils.requestBlePermissions(this, 2);
        } else {
            if (!isBluetoothEnabled()) {
                redirectPending = true;
                showBluetoothDialog();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // With no taps, the splash proceeds after one delay. If there were taps,
                        // proceed is tried once more after a further delay, and it returns early
                        // if a tap has already finished the activity.
                        if (tapCount == 0) {
                            proceed();
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    proceed();
                                }
                            }, splashDelayMs);
                        }
                    }
                }, splashDelayMs);
            }
        }

        // The handler is installed last, so an exception thrown earlier in onCreate goes to
        // whatever handler was installed before.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }

    /**
     * Returns false both when the device has no Bluetooth adapter and when the adapter is turned
     * off.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
        } else if (!bluetoothAdapter.isEnabled()) {
        } else {
            return true;
        }
        return false;
    }

    public final void showBluetoothDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.ble_not_enabled);
        builder.setPositiveButton(R.string.ok,            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   // The OK button asks for permissions again and sets redirectPending. It then
                   // proceeds if Bluetooth is already on, or opens the system Bluetooth settings.
                   // onResume does not call proceed, so on return a tap or a permission result is
                   // what moves on.
                   CommonUtils.requestBlePermissions(LauncherActivity.this, 2);
                   redirectPending = true;
                   if (isBluetoothEnabled()) {
                       proceed();
                   } else {
                       Intent intent = new Intent();
                       intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                       startActivity(intent);
                   }
               }
           });
        builder.show();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
