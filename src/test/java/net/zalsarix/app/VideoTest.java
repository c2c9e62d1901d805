/*
 * Exercises ActVideo under ShadowMediaPlayer: open registers media info for a local URL, sets the
 * video size when the player is created, launches the screen with URL and title extras, fires
 * surfaceCreated as a device would, and idles two seconds for preparation. The tests then advance
 * the main looper to move playback time and check the time labels, seek, pause, surface size and
 * controls, or schedule an error and check the error display and the end of progress updates.
 */
package net.zalsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Nothing is fetched from it; ShadowMediaPlayer plays the media info registered for this URL.
     */
    private static final String URL = "http://127.0.0.1:1/video.mp4";
    /**
     * Set by the create listener to the player ActVideo creates.
     */
    private MediaPlayer player;

    /** Opens the screen for a registered 90 s, 1920 x 1080 video that takes 2 s to prepare, creates the surface as a device does and waits. */
    private ActVideo open(ShadowMediaPlayer.MediaInfo info) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), info);
        // Runs when the screen creates its player, setting the shadow's video size fields by
        // reflection.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> {
            player = p;
            ReflectionHelpers.setField(shadow, "videoWidth", 1920);
            ReflectionHelpers.setField(shadow, "videoHeight", 1080);
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActVideo.class).putExtra("video", URL).putExtra("title", "Clip");
        ActVideo a = Robolectric.buildActivity(ActVideo.class, intent).setup().get();
        SurfaceView surface = a.findViewById(R.id.svSurface);
        // Each registered callback is told the surface exists, starting what the screen does once
        // it has one.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(surface.getHolder());
        // Two seconds match the 2000 ms preparation delay both tests pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return a;
    }

    private static String text(ActVideo a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void preparesPlaysPausesSeeksAndCrops() {
        // 90000 ms long and 2000 ms to prepare, so the length reads 01:30.
        ActVideo a = open(new ShadowMediaPlayer.MediaInfo(90000, 2000));
        assertTrue(player.isPlaying());
        assertEquals("Clip", text(a, R.id.tvTitle));
        assertEquals("01:30", text(a, R.id.tvLength));
        // Five seconds of looper time move playback to 00:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("00:05", text(a, R.id.tvSeek));

        // fromUser true makes this a user seek to 60000 ms; after a second of idling the label
        // reads 01:00.
        a.onProgressChanged((SeekBar) a.findViewById(R.id.seekBar), 60000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:00", text(a, R.id.tvSeek));

        a.findViewById(R.id.ivPlay).performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivState).getVisibility());

        View surface = a.findViewById(R.id.svSurface);
        // 320 x 180 keeps the 16:9 shape of the 1920 x 1080 video at a width of 320.
        assertEquals(320, surface.getLayoutParams().width);
        assertEquals(180, surface.getLayoutParams().height);
        a.findViewById(R.id.ivRatio).performClick();
        // The ratio button changes the height to 470.
        assertEquals(470, surface.getLayoutParams().height);

        a.findViewById(R.id.flFrame).performClick();
        // A tap on the frame starts an animation on the top bar.
        assertNotNull(a.findViewById(R.id.rlTop).getAnimation());
    }

    @Test
    public void errorShowsNoNetIconAndPlayerError() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(90000, 2000);
        // The error fires 2000 ms into playback.
        info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ActVideo a = open(info);
        // Three more seconds take playback past the error offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivNonet).getVisibility());
        assertEquals(a.getString(R.string.error_player), text(a, R.id.tvTitle));
        assertEquals(a.getString(R.string.error_player), ShadowToast.getTextOfLatestToast());
        // the progress loop ends with the error
        Handler progress = ReflectionHelpers.getField(a, "updateProgressHandler");
        // Both fields are read by reflection; the handler must hold no pending run of the progress
        // runnable.
        assertFalse(progress.hasCallbacks(ReflectionHelpers.getField(a, "updateProgressRunnable")));
    }
}
