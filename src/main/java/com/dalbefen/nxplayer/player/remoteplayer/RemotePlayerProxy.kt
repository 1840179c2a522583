/*
 * Controls a remote player by broadcasting command and query Intents, and turns the state
 * broadcasts sent back into blocking getters. Commands such as play or setPosition are sent and
 * not awaited. Each getter sends a query action, then waits on the shared mSemaphore.
 * StateReceiver writes the reply value into the shared mState and releases one permit per state
 * broadcast. The receiver is registered in the constructor and stays registered until release() is
 * called.
 */
package com.dalbefen.nxplayer.player.remoteplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.MediaType
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

class RemotePlayerProxy(context: Context) : IRemotePlayer {
    private val mContext: Context = context
    private val mReceiver: StateReceiver = StateReceiver()
    /**
     * Starts with zero permits; each state broadcast adds one, and each getter takes up to two, so
     * a getter succeeds only if a permit is still available for its timed wait.
     */
    private val mSemaphore : Semaphore = Semaphore(0)
    /**
     * Never reassigned: the receiver mutates this one instance in place, so the object getState
     * returns keeps changing as later replies arrive.
     */
    private var mState: PlayerState = PlayerState()
    /**
     * Set by a successful getState and cleared by the first timeout after it, so only one timeout
     * in a row is hidden behind cached state.
     */
    private var mTimeOutRetry = false

    init {
        val intentFilter = IntentFilter(RemotePlayerUtils.STATE_TYPE)
        intentFilter.addAction(RemotePlayerUtils.STATE_TITLE)
        intentFilter.addAction(RemotePlayerUtils.STATE_POSITION)
        intentFilter.addAction(RemotePlayerUtils.STATE_DURATION)
        intentFilter.addAction(RemotePlayerUtils.STATE_PREVNEXT)
        intentFilter.addAction(RemotePlayerUtils.STATE_ISPLAYING)
        intentFilter.addAction(RemotePlayerUtils.STATE_ALL)
        // From Android 13 the export flag can be given; RECEIVER_NOT_EXPORTED limits this receiver
        // to broadcasts from the app itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mContext.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        else
            mContext.registerReceiver(mReceiver, intentFilter)
    }


    override fun play() {
        val intent = Intent(RemotePlayerUtils.PLAY)
        mContext.sendBroadcast(intent)
    }

    override fun pause() {
        val intent = Intent(RemotePlayerUtils.PAUSE)
        mContext.sendBroadcast(intent)
    }

    override fun next() {
        val intent = Intent(RemotePlayerUtils.NEXT)
        mContext.sendBroadcast(intent)
    }

    override fun prev() {
        val intent = Intent(RemotePlayerUtils.PREV)
        mContext.sendBroadcast(intent)
    }


    override fun stop() {
        val intent = Intent(RemotePlayerUtils.STOP)
        mContext.sendBroadcast(intent)
    }

    override fun setPosition(position: Long) {
        val intent = Intent(RemotePlayerUtils.SET_POSITION)
        // The target position travels as a Long extra under the same STATE_VALUE key that replies
        // use.
        intent.putExtra(RemotePlayerUtils.STATE_VALUE, position)
        mContext.sendBroadcast(intent)
    }

    override fun getState() : PlayerState {
        val intent = Intent(RemotePlayerUtils.GET_STATE_ALL)
        mContext.sendBroadcast(intent)
        /* Acquire twice */
        mSemaphore.tryAcquire()
        // The untimed tryAcquire above takes one waiting permit if there is one, without blocking;
        // this call then waits up to one second for another release.
        if (mSemaphore.tryAcquire(1, TimeUnit.SECONDS)) {
            mTimeOutRetry = true
            return mState
        } else {
            // Trace: success, then timeout, returns the cached mState and clears the flag; a
            // second timeout in a row returns the placeholder below.
            if (mTimeOutRetry == true) {
                mTimeOutRetry = false
                return mState
            } else {
                // A new PlayerState with only its title set to the not-started text; the shared
                // mState is left unchanged.
                val state = PlayerState()
                state.mTitle = mContext.getString(R.string.notstarted)
                return state
            }
        }
    }

    override fun getType(): MediaType {
        val intent = Intent(RemotePlayerUtils.GET_STATE_TYPE)
        mContext.sendBroadcast(intent)
        /* Acquire twice */
        mSemaphore.tryAcquire()
        // On timeout this returns MediaType.ANY rather than the cached type.
        if (mSemaphore.tryAcquire(1, TimeUnit.SECONDS))
            return mState.mType
        else
            return MediaType.ANY
    }

