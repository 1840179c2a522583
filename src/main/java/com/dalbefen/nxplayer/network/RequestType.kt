package com.dalbefen.nxplayer.network

/**
 * The sections a web page or the remote explorer can show; typeName() is the saved form.
 */
enum class RequestType {
    AUDIOS, VIDEOS, IMAGES, PLAYLISTS, SEARCH;

    fun typeName(): String = name.lowercase()

    companion object {
        fun getType(type: String?): RequestType = values().firstOrNull { it.typeName() == type } ?: AUDIOS
    }
}
