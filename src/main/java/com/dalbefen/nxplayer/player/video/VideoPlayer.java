/*
 * Wraps four playback backends (ExoPlayer, MediaPlayer, GIF and an optional cast player) and
 * forwards every control call to the current one. setPlayState picks the backend from the casting
 * state and the sample's URI, then stops and hides the previous one if it changed. The cast
 * player's callbacks move playback to or from the cast player by calling setPlayState again with
 * the current position. setKeepForCasting releases the local backends and sets them to null,
 * leaving only the cast player.
 */
package com.dalbefen.nxplayer.player.video;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.MediaController;

import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.player.Sample;

import java.util.List;

public class VideoPlayer implements VideoPlayerInstance, CastPlayerInstance.CastStatusCallback{
    private AppCompatActivity mActivity;
    private ExoPlayerInstance mExoPlayer;
    private MediaPlayerInstance mMediaPlayer;
    private GifPlayerInstance mGifPlayer;
    private CastPlayerInstance mCastPlayer = null;
    /**
     * Starts as the ExoPlayer backend and changes only in setPlayState.
     */
    private VideoPlayerInstance mCurrentPlayer = null;
    private Sample mCurrentSample;
    /**
     * True while playback should run on the cast player; setPlayState checks it first.
     */
    private boolean mIsCastingForeground = false;
    private boolean mIsCasting = false;
    /**
     * Set by setCastEnabled and cleared when the remote player goes away; a newly available remote
     * player takes over playback only while this is set.
     */
    private boolean mIsCastingEnabled = false;

    private MediaController mMediaController;
    private boolean mKeepForCasting = false;
    /**
     * Kept here so each backend switch in setPlayState applies the same looping setting to the new
     * backend.
     */
    private boolean mLooping = false;

    public VideoPlayer(AppCompatActivity activity){
        mActivity = activity;
        mIsCastingForeground = false;
        mExoPlayer = new ExoPlayerInstance(activity);
        mMediaPlayer = new MediaPlayerInstance(activity);
        mGifPlayer = new GifPlayerInstance(activity);
        // If the cast player cannot be built, mCastPlayer stays null and every cast path below is
        // skipped.
        try {
            mCastPlayer = new CastPlayerInstance(activity, this);
            mCastPlayer.setVisible(false);
        } catch (Exception e) {
            mCastPlayer = null;
        }
        mCurrentPlayer = mExoPlayer;
    }

    @Override
    public boolean isEnded() {
        return mCurrentPlayer.isEnded();
    }

    @Override
    public boolean canPause() {
        return mCurrentPlayer.canPause();
    }

    @Override
    public boolean canSeekBackward(){
        return mCurrentPlayer.canSeekBackward();
    }

    @Override
    public boolean canSeekForward(){
        return mCurrentPlayer.canSeekForward();
    }

    @Override
    public int getBufferPercentage() {
        return mCurrentPlayer.getBufferPercentage();
    }

    @Override
    public int getCurrentPosition(){
        return mCurrentPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mCurrentPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mCurrentPlayer.isPlaying();
    }

    @Override
    public void pause() {
        mCurrentPlayer.pause();
    }

    @Override
    public void releasePlayer() {
        if (mExoPlayer != null)mExoPlayer.releasePlayer();
        if (mMediaPlayer != null)mMediaPlayer.releasePlayer();
        if (mCastPlayer != null)mCastPlayer.releasePlayer();
        if (mGifPlayer != null)mGifPlayer.releasePlayer();
    }

    @Override
    public void seekTo(int i){
        mCurrentPlayer.seekTo(i);
    }

    @Override
    public void start() {
        mCurrentPlayer.start();
    }

    @Override
    public boolean canAudioEffect(){
        return mCurrentPlayer.canAudioEffect();
    }

    @Override
    public void setAudioEffect() {
        mCurrentPlayer.setAudioEffect();
    }

    @Override
    public void setSubtitle() {
        mCurrentPlayer.setSubtitle();
    }

    @Override
    public void setAudioTrack() { mCurrentPlayer.setAudioTrack();}

    @Override
    public int getAudioSessionId(){
        return mCurrentPlayer.getAudioSessionId();
    }

    @Override
    public View getVideoView() {
        return mCurrentPlayer.getVideoView();
    }