    override fun getTitle() : String {
        val intent = Intent(RemotePlayerUtils.GET_STATE_TITLE)
        mContext.sendBroadcast(intent)
        /* Acquire twice */
        mSemaphore.tryAcquire()
        if (mSemaphore.tryAcquire(1, TimeUnit.SECONDS))
            return mState.mTitle
        else
            return mContext.getString(R.string.notstarted)
    }

    override fun getPosition() : Long {
        val intent = Intent(RemotePlayerUtils.GET_STATE_POSITION)
        mContext.sendBroadcast(intent)
        /* Acquire twice */
        mSemaphore.tryAcquire()
        // Waits only 100 ms, unlike the one-second waits in the other getters; on timeout it
        // returns 0.
        if (mSemaphore.tryAcquire(100, TimeUnit.MILLISECONDS))
            return mState.mPosition
        else
            return 0
    }

    override fun getDuration() : Long {
        val intent = Intent(RemotePlayerUtils.GET_STATE_DURATION)
        mContext.sendBroadcast(intent)
        /* Acquire twice */
        mSemaphore.tryAcquire()
        // A timeout gives 0 here, while a reply without the extra stores -1, so the two cases can
        // be told apart.
        if (mSemaphore.tryAcquire(1, TimeUnit.SECONDS))
            return mState.mDuration
        else
            return 0
    }


    override fun getPrevNextEnabled(): Boolean {
        val intent = Intent(RemotePlayerUtils.GET_STATE_PREVNEXT)
        mContext.sendBroadcast(intent)
        /* Acquire twice */
        mSemaphore.tryAcquire()
        if (mSemaphore.tryAcquire(1, TimeUnit.SECONDS))
            return mState.mPrevNextEnabled
        else
            return false
    }

    override fun isPlaying(): Boolean {
        val intent = Intent(RemotePlayerUtils.GET_STATE_ISPLAYING)
        mContext.sendBroadcast(intent)
        /* Acquire twice */
        mSemaphore.tryAcquire()
        if (mSemaphore.tryAcquire(1, TimeUnit.SECONDS))
            return mState.mIsPlaying
        else
            return false
    }

    /**
     * After unregistering, no permits are released, so every getter falls through to its timeout
     * value. Android throws if a receiver that is not registered is unregistered, so this runs
     * once.
     */
    fun release() {
        mContext.unregisterReceiver(mReceiver)
    }


    inner class StateReceiver : BroadcastReceiver() {
        /**
         * Every branch releases exactly one permit, even when a null or empty string leaves the
         * cached value unchanged.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == RemotePlayerUtils.STATE_TYPE)
            {
                val value = intent.getStringExtra(RemotePlayerUtils.STATE_VALUE)
                if (value != null && value.isNotEmpty()) {
                    mState.mType = MediaType.getType(value)
                }
                mSemaphore.release()
            } else if (intent.action == RemotePlayerUtils.STATE_ALL) {
                val value = intent.getStringExtra(RemotePlayerUtils.STATE_VALUE)
                if (value != null && value.isNotEmpty()) {
                    // Overwrites the cached fields from one serialized string, answering
                    // GET_STATE_ALL.
                    mState.readFromString(value)
                }
                mSemaphore.release()
            } else if (intent.action == RemotePlayerUtils.STATE_ISPLAYING) {
                val value = intent.getBooleanExtra(RemotePlayerUtils.STATE_VALUE, false)
                mState.mIsPlaying = value
                mSemaphore.release()
            } else if (intent.action == RemotePlayerUtils.STATE_POSITION) {
                val value = intent.getLongExtra(RemotePlayerUtils.STATE_VALUE, 0)
                mState.mPosition = value
                mSemaphore.release()
            } else if (intent.action == RemotePlayerUtils.STATE_TITLE) {
                val value = intent.getStringExtra(RemotePlayerUtils.STATE_VALUE)
                if (value != null && value.isNotEmpty()) {
                    mState.mTitle = value
                }
                mSemaphore.release()
            } else if (intent.action == RemotePlayerUtils.STATE_PREVNEXT) {
                val value = intent.getBooleanExtra(RemotePlayerUtils.STATE_VALUE, false)
                mState.mPrevNextEnabled = value
                mSemaphore.release()
            } else if (intent.action == RemotePlayerUtils.STATE_DURATION) {
                // Defaults to -1 when the extra is missing; position defaults to 0.
                val value = intent.getLongExtra(RemotePlayerUtils.STATE_VALUE, -1)
                mState.mDuration = value
                mSemaphore.release()
            }
        }
    }

}
