/*
 * Drives a remote-player control bar: it mirrors a remote player's state into views and sends
 * button and seek actions back through RemotePlayerClient. Each listener callback compares the
 * incoming value with the cached PlayerState and touches a view only when the value changed.
 * Polling is a one-shot Timer that calls getState. When onStateChanged arrives while updating is
 * enabled, it schedules the next poll, so the cycle continues until stopUpdating cancels the
 * timer. A user seek sends the new position, shows it at once and drops the next reported
 * position.
 */
package com.dalbefen.nxplayer.remoteexplorer

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.MediaType
import com.dalbefen.nxplayer.common.Utils
import com.dalbefen.nxplayer.player.remoteplayer.IRemotePlayerStateListener
import com.dalbefen.nxplayer.player.remoteplayer.PlayerState
import com.dalbefen.nxplayer.player.remoteplayer.RemotePlayerClient
import java.util.Timer
import java.util.TimerTask

class RemoteController(view: View, ip: String){
    private val mContext: Context = view.context
    private val mLayoutContainer: LinearLayout = view.findViewById(R.id.layout_remoteplayer)
    private val mButtonType: ImageButton = view.findViewById(R.id.type)
    private val mTextTitle: TextView = view.findViewById(R.id.title)
    private val mButtonPrev: ImageButton = view.findViewById(R.id.prev)
    private val mButtonPause: ImageButton = view.findViewById(R.id.pauseplay)
    private val mButtonNext: ImageButton = view.findViewById(R.id.next)
    private val mTextProgress: TextView = view.findViewById(R.id.time_current)
    private val mProgress: SeekBar = view.findViewById(R.id.progress)
    private val mTextDuration: TextView = view.findViewById(R.id.time_duration)
    /**
     * Assigned in init after the listener exists, because the client needs the listener at
     * construction.
     */
    private val mClient: RemotePlayerClient
    /**
     * Last values shown in the views; every listener method diffs against it to skip redundant
     * view updates.
     */
    private val mState = PlayerState()
    private var mRemoteIP: String = ip
    /**
     * Gates rescheduling in onStateChanged; when false, a state reply does not start another poll.
     */
    private var mUpdatingStateEnabled: Boolean = false
    private var mTimer: Timer? = null
    /**
     * Set by a user seek so that exactly one following onPositionChanged is discarded and the bar
     * keeps the user's value.
     */
    private var mIgnoreAfterSeeking: Boolean = false

