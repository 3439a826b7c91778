/*
 * Stand-in for the parts of the phone that Robolectric lacks, shared by the start and the tests: it
 * starts the stand-in service process, launches MainActivity, plays the page's side of the
 * "Branono" bridge (the WebView runs no script here) and records every window.nativeEvent script
 * the app evaluates. The system pickers, dialogs and camera are answered by the methods below.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.branono.codex.MainActivity;
import com.branono.codex.ScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public final class Driver {
    public static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";
    private static final String EVENT = "window.nativeEvent(";

    /** One event the app sent to the page; script is the whole text when it is no nativeEvent. */
    public static final class Event {
        public final String name, script;
        public final JSONObject payload;
        Event(String name, JSONObject payload, String script) { this.name = name; this.payload = payload; this.script = script; }
        @Override public String toString() { return name == null ? script : name + " " + payload; }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView web;
    public final List<Event> events = new ArrayList<>();
    private final Consumer<Event> listener;
    private final Object bridge;
    private final Method call;
    private final List<ShadowActivity.IntentForResult> started = new ArrayList<>();
    private ShadowActivity.PermissionsRequest asked;
    private String last;
    private int calls;

    public Driver(Consumer<Event> listener) throws Exception {
        this.listener = listener;
        service();
        AndroidKeyStore.install();
        Documents.register();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        bridge = shadow().getJavascriptInterface("Branono");
        call = bridge.getClass().getMethod("call", String.class, String.class, String.class);
        call.setAccessible(true);
    }

    public ShadowWebView shadow() { return shadowOf(web); }

    /**
     * Starts the stand-in service as its own JVM once per test run (inside Robolectric's sandbox
     * its TLS would fail) and waits until it listens; it ends with this JVM.
     */
    public static synchronized void service() throws Exception {
        if (System.getProperty("standin.service") != null) return;
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "service.StandInService").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (!"ready".equals(line)) throw new IllegalStateException("stand-in service did not start");
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        System.setProperty("standin.service", "running");
    }

    /** Asks the app's WebViewClient for url, as the WebView would when loading it. */
    public WebResourceResponse serve(String url) {
        Uri uri = Uri.parse(url);
        return shadow().getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** Calls Branono.call(id, op, json) and waits for its result (up to 300 s), then for what follows. */
    public JSONObject call(String op, String json) throws Exception {
        String id = "c" + ++calls;
        int from = events.size();
        call.invoke(bridge, id, op, json);
        Event result = await(event -> "result".equals(event.name) && id.equals(event.payload.optString("id")), from, 300_000, "result for " + op);
        settle(300);
        return result.payload;
    }

    /** Waits for the next event called name, sent from now on or since the index from. */
    public Event await(String name, int from) throws Exception {
        return await(event -> name.equals(event.name), from, 60_000, name + " event");
    }

    private Event await(Predicate<Event> match, int from, long timeout, String what) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            for (int i = from; i < events.size(); i++) if (match.test(events.get(i))) return events.get(i);
            pump();
        }
        throw new IllegalStateException("no " + what);
    }

    /** Keeps taking events until none came for quiet milliseconds. */
    public void settle(long quiet) throws Exception {
        long end = System.currentTimeMillis() + quiet;
        while (System.currentTimeMillis() < end) if (pump()) end = System.currentTimeMillis() + quiet;
    }

    /** Runs one task of the main looper and records the script it evaluated; false when idle. */
    private boolean pump() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        look();
        if (looper.isIdle()) {
            Thread.sleep(5);
            return false;
        }
        looper.runOneTask();
        look();
        return true;
    }

    /** Records the last script evaluated, when it is a new one. */
    private void look() throws Exception {
        String script = shadow().getLastEvaluatedJavascript();
        if (script != null && script != last) record(script);
    }

    private void record(String script) throws Exception {
        last = script;
        Event event;
        if (script.startsWith(EVENT)) {
            JSONTokener tokens = new JSONTokener(script.substring(EVENT.length(), script.length() - 1));
            String name = (String) tokens.nextValue();
            tokens.nextClean();
            event = new Event(name, (JSONObject) tokens.nextValue(), script);
        } else {
            event = new Event(null, null, script);
        }
        events.add(event);
        listener.accept(event);
    }

    /** Takes the oldest activity the app started for one of codes and not yet answered. */
    private ShadowActivity.IntentForResult started(int... codes) {
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null;) started.add(next);
        for (ShadowActivity.IntentForResult item : started) {
            for (int code : codes) {
                if (item.requestCode == code) {
                    started.remove(item);
                    return item;
                }
            }
        }
        throw new IllegalStateException("the app opened no such picker or dialog");
    }

    /** Hands the app the result of what it started, as Android would, and waits for its events. */
    private void answer(ShadowActivity.IntentForResult request, int result, Intent data) throws Exception {
        shadowOf(activity).receiveResult(request.intent, result, data);
        settle(1000);
    }

    /** Answers the open-document picker (code 43) with files. */
    public void pick(File... files) throws Exception {
        ShadowActivity.IntentForResult request = started(43);
        Intent data = new Intent();
        ClipData clip = null;
        for (File file : files) {
            Uri uri = Documents.uri(activity, file);
            if (clip == null) clip = ClipData.newRawUri(file.getName(), uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        data.setClipData(clip);
        answer(request, Activity.RESULT_OK, data);
    }

    /** Answers the create-document dialog (code 44 or 45) with a new document written to file. */
    public void save(File file) throws Exception {
        ShadowActivity.IntentForResult request = started(44, 45);
        answer(request, Activity.RESULT_OK, new Intent().setData(Documents.uri(activity, file)));
    }

    /** Cancels the picker or dialog that is open. */
    public void cancel() throws Exception {
        answer(started(43, 44, 45), Activity.RESULT_CANCELED, null);
    }

    /** Answers the camera permission request (code 41), if the app made one. */
    private void permission(boolean granted) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == asked || request.requestCode != 41) return;
        asked = request;
        if (granted) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(41, request.requestedPermissions, new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        look();
    }

    /** Refuses the camera that the app asked for. */
    public void deny() throws Exception {
        permission(false);
    }

    /**
     * Grants the camera if asked, opens the ScanActivity the app started and shows it text as a QR
     * code in camera frames for up to five seconds; its result goes back to MainActivity.
     */
    public void scan(String text) throws Exception {
        permission(true);
        ShadowActivity.IntentForResult request = started(42);
        ActivityController<ScanActivity> scanner = Robolectric.buildActivity(ScanActivity.class, request.intent).setup();
        ScanActivity scan = scanner.get();
        scan.onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        java.lang.reflect.Field field = ScanActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code turns by a quarter every half second, as in a hand-held camera: a few codes
        // decode in one orientation only.
        byte[][] frames = {frame(text, size.width, size.height, false), frame(text, size.width, size.height, true)};
        long start = System.currentTimeMillis(), end = start + 5000;
        while (!scan.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(camera).invokePreviewCallback(frames[(int) ((System.currentTimeMillis() - start) / 500 % 2)]);
            Thread.sleep(100);
            while (pump()) { }
        }
        if (!scan.isFinishing()) scan.finish();
        int result = shadowOf(scan).getResultCode();
        Intent data = shadowOf(scan).getResultIntent();
        scanner.pause().stop().destroy();
        answer(request, result, data);
    }

    /** An NV21 camera frame whose Y plane shows text as a QR code on white, upright or turned. */
    static byte[] frame(String text, int width, int height, boolean turned) throws Exception {
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        int left = (width - side) / 2, top = (height - side) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && x < left + side && y >= top && y < top + side
                        && (turned ? code.get(y - top, side - 1 - (x - left)) : code.get(x - left, y - top));
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    /** A fresh pairing code from the stand-in PC for the account email. */
    public static String pairingCode(String email) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("https://api.service.example/pc/pair?email=" + email).openConnection();
        try (InputStream input = http.getInputStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            http.disconnect();
        }
    }

    /** Presses back; the app hands it to the page. */
    public void back() throws Exception {
        activity.onBackPressed();
        record(shadow().getLastEvaluatedJavascript());
    }

    public void finish() {
        controller.pause().stop().destroy();
    }
}
