// The start: runs the app under Robolectric as Android would (README: mvn -B test -Dtest=Start),
// with two sensor device stand-ins in range, the local HTTP stand-in and the MQTT broker, then
// pages through the first-run guide, prints which activity shows and its visible texts and
// writes target/start.png.
package host;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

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
            // On the first start MainActivity opens the first-run guide: page through it to the list.
            Activity guide = AppHost.follow(shown);
            if (guide instanceof com.cynorix.isd.uno_next.IntroViewPagerActivity) {
                TextView title = guide.findViewById(com.cynorix.isd.uno_next.R.id.next_button_text);
                System.out.println("First-run guide: " + guide.getClass().getName());
                for (int page = 1; page <= 6 && !guide.isFinishing(); page++) {
                    System.out.println("  page " + page + ", button: " + title.getText());
                    guide.findViewById(com.cynorix.isd.uno_next.R.id.next_button).performClick();
                    AppHost.idle(300);
                }
                System.out.println("  guide finished: " + guide.isFinishing());
            }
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
