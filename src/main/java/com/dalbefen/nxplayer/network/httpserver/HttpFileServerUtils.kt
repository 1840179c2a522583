/*
 * Builds the URLs, paths and album codes used by the app's built-in HTTP media server, and finds
 * the local address and port it serves on. The companion keeps one shared mutable port, mPort,
 * which starts at 8080. getPort probes for a free port and stores it, and getNetworkAddress,
 * getNetworkPathPrefix and isRunning then read it. The getRemote* builders add the fixed 8080
 * unless the given address already contains a colon, which they take to mean it carries its own
 * port. Album strings pack a media type and a subtype into a four-character "_XY_" code, which
 * getMediaTypeFromAlbum and getSubTypeFromAlbum unpack.
 */
package com.dalbefen.nxplayer.network.httpserver

import android.content.Context
import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.MediaType
import com.dalbefen.nxplayer.common.PreferencesHandler
import com.dalbefen.nxplayer.model.PlaylistItem
import com.dalbefen.nxplayer.sort.CategoryType
import java.io.IOException
import java.net.NetworkInterface
import java.net.ServerSocket

class HttpFileServerUtils {

    companion object Factory {
        @JvmField val HTTP_SERVER_PORT = 8080
        @JvmField val PREFIX_PLAYLIST = "/playlist/"
        @JvmField val PREFIX_AUDIO = "/audio/"
        @JvmField val PREFIX_VIDEO = "/video/"
        @JvmField val PREFIX_IMAGE = "/image/"
        @JvmField val PREFIX_SEARCH = "/search/"
        @JvmField val PREFIX_RESOURCE = "/resource/"
        @JvmField val PREFIX_THUMBNAIL = "/thumbnail/"
        @JvmField val PREFIX_COMMAND = "/COMMAND/"
        @JvmField val PREFIX_COMMAND_STOPSHARING = "stopsharing"
        @JvmField val PREFIX_COMMAND_PLAY = "playstream"
        @JvmField val PREFIX_COMMAND_PLAYCONTROL = "playcontrol/"
        @JvmField val PREFIX_COMMAND_APPID = "appid"
        @JvmField val PREFIX_COMMAND_VERSION = "version"

        /**
         * Appended to the folder prefixes below, so PLAYLIST_FOR_AUDIOS becomes
         * "/audio/playlist.m3u".
         */
        @JvmField val PLAYLIST_FILENAME = "/playlist.m3u"

        // The folder name on device where web server related contents saved
        @JvmField val FOLDERNAME_HTTPSERVER = "httpserver"
        @JvmField val FOLDERNAME_RESOURCES = "resources"

        // Playlist files
        @JvmField val PLAYLIST_FOR_PLAYLISTS: String = "/playlist" + PLAYLIST_FILENAME
        @JvmField val PLAYLIST_FOR_AUDIOS = "/audio" + PLAYLIST_FILENAME
        @JvmField val PLAYLIST_FOR_VIDEOS = "/video" + PLAYLIST_FILENAME
        @JvmField val PLAYLIST_FOR_IMAGES = "/image" + PLAYLIST_FILENAME
        // Port the HTTP server is bound to
        private var mPort: Int = HTTP_SERVER_PORT
        /**
         * Equal types give the plain type name; otherwise the two abbreviations are wrapped in
         * underscores, so abbreviations "X" and "Y" give "_XY_". The decoders below accept only
         * four-character codes, so this round-trips only with one-character abbreviations.
         */
        fun getAlbumForMediaType(mediaType: MediaType, subType: MediaType): String {
            return if (mediaType == subType)
                mediaType.typeName()
            else "_" + mediaType.typeAbbrName() + subType.typeAbbrName() + "_"
        }

        fun getAppIdUri(ipAddr: String): String {
            return if (ipAddr.contains(":")) {
                "http://" + ipAddr + PREFIX_COMMAND + PREFIX_COMMAND_APPID
            } else
                "http://" + ipAddr + ":" + HTTP_SERVER_PORT + PREFIX_COMMAND + PREFIX_COMMAND_APPID
        }

        /**
         * Decodes the second character of a "_XY_" code. If the album is not in that form, or the
         * abbreviation maps to ANY, the whole string is looked up as a type name instead, which
         * matches the plain-name output of getAlbumForMediaType.
         */
        fun getMediaTypeFromAlbum(album: String): MediaType {
            if (album.length == 4 && album.startsWith("_") && album.endsWith("_")) {
                val type = album.substring(1, 2)
                val mediaType = MediaType.getTypeByAbbr(type)
                if (mediaType != MediaType.ANY)
                    return mediaType
            }
            return MediaType.getType(album)
        }

        /**
         * Only interfaces whose names contain "wlan" or "eth" are searched. The first non-loopback
         * address without a colon is returned, so IPv6 addresses are skipped. Any exception during
         * enumeration ends the search with null, the same result as finding nothing.
         */
        private fun getLocalIpAddress(): String? {
            try {
                val en = NetworkInterface.getNetworkInterfaces()
                while (en.hasMoreElements()) {
                    val ni = en.nextElement()
                    val enIp = ni.inetAddresses
                    if (ni.name.contains("wlan") || ni.name.contains("eth")) {
                        while (enIp.hasMoreElements()) {
                            val address = enIp.nextElement()
                            if (!address.isLoopbackAddress) {
                                val hostAddress = address.hostAddress
                                if (hostAddress.indexOf(':') < 0) {
                                    return hostAddress
                                }
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
            }
            return null
        }

        fun getLocalUri(ipAddr: String, uri: String): String {
            if (uri.startsWith(if (ipAddr.contains(":")) "http://" + ipAddr else "http://" + ipAddr + ":" + HTTP_SERVER_PORT)) {
                var tmp = uri.substring("http://".length)
                val sep = tmp.indexOf("/")
                tmp = tmp.substring(sep)
                return tmp
            }
            return uri
        }

        fun getMPort(): Int {
            return mPort
        }

        fun getNetworkAddress(): String? {
            var ipAddr: String? = getLocalIpAddress()
            if (ipAddr != null) {
                if (getMPort() != HTTP_SERVER_PORT) {
                    ipAddr = ipAddr + ":" + getMPort()
                }
            }
            return ipAddr
        }

        fun getNetworkPathPrefix(): String? {
            val ipAddr: String? = getLocalIpAddress()
            if (ipAddr != null) {
                return "http://" + ipAddr + ":" + getMPort()
            }
            return null
        }

        /**
         * Tries to bind 8080, 8081 and so on until a bind succeeds, closing each test socket at
         * once. The first free port is stored through setMPort, so later address and isRunning
         * calls use it.
         */
        fun getPort(): Int {
            // initial value
            var port: Int = HTTP_SERVER_PORT
            var available = false
            while (!available) {
                try {
                    val socket = ServerSocket(port)
                    socket.close()
                    available = true
                } catch (e: IOException) {
                    port++
                }
            }
            setMPort(port)
            return getMPort()
        }

        fun getPlaylistFileNameForPlaylist(playlist: PlaylistItem): String = getPlaylistFileNameForPlaylist(playlist.name)

        /**
         * The name is inserted as given, so "Mix" becomes "/playlist/Mix/playlist.m3u".
         */
        fun getPlaylistFileNameForPlaylist(playlistName: String): String = PREFIX_PLAYLIST + playlistName + PLAYLIST_FILENAME

        fun getRemotePlayControlPrefix(ipAddr: String) =
                if (ipAddr.contains(":")) "http://" + ipAddr + PREFIX_COMMAND + PREFIX_COMMAND_PLAYCONTROL
                else "http://" + ipAddr + ":" + HTTP_SERVER_PORT + PREFIX_COMMAND + PREFIX_COMMAND_PLAYCONTROL

        fun getRemotePlayUri(ipAddr: String, uri: String) : String =
                if (ipAddr.contains(":")) "http://" + ipAddr + PREFIX_COMMAND + PREFIX_COMMAND_PLAY + uri
                    else "http://" + ipAddr + ":" + HTTP_SERVER_PORT + PREFIX_COMMAND + PREFIX_COMMAND_PLAY + uri
        fun getRemotePlaylistUriForCategories(ipAddr: String, mediaType: MediaType, categoryType: CategoryType) : String =
                if (ipAddr.contains(":")) "http://" + ipAddr + "/" + mediaType.typeName() + "/" + categoryType.typeName() + PLAYLIST_FILENAME
                else "http://" + ipAddr + ":" + HTTP_SERVER_PORT + "/" + mediaType.typeName() + "/" + categoryType.typeName() + PLAYLIST_FILENAME
        fun getRemotePlaylistUriForPlaylists(ipAddr: String) : String =
                if (ipAddr.contains(":")) "http://" + ipAddr + PLAYLIST_FOR_PLAYLISTS
                else "http://" + ipAddr + ":" + HTTP_SERVER_PORT + PLAYLIST_FOR_PLAYLISTS
        fun getRemoteRootPlaylistUri(ipAddr: String) : String =
                if (ipAddr.contains(":")) "http://" + ipAddr + PLAYLIST_FILENAME
                else "http://" + ipAddr + ":" + HTTP_SERVER_PORT + PLAYLIST_FILENAME

        /**
         * The keyword is placed unchanged between the "/search/" prefix and "/playlist.m3u".
         */
        fun getRemoteSearchResultPlaylistUri(ipAddr: String, keyWord: String) : String =
                getRemoteSearchResultPlaylistUriPrefix(ipAddr) + keyWord + PLAYLIST_FILENAME

        fun getRemoteSearchResultPlaylistUriPrefix(ipAddr: String) : String =
                    if (ipAddr.contains(":")) "http://" + ipAddr + PREFIX_SEARCH
                    else "http://" + ipAddr + ":" + HTTP_SERVER_PORT + PREFIX_SEARCH
        fun getRemoteStopSharingUri(ipAddr: String)  : String =
                if (ipAddr.contains(":")) "http://" + ipAddr + PREFIX_COMMAND + PREFIX_COMMAND_STOPSHARING
                else "http://" + ipAddr + ":" + HTTP_SERVER_PORT + PREFIX_COMMAND + PREFIX_COMMAND_STOPSHARING

        /**
         * Returns the subtype only when both code characters map to known types. Otherwise it
         * falls back to a name lookup, so a plain type-name album yields that type as its own
         * subtype, mirroring the equal-type case of getAlbumForMediaType.
         */
        fun getSubTypeFromAlbum(album: String): MediaType {
            if (album.length == 4 && album.startsWith("_") && album.endsWith("_")) {
                val type = album.substring(1, 2)
                val mediaType = MediaType.getTypeByAbbr(type)
                val subType = album.substring(2, 3)
                val subMediaType = MediaType.getTypeByAbbr(subType)
                if (mediaType != MediaType.ANY && subMediaType != MediaType.ANY)
                    return subMediaType
            }
            return MediaType.getType(album)
        }

        /**
         * Returns false without probing when the sharing preference is off or unset, since it
         * defaults to false.
         */
        fun isRunning(context: Context) : Boolean {
            var enabled: Boolean = PreferencesHandler.getBoolean(context, context.getString(R.string.pref_key_networksharing_enableserver), false)
            if (enabled) {
                // The server is considered running when its port is already taken
                enabled = try {
                    ServerSocket(getMPort()).close()
                    false
                } catch (e: IOException) {
                    true
                }
            }
            return enabled
        }

        /**
         * Changes the port that getNetworkAddress, getNetworkPathPrefix and isRunning read.
         * getPort calls it after probing.
         */
        fun setMPort(port: Int) {
            mPort = port
        }
    }
}
