/*
 * Defines the player operations a remote control drives: read-only queries, transport commands and
 * seeking. getState gathers every query into one PlayerState by calling each getter once, in a
 * fixed order.
 */
package com.dalbefen.nxplayer.player.remoteplayer

import com.dalbefen.nxplayer.common.MediaType

interface IRemotePlayer {
    fun getTitle(): String

    fun getType(): MediaType

    fun getPosition(): Long

    fun getDuration(): Long

    fun getState(): PlayerState {
        val state = PlayerState()
        state.mTitle = getTitle()
        state.mType = getType()
        state.mIsPlaying = isPlaying()
        state.mPrevNextEnabled = getPrevNextEnabled()
        state.mPosition = getPosition()
        state.mDuration = getDuration()
        return state
    }

    fun isPlaying(): Boolean

    fun getPrevNextEnabled(): Boolean

    fun play()

    fun pause()

    fun stop()

    fun prev()

    fun next()

    fun setPosition(pos: Long)
}
