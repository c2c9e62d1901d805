/*
 * Runs the app against the backend replacement for a person at the console rather than for
 * assertions: it launches ActMain, waits for the splash to go and for backend traffic to stop,
 * prints every WebView, then replays each tap from the tap system property and prints again. A tap
 * that matches a link text picks both that link's view and its href; otherwise the tap itself, or
 * the link Host.nap builds from a nap list, goes to the content view. printed and toasts carry
 * state between prints so unchanged views and old toasts are not repeated.
 */
package net.zalsarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * The start command (not a test; excluded from the normal run): starts the backend replacement and
 * the app as the launcher does, then taps each link given in -Dtap (several parted by "|": the
 * text of a link shown in a view, its nap list as printed, or a URL) and prints what the screen
 * shows after each step. mvn -q -B test -Dtest=Start -Dtap='Push a page|[{"action":"more"}]'
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Group 1 is the opening quote, so the href in group 2 ends at the matching quote; group 3 is
     * the link's inner HTML. DOTALL lets link text span lines, and the lazy groups stop at the
     * first closing quote and first </a>.
     */
    private static final Pattern LINK = Pattern.compile("<a\\b[^>]*href=(['\"])(.*?)\\1[^>]*>(.*?)</a>", Pattern.DOTALL);
    /**
     * Last HTML printed for each view, keyed by the view's tag.
     */
    private final Map<Object, String> printed = new HashMap<>();
    /**
     * Toast count at the previous print, so each toast is reported once.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        System.out.println("backend: " + Host.startBackend());
        ActMain activity = Host.launch(null).get();
        View splash = activity.findViewById(R.id.splash);
        // Waiting for the splash to go makes the first print show the loaded screens, not the
        // splash.
        Host.idleUntil(() -> splash.getVisibility() == View.GONE);
        settle();
        show(activity, "start");
        // Without -Dtap the split yields one empty string, which the blank check skips, so only
        // the start state is printed.
        for (String tap : System.getProperty("tap", "").split("\\|")) {
            if (tap.isBlank()) continue;
            WebView[] views = views(activity);
            // The content view, last in the array, is the default target; it is null when no
            // fragment is visible.
            WebView target = views[views.length - 1];
            // A tap starting with [ is a nap list and is turned into a link; anything else is used
            // as given.
            String link = tap.trim().startsWith("[") ? Host.nap(tap.trim()) : tap.trim();
            for (WebView view : views) {
                Matcher m = LINK.matcher(String.valueOf(Host.html(view)));
                // Every view is searched and each match overrides the last, so when several links
                // share the text the one found last, in the order navbar, left, secondary, more,
                // content, wins.
                while (m.find()) {
                    if (text(m.group(3)).equals(tap.trim())) { target = view; link = m.group(2); }
                }
            }
            Host.tap(target, link);
            settle();
            show(activity, "tap " + tap.trim() + " (in " + target.getTag() + ")");
        }
    }

    /** Runs the app until the backend has had no request for a second. */
    private static void settle() {
        // One-element arrays let the lambda keep state between checks. seen starts at -1 so the
        // first check records the time; the condition holds only once the request count has not
        // changed for over 1000 ms.
        int[] seen = {-1};
        long[] since = {0};
        Host.idleUntil(() -> {
            if (BackendServer.requests.size() != seen[0]) { seen[0] = BackendServer.requests.size(); since[0] = System.currentTimeMillis(); }
            return System.currentTimeMillis() - since[0] > 1000;
        });
    }

    /** Navbar, left, secondary and more menu, and the content WebView of the fragment in view. */
    private static WebView[] views(ActMain activity) {
        WebView content = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // If several fragments are visible the last one in the manager's list wins; with none,
            // content stays null.
            if (f.isVisible() && f.getView() != null) content = f.getView().findViewById(R.id.webView);
        }
        return new WebView[] {activity.findViewById(R.id.actionBar), activity.findViewById(R.id.leftMenu),
                activity.findViewById(R.id.secondaryMenu), activity.findViewById(R.id.moreMenu), content};
    }

    private void show(ActMain activity, String step) {
        System.out.println("\n== " + step);
        for (WebView view : views(activity)) {
            if (view == null) continue;
            String html = Host.html(view) == null ? "" : Host.html(view);
            // Map.put returns the HTML stored before for the tag, so one call both records the new
            // HTML and tells whether it changed; the first print of a view compares against null
            // and is never the same.
            boolean same = html.equals(printed.put(view.getTag(), html));
            // Script and style blocks are cut before the text is printed, so their code does not
            // show as page text.
            System.out.println(view.getTag() + (view.isShown() ? " (shown): " : " (hidden): ")
                    + (same ? "as before" : text(html.replaceAll("(?s)<(script|style)\\b.*?</\\1>", ""))));
            if (same) continue;
            Matcher m = LINK.matcher(html);
            while (m.find()) {
                String link = m.group(2);
                System.out.println("    [" + text(m.group(3)) + "] " + (link.startsWith("nap://neg/")
                        ? new String(Base64.getDecoder().decode(link.substring(10)), StandardCharsets.UTF_8) : link));
            }
        }
        System.out.println("no-net screen: " + (activity.findViewById(R.id.rlNonet).isShown() ? "shown" : "hidden"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("dialog: " + texts(dialog.getWindow().getDecorView(), new StringBuilder()));
        // The shown-toast count only grows, so a count above the stored one means a toast appeared
        // since the previous print.
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // printed once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) System.out.println("started: " + started + " " + started.getExtras());
    }

    private static String text(String html) {
        // Html.fromHtml turns tags and entities into text; runs of whitespace collapse to one
        // space so each view prints on one line.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Depth-first walk that appends the text of each shown TextView in brackets and descends into
     * every ViewGroup's children in order.
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) out.append('[').append(((TextView) view).getText()).append("] ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
