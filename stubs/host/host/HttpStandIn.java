// Stand-in for the outside web servers the UNO app talks to (firmware list and files, remote log,
// cloud history), serving on 127.0.0.1 data that it makes itself from the project's list file
// and from the sensor device stand-ins' state.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * {@code new HttpStandIn(devices).start()} serves, on an ephemeral port:
 * {@value #LIST_PATH} (stubs/host-data/pro.json with http://HOST replaced by {@link #baseUrl()}),
 * the firmware files that list names under /fw/, the mesh network JSONs of {@link #networks} under
 * /mesh/, /report/log.php (queries kept in {@link #logQueries}) and
 * {@value #HISTORY_PATH}?sn=&start=&end=[&interval=] (cloud history).
 * It sets the properties firmware.list.url, remote.log.url and history.base.url.
 */
public class HttpStandIn {
    public static final String LIST_PATH = "/public_files/ota/app/pro.json";
    public static final String HISTORY_PATH = "/history";
    public static final String[] HISTORY_COLUMNS = {"time", "CO2", "PM2p5", "PM10", "HUMI", "TEMP", "CO", "HCHO", "TVOC", "O3", "LUX", "PM1", "PWR"};
    static final String[] HISTORY_METRICS = {null, "co2", "pm2p5", "pm10", "humi", "temp", "co", "hcho", "tvoc", "o3", "lux", "pm1", "erv_pwr"};

    public final List<SensorStandIn> devices = new ArrayList<>();
    public File dataDir = new File(System.getProperty("host.data.dir", "stubs/host-data"));
    public LongSupplier clockSeconds = () -> System.currentTimeMillis() / 1000;
    /** The newest this many history rows come without their time (null in the "time" column). */
    public int untimedRows = 0;
    /** The query of each /report/log.php request, decoded, in order. */
    public final List<Map<String, String>> logQueries = Collections.synchronizedList(new ArrayList<>());
    /** Every request line served ("GET /path?query"). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The firmware files served under /fw/, by file name. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** The mesh network JSONs served under /mesh/, by name (network exports that a test puts there). */
    public final Map<String, String> networks = new java.util.concurrent.ConcurrentHashMap<>();
    String list;
    HttpServer server;

    public HttpStandIn(SensorStandIn... devices) {
        this.devices.addAll(Arrays.asList(devices));
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = baseUrl();
        File listFile = new File(dataDir, "pro.json");
        list = new String(Files.readAllBytes(listFile.toPath()), StandardCharsets.UTF_8).replace("http://HOST", base);
        makeFiles(list);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "HttpStandIn");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.setProperty("firmware.list.url", base + LIST_PATH);
        System.setProperty("remote.log.url", base + "/report/log.php");
        System.setProperty("history.base.url", base + HISTORY_PATH);
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The msg parameter of each remote-log request. */
    public List<String> logMessages() {
        List<String> out = new ArrayList<>();
        synchronized (logQueries) {
            for (Map<String, String> q : logQueries) out.add(q.get("msg"));
        }
        return out;
    }

    // ------------------------------------------------------------ firmware files

    /** Makes each file the list names: a .bin carrying "v<max version>", or a .zip with manifest.json and images. */
    void makeFiles(String listJson) throws IOException {
        try {
            JSONArray entries = new JSONObject(listJson).getJSONArray("list");
            for (int i = 0; i < entries.length(); i++) {
                JSONArray e = entries.getJSONArray(i);
                if (e.length() < 4) continue;
                String url = e.getString(3);
                String name = url.substring(url.lastIndexOf('/') + 1);
                String header = "UNO firmware " + e.getString(0) + " " + e.getString(2) + " v" + e.getString(1) + "\n";
                files.put(name, name.endsWith(".zip") ? zip(header, "lite".equalsIgnoreCase(e.getString(0)) ? 2 : 1) : image(header, 1000));
            }
        } catch (org.json.JSONException ex) {
            throw new IOException("bad firmware list " + dataDir + "/pro.json: " + ex.getMessage(), ex);
        }
    }

    /** The header, a zero, then a deterministic byte pattern up to size bytes. */
    static byte[] image(String header, int size) {
        byte[] h = header.getBytes(StandardCharsets.US_ASCII);
        byte[] b = new byte[Math.max(size, h.length + 1)];
        System.arraycopy(h, 0, b, 0, h.length);
        for (int i = h.length + 1; i < b.length; i++) b[i] = (byte) (i * 31 + 7);
        return b;
    }

    /** manifest.json lists the images as {"files":[{"file","image_index"}]} and, for Nordic DFU, application bin/dat. */
    static byte[] zip(String header, int images) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder m = new StringBuilder("{\"files\":[");
        for (int i = 0; i < images; i++) {
            m.append(i > 0 ? "," : "").append("{\"file\":\"image").append(i).append(".bin\",\"image_index\":").append(i).append('}');
        }
        m.append("],\"manifest\":{\"application\":{\"bin_file\":\"image0.bin\",\"dat_file\":\"image0.dat\"}}}");
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(m.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            for (int i = 0; i < images; i++) {
                zip.putNextEntry(new ZipEntry("image" + i + ".bin"));
                zip.write(image(header, 2000 + 500 * i));
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry("image0.dat"));
            zip.write(image("init " + header, 64));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------ serving

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8");
                q.put(k, v);
            } catch (Exception e) {
                q.put(part, "");
            }
        }
        return q;
    }

    void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestMethod() + " " + path + (raw != null ? "?" + raw : ""));
            if (path.equals(LIST_PATH) || path.endsWith("/pro.json")) {
                send(ex, 200, "application/json", list.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/fw/") && files.containsKey(path.substring(4))) {
                send(ex, 200, "application/octet-stream", files.get(path.substring(4)));
            } else if (path.startsWith("/mesh/") && networks.containsKey(path.substring(6))) {
                send(ex, 200, "application/json", networks.get(path.substring(6)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/report/log.php")) {
                logQueries.add(query(raw));
                send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(HISTORY_PATH)) {
                String body = history(query(raw));
                if (body == null) send(ex, 404, "text/plain", "no such device".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * {"count":N,"payload":{"columns":[HISTORY_COLUMNS],"data":[[time s, values..., PWR]]}}, rows
     * every interval seconds (default 360) from start to end (default: the last 14 days), values
     * from the device's series for that age; the device is found by sn (default the first).
     */
    String history(Map<String, String> q) {
        SensorStandIn d = null;
        String sn = q.get("sn") != null ? q.get("sn") : q.get("serial");
        synchronized (devices) {
            for (SensorStandIn s : devices) if (sn == null || s.serial.equals(sn)) { d = s; break; }
        }
        if (d == null) return null;
        long now = clockSeconds.getAsLong();
        long interval = Math.max(60, longOr(q.get("interval"), 360));
        long end = Math.min(now, longOr(q.get("end"), now));
        long start = longOr(q.get("start"), end - 14 * 86400);
        start = start / interval * interval;
        StringBuilder rows = new StringBuilder();
        int count = 0;
        for (long t = start; t <= end && count < 20000; t += interval, count++) {
            rows.append(count > 0 ? "," : "").append('[').append(t + untimedRows * interval > end ? "null" : String.valueOf(t));
            for (int c = 1; c < HISTORY_METRICS.length; c++) {
                Double v = d.seriesValue(HISTORY_METRICS[c], now - t);
                rows.append(',').append(DeviceMqtt.num(v));
            }
            rows.append(']');
        }
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < HISTORY_COLUMNS.length; i++) cols.append(i > 0 ? "," : "").append('"').append(HISTORY_COLUMNS[i]).append('"');
        return "{\"count\":" + count + ",\"payload\":{\"columns\":[" + cols + "],\"data\":[" + rows + "]}}";
    }

    static long longOr(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
