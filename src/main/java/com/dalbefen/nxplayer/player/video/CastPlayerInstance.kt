/*
 * Plays a sample on a Cast receiver through the app's video player interface. When a sample is
 * set, a local file is served by an embedded HTTP server on the device's Wi-Fi address and the
 * receiver gets a URL to it, while a stream is passed by its own URI. Either way, the sample is
 * loaded into the CastPlayer as a one-item queue. CastPlayer state events and session availability
 * events become calls on the event listener and on the status callback. The on-screen video view
 * is only an info image that the host shows or hides. releasePlayer stops both the server and the
 * cast, while releasePlayerButKeepPlaying only detaches the listeners.
 */
package com.dalbefen.nxplayer.player.video

import android.content.Context
import android.net.wifi.WifiManager
import android.support.v7.app.AppCompatActivity
import android.text.format.Formatter
import android.view.View
import android.widget.ImageView
import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.FileUtils
import com.dalbefen.nxplayer.network.LocalCastHttpServer
import com.dalbefen.nxplayer.player.Sample
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import java.io.File

class CastPlayerInstance(
    activity: AppCompatActivity,
    callback: CastStatusCallback
) : VideoPlayerInstance, SessionAvailabilityListener, Player.EventListener {

    /**
     * Created by the first local-file sample in setPlayState and reused afterwards by swapping its
     * URI.
     */
    var mLocalCastHttpServer: LocalCastHttpServer? = null
    var mEventListener: VideoPlayerEventListener? = null
    var mActivity: AppCompatActivity? = activity
    var mCallback: CastStatusCallback? = callback
    /**
     * Read once, so the port the server is started on and the port written into receiver URLs are
     * the same.
     */
    private val mPort: Int = LocalCastHttpServer.port
    /**
     * Holds the previous state, so that onPlayerStateChanged can report completion only on a
     * transition into STATE_IDLE.
     */
    private var mPlaybackState: Int = Player.STATE_IDLE
    var mCastPlayer: CastPlayer? = CastPlayer(CastContext.getSharedInstance(activity))
    /**
     * Looked up in the activity layout, returned as the video view and shown or hidden by
     * setVisible.
     */
    var mImageCastInfo: ImageView? = activity.findViewById(R.id.image_castinfo)

    /**
     * Invoked from onCastSessionAvailable and onCastSessionUnavailable, next to the event
     * listener's onCastStateChange.
     */
    interface CastStatusCallback {
        fun onRemotePlayerAvailable()
        fun onRemotePlayerUnavailable()
    }

    /**
     * Registering here makes session and player events arrive from construction on.
     */
    init {
        mCastPlayer?.setSessionAvailabilityListener(this)
        mCastPlayer?.addListener(this)
    }

    /**
     * Builds a movie-type item with the sample title as metadata, a buffered stream type and a
     * MIME type taken from the sample URI.
     */
    private fun buildMediaQueueItem(sample: Sample): MediaQueueItem {
        val movieMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
        movieMetadata.putString(MediaMetadata.KEY_TITLE, sample.title)
        val mediaInfo = MediaInfo.Builder(getContentId(sample))
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(FileUtils.getMimeType(sample.uri))
            .setMetadata(movieMetadata)
            .build()
        return MediaQueueItem.Builder(mediaInfo).build()
    }

    private fun getContentId(sample: Sample): String {
        return if (!FileUtils.isStream(sample.uri)) {
            val file = File(FileUtils.getFileName(sample.uri))
            getLocalServerBaseUrl() + file.name
        } else {
            sample.uri.toString()
        }
    }

    /**
     * Takes the Wi-Fi IP integer from WifiManager.connectionInfo and formats it as a dotted
     * address; the !! turns a missing activity or Wi-Fi service into a NullPointerException rather
     * than a partial URL.
     */
    @Suppress("DEPRECATION")
    private fun getLocalServerBaseUrl(): String {
        val wifiManager =
            mActivity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val ip =
            wifiManager?.connectionInfo?.ipAddress!!
        return "http://" +
            Formatter.formatIpAddress(
                ip
            ) + ":" + mPort + "/"
    }

    /**
     * Audio effects, track info, video size and speed have no remote counterpart here, so these
     * methods return false, null, 0 or -1.
     */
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
        return mCastPlayer?.bufferedPercentage ?: 0
    }

    /**
     * Converts the millisecond Long to Int.
     */
    override fun getCurrentPosition(): Int {
        return mCastPlayer!!.currentPosition.toInt()
    }

    override fun getDuration(): Int {
        return mCastPlayer?.duration?.toInt() ?: 0
    }

    override fun getTrackInfo(): List<TrackInfo>? {
        return null
    }

    override fun getVideoHeight(): Int {
        return 0
    }

    override fun getVideoView(): View? {
        return mImageCastInfo
    }

    override fun getVideoWidth(): Int {
        return 0
    }

    /**
     * IDLE counts as ended as well as ENDED, the same pair onPlayerStateChanged reports completion
     * on; with no player, playback is treated as ended.
     */
    override fun isEnded(): Boolean {
        mCastPlayer ?: return true
        val state = mCastPlayer!!.playbackState
        return state == Player.STATE_ENDED
                || state == Player.STATE_IDLE
    }

    /**
     * playWhenReady stays true after the queue finishes, so ENDED is excluded; BUFFERING or IDLE
     * with playWhenReady still count as playing.
     */
    override fun isPlaying(): Boolean {
        return mCastPlayer!!.playWhenReady
                && mCastPlayer?.playbackState != Player.STATE_ENDED
    }
 
    override fun onCastSessionAvailable() {
        mCallback?.onRemotePlayerAvailable()
        mEventListener?.onCastStateChange(true)
    }

    override fun onCastSessionUnavailable() {
        mCallback?.onRemotePlayerUnavailable()
        mEventListener?.onCastStateChange(false)
    }

    override fun onLoadingChanged(isLoading: Boolean) {}

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {}

    override fun onPlayerError(error: ExoPlaybackException?) {}

    // Completion is reported on STATE_ENDED, or on a switch to STATE_IDLE.
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (mEventListener != null) {
            // && binds tighter than ||, so ENDED reports completion every time, but IDLE reports
            // it only when the previous state differed: BUFFERING to IDLE reports, IDLE to IDLE
            // does not.
            if (playbackState == Player.STATE_ENDED ||
                playbackState == Player.STATE_IDLE &&
                mPlaybackState != playbackState) {
                mEventListener?.onPlaybackCompletion()
            }
        }
        // Stored after the check, so the comparison above sees the previous state.
        mPlaybackState = playbackState
        // Start or pause is reported on every state change, including one that also reported
        // completion.
        if (playWhenReady) {
            mEventListener?.onPlaybackStart()
        } else {
            mEventListener?.onPlaybackPause()
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onSeekProcessed() {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {}

    override fun onTracksChanged(
        trackGroups: TrackGroupArray?,
        trackSelections: TrackSelectionArray?
    ) {}

    /**
     * Notifies the listener directly instead of waiting for a state change.
     */
    override fun pause() {
        mCastPlayer?.playWhenReady = false
        mEventListener?.onPlaybackPause()
    }

    /**
     * Stops the server and remote playback first, then detaches the session listener and releases
     * the CastPlayer.
     */
    override fun releasePlayer() {
        stopPlayBack()
        mCastPlayer?.setSessionAvailabilityListener(null)
        mCastPlayer?.release()
        mEventListener = null
    }

    /**
     * Prepare the player to be destroyed, but keep the cast playing.
     */
    fun releasePlayerButKeepPlaying() {
        // Only the listener and callback references are dropped; the server, the CastPlayer and
        // its player listener stay in place, so the receiver keeps playing and can still fetch a
        // served file.
        mCastPlayer?.setSessionAvailabilityListener(null)
        mEventListener = null
        mCallback = null
    }

    override fun seekTo(pos: Int) {
        mCastPlayer?.seekTo(pos.toLong())
    }

    override fun setAudioEffect() {}

    override fun setAudioTrack() {}

    override fun setEventListener(listener: VideoPlayerEventListener?) {
        mEventListener = listener
    }

    override fun setIsIPTV(isIPTV: Boolean) {}

    /**
     * Maps looping onto the player's repeat mode: one item or off.
     */
    override fun setLooping(looping: Boolean) {
        mCastPlayer?.repeatMode = if (looping) {
            Player.REPEAT_MODE_ONE
        } else {
            Player.REPEAT_MODE_OFF
        }
    }

    override fun setPlayState(video: Sample?, position: Int, playPause: Boolean) {
        video ?: return
        // A local file needs the server, so an existing one is pointed at the new URI, or one is
        // created on mPort.
        if (!FileUtils.isStream(video.uri)) {
            if (mLocalCastHttpServer != null) {
                mLocalCastHttpServer?.setUri(video.uri)
            } else {
                mLocalCastHttpServer = LocalCastHttpServer(mPort, video.uri)
            }
            // Any exception from start is caught and ignored, so the item is still loaded.
            try {
                mLocalCastHttpServer?.start()
            } catch (e: Exception) {
                mLocalCastHttpServer?.isAlive
            }
        } else {
            // A stream is fetched by the receiver directly, so any running server is stopped.
            mLocalCastHttpServer?.stop()
        }
        // Reset before loading, so an IDLE event that arrives while the new item loads is not
        // taken as a completion.
        mPlaybackState = Player.STATE_IDLE
        // One item at index 0, starting at position in milliseconds, with the receiver's repeat
        // off.
        mCastPlayer?.loadItems(
            arrayOf(buildMediaQueueItem(video)),
            0,
            position.toLong(),
            MediaStatus.REPEAT_MODE_REPEAT_OFF
        )
        // Decides whether the loaded item starts playing or stays paused at position.
        mCastPlayer?.playWhenReady = playPause
        if (playPause) {
            mEventListener?.onPlaybackStart()
        } else {
            mEventListener?.onPlaybackPause()
        }
    }

    override fun setSpeed(speed: Float): Boolean {return false}

    override fun setSubtitle() {}

    override fun setVisible(visible: Boolean) {
        if (visible) {
            mImageCastInfo?.visibility = View.VISIBLE
        } else {
            mImageCastInfo?.visibility = View.GONE
        }
    }

    override fun start() {
        mCastPlayer?.playWhenReady = true
        mEventListener?.onPlaybackStart()
    }

    /**
     * Stops the server first, so the file is no longer served, then stops remote playback.
     */
    override fun stopPlayBack() {
        mLocalCastHttpServer?.stop()
        mCastPlayer?.stop()
    }
}
