/*
 * Checks the page storage actions by tapping nap lists on pages opened through PageActionsTest:
 * storageset, storageadd, storageget, storagevar and consent, and how changes reach the navbar,
 * menus and content as neg.storageupdate calls. The in-memory Storage map is static, so newProcess
 * empties it by reflection and reloads it from preferences to stand for a restart. forgetStorage
 * clears the storage preferences after every test and then runs newProcess, so the next test sees
 * neither stored nor in-memory values.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Map;

import net.zalsarix.app.util.Storage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: storage actions and storage variables, started by taps on page links. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private static String last(WebView view) {
        // JavaScript pushed to a page shows up here as a javascript: URL, which the assertions
        // compare whole.
        return shadowOf(view).getLastLoadedUrl();
    }

    /** The in-memory storage is static: a new process starts with it empty and loads it from the preferences. */
    private static void newProcess() throws Exception {
        // The field is private, hence reflection; the map is cleared in place rather than
        // replaced.
        Field storage = Storage.class.getDeclaredField("storage");
        storage.setAccessible(true);
        ((Map<?, ?>) storage.get(null)).clear();
        // Rebuilds the map from the storage preferences, as a new process would on start.
        Storage.storageLoad();
    }

    /** Leaves the next test the storage of a fresh install. */
    @After
    public void forgetStorage() throws Exception {
        // commit writes at once, so newProcess reads already emptied preferences.
        App.getAppContext().getSharedPreferences(Storage.PREFS_NAME_STORAGE, 0).edit().clear().commit();
        newProcess();
    }

    @Test
    public void storagesetUpdatesMenusAndContentAndHiddenContentWhenShownAgain() throws Exception {
        WebView start = PageActionsTest.start();
        WebView actions = PageActionsTest.actionsPage(start);
        ActMain activity = (ActMain) start.getContext();

        // Sets user on the actions page, which lies over the start page.
        Host.tap(actions, Host.nap("[{\"action\":\"storageset\",\"param\":{\"user\":\"Bob\"}}]"));
        String update = "javascript:neg.storageupdate({\"user\":\"Bob\"})";
        // The tapped page and each of the four bars and menus get the same call, carrying only the
        // key that changed.
        assertEquals(update, last(actions));
        for (int id : new int[]{R.id.actionBar, R.id.leftMenu, R.id.secondaryMenu, R.id.moreMenu}) {
            assertEquals(update, last(activity.findViewById(id)));
        }
        // the start page is hidden under the actions page: it gets the update when shown again
        assertFalse(String.valueOf(last(start)).contains("Bob"));
        // Back pops the actions page; showing the start page again must deliver the update it
        // missed.
        activity.onBackPressed();
        assertEquals(update, last(start));
    }

    @Test
    public void storageaddAppendsAndStoragegetAnswersWithAppvReadOnly() throws Exception {
        WebView content = PageActionsTest.start();
        // The four actions run in order: appv is set, history gets two appends, then storageget
        // asks for both keys in one answer.
        Host.tap(content, Host.nap("[{\"action\":\"storageset\",\"param\":{\"appv\":\"9.9\"}},"
                + "{\"action\":\"storageadd\",\"param\":{\"history\":[\"start\"]}},"
                + "{\"action\":\"storageadd\",\"param\":{\"history\":[\"actions\"]}},"
                + "{\"action\":\"storageget\",\"param\":{\"key\":[\"appv\",\"history\"]}}]"));
        String answer = last(content);
        assertTrue(answer.startsWith("javascript:neg.storagegetreturn("));
        // The JSON argument lies between the first '(' and the last ')', so parentheses inside
        // values do not cut it short.
        JSONObject values = new JSONObject(answer.substring(answer.indexOf('(') + 1, answer.lastIndexOf(')')));
        // Although set to 9.9 above, appv comes back as the build's version name: the value cannot
        // be overwritten.
        assertEquals(BuildConfig.VERSION_NAME, values.getString("appv"));
        // storageadd appends to the stored array instead of replacing it, so two appends give
        // ["start","actions"].
        assertEquals("[\"start\",\"actions\"]", values.getJSONArray("history").toString());
    }

    @Test
    public void storagevarTargetsChooseWhichViewsGetUpdates() throws Exception {
        WebView content = PageActionsTest.start();
        ActMain activity = (ActMain) content.getContext();
        WebView menu = activity.findViewById(R.id.leftMenu);
        WebView navbar = activity.findViewById(R.id.actionBar);
        // Kept to show the navbar gets nothing from either variable.
        String navbarBefore = last(navbar);

        // "score" for the menu only, "mood" without a target: for the content
        Host.tap(content, Host.nap("[{\"action\":\"storagevar\",\"param\":{\"score\":{\"target\":[\"menu\"],\"var\":\"{{score}}\"},\"mood\":{\"var\":\"{{mood}}\"}}},"
                + "{\"action\":\"storageset\",\"param\":{\"score\":\"7\",\"mood\":\"calm\"}}]"));
        // score targets only the menu and mood, having no target, goes to the content; each view
        // gets just its own key.
        assertEquals("javascript:neg.storageupdate({\"score\":\"7\"})", last(menu));
        assertEquals("javascript:neg.storageupdate({\"mood\":\"calm\"})", last(content));
        assertEquals(navbarBefore, last(navbar));
    }

    @Test
    public void pushedPageShowsItsOwnStorageVariablesOnFirstDisplay() throws Exception {
        WebView start = PageActionsTest.start();
        Host.tap(start, Host.nap("[{\"action\":\"storageadd\",\"param\":{\"history\":[\"start\"]}}]"));
        // actions.json declares user (default guest) and history (stored above) for its content
        assertTrue(Host.html(PageActionsTest.actionsPage(start)).contains("User: <span id=\"user\">guest</span>, history: <span id=\"history\">[\"start\"]</span>"));
    }

    @Test
    public void storageIsKeptAcrossARestart() throws Exception {
        WebView content = PageActionsTest.start();
        // Carol is stored before the screen is finished.
        Host.tap(content, Host.nap("[{\"action\":\"storageset\",\"param\":{\"user\":\"Carol\"}}]"));
        ((ActMain) content.getContext()).finish();

        // newProcess reloads from preferences only, so Carol must have been written there, not
        // just kept in memory.
        newProcess();
        ActMain activity = (ActMain) PageActionsTest.start().getContext();
        // The menu and navbar HTML already contain the stored user when they load after the
        // restart.
        assertTrue(Host.html(activity.findViewById(R.id.leftMenu)).contains("Menu of Carol"));
        assertTrue(Host.html(activity.findViewById(R.id.actionBar)).contains("Hello Carol"));
    }

    @Test
    public void consentSavesIabtcfValuesInTheDefaultPreferences() throws Exception {
        WebView content = PageActionsTest.start();
        // PolicyVersion is a JSON number and is saved as an int; the other two values are strings
        // and stay strings.
        Host.tap(content, Host.nap("[{\"action\":\"consent\",\"param\":{\"IABTCF_TCString\":\"CPzStubTCString\",\"IABTCF_PolicyVersion\":4,\"IABTCF_gdprApplies\":\"1\"}}]"));
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(content.getContext());
        assertEquals("CPzStubTCString", settings.getString("IABTCF_TCString", null));
        assertEquals(4, settings.getInt("IABTCF_PolicyVersion", 0));
        assertEquals("1", settings.getString("IABTCF_gdprApplies", null));
    }
}
