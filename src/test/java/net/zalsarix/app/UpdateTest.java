/*
 * Follows the update offer from dialog to install intent: a deep link opens a welcome page
 * carrying an update map, the offer's positive button queues an APK download, a hand-made
 * completion broadcast brings an install prompt, and confirming it starts an install intent with a
 * content Uri. A second test declines the offer, confirms forgetting it and checks that a later
 * launch shows no new dialog. The nested shadow supplies the media type of a download, which
 * Robolectric's cursor lacks.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.ShadowDownloadManagerWithType.class)
public class UpdateTest {

    /** Robolectric's download cursor has no media type column; the type is the request's. */
    @Implements(DownloadManager.class)
    public static class ShadowDownloadManagerWithType extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            // The type is the one the app set on the request; String.valueOf turns a missing type
            // into the text "null" rather than null.
            return String.valueOf(shadowOf(getRequest(id)).getMimeType());
        }
    }

    /** The welcome page carries an update map; a deep link makes it the start page. */
    private static ActMain launchWelcome() {
        return Host.launchLoaded(new Intent(Intent.ACTION_VIEW, Uri.parse("prisma-de://auth?uri=/apimobile/welcome"))).get();
    }

    @Test
    public void offerDownloadsIntoDownloadsAndPromptsInstall() throws Exception {
        String base = Host.startBackend();
        ActMain activity = launchWelcome();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        String text = Host.message(offer);
        // Passing text as the message shows the dialog's text when the check fails.
        assertTrue(text, text.contains("Zalsarix 1.3.0") && text.contains("Version: 1.3.0 (2025-06-01)") && text.contains("Faster gallery"));

        Host.click(offer, DialogInterface.BUTTON_POSITIVE);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // Exactly one request: the offer queued a single download.
        assertEquals(1, shadowDm.getRequestCount());
        // The single request is read by id 0, the id the test expects the shadow to give it.
        long id = 0;
        DownloadManager.Request request = shadowDm.getRequest(id);
        assertEquals(base + "/files/zalsarix-1.3.0.apk", shadowOf(request).getUri().toString());
        // The file goes to the public Download folder under the name of the offered version.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/zalsarix-1.3.0.apk"));

        // Marks the download done, so the receiver finds it finished.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // on a device the receiver gets the activity that registered it (Robolectric keeps its base context)
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // Calls each registered receiver that listens for download completion, with the activity
        // as context; it runs twice, after success and after removal.
        Runnable broadcast = () -> {
            for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (w.intentFilter.hasAction(complete.getAction())) w.broadcastReceiver.onReceive(activity, complete);
            }
        };
        broadcast.run();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.message(prompt).contains("Installieren?"));
        Host.click(prompt, DialogInterface.BUTTON_POSITIVE);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the installer reads the download through its content Uri, as Android 7 and later require
        assertEquals("content", install.getData().getScheme());
        // The grant flag lets the installer read the content Uri.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // a download removed by the user still sends its broadcast; nothing is offered
        dm.remove(id);
        broadcast.run();
        // The latest dialog is still the earlier prompt, so no new one appeared.
        assertEquals(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void forgottenOfferIsNotShownAgain() throws Exception {
        Host.startBackend();
        launchWelcome();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining opens a second question rather than just closing.
        Host.click(offer, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog forget = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(offer, forget);
        Host.click(forget, DialogInterface.BUTTON_POSITIVE);

        launchWelcome();
        // The same deep link again: the latest dialog is still the forget dialog, so no offer was
        // shown.
        assertEquals(forget, ShadowDialog.getLatestDialog());
    }
}
