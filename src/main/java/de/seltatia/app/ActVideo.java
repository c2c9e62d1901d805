/*
 * Plays one video from the "video" intent extra on a SurfaceView, with slide-away controls, a seek
 * bar and a fit/crop toggle. onCreate reads the extras, binds views and animations and creates the
 * MediaPlayer. surfaceCreated attaches the display and registers this activity as the prepared,
 * completion and error listener. doPlay is reached from onStart, the play button and onPrepared.
 * While the prepared flag is false it resets and prepares asynchronously; onPrepared sets the
 * flag, sizes the surface and calls doPlay again, which starts playback. updateProgressRunnable
 * then reposts itself every second until doPause or onError removes it. Seeking, pausing, sizing
 * and progress updates act only while the flag is true.
 */
package de.seltatia.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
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

import java.util.concurrent.TimeUnit;

import net.zalsarix.util.ContextHolder;
import net.zalsarix.util.DisplayUtil;
import net.zalsarix.util.Logger;

/**
 * Player implementation using a MediaPlayer and SurfaceView.
 */
public class ActVideo extends AppCompatActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	// Player specific fields
	private MediaPlayer player;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	/**
	 * Set true in onPrepared and cleared in onError and onDestroy. doPlay branches on it, and
	 * doPause, correctSize, seeking and progress updates return early while it is false.
	 */
	private boolean prepared;

	// GUI fields
	private AppCompatImageView backButton, playButton, ratioButton, stateView, loadingView;
	private RelativeLayout topBar, bottomBar;
	private FrameLayout frameLayout;
	private AppCompatTextView titleView, seekTimeView, lengthView;
	private AppCompatSeekBar seekBar;
	/**
	 * Flipped by toggleControls. Because it starts true, the first tap on the frame hides the
	 * bars.
	 */
	private boolean controlsVisible = true;
	private Animation slideOutTopAnim, slideInTopAnim, slideOutBottomAnim, slideInBottomAnim, fadeLoadingAnim;
	/**
	 * Created with the activity on the main thread, so the progress runnable it reposts runs there
	 * and can touch views.
	 */
	private Handler handler = new Handler();

	// Passed fields
	private String title, url;

	// Other
	private boolean ratioCrop = false;

	// Flash state status icon
	private void flashState(int resource) {
		Logger.debug("ActVideo", "flashState");
		// The alpha is reset to fully opaque before each flash, and the listener sets the icon to
		// GONE when the fade ends.
		stateView.setImageResource(resource);
		stateView.setVisibility(View.VISIBLE);
		stateView.setAlpha(1.0f);
		Animation flashOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_video_state);
		flashOut.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation arg0) {
				stateView.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation arg0) { }
			@Override
			public void onAnimationStart(Animation arg0) { }
		});
		stateView.startAnimation(flashOut);
	}

	// Load data from intent
	private void readIntentData(Intent intent) {
		// A missing intent or missing extras leave url and title null. doPlay then refuses to
		// start.
		if (intent == null) {
			Logger.error("ActVideo", "readIntentData, intent is null");
			return;
		}
		Bundle extras = intent.getExtras();
		if (extras == null) {
			Logger.error("ActVideo", "readIntentData, extras are null");
			return;
		}
		url = extras.getString("video");
		title = extras.getString("title");
	}

	// Display loading indicator
	private void showLoading() {
		Logger.debug("ActVideo", "showLoading");
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startAnimation(fadeLoadingAnim);
	}

	// Hide loading indicator
	private void hideLoading() {
		Logger.debug("ActVideo", "hideLoading");
		loadingView.setVisibility(View.GONE);
		// The running loading animation is cancelled and detached, not just hidden.
		Animation animation = loadingView.getAnimation();
		if (animation != null) {
			animation.cancel();
			loadingView.setAnimation(null);
		}
	}

	// Handle Play - either prepareAsync or continue simple play
	// We start playback when we tap play OR when onPrepared is reported by the player
	private void doPlay() {
		if (url == null) {
			Logger.error("ActVideo", "doPlay, video uri string is null, cancel");
			return;
		}
		// Unprepared path: resets and prepares asynchronously. onPrepared then sets prepared and
		// calls doPlay again, which takes the start branch. An exception here is shown as a
		// player error.
		if (!prepared) { // prepareAsync
			Logger.debug("ActVideo", "doPlay, player is not prepared, prepareAsync...");
			findViewById(R.id.ivNonet).setVisibility(View.GONE);
			showLoading();
			playButton.setAlpha(0.5f); // block play button
			titleView.setText(getString(R.string.loading));
			try {
				// reset() puts the player back to idle, so setDataSource is accepted even after an
				// earlier preparation or an error.
				player.reset();
				player.setDataSource(ContextHolder.getContext(), Uri.parse(url));
				player.prepareAsync(); // start() on onPrepare
			} catch (Exception e) {
				Logger.error("ActVideo", "doPlay, Exception: " + e.getMessage());
				onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		} else {
			Logger.debug("ActVideo", "doPlay, player is prepared, start playing...");
			// The isPlaying check stops a repeated doPlay, for example from onPrepared after a
			// tap, from restarting playback and posting the progress runnable again.
			if (!player.isPlaying()) {
				player.start(); // called from here
				flashState(R.drawable.ic_play_shadow);
				playButton.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_pause, null));
				// Start the Runnable immediately
				runOnUiThread(updateProgressRunnable);
			}
		}
	}

	// Handle Pause - only call player.pause() if not done yet
	private void doPause() {
		if (player == null || !prepared) {
			Logger.debug("ActVideo", "doPause, player is null or not prepared, cancel");
			return;
		}
		Logger.debug("ActVideo", "doPause");
		if (player.isPlaying()) {
			player.pause(); // called from here
		}
		// Callbacks are removed even when the player was already paused, so the progress chain
		// always stops here.
		handler.removeCallbacks(updateProgressRunnable);
		playButton.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_play, null));
		flashState(R.drawable.ic_pause_shadow);
	}

	// (Un)hide player controls
	private void toggleControls() {
		Logger.debug("ActVideo", "uiToggle");
		// Uses the fill-after animations loaded once in onCreate. The bars' visibility flags are
		// not changed.
		if (controlsVisible) { // hide
			controlsVisible = false;
			topBar.startAnimation(slideOutTopAnim);
			bottomBar.startAnimation(slideOutBottomAnim);
		} else { // show
			controlsVisible = true;
			topBar.startAnimation(slideInTopAnim);
			bottomBar.startAnimation(slideInBottomAnim);
		}
	}

	// Correct surfaceView size and display FIT params
	private void correctSize() {
		if (player == null || !prepared) {
			Logger.debug("ActVideo", "correctSize, player is null or not prepared, cancel");
			return;
		}

		// Example: on a screen of width 1920 and height 1080 (ratio 1.78), a 640x480 video (ratio
		// 1.33) is narrower, so it fits at 1440x1080. With ratioCrop the choice flips and gives
		// 1920x1440, which is taller than the screen.
		int vwidth = player.getVideoWidth();
		int vheight = player.getVideoHeight();
		float vratio = (float) vwidth / (float) vheight;
		int width = DisplayUtil.getSize(ContextHolder.getContext(), 2);
		int height = DisplayUtil.getSize(ContextHolder.getContext(), 3);
		float ratio = (float) width / (float) height;

		Logger.debug("ActVideo", "correctSize, wideo size: " + vwidth + " x " +
				vheight + ", proportions: " + vratio + " > " + ratio);
		ViewGroup.LayoutParams params = surfaceView.getLayoutParams();

		boolean fit = vratio < ratio;
		if (ratioCrop) { fit = !fit; }
		if (fit) {
			params.width = (int) (height * vratio);
			params.height = height;
		} else {
			params.width = width;
			params.height = (int) (width / vratio);
		}
		surfaceView.setLayoutParams(params);
		Drawable dr = AppCompatResources.getDrawable(this, R.drawable.ic_ratio);
		// The color picked is colorSecondary while crop mode is on and white otherwise.
		android.support.v4.b.a.a.a(dr, ContextCompat.getColor(this, ratioCrop ? R.color.colorSecondary : android.R.color.white));
		ratioButton.setImageDrawable(dr);
		Logger.debug("ActVideo", "correctSize, set layout size: " + params.width + " x " + params.height + ", ratioCrop: " + ratioCrop);
	}

	// Life-cycle callback, set up views and player
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		// The intent is read before the views are bound so that titleView can show the title
		// straight away.
		readIntentData(getIntent());

		backButton = (AppCompatImageView) findViewById(R.id.ivBack); backButton.setOnClickListener(this);
		playButton = (AppCompatImageView) findViewById(R.id.ivPlay); playButton.setOnClickListener(this);
		ratioButton = (AppCompatImageView) findViewById(R.id.ivRatio); ratioButton.setOnClickListener(this);
		topBar = (RelativeLayout) findViewById(R.id.rlTop);
		bottomBar = (RelativeLayout) findViewById(R.id.rlBottom);
		seekBar = (AppCompatSeekBar) findViewById(R.id.seekBar); seekBar.setOnSeekBarChangeListener(this);
		stateView = (AppCompatImageView) findViewById(R.id.ivState);
		loadingView = (AppCompatImageView) findViewById(R.id.ivLoading);
		Typeface tf = Typeface.createFromAsset(getAssets(), "font/roboto-slab-v6-latin-regular.ttf");
		titleView = (AppCompatTextView) findViewById(R.id.tvTitle);
		titleView.setTypeface(tf);
		titleView.setText(title);
		seekTimeView = (AppCompatTextView) findViewById(R.id.tvSeek);
		lengthView = (AppCompatTextView) findViewById(R.id.tvLength);

		slideOutTopAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
		slideInTopAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		slideOutBottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
		slideInBottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		fadeLoadingAnim = AnimationUtils.loadAnimation(this, R.anim.fade_loading);

		// Fill-after keeps the bars at the animation's end position, because their visibility is
		// never changed.
		slideOutTopAnim.setFillAfter(true);
		slideInTopAnim.setFillAfter(true);
		slideOutBottomAnim.setFillAfter(true);
		slideInBottomAnim.setFillAfter(true);

		frameLayout = (FrameLayout) findViewById(R.id.flFrame);
		frameLayout.setOnClickListener(this);

		surfaceView = (SurfaceView) findViewById(R.id.svSurface);
		surfaceHolder = surfaceView.getHolder();
		// Only the surface callback is registered here. The player's own listeners are attached
		// once the surface exists, in surfaceCreated.
		surfaceHolder.addCallback(this);

		// A single player serves the whole activity life. Every prepare cycle reuses it after a
		// reset().
		player = new MediaPlayer();
	}

	// Life-cycle callback, release the player
	@Override
	protected void onDestroy() {
		Logger.debug("ActVideo", "onDestroy");
		// doPause runs while prepared is still true, so it can pause and remove the progress
		// callbacks. Clearing prepared afterwards makes the guarded methods skip the released
		// player.
		doPause();
		player.release();
		prepared = false;
		((FrameLayout) surfaceView.getParent()).removeAllViews();
		super.onDestroy();
	}

	// Life-cycle callback, pause playback
	@Override
	protected void onPause() {
		Logger.debug("ActVideo", "onPause");
		// Pausing here stops the progress runnable while the activity is not in the foreground.
		doPause();
		super.onPause();
	}

	// Life-cycle start callback
	@Override
	protected void onStart() {
		super.onStart();
		// Each return to the foreground calls doPlay. This resumes a prepared player, or prepares
		// one that is not yet prepared.
		Logger.debug("ActVideo", "onStart");
		// we don't call doPlay() on surfaceCreated
		doPlay();
	}

	// Recalculate surfaceView layouts for different orientations
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.debug("ActVideo", "onConfigurationChanged");
		// Recomputes the surface size for the new screen width and height.
		correctSize();
	}

	// Surface destroyed callback
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.debug("ActVideo", "surfaceDestroyed");
	}

	// Playback is prepared, show duration and begin playing
	@Override
	@SuppressLint("DefaultLocale")
	public void onPrepared(MediaPlayer player) {
		Logger.debug("ActVideo", "onPrepared");
		// The duration in milliseconds becomes the seek bar maximum, so seek bar progress and
		// seekTo positions share the same unit.
		int duration = player.getDuration();
		titleView.setText(title);
		seekBar.setMax(duration);
		seekBar.setEnabled(true);
		playButton.setAlpha(1.0f);
		// Example: 125000 ms gives 2 minutes and 125-120=5 seconds, so "02:05". Minutes do not
		// wrap at 60, so 3725000 ms shows as "62:05".
		lengthView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration),
				TimeUnit.MILLISECONDS.toSeconds(duration) -
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
		// The flag is set before correctSize and doPlay, because correctSize returns early and
		// doPlay would prepare again while it is false.
		prepared = true;
		correctSize();
		hideLoading();
		doPlay(); // starts here
	}

	// Playback completed, show full length and pause
	@Override
	public void onCompletion(MediaPlayer player) {
		Logger.debug("ActVideo", "onCompletion");
		// Copies the length text so the time label shows the full duration rather than the last
		// one-second tick.
		seekTimeView.setText(lengthView.getText().toString());
		// prepared stays true, so the next play tap calls start() on the same prepared player.
		doPause();
	}

	// Progress update runnable, reschedules itself every second
	private Runnable updateProgressRunnable = new Runnable() {
		@SuppressLint("DefaultLocale")
		public void run() {
			// positions are read only from a prepared player, and the same mm:ss format as the
			// length label is used.
			if (player != null && prepared) {
				int pos = player.getCurrentPosition();
				seekBar.setProgress(pos);
				seekTimeView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(pos),
						TimeUnit.MILLISECONDS.toSeconds(pos) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(pos))));
			} else {
				Logger.debug("ActVideo", "updateProgressRunnable, run, player is null or not prepared");
			}
			// Reposts itself even when not prepared. Only removeCallbacks in doPause or onError
			// ends the chain.
			handler.postDelayed(this, 1000);
		}
	};

	// Button Callback
	@Override
	public void onClick(View v) {
		Logger.debug("ActVideo", "onClick");
		switch(v.getId()) {
			case R.id.ivBack:
				onBackPressed();
			break;
			case R.id.ivPlay:
				// The button toggles on isPlaying, so a tap while the player is unprepared or has
				// failed goes to doPlay, which prepares again.
				if (player != null) {
					if (player.isPlaying()) {
						doPause();
					} else {
						doPlay();
					}
				}
			break;
			case R.id.ivRatio:
				// Flips between fitting the whole frame and filling the screen, then re-sizes the
				// surface at once.
				ratioCrop = !ratioCrop;
				correctSize();
			break;
			case R.id.flFrame:
				toggleControls();
			break;
		}
	}

	// Seekbar changed callback
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The runnable's own setProgress calls arrive with fromUser false, so they do not turn
		// into seekTo calls.
		if (fromUser) {
			if (player == null || !prepared) {
				Logger.debug("ActVideo", "onProgressChanged: player is null or not prepared");
				return;
			}
			Logger.debug("ActVideo", "onProgressChanged: " + progress);
			player.seekTo(progress);
		}
	}

	// Seekbar change started callback
	@Override
	public void onStartTrackingTouch(SeekBar arg0) { }
	// Seekbar change stopped callback
	@Override
	public void onStopTrackingTouch(SeekBar arg0) { }

	// Surface changed callback, nothing yet
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int format, int width, int height) {
		Logger.debug("ActVideo", "surfaceChanged, format: " + format + ", width: " + width + ", height: " + height);
	}

	// Surface created callback
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.debug("ActVideo", "surfaceCreated");
		// The display must be set on the player before frames can appear. Listener registration
		// also happens here, so onPrepared can only fire for preparations begun after the surface
		// exists.
		player.setDisplay(holder);
		player.setLooping(false);
		player.setOnPreparedListener(this); // start() callback here
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	// Error callback during preparation or playback
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.debug("ActVideo", "onError: " + what + ", " + extra);
		// Clearing prepared makes the next doPlay reset and prepare again, and stops seeking and
		// progress updates.
		prepared = false;
		handler.removeCallbacks(updateProgressRunnable);
		hideLoading();
		findViewById(R.id.ivNonet).setVisibility(View.VISIBLE);
		Toast.makeText(this, getString(R.string.error_player), Toast.LENGTH_LONG).show();
		titleView.setText(getString(R.string.error_player));
		// Returning false means the MediaPlayer also calls onCompletion. There doPause returns
		// early because prepared is now false.
		return false;
	}
}
