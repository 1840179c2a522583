/*
 * Callbacks through which RemotePlayerClient reports each parsed reply, one method per kind of
 * query, plus onStateChanged for a full snapshot.
 */
package com.dalbefen.nxplayer.player.remoteplayer

import com.dalbefen.nxplayer.common.MediaType

interface IRemotePlayerStateListener {
    fun onDurationChanged(duration: Long)

    fun onPositionChanged(position: Long)

    fun onPlayStateChanged(isPlaying: Boolean)

    fun onCanPrevNext(prevnext: Boolean)

    fun onStreamType(type: MediaType)

    fun onTitle(title: String)

    fun onStateChanged(state: PlayerState)
}