    init {
        val listener = object: IRemotePlayerStateListener {

            override fun onCanPrevNext(prevnext: Boolean) {
                if (prevnext != mState.mPrevNextEnabled) {
                    mState.mPrevNextEnabled = prevnext
                    if (prevnext) {
                        mButtonPrev.visibility = View.VISIBLE
                        mButtonNext.visibility = View.VISIBLE
                    } else {
                        mButtonPrev.visibility = View.GONE
                        mButtonNext.visibility = View.GONE
                    }
                }
            }

            override fun onDurationChanged(duration: Long) {
                if (duration != mState.mDuration) {
                    mState.mDuration = duration
                    // Images show duration and position as raw numbers; other types are formatted
                    // as times from an Int.
                    if (mState.mType == MediaType.IMAGE) {
                        mTextDuration.text = "$duration"
                    } else {
                        mTextDuration.text = Utils.formatDuration(duration.toInt())
                    }
                }
            }

            override fun onPlayStateChanged(isPlaying: Boolean) {
                if (isPlaying != mState.mIsPlaying) {
                    mState.mIsPlaying = isPlaying
                    if (isPlaying) {
                        mButtonPause.setImageResource(
                            android.R.drawable.ic_media_pause
                        )
                    } else {
                        mButtonPause.setImageResource(
                            android.R.drawable.ic_media_play
                        )
                    }
                }
            }

            override fun onPositionChanged(position: Long) {
                // The skipped report also leaves mState.mPosition unchanged, so the next report is
                // compared with the pre-seek cached value.
                if (mIgnoreAfterSeeking) {
                    mIgnoreAfterSeeking = false
                    return
                }
                if (position != mState.mPosition) {
                    mState.mPosition = position
                    if (mState.mType == MediaType.IMAGE) {
                        mTextProgress.text = "$position"
                    } else {
                        mTextProgress.text = Utils.formatDuration(position.toInt())
                    }
                    // The bar is scaled per mille: position 30000 with duration 120000 gives
                    // 30000*1000/120000 = 250. A zero duration is skipped, which avoids dividing
                    // by zero.
                    if (mState.mDuration > 0) {
                        val permille = position * 1000L / mState.mDuration
                        mProgress.progress = permille.toInt()
                    }
                }
            }

            override fun onStateChanged(state: PlayerState) {
                // Type is applied first, so the duration and position formatting below already
                // uses the new media type.
                onStreamType(state.mType)
                onTitle(state.mTitle)
                onDurationChanged(state.mDuration)
                onPositionChanged(state.mPosition)
                onPlayStateChanged(state.mIsPlaying)
                onCanPrevNext(state.mPrevNextEnabled)
                if (mUpdatingStateEnabled) {
                    // -1 asks startUpdatingTimer to align the next poll with the next whole second
                    // of playback.
                    startUpdatingTimer(-1)
                }
            }

            override fun onStreamType(type: MediaType) {
                if (type != mState.mType) {
                    mState.mType = type
                    // Seeking is disabled for images.
                    mProgress.isEnabled = (type != MediaType.IMAGE)
                    when (type) {
                        MediaType.AUDIO -> {
                            mButtonType.setImageResource(R.drawable.ic_menu_audio_grey)
                        }
                        MediaType.VIDEO -> {
                            mButtonType.setImageResource(R.drawable.ic_menu_video_grey)
                        }
                        MediaType.IMAGE -> {
                            mButtonType.setImageResource(R.drawable.ic_menu_image_grey)
                        }
                        else -> {
                            mButtonType.setImageResource(R.drawable.ic_menu_stream_grey)
                        }
                    }
                }
            }

            override fun onTitle(title: String) {
                if (title != mState.mTitle) {
                    mTextTitle.text = title
                    mState.mTitle = title
                }
            }
        }

        mClient = RemotePlayerClient(mContext, ip, listener)

        // TextView marquee scrolling only runs while the view is selected.
        mTextTitle.isSelected = true

        mButtonPrev.setOnClickListener {
            mClient.prev()
        }

        mButtonNext.setOnClickListener {
            mClient.next()
        }

        mButtonPause.setOnClickListener {
            // Chooses the command from the cached play state; the icon changes only when the
            // remote reports the new state.
            if (mState.mIsPlaying) {
                mClient.pause()
            } else {
                mClient.play()
            }
        }

        // Progress runs 0..1000, which matches the per-mille scaling used in onPositionChanged.
        mProgress.max = 1000
        mProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser && mState.mDuration > 0) {
                    // Converts per mille back to milliseconds: progress 250 with duration 120000
                    // gives 30000. The next poll is then pushed one second out.
                    val msec = progress * mState.mDuration / 1000
                    mClient.setPosition(msec)
                    startUpdatingTimer(1000)
                    mIgnoreAfterSeeking = true
                    if (mState.mType == MediaType.IMAGE) {
                        mTextProgress.text = "$msec"
                    } else {
                        mTextProgress.text = Utils.formatDuration(msec.toInt())
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    private fun startUpdatingTimer(delayArg: Long) {
        var delay = delayArg
        // Cancels any pending poll so only one is ever scheduled. A cancelled java.util.Timer
        // cannot be reused, so a new one is created.
        mTimer?.cancel()
        mTimer = Timer()
        if (delay < 0) {
            // Targets the next whole second of position: 12300 gives 700 ms, while 12800 gives
            // 200, which is raised to the 300 ms floor.
            delay = 1000L - mState.mPosition % 1000L
            if (delay < 300) {
                delay = 300L
            }
        }
        mTimer?.schedule(object : TimerTask() {
            override fun run() {
                updateState()
            }
        }, delay)
    }

    private fun stopUpdatingTimer()  {
        mTimer?.cancel()
        mTimer = null
    }

    private fun updateState() {
        // Only requests state; rescheduling happens in onStateChanged, not here.
        mClient.getState()
    }

    fun hide() {
        mLayoutContainer.visibility = View.GONE
        stopUpdating()
    }

    fun isVisible(): Boolean {
        return mLayoutContainer.visibility == View.VISIBLE
    }

    fun setIP(ip: String) {
        // Refreshes state immediately, whether or not periodic updating is enabled.
        mRemoteIP = ip
        mClient.setIP(ip)
        updateState()
    }

    fun setNotification(msg: String) {
        // Caching the message means a later onTitle with the same text is ignored, while a
        // different title replaces it.
        mState.mTitle = msg
        mTextTitle.text = msg
    }

    /**
     * The flag decides whether polling starts or is stopped when the bar is shown.
     */
    fun show(start: Boolean) {
        mLayoutContainer.visibility = View.VISIBLE
        if (start) {
            startUpdating()
        } else {
            stopUpdating()
        }
    }

    fun startUpdating() {
        mUpdatingStateEnabled = true
        // A zero delay polls right away; later polls are scheduled from onStateChanged.
        startUpdatingTimer(0)
    }

    fun stopUpdating() {
        mUpdatingStateEnabled = false
        stopUpdatingTimer()
    }
}
