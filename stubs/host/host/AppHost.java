// Stand-in for the Android host around the app under Robolectric: it grants the permissions, turns
// Bluetooth on, creates the app's services when they are bound (as the system would), starts the
// launcher activity and follows each activity the app starts.
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cynorix.isd.uno_next.BleDeviceService;
import com.cynorix.isd.uno_next.LauncherActivity;
import com.cynorix.isd.uno_next.MqttService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Starts the app as Android would: {@code Activity main = AppHost.launch();}. */
public final class AppHost {
    public static final List<Service> services = new ArrayList<>();

    private AppHost() {
    }

    /** Grants the permissions the app asks for at start. */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA);
    }

    /** Creates the app's services and hands their binders to bindService, as the system does. */
    public static void registerServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        for (Class<? extends Service> cls : List.of(BleDeviceService.class, MqttService.class)) {
            Intent intent = new Intent(app, cls);
            // Both services are created here, up front, and onBind gets the intent built on the
            // line above. Android instead creates a service only when it is first bound, and
            // passes the binding caller's intent to onBind.
            Service service = Robolectric.buildService(cls, intent).create().get();
            IBinder binder = service.onBind(intent);
            services.add(service);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
        }
    }

    /** Advances the main looper's clock by ms, letting background threads run alongside in small steps. */
    public static void idle(long ms) {
        long step = 100;
        for (long t = 0; t < ms; t += step) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, ms - t)));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock standing still, until cond holds (at most 10 s): servers answer in real time. */
    public static void await(java.util.function.BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle(100);
    }

    /** Starts LauncherActivity with the permissions granted and Bluetooth on, lets the splash pass, and opens what it starts. */
    public static Activity launch() {
        // The app's cloud broker points at this machine's broker (MqttHelper reads the property).
        System.setProperty("mqtt.broker.uri", System.getProperty("mqtt.broker.uri", "tcp://127.0.0.1:1883"));
        // Each launch is a process of its own: its pid names the app's MQTT client ("AndroidClient" + pid),
        // which must not collide with other runs on the same broker (Robolectric's pid is 0). The count
        // is kept JVM-wide: each Robolectric sandbox has AppHost's statics of its own.
        int launches = Integer.getInteger("host.launches", 0) + 1;
        System.setProperty("host.launches", Integer.toString(launches));
        org.robolectric.shadows.ShadowProcess.setPid((int) (ProcessHandle.current().pid() % 100000 * 1000 + launches % 1000));
        controllers.clear();
        paused.clear();
        grantPermissions();
        Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        registerServices();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle(2500);
        return follow(launcher);
    }

    /** Starts the activity that {@code from} last started (as the system would), or returns {@code from}. */
    public static Activity follow(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return from;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // The activity passed in as from is left resumed while the started activity goes
            // through create, start and resume. Android pauses the current activity before the
            // started one resumes; open does that pause.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
            controllers.put(controller.get(), controller);
            idle(500);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static final Map<Activity, ActivityController<? extends Activity>> controllers = new IdentityHashMap<>();
    static final Set<Activity> paused = java.util.Collections.newSetFromMap(new IdentityHashMap<>());

    /** As {@link #follow}, and {@code from} (opened by follow) pauses first, as Android pauses an activity that another one covers. */
    public static Activity open(Activity from) {
        Intent next = Shadows.shadowOf(from).peekNextStartedActivity();
        ActivityController<? extends Activity> controller = controllers.get(from);
        if (next != null && next.getComponent() != null && controller != null && paused.add(from)) {
            controller.pause();
        }
        return follow(from);
    }

    /**
     * The user is back on an activity that {@link #follow} opened, once the one on top finished: the
     * finished ones stop and are destroyed, this one pauses and resumes, as Android calls them.
     */
    public static void resume(Activity activity) {
        for (Map.Entry<Activity, ActivityController<? extends Activity>> e : new ArrayList<>(controllers.entrySet())) {
            if (e.getKey() != activity && e.getKey().isFinishing() && !e.getKey().isDestroyed()) {
                // Finished activities are stopped and destroyed here, before the activity beneath
                // them resumes. Android pauses the finishing activity first, resumes the one
                // beneath, and only then stops and destroys the finishing one.
                e.getValue().pause().stop().destroy();
            }
        }
        // This activity only pauses and resumes. Android also stops a fully covered activity and
        // calls onRestart and onStart when the user comes back to it.
        ActivityController<? extends Activity> controller = controllers.get(activity);
        if (controller != null) {
            (paused.remove(activity) ? controller : controller.pause()).resume();
        }
        idle(200);
    }

    /** The texts of the visible TextViews (buttons included) under root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the view (a window's decor view) into a PNG file. */
    public static void png(View root, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** True when something listens on 127.0.0.1:port. */
    public static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts Debian's mosquitto on 127.0.0.1:1883 unless a broker already listens there. */
    public static void ensureBroker() throws IOException, InterruptedException {
        if (listening(1883)) {
            return;
        }
        new ProcessBuilder("mosquitto", "-p", "1883").redirectErrorStream(true)
                .redirectOutput(new File("target/mosquitto.log")).start();
        for (int i = 0; i < 50 && !listening(1883); i++) {
            Thread.sleep(100);
        }
    }
}
