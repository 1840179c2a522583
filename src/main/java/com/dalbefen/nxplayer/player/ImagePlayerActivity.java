/*
 * Runs a full-screen image slideshow over a playlist, with transition effects, a zoom-and-pan
 * display effect, optional background music from a bound audio service, and remote-control hooks.
 * onCreate builds the playlist from a "fileName" extra or a VIEW intent and adds one slide per
 * entry. It then reads the timing and effect preferences and starts auto-cycling only when there
 * is more than one image. The settings dialog's spinners write preferences, and
 * onSharedPreferenceChanged applies each change to the running slider, animation or music.
 * mIsAutoCycle is the shared playing flag that the remote player, play/pause and the lifecycle
 * callbacks read. mAudioPlayer stays null until the service connects after onStart binds it.
 */
package com.dalbefen.nxplayer.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.ViewUtils;
import com.dalbefen.nxplayer.common.XmlPlaylistItem;
import com.dalbefen.nxplayer.common.XmlPlaylistParser;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;
import com.dalbefen.nxplayer.player.Playlist.PlayMode;
import com.dalbefen.nxplayer.player.audio.AudioPlaybackService;
import com.dalbefen.nxplayer.player.audio.AudioPlaybackService.LocalBinder;
import com.dalbefen.nxplayer.player.imageplayer.KenBurnsAnimation;
import com.dalbefen.nxplayer.player.remoteplayer.IRemotePlayer;
import com.dalbefen.nxplayer.player.remoteplayer.RemotePlayerNative;
import com.dalbefen.nxplayer.widget.BannerAdTargetForPlayer;
import com.dalbefen.nxplayer.widget.ImageSliderLayout;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderLayout.Transformer;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView.OnSliderClickListener;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx.OnPageChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ImagePlayerActivity extends AppCompatActivity implements OnSliderClickListener, OnSharedPreferenceChangeListener, OnPageChangeListener {
	/**
	 * In random mode onPageSelected picks a new transformer for every page. In fixed mode the
	 * transformer stays at preference value minus one, so value 1 selects TRANSFORMERS[0].
	 */
	private static final int ANIMATION_MODE_RANDOM = 0;
	private static final int ANIMATION_MODE_FIXED = 1;

	private ImageSliderLayout mSlider;
	private String mFilename = null;
	private int mTransformerIndex = 0;
	private int mtransitionAnimationMode = ANIMATION_MODE_RANDOM;
	private LinearLayout mController;
	private ImageButton mButtonPlayPause;
	/**
	 * 0 means no background music; a value n > 0 refers to mMusicItems.get(n - 1). The settings
	 * spinner uses the same numbering, with position 0 as its "none" entry.
	 */
	private int mBackgroundMusicIndex = 0;
	private int mtransitionDuration = 1000; // animation
	private int mDisplayDuration = 2000; // effect
	/**
	 * Milliseconds between slides, always transition plus display time; for example 2000 + 3000
	 * gives a 5000 ms period.
	 */
	private int mSliderDuration = 3000;
	private KenBurnsAnimation mDisplayAnimation = new KenBurnsAnimation();
	private Playlist mPlaylist;
	/**
	 * Zero-based slide to show first, taken from the playlist's own index or from saved instance
	 * state.
	 */
	private int mCurIndexToPlay;

	private AudioPlaybackService mAudioPlayer;
	private List<XmlPlaylistItem> mMusicItems;
	/**
	 * Set only after onServiceConnected has stored mAudioPlayer.
	 */
	private boolean mBound = false;

	private BannerAdTargetForPlayer mBannerAdTarget;
	private RemotePlayerNative mRemotePlayerNative;

	/**
	 * The remote-control side of the slideshow. Position and duration are the slide number and
	 * the number of slides.
	 */
	private class RemotePlayer implements IRemotePlayer {
		@Override
		public String getTitle() {
			// Uses the slider's zero-based position directly as the playlist index and falls back
			// to an empty title when no item is returned.
			Sample item = mPlaylist.get(mSlider.getCurrentPosition());
			return item != null ? item.getTitle() : "";
		}

		@Override
		public MediaType getType() {
			return MediaType.IMAGE;
		}

		@Override
		public long getPosition() {
			// Reported one-based, so the first slide reads as 1 of size; an empty playlist reports
			// 0.
			return mPlaylist.size() > 0 ? mSlider.getCurrentPosition() + 1 : 0;
		}

		@Override
		public long getDuration() {
			return mPlaylist.size();
		}

		@Override
		public boolean isPlaying() {
			return mIsAutoCycle;
		}

		@Override
		public boolean getPrevNextEnabled() {
			return mPlaylist.size() > 1;
		}

		@Override
		public void play() {
			// Guarded because play() also advances one slide, so a repeated play command would
			// otherwise skip an image.
			if (!mIsAutoCycle) ImagePlayerActivity.this.play();
		}

		@Override
		public void pause() {
			if (mIsAutoCycle) ImagePlayerActivity.this.pause(true);
		}

		@Override
		public void stop() {
			finish();
		}

		@Override
		public void prev() {
			if (mPlaylist.size() > 1) mSlider.movePrevPosition();
		}

		@Override
		public void next() {
			if (mPlaylist.size() > 1) mSlider.moveNextPosition();
		}

		@Override
		public void setPosition(long pos) {
			// Converts the one-based remote position back to a slide index; for example 3 of 5
			// selects index 2, and values outside 1..size are ignored.
			if (pos >= 1 && pos <= mPlaylist.size()) mSlider.setCurrentPosition((int) pos - 1);
		}
	}

	/**
	 * True while slides advance automatically. The remote player, the play/pause button, onStart
	 * and onRestart all read it.
	 */
	private boolean mIsAutoCycle = false;
	/**
	 * Ten preset transitions. A fixed-mode preference value k selects index k - 1, and random mode
	 * draws any index from 0 to 9.
	 */
	private final SliderLayout.Transformer[] TRANSFORMERS = new SliderLayout.Transformer[] {
			Transformer.Accordion,
			Transformer.Background2Foreground,
			Transformer.CubeIn,
			Transformer.DepthPage,
			Transformer.FlipHorizontal,
			Transformer.RotateDown,
			Transformer.RotateUp,
			Transformer.ZoomIn,
			Transformer.ZoomOut,
			Transformer.ZoomOutSlide };

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(
				ComponentName className,
				IBinder service) {
			// The cast assumes the bound service hands back its LocalBinder.
			LocalBinder binder = (LocalBinder) service;

			mAudioPlayer = binder.getService();
			mAudioPlayer.setNotificationVisibility(false);

			// Starts the music playlist chosen in preferences, then pauses it at once if the
			// slideshow is not cycling, so the music matches the slideshow's state.
			if (mBackgroundMusicIndex > 0) {
				XmlPlaylistItem item = mMusicItems.get(mBackgroundMusicIndex - 1);
				String file = M3uPlaylistParser.getPlaylistFileName(item.getName(), item.getBackuped());
				mAudioPlayer.play(file);
				if (!mIsAutoCycle) {
					mAudioPlayer.pause();
				}
			}
			mAudioPlayer.setPlayMode(PlayMode.SHUFFLE);
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

	/**
	 * Maps the stored scale-type preference to the slider's scale types: 0 Fit, 1 CenterInside, 2
	 * CenterCrop. Any other number leaves Fit.
	 */
	private BaseSliderView.ScaleType getScaleType() {
		BaseSliderView.ScaleType result = BaseSliderView.ScaleType.Fit;
		int scaleTypeValue = Integer.parseInt(PreferencesHandler.getString(ImagePlayerActivity.this, getString(R.string.pref_key_imageplayer_scaletype), getString(R.string.pref_imageplayer_scaletype_default_value)));
		switch (scaleTypeValue) {
		case 0:
			result = BaseSliderView.ScaleType.Fit;
			break;
		case 1:
			result = BaseSliderView.ScaleType.CenterInside;
			break;
		case 2:
			result = BaseSliderView.ScaleType.CenterCrop;
			break;
		}
		return result;
	}

	protected void onCreate(
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before setContentView so that the layout inflates with the full-screen
		// image-player theme.
		setTheme(R.style.AppTheme_Dark_NoActionBar_Fullscreen_ImagePlayer);

		setContentView(R.layout.activity_imageplayer);

		// for opened externally
		Intent intent = getIntent();

		// Keep the screen on always during this activity
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mPlaylist = new Playlist();
		mCurIndexToPlay = 0;

		String action = getIntent().getAction();

		// A "fileName" extra takes precedence over a VIEW intent. The playlist is built from that
		// source and reports which entry to start at.
		if (intent.getStringExtra("fileName") != null) {
			mFilename = intent.getStringExtra("fileName");

			if (mFilename != null) {

				mPlaylist.setSource(mFilename);
				mCurIndexToPlay = mPlaylist.getIndex();
			}
		}
		else if (Intent.ACTION_VIEW.equals(action)) {
			// A VIEW intent yields a one-item playlist built from its data URI, starting at slide
			// 0; the URI string is kept as mFilename for onDestroy.
			Uri[] urisToBePlayed = new Uri[1];
			urisToBePlayed[0] = intent.getData();
			mFilename = intent.getData().toString();

			mPlaylist.setSource(this, urisToBePlayed);
			mCurIndexToPlay = 0;
		}

		// Loaded here so that the background-music preference name can be matched to a playlist
		// index below and in later changes.
		mMusicItems = XmlPlaylistParser.readPlaylistsList(MediaType.AUDIO, MediaType.AUDIO);

		mSlider = findViewById(R.id.slider);

		if (mPlaylist.size() > 0) {
			BaseSliderView.ScaleType scaleType = getScaleType();

			// convert filenames to urls
			for (int i = 0; i < mPlaylist.size(); i++) {
				String url = mPlaylist.get(i).getFilename();
				File file = new File(url);
				if (FileUtils.isFile(file)) {
					url = "file://" + mPlaylist.get(i).getFilename();
				}
				DefaultSliderView slideView = new ImageSliderLayout.Slide(this);
				slideView
					.description(url)
					.image(url)
					.setScaleType(scaleType)
					.setOnSliderClickListener(this);

				mSlider.addSlider(slideView);
			}
		}

		// animation
		int pref_anim_value = Integer.parseInt(PreferencesHandler.getString(ImagePlayerActivity.this, getString(R.string.pref_key_imageplayer_transition_duration), getString(R.string.pref_imageplayer_transition_duration_default_value)));
		// The preference is in seconds. A 0 is raised to 1 so the transition never has zero
		// length, so "2" gives 2000 ms.
		if (pref_anim_value == 0) pref_anim_value = 1;
		mtransitionDuration = pref_anim_value * 1000;  
		mSlider.setSliderTransformDuration(mtransitionDuration, null);

		// effect 
		pref_anim_value = Integer.parseInt(PreferencesHandler.getString(ImagePlayerActivity.this, getString(R.string.pref_key_imageplayer_display_duration), getString(R.string.pref_imageplayer_display_duration_default_value)));
		// Same seconds-to-milliseconds rule for the time each image is shown, also with a minimum
		// of one second.
		if (pref_anim_value == 0) pref_anim_value = 1;
		mDisplayDuration = pref_anim_value * 1000;  
		mDisplayAnimation.setDuration(mDisplayDuration);

		mSliderDuration = mtransitionDuration + mDisplayDuration; 

		pref_anim_value = Integer.parseInt(PreferencesHandler.getString(ImagePlayerActivity.this, getString(R.string.pref_key_imageplayer_transition_animationtype), getString(R.string.pref_imageplayer_animation_default_value)));
		// 0 selects random mode; any other value v selects fixed mode with index v - 1, clamped to
		// the last transformer. A value of 12 would give index 11 and end up at 9.
		if (pref_anim_value == 0) {
			mtransitionAnimationMode = ANIMATION_MODE_RANDOM;
		}
		else {
			mtransitionAnimationMode = ANIMATION_MODE_FIXED;
			mTransformerIndex = pref_anim_value - 1;
			if (mTransformerIndex >= TRANSFORMERS.length) {
				mTransformerIndex = TRANSFORMERS.length - 1;
			}
		}

		// Display animation
		pref_anim_value = Integer.parseInt(PreferencesHandler.getString(ImagePlayerActivity.this, getString(R.string.pref_key_imageplayer_display_effecttype), getString(R.string.pref_imageplayer_display_effecttype_default_value)));
		// Values 0 to 3 select none, zoom, zoom-and-move and zoom-move-and-back; any other value
		// leaves the animation's current mode.
		switch (pref_anim_value) {
		case 0:
			mDisplayAnimation.setMode(KenBurnsAnimation.Mode.NONE);
			break;
		case 1:
			mDisplayAnimation.setMode(KenBurnsAnimation.Mode.ZOOMONLY);
			break;
		case 2:
			mDisplayAnimation.setMode(KenBurnsAnimation.Mode.ZOOMANDMOV);
			break;
		case 3:
			mDisplayAnimation.setMode(KenBurnsAnimation.Mode.ZOOMMOVEANDBACK);
			break;
		}

		// Zoom factor
		pref_anim_value = Integer.parseInt(PreferencesHandler.getString(ImagePlayerActivity.this, getString(R.string.pref_key_imageplayer_display_zoomfactor), getString(R.string.pref_imageplayer_display_zoomfactor_default_value)));
		switch (pref_anim_value) {
		case 0:
			mDisplayAnimation.setZoomFactor(KenBurnsAnimation.ZoomFactor.SMALL);
			break;
		case 1:
			mDisplayAnimation.setZoomFactor(KenBurnsAnimation.ZoomFactor.NORAML);
			break;
		case 2:
			mDisplayAnimation.setZoomFactor(KenBurnsAnimation.ZoomFactor.LARGE);
			break;
		}

		// Finds the stored playlist name among mMusicItems and stores its position plus one; with
		// no match or no playlists the index stays 0 (no music).
		mBackgroundMusicIndex = 0;
		String music = PreferencesHandler.getString(ImagePlayerActivity.this, getString(R.string.pref_key_imageplayer_backgroundaudio), ""); 
		if (music != null && mMusicItems.size() != 0) {
			for (int i = 0; i < mMusicItems.size(); i++) {
				if (mMusicItems.get(i).getName().equals(music)) {
					mBackgroundMusicIndex = i + 1;
					break;
				}
			}
		}

		// A saved position wins over the intent's start index but is reset to 0 if it no longer
		// fits the playlist, for example after the playlist shrank.
		if (savedInstanceState != null) {
			mCurIndexToPlay = savedInstanceState.getInt("currentPosition", 0);

			if (mCurIndexToPlay >= mPlaylist.size()) {
				mCurIndexToPlay = 0;
			}
		}

		// In random mode mTransformerIndex is still 0 here, so the first transition uses the first
		// preset until onPageSelected picks another.
		mSlider.setPresetTransformer(TRANSFORMERS[mTransformerIndex]);
		mSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
		mSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
		mSlider.setCustomAnimation(mDisplayAnimation);
		mSlider.addOnPageChangeListener(this);

		// With several images the slideshow goes immersive and starts cycling. With one image or
		// none, the system bars stay, the zoom effect is turned off and nothing cycles.
		if (mPlaylist.size() > 1) {
			mSlider.setCurrentPosition(mCurIndexToPlay);
			hideSystemUI();
			mIsAutoCycle = true;
			updateSlider();
		}
		else {
			showSystemUI();
			mDisplayAnimation.setMode(KenBurnsAnimation.Mode.NONE);
			mIsAutoCycle = false;
			mSlider.stopAutoCycle();
		}

		// Controller
		mController = findViewById(R.id.layout_controller);
		mController.setVisibility(View.INVISIBLE);

		mButtonPlayPause = findViewById(R.id.button_playpause);
		// Play/pause does nothing useful with a single image, so the button is hidden.
		if (mPlaylist.size() <= 1) {
			// Hide disabled UI elements
			mButtonPlayPause.setVisibility(View.INVISIBLE);
		}

		if (mIsAutoCycle) {
			mButtonPlayPause.setImageResource(R.drawable.ic_pause_circle_28dp);
		}
		else {
			mButtonPlayPause.setImageResource(R.drawable.ic_play_circle_28dp);
		}
		mButtonPlayPause.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each controller button calls showController first so that the 4 s auto-hide
				// timer restarts on every press.
				showController();
				handlePlayPause();
			}
		});

		ImageButton button = findViewById(R.id.button_settings);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showController();
				handleSettings();
			}
		});

		button = findViewById(R.id.button_share);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showController();
				handleShare();
			}
		});

		button = findViewById(R.id.button_rotate);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showController();

				// implementation of capturing the device orientation
				int screenOrientation = getRequestedOrientation();
				// While the orientation is unspecified, it is first locked to what the screen
				// currently shows (rotation 0 or 180 becomes portrait, 90 or 270 becomes
				// landscape), so the toggle below flips relative to the visible layout. Exceptions
				// are swallowed, which leaves the value unspecified and leads to landscape.
				if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
					try {
						WindowManager windowManager =  (WindowManager)getSystemService(Context.WINDOW_SERVICE);
						int rotation = windowManager.getDefaultDisplay().getRotation();

						switch (rotation) {
						case Surface.ROTATION_0:
							//  0 degree natural position is Portrait
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
						case Surface.ROTATION_180:
							// 180 degree reverse portrait position
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
						case Surface.ROTATION_270:
							// 270 degree landscape position
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						case Surface.ROTATION_90:
							// 90 degree landscape position
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						}

						screenOrientation = getRequestedOrientation();
					} catch (Exception e) {}
				}

				// Toggle: a landscape lock becomes portrait, and every other value, including
				// portrait, becomes landscape.
				if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					// change to portrait
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				else {
					// change to landscape
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		});

		mBannerAdTarget = new BannerAdTargetForPlayer(this, true, true);
		mRemotePlayerNative = new RemotePlayerNative(this, new RemotePlayer());

		// Lets preference changes made in the settings dialog reach onSharedPreferenceChanged
		// while the slideshow runs; onDestroy unregisters it first.
		PreferencesHandler.registerListener(this, this);
	}

	@Override
	protected void onDestroy() {
		PreferencesHandler.unregisterListener(this, this);

		// Remembers the source for a later resume, cutting any query part, so "pics/list?x=1" is
		// stored as "pics/list" together with the playlist's index.
		if (mFilename !=null) {
			String filename = mFilename;
			if (mFilename.contains("?")) {
				filename = mFilename.substring(0, mFilename.indexOf("?"));
			}
			PreferencesHandler.setLastPlaySource(this, MediaType.IMAGE, filename, mPlaylist.getIndex(), 0);
		}

		unbindService(mConnection);
		mBound = false;

		if (mAudioPlayer != null) {
			// Besides unbinding, the music service is asked to stop itself so that music does not
			// outlive the slideshow.
			mAudioPlayer.stopSelf();
		}

		if (mBannerAdTarget != null) {
			mBannerAdTarget.destroy();
		}
		mRemotePlayerNative.release();

		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(
			int keyCode,
			KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// The first centre press shows the controller; a press while it is visible opens the
			// settings dialog.
			if (mController.getVisibility() == View.INVISIBLE) {
				showController();
			}
			else {
				handleSettings();
			}
			return true;
		default:
			break;
		}

		return super.onKeyUp(
			keyCode,
			event);
	}

	@Override
	protected void onNewIntent(
			Intent intent) {
		super.onNewIntent(intent);

		// The new intent is stored before recreate so that the rebuilt onCreate reads the new
		// source instead of the old one.
		setIntent(intent);
		recreate();
	}

	@Override
	public void onPageScrollStateChanged(
			int arg0) {
	}

	@Override
	public void onPageScrolled(
			int arg0,
			float arg1,
			int arg2) {
	}

	@Override
	public void onPageSelected(
			int arg0) {
		// In random mode every page change picks the transformer for the next transition.
		if (mtransitionAnimationMode == ANIMATION_MODE_RANDOM) {
			mTransformerIndex = new Random().nextInt(TRANSFORMERS.length);
			mSlider.setPresetTransformer(TRANSFORMERS[mTransformerIndex]);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Music and the ad pause while the activity is in the background; the slider itself is
		// stopped in onStop.
		if (mAudioPlayer != null) {
			mAudioPlayer.pause();
		}
		if (mBannerAdTarget != null) {
			mBannerAdTarget.pause();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When coming back while cycling, music resumes if one is selected and idle, and the
		// slideshow moves on one slide at once.
		if (mIsAutoCycle) {
			if (mBackgroundMusicIndex != 0) {
				if (mAudioPlayer != null && !mAudioPlayer.isPlaying()) {
					mAudioPlayer.play();
				}
			}

			if (mPlaylist.size() > 1) {
				mSlider.moveNextPosition();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mBannerAdTarget != null) {
			mBannerAdTarget.resume();
		}
	}

	@Override
	protected void onSaveInstanceState(
			Bundle outState) {
		try {
			// Any failure while reading the position is swallowed so that saving state still
			// completes; onCreate falls back to the intent's index.
			outState.putInt("currentPosition", mSlider.getCurrentPosition());
		}
		catch (Exception e) {}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences,
			String key) {
		// A new transition length recomputes the slide period and restarts cycling after 100 ms.
		// This also marks the slideshow as playing even if it had been paused.
		if (getString(R.string.pref_key_imageplayer_transition_duration).equals(key)) {
			int pref_anim_value = Integer.parseInt(PreferencesHandler.getString(ImagePlayerActivity.this, getString(R.string.pref_key_imageplayer_transition_duration), getString(R.string.pref_imageplayer_transition_duration_default_value)));
			if (pref_anim_value == 0) {
				pref_anim_value = 1;
			}
			mtransitionDuration = pref_anim_value * 1000;
			mSliderDuration = mtransitionDuration + mDisplayDuration; 
			mSlider.setSliderTransformDuration(mtransitionDuration, null);
			mSlider.startAutoCycle(100, mSliderDuration, true);

			mIsAutoCycle = true;
		}
		else if (getString(R.string.pref_key_imageplayer_transition_animationtype).equals(key)) {
			// 0 switches to random mode and keeps the current transformer until the next page
			// change; a positive value applies its preset at once.
			int pref_anim_value = Integer.parseInt(PreferencesHandler.getString(ImagePlayerActivity.this, getString(R.string.pref_key_imageplayer_transition_animationtype), getString(R.string.pref_imageplayer_animation_default_value)));
			if (pref_anim_value == 0) {
				mtransitionAnimationMode = ANIMATION_MODE_RANDOM;
			}
			else {
				mtransitionAnimationMode = ANIMATION_MODE_FIXED;
			}

			if (pref_anim_value > 0) {
				mTransformerIndex = pref_anim_value - 1;
				mSlider.setPresetTransformer(TRANSFORMERS[mTransformerIndex]);
			}
		}
		else if (getString(R.string.pref_key_imageplayer_scaletype).equals(key)) {
			// The new scale type is applied to every existing slide, and the slider then moves
			// forward two positions.
			BaseSliderView.ScaleType scaleType = getScaleType();
			for (int i = 0; i < mSlider.size(); i++) {
				mSlider.getSliderView(i).setScaleType(scaleType);
			}

			mSlider.moveNextPosition();
			mSlider.moveNextPosition();
		}
		else if (getString(R.string.pref_key_imageplayer_display_effecttype).equals(key)) {
			int pref_anim_value = Integer.parseInt(PreferencesHandler.getString(ImagePlayerActivity.this, getString(R.string.pref_key_imageplayer_display_effecttype), getString(R.string.pref_imageplayer_display_effecttype_default_value)));
			switch (pref_anim_value) {
			case 0:
				mDisplayAnimation.setMode(KenBurnsAnimation.Mode.NONE);
				break;
			case 1:
				mDisplayAnimation.setMode(KenBurnsAnimation.Mode.ZOOMONLY);
				break;
			case 2:
				mDisplayAnimation.setMode(KenBurnsAnimation.Mode.ZOOMANDMOV);
				break;
			case 3:
				mDisplayAnimation.setMode(KenBurnsAnimation.Mode.ZOOMMOVEANDBACK);
				break;
			}

			// Moves to the next slide so that a fresh image is displayed under the newly chosen
			// effect.
			mSlider.moveNextPosition();
		}
		else if (getString(R.string.pref_key_imageplayer_display_zoomfactor).equals(key)) {
			int pref_anim_value = Integer.parseInt(PreferencesHandler.getString(ImagePlayerActivity.this, getString(R.string.pref_key_imageplayer_display_zoomfactor), getString(R.string.pref_imageplayer_display_zoomfactor_default_value)));
			switch (pref_anim_value) {
			case 0:
				mDisplayAnimation.setZoomFactor(KenBurnsAnimation.ZoomFactor.SMALL);
				break;
			case 1:
				mDisplayAnimation.setZoomFactor(KenBurnsAnimation.ZoomFactor.NORAML);
				break;
			case 2:
				mDisplayAnimation.setZoomFactor(KenBurnsAnimation.ZoomFactor.LARGE);
				break;
			}

			mSlider.moveNextPosition();
		}
		else if (getString(R.string.pref_key_imageplayer_display_duration).equals(key)) {
			int pref_anim_value = Integer.parseInt(PreferencesHandler.getString(ImagePlayerActivity.this, getString(R.string.pref_key_imageplayer_display_duration), getString(R.string.pref_imageplayer_display_duration_default_value)));
			if (pref_anim_value == 0) {
				pref_anim_value = 1;
			}
			// Same seconds rule as in onCreate; the animation length and slide period are both
			// updated and cycling is restarted as playing.
			mDisplayDuration = pref_anim_value * 1000;
			mDisplayAnimation.setDuration(mDisplayDuration);

			mSliderDuration = mtransitionDuration + mDisplayDuration; 
			mSlider.startAutoCycle(100, mSliderDuration, true);

			mIsAutoCycle = true;
		}
		else if (getString(R.string.pref_key_imageplayer_backgroundaudio).equals(key)) {
			// Repeats onCreate's name lookup. A match plays that playlist shuffled, and no match
			// pauses the music and clears its source.
			mBackgroundMusicIndex = 0;
			String music = PreferencesHandler.getString(ImagePlayerActivity.this, getString(R.string.pref_key_imageplayer_backgroundaudio), ""); 
			if (music != null && mMusicItems.size() != 0) {
				for (int i = 0; i < mMusicItems.size(); i++) {
					if (mMusicItems.get(i).getName().equals(music)) {
						mBackgroundMusicIndex = i + 1;
						break;
					}
				}
			}

			if (mBackgroundMusicIndex > 0) {
				XmlPlaylistItem item = mMusicItems.get(mBackgroundMusicIndex - 1);
				String file = M3uPlaylistParser.getPlaylistFileName(item.getName(), item.getBackuped());
				mAudioPlayer.play(file);
				mAudioPlayer.setPlayMode(PlayMode.SHUFFLE);
			}
			else {
				mAudioPlayer.pause();
				mAudioPlayer.setSource(null);
			}
		}
	}

	@Override
	public void onSliderClick(
			BaseSliderView slider) {
		// Taps toggle the controller only when there is at least one image.
		if (mPlaylist.size() > 0) {
			if (mController.getVisibility() == View.VISIBLE) {
				hideController();
			}
			else {
				showController();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Restarts the cycling that onStop halted; the audio service is bound on every start.
		if (mPlaylist.size() > 1 && mIsAutoCycle) {
			updateSlider();
		}

		Intent intent = new Intent(this, AudioPlaybackService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {

		// Cycling stops while the activity is not visible, and the controller is reset to hidden.
		mSlider.stopAutoCycle();
		mController.setVisibility(View.INVISIBLE);
		super.onStop();
	}

	private void updateSlider() {
		// The first delay equals the full period, so the current slide gets its whole display time
		// before the first move.
		mSlider.startAutoCycle(mSliderDuration, mSliderDuration, true);
	}

	private void handlePlayPause() {
		if (mIsAutoCycle) {
			pause(true);
		}
		else {
			play();
		}
	}

	/**
	 * Each spinner writes its preference immediately, and the change is applied through
	 * onSharedPreferenceChanged. The dialog cannot be cancelled, so only OK closes it.
	 */
	private void handleSettings() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		LayoutInflater layoutInflater = getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.dialog_imageplayer_settings, (ViewGroup) findViewById(R.id.dlg_imageplayer_settings));
		setParameterHandler(view, R.id.spinner_transition_animationtype, R.string.pref_key_imageplayer_transition_animationtype, R.array.pref_imageplayer_animation_list_titles, R.array.pref_imageplayer_animation_list_values, getString(R.string.pref_imageplayer_animation_default_value));
		setParameterHandler(view, R.id.spinner_transition_duration, R.string.pref_key_imageplayer_transition_duration, R.array.pref_imageplayer_transition_duration_list_titles, R.array.pref_imageplayer_transition_duration_list_values, getString(R.string.pref_imageplayer_transition_duration_default_value));
		setParameterHandler(view, R.id.spinner_scaletype, R.string.pref_key_imageplayer_scaletype, R.array.pref_imageplayer_scaletype_list_titles, R.array.pref_imageplayer_scaletype_list_values, getString(R.string.pref_imageplayer_scaletype_default_value));
		setParameterHandler(view, R.id.spinner_display_effecttype, R.string.pref_key_imageplayer_display_effecttype, R.array.pref_imageplayer_display_effecttype_list_titles, R.array.pref_imageplayer_display_effecttype_list_values, getString(R.string.pref_imageplayer_display_effecttype_default_value));
		setParameterHandler(view, R.id.spinner_display_zoomfactor, R.string.pref_key_imageplayer_display_zoomfactor, R.array.pref_imageplayer_display_zoomfactor_list_titles, R.array.pref_imageplayer_display_zoomfactor_list_values, getString(R.string.pref_imageplayer_display_zoomfactor_default_value));
		setParameterHandler(view, R.id.spinner_display_duration, R.string.pref_key_imageplayer_display_duration, R.array.pref_imageplayer_display_duration_list_titles, R.array.pref_imageplayer_display_duration_list_values, getString(R.string.pref_imageplayer_display_duration_default_value));
		setMusic(view);

		alert.setTitle(getString(R.string.settings)).setView(view).setPositiveButton(getString(R.string.ok), null);

		AlertDialog dialog = alert.create();
		dialog.setCancelable(false); // block back key to prevent from closing the dialog
		ViewUtils.setDialogTransparent(dialog);
		dialog.show();
	}

	private void handleShare() {
		pause(false);
		Sample item = mPlaylist.get(mSlider.getCurrentPosition());

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);

		Uri contentUri = Uri.parse("file://" + item.getFilename());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			contentUri = FileProvider.getUriForFile(
					ImagePlayerActivity.this, 
					"com.dalbefen.nxplayer.provider", 
					new File(item.getFilename()));  
		}
		shareIntent.putExtra(
			Intent.EXTRA_STREAM,
			contentUri);

		shareIntent.setType("image/*");

		try {
			startActivity(Intent.createChooser(
				shareIntent,
				getResources().getText(R.string.shareto)));
		}
		catch (Exception e) {}
	}

	/**
	 * Stops cycling, freezes the zoom effect, shows the play icon and pauses music. The banner
	 * close state is cleared only when the caller asks, and handleShare passes false.
	 */
	private void pause(boolean isEnableBannerAd) {
		mIsAutoCycle = false;
		mSlider.stopAutoCycle();

		mDisplayAnimation.pause();

		mButtonPlayPause.setImageResource(R.drawable.ic_play_circle_28dp);
		mAudioPlayer.pause();

		if (isEnableBannerAd && mBannerAdTarget != null) {
			mBannerAdTarget.setCloseState(false);
		}
	}

	/**
	 * Resuming moves to the next slide at once so the change is visible right away. Music restarts
	 * only if one is selected, and the banner close state is set even for a single image.
	 */
	private void play() {
		if (mPlaylist.size() > 1) {
			mIsAutoCycle = true;
			mSlider.startAutoCycle();
			mSlider.moveNextPosition();

			mButtonPlayPause.setImageResource(R.drawable.ic_pause_circle_28dp);

			if (mBackgroundMusicIndex != 0) {
				mAudioPlayer.play();
			}

			mDisplayAnimation.play();
		}
		if (mBannerAdTarget != null) {
			mBannerAdTarget.setCloseState(true);
		}
	}

	private void hideController() {
		// The pending auto-hide is cancelled so that it cannot fire again after a manual hide.
		mController.removeCallbacks(mFadeOut);
		hideSystemUI();
		mController.setVisibility(View.INVISIBLE);
	}

	private void showController() {
		showSystemUI();

		mController.setVisibility(View.VISIBLE);

		// Removing before posting keeps only one pending hide, so every interaction gives a fresh
		// 4000 ms before the controller fades.
		mController.removeCallbacks(mFadeOut);
		mController.postDelayed(mFadeOut, 4000);
	}

	private void hideSystemUI() {
		// Hides the status and navigation bars behind stable full-screen layout flags; from KitKat
		// the immersive flag keeps them hidden until the user swipes.
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
		}

		if (mSlider != null) {
			mSlider.setSystemUiVisibility(uiOptions);
		}
	}

	private void showSystemUI() {
		// Keeps the same layout flags as hideSystemUI, so showing the bars does not shift the
		// slide layout.
		int uiOptions =
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

		if (mSlider != null) {
			mSlider.setSystemUiVisibility(uiOptions);
		}
	}

	/**
	 * Posted by showController to hide the controller and system bars after the delay.
	 */
	private final Runnable mFadeOut = new Runnable() {

		@Override
		public void run() {
			hideSystemUI();
			mController.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Binds one spinner to one string preference. The titles and values arrays are parallel, and
	 * the selected position is the index of the stored value (or of defValue when unset). Choosing
	 * an item stores the value at the same position, so titles {"1 s","2 s"} with values {"1","2"}
	 * stores "2" for the second item.
	 */
	private void setParameterHandler(View base, int id, final int prefKeyId, int titlesId, final int valuesId, final String defValue) {
		final Spinner spinner = base.findViewById(id);
		List<String> titles = Arrays.asList(getResources().getStringArray(titlesId));
		final List<String> values = Arrays.asList(getResources().getStringArray(valuesId));
		int index = values.indexOf(PreferencesHandler.getString(ImagePlayerActivity.this, getString(prefKeyId), defValue));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.wg_spinner_item, titles);
		adapter.setDropDownViewResource(R.layout.wg_spinner_dropdown_item_dark);
		spinner.setAdapter(adapter);
		spinner.setSelection(index);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(
					AdapterView<?> adapterView,
					View view,
					int position,
					long id) {
				String value = values.get(position);

				PreferencesHandler.putString(ImagePlayerActivity.this, getString(prefKeyId), value);
			}

			@Override
			public void onNothingSelected(
					AdapterView<?> adapterView) {
				// do nothing
			}
		});
	}

	private void setMusic(View base) {
		final Spinner spinner = base.findViewById(R.id.spinner_music);
		// Position 0 is a "none" entry, or a no-playlists entry when the list is empty, followed
		// by the playlist names, so positions follow mBackgroundMusicIndex numbering.
		List<String> titles = new ArrayList<String>();

		List<String> data = XmlPlaylistParser.readPlaylistsNameList(MediaType.AUDIO, MediaType.AUDIO);
		if (data.size() == 0) {
			titles.add(getString(R.string.noneaudioplaylist));
		}
		else {
			titles.add(getString(R.string.none));
			titles.addAll(data);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.wg_spinner_item, titles);
		adapter.setDropDownViewResource(R.layout.wg_spinner_dropdown_item_dark);
		spinner.setAdapter(adapter);
		spinner.setSelection(mBackgroundMusicIndex);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(
					AdapterView<?> adapterView,
					View view,
					int position,
					long id) {

				// Ignores a selection equal to the current index, which includes the callback
				// fired by the initial setSelection.
				if (mBackgroundMusicIndex == position) {
					return;
				}

				mBackgroundMusicIndex = position;

				// Position 0 stops the music, clears its source and stores "None" as the
				// preference; otherwise the chosen playlist plays shuffled and its name is stored.
				if (position == 0) {
					mAudioPlayer.pause();
					mAudioPlayer.setSource(null);

					PreferencesHandler.putString(ImagePlayerActivity.this, getString(R.string.pref_key_imageplayer_backgroundaudio), "None");
				}
				else {
					XmlPlaylistItem item = mMusicItems.get(mBackgroundMusicIndex - 1);
					String file = M3uPlaylistParser.getPlaylistFileName(item.getName(), item.getBackuped());
					mAudioPlayer.play(file);
					mAudioPlayer.setPlayMode(PlayMode.SHUFFLE);

					PreferencesHandler.putString(ImagePlayerActivity.this, getString(R.string.pref_key_imageplayer_backgroundaudio), item.getName());
				}
			}

			@Override
			public void onNothingSelected(
					AdapterView<?> adapterView) {
				// do nothing
			}
		});
	}
}
