/*
 * Drives the debug action from a link in the content view. The first tap shows an info dialog
 * whose negative button opens a log that lists the tapped URL. A second tap after a pause offers
 * the base URL choice through the neutral button, and picking the first item sets the public base
 * URL. The second test marks the app debuggable and runs its onCreate again, so ENV becomes "dev",
 * then checks that the debug button is visible and its dialog shows ENV.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    /**
     * Starts the test backend and launches the activity, waiting until its pages have loaded.
     */
    private static ActMain start() throws Exception {
        Host.startBackend();
        return Host.launchLoaded(null).get();
    }

    @Test
    public void debugActionShowsInfoLogAndBaseUrlChoice() throws Exception {
        ActMain activity = start();
        WebView content = activity.findViewById(R.id.webView);
        String debug = Host.nap("[{\"action\":\"debug\"}]");

        Host.tap(content, debug);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.message(info).contains("Package: net.zalsarix.app"));
        Host.click(info, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.message(log).contains("shouldOverrideUrlLoading:  " + debug));

        // a second tap on the same link within 400 ms is taken for a double click
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Host.tap(content, debug);
        Host.click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        ListView urls = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the first entry of the URL list, which the assertion below expects to be the
        // public base URL.
        urls.performItemClick(urls.getAdapter().getView(0, null, urls), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.base_url_public), App.getBaseUrl());
    }

    @Test
    public void devBuildShowsDebugButton() throws Exception {
        // a debuggable package is "dev": the app reads the flag when it is created
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Running onCreate again on the live application makes it read the changed flag; changing
        // the flag alone leaves ENV as it was.
        app.onCreate();
        assertEquals("dev", App.ENV);

        View button = start().findViewById(R.id.ibDebug);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertTrue(Host.message((AlertDialog) ShadowDialog.getLatestDialog()).contains("ENV: dev"));
    }
}
