/*
 * Plays one video in a full-screen YouTube player screen, taking the video id from the launching
 * intent's "id" extra. onCreate sets up the window and layout, starts player initialization and
 * reads the id. The success callback then registers the state listener and passes the id to the
 * player, or closes the screen when no id was given. An initialization failure either shows a
 * recovery dialog with request code 1, whose result in onActivityResult starts initialization
 * again, or shows a toast. adjustPlayerLayout sizes the player view by orientation, both at
 * creation and on each configuration change.
 */
package de.seltatia.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import net.zalsarix.util.Logger;
import net.zalsarix.util.PrefsStore;

public class ActYouTube extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    /**
     * Null until onInitializationSuccess stores the player; PlayerEventListener.onLoaded reads it.
     */
    private YouTubePlayer player;
    private YouTubePlayerView playerView;
    /**
     * Null when the intent has no "id" extra, which onInitializationSuccess handles by finishing
     * the activity.
     */
    private String videoId;

    /**
     * Landscape makes the player fill its parent both ways; portrait keeps the full width but lets
     * the height wrap its content.
     */
    private void adjustPlayerLayout() {
        // The cast requires the player view's parent to be a RelativeLayout, or it throws
        // ClassCastException; the params object is changed in place.
        RelativeLayout.LayoutParams playerParams = (RelativeLayout.LayoutParams)this.playerView.getLayoutParams();
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // fullscreen
            playerParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            playerParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

        } else {
            // not fullscreen
            playerParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            playerParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;;
        }
    }

    /**
     * Registered only on a fresh, non-restored initialization, so each player gets one listener.
     */
    private final class PlayerEventListener implements YouTubePlayer.PlayerStateChangeListener {

        @Override
        public void onLoaded(String s) {
            Logger.debug("ActYouTube", "onLoaded: " + s);
            player.a();
            // Stores the id passed to onLoaded under the key "video".
            PrefsStore.save("video", s);
        }

        @Override
        public void b() {
            Logger.debug("ActYouTube", "onAdStarted");

        }

        @Override
        public void c() {
            Logger.debug("ActYouTube", "onVideoStarted");

        }

        @Override
        public void d() {
            Logger.debug("ActYouTube", "onVideoEnded");

        }

        @Override
        public void a() {
            Logger.debug("ActYouTube", "onLoading");

        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
            Logger.debug("ActYouTube", "onError: " + errorReason);

        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean restored) {
        this.player = youTubePlayer;
        // A restored player keeps its earlier setup, so the listener is not added twice and the
        // video is not reloaded.
        if (!restored) {
            youTubePlayer.a(false);
            youTubePlayer.setPlayerStateChangeListener(new PlayerEventListener());

            // Without an id the screen shows a toast and closes, returning before the player is
            // given anything to load.
            if (videoId == null) {
                Toast.makeText(this, "Missing video ID", Toast.LENGTH_SHORT).show();
                this.finish();
                return;
            }
            youTubePlayer.a(videoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        Logger.debug("ActYouTube", "onInitializationFailure");
        if (errorReason.a()) {
            Logger.debug("ActYouTube", "errorReason.isUserRecoverableError(): " + errorReason.a());
            // Request code 1 is what onActivityResult checks to retry initialization after the
            // user acts on this dialog.
            errorReason.getErrorDialog(this, 1).show();
        } else {
            Logger.debug("ActYouTube", "errorReason.isUserRecoverableError(): " + errorReason.a());
            // The message puts the error_player string on the first line and the result's text on
            // the next.
            String message = getString(R.string.error_player) + "\n" + errorReason.toString();
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Exposes the view through the Provider interface, which is what initialize is called on.
     */
    YouTubePlayer.Provider getPlayerView() {
        return this.playerView;
    }

    @Override
    public void finish() {
        // The transition is overridden after super.finish so closing slides with these animations
        // instead of the default.
        super.finish();
        this.overridePendingTransition(R.anim.slide_in_left,  R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("ActYouTube", "onActivityResult");
        // Only the recovery dialog's request code 1 leads to a new initialize with this activity
        // as listener; other codes are ignored.
        if (requestCode == 1) {
            // Retry initialization if user performed a recovery action
            Logger.debug("ActYouTube", "onInitializationFailure");
            this.getPlayerView().initialize("YOUR_YOUTUBE_API_KEY", this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this only when the activity handles the configuration change itself;
        // otherwise the activity is recreated and onCreate sizes the player.
        super.onConfigurationChanged(newConfig);
        this.adjustPlayerLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // don't show titlebar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set fullscreen
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // The title and fullscreen window settings come before setContentView, because window
        // features must be requested before content is added.
        this.setContentView(R.layout.youtube);

        this.playerView = (YouTubePlayerView) this.findViewById(R.id.player);
        this.playerView.initialize("YOUR_YOUTUBE_API_KEY", this);

        videoId = this.getIntent().getStringExtra("id");

        // adjust view layout
        this.adjustPlayerLayout();
    }
}
