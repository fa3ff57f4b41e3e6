/*
 * Runs one blocking HTTP GET on its own thread and always ends by giving the callback either the
 * full UTF-8 body or null. The URL base can be replaced by a system property. The serial number
 * comes from the owner's device, and the time window from the constructor.
 */
package app.device;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the device's history for one period over HTTP and hands the reply body (null on any
 * failure) to the callback.
 * <p>
 * The request is {@code GET <base>?sn=<serial number>&start=<from>&end=<to>}, with from and to in
 * Unix seconds. The reply is read by SensorDevice.CloudHistory:
 * {@code {"count": n, "payload": {"columns": [..., "time", "PWR"], "data": [[...], ...]}}}, one row
 * per sample, "time" in Unix seconds and "PWR" the unit's power state (0 off).
 */
public class PeriodFetchThread extends Thread {
  /**
   * Key of the system property read on every run, so it can be changed between fetches.
   */
  public static final String BASE_URL_PROPERTY = "history.base.url";
  /** The history service; the system property above points it elsewhere (e.g. http://127.0.0.1:8080/history). */
  public static final String DEFAULT_BASE_URL = "https://history.example/api/v1/history";

  public final ScreenController owner;
  /**
   * Inclusive window start and end, put into the query unchanged.
   */
  public final long startSeconds;
  public final long endSeconds;
  public final StringResultCallback callback;

  @Override
  public void run() {
    String response = null;
    HttpURLConnection connection = null;
    try {
      // The serial number is URL-encoded, so spaces or '&' cannot split the query. A null serial
      // makes encode throw, which the catch below turns into a null result. A window of 0..3600
      // gives "&start=0&end=3600".
      String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL)
          + "?sn=" + URLEncoder.encode(owner.device.serialNumber, "UTF-8")
          + "&start=" + startSeconds + "&end=" + endSeconds;
      connection = (HttpURLConnection) new URL(url).openConnection();
      // Connect and read each give up after 10 s, so a silent server ends as an exception and a
      // null result, and the thread does not hang.
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(10_000);
      // Only 200 counts as success. Any other status, such as 204 or 404, is logged and leaves
      // response null.
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        InputStream input = connection.getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Copies in 4 KB chunks until read returns -1 at end of stream.
        while ((read = input.read(buffer)) > 0) {
          output.write(buffer, 0, read);
        }
        input.close();
        response = new String(output.toByteArray(), StandardCharsets.UTF_8);
      } else {
        Log.e("PeriodFetchThread", "History fetch failed: HTTP " + connection.getResponseCode());
      }
    } catch (Exception e) {
      Log.e("PeriodFetchThread", "History fetch failed", e);
    } finally {
      // Disconnects on success, on an HTTP error and on an exception alike.
      if (connection != null) connection.disconnect();
    }
    // Called exactly once per run, on this background thread, after the connection has been
    // released. Null means failure.
    callback.onResult(response);
  }

  public PeriodFetchThread(ScreenController bScreenController, long startSeconds, long endSeconds, StringResultCallback callback) {
    owner = bScreenController;
    this.startSeconds = startSeconds;
    this.endSeconds = endSeconds;
    this.callback = callback;
  }
}
