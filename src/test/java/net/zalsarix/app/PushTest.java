/*
 * Drives FCMMessagingService the way the push service would: each test builds a RemoteMessage from
 * key/value pairs, delivers it on a separate thread, then checks the notification posted, the
 * intent its tap fires, the JavaScript handed to the app's WebViews, or what reached the backend
 * replacement. setUp starts the backend, resets FCM's token and listener, initialises FCM again,
 * empties the backend's recorded stats and registrations and creates a new service, so every test
 * begins without a token. Notifications are looked up by the hash code of the message type, the id
 * the assertions expect the service to use.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import backend.BackendServer;
import net.zalsarix.app.util.FCM;
import net.zalsarix.app.util.FCMMessagingService;
import net.zalsarix.app.util.HSettings;

/**
 * Job 8: the run is the push service: it starts FCMMessagingService and hands it messages and
 * tokens; the app talks to the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Base URL returned by Host.startBackend; the info test builds its thumbnail URL from it.
     */
    private String base;
    /**
     * Created anew in setUp; receive and the token tests call it directly, with no real push
     * connection behind it.
     */
    private FCMMessagingService service;

    @Before
    public void setUp() throws Exception {
        // Android's runtime sets http.agent at process start (Backend's interceptor reads it);
        // Robolectric does not.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        base = Host.startBackend();
        // A fresh process with this base URL stored: no token yet, no screen, FCM set up as
        // App.onCreate does.
        FCM.setCloudMsgToken("");
        FCM.registerOnCloudMsgReceivedListener(null);
        FCM.init(App.getAppContext(), App.fcmRegisterUrlPattern(), App.ENV);
        // Both collections are reached through the class, so they outlive a test; clearing them
        // keeps records of earlier tests out of the assertions.
        BackendServer.stats.clear();
        BackendServer.registrations.clear();
        // Robolectric builds and creates the service, so its onCreate runs before any message is
        // handed over.
        service = Robolectric.buildService(FCMMessagingService.class).create().get();
    }

    /** A message as the push service hands it over: on a worker thread. */
    private void receive(String... keyValues) throws InterruptedException {
        // keyValues alternates keys and values and must have an even length:
        // ("type","info","title","T") adds type=info and title=T.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("x@fcm");
        for (int i = 0; i < keyValues.length; i += 2) builder.addData(keyValues[i], keyValues[i + 1]);
        // The handler runs on its own thread and join waits for it, so receive returns only after
        // onMessageReceived has returned; work it hands elsewhere may still be pending, which is
        // why later tests wait with Host.idleUntil.
        Thread worker = new Thread(() -> service.onMessageReceived(builder.build()));
        worker.start();
        worker.join();
    }

    private ShadowNotificationManager notifications() {
        // Robolectric's shadow records each notification posted through the app's
        // NotificationManager, so tests can fetch it by id.
        return shadowOf((NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void infoBecomesNotificationWhoseTapOpensActMainWithGonext() throws Exception {
        // The thumb URL points at the backend, so requests lists its path only if the service
        // fetched the image for the large icon.
        receive("type", "info", "title", "Title", "message", "Text", "count", "3", "thumb", base + "/images/red.png", "gonext", "stat,1");

        Notification n = notifications().getNotification("info".hashCode());
        assertEquals("default", n.getChannelId());
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.number);
        // The sound default must be set here, with no screen launched; pmWhileVisibleIsQuiet
        // expects the opposite once ActMain is up.
        assertNotEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        assertNotNull(n.getLargeIcon());
        assertTrue(BackendServer.requests.contains("/images/red.png"));
        // Sending the PendingIntent lets Robolectric record the activity it starts, which the next
        // line reads back.
        n.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), opened.getComponent().getClassName());
        assertEquals("stat,1", opened.getStringExtra("gonext"));
    }

    @Test
    public void linkBecomesNotificationWhoseTapOpensTheLink() throws Exception {
        receive("type", "link", "title", "Read", "link", "www.example.com/a");
        Notification n = notifications().getNotification("link".hashCode());
        assertEquals("Read", n.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent reads the intent wrapped in the PendingIntent without sending it.
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.example.com/a", opened.getDataString());
    }

    @Test
    public void pmWhileVisibleIsQuiet() throws Exception {
        // With ActMain launched first, the notification for this message must come without the
        // sound default.
        Host.launch(null);
        receive("type", "pm", "title", "PM");
        assertEquals(0, notifications().getNotification("pm".hashCode()).defaults & Notification.DEFAULT_SOUND);
    }

    @Test
    public void messageWithoutTypeShowsNothing() throws Exception {
        // The manager must hold no notification at all, so none was posted under any id.
        receive("title", "none", "message", "text");
        assertEquals(0, notifications().size());
    }

    @Test
    public void messageReachesNavbarMenuAndContent() throws Exception {
        // launchLoaded gives a screen whose WebViews have loaded, so the forwarded message has
        // somewhere to go.
        ActMain act = Host.launchLoaded(null).get();
        WebView content = act.findViewById(R.id.webView);
        receive("type", "link", "k", "v");
        String js = "javascript:neg.cloudMsgReceived({\"data\":{";
        // The call may arrive after receive returns, so the test idles until the content WebView's
        // last URL starts with it; navbar and left menu are then checked without waiting.
        Host.idleUntil(() -> String.valueOf(shadowOf(content).getLastLoadedUrl()).startsWith(js));
        // The message data is passed on as JSON, so the extra pair k=v appears as "k":"v" inside
        // data.
        assertTrue(shadowOf(content).getLastLoadedUrl().contains("\"k\":\"v\""));
        assertTrue(shadowOf((WebView) act.findViewById(R.id.actionBar)).getLastLoadedUrl().startsWith(js));
        assertTrue(shadowOf((WebView) act.findViewById(R.id.leftMenu)).getLastLoadedUrl().startsWith(js));
    }

    @Test
    public void statsLeaveStoreOnRegisteredAndUndeliveredAreSentAgain() throws Exception {
        receive("type", "info", "gonext", "stat,1");     // no token yet: the backend refuses it
        Host.idleUntil(() -> true);
        assertTrue(BackendServer.stats.isEmpty());
        // The refused stat stays in the fcm_stat_storage preference, waiting to be sent again.
        assertTrue(HSettings.getString("fcm_stat_storage", "").contains("stat,1"));
        service.onNewToken("tok1");
        // a notification tap: statOpened, and statReceived sent again
        Host.launch(null).newIntent(new Intent(App.getAppContext(), ActMain.class).putExtra("source", "cloudMsg").putExtra("gonext", "stat,2"));
        // Two stats: the stored stat,1 sent again and stat,2 from the tap.
        Host.idleUntil(() -> BackendServer.stats.size() == 2);
        // Once delivered, every stat entry has left the store.
        Host.idleUntil(() -> !HSettings.getString("fcm_stat_storage", "").contains("stat,"));
    }

    @Test
    public void newTokenIsRegistered() {
        service.onNewToken("tok2");
        // Registration happens off the calling thread, so the test idles until FCM reports the
        // token as registered.
        Host.idleUntil(() -> FCM.isRegisteredInBackend("tok2"));
        // The token travels under the key cmt; since setUp emptied the list, this registration
        // must be the first.
        assertEquals("tok2", BackendServer.registrations.get(0).get("cmt"));
    }
}