    @Override
    public int getVideoWidth() {
        return mCurrentPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mCurrentPlayer.getVideoHeight();
    }

    @Override
    public void setEventListener(VideoPlayerEventListener listener) {
        mExoPlayer.setEventListener(listener);
        mMediaPlayer.setEventListener(listener);
        mGifPlayer.setEventListener(listener);
        if (mCastPlayer != null)mCastPlayer.setEventListener(listener);
    }

    @Override
    public void setPlayState(Sample sample, int startPosition, boolean autoPlay) {
        // The previous backend is captured before the choice so it can be stopped and hidden if it
        // was replaced.
        VideoPlayerInstance player = mCurrentPlayer;
        mCurrentSample = sample;
        String description = null;
        if (mCurrentSample != null) description = mCurrentSample.getExtendedInfo();

        if (mIsCastingForeground && mCastPlayer != null) {//use cast player when casting in foreground
            mCurrentPlayer = mCastPlayer;
        }else if (mCurrentSample != null && (FileUtils.isVideoExtension(mCurrentSample.getUri())//use media player for video
                || (description !=null && description.equals("forceMediaPlayer")))) {
            mCurrentPlayer = mMediaPlayer;
        }else if(mCurrentSample != null && FileUtils.isGif(mCurrentSample.getUri())){//use gif player for gif
            mCurrentPlayer = mGifPlayer;
        }else {//use exo player otherwise
            mCurrentPlayer = mExoPlayer;
        }
        if (player != mCurrentPlayer) {
            player.stopPlayBack();//stop previous player
            player.setVisible(false);
        }
        mCurrentPlayer.setVisible(true);
        mCurrentPlayer.setPlayState(mCurrentSample, startPosition, autoPlay);
        mCurrentPlayer.setLooping(mLooping);
    }

    @Override
    public void stopPlayBack() {
        mCurrentPlayer.stopPlayBack();
    }

    @Override
    public void setIsIPTV(boolean isIPTV){
        // Only ExoPlayer takes the IPTV flag.
        mExoPlayer.setIsIPTV(isIPTV);
    }

    @Override
    public void setVisible(boolean visible) {
        mCurrentPlayer.setVisible(visible);
    }

    @Override
    public void onRemotePlayerAvailable(){
        mIsCasting = true;
        if (mIsCastingEnabled) {
            mIsCastingForeground = true;
            setPlayState(mCurrentSample, getCurrentPosition(), true);
        }
    }

    @Override
    public void onRemotePlayerUnavailable(){
        mIsCastingEnabled = false;
        if (mKeepForCasting) releasePlayer();
        else {
            mIsCasting = false;
            mIsCastingForeground = false;
            if (mCurrentPlayer == mCastPlayer) {
                setPlayState(mCurrentSample, getCurrentPosition(), true);
            }
        }
    }

    @Override
    public boolean setSpeed(float speed){
        return mCurrentPlayer.setSpeed(speed);
    }

    @Override
    public List<TrackInfo> getTrackInfo() {
        return mCurrentPlayer.getTrackInfo();
    }

    @Override
    public void setLooping(boolean isLooping) {
        mLooping = isLooping;
        if (mCurrentPlayer != null) mCurrentPlayer.setLooping(mLooping);
    }

    public void setCastEnabled(){
        mIsCastingEnabled = true;
    }

    public void setKeepForCasting(){
        // The cast player is released but keeps playing, so the cast session continues after the
        // local backends are gone.
        mKeepForCasting = true;
        mExoPlayer.releasePlayer();
        mExoPlayer = null;
        mMediaPlayer.releasePlayer();
        mMediaPlayer = null;
        mGifPlayer.releasePlayer();
        mGifPlayer = null;
        if (mCastPlayer != null) mCastPlayer.releasePlayerButKeepPlaying();
    }

    public void setHasCasting(){
        mIsCasting = true;
    }

    public boolean isCasting(){
        // True while a cast session is known, even if playback is not on the cast player.
        return mIsCastingForeground || mIsCasting;
    }

    public void setMediaController(MediaController controller){
        // The old controller is hidden before being replaced.
        if (mMediaController != null) mMediaController.hide();
        mMediaController = controller;
    }
}
