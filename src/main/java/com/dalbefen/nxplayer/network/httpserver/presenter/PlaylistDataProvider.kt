/*
 * Builds M3U playlist files on demand for HTTP request paths, writes them into the web server
 * cache folder and returns their absolute paths. handle() first checks the path with sniff(), then
 * sends it by shape to the root, stored-playlist, media-category or search builder. Each builder
 * queries RepositoryHelper, turns the rows into M3uItem entries and writes them with
 * M3uPlaylistParser. Entries in browse lists point at deeper paths of the same /type/category/name
 * form, so a client walks media type, category type, category and then files by following them.
 * The public requestForPlaylist(command) serves the same paths for local callers and also reports
 * the media types it resolved.
 */
package com.dalbefen.nxplayer.network.httpserver.presenter

import android.content.Context

import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.MediaMetaInfo
import com.dalbefen.nxplayer.common.MediaType
import com.dalbefen.nxplayer.data.MediaRepository
import com.dalbefen.nxplayer.m3u.M3uItem
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser
import com.dalbefen.nxplayer.model.MediaCategoryItem
import com.dalbefen.nxplayer.model.MediaFileItem
import com.dalbefen.nxplayer.model.PlaylistItem
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils.Factory
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils.Factory.PLAYLIST_FILENAME
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils.Factory.PLAYLIST_FOR_AUDIOS
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils.Factory.PLAYLIST_FOR_IMAGES
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils.Factory.PLAYLIST_FOR_PLAYLISTS
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils.Factory.PLAYLIST_FOR_VIDEOS
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils.Factory.PREFIX_AUDIO
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils.Factory.PREFIX_IMAGE
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils.Factory.PREFIX_PLAYLIST
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils.Factory.PREFIX_SEARCH
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils.Factory.PREFIX_VIDEO
import com.dalbefen.nxplayer.network.httpserver.WebServerCacheUtils
import com.dalbefen.nxplayer.sort.CategoryType

import java.io.File

/**
 * Answers playlist requests as a DataProvider; its Context is used for the cache folder and for
 * display strings.
 */
