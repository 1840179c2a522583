/*
 * Wraps an ExoPlayer instance behind the VideoPlayerInstance interface: it builds a media source
 * from a Sample, creates or re-creates the player, and reports state, tracks and errors to a
 * VideoPlayerEventListener. setPlayState is the entry point; it goes through parseSource, which
 * works out URL parameters and DRM, builds the source, calls initPlayerIfNeeded and prepares the
 * player. Player callbacks then drive the rest: onTracksChanged fills the audio and subtitle state
 * that the track dialogs read, and onAudioSessionId creates the AudioFxController used by the
 * effect dialog. Subtitle styling follows shared preferences from construction until
 * releasePlayer.
 */
package com.dalbefen.nxplayer.player.video;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.HistoryItem;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.URLParameters;
import com.dalbefen.nxplayer.common.URLParser;
import com.dalbefen.nxplayer.common.XmlHistoryParser;
import com.dalbefen.nxplayer.player.AudioEffectFragment;
import com.dalbefen.nxplayer.player.Sample;
import com.dalbefen.nxplayer.player.audioplayer.AudioFxController;
import com.dalbefen.nxplayer.player.audioplayer.IAudioEffectController;
import com.dalbefen.nxplayer.player.videoplayer.ExoTrackSelectionHelper2;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ExoPlayerInstance implements VideoPlayerInstance, Player.EventListener,
        SharedPreferences.OnSharedPreferenceChangeListener, SubtitleSettingsFragment.OnTrackSelectedListener,
        AudioListener {
    private static final String TAG = "ExoPlayer";

    /**
     * One bandwidth meter shared by every instance; it is handed to data sources only when they
     * are built with useBandwidthMeter true.
     */
    private static final DefaultBandwidthMeter mBandWidthMeter = new DefaultBandwidthMeter();
    /**
     * Renderer index of the text renderer found by detectTracks; the subtitle dialog reads it.
     */
    private int mCCId = 0;
    private boolean mHasCC = false;

	private boolean mHasMultiAudio = false;
	/**
	 * Renderer index of the audio renderer found by detectTracks; the audio track dialog reads it.
	 */
	private int mAudioId = 0;

    private AppCompatActivity mActivity;
    private AudioFxController mAudioFxController;
    private PlayerView mPlayerView;
    private SimpleExoPlayer mPlayer;
    private VideoPlayerEventListener mEventListener;
    private DataSource.Factory mMediaDataSourceFactory;
    private DefaultTrackSelector mTrackSelector;
    private ExoTrackSelectionHelper mTrackSelectorHelper;
    private ExoTrackSelectionHelper2 mTrackSelectorHelper2;
    /**
     * Set true when a new player is created or a stream error occurs, and false once parseSource
     * has prepared a source.
     */
    private boolean mPlayerNeedsSource;
    private Sample mCurrentSample = null;
    private boolean mShouldAutoPlay;
    /**
     * Switches onPlayerError and setPlayState to the IPTV rules: the .ts/.m3u8 swaps go the other
     * way, and no history entry is written.
     */
    private boolean mIsIPTV = false;

    /**
     * Index of the selected audio track counted across all track groups of the audio renderer, or
     * -1 when no match was found; canAudioEffect depends on it.
     */
    private int mCurrentAudioTrackIndex;
	private int mCurrentCCTrackIndex;
	private Format mCCFormat;
	private Format mAudioFormat;

	/**
	 * Whether the source loaded before the current one used a DRM session manager;
	 * initPlayerIfNeeded needs it so that moving from a DRM source to a plain one still rebuilds
	 * the player.
	 */
	private boolean mHasDrmSessionManagerPrev = false;
	private DrmSessionManager<FrameworkMediaCrypto> mDrmSessionManager;

    /**
     * The activity's layout must already hold R.id.exoplayer_view, because loadViews looks it up
     * right away; the player itself is created later, on the first setPlayState.
     */
    ExoPlayerInstance(@NonNull AppCompatActivity act) {
        mActivity = act;
        mShouldAutoPlay = true;

        mMediaDataSourceFactory = buildDataSourceFactory(true);
        loadViews();

        // Keeps the subtitle style in step with preference changes until releasePlayer unregisters
        // it.
        PreferencesHandler.registerListener(mActivity, this);
    }

    /**
     * The license requests go through an HTTP data source built without the bandwidth meter. The
     * key/value array is read in pairs, so a trailing odd element is ignored: with 5 entries only
     * (0,1) and (2,3) become request properties.
     */
    private DrmSessionManager<FrameworkMediaCrypto> buildDrmSessionManagerV18(UUID uuid,
            String licenseUrl, String[] keyRequestPropertiesArray) throws UnsupportedDrmException {
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl,
                buildHttpDataSourceFactory(false));

        if (keyRequestPropertiesArray != null) {
            for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i],
                        keyRequestPropertiesArray[i + 1]);
            }
        }
        return new DefaultDrmSessionManager<>(uuid,
                FrameworkMediaDrm.newInstance(uuid), drmCallback, null);
    }

    /**
     * Local and content URIs are served by DefaultDataSourceFactory, while HTTP(S) goes to the
     * wrapped HTTP factory, which uses the given meter (or none if null).
     */
    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandWidthMeter) {
        return new DefaultDataSourceFactory(mActivity, bandWidthMeter,
                buildHttpDataSourceFactory(bandWidthMeter));
    }

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return buildDataSourceFactory(useBandwidthMeter ? mBandWidthMeter : null);
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandWidthMeter) {
        // The user agent comes from the app name string.
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(mActivity,
                mActivity.getString(R.string.app_name)), bandWidthMeter);
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        return buildHttpDataSourceFactory(useBandwidthMeter ? mBandWidthMeter : null);
    }

    /**
     * With an explicit stream type, the type is worked out as if it were a file extension: "m3u8"
     * becomes ".m3u8", which maps to HLS. Otherwise the URI itself is checked.
     */
    private MediaSource buildMediaSource(Uri uri, String streamType) {
        int type = TextUtils.isEmpty(streamType) ? Util.inferContentType(uri)
                : Util.inferContentType("." + streamType);
        switch (type) {
            case C.TYPE_SS:
                // For Smooth Streaming and DASH, media chunks go through the metered factory,
                // while the manifest loader gets a factory without the meter.
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mMediaDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(uri);
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mMediaDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mMediaDataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(mMediaDataSourceFactory).createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Releases the audio effect controller before the player, since it is attached to the player's
     * audio session. The player's play-when-ready flag is kept in mShouldAutoPlay, so a player
     * built later by initPlayerIfNeeded starts in the same play/pause state.
     */
    private void clearPlayer() {
        if (mPlayer != null) {
        	if(mAudioFxController != null) {
        		mAudioFxController.release();
        		mAudioFxController = null;
        	}
            
            mShouldAutoPlay = mPlayer.getPlayWhenReady();

            mPlayer.removeListener(this);
            mPlayer.release();
            mPlayer = null;
            // The track selectors belong to the released player and are rebuilt together with the
            // next one.
            mTrackSelector = null;
            mTrackSelectorHelper = null;
            mTrackSelectorHelper2 = null;
        }
    }

    /**
     * This method configures the subtitle view style based on user preferences.
     */
    private void configSubtitleStyle() {
        // text color
        int textColor = Integer.parseInt(PreferencesHandler.getString(mActivity,
                mActivity.getString(R.string.pref_key_subtitle_text_color), "ffffff"), 16);
        // Preference colours are stored as RGB hex without alpha, so full opacity is ORed in:
        // "ffffff" gives 0xffffffff, opaque white.
        textColor = (0xff << 24) | textColor;

        // background color
        boolean bkgDefined = PreferencesHandler.getBoolean(mActivity,
                mActivity.getString(R.string.pref_key_subtitle_show_background), true);
        int bkgColor = Integer.parseInt(PreferencesHandler.getString(mActivity,
                mActivity.getString(R.string.pref_key_subtitle_background_color), "0"), 16);
        // The default "0" gives 0xff000000, opaque black, unless showing a background is turned
        // off below.
        bkgColor = (0xff << 24) | bkgColor;

        if (!bkgDefined)
            bkgColor = Color.TRANSPARENT;

        // Edge color
        int edgeColor = Integer.parseInt(PreferencesHandler.getString(mActivity,
                mActivity.getString(R.string.pref_key_subtitle_edge_color), "0"), 16);
        edgeColor = (0xff << 24) | edgeColor;

        // Edge type
        int edgeType = Integer.parseInt(PreferencesHandler.getString(mActivity,
                mActivity.getString(R.string.pref_key_subtitle_edge_type), "0"));

        CaptionStyleCompat captionStyle = new CaptionStyleCompat(textColor, bkgColor,
                Color.TRANSPARENT, edgeType, edgeColor, null);
        mPlayerView.getSubtitleView().setStyle(captionStyle);

        // text size
        float textSize = Float.parseFloat(PreferencesHandler.getString(mActivity,
                mActivity.getString(R.string.pref_key_subtitle_text_size), "0.0533"));
        // The size is a fraction of the view height; the default 0.0533 is about 5% of it.
        mPlayerView.getSubtitleView().setFractionalTextSize(textSize);
    }

    /**
     * Resets the audio and subtitle state, then scans every renderer for audio and text track
     * groups. For each one it turns the selected format into one index counted across groups. If
     * the renderer has no selection, or the selected format matches no track, the index stays -1
     * and the format stays null.
     */
    private void detectTracks(TrackSelectionArray trackSelections) {
        mHasCC = false;
        mCCFormat = null;
		mHasMultiAudio = false;
		mAudioFormat = null;

        MappingTrackSelector.MappedTrackInfo trackInfo = mTrackSelector.getCurrentMappedTrackInfo();

        if (trackInfo == null) {
            // Without mapped track info, the flags stay at their reset values and the listener is
            // not notified.
            return;
        }

        // find the selected audio and text tracks of each renderer
        for (int index = 0; index < trackInfo.length; index++) {
            TrackGroupArray trackGroups = trackInfo.getTrackGroups(index);
            if (trackGroups.length == 0) {
                continue;
            }
            // Renderer indices match the mapped track info indices, so the renderer type tells
            // which kind of groups this entry holds.
            int trackType = mPlayer.getRendererType(index);
            if (trackType == C.TRACK_TYPE_AUDIO) {
				// Multiple audio means more than one track group; several tracks inside a single
				// group don't set it.
				if(trackGroups.length > 1) {
					mHasMultiAudio = true;
				}
				mAudioId = index;
				mCurrentAudioTrackIndex = -1;

				if(trackSelections.length > mAudioId && trackSelections.get(index) != null) {
					// Only the first format of the selection is compared, which is the one an
					// adaptive selection starts from.
					Format currentFormat = trackSelections.get(index).getFormat(0);
					int tmpCurrentAudioTrackIndex = 0;
					for (int groupId = 0; groupId < trackGroups.length; groupId++) {
						TrackGroup trackGroup = trackGroups.get(groupId);
						for (int trackId = 0; trackId < trackGroup.length; trackId++) {
							if(currentFormat.equals(trackGroup.getFormat(trackId))) {
								 // Counted index = total length of earlier groups + position
								 // within the group: with group lengths 2 and 3, a match at group
								 // 1, track 1 gives 2 + 1 = 3.
								 mCurrentAudioTrackIndex = tmpCurrentAudioTrackIndex + trackId;
								 mAudioFormat = currentFormat;
								 break;
							}
						}
						// The break above leaves only the inner loop, so the offset still grows by
						// each group's length.
						tmpCurrentAudioTrackIndex += trackGroup.length;
					}
				}
            } else {
                if (trackType == C.TRACK_TYPE_TEXT) {
                    // A text renderer with at least one track group is enough to report that
                    // subtitles are available, whether or not one is selected.
                    mHasCC = true;
                    mCCId = index;
                    mCurrentCCTrackIndex = -1;

                    if (trackSelections.length > mCCId && trackSelections.get(index) != null) {
                        Format currentFormat = trackSelections.get(index).getFormat(0);
                        int tmpCurrentCCTrackIndex = 0;
                        for (int groupId = 0; groupId < trackGroups.length; groupId++) {
                            TrackGroup trackGroup = trackGroups.get(groupId);
                            for (int trackId = 0; trackId < trackGroup.length; trackId++) {
                                if (currentFormat.equals(trackGroup.getFormat(trackId))) {
                                    mCurrentCCTrackIndex = tmpCurrentCCTrackIndex + trackId;
                                    mCCFormat = currentFormat;
                                    break;
                                }
                            }
                            tmpCurrentCCTrackIndex += trackGroup.length;
                        }
                    }
                }
            }
        }

        if (mEventListener != null) {
            mEventListener.onNotifySubtitle(mHasCC);
			// Audio track support is reported only when a selected audio format was matched.
			mEventListener.onNotifyAudioTrack(mAudioFormat != null, mHasMultiAudio);
        }
	}

    private UUID getDrmUuid(String typeString) {
        // Matching ignores case. "cenc" is mapped to the ClearKey UUID, and any other name gives
        // null, which means the source is played without DRM.
        switch (Util.toLowerInvariant(typeString)) {
            case "widevine":
                return C.WIDEVINE_UUID;
            case "playready":
                return C.PLAYREADY_UUID;
            case "cenc":
                return C.CLEARKEY_UUID;
            default:
                return null;
        }
    }

    private void handleAudioEffect() {

        // The effect dialog opens only for a controller that AudioEffectFragment accepts;
        // otherwise a short error toast is shown.
        if (AudioEffectFragment.isValid(mAudioFxController)) {
            FragmentManager fm = mActivity.getSupportFragmentManager();
            AudioEffectFragment audioFX = AudioEffectFragment.newInstance(mAudioFxController,
                    AudioEffectFragment.MODE_MOVIE);

            audioFX.setCancelable(false);
            audioFX.setEventHandler(new AudioEffectFragment.EventHandler() {
                @Override
                public IAudioEffectController syncController() {
                    // Returns the field, not the controller captured at creation, so the dialog
                    // gets the newer controller after onAudioSessionId replaced it.
                    return mAudioFxController;
                }
            });

            audioFX.show(fm, mActivity.getString(R.string.audioeffects));
        } else {
            Toast.makeText(mActivity, R.string.audioeffecterror, Toast.LENGTH_SHORT).show();
        }
    }

    private void initPlayerIfNeeded() {
		// The DRM session manager can only be given when the player is built, so the player is
		// torn down whenever the new or the previous source uses DRM. Two plain sources in a row
		// reuse the same player.
		if(mHasDrmSessionManagerPrev || mDrmSessionManager != null){
			clearPlayer();
		}

        if (mPlayer == null) {
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            mTrackSelector = new DefaultTrackSelector(trackSelectionFactory);
            mTrackSelectorHelper = new ExoTrackSelectionHelper(mTrackSelector, trackSelectionFactory);
            mTrackSelectorHelper2 = new ExoTrackSelectionHelper2(mTrackSelector, trackSelectionFactory);
            DefaultRenderersFactory extensionsFactory = new DefaultRenderersFactory(mActivity);

            // Extension renderers are enabled when present, and the built-in renderers remain
            // available too.
            extensionsFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
			
            mPlayer = ExoPlayerFactory.newSimpleInstance(mActivity, extensionsFactory,
                    mTrackSelector, mDrmSessionManager);
            mPlayer.addListener(this);
            
            mPlayerView.setPlayer(mPlayer);
            // Restores the play state that clearPlayer saved, or the initial true.
            mPlayer.setPlayWhenReady(mShouldAutoPlay);
            mPlayerNeedsSource = true;
			mPlayer.addAudioListener(this);
        }
    }

    /**
     * Only source errors count, and the cause chain is searched for BehindLiveWindowException.
     */
    private boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }

        Throwable cause = e.getSourceException();
        boolean ret = false;
        // Walks the cause chain until it hits BehindLiveWindowException or reaches the root, where
        // getCause returns null.
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                ret = true;
                break;
            }
            cause = cause.getCause();
        }
        return ret;
    }

    private void loadViews() {
        mPlayerView = mActivity.findViewById(R.id.exoplayer_view);
        mPlayerView.setFocusable(false);
        mPlayerView.setFocusableInTouchMode(false);
        // The app draws its own controls, and the view is kept from taking focus.
        mPlayerView.setUseController(false); // hide exoplayer system default controller
        configSubtitleStyle();
    }

    /**
     * Ready-made URL parameters on the sample take precedence; otherwise they are parsed from the
     * URI string.
     */
    private void parseSource(Sample sample, int position) {
        Uri uri = sample.getUri();
        URLParameters parameters;

        if (sample.getURLParameters() != null) {
            parameters = sample.getURLParameters();
        } else {
            parameters = new URLParameters();
            URLParser.parseURL(uri.toString(), parameters);
        }
		
		// The previous DRM state has to be recorded and cleared before initPlayerIfNeeded runs,
		// since that method reads both values to decide whether to rebuild the player.
		mHasDrmSessionManagerPrev = (mDrmSessionManager != null);
		mDrmSessionManager = null;

        if (parameters.mDRMScheme != null) {
            // For DRM sources the media URI is replaced by the filename parameter, when one is
            // given.
            if (parameters.mFilename != null)
                uri = Uri.parse(parameters.mFilename);

            UUID drmSchemeUuid = getDrmUuid(parameters.mDRMScheme);

            if (drmSchemeUuid != null) {
                String drmLicenseUrl = parameters.mDRMLicenseURL;
                try {
                    mDrmSessionManager = buildDrmSessionManagerV18(drmSchemeUuid, drmLicenseUrl, null);
                } catch (Exception e) {
                    Toast.makeText(mActivity, R.string.drmerror, Toast.LENGTH_LONG).show();
                }
            }
        }

        // The media source is built before the player is created; the source does not depend on
        // the player.
        MediaSource mediaSource = buildMediaSource(uri, parameters.mStreamType);

        initPlayerIfNeeded();

        if (mPlayer != null) {
            // Seeks window 0 to the start position in milliseconds before prepare, so playback
            // begins there.
            mPlayer.seekTo(0, position);
            mPlayer.prepare(mediaSource);
            mPlayerNeedsSource = false;
        }
    }

    @Override
    public boolean canAudioEffect() {
        // Needs both a matched selected audio track and a controller created for the current audio
        // session.
        return (mCurrentAudioTrackIndex != -1 && mAudioFxController != null);
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
    	if (mPlayer != null) {
            return mPlayer.getAudioSessionId();
        }
        return -1;
    }

    @Override
    public int getBufferPercentage() {
        if (mPlayer != null) {
            return mPlayer.getBufferedPercentage();
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (mPlayer != null) {
            return (int) mPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getDuration() {
        // Live or otherwise dynamic windows report 0, so callers see no fixed length.
        if (mPlayer != null && !mPlayer.isCurrentWindowDynamic()) {
            return (int) mPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public List<TrackInfo> getTrackInfo() {
        List<TrackInfo> trackInfoList = new ArrayList<>();
        if (mAudioFormat != null) {
            trackInfoList.add(new TrackInfo(C.TRACK_TYPE_AUDIO,
                    mAudioFormat.sampleMimeType,
                    ExoTrackSelectionHelper.buildTrackDesc(mActivity, mAudioFormat)));
        }

        if (mPlayer.getVideoFormat() != null) {
            trackInfoList.add(new TrackInfo(C.TRACK_TYPE_VIDEO,
                    mPlayer.getVideoFormat().sampleMimeType,
                    ExoTrackSelectionHelper.buildTrackDesc(mActivity, mPlayer.getVideoFormat())));
        }

        if (mCCFormat != null) {
            trackInfoList.add(new TrackInfo(C.TRACK_TYPE_TEXT,
                    mCCFormat.sampleMimeType,
                    ExoTrackSelectionHelper.buildTrackDesc(mActivity, mCCFormat)));
        }
        return trackInfoList;
    }

    @Override
    public int getVideoHeight() {
        if (mPlayer != null) {
            Format fmt = mPlayer.getVideoFormat();
            if (fmt != null)
                return fmt.height;
        }
        return 0;
    }

    @Override
    public View getVideoView() {
        return mPlayerView.getVideoSurfaceView();
    }

    @Override
    public int getVideoWidth() {
        if (mPlayer != null) {
            Format fmt = mPlayer.getVideoFormat();
            if (fmt != null)
                return fmt.width;
        }
        return 0;
    }

    @Override
    public boolean isEnded() {
        // A missing player and an idle player both count as ended, besides the real ended state.
        return (mPlayer == null || (mPlayer.getPlaybackState() == Player.STATE_ENDED
                || mPlayer.getPlaybackState() == Player.STATE_IDLE));
    }

    @Override
    public boolean isPlaying() {
        // Also true while buffering, because only the intent to play and the ended state are
        // checked.
        return (mPlayer != null && mPlayer.getPlayWhenReady()
                && mPlayer.getPlaybackState() != Player.STATE_ENDED);
    }

    @Override
    public void onAudioSessionId(int sessionId) {
		// Each new audio session replaces the controller, which is bound to the session ID.
		if(mAudioFxController != null) {
			mAudioFxController.release();
			mAudioFxController = null;
		}
        mAudioFxController = new AudioFxController(mActivity, sessionId,
                AudioFxController.MODE_MOVIE, true);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Stream errors trigger recovery: the sample is reloaded from position 0.
        // Behind-live-window errors simply reload for IPTV. Other IPTV errors swap the URI from
        // .m3u8 to .ts, and non-IPTV streams swap it from .ts to .m3u8. When no swap applies, a
        // network error is reported.
        if (FileUtils.isStream(mCurrentSample.getUri())) {
            mPlayerNeedsSource = true;
            if (isBehindLiveWindow(error)) {
                if (mIsIPTV) {
                    parseSource(mCurrentSample, 0);
                } else {
                    mEventListener.onNotifyError(VideoPlayerEventListener.ERROR_TYPE_NETWORK, false);
                }
            }
            else if (mIsIPTV) {
                if (mCurrentSample.updateUriM3u8ToTs()) {
                    parseSource(mCurrentSample, 0);
                } else {
                    mEventListener.onNotifyError(VideoPlayerEventListener.ERROR_TYPE_NETWORK, false);
                }
            } else {

                if (mCurrentSample.updateUriTsToM3u8()) {
                    parseSource(mCurrentSample, 0);
                } else {
                    mEventListener.onNotifyError(VideoPlayerEventListener.ERROR_TYPE_NETWORK, false);
                }
            }
        } else if (FileUtils.isMkv(mCurrentSample.getUri())){
            mEventListener.onNotifyError(VideoPlayerEventListener.ERROR_TYPE_MKV, true);
        } else {
            mEventListener.onNotifyError(VideoPlayerEventListener.ERROR_TYPE_UNKNOWN, false);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (mEventListener != null && playbackState == Player.STATE_ENDED) {
            mEventListener.onPlaybackCompletion();
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only keys starting with "subtitle" restyle the subtitle view; other preference changes
        // are ignored.
        if (key.startsWith("subtitle")) {
            configSubtitleStyle();
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTrackSelected(int position) {
        // Called back by the subtitle dialog opened in setSubtitle; the helper applies the chosen
        // position to the track selector.
        mTrackSelectorHelper2.handleTrackSelected(position);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // An empty track group array skips detection, so the previous audio and subtitle state is
        // kept.
        if (trackGroups != null && trackGroups.length > 0) {
            detectTracks(trackSelections);
        }
    }

    @Override
    public void pause() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);            
        }
        if (mEventListener != null) {
            mEventListener.onPlaybackPause();
        }
    }

    @Override
    public void releasePlayer() {
        // Unregisters the preference listener and drops the event listener before releasing the
        // player.
        PreferencesHandler.unregisterListener(mActivity, this);
        mEventListener = null;
        clearPlayer();
    }

    @Override
    public void seekTo(int position) {
        if (mPlayer != null) {
            mPlayer.seekTo(position);
        }
    }

    @Override
    public void setAudioEffect() {
        handleAudioEffect();
    }

    @Override
    public void setAudioTrack() {
        // The dialog gets the audio renderer index and the counted index from detectTracks, which
        // marks the current choice; with -1 no track matches.
        mTrackSelectorHelper.showSelectionDialog(mActivity, mActivity.getString(R.string.audiotrack),
                mTrackSelector.getCurrentMappedTrackInfo(), mAudioId, mCurrentAudioTrackIndex);
    }

    @Override
    public void setEventListener(VideoPlayerEventListener listener) {
        mEventListener = listener;
    }

    @Override
    public void setIsIPTV(boolean isIPTV) {
        mIsIPTV = isIPTV;
    }

    @Override
    public void setLooping(boolean looping) {
        if (mPlayer != null) {
            if (looping) {
                mPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
            } else {
                mPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
            }
        }
    }

    @Override
    public void setPlayState(Sample sample, int playBackPosition, boolean shouldAutoPlay) {
        if (sample == null)
            return;
        try {
            // Before switching, the outgoing non-IPTV sample is saved to history with its position
            // and duration. Any exception is swallowed, including one from a player that does not
            // exist yet, so a history failure never blocks loading the new sample.
            if (!mIsIPTV && mCurrentSample != null) {
                XmlHistoryParser.insertHistoryItem(mActivity, new HistoryItem(
                        FileUtils.getMediaType(mCurrentSample.getUri()), mCurrentSample.getFilename(),
                        mPlayer.getCurrentPosition(), mPlayer.getDuration()));
            }
        } catch (Exception e) {
        }
        mShouldAutoPlay = shouldAutoPlay;
        mCurrentSample = sample;

        if(mIsIPTV) {
            // IPTV samples always start from their .m3u8 form; onPlayerError may later swap them
            // to .ts.
            mCurrentSample.updateUriTsToM3u8();
        }

        parseSource(mCurrentSample, playBackPosition);

        // parseSource already seeked before prepare; a positive position is sought again on the
        // prepared player.
        if (playBackPosition > 0 && mPlayer != null) {
            mPlayer.seekTo(playBackPosition);
        }

        if (mPlayer != null) {
            // Sets the requested play state on the player, overriding the state saved by
            // clearPlayer and restored when a player was rebuilt.
            mPlayer.setPlayWhenReady(shouldAutoPlay);
            if (mEventListener != null) {
                if (shouldAutoPlay) {
                    mEventListener.onPlaybackStart();
                } else {
                    mEventListener.onPlaybackPause();
                }
            }
        }
    }

    @Override
    public boolean setSpeed(float speed) {
        if (mPlayer != null) {
            // Speed and pitch get the same value, so 2.0 plays twice as fast and one octave
            // higher.
            mPlayer.setPlaybackParameters(new PlaybackParameters(speed, speed));
            return true;
        }
        return false;
    }

    @Override
    public void setSubtitle() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // The dialog lists the text renderer's tracks with the current counted index and reports
        // the user's choice through onTrackSelected.
        SubtitleSettingsFragment subtitleFrag = SubtitleSettingsFragment.newInstance(
                mTrackSelectorHelper2.createTrackParcelable(mActivity,
                mActivity.getString(R.string.subtitle), mTrackSelector.getCurrentMappedTrackInfo(),
                mCCId, mCurrentCCTrackIndex));

        subtitleFrag.setCancelable(false);
        subtitleFrag.setListener(this);

        subtitleFrag.show(fm, mActivity.getString(R.string.subtitle));
    }

    @Override
    public void setVisible(boolean isVisible) {
        // The player view and its video surface are shown or hidden together.
        if (isVisible) {
            mPlayerView.setVisibility(View.VISIBLE);
            mPlayerView.getVideoSurfaceView().setVisibility(View.VISIBLE);
        } else {
            mPlayerView.setVisibility(View.GONE);
            mPlayerView.getVideoSurfaceView().setVisibility(View.GONE);
        }
    }

    @Override
    public void start() {
        if (mPlayer != null) {
            // Playback that has ended restarts from the beginning instead of staying at the end.
            if(mPlayer.getPlaybackState() == Player.STATE_ENDED && canSeekBackward())
                seekTo(0);
            mPlayer.setPlayWhenReady(true);
            if (mEventListener != null) {
                mEventListener.onPlaybackStart();
            }
        }
    }

    @Override
    public void stopPlayBack() {
        if (mPlayer != null) {
            // Stopping with reset clears the prepared source and position. The effect controller
            // is released, and a new one comes only through onAudioSessionId.
            mPlayer.stop(true);            
        }
		if(mAudioFxController != null) {
			mAudioFxController.release();
			mAudioFxController = null;
		}
    }

}
