// The start: runs the app under Robolectric as Android would (README: mvn -B test -Dtest=Start),
// with two sensor device stand-ins in range, the local HTTP stand-in and the MQTT broker, then
// prints which activity shows and its visible texts and writes target/start.png.
package host;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        if (System.getenv("START_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        SensorStandIn first = new SensorStandIn("C0:FF:EE:00:00:01", "UNON00000001");
        SensorStandIn second = new SensorStandIn("C0:FF:EE:00:00:02", "UNOL00000002");
        HttpStandIn http = new HttpStandIn(first, second);
        http.start();
        AppHost.ensureBroker();
        DeviceMqtt mqtt = new DeviceMqtt(first);
        mqtt.start();
        Devices.install(first, second);
        try {
            Activity shown = AppHost.launch();
            AppHost.idle(8000);
            View root = shown.getWindow().getDecorView();
            System.out.println("Showing: " + shown.getClass().getName());
            for (String text : AppHost.visibleTexts(root)) {
                System.out.println("  " + text);
            }
            File png = new File("target/start.png");
            AppHost.png(root, png);
            System.out.println("Screen: " + png.getPath());
        } finally {
            mqtt.stop();
            http.stop();
            Devices.reset();
        }
    }
}
