// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry
// serves: the player view; it hands out a player that reports cue and play to its listener, shows no video.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private static final String TAG = "YouTubePlayerView";

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Answers later on the main thread, as the library does: a player for a non-empty key, else
     * INVALID_DEVELOPER_KEY.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (developerKey.isEmpty())
                listener.onInitializationFailure(this, YouTubeInitializationResult.INVALID_DEVELOPER_KEY);
            else
                listener.onInitializationSuccess(this, new Player(), false);
        });
    }

    private static class Player implements YouTubePlayer {
        private PlayerStateChangeListener listener;

        @Override
        public void setShowFullscreenButton(boolean show) {
            // No controls are drawn.
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void cueVideo(String videoId) {
            Log.v(TAG, "cueVideo: " + videoId);
            listener.onLoading();
            if (videoId.isEmpty())
                listener.onError(ErrorReason.NOT_PLAYABLE);
            else
                listener.onLoaded(videoId);
        }

        @Override
        public void play() {
            Log.v(TAG, "play");
            listener.onVideoStarted();
        }
    }
}
