package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {

    private static ActYouTube open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActYouTube.class).putExtra("id", id);
        return Robolectric.buildActivity(ActYouTube.class, intent).setup().get();
    }

    /** The app's key (the four empty strings) fails; the toast names the reason. */
    @Test
    public void emptyKeyFailsWithToast() {
        ActYouTube a = open("abc123");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.error_player) + "\nINVALID_DEVELOPER_KEY", ShadowToast.getTextOfLatestToast());
    }

    /** A player handed over by the view (a key given by the test only) cues the id and plays it once loaded. */
    @Test
    public void playerCuesAndPlaysId() {
        ActYouTube a = open("abc123");
        ((YouTubePlayerView) a.findViewById(R.id.player)).initialize("test-key", a);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("cueVideo: abc123", "play"),
                ShadowLog.getLogsForTag("YouTubePlayerView").stream().map(l -> l.msg).collect(Collectors.toList()));
    }

    @Test
    public void noIdToastsAndCloses() {
        ActYouTube a = open(null);
        ((YouTubePlayerView) a.findViewById(R.id.player)).initialize("test-key", a);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Missing video ID", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    /** A recoverable failure shows the dialog; whatever its result, the player is initialised again. */
    @Test
    public void recoverableFailureShowsDialogAndRetries() {
        ActYouTube a = open("abc123");
        shadowOf(Looper.getMainLooper()).idle();
        a.onInitializationFailure(a.getYouTubePlayerProvider(), YouTubeInitializationResult.SERVICE_MISSING);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowToast.reset();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.error_player) + "\nINVALID_DEVELOPER_KEY", ShadowToast.getTextOfLatestToast());
    }
}
