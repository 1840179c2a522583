package com.dalbefen.nxplayer.network.httpserver.presenter

import com.dalbefen.nxplayer.common.MediaType

/**
 * The outcome of a playlist route: the playlist file written or found, and its media types.
 */
class RequestPlaylistFileStatus(val mSuccess: Boolean, val mFileName: String?, val mMainType: MediaType, val mSubType: MediaType)
