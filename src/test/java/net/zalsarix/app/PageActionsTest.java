/*
 * Robolectric tests of the menus and page actions, each started by tapping a nap link in a WebView
 * of ActMain. start() launches the app against the local backend and returns the start page's
 * view; actionsPage() pushes the actions page on top. An action's effect shows up as the
 * javascript: URL last loaded into the target WebView, a toast or dialog, or an intent started for
 * another app. later() advances the looper past the double-tap guard and menu slides, so a link
 * can be tapped again.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.util.slidingmenu.SlidingMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 and 5: menus and page actions, each started by a tap on a page link. */
@RunWith(RobolectricTestRunner.class)
public class PageActionsTest {

    /** Starts the app against the backend; returns the start page's content view once shown. */
    static WebView start() throws Exception {
        // Points the app at the local backend before launch, so the start page loads from it.
        Host.startBackend();
        ActMain activity = Host.launch(null).get();
        WebView content = activity.findViewById(R.id.webView);
        // Waits for both the start page's HTML and the splash being gone, so taps reach a ready
        // screen.
        Host.idleUntil(() -> Host.html(content) != null && activity.findViewById(R.id.splash).getVisibility() == View.GONE);
        // the notification permission request started on launch
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        return content;
    }

    /** From the start page, opens the backend's page actions page; returns its content view. */
    static WebView actionsPage(WebView start) {
        // The WebView's context is the activity, which gives access to its fragment manager.
        ActMain activity = (ActMain) start.getContext();
        Host.tap(start, Host.nap("[{\"action\":\"go\",\"param\":{\"uri\":\"/apimobile/actions\",\"title\":\"Actions\",\"stack\":\"push\"}}]"));
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // After the push, the new level is the last fragment in the list; its view may not exist
        // yet, hence the null check in the wait.
        Fragment top = fragments.get(fragments.size() - 1);
        Host.idleUntil(() -> top.getView() != null && Host.html(top.getView().findViewById(R.id.webView)) != null);
        return top.getView().findViewById(R.id.webView);
    }

    static String js(ActMain activity, int viewId) {
        // The app talks to its pages by loading javascript: URLs, so the last loaded URL shows the
        // last call made into that view.
        return shadowOf((WebView) activity.findViewById(viewId)).getLastLoadedUrl();
    }

