/*
 * Launches the main activity against the test backend and checks that the splash hides once the
 * start pages load. The action bar, menus and content must show the backend's guest pages, and
 * every action-wired WebView must use the compatibility mixed-content mode. It also checks that
 * the session cookie from the start request is sent back on the next request.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BackendStartTest {

    @Test
    public void startShowsStartPageFromBackend() throws Exception {
        Host.startBackend();
        // The backend's request list is shared across tests, so the count taken before launch
        // marks where this start's requests begin.
        int before = BackendServer.requests.size();
        ActMain activity = Host.launch(null).get();
        WebView navbar = activity.findViewById(R.id.actionBar);
        View splash = activity.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The splash is visible at launch and hides only after loading, so waiting on it means the
        // web views hold their pages.
        Host.idleUntil(() -> splash.getVisibility() == View.GONE);

        assertTrue(Host.html(navbar).contains("Hello guest"));
        assertTrue(Host.html(activity.findViewById(R.id.leftMenu)).contains("Menu of guest"));
        assertTrue(Host.html(activity.findViewById(R.id.leftMenu)).contains("App version " + BuildConfig.VERSION_NAME));
        assertTrue(Host.html(activity.findViewById(R.id.secondaryMenu)).contains("Sections for guest:"));
        WebView content = activity.findViewById(R.id.webView);
        // http scripts in https pages stay blocked in every view wired to the app's actions
        for (int id : new int[] {R.id.actionBar, R.id.leftMenu, R.id.secondaryMenu, R.id.moreMenu, R.id.webView}) {
            assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, ((WebView) activity.findViewById(id)).getSettings().getMixedContentMode());
        }
        assertTrue(Host.html(content).contains("Welcome, <span id=\"user\">guest</span>"));

        // the start request gets the session cookie, the next request sends it back
        assertTrue(BackendServer.requests.get(before).startsWith("/apimobile?"));
        assertNull(BackendServer.cookies.get(before));
        // Tapping a go link in the content view makes the app request another page, the second
        // request after the start.
        Host.tap(content, Host.nap("[{\"action\":\"go\",\"param\":{\"uri\":\"/apimobile/page\",\"stack\":\"push\"}}]"));
        Host.idleUntil(() -> BackendServer.requests.size() > before + 1);
        // The newest session the backend issued must be the cookie carried by that second request.
        assertEquals(BackendServer.sessions.get(BackendServer.sessions.size() - 1), BackendServer.cookies.get(before + 1));
    }
}
