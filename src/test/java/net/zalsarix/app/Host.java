package net.zalsarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import backend.BackendServer;

/**
 * The app's host under Robolectric: starts the backend replacement, starts ActMain as the launcher
 * does, and does the WebView engine's part (after a load, onPageFinished and progress 100; a tap is
 * shouldOverrideUrlLoading).
 */
public class Host {

    public static HttpServer backend;
    private static final Map<WebView, Object> finished = new HashMap<>();

    /** Starts the backend replacement on a free loopback port and points the app at it. */
    public static String startBackend() throws java.io.IOException {
        if (backend == null) {
            backend = BackendServer.start(0, Path.of("stubs/backend/site"));
        }
        String url = "http://127.0.0.1:" + backend.getAddress().getPort();
        App.setBaseUrl(url);
        return url;
    }

    public static ActivityController<ActMain> launch(Intent intent) {
        finished.clear();
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        return Robolectric.buildActivity(ActMain.class, intent).setup();
    }

    /** launch, then runs until the start page's content has loaded. */
    public static ActivityController<ActMain> launchLoaded(Intent intent) {
        ActivityController<ActMain> controller = launch(intent);
        WebView content = controller.get().findViewById(R.id.webView);
        idleUntil(() -> html(content) != null);
        return controller;
    }

    /** Runs the main looper until the condition holds (background tasks are real threads). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (App.getLastResumedActivity() != null) finishLoads(App.getLastResumedActivity().getWindow().getDecorView());
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not reached");
    }

    /** For each WebView under root with a new load: onPageFinished, then progress 100. */
    public static void finishLoads(View root) {
        for (WebView view : webViews(root, new ArrayList<>())) {
            ShadowWebView shadow = shadowOf(view);
            Object load = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL() : shadow.getLastLoadedUrl();
            if (load != null && load != finished.get(view) && view.getWebViewClient() != null
                    && !String.valueOf(load).startsWith("javascript:")) {
                finished.put(view, load);
                // a data load finishes at its base URL (the last loaded URL may be a javascript: call)
                view.getWebViewClient().onPageFinished(view, load instanceof ShadowWebView.LoadDataWithBaseURL ? ((ShadowWebView.LoadDataWithBaseURL) load).baseUrl : shadow.getLastLoadedUrl());
                if (view.getWebChromeClient() != null) view.getWebChromeClient().onProgressChanged(view, 100);
            }
        }
    }

    private static List<WebView> webViews(View view, List<WebView> found) {
        if (view instanceof WebView) found.add((WebView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) webViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** A tap on a link of the page in view. */
    public static boolean tap(WebView view, String url) {
        boolean handled = view.getWebViewClient().shouldOverrideUrlLoading(view, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** The nap://neg/ link of a JSON list of {action, param}, as pages write it. */
    public static String nap(String json) {
        return "nap://neg/" + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** A tap on a dialog button; the dialog runs its listener from the main looper. */
    public static void click(androidx.appcompat.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a dialog's message. */
    public static String message(android.app.Dialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The HTML last loaded into a view. */
    public static String html(WebView view) {
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(view).getLastLoadDataWithBaseURL();
        return load == null ? null : load.data;
    }
}
