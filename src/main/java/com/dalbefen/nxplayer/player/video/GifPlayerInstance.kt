/*
 * Plays an animated GIF through the layout's GifView behind the video player interface, so the
 * host drives it like a video. Listeners set in init turn GifView events into listener calls. On
 * prepare, the view reports no subtitle and no audio track. On completion, it sets mIsEnded and
 * reports completion. Errors are reported as network or unknown. mIsEnded is cleared on every play
 * path, and setPlayState reads it to resume an ended GIF in place instead of reloading it.
 */
package com.dalbefen.nxplayer.player.video

import android.net.Uri
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.player.Sample
import com.dalbefen.nxplayer.widget.GifView
import kotlin.math.abs

class GifPlayerInstance(activity: AppCompatActivity) : VideoPlayerInstance {

    private val mActivity: AppCompatActivity = activity
    /**
     * The URI last loaded into the view, compared in setPlayState to tell a replay of the same GIF
     * from a new one.
     */
    private var mCurrentUri: Uri? = null
    private var mEventListener: VideoPlayerEventListener? = null
    private var mGifView: GifView = mActivity.findViewById(R.id.gif_view)
    /**
     * True from onCompletion until the next start or setPlayState.
     */
    private var mIsEnded = false

    init {
        mGifView.setOnPreparedListener(object: GifView.OnPreparedListener {
            override fun onPrepared(view: GifView) {
                // A GIF has neither subtitles nor audio, so both are reported as unavailable once
                // the view is prepared.
                mEventListener?.onNotifySubtitle(false)
                mEventListener?.onNotifyAudioTrack(canAudioEffect(), false)
            }
        })
        mGifView.setOnCompletionListener(object: GifView.OnCompletionListener {
            override fun onCompletion(view: GifView) {
                mIsEnded = true
                mEventListener?.onPlaybackCompletion()
            }
        })
        mGifView.setOnErrorListener(object: GifView.OnErrorListener {
            override fun onError(view: GifView?, what: Int, extra: Int) {
                // Only MEDIA_ERROR_NETWORK maps to a network error; every other code is reported
                // as unknown.
                if (what != GifView.MEDIA_ERROR_NETWORK) {
                    mEventListener?.onNotifyError(VideoPlayerEventListener.ERROR_TYPE_UNKNOWN, false)
                } else {
                    mEventListener?.onNotifyError(VideoPlayerEventListener.ERROR_TYPE_NETWORK, false)
                }
            }
        })
    }

    override fun canAudioEffect(): Boolean {
        return false
    }

    override fun canPause(): Boolean {
        return true
    }

    override fun canSeekBackward(): Boolean {
        return true
    }

    override fun canSeekForward(): Boolean {
        return true
    }

    override fun getAudioSessionId(): Int {
        return -1
    }

    override fun getBufferPercentage(): Int {
        return 0
    }

    override fun getCurrentPosition(): Int {
        return mGifView.position
    }

    override fun getDuration(): Int {
        return mGifView.duration
    }

    override fun getTrackInfo(): List<TrackInfo>? {
        return null
    }

    override fun getVideoHeight(): Int {
        return mGifView.videoHeight
    }

    override fun getVideoView(): View {
        return mGifView
    }

    override fun getVideoWidth(): Int {
        return mGifView.videoWidth
    }

    override fun isEnded(): Boolean {
        return mIsEnded
    }

    override fun isPlaying(): Boolean {
        return mGifView.isPlaying
    }

    override fun pause() {
        mGifView.pause()
        mEventListener?.onPlaybackPause()
        return
    }

    /**
     * Only clears references; the view is not stopped and keeps its source.
     */
    override fun releasePlayer() {
        mCurrentUri = null
        mEventListener = null
        return
    }

    override fun seekTo(pos: Int) {
        // Seeks within 100 of the current position are ignored: at 1000, a seek to 1050 is
        // skipped, but a seek to 1200 is applied.
        if (abs((mGifView.position - pos)) > 100) {
            mGifView.position = pos
        }
        return
    }

    override fun setAudioEffect() {
        return
    }

    override fun setAudioTrack() {
        return
    }

    override fun setEventListener(listener: VideoPlayerEventListener?) {
        mEventListener = listener
    }

    override fun setIsIPTV(isIPTV: Boolean) {
        return
    }

    override fun setLooping(looping: Boolean) {
        mGifView.setLooping(looping)
    }

    override fun setPlayState(video: Sample?,
                              position: Int,
                              playPause: Boolean) {
        video ?: return
        // Reloads unless all four hold: the GIF has ended, play is requested, the URI is the same
        // and the position is 0. An ended GIF replayed from 0 therefore only calls play, while any
        // other case sets the source and position again.
        if (!mIsEnded ||
            !playPause ||
            mCurrentUri != video.uri ||
            position != 0) {
            mCurrentUri = video.uri
            mIsEnded = false
            mGifView.setSourceUri(video.uri)
            mGifView.position = position
            if (playPause) {
                mGifView.play()
                mEventListener?.onPlaybackStart()
            } else {
                mGifView.pause()
                mEventListener?.onPlaybackPause()
            }
        } else {
            // This resume path sends no onPlaybackStart, unlike the reload path above.
            mIsEnded = false
            mGifView.play()
        }
    }

    override fun setSpeed(speed: Float): Boolean {
        // The view's result tells the caller whether the speed was applied.
        return mGifView.setSpeed(speed)
    }

    override fun setSubtitle() {
        return
    }

    override fun setVisible(visible: Boolean) {
        if (visible) {
            mGifView.visibility = View.VISIBLE
        } else {
            mGifView.visibility = View.GONE
        }
    }

    override fun start() {
        mIsEnded = false
        mGifView.play()
        mEventListener?.onPlaybackStart()
    }

    override fun stopPlayBack() {
        // Only the view is stopped; mIsEnded and mCurrentUri keep their values for the next
        // setPlayState.
        mGifView.stop()
    }
}
