/*
 * Starts the main activity against a base URL where nothing listens, then checks that the
 * no-network screen and its retry button appear while the left menu, action bar and content views
 * still exist.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startWithoutBackendShowsNoNetScreen() throws Exception {
        int port;
        // Binding to port 0 and closing the socket again gives a free local port with nothing
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        App.setBaseUrl("http://127.0.0.1:" + port);
        ActMain activity = Host.launch(null).get();

        View noNet = activity.findViewById(R.id.rlNonet);
        Host.idleUntil(() -> noNet.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bNonetRetry).getVisibility());
        assertNotNull(activity.findViewById(R.id.leftMenu));
        assertNotNull(activity.findViewById(R.id.actionBar));
        assertNotNull(activity.findViewById(R.id.webView));
    }
}
