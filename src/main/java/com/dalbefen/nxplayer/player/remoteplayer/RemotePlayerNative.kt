/*
 * Exposes an IRemotePlayer to the rest of this app through broadcasts. On construction it
 * registers a receiver for thirteen actions. Seven are queries, each answered by a broadcast whose
 * action is the matching STATE_ constant and whose STATE_VALUE extra holds the value. The other
 * six are commands forwarded straight to the IRemotePlayer. Replies are limited to this app's
 * package, and release must be called to unregister the receiver.
 */
package com.dalbefen.nxplayer.player.remoteplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

class RemotePlayerNative(context: Context, handler: IRemotePlayer) {
    private val mContext: Context
    private val mHandler: IRemotePlayer
    private val mReceiver: CommandReceiver

    init {
        mContext = context
        mHandler = handler

        mReceiver = CommandReceiver()
        // Every action handled in CommandReceiver must be added here, or its intents never reach
        // onReceive.
        val filter = IntentFilter(RemotePlayerUtils.GET_STATE_TYPE)
        filter.addAction(RemotePlayerUtils.GET_STATE_TITLE)
        filter.addAction(RemotePlayerUtils.GET_STATE_POSITION)
        filter.addAction(RemotePlayerUtils.GET_STATE_DURATION)
        filter.addAction(RemotePlayerUtils.GET_STATE_PREVNEXT)
        filter.addAction(RemotePlayerUtils.GET_STATE_ISPLAYING)
        filter.addAction(RemotePlayerUtils.GET_STATE_ALL)
        filter.addAction(RemotePlayerUtils.PAUSE)
        filter.addAction(RemotePlayerUtils.PLAY)
        filter.addAction(RemotePlayerUtils.STOP)
        filter.addAction(RemotePlayerUtils.SET_POSITION)
        filter.addAction(RemotePlayerUtils.PREV)
        filter.addAction(RemotePlayerUtils.NEXT)
        // From API 33 the not-exported flag stops other apps from delivering these actions;
        // earlier versions lack the flag and use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            mContext.registerReceiver(mReceiver, filter)
        }
    }

    /**
     * Setting the package limits delivery to receivers in this app, so replies are not visible to
     * other apps.
     */
    private fun sendLocalBroadcast(event: Intent) {
        event.setPackage(mContext.packageName)
        mContext.sendBroadcast(event)
    }

    /**
     * Runs on the main thread, since it is registered without a handler, so each IRemotePlayer
     * call happens there. The STATE_VALUE extra type depends on the action: a string for type,
     * title and the full XML state, a long for position and duration, and a boolean for prev/next
     * and playing.
     */
    inner class CommandReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (action == RemotePlayerUtils.GET_STATE_TYPE) {
                val event = Intent(RemotePlayerUtils.STATE_TYPE)
                event.putExtra(RemotePlayerUtils.STATE_VALUE, mHandler.getType().typeName())
                sendLocalBroadcast(event)
            } else if (action == RemotePlayerUtils.GET_STATE_TITLE) {
                val event = Intent(RemotePlayerUtils.STATE_TITLE)
                event.putExtra(RemotePlayerUtils.STATE_VALUE, mHandler.getTitle())
                sendLocalBroadcast(event)
            } else if (action == RemotePlayerUtils.GET_STATE_POSITION) {
                val event = Intent(RemotePlayerUtils.STATE_POSITION)
                event.putExtra(RemotePlayerUtils.STATE_VALUE, mHandler.getPosition())
                sendLocalBroadcast(event)
            } else if (action == RemotePlayerUtils.GET_STATE_DURATION) {
                val event = Intent(RemotePlayerUtils.STATE_DURATION)
                event.putExtra(RemotePlayerUtils.STATE_VALUE, mHandler.getDuration())
                sendLocalBroadcast(event)
            } else if (action == RemotePlayerUtils.GET_STATE_PREVNEXT) {
                val event = Intent(RemotePlayerUtils.STATE_PREVNEXT)
                event.putExtra(RemotePlayerUtils.STATE_VALUE, mHandler.getPrevNextEnabled())
                sendLocalBroadcast(event)
            } else if (action == RemotePlayerUtils.GET_STATE_ISPLAYING) {
                val event = Intent(RemotePlayerUtils.STATE_ISPLAYING)
                event.putExtra(RemotePlayerUtils.STATE_VALUE, mHandler.isPlaying())
                sendLocalBroadcast(event)
            } else if (action == RemotePlayerUtils.GET_STATE_ALL) {
                val event = Intent(RemotePlayerUtils.STATE_ALL)
                event.putExtra(RemotePlayerUtils.STATE_VALUE, mHandler.getState().writeToString())
                sendLocalBroadcast(event)
            } else if (action == RemotePlayerUtils.PAUSE) {
                mHandler.pause()
            } else if (action == RemotePlayerUtils.PLAY) {
                mHandler.play()
            } else if (action == RemotePlayerUtils.STOP) {
                mHandler.stop()
            } else if (action == RemotePlayerUtils.SET_POSITION) {
                // A missing value seeks to 0.
                val pos = intent.getLongExtra(RemotePlayerUtils.STATE_VALUE, 0L)
                mHandler.setPosition(pos)
            } else if (action == RemotePlayerUtils.PREV) {
                mHandler.prev()
            } else if (action == RemotePlayerUtils.NEXT) {
                mHandler.next()
            }
        }
    }

    /**
     * Must be called once per instance; unregistering a receiver that is no longer registered
     * throws IllegalArgumentException.
     */
    fun release() {
        mContext.unregisterReceiver(mReceiver)
    }
}
