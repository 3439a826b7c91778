/*
 * Stand-in for the parts of the phone that Robolectric lacks, shared by the start and the tests: it
 * starts the stand-in service process, launches MainActivity, plays the page's side of the
 * "Branono" bridge (the WebView runs no script here) and records every window.nativeEvent script
 * the app evaluates. The system pickers, dialogs and camera are answered by the methods below.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.branono.codex.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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
    private String last;
    private int calls;

    public Driver(Consumer<Event> listener) throws Exception {
        this.listener = listener;
        service();
        AndroidKeyStore.install();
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
        long end = System.currentTimeMillis() + 300_000;
        while (System.currentTimeMillis() < end) {
            for (int i = from; i < events.size(); i++) {
                Event event = events.get(i);
                if ("result".equals(event.name) && id.equals(event.payload.optString("id"))) {
                    settle(300);
                    return event.payload;
                }
            }
            pump();
        }
        throw new IllegalStateException("no result for " + op);
    }

    /** Waits for the next event called name, sent from now on or since the index from. */
    public Event await(String name, int from) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            for (int i = from; i < events.size(); i++) if (name.equals(events.get(i).name)) return events.get(i);
            pump();
        }
        throw new IllegalStateException("no " + name + " event");
    }

    /** Keeps taking events until none came for quiet milliseconds. */
    public void settle(long quiet) throws Exception {
        long end = System.currentTimeMillis() + quiet;
        while (System.currentTimeMillis() < end) if (pump()) end = System.currentTimeMillis() + quiet;
    }

    /** Runs one task of the main looper and records the script it evaluated; false when idle. */
    private boolean pump() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        if (looper.isIdle()) {
            Thread.sleep(5);
            return false;
        }
        looper.runOneTask();
        String script = shadow().getLastEvaluatedJavascript();
        if (script != null && script != last) record(script);
        return true;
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

    /** Presses back; the app hands it to the page. */
    public void back() throws Exception {
        activity.onBackPressed();
        record(shadow().getLastEvaluatedJavascript());
    }

    public void finish() {
        controller.pause().stop().destroy();
    }

    static File file(String path) { return new File(path).getAbsoluteFile(); }
}
