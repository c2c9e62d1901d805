/*
 * Robolectric tests of ActMain's page stack, driven the way pages drive it: a nap link is tapped
 * in a WebView, the test pauses past the double-tap guard, then waits until the visible page's
 * HTML holds an expected text. They cover the stack modes (push with its depth cap, level,
 * replace, clear, substack), back with a page's replacement script, the controllers that start
 * other activities, load/post/refresh and swipe, needRefresh, deep links and outside intents.
 * start() sets the controller, activity and base fields used by every helper. Backend requests
 * recorded by BackendServer show which page the app fetched.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import backend.BackendServer;

/** Job 3: the go action with its stack modes and controllers, back, load, post, refresh, gonext and outside intents. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Set by start() in each test; JUnit makes a fresh instance per test, so nothing carries over.
     */
    private ActivityController<ActMain> controller;
    private ActMain activity;
    private String base;

    @Test
    public void pushStopsAtFiveLevelsAndBackRunsBackReplaceJsThenPops() throws Exception {
        start(null, "Welcome");
        Fragment third = null;
        // Depth counts the start page: pushes 1 to 4 give 2 to 5 fragments, and push 5 gives
        // min(6, 5) = 5, so the stack stops growing at five levels.
        for (int i = 1; i <= 5; i++) {
            go("{\"uri\":\"/apimobile/page\",\"title\":\"P" + i + "\",\"stack\":\"push\"}", "A page");
            assertEquals(Math.min(i + 1, 5), fragments().size());
            // The content shown after the third push sits at index 3; after the one pop below it
            // must be on screen again.
            if (i == 3) third = visible();
        }
        // godone's backReplaceJs runs once in place of back
        back();
        // The first back press does not pop: it loads the page's replacement script as a
        // javascript: URL and the depth stays at 5.
        assertTrue(shadowOf(page()).getLastLoadedUrl().startsWith("javascript:show(\"The first back press"));
        assertEquals(5, fragments().size());
        back();
        assertEquals(4, fragments().size());
        assertSame(third, visible());
    }

    @Test
    public void backAtBottomLevelFinishes() throws Exception {
        start(null, "Welcome");
        // With only the start page left, back has no level to pop and finishes the activity.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void levelReplaceAndClearSetTheDepth() throws Exception {
        start(null, "Welcome");
        Fragment root = visible();
        go("{\"uri\":\"/apimobile/actions\",\"title\":\"A\",\"stack\":\"push\"}", "<h1>Page actions</h1>");
        Fragment second = visible();
        go("{\"uri\":\"/apimobile/form\",\"title\":\"F\",\"stack\":\"push\"}", "<h1>Form");
        go("{\"uri\":\"/apimobile/actions\",\"title\":\"B\",\"stack\":\"push\"}", "<h1>Page actions</h1>");
        // From four levels (root, A, F, B), level 2 keeps the first two and puts the new page on
        // top, giving three.
        go("{\"uri\":\"/apimobile/page\",\"title\":\"L\",\"stack\":\"level\",\"level\":\"2\"}", "A page");
        assertEquals(List.of(root, second, visible()), fragments());
        // Replace swaps only the top content, so the depth stays at three with the same lower
        // levels.
        go("{\"uri\":\"/apimobile/form\",\"title\":\"R\",\"stack\":\"replace\"}", "<h1>Form");
        assertEquals(List.of(root, second, visible()), fragments());
        // Clear drops every level and shows the target as a new single fragment, not the old root
        // instance.
        go("{\"uri\":\"/apimobile\",\"title\":\"S\",\"stack\":\"clear\"}", "Welcome");
        assertEquals(List.of(visible()), fragments());
        assertNotSame(root, visible());
    }

    @Test
    public void substackShowsOneContentOfTheLevelAndBackPopsTheLevel() throws Exception {
        start(null, "Welcome");
        go("{\"uri\":\"/apimobile/form\",\"title\":\"F\",\"stack\":\"push\"}", "<h1>Form");
        Fragment main = visible();
        // A named substack adds a second content to the current level instead of a new level;
        // visible() still finds only one content on screen.
        go("{\"uri\":\"/apimobile/actions\",\"title\":\"Tools\",\"substack\":\"tools\"}", "<h1>Page actions</h1>");
        Fragment tools = visible();
        // "default" with no uri returns to the level's main content as the same instance, without
        // reloading it.
        go("{\"substack\":\"default\"}", "<h1>Form");
        assertSame(main, visible());
        go("{\"substack\":\"tools\"}", "<h1>Page actions</h1>");
        assertSame(tools, visible());
        // Root plus the level's two substack contents make three fragments.
        assertEquals(3, fragments().size());
        // Back pops the whole level, both substack contents at once, leaving the start page.
        back();
        assertEquals(1, fragments().size());
        assertTrue(Host.html(page()).contains("Welcome"));
    }

    @Test
    public void controllersOpenTheirScreensAndWebTakesItsNapFromThePage() throws Exception {
        start(null, "Welcome");
        // Controllers start activities instead of pages, so there is no page text to wait for; the
        // fragment count of 1 below shows no level was added.
        go("{\"controller\":\"gallery\",\"uri\":\"/apimobile/gallery\",\"title\":\"Gallery\",\"stack\":\"push\"}", null);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActGallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals("/apimobile/gallery", gallery.getStringExtra("uri"));
        go("{\"controller\":\"youtube\",\"id\":\"M7lc1UVf-VE\",\"stack\":\"push\"}", null);
        assertEquals("M7lc1UVf-VE", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
        go("{\"controller\":\"video\",\"video\":\"" + base + "/media/clip.mp4\",\"title\":\"Clip\",\"stack\":\"push\"}", null);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActVideo.class.getName(), video.getComponent().getClassName());
        assertEquals(base + "/media/clip.mp4", video.getStringExtra("video"));
        assertEquals(1, fragments().size());

        go("{\"controller\":\"web\",\"uri\":\"/html/web.html\",\"title\":\"Web\",\"stack\":\"push\"}", null);
        // The web controller opens a FrgWeb; the wait ends once it has loaded a javascript: call
        // that mentions the x-nap-neg field.
        idleUntil(() -> visible() instanceof FrgWeb && shadowOf(page()).getLastLoadedUrl().contains("x-nap-neg"));
        // http scripts in an https page stay blocked in the view that has the JSInterface
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, page().getSettings().getMixedContentMode());
        // the engine's part: the page script hands the x-nap-neg field to the interface
        Matcher field = Pattern.compile("id=\"x-nap-neg\" value='([^']*)'").matcher(fetch(base + "/html/web.html"));
        assertTrue(field.find());
        ((FrgWeb.JSInterface) shadowOf(page()).getJavascriptInterface("JSInterface")).outHTML(field.group(1));
        idleUntil(() -> "Nap from the web page".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loadPostRefreshAndSwipeReloadTheContentInPlace() throws Exception {
        start(null, "Welcome");
        Fragment content = visible();
        // Load puts new content into the same fragment instead of adding a level.
        nap("[{\"action\":\"load\",\"param\":{\"uri\":\"/apimobile/actions\",\"title\":\"Actions\"}}]", "<h1>Page actions</h1>");
        FrgContentBase shown = (FrgContentBase) content;
        // Counted after the load, so each later reload of the actions page adds exactly one.
        long before = reloads();
        // Refresh keeps the same text, so the wait is on the FULL status and one more request
        // rather than on page content.
        nap("[{\"action\":\"refresh\"}]", null);
        idleUntil(() -> shown.currentStatus == FrgContentBase.Status.FULL && reloads() == before + 1);
        SwipeRefreshLayout swipe = content.getView().findViewById(R.id.swiperefresh);
        // Robolectric performs no swipe gesture, so the spinner is switched on and the layout's
        // listener is called directly.
        swipe.setRefreshing(true);
        onRefreshListener(swipe).onRefresh();
        idleUntil(() -> !swipe.isRefreshing() && reloads() == before + 2);
        // Post sends data as form fields; the backend keeps the last ones in lastFields and
        // answers with a page echoing them.
        nap("[{\"action\":\"post\",\"param\":{\"uri\":\"/apimobile/form\",\"data\":{\"title\":\"Hello\"}}}]", "title = Hello");
        assertEquals("Hello", BackendServer.lastFields.get("title"));
        assertEquals(List.of(content), fragments());
    }

    @Test
    public void needRefreshReloadsTheLevelBelowWhenItShowsAgain() throws Exception {
        start(null, "Welcome");
        // Kept to show later that the start level is reloaded in the same WebView and not rebuilt.
        WebView startPage = page();
        go("{\"uri\":\"/apimobile/actions\",\"title\":\"A\",\"stack\":\"push\"}", "<h1>Page actions</h1>");
        // needRefresh marks the level below; its WebView goes GONE at once and stays so until it
        // is shown again.
        nap("[{\"action\":\"needRefresh\"}]", null);
        assertEquals(View.GONE, startPage.getVisibility());
        int before = BackendServer.requests.size();
        back();
        idleUntil(() -> startPage.getVisibility() == View.VISIBLE);
        // The first request after back is the start page's reload, whose path "/apimobile" is
        // followed directly by its query.
        assertTrue(BackendServer.requests.get(before).startsWith("/apimobile?"));
        assertSame(startPage, page());
    }

    @Test
    public void deepLinkOpensAnAppUriAndRunsItsGonextButIgnoresForeignHosts() throws Exception {
        // A custom-scheme link whose uri names an app path opens that page as a second level on
        // top of the start page.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("prisma-de://auth?uri=/apimobile/welcome")), "A page");
        assertEquals(2, fragments().size());
        assertTrue(BackendServer.requests.stream().anyMatch(r -> r.startsWith("/apimobile/welcome?")));

        int before = BackendServer.requests.size();
        // A uri naming another host is not fetched; the app returns to the start page alone, and
        // the next request is the start page's.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("prisma-de://auth?uri=http://evil.example.com/apimobile/page")));
        idleUntil(() -> fragments().size() == 1 && Host.html(page()) != null && Host.html(page()).contains("Welcome"));
        assertTrue(BackendServer.requests.get(before).startsWith("/apimobile?"));
    }

    @Test
    public void outsideLinksAndNotificationTapRestartAtTheStartPageWithGonext() throws Exception {
        start(null, "Welcome");
        String article = "https://www.example.com/article";
        // An out link with a u parameter opens the decoded target in another activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/apimobile/out?u=" + URLEncoder.encode(article, "UTF-8") + "&os=android")));
        assertEquals(article, shadowOf(activity).getNextStartedActivity().getDataString());

        go("{\"uri\":\"/apimobile/page\",\"title\":\"P\",\"stack\":\"push\"}", "A page");
        int before = BackendServer.requests.size();
        // A link to one of the backend's own pages restarts at the start page and passes the link
        // on as gonext.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/apimobile/page")));
        idleUntil(() -> fragments().size() == 1 && Host.html(page()) != null && Host.html(page()).contains("Welcome"));
        // The query starts "gonext=intent-view," followed by the URL-encoded link; more parameters
        // follow the "&".
        assertTrue(BackendServer.requests.get(before).startsWith("/apimobile?gonext=intent-view," + URLEncoder.encode(base + "/apimobile/page", "UTF-8") + "&"));

        int tap = BackendServer.requests.size();
        // A notification tap carries its gonext as an extra; it reaches the start page request as
        // "gonext=news-42".
        controller.newIntent(new Intent(activity, ActMain.class).putExtra("source", "cloudMsg").putExtra("type", "info").putExtra("gonext", "news-42"));
        // The start page text does not change, so the wait is on a new backend request.
        idleUntil(() -> BackendServer.requests.size() > tap);
        assertTrue(BackendServer.requests.get(tap).startsWith("/apimobile?gonext=news-42&"));
    }

    private void idleUntil(BooleanSupplier condition) {
        Host.idleUntil(condition);
    }

    /**
     * A null intent makes Host.launch use a launcher intent; text is awaited on the first page
     * shown.
     */
    private void start(Intent intent, String text) throws Exception {
        base = Host.startBackend();
        controller = Host.launch(intent);
        activity = controller.get();
        waitFor(text);
    }

    /** Requests for the actions page the backend has had (push calls may come in between). */
    private static long reloads() {
        // Matching "/apimobile/actions?" counts only that page's loads; other requests, such as
        // push calls, can come between them, so the last request alone would not tell.
        return BackendServer.requests.stream().filter(r -> r.startsWith("/apimobile/actions?")).count();
    }

    private List<Fragment> fragments() {
        return activity.getSupportFragmentManager().getFragments();
    }

    /** The one content fragment on screen, or null. */
    private Fragment visible() {
        List<Fragment> shown = fragments().stream().filter(Fragment::isVisible).collect(Collectors.toList());
        // The stack must show one content at a time; two visible fragments fail the test here.
        assertTrue("more than one content shown: " + shown, shown.size() < 2);
        return shown.isEmpty() ? null : shown.get(0);
    }

    private WebView page() {
        // Throws if no content fragment is visible, so callers wait for one first.
        return visible().getView().findViewById(R.id.webView);
    }

    /** Taps a nap link on the page in view, then waits until the page shown holds text. */
    private void nap(String json, String text) throws InterruptedException {
        Host.tap(page(), Host.nap(json));
        pause();
        waitFor(text);
    }

    private void go(String param, String text) throws InterruptedException {
        // Wraps the go parameters in a one-action list, e.g. {"uri":"/apimobile/page",...} becomes
        // [{"action":"go","param":{...}}].
        nap("[{\"action\":\"go\",\"param\":" + param + "}]", text);
    }

    private void back() {
        // Back is tapped in the navbar view, not in the content, as the navbar page sends it.
        Host.tap(activity.findViewById(R.id.actionBar), Host.nap("[{\"action\":\"back\"}]"));
        pause();
    }

    /** A user's pause between taps: the web client ignores the same link again within 400 ms. */
    private static void pause() {
        // idleFor moves the looper clock forward by 400 ms, so a repeat of the same link is taken
        // as a new tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private void waitFor(String text) throws InterruptedException {
        // Null text means the caller waits on its own condition.
        if (text == null) return;
        idleUntil(() -> visible() != null && Host.html(page()) != null && Host.html(page()).contains(text));
    }

    private static String fetch(String url) throws Exception {
        // Reads the page straight from the backend, outside the app and its WebView.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static SwipeRefreshLayout.OnRefreshListener onRefreshListener(SwipeRefreshLayout swipe) throws Exception {
        // SwipeRefreshLayout offers no getter for its listener, so the private mListener field is
        // read by reflection; this depends on that field name in the library.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
    }
}
