/*
 * Checks that screen events reach both measurement sessions held on IVW, compared as "type
 * category" strings, and the rules by which IVW.simplifyCategory maps page paths to categories.
 * The first test clears the SZM list, then loads the start page, refreshes it, turns the screen to
 * landscape and presses back, expecting the same four events in each session; after IOMB_SESSION
 * is set to null it checks that a logged event still reaches SZM.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.infonline.lib.IOLEvent;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private static List<String> events(List<? extends IOLEvent> list) {
        List<String> out = new ArrayList<>();
        // Each event becomes "type category", for example "Appeared Start".
        for (IOLEvent e : list) out.add(e.type + " " + e.category);
        return out;
    }

    @Test
    public void screenRefreshOrientationAndBackReachTheMeasurement() throws Exception {
        Host.startBackend();
        // Cleared so the first four entries are this test's own events.
        IVW.SZM_SESSION.events.clear();
        ActivityController<ActMain> controller = Host.launchLoaded(null);
        ActMain activity = controller.get();
        WebView content = activity.findViewById(R.id.webView);
        Host.tap(content, Host.nap("[{\"action\":\"refresh\"}]"));
        RuntimeEnvironment.setQualifiers("+land");
        // Applies the landscape qualifier set just before; the expected list records it as Changed
        // Content.
        controller.configurationChange();
        // Both down and up are sent, as a device does for one press of the back key.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        List<String> expected = List.of("Appeared Start", "Refreshed Start", "Changed Content", "Pushed Content");
        assertEquals(expected, events(IVW.SZM_SESSION.events));
        assertEquals(expected, events(IVW.IOMB_SESSION.events));

        // before the measurement hands its session over, events still reach SZM
        IVW.IOMB_SESSION = null;
        IVW.log(IVW.ViewAppeared, "Start", null);
        // Index 4 is the fifth event, right after the four checked above.
        assertEquals("Appeared Start", events(IVW.SZM_SESSION.events).get(4));
    }

    @Test
    public void simplifyCategoryRules() {
        // Paths under /apimobile fall into Start, Menue, Angebotsinformation or Content; null also
        // yields Content.
        assertEquals("Start", IVW.simplifyCategory("/apimobile"));
        assertEquals("Start", IVW.simplifyCategory("/apimobile?nolayout=1"));
        assertEquals("Menue", IVW.simplifyCategory("menu"));
        assertEquals("Angebotsinformation", IVW.simplifyCategory("/apimobile/feedback?action=rate"));
        assertEquals("Content", IVW.simplifyCategory("/apimobile/news/id/5"));
        assertEquals("Content", IVW.simplifyCategory("/apimobile/id/5"));
        assertEquals("Content", IVW.simplifyCategory(null));
    }
}
