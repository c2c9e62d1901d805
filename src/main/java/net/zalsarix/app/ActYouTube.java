/*
 * Shows a full-screen YouTube player for the video id in the "id" extra. onCreate hides the title
 * bar, initializes the player view with a key built from four string resources and sizes it for
 * the current orientation. On success the player is stored, given a state listener and cued, and
 * the listener starts playback once the video has loaded. A user-recoverable initialization
 * failure shows a recovery dialog, and its result runs initialization again through
 * onActivityResult; other failures only show a toast.
 */
package net.zalsarix.app;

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

import net.zalsarix.app.util.Log;

public class ActYouTube extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    public static final String TAG = "ActYouTube";
    /**
     * Request code for the recovery dialog, checked in onActivityResult to decide whether to
     * retry.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    private String id;
    private YouTubePlayer player;
    private YouTubePlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this precedes the
        // layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.youtube);

        playerView = (YouTubePlayerView) this.findViewById(R.id.player);
        // The key is built by joining four string resources in this order; the retry in
        // onActivityResult builds it the same way.
        playerView.initialize(getString(R.string.kyt1) + getString(R.string.kyt2) + getString(R.string.kyt3) + getString(R.string.kyt4), this);
        this.id = this.getIntent().getStringExtra("id");
        doLayout();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean restored) {
        // Kept so VideoListener can start playback once the cued video has loaded.
        this.player = player;

        // When the player state was restored, the set-up and cueing are skipped so the restored
        // video is not cued again.
        if (! restored) {
            player.setShowFullscreenButton(false);
            player.setPlayerStateChangeListener(new VideoListener());

            if (id == null) {
                // With no id there is nothing to play, so the activity closes after a short
                // message.
                Toast.makeText(this, "Missing video ID", Toast.LENGTH_SHORT).show();
                finish();
            } else
                player.cueVideo(id);
        }
    }

    /**
     * The player view is the provider, used again to retry initialization.
     */
    YouTubePlayer.Provider getYouTubePlayerProvider() {
        return playerView;
    }

    private void doLayout() {
        RelativeLayout.LayoutParams playerParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();

        // Landscape gives the player the full parent; portrait keeps the full width and lets the
        // height follow the content.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { // If the device's screen is in landscape mode
            playerParams.width = RelativeLayout.LayoutParams.MATCH_PARENT; // Make the player match parent's width
            playerParams.height = RelativeLayout.LayoutParams.MATCH_PARENT; // Make the player match parent's height

        } else { // If the device's screen is in portrait (or any other) mode
            playerParams.width = RelativeLayout.LayoutParams.MATCH_PARENT; // Make the player match parent's width
            playerParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT; // Make the player wrap its content's height
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out transition applies to every finish, including the one when the video id is
        // missing.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { // Adjust the size of the player if the device is between landscape and portrait mode
        super.onConfigurationChanged(newConfig);
        doLayout();
    }

    private final class VideoListener implements YouTubePlayer.PlayerStateChangeListener {
        public void onLoaded(String videoId) {
            Log.v(TAG, "onLoaded: " + videoId);
            // Starts playback as soon as the cued video is loaded, so the user does not have to
            // tap play.
            player.play();
        }

        public void onVideoEnded() {
            Log.v(TAG, "onVideoEnded");
        }

        public void onError(YouTubePlayer.ErrorReason reason) {
            Log.v(TAG, "onError: " + reason);
        }

        @Override
        public void onVideoStarted() {
            Log.v(TAG, "onVideoStarted");
        }

        @Override
        public void onAdStarted() {
            Log.v(TAG, "onAdStarted");
        }

        @Override
        public void onLoading() {
            Log.v(TAG, "onLoading");
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        Log.v(TAG, "onInitializationFailure");

        // A user-recoverable failure gets the library's recovery dialog; any other failure only
        // shows a toast with the reason.
        if (errorReason.isUserRecoverableError()) {
            Log.v(TAG, "errorReason.isUserRecoverableError(): " + errorReason.isUserRecoverableError());
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();

        } else {
            Log.v(TAG, "errorReason.isUserRecoverableError(): " + errorReason.isUserRecoverableError());

            Toast.makeText(this,
                    getString(R.string.error_player) + "\n" + errorReason.toString(),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult");

        // Initialization is retried for any result code once the recovery dialog returns.
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            Log.v(TAG, "onInitializationFailure");

            // Retry initialization after the recovery dialog
            getYouTubePlayerProvider().initialize(getString(R.string.kyt1) + getString(R.string.kyt2) + getString(R.string.kyt3) + getString(R.string.kyt4), this);
        }
    }
}