    /** Lets the time pass that the double-tap guard and the menu slides wait for. */
    static void later() {
        // 500 ms is past the 400 ms in which the same link is ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void menusToggleFromTheNavbarWithItsEventsAndTheCurtainCloses() throws Exception {
        ActMain activity = (ActMain) start().getContext();
        WebView navbar = activity.findViewById(R.id.actionBar);
        ViewParent drawer = activity.findViewById(R.id.leftMenu).getParent();
        while (!(drawer instanceof SlidingMenu)) drawer = drawer.getParent();
        String menu = Host.nap("[{\"action\":\"menu\"}]");

        // The same menu link toggles: the first tap opens the drawer and reports it to the navbar
        // page.
        Host.tap(navbar, menu);
        assertTrue(((SlidingMenu) drawer).isMenuShowing());
        assertEquals("javascript:navbar.onAfterMenuShow()", js(activity, R.id.actionBar));
        // Without this wait the second tap of the same link would be dropped as a repeat.
        later();
        Host.tap(navbar, menu);
        assertFalse(((SlidingMenu) drawer).isMenuShowing());
        assertEquals("javascript:navbar.onAfterMenuHide()", js(activity, R.id.actionBar));

        Host.tap(navbar, Host.nap("[{\"action\":\"more\"}]"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.aroundMoreMenu).getVisibility());
        assertEquals("javascript:navbar.onAfterMoreShow()", js(activity, R.id.actionBar));
        // A tap on the curtain closes the more menu, hides the curtain itself and reports the hide
        // to the navbar.
        activity.findViewById(R.id.menuCurtain).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.aroundMoreMenu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.menuCurtain).getVisibility());
        assertEquals("javascript:navbar.onAfterMoreHide()", js(activity, R.id.actionBar));

        String secondary = Host.nap("[{\"action\":\"menuSecondary\"}]");
        Host.tap(navbar, secondary);
        // The secondary menu's visibility changes only after its slide, so it is checked after
        // later().
        later();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.secondaryMenuContainer).getVisibility());
        assertEquals("javascript:navbar.onAfterMenuSecondaryShow()", js(activity, R.id.actionBar));
        Host.tap(navbar, secondary);
        later();
        assertEquals(View.GONE, activity.findViewById(R.id.secondaryMenuContainer).getVisibility());
        assertEquals("javascript:navbar.onAfterMenuSecondaryHide()", js(activity, R.id.actionBar));
    }

    @Test
    public void runjsReachesEachTarget() throws Exception {
        WebView content = actionsPage(start());
        ActMain activity = (ActMain) content.getContext();
        String[] targets = {"content", "navbar", "menu", "menuSecondary", "more"};
        WebView[] views = {content, activity.findViewById(R.id.actionBar), activity.findViewById(R.id.leftMenu),
                activity.findViewById(R.id.secondaryMenu), activity.findViewById(R.id.moreMenu)};
        // Targets and views match by index, e.g. target "menu" must reach the left menu view. Each
        // tap uses a different link, so no pause is needed between them.
        for (int i = 0; i < targets.length; i++) {
            Host.tap(content, Host.nap("[{\"action\":\"runjs\",\"param\":{\"target\":\"" + targets[i] + "\",\"function\":\"show\",\"param\":[\"to " + targets[i] + "\"]}}]"));
            // The function name and its one argument become a call, e.g. show with ["to menu"]
            // gives javascript:show("to menu");.
            assertEquals("javascript:show(\"to " + targets[i] + "\");", shadowOf(views[i]).getLastLoadedUrl());
        }
    }

    @Test
    public void toastAlertLoadingAndDebugShowOnScreen() throws Exception {
        WebView content = start();
        ActMain activity = (ActMain) content.getContext();

        Host.tap(content, Host.nap("[{\"action\":\"toast\",\"param\":{\"text\":\"Hello from a toast\"}}]"));
        assertEquals("Hello from a toast", ShadowToast.getTextOfLatestToast());

        Host.tap(content, Host.nap("[{\"action\":\"alert\",\"param\":{\"title\":\"Note\",\"text\":\"An alert from the page\",\"button\":\"OK\"}}]"));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("An alert from the page", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.dismiss();

        Host.tap(content, Host.nap("[{\"action\":\"loading\",\"param\":{\"loading\":\"1\"}}]"));
        // Loading "1" and "0" turn into navbar.loading(true) and navbar.loading(false).
        assertEquals("javascript:navbar.loading(true)", js(activity, R.id.actionBar));
        Host.tap(content, Host.nap("[{\"action\":\"loading\",\"param\":{\"loading\":\"0\"}}]"));
        assertEquals("javascript:navbar.loading(false)", js(activity, R.id.actionBar));
        // a page's own nap list runs without a view: loading and storageget leave the navbar as it is
        ((FrgContentBase) activity.getSupportFragmentManager().getFragments().get(0)).nap.processNap(List.of(
                Map.of("action", "loading", "param", Map.of("loading", "1")),
                Map.of("action", "storageget", "param", Map.of("key", List.of("user")))));
        // The navbar still shows the call from the loading "0" tap, so neither action in the list
        // reached it.
        assertEquals("javascript:navbar.loading(false)", js(activity, R.id.actionBar));

        Host.tap(content, Host.nap("[{\"action\":\"debug\"}]"));
        // Debug opens a dialog of its own, different from the dismissed alert.
        assertNotSame(alert, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pageAlertAndConfirmAnswerTheirScript() throws Exception {
        WebView content = start();
        List<JsResult> confirmed = new ArrayList<>();
        // Each JsResult reports to the receiver once it completes, so the list records which
        // results were completed and in what order.
        JsResult alert = new JsResult(confirmed::add), confirm = new JsResult(confirmed::add);
        content.getWebChromeClient().onJsAlert(content, null, "Saved", alert);
        content.getWebChromeClient().onJsConfirm(content, null, "Delete?", confirm);
        // back or a tap outside cancels the confirm
        ShadowDialog.getLatestDialog().cancel();
        // Lets the main looper run the cancel listener before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(alert), confirmed);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void shareMailPhoneAndBrowserLinksStartTheirApps() throws Exception {
        WebView content = start();
        ActMain activity = (ActMain) content.getContext();

        // httpbrowser hands the uri to a VIEW intent for another app.
        Host.tap(content, Host.nap("[{\"action\":\"httpbrowser\",\"param\":{\"uri\":\"https://www.example.com/\"}}]"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/", browser.getDataString());
        // Plain mailto and tel links tapped in a page start an activity with the same data.
        Host.tap(content, "mailto:news@example.com");
        assertEquals("mailto:news@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        Host.tap(content, "tel:+4930123456");
        assertEquals("tel:+4930123456", shadowOf(activity).getNextStartedActivity().getDataString());

        // share opens the chooser once an app takes text
        ComponentName sharer = new ComponentName("org.example.sharer", "org.example.sharer.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(sharer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(sharer, filter);
        Host.tap(content, Host.nap("[{\"action\":\"share\",\"param\":{\"uri\":\"https://www.example.com/a\",\"title\":\"A page\",\"dialogTitle\":\"Share the page\"}}]"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent as its EXTRA_INTENT, which carries the shared uri and
        // title.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.example.com/a", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("A page", shared.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void outsideLinksLoadInTheViewOrGoThroughTheRedirectUnlessExcluded() throws Exception {
        WebView content = start();
        ActMain activity = (ActMain) content.getContext();
        String base = App.getBaseUrl();

        // iwo-urls: the backend's own page loads in the view
        assertFalse(Host.tap(content, base + "/html/web.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // other links go to the browser through the iwo redirect
        assertTrue(Host.tap(content, "https://www.example.com/article"));
        assertEquals(base + "/apimobile/out?u=https%3A%2F%2Fwww.example.com%2Farticle&os=android",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // iwo-redirect-exclude: straight to the browser
        Host.tap(content, "https://www.example.org/page");
        assertEquals("https://www.example.org/page", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
