package com.dalbefen.nxplayer.network.httpserver.presenter

import com.dalbefen.nxplayer.common.MediaType

/**
 * A URL to play and the media subtype to play it as (see URLStatusParser for its query form).
 */
class URLStatus(val mSubtype: MediaType, val mURL: String)
