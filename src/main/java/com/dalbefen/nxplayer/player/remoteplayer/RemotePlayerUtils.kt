/*
 * Holds the Intent action strings and the extra key that RemotePlayerProxy and the remote player
 * share. The proxy sends the command and GET_STATE_* actions and listens for the STATE_* replies.
 * Each query pairs with the STATE_* reply of the same suffix, and GET_STATE_ALL pairs with
 * STATE_ALL. Each value must match the other side exactly, or broadcasts are never delivered.
 */
package com.dalbefen.nxplayer.player.remoteplayer

import kotlin.jvm.JvmField

class RemotePlayerUtils {
    companion object {
        @JvmField
        var PAUSE = "com.dalbefen.nxplayerplayercontrol.pause"
        @JvmField
        var PLAY = "com.dalbefen.nxplayerplayercontrol.play"
        @JvmField
        var STOP = "com.dalbefen.nxplayerplayercontrol.stop"
        @JvmField
        var SET_POSITION = "com.dalbefen.nxplayerplayercontrol.setposition"
        @JvmField
        var PREV = "com.dalbefen.nxplayerplayercontrol.prev"
        @JvmField
        var NEXT = "com.dalbefen.nxplayerplayercontrol.next"
        /**
         * The query actions run from here through GET_STATE_ALL; each makes the proxy block until
         * the matching STATE_* reply arrives.
         */
        @JvmField
        var GET_STATE_TYPE = "com.dalbefen.nxplayerplayercontrol.gettype"
        @JvmField
        var GET_STATE_TITLE = "com.dalbefen.nxplayerplayercontrol.gettitle"
        @JvmField
        var GET_STATE_POSITION = "com.dalbefen.nxplayerplayercontrol.getposition"
        @JvmField
        var GET_STATE_DURATION = "com.dalbefen.nxplayerplayercontrol.getduration"
        @JvmField
        var GET_STATE_PREVNEXT = "com.dalbefen.nxplayerplayercontrol.getprevnext"
        @JvmField
        var GET_STATE_ISPLAYING = "com.dalbefen.nxplayerplayercontrol.getisplaying"
        @JvmField
        var GET_STATE_ALL = "com.dalbefen.nxplayerplayercontrol.getstate"
        /**
         * The reply actions run from here through STATE_ALL; all of them are in the proxy's
         * IntentFilter.
         */
        @JvmField
        var STATE_TYPE = "com.dalbefen.nxplayerplayercontrol.type"
        @JvmField
        var STATE_TITLE = "com.dalbefen.nxplayerplayercontrol.title"
        @JvmField
        var STATE_POSITION = "com.dalbefen.nxplayerplayercontrol.position"
        @JvmField
        var STATE_DURATION = "com.dalbefen.nxplayerplayercontrol.duration"
        @JvmField
        var STATE_PREVNEXT = "com.dalbefen.nxplayerplayercontrol.prevnext"
        @JvmField
        var STATE_ISPLAYING = "com.dalbefen.nxplayerplayercontrol.isplaying"
        @JvmField
        var STATE_ALL = "com.dalbefen.nxplayerplayercontrol.state"
        /**
         * One extra key used in both directions: SET_POSITION sends its argument under it, and
         * every STATE_* reply carries its value under it.
         */
        @JvmField
        var STATE_VALUE = "value"
    }
}
