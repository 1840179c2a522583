/*
 * Sends remote-control commands to the player at mRemoteIP over HTTP and turns its text replies
 * into listener callbacks. Each public method appends a command word to the control prefix built
 * from the IP and hands the URL to a new FileDownloadClient. The getters therefore return nothing,
 * and their values reach mListener only through stubCallback. Replies use the prefix:value format
 * that RemotePlayerHandler.handleCommand builds, and handleResult dispatches on that prefix.
 */
package com.dalbefen.nxplayer.player.remoteplayer

import android.content.Context
import com.dalbefen.nxplayer.common.MediaType
import com.dalbefen.nxplayer.network.FileDownloadClient
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils

class RemotePlayerClient(context: Context, ip: String, listener: IRemotePlayerStateListener) {
    private val mListener: IRemotePlayerStateListener
    private var mRemoteIP: String = ip

    /**
     * Only onDataRead matters: a successful read is passed to handleResult, while failed reads and
     * progress or completion events are dropped.
     */
    private val stubCallback = object : FileDownloadClient.Callback {
        override fun onDataRead(data: String, success: Boolean) {
            if (success) {
                handleResult(data)
            }
        }

        override fun onDownloadCompleted(success: Boolean) {

        }

        override fun onDownloadInProgress(cur: Int, total: Int) {

        }
    }

    init {
        mListener = listener
    }
    /**
     * Strips a known prefix by its length and calls the matching listener method; for example
     * "position:1500" has a nine-character prefix and yields onPositionChanged(1500). Empty
     * strings and replies with no known prefix, such as "OK" or "KO", produce no callback.
     */
    private fun handleResult(result: String) {
        if (result.isNotEmpty()) {
            when {
                result.startsWith("type:") -> {
                    val type = MediaType.getType(result.substring(5))
                    mListener.onStreamType(type)
                }
                result.startsWith("title:") -> {
                    val title = result.substring(6)
                    mListener.onTitle(title)
                }
                result.startsWith("position:") -> {
                    val pos = getLong(result.substring(9))
                    mListener.onPositionChanged(pos)
                }
                result.startsWith("duration:") -> {
                    val duration = getLong(result.substring(9))
                    mListener.onDurationChanged(duration)
                }
                result.startsWith("isplaying:") -> {
                    val isPlaying = getBoolean(result.substring(10))
                    mListener.onPlayStateChanged(isPlaying)
                }
                result.startsWith("prevnext:") -> {
                    val prevNext = getBoolean(result.substring(9))
                    mListener.onCanPrevNext(prevNext)
                }
                result.startsWith("state:") -> {
                    val stateStr = result.substring(6)
                    // An empty payload after "state:" sends nothing; otherwise a fresh PlayerState
                    // is parsed from the XML and passed on.
                    if (stateStr.isNotEmpty()) {
                        val state = PlayerState()
                        state.readFromString(stateStr)
                        mListener.onStateChanged(state)
                    }
                }
            }
        }
    }

    /**
     * Falls back to 0 when the text is not a whole number, so a malformed position or duration
     * reaches the listener as 0.
     */
    private fun getLong(intValue: String): Long {
        return try {
            intValue.toLong()
        } catch (e: Exception) {
            0
        }
    }

    /**
     * True only for "true" in any letter case; anything else gives false.
     */
    private fun getBoolean(value: String): Boolean {
        return value.toBoolean()
    }

    /**
     * The FileDownloadClient is not stored, so this class keeps no handle to the request.
     */
    private fun executeCommand(command: String) {
        FileDownloadClient(command, null, stubCallback)
    }

    fun play() {
        executeCommand(HttpFileServerUtils.Factory.getRemotePlayControlPrefix(mRemoteIP) + "play")
    }

    fun pause() {
        executeCommand(HttpFileServerUtils.Factory.getRemotePlayControlPrefix(mRemoteIP) + "pause")
    }

    fun prev() {
        executeCommand(HttpFileServerUtils.Factory.getRemotePlayControlPrefix(mRemoteIP) + "prev")
    }

    fun next() {
        executeCommand(HttpFileServerUtils.Factory.getRemotePlayControlPrefix(mRemoteIP) + "next")
    }

    fun setPosition(pos: Long) {
        executeCommand(HttpFileServerUtils.Factory.getRemotePlayControlPrefix(mRemoteIP) + "setposition/" +
                pos.toString())
    }

    fun getType() {
        executeCommand(HttpFileServerUtils.Factory.getRemotePlayControlPrefix(mRemoteIP) + "gettype")
    }

    fun getTitle() {
        executeCommand(HttpFileServerUtils.Factory.getRemotePlayControlPrefix(mRemoteIP) + "gettitle")
    }

    fun getPosition() {
        executeCommand(HttpFileServerUtils.Factory.getRemotePlayControlPrefix(mRemoteIP) + "getposition")
    }

    fun getDuration() {
        executeCommand(HttpFileServerUtils.Factory.getRemotePlayControlPrefix(mRemoteIP) + "getduration")
    }

    fun isPlaying() {
        executeCommand(HttpFileServerUtils.Factory.getRemotePlayControlPrefix(mRemoteIP) + "isplaying")
    }

    fun getPrevNext() {
        executeCommand(HttpFileServerUtils.Factory.getRemotePlayControlPrefix(mRemoteIP) + "getprevnext")
    }

    fun getState() {
        executeCommand(HttpFileServerUtils.Factory.getRemotePlayControlPrefix(mRemoteIP) + "getstate")
    }

    /**
     * Affects only commands issued after the call, since every method rebuilds its URL from
     * mRemoteIP.
     */
    fun setIP(ip: String) {
        mRemoteIP = ip
    }
}