class PlaylistDataProvider(
    repository: MediaRepository, val mContext: Context
) : DataProvider {

    /**
     * Every database lookup in this class goes through this helper rather than the repository
     * itself.
     */
    private val mRepositoryHelper: RepositoryHelper = RepositoryHelper(repository)

    /**
     * All builders write through here, so the M3U format is set in one place.
     */
    private fun writePlaylistFile(list: List<M3uItem>, file: File) {
        //write the playlist to storage
        M3uPlaylistParser.writePlaylist(file, list)
    }

    //create pseudo playlist for categories
    private fun createForCategories(type: MediaType, categoryType: CategoryType): String? {
        // Lists the categories of one kind (for example every folder holding audio) as one entry
        // each, so the client can open any of them.
        val list = mRepositoryHelper.getCategories(type, categoryType)
        // The key joins media and category type names; if they were "audio" and "artist", the file
        // would be audio_artist_playlist.m3u.
        val f = createPlaylistTempFile(type.typeName() + "_" + categoryType.typeName())
        var m3uList = mutableListOf<M3uItem>()
        val prefix = Factory.getNetworkPathPrefix()
        // The same set is passed for every category in the loop, so the helper sees the names
        // across the whole list when it picks each category's file name.
        val fileNames: MutableSet<String> = HashSet()

        if (list != null && list.isNotEmpty()) {
            for (category in list) {
                val categoryName = category.title
                val pureName = mRepositoryHelper.getFileNameForCategory(fileNames, categoryName)

                // Builds the four-token path that requestForCategory later sends to
                // createForCategory.
                val categoryPath = "/" + category.mediaType.typeName() + "/" +
                        category.categoryType.typeName() + "/" +
                        pureName + PLAYLIST_FILENAME
                val item = M3uItem(prefix + categoryPath)
                val titleForDisplay = category.getTitle(mContext)
                // The category's item count goes in the duration slot of the track info.
                item.setTrackInfo(category.count, Factory.getAlbumForMediaType(category.mediaType, category.subType),
                    titleForDisplay)
                m3uList.add(item)
            }
        }

        // A null or empty category list still writes an empty playlist and returns its path, so
        // callers treat that as success.
        writePlaylistFile(m3uList, f)
        return f.absolutePath
    }

    /**
     * setFile must come before parseMeta, which reads the tags of that file.
     */
    private fun getMetaInfo(file: File): MediaMetaInfo {
        val info = MediaMetaInfo()
        info.setFile(file)
        info.parseMeta()
        return info
    }

    //get files for category
    private fun createForCategory(category: MediaCategoryItem, categoryName: String,
                                  isLocalRequest: Boolean): String? {
        //find MediaFileItem list from database,
        //each item->pure file, audio type parse title for audio
        val items: List<MediaFileItem>?
        items = mRepositoryHelper.getFilesInCategory(category)

        // The category name is part of the key, so each category gets its own cache file.
        val f = createPlaylistTempFile(category.mediaType.typeName() +
                "_" + category.categoryType.typeName() +
                "_" + categoryName)
        var m3uList = mutableListOf<M3uItem>()
        // Local requests get the stored path as is; remote requests get the network prefix in
        // front of it.
        val prefix = if (isLocalRequest) "" else Factory.getNetworkPathPrefix()

        var title: String = ""

        if (items != null && items.isNotEmpty()) {
            for (mediaFileItem in items) {
                val file = File(mediaFileItem.name)
                // The file name is the fallback title; only audio replaces it, and only when the
                // metadata gives a non-empty title.
                title = file.name  //default name, display name

                if (category.mediaType == MediaType.AUDIO) {
                    val mediaMetaInfo = getMetaInfo(file)
                    val metaTitle = mediaMetaInfo.getTitle()
                    if (!metaTitle.isNullOrEmpty()) {
                        title = metaTitle
                    }
                }

                val item = M3uItem(prefix + mediaFileItem.name)
                // Each file entry gets -1 as its duration.
                item.setTrackInfo(
                    -1,
                    Factory.getAlbumForMediaType(category.mediaType, category.subType), title
                )
                m3uList.add(item)
            }
        }

        writePlaylistFile(m3uList, f)
        return f.absolutePath
    }

    //pseudo playlist listing the categories of a media type
    private fun createForMedia(type: MediaType): String {
        // Lists the category types a client can browse for one media type, each pointing at its
        // categories playlist.
        val f = createPlaylistTempFile(type.typeName())
        var m3uList = mutableListOf<M3uItem>()

        // Folder and file type come first for every media type; audio then adds artist, album and
        // genre, images add artist and album, and video adds nothing.
        m3uList.add(getItemForMediaCategory(type, CategoryType.FOLDER))
        m3uList.add(getItemForMediaCategory(type, CategoryType.FILETYPE))

        when (type) {
            MediaType.AUDIO -> {
                m3uList.add(getItemForMediaCategory(type, CategoryType.ARTIST))
                m3uList.add(getItemForMediaCategory(type, CategoryType.ALBUM))
                m3uList.add(getItemForMediaCategory(type, CategoryType.GENRE))
            }

            MediaType.IMAGE -> {
                m3uList.add(getItemForMediaCategory(type, CategoryType.ARTIST))
                m3uList.add(getItemForMediaCategory(type, CategoryType.ALBUM))
            }

            else -> {}
        }

        writePlaylistFile(m3uList, f)
        return f.absolutePath
    }

    /**
     * Unlike the browse builders, returns null when the playlist has no entries, so no empty file
     * is written.
     */
    private fun createForPlaylist(item: PlaylistItem): String? {
        val playlistItems: List<M3uItem>?
        playlistItems = mRepositoryHelper.getItemsInPlaylist(item)

        //now generate real m3u file
        if (playlistItems == null || playlistItems.size <= 0) {
            return null
        }

        val f = createPlaylistTempFile("playlist_" + item.name)
        var m3uList = mutableListOf<M3uItem>()
        val prefix = Factory.getNetworkPathPrefix()

        for (playlistFileItem in playlistItems) {
            // Resolves each stored entry name against the playlist's name and backup flag to get
            // the real file path.
            val name = M3uPlaylistParser.getItemFileNameInPlaylist(playlistFileItem.filename,
                item.name, item.isBackuped)
            val file = File(name)
            val mItem = M3uItem(prefix + name)
            var m3Title = file.name

            //use the title from the file's metadata for audio
            if (item.mediaType == MediaType.AUDIO) {
                val mediaMetaInfo = getMetaInfo(file)
                val metaTitle = mediaMetaInfo.getTitle()
                if (!metaTitle.isNullOrEmpty()) {
                    m3Title = metaTitle
                }
            }

            // Stored entries keep their recorded duration, unlike category file lists that send
            // -1.
            mItem.setTrackInfo(playlistFileItem.mDuration,
                Factory.getAlbumForMediaType(item.mediaType, item.subType), m3Title)
            m3uList.add(mItem)
        }

        writePlaylistFile(m3uList, f)
        return f.absolutePath
    }

    //generate playlist for all playlists
    private fun createForPlaylists(): String {
        // Lists every saved playlist as an entry pointing at that playlist's own file.
        val list = mRepositoryHelper.readPlaylists()
        val f = createPlaylistTempFile("playlist")
        var m3uList = mutableListOf<M3uItem>()
        val prefix = Factory.getNetworkPathPrefix()

        if (list != null && list.isNotEmpty()) {
            for (playlistItem in list) {
                // The file name comes from the helper, so its path form matches what
                // requestForPlaylist expects to parse.
                val name: String = Factory.getPlaylistFileNameForPlaylist(playlistItem)
                val mItem = M3uItem(prefix + name)
                mItem.setTrackInfo(playlistItem.count,
                    Factory.getAlbumForMediaType(playlistItem.mediaType, playlistItem.subType),
                    playlistItem.name)
                m3uList.add(mItem)
            }
        }

        writePlaylistFile(m3uList, f)
        return f.absolutePath
    }

    /**
     * The same key always maps to the same file, so every request for it rewrites that file.
     */
    private fun createPlaylistTempFile(playlistKey: String): File {
        val directory = WebServerCacheUtils.getWebServerCacheFolder(mContext)
        var filename:String = "playlist.m3u"
        // Example: "/audio/folder" loses its leading slash, its inner slash becomes "_", and the
        // file is audio_folder_playlist.m3u; an empty key gives playlist.m3u.
        if (!playlistKey.isNullOrEmpty()) {
            var name:String = playlistKey
            if (name.startsWith("/")) {
                name = name.substring(1)
            }
            filename = name.replace("/", "_") + "_playlist.m3u"
        }
        return File(directory, filename)
    }

    private fun createForSearch(searchWord: String): String? {
        //find MediaFileItem list from database
        val list: List<MediaFileItem>?
        list = mRepositoryHelper.getSearchResult(searchWord)
        // No matches means null and no file, so handle() reports nothing for the search.
        if (list == null || list.size <= 0) {
            return null
        }

        val f = createPlaylistTempFile("search")
        var m3uList = mutableListOf<M3uItem>()
        val prefix = Factory.getNetworkPathPrefix()

        for (mediaFileItem in list) {
            // Search entries carry only a location, no track info.
            val item = M3uItem(prefix + mediaFileItem.name)
            m3uList.add(item)
        }

        writePlaylistFile(m3uList, f)
        return f.absolutePath
    }

    /**
     * Builds the entry for one category type of a media type; its path has two tokens, the form
     * requestForCategory sends to createForCategories.
     */
    private fun getItemForMediaCategory(type: MediaType, categoryType: CategoryType): M3uItem {
        val path = "/" + type.typeName() + "/" + categoryType.typeName() + PLAYLIST_FILENAME
        val item = M3uItem(Factory.getNetworkPathPrefix() + path)
        val categoryName = categoryType.typeNameForDisplay(mContext)
        // The album field carries the media type name, and the title is the localized name of the
        // category type.
        item.setTrackInfo(-1, type.typeName(), categoryName)
        return item
    }

    /**
     * True for paths under the audio, video or image prefixes; only category requests use it.
     */
    private fun isCategory(uriPath: String): Boolean {
        return (uriPath.startsWith(PREFIX_AUDIO)
                || uriPath.startsWith(PREFIX_VIDEO)
                || uriPath.startsWith(PREFIX_IMAGE))
    }

    /**
     * Used by sniff() to spot media folder paths that may hold a playlist request.
     */
    private fun isClassifiedMediaFolder(uriPath: String): Boolean {
        return (uriPath.startsWith(PREFIX_AUDIO)
                || uriPath.startsWith(PREFIX_VIDEO)
                || uriPath.startsWith(PREFIX_IMAGE))
    }

    /**
     * Splits the path and picks a builder by token count: index 0 is the media type, index 1 the
     * category type, index 2 the category name; any other count gives a failed status with both
     * types ANY.
     */
    private fun requestForCategory(command: String, isLocalRequest: Boolean): RequestPlaylistFileStatus {
        var response: String? = null
        var success = false
        var mainType = MediaType.ANY
        var subType = MediaType.ANY
        if (isCategory(command)) {
            val list = mRepositoryHelper.parseCommand(command)
            if (list.size == 2) {  //create from media
                val mediaTypeString = list[0]
                val type = MediaType.getType(mediaTypeString)
                mainType = type
                subType = type
                response = createForMedia(type)
                // createForMedia never returns null, so this is true whenever a path was produced.
                success = (response != "" && response.isNotEmpty())
            } else if (list.size == 3) {
                //create from categories
                val mediaTypeString = list[0]
                val mediaType = MediaType.getType(mediaTypeString)
                mainType = mediaType

                val categoryTypeString = list[1]
                val categoryType = CategoryType.getType(categoryTypeString)
                // At this level the sub type is the media type itself.
                subType = mediaType
                response = createForCategories(mediaType, categoryType)
                success = (response != null && response.isNotEmpty())
            } else if (list.size == 4) {
                //create from category
                val mediaTypeString = list[0]
                val mediaType = MediaType.getType(mediaTypeString)

                val categoryTypeString = list[1]
                val categoryType = CategoryType.getType(categoryTypeString)

                val categoryName = list[2]
                val category = mRepositoryHelper.findCategory(mediaType, categoryType, categoryName)
                // An unknown category leaves success false and both types ANY.
                if (category != null) {
                    mainType = mediaType
                    response = createForCategory(category, categoryName, isLocalRequest)
                    success = (response != null && response.isNotEmpty())
                    // Only a single category reports its own sub type.
                    subType = category.subType
                }
            }
        }
        return RequestPlaylistFileStatus(success, response, mainType, subType)
    }

    private fun requestForPlaylist(command: String, isLocalRequest: Boolean): RequestPlaylistFileStatus {
        var response: String? = null
        var success = false
        var mainType = MediaType.ANY
        var subType = MediaType.ANY

        if (command.startsWith(PREFIX_PLAYLIST)) {
            // The exact playlists path lists all playlists rather than opening one.
            if (command == PLAYLIST_FOR_PLAYLISTS) {
                response = createForPlaylists()
                success = (response != null && response.isNotEmpty())
            } else {
                // Takes the name between the prefix and the first PLAYLIST_FILENAME;
                // PREFIX_PLAYLIST + "Road" + PLAYLIST_FILENAME gives "Road". sniff() ensures the
                // suffix for handle(); without it indexOf returns -1 and substring throws.
                val p = PREFIX_PLAYLIST.length
                val e = command.indexOf(PLAYLIST_FILENAME, 0, false)
                val name = command.substring(p, e)
                val item = mRepositoryHelper.findPlaylist(name)
                if (item != null) {
                    mainType = item.mediaType
                    subType = item.subType
                    // Local callers and stream playlists get the stored playlist file itself;
                    // remote callers get a rebuilt copy with prefixed paths and metadata titles.
                    if (isLocalRequest || item.mediaType == MediaType.STREAM) {
                        //use the stored playlist file directly
                        response = M3uPlaylistParser.getPlaylistFileName(name, item.isBackuped)
                        success = (response != null && response.isNotEmpty())
                    } else {
                        response = createForPlaylist(item)
                        success = (response != null && response.isNotEmpty())
                    }
                }
            }
        }
        return RequestPlaylistFileStatus(success, response, mainType, subType)
    }

    /**
     * Builds the top-level menu: one entry for saved playlists and one for each media type that
     * has any folder category.
     */
    private fun requestForRoot(): String? {
        var mItems = mutableListOf<M3uItem>()
        val prefix = Factory.getNetworkPathPrefix()

        //playlist
        val plist = mRepositoryHelper.readPlaylists()
        if (plist != null && plist.isNotEmpty()) {
            val item = M3uItem(prefix + "/playlist" + PLAYLIST_FILENAME)
            item.setTrackInfo(-1, "playlist", mContext.getString(R.string.title_playlists))
            mItems.add(item)
        }

        //audio
        var list = mRepositoryHelper.getCategories(MediaType.AUDIO, CategoryType.FOLDER)
        if (list != null && list.isNotEmpty()) {
            //create common categories
            val item = M3uItem(prefix + PLAYLIST_FOR_AUDIOS)
            item.setTrackInfo(-1, "audio", mContext.getString(R.string.audio))
            mItems.add(item)
        }

        //video
        list = mRepositoryHelper.getCategories(MediaType.VIDEO, CategoryType.FOLDER)
        if (list != null && list.isNotEmpty()) {
            //create common categories
            val item = M3uItem(prefix + PLAYLIST_FOR_VIDEOS)
            item.setTrackInfo(-1, "video", mContext.getString(R.string.video))
            mItems.add(item)
        }

        //image
        list = mRepositoryHelper.getCategories(MediaType.IMAGE, CategoryType.FOLDER)
        if (list != null && list.isNotEmpty()) {
            //create common categories
            val item = M3uItem(prefix + PLAYLIST_FOR_IMAGES)
            item.setTrackInfo(-1, "image", mContext.getString(R.string.image))
            mItems.add(item)
        }

        // Returns null when nothing is present, so no empty root file is written.
        if (mItems.isNotEmpty()) {
            var f = createPlaylistTempFile("root")
            writePlaylistFile(mItems, f)
            return f.absolutePath
        }
        return null
    }

    /**
     * Expects three tokens from parseCommand, with the search word at index 1; any other count
     * gives null.
     */
    private fun requestForSearch(command: String): String? {
        if (command.startsWith(PREFIX_SEARCH)) {
            val list = mRepositoryHelper.parseCommand(command)
            if (list.size == 3) {
                return createForSearch(list[1])
            }
        }
        return null
    }

    /**
     * Remote entry point: returns only the file path and drops the media types, and always builds
     * with network prefixes.
     */
    override fun handle(command: String): String? {
        if (sniff(command)) {
            // The exact root path is checked before the prefix tests.
            if (command == PLAYLIST_FILENAME) { //root playlist
                return requestForRoot()
            } else if (command.startsWith(PREFIX_PLAYLIST)) {
                return requestForPlaylist(command, false).mFileName
            } else if (isCategory(command)) {
                return requestForCategory(command, false).mFileName
            } else if (command.startsWith(PREFIX_SEARCH)) {  //search/
                return requestForSearch(command)
            }
        }
        return null
    }

    /**
     * Local entry point: it skips sniff(), so the suffix rule in sniff() is not applied here, and
     * root and search paths fall through to a failed status.
     */
    fun requestForPlaylist(command: String): RequestPlaylistFileStatus {
        if (command.startsWith(PREFIX_PLAYLIST)) {
            return requestForPlaylist(command, true)
        } else if (isCategory(command)) {
            return requestForCategory(command, true)
        }
        return RequestPlaylistFileStatus(false, null, MediaType.ANY, MediaType.ANY)
    }

    /**
     * The root path passes alone; any other path needs a playlist, search or media-folder prefix
     * and must also end with PLAYLIST_FILENAME, since the && applies to the whole group of prefix
     * tests.
     */
    override fun sniff(command: String): Boolean {
        return command == PLAYLIST_FILENAME
                || ((command.startsWith(PREFIX_PLAYLIST)
                || command.startsWith(PREFIX_SEARCH)
                || isClassifiedMediaFolder(command))
                && command.endsWith(PLAYLIST_FILENAME))
        //(/audio/ || /video/ || /image/)
    }
}
