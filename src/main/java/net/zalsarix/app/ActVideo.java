/*
 * Plays a video from the URI in the intent extras on a SurfaceView through a MediaPlayer, with
 * sliding top and bottom control bars, a seek bar and a fit/crop toggle. onCreate reads the
 * extras, wires the views and creates the player, and surfaceCreated attaches the surface and the
 * player listeners. onStart calls doPlay, which resets the player and calls prepareAsync while the
 * player is not prepared. onPrepared fills in the duration, sets isPrepared, sizes the surface and
 * calls doPlay again, which now starts playback and the once-a-second progress loop. The
 * isPrepared flag is shared by doPlay, doPause, correctSize, seeking and the progress loop;
 * onError clears it, so the next play tap prepares the video again from scratch.
 */
package net.zalsarix.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.concurrent.TimeUnit;

import net.zalsarix.app.util.AppBase;
import net.zalsarix.app.util.HDevice;
import net.zalsarix.app.util.Log;

public class ActVideo extends AppCompatActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "ActVideo";
    /**
     * Read from the "video" and "title" extras; they stay null when the intent or its extras are
     * missing, and doPlay then does nothing.
     */
    private String sUriVideo, sTitle;
    /**
     * Tracks whether the top and bottom bars are slid in; only uiToggle flips it.
     */
    private boolean uiVisible = true;
    private Animation animLoading, animOutTop, animInTop, animOutBottom, animInBottom;
    private AppCompatTextView tvTitle, tvSeek, tvLength;
    private RelativeLayout rlTop, rlBottom;
    private AppCompatSeekBar seekBar;
    private AppCompatImageView ivPlay, ivState, ivLoading, ivRatio;
    private SurfaceView svSurface;
    private MediaPlayer player;
    /**
     * Set true only in onPrepared and cleared in onError and onDestroy; every player call other
     * than start-up prepare is gated on it.
     */
    private boolean isPrepared;
    /**
     * Drives the repeating updateProgressRunnable; doPause and onError remove its pending posts.
     */
    private Handler updateProgressHandler = new Handler();
    /**
     * False fits the whole video inside the screen, true fills the screen and lets the overflow be
     * cut off; the ivRatio button flips it.
     */
    private boolean ratioCrop = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);

        // Must come before tvTitle.setText below, which shows the title read here.
        readIntentData(getIntent());

        (findViewById(R.id.ivBack)).setOnClickListener(this);
        (ivPlay = (AppCompatImageView) findViewById(R.id.ivPlay)).setOnClickListener(this);
        (ivRatio = (AppCompatImageView) findViewById(R.id.ivRatio)).setOnClickListener(this);
        rlTop = (RelativeLayout) findViewById(R.id.rlTop);
        rlBottom = (RelativeLayout) findViewById(R.id.rlBottom);
        seekBar = (AppCompatSeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        ivState = (AppCompatImageView) findViewById(R.id.ivState);
        ivLoading = (AppCompatImageView) findViewById(R.id.ivLoading);

        Typeface typeface = Typeface.createFromAsset(this.getAssets(), "font/roboto-slab-v6-latin-regular.ttf");
        tvTitle = (AppCompatTextView) findViewById(R.id.tvTitle);
        tvTitle.setTypeface(typeface);
        tvTitle.setText(this.sTitle);

        tvSeek = (AppCompatTextView) findViewById(R.id.tvSeek);
        tvLength = (AppCompatTextView) findViewById(R.id.tvLength);

        animOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
        animInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        animOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        animInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        animLoading = AnimationUtils.loadAnimation(this, R.anim.fade_loading);

        // Fill-after keeps each bar at the end position of its slide, so a slid-out bar stays off
        // screen without its visibility being changed.
        animOutTop.setFillAfter(true);
        animInTop.setFillAfter(true);
        animOutBottom.setFillAfter(true);
        animInBottom.setFillAfter(true);

        // Tapping the video frame shows or hides the control bars.
        findViewById(R.id.flFrame).setOnClickListener(this);

        svSurface = (SurfaceView) findViewById(R.id.svSurface);
        // The player gets its display only in surfaceCreated, once this callback reports that the
        // surface exists.
        svSurface.getHolder().addCallback(this);

        // One player per activity instance, reused across prepares through reset and released in
        // onDestroy.
        player = new MediaPlayer();
    }

    private void readIntentData(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "readIntentData, intent is null");
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.e(TAG, "readIntentData, extras are null");
            return;
        }

        sUriVideo = extras.getString("video");
        sTitle = extras.getString("title");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");

        // Runs on every start: the first time it begins preparing, and after onPause has paused a
        // prepared player it resumes playback.
        doPlay();
    }

    private void showLoading() {
        Log.v(TAG, "showLoading");

        ivLoading.setVisibility(View.VISIBLE);
        ivLoading.startAnimation(animLoading);
    }

    private void hideLoading() {
        Log.v(TAG, "hideLoading");

        ivLoading.setVisibility(View.GONE);
        // Cancelling and detaching the animation stops the fade from running on a view that is
        // already GONE.
        Animation animation = ivLoading.getAnimation();
        if (animation != null) {
            animation.cancel();
            ivLoading.setAnimation(null);
        }
    }

    /**
     * Shows a play or pause icon at full opacity, then fades it out and hides it when the fade
     * ends; alpha is reset in case an earlier flash left it changed.
     */
    private void flashState(int drawableResId) {
        Log.v(TAG, "flashState");

        ivState.setImageResource(drawableResId);
        ivState.setVisibility(View.VISIBLE);
        ivState.setAlpha(1f);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out_video_state);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ivState.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ivState.startAnimation(animation);
    }

    /**
     * Starts playback when prepared, otherwise begins an asynchronous prepare whose onPrepared
     * callback calls this method again.
     */
    private void doPlay() {
        if (sUriVideo == null) {
            Log.e(TAG, "doPlay, video uri string is null, cancel");
            return;
        }

        if (isPrepared) {
            Log.v(TAG, "doPlay, player is prepared, start playing...");

            // Skipping an already playing player avoids posting a second progress loop alongside
            // the running one.
            if (! player.isPlaying()) {
                player.start();

                flashState(R.drawable.ic_play_shadow);
                ivPlay.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_pause, null));

                // Called on the main thread, this runs the runnable at once; the runnable then
                // reposts itself every second.
                runOnUiThread(updateProgressRunnable);
            }

        } else {
            Log.v(TAG, "doPlay, player is not prepared, prepareAsync...");

            (findViewById(R.id.ivNonet)).setVisibility(View.GONE);
            this.showLoading();
            // The play button stays dimmed and the title shows loading text until onPrepared
            // restores both.
            ivPlay.setAlpha(0.5f);
            tvTitle.setText(getString(R.string.loading));

            try {
                // Reset returns the player to its idle state so a new data source can be set, even
                // after an error or an earlier prepare.
                player.reset();
                player.setDataSource(AppBase.getAppContext(), Uri.parse(sUriVideo));
                player.prepareAsync();

            } catch (Exception e) {
                Log.e(TAG, "doPlay, Exception: " + e.getMessage());
                // Failures in setDataSource or prepareAsync go through the same handler as errors
                // the player reports asynchronously.
                onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void doPause() {
        if (player != null && isPrepared) {
            Log.v(TAG, "doPause");

            if (player.isPlaying()) {
                player.pause();
            }

            // The progress loop is stopped even if the player was already paused, such as after
            // completion.
            updateProgressHandler.removeCallbacks(updateProgressRunnable);
            ivPlay.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_play, null));

            flashState(R.drawable.ic_pause_shadow);

        } else {
            Log.v(TAG, "doPause, player is null or not prepared, cancel");
        }
    }

    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player == null || ! isPrepared) {
                Log.v(TAG, "updateProgressRunnable, run, player is null or not prepared");

            } else {
                // The position is in milliseconds, matching the seek bar maximum that onPrepared
                // sets to the duration.
                int pos = player.getCurrentPosition();
                seekBar.setProgress(pos);

                // Example: pos 125000 ms gives m = 2 and s = 125 − 120 = 5, shown as "02:05";
                // minutes are not wrapped into hours, so 3725000 ms shows "62:05".
                long m = TimeUnit.MILLISECONDS.toMinutes(pos);
                long s = TimeUnit.MILLISECONDS.toSeconds(pos) - TimeUnit.MINUTES.toSeconds(m);
                tvSeek.setText(String.format("%02d:%02d", m, s));
            }

            // Reposts even while not prepared; only removeCallbacks in doPause or onError ends the loop.
            updateProgressHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");

        // Pausing here makes the next onStart resume through doPlay's prepared branch.
        this.doPause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");

        // doPause only acts while isPrepared is still true, so it must run before the flag is
        // cleared; it stops the progress loop before the player is released.
        this.doPause();
        player.release();
        // With the flag cleared, correctSize, seeking and the progress runnable all skip the
        // released player.
        isPrepared = false;

        ((FrameLayout) svSurface.getParent()).removeAllViews();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v(TAG, "onConfigurationChanged");
        // After rotation the screen width and height swap, so the surface size is computed again.
        this.correctSize();
    }

    private void uiToggle() {
        Log.v(TAG, "uiToggle");

        // The flag flips before the animation starts, so a tap during a slide reverses from the
        // current state.
        if (uiVisible) {
            uiVisible = false;
            rlTop.startAnimation(animOutTop);
            rlBottom.startAnimation(animOutBottom);
        } else {
            uiVisible = true;
            rlTop.startAnimation(animInTop);
            rlBottom.startAnimation(animInBottom);
        }
    }

    /**
     * Sizes the surface from the video and screen aspect ratios. Example with a 1920x1080 video
     * (1.78) on a 1080x2340 screen (0.46): fit gives 1080 x 607 and crop gives 4160 x 2340. On a
     * 2340x1080 screen (2.17), fit gives 1920 x 1080 and crop gives 2340 x 1316.
     */
    private void correctSize() {
        if (player == null || ! isPrepared) {
            Log.v(TAG, "correctSize, player is null or not prepared, cancel");
            return;
        }

        int videoX = player.getVideoWidth();
        int videoY = player.getVideoHeight();
        float videoProportion = (float) videoX / (float) videoY;

        int screenX = HDevice.getScreenSize(HDevice.WIDTH);
        int screenY = HDevice.getScreenSize(HDevice.HEIGHT);
        float screenProportion = (float) screenX / (float) screenY;

        Log.v(TAG, "correctSize, wideo size: " + videoX + " x " + videoY + ", proportions: " + videoProportion + " > " + screenProportion);

        ViewGroup.LayoutParams lp = svSurface.getLayoutParams();
        
        if (ratioCrop) {
            if (videoProportion < screenProportion) {
                lp.width = screenX;
                lp.height = (int) ((float) screenX / videoProportion);
            } else {
                lp.width = (int) ((float) screenY * videoProportion);
                lp.height = screenY;
            }
        } else { // NO crop
            if (videoProportion < screenProportion) {
                lp.width = (int) ((float) screenY * videoProportion);
                lp.height = screenY;
            } else {
                lp.width = screenX;
                lp.height = (int) ((float) screenX / videoProportion);
            }
        }

        svSurface.setLayoutParams(lp);

        Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.ic_ratio);
        // The ratio icon is tinted with the secondary colour while crop is on and white otherwise,
        // so it also shows the current mode.
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, (ratioCrop ? R.color.colorSecondary : android.R.color.white)));
        ivRatio.setImageDrawable(drawable);

        Log.v(TAG, "correctSize, set layout size: " + lp.width + " x " + lp.height + ", ratioCrop: " + ratioCrop);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.v(TAG, "surfaceCreated");

        // Routes the video output to this surface; the listeners set after it deliver preparation,
        // completion and errors to this activity.
        player.setDisplay(surfaceHolder);
        player.setLooping(false);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.v(TAG, "surfaceChanged, format: " + format + ", width: " + width + ", height: " + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.v(TAG, "surfaceDestroyed");
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.v(TAG, "onPrepared");

        // The duration is in milliseconds, the same unit as the seek bar and the progress loop.
        int duration = mediaPlayer.getDuration();

        // Replaces the loading text that doPlay put in the title.
        tvTitle.setText(sTitle);
        seekBar.setMax(duration);
        seekBar.setEnabled(true);
        ivPlay.setAlpha(1f);

        long m = TimeUnit.MILLISECONDS.toMinutes(duration);
        long s = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(m);
        tvLength.setText(String.format("%02d:%02d", m, s));

        // Must be set before correctSize and doPlay, which both return early while it is false;
        // doPlay then takes its start branch.
        isPrepared = true;
        this.correctSize();
        this.hideLoading();
        this.doPlay();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.v(TAG, "onCompletion");
        // The last progress tick can trail the end by up to a second, so the full length is shown
        // as the final position.
        tvSeek.setText(tvLength.getText().toString());
        // Stops the progress loop and switches the button back to the play icon.
        this.doPause();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.v(TAG, "onError: " + what + ", " + extra);

        // With the flag cleared, the next doPlay resets and prepares the player again instead of
        // calling start.
        isPrepared = false;
        updateProgressHandler.removeCallbacks(updateProgressRunnable);
        this.hideLoading();
        (findViewById(R.id.ivNonet)).setVisibility(View.VISIBLE);

        Toast.makeText(this, getString(R.string.error_player), Toast.LENGTH_LONG).show();
        tvTitle.setText(getString(R.string.error_player));

        // Returning false makes MediaPlayer also call onCompletion; that sets tvSeek to the length
        // text, and its doPause does nothing because isPrepared is already false.
        return false;
    }

    @Override
    public void onClick(View view) {
        Log.v(TAG, "onClick");

        switch (view.getId()) {

            case (R.id.flFrame):
                this.uiToggle();
                break;

            case (R.id.ivBack):
                this.onBackPressed();
                break;

            case (R.id.ivPlay):
                // While the player is not playing, including before preparation or after an error,
                // the tap goes to doPlay, which prepares first when needed.
                if (player != null) {
                    if (player.isPlaying()) {
                        this.doPause();
                    } else {
                        this.doPlay();
                    }
                }
                break;

            case (R.id.ivRatio):
                // The mode is flipped first so correctSize sizes and tints for the new mode;
                // before preparation the flip is kept but nothing is redrawn until onPrepared.
                ratioCrop = ! ratioCrop;
                this.correctSize();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls from the progress loop arrive with fromUser false, so
        // only user drags seek the player.
        if (fromUser) {
            if (player == null || ! isPrepared) {
                Log.v(TAG, "onProgressChanged: player is null or not prepared");
                return;
            }

            Log.v(TAG, "onProgressChanged: " + progress);
            // The progress value is a position in milliseconds, passed straight to seekTo.
            player.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
