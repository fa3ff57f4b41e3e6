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

import c.b.c.g_2;

import d.a.b.i_2;
import d.a.b.n;
import d.a.b.u.d_2;
import d.a.b.u.f_2;

import app.device.settings.FirmwareListThread;
import app.device.settings.FirmwareItem;
import app.device.settings.RemoteLogger;
import app.device.CommonUtils;
import app.device.CrashHandler;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Splash screen: checks permissions and Bluetooth, then opens MainActivity after a delay or when
 * the user taps.
 */
public class LauncherActivity extends g_2 {

    public int splashDelayMs = 2000;
    public Button debugButton;
    public int tapCount = 0;
    public Handler handler;

    /**
     * Once a permission or Bluetooth prompt has set redirectPending, the next call goes to
     * MainActivity without checking again.
     */
    public void proceed() {
        if (redirectPending) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
            finish();
            return;
        }
        if (CommonUtils.hasPermissions(this)) {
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
            CommonUtils.handleMissingPermissions(this);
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
        // Request code 2 matches the permission requests made in onCreate and in the Bluetooth
        // dialog.
        if (requestCode == 2) {
            proceed();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();

        // Fetches the firmware list in the background only when nothing is cached yet.
        if (FirmwareItem.items.size() == 0) {
            final FirmwareListThread getListThread = new FirmwareListThread();
            getListThread.start();
        }
        d.a.b.u.b_2 network = new d.a.b.u.b_2(new f_2());
        // Request cache files live in the "volley" subfolder of the app cache.
        File cacheDir = new File(getCacheDir(), "volley");
        n queue = new n(new d_2(cacheDir), network);
        // Stop any running dispatchers, then start new cache and network dispatchers
        d.a.b.c_2 cacheDispatcher = queue.i;
        if (cacheDispatcher != null) {
            cacheDispatcher.e = true;
            cacheDispatcher.interrupt();
        }
        for (i_2 dispatcher : queue.h) {
            if (dispatcher != null) {
                dispatcher.e = true;
                dispatcher.interrupt();
            }
        }
        (queue.i = new d.a.b.c_2(queue.c, queue.d, queue.e, queue.g)).start();
        for (int i = 0; i < queue.h.length; i++) {
            i_2 dispatcher = new i_2(queue.d, queue.f, queue.e, queue.g);
            queue.h[i] = dispatcher;
            dispatcher.start();
        }
        // The queue and the ANDROID_ID are shared statically for remote log reports.
        RemoteLogger.requestQueue = queue;
        RemoteLogger.deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Only modes -1 to 3 are accepted; any other stored value is logged and ignored.
        int defaultNightMode = CommonUtils.getIntPreference(this, "UNOnext_NIGHT_MODE", -1);
        if (defaultNightMode != -1 && defaultNightMode != 0 && defaultNightMode != 1
                && defaultNightMode != 2 && defaultNightMode != 3) {
            Log.d("AppCompatDelegate", "setDefaultNightMode() called with an unknown mode");
        } else if (defaultNightMode != c.b.c.i_2.a_4) {
            // The new default mode is applied to every live delegate under the shared lock;
            // cleared weak references are skipped.
            c.b.c.i_2.a_4 = defaultNightMode;

            // Apply the mode to any Activities which are started
            synchronized (c.b.c.i_2.c_4) {
                for (WeakReference<c.b.c.i_2> ref : c.b.c.i_2.b) {
                    final c.b.c.i_2 delegate = ref.get();
                    if (delegate != null) {
                        delegate.d();
                    }
                }
            }
        }
        final int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(fullscreen, fullscreen);
        setContentView(R.layout.launcher);
        debugButton = (Button) findViewById(R.id.btnDebug);
        debugButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                proceed();
                // Every tap proceeds, and the fifth tap also sets the dialog flag and shows the
                // engineering-mode toast.
                if (++tapCount == 5) {
                    CommonUtils.dialogShown = true;
                    Toast.makeText(LauncherActivity.this, "Start ENG MODE", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Present when the launcher was restarted after a crash; the stack trace and exception are
        // reported once.
        if (getIntent() != null && getIntent().hasExtra("stacktrace")) {
            String report = getIntent().getStringExtra("stacktrace") + "\n__\n" + getIntent().getStringExtra("uncaughtException");
            RemoteLogger.report("LogHelper", report, null);
            Log.e("LogHelper", report);
        }
        if (!CommonUtils.hasPermissions(this)) {
            redirectPending = true;
            CommonUtils.requestPermissions(this, 2);
        } else {
            if (!isBluetoothEnabled()) {
                redirectPending = true;
                showBluetoothDialog();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the user tapped during the splash, a second delay is added before
                        // proceeding.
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

        // Installed last, so this handler covers crashes from here on.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }

    /**
     * False when the device has no Bluetooth adapter or it is turned off.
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
        c.b.c.d_2.a builder = new c.b.c.d_2.a(this);
        builder.f(R.string.app_name);
        builder.c(R.string.ble_not_enabled);
        builder.e(R.string.ok,            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   // Requests permissions again and sets the redirect flag, so the permission
                   // result sends the user on to MainActivity.
                   CommonUtils.requestPermissions(LauncherActivity.this, 2);
                   redirectPending = true;
                   if (isBluetoothEnabled()) {
                       proceed();
                   } else {
                       Intent intent = new Intent();
                       // Opens the system Bluetooth settings when Bluetooth is still off.
                       intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                       startActivity(intent);
                   }
               }
           });
        builder.h();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
