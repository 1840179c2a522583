package com.dalbefen.nxplayer.network.httpserver.presenter

import com.dalbefen.nxplayer.common.MediaType
import com.dalbefen.nxplayer.data.MediaRepository
import com.dalbefen.nxplayer.m3u.M3uItem
import com.dalbefen.nxplayer.model.MediaCategoryItem
import com.dalbefen.nxplayer.model.MediaFileItem
import com.dalbefen.nxplayer.model.PlaylistItem
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils
import com.dalbefen.nxplayer.sort.CategoryType

/**
 * Synchronous reads over the repository for the web server, and the names its routes use for
 * categories and playlists.
 */
class RepositoryHelper(private val mRepository: MediaRepository) {

    @Suppress("UNCHECKED_CAST")
    fun getCategories(mediaType: MediaType, categoryType: CategoryType): List<MediaCategoryItem>? {
        var result: List<MediaCategoryItem>? = null
        mRepository.readCategoriesByType(mediaType, categoryType) { items -> result = items as List<MediaCategoryItem>? }
        return result
    }

    @Suppress("UNCHECKED_CAST")
    fun getFilesInCategory(category: MediaCategoryItem): List<MediaFileItem>? {
        var result: List<MediaFileItem>? = null
        mRepository.readFilesInCategory(category) { items -> result = items as List<MediaFileItem>? }
        return result
    }

    @Suppress("UNCHECKED_CAST")
    fun getSearchResult(keyword: String): List<MediaFileItem>? {
        var result: List<MediaFileItem>? = null
        mRepository.searchMediaFilesInDB(keyword) { items -> result = items as List<MediaFileItem>? }
        return result
    }

    fun readPlaylists(): List<PlaylistItem>? {
        var result: List<PlaylistItem>? = null
        mRepository.readPlaylists { items -> result = items }
        return result
    }

    fun getItemsInPlaylist(playlist: PlaylistItem): List<M3uItem>? {
        var result: List<M3uItem>? = null
        mRepository.readPlaylist(playlist.name, playlist.isBackuped) { items -> result = items }
        return result
    }

    fun findPlaylist(name: String): PlaylistItem? = readPlaylists()?.firstOrNull { it.name == name }

    /**
     * The category whose route name (see getFileNameForCategory) is categoryName.
     */
    fun findCategory(mediaType: MediaType, categoryType: CategoryType, categoryName: String): MediaCategoryItem? {
        val names = HashSet<String>()
        return getCategories(mediaType, categoryType)?.firstOrNull { getFileNameForCategory(names, it.title) == categoryName }
    }

    /**
     * A name fit for one path segment, unique among the names already in usedNames (which it joins):
     * "Music", then "Music_1", "Music_2"...
     */
    fun getFileNameForCategory(usedNames: MutableSet<String>, title: String): String {
        val base = title.replace(Regex("[/\\\\?#%]"), "_")
        var name = base
        var i = 1
        while (!usedNames.add(name)) {
            name = base + "_" + i++
        }
        return name
    }

    /**
     * The server path of the category's playlist, or null when the library no longer has it.
     */
    fun getCategoryNameForRemotePlay(item: MediaCategoryItem): String? {
        val names = HashSet<String>()
        for (category in getCategories(item.mediaType, item.categoryType) ?: return null) {
            val name = getFileNameForCategory(names, category.title)
            if (category == item) {
                return "/" + item.mediaType.typeName() + "/" + item.categoryType.typeName() + "/" + name +
                        HttpFileServerUtils.PLAYLIST_FILENAME
            }
        }
        return null
    }

    /**
     * The server path of the playlist, or null when it has no entries to play.
     */
    fun getPlaylistNameForRemotePlay(playlist: PlaylistItem): String? =
        if (getItemsInPlaylist(playlist).isNullOrEmpty()) null
        else HttpFileServerUtils.getPlaylistFileNameForPlaylist(playlist)

    /**
     * The non-empty parts of a route: "/audio/folder/Music/playlist.m3u" gives
     * [audio, folder, Music, playlist.m3u].
     */
    fun parseCommand(command: String): List<String> = command.split("/").filter { it.isNotEmpty() }
}
