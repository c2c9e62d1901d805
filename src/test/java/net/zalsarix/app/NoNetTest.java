/*
 * One Robolectric test of the no-network screen. The app is first pointed at a backend serving an
 * empty directory, so the start page fails, the no-net panel shows and a no-net log is posted to
 * that same server. Then the base URL is switched to the full backend, and the retry button hides
 * the panel and loads the start page.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NoNetTest {

    @Test
    public void startPageErrorShowsNoNetPostsLogAndRetryLoadsStartPage() throws Exception {
        // a backend without the start page: the start page fails, the no-net log still arrives
        HttpServer empty = BackendServer.start(0, Files.createTempDirectory("empty"));
        try {
            // Set before launch, so the first start page load goes to the empty server.
            App.setBaseUrl("http://127.0.0.1:" + empty.getAddress().getPort());
            ActMain activity = Host.launch(null).get();
            View noNet = activity.findViewById(R.id.rlNonet);
            // The log is posted in the background, so both the panel and the log are awaited
            // together.
            Host.idleUntil(() -> noNet.getVisibility() == View.VISIBLE && !BackendServer.nonetLogs.isEmpty());
            // under Robolectric the app is not debuggable, so ENV is "prod" and the log is sent
            Map<String, String> log = BackendServer.nonetLogs.get(BackendServer.nonetLogs.size() - 1);
            assertTrue(log.get("base").contains("ENV: prod"));
            assertTrue(log.get("log").contains("showNoNet"));

            // Switches the app's base URL to the full backend, so the retry below reaches a real
            // start page.
            Host.startBackend();
            activity.findViewById(R.id.bNonetRetry).performClick();
            // The panel hides at once on the click, before the new load has finished.
            assertEquals(View.GONE, noNet.getVisibility());
            WebView content = activity.findViewById(R.id.webView);
            Host.idleUntil(() -> Host.html(content) != null && Host.html(content).contains("Welcome"));
        } finally {
            // Stops the empty server even when an assertion fails; the shared backend in Host
            // stays running.
            empty.stop(0);
        }
    }
}
