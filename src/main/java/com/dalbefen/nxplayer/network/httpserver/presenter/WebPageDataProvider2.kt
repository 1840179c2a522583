/*
 * Builds complete HTML pages for the phone's media browser served over HTTP, choosing a page from
 * the request path and filling it from the repository. handle routes a path to a request method,
 * and that method asks RepositoryHelper for categories, files, playlists or search hits. It then
 * joins fixed sections in one order: head with styles, body start, sidebar, content start, the
 * page's own section, tail info and content end, the player overlay where cards play media, body
 * end, script and html end. The element ids and class names written into the markup are the ones
 * the generated script looks up, so the two must change together. Paths and titles placed inside
 * JavaScript string literals go through jsString.
 */
package com.dalbefen.nxplayer.network.httpserver.presenter

import android.content.Context
import android.text.TextUtils
import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.FeatureLock
import com.dalbefen.nxplayer.common.FileUtils
import com.dalbefen.nxplayer.common.MediaMetaInfo
import com.dalbefen.nxplayer.common.MediaType
import com.dalbefen.nxplayer.common.PreferencesHandler
import com.dalbefen.nxplayer.common.ThemeHelper
import com.dalbefen.nxplayer.common.Utils
import com.dalbefen.nxplayer.data.MediaRepository
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser
import com.dalbefen.nxplayer.model.MediaCategoryItem
import com.dalbefen.nxplayer.model.PlaylistItem
import com.dalbefen.nxplayer.network.RequestType
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils
import com.dalbefen.nxplayer.sort.CategoryType
import java.io.File

/**
 * Holds only the context and a helper that wraps the repository. Each call rebuilds its page text
 * from the start, and this class keeps no page text between requests.
 */
class WebPageDataProvider2(repository: MediaRepository, val mContext: Context): DataProvider
{
  // All repository access goes through this helper: splitting paths, looking up categories and
  // playlists, listing files and running searches.
  private val mRepositoryHelper = RepositoryHelper(repository)

  // Accepts every command, so the prefix tests in handle are what decide whether any page is
  // produced.
  override fun sniff(command: String): Boolean {
    return true
  }

  // Tests path prefixes in a fixed order: the exact path '/' first, then '/playlist', then the
  // audio, video and image prefixes, then '/search'. A path that matches none of these returns an
  // empty string. For example, '/' is rewritten to '/audio/folder' and rendered exactly like a
  // request for that path.
  override fun handle(command: String): String {
    if (sniff(command)) {

      if (command == "/") {
        return requestForCategory("/audio/folder")
      }
      else if (command.startsWith("/playlist")) {
        return requestForPlaylist(command)
      }
      else if (isClassifiedMediaFolder(command)) {
        return requestForCategory(command)
      }
      else if (command.startsWith("/search")) {
        return requestForSearch(command)
      }
    }

    return ""
  }

  //-------------------------------------------------------------------------------------------------
  private fun isCategory(uri: String): Boolean {
    return uri.startsWith(HttpFileServerUtils.PREFIX_AUDIO) ||
        uri.startsWith(HttpFileServerUtils.PREFIX_VIDEO) ||
        uri.startsWith(HttpFileServerUtils.PREFIX_IMAGE)
  }

  // Used by handle to decide that a path belongs to the audio, video or image section before any
  // repository lookup happens.
  private fun isClassifiedMediaFolder(command: String): Boolean {
    return command.startsWith(HttpFileServerUtils.PREFIX_AUDIO) ||
        command.startsWith(HttpFileServerUtils.PREFIX_VIDEO) ||
        command.startsWith(HttpFileServerUtils.PREFIX_IMAGE)
  }

  //-------------------------------------------------------------------------------------------------
  private fun requestForCategory(command: String): String {
    if (isCategory(command)) {
      val array = mRepositoryHelper.parseCommand(command)
      if (array.size == 2) { //category list

        val categoryTypeName = array[1]
        // The two names are turned into enum values by the types' own getType lookups before any
        // markup is built.
        return createForCategories(MediaType.getType(array[0]), CategoryType.getType(categoryTypeName))
      }
      else if (array.size == 3) {
        val categoryTypeName = array[1]

        return createForCategory(MediaType.getType(array[0]), CategoryType.getType(categoryTypeName), array[2])
      }
    }

    return ""
  }

  // Page listing every category of one kind. Its nav bar lets the user switch category type. It
  // has no player overlay, because its cards navigate to another page instead of playing.
  private fun createForCategories(mediaType: MediaType, categoryType: CategoryType): String {
    // Any media type other than the three known ones falls back to the audio entry being
    // highlighted in the sidebar.
    val requestType: RequestType = when (mediaType) {
      MediaType.AUDIO -> RequestType.AUDIOS
      MediaType.VIDEO -> RequestType.VIDEOS
      MediaType.IMAGE -> RequestType.IMAGES
      else -> RequestType.AUDIOS
    }

    return getHeaderSection() +
        getStartBodySection() +
        getSideBarSection(requestType) +
        getStartContentSection() +
        getNavBarSection(mediaType, categoryType) +
        getCategoriesSection(mediaType, categoryType) +
        getEndContentSection() +
        getEndBodySection() +
        getScriptSection() +
        getEndSection()
  }

  // Looks the category up by media type, category type and name; an unknown name gives an empty
  // string rather than a page. A found category gets the player overlay because its file cards
  // call showPlayer.
  private fun createForCategory(mediaType: MediaType, categoryType: CategoryType, categoryName: String): String {
    val category = mRepositoryHelper.findCategory(mediaType, categoryType, categoryName)
    return if (category != null) {
      val requestType: RequestType = when (mediaType) {
        MediaType.AUDIO -> RequestType.AUDIOS
        MediaType.VIDEO -> RequestType.VIDEOS
        MediaType.IMAGE -> RequestType.IMAGES
        else -> RequestType.AUDIOS
      }

      getHeaderSection() +
          getStartBodySection() +
          getSideBarSection(requestType) +
          getStartContentSection() +
          getCategorySection(categoryName, category) +
          getEndContentSection() +
          getEmbeddedPlayerSection() +
          getEndBodySection() +
          getScriptSection() +
          getEndSection()
    } else {
      ""
    }
  }

  // Builds one dropdown entry that links to /<media>/<category type>. The active flag only adds
  // the 'active' class, which the style section colours, so the current choice stands out in the
  // menu.
  private fun getCategoryLink(mediaType: MediaType, categoryType: CategoryType, isActive: Boolean): String {
    if (isActive) {
      return ("       <a class=\"active\" href=\"/" + mediaType.typeName() + "/" + categoryType.typeName() + "\">" +
          categoryType.typeNameForDisplay(mContext) + "</a>\n")
    }
    else {
      return ("       <a href=\"/" + mediaType.typeName() + "/" + categoryType.typeName() + "\">" +
          categoryType.typeNameForDisplay(mContext) + "</a>\n")
    }
  }

  //-------------------------------------------------------------------------------------------------
  private fun requestForPlaylist(command: String): String {
    val array = mRepositoryHelper.parseCommand(command)
    if (array.size == 1) { // playlists
      return requestForPlaylists()
    }
    else if (array.size == 2) { // a playlist

      val playlistName = array[1]
      val playlist = mRepositoryHelper.findPlaylist(playlistName)
      if (playlist != null) {
        // The overlay is included here because the playlist's item cards open the embedded player.
        return getHeaderSection() +
            getStartBodySection() +
            getSideBarSection(RequestType.PLAYLISTS) +
            getStartContentSection() +
            getPlaylistSection(playlistName, playlist) +
            getEndContentSection() +
            getEmbeddedPlayerSection() +
            getEndBodySection() +
            getScriptSection() +
            getEndSection()
      }
    }

    return ""
  }

  // Index of all playlists. Its cards navigate to each playlist's own path, so no player overlay
  // is added.
  private fun requestForPlaylists(): String {
    return (getHeaderSection() +
        getStartBodySection() +
        getSideBarSection(RequestType.PLAYLISTS) +
        getStartContentSection() +
        getPlaylistsSection() +
        getEndContentSection() +
        getEndBodySection() +
        getScriptSection() +
        getEndSection())
  }

  //-------------------------------------------------------------------------------------------------
  fun requestForSearch(command: String): String {
    val array = mRepositoryHelper.parseCommand(command)
    if (array.size == 1) {
      return createForSearch(null)
    }
    else if (array.size == 2) {
      val keyword = array[1]
      return createForSearch(keyword)
    }

    return ""
  }

  // Results are requested only for a non-null keyword, so a bare '/search' renders just the empty
  // form. The overlay is always added so that result cards can open the player.
  private fun createForSearch(keyword: String?): String {
    var pageData = getHeaderSection()
    pageData += getStartBodySection()
    pageData += getSideBarSection(RequestType.SEARCH)
    pageData += getStartContentSection()
    pageData += getSearchSection(keyword)
    if (keyword != null) {
      pageData += getSearchResultSection(keyword)
    }
    pageData += getEndContentSection()
    pageData += getEmbeddedPlayerSection()
    pageData += getEndBodySection()
    pageData += getScriptSection()
    pageData += getEndSection()

    return pageData
  }

  // With a keyword, the input is prefilled with it. The keyword is HTML-encoded so that any quotes
  // in it stay inside the value attribute. The button calls handleSearch from the script section,
  // which reads this input through its id 'keyword'.
  private fun getSearchSection(keyword: String?): String {
    var pageData: String
    if (keyword != null) {
      pageData  = "  <p style=\"color:#FF4081;text-align:left;\">\n"
      pageData += "    <input type=\"text\" id=\"keyword\" style=\"font-size:14px;\" placeholder=\"Search..\" value=\"" + TextUtils.htmlEncode(keyword) + "\">\n"
    }
    else {
      pageData  = "  <p style=\"color:#FF4081;text-align:left;\">\n"
      pageData += "    <input type=\"text\" id=\"keyword\" style=\"font-size:14px;\"  placeholder=\"Search..\">\n"
    }

    pageData += "    <button onclick=\"handleSearch()\" style=\"font-size:14px;\">" + mContext.getString(R.string.searchfiles) + "</button>\n"
    pageData += "  </p>\n"

    return pageData
  }

  // A null or empty keyword gives an h3 no-result message, and a search with no hits gives an h4
  // message. Otherwise each hit becomes a card in a grid. Hits whose file no longer exists on disk
  // are skipped without notice, so the grid can be empty even when the search returned items.
  private fun getSearchResultSection(keyword: String?): String {
    var pageData = ""

    if (keyword != null && keyword.isNotEmpty()) {
      val items = mRepositoryHelper.getSearchResult(keyword)
      if (items != null && items.isNotEmpty()) {
        pageData += "  <div class=\"grid-container\">\n"
        for (item in items) {
          val file = File(item.name)
          if (file.exists()) {
            var fileName = file.name
            var detail: String? = null
            // Audio is detected here from the path, while the card's player type comes from
            // item.mediaType. For audio, the embedded title replaces the file name when it is
            // non-empty: '/music/a.mp3' with no title shows 'a.mp3'.
            if (FileUtils.getMediaType(item.name) == MediaType.AUDIO) {
              val metaInfo = getMetaInfo(file)
              if (metaInfo.getTitle() != null) {
                val title = metaInfo.getTitle()
                if (title != null && title.isNotEmpty()) {
                  fileName = title
                }
              }
              detail = metaInfo.info
            }

            // The full path serves both as the player URL and, after '/thumbnail', as the image
            // source. jsString escapes it because it sits in a single-quoted JavaScript argument
            // inside a double-quoted onclick attribute.
            pageData += "  <div class=\"card\" onclick=\"showPlayer('" + jsString(item.name) + "', '" + jsString(fileName) + "', '" + item.mediaType.typeName() + "')\">\n"
            pageData += "    <img class=\"thumbnail\" src=\"/thumbnail" + TextUtils.htmlEncode(item.name) + "\">\n"
            pageData += "    <div class=\"container\">\n"
            pageData += "      <p class=\"title\">" + TextUtils.htmlEncode(fileName) + "</p> \n"
            if (detail != null && detail.isNotEmpty()) {
              pageData += "      <p class=\"detail\">" + TextUtils.htmlEncode(detail) + "</p> \n"
            }
            pageData += "    </div>\n"
            pageData += "  </div>\n"
          }
        }
        pageData += "  </div>\n"
      } else {
        // This message replaces the grid opener entirely, so no empty grid div is emitted.
        pageData  = "  <h4 style=\"text-align: center; padding-top: 90px\">" + mContext.getString(R.string.nosearchresult) + "</h4>\n"
      }
    }
    else {
      pageData = "<h3 style=\"text-align: center\">" + mContext.getString(R.string.nosearchresult) + "</h3>\n"
    }

    return pageData
  }

  //-------------------------------------------------------------------------------------------------
  private fun getNavBarSection(mediaType: MediaType, categoryType: CategoryType): String {
    var pageData = "  <div class=\"navbar\" id=\"idNavbar\">\n"
    pageData += "    <div class=\"dropdown\">\n"
    pageData += "      <button class=\"dropbtn\">" + categoryType.typeNameForDisplay(mContext) + " &#9662;</button>\n"
    pageData += "      <div class=\"dropdown-content\">\n"
    when (mediaType) {
      MediaType.AUDIO -> {
        pageData += getCategoryLink(MediaType.AUDIO, CategoryType.FOLDER, categoryType == CategoryType.FOLDER)
        pageData += getCategoryLink(MediaType.AUDIO, CategoryType.FILETYPE, categoryType == CategoryType.FILETYPE)
        pageData += getCategoryLink(MediaType.AUDIO, CategoryType.ARTIST, categoryType == CategoryType.ARTIST)
        pageData += getCategoryLink(MediaType.AUDIO, CategoryType.ALBUM, categoryType == CategoryType.ALBUM)
        pageData += getCategoryLink(MediaType.AUDIO, CategoryType.GENRE, categoryType == CategoryType.GENRE)
      }
      MediaType.VIDEO -> {
        pageData += getCategoryLink(MediaType.VIDEO, CategoryType.FOLDER, categoryType == CategoryType.FOLDER)
        pageData += getCategoryLink(MediaType.VIDEO, CategoryType.FILETYPE, categoryType == CategoryType.FILETYPE)
      }
      MediaType.IMAGE -> {
        pageData += getCategoryLink(MediaType.IMAGE, CategoryType.FOLDER, categoryType == CategoryType.FOLDER)
        pageData += getCategoryLink(MediaType.IMAGE, CategoryType.FILETYPE, categoryType == CategoryType.FILETYPE)
        pageData += getCategoryLink(MediaType.IMAGE, CategoryType.ARTIST, categoryType == CategoryType.ARTIST)
        pageData += getCategoryLink(MediaType.IMAGE, CategoryType.ALBUM, categoryType == CategoryType.ALBUM)
      }
      else -> { }
    }
    pageData += "     </div>\n"
    pageData += "    </div> \n"
    pageData += "  </div>\n"

    return pageData
  }

  // Builds one card per category, and each card navigates to /<media>/<category type>/<name>. The
  // name in the link comes from getFileNameForCategory. The visible title is the last path segment
  // of item.name, so '/storage/Music' shows 'Music'. A null or empty list produces an empty
  // string, so the page shows only the nav bar.
  private fun getCategoriesSection(mediaType: MediaType, categoryType: CategoryType): String {
    var pageData = ""

    val items = mRepositoryHelper.getCategories(mediaType, categoryType)
    if (items != null && items.size > 0) {
      pageData += "<div class=\"grid-container\">\n"

      // One set is created per page and passed to every getFileNameForCategory call, so the helper
      // can see the names it handed out for earlier items.
      val filenames = HashSet<String>()
      for (item in items) {
        val categoryName = mRepositoryHelper.getFileNameForCategory(filenames, item.title)
        val link = "/" + item.mediaType.typeName() + "/" + item.categoryType.typeName() + "/" + categoryName
        // Shows the count with its localized unit, chosen by typeNameForCount for that count; for
        // example, 12 items give '[12 ' + unit + ']'.
        val detail = "[" + item.count + " " + item.mediaType.typeNameForCount(mContext, item.count) + "]"
        val category = File(item.name).name
        pageData += "<div class=\"card\" onclick=\"window.location='" + jsString(link) + "'\">\n"
        // Thumbnails are requested from the server's /thumbnail path followed by the category's
        // sample file path.
        pageData += "  <img class=\"thumbnail\" src=\"/thumbnail" + TextUtils.htmlEncode(item.sampleName.toString()) + "\" >\n"
        pageData += "  <div class=\"container\">\n"
        pageData += "    <p class=\"title\">" + TextUtils.htmlEncode(category) + "</p> \n"
        pageData += "    <p class=\"detail\">" + detail + "</p> \n"
        pageData += "  </div>\n"
        pageData += "</div>\n"
      }

      pageData += "</div>\n"
    }

    return pageData
  }

  // Lists the files of one category under a heading. The heading links to the category path with
  // PLAYLIST_FILENAME appended, which offers the same files as a playlist. Missing files are
  // skipped. A null or empty file list yields an empty string, so not even the heading is shown.
  private fun getCategorySection(categoryName: String, category: MediaCategoryItem): String {
    var pageData = ""

    val items = mRepositoryHelper.getFilesInCategory(category)
    if (items != null && items.size > 0) {
      val url = "/" + category.mediaType.typeName() + "/" + category.categoryType.typeName() + "/" +
          categoryName + HttpFileServerUtils.PLAYLIST_FILENAME
      pageData += "  <h3><a href=\"" + TextUtils.htmlEncode(url) + "\">" + TextUtils.htmlEncode(category.getTitle(mContext).toString()) + "</a></h3>\n"
      pageData += "  <div class=\"grid-container\">\n"
      for (item in items) {
        val file = File(item.name)
        if (file.exists()) {
          var fileName = file.name
          var detail: String? = null
          // Only audio items have their metadata read; for every card here, the player type is the
          // category's media type.
          if (item.mediaType == MediaType.AUDIO) {
            val metaInfo = getMetaInfo(file)
            if (metaInfo.getTitle() != null) {
              val title = metaInfo.getTitle()
              if (title != null && title.isNotEmpty()) {
                fileName = title
              }
            }
            detail = metaInfo.info
          }

          pageData += "  <div class=\"card\" onclick=\"showPlayer('" + jsString(item.name) + "', '" + jsString(fileName) + "', '" + category.mediaType.typeName() + "')\">\n"
          pageData += "    <img class=\"thumbnail\" src=\"/thumbnail" + TextUtils.htmlEncode(item.name) + "\">\n"
          pageData += "    <div class=\"container\">\n"
          pageData += "      <p class=\"title\">" + TextUtils.htmlEncode(fileName) + "</p> \n"
          if (detail != null && detail.isNotEmpty()) {
            pageData += "      <p class=\"detail\">" + TextUtils.htmlEncode(detail) + "</p> \n"
          }
          pageData += "    </div>\n"
          pageData += "  </div>\n"
        }
      }
      pageData += "  </div>\n"
    }

    return pageData
  }

  //-------------------------------------------------------------------------------------------------
  private fun getPlaylistSection(playlistName: String, playlist: PlaylistItem): String {
    return if (playlist.mediaType == MediaType.STREAM) {
      getPlaylistSectionForStream(playlistName, playlist)
    } else {
      getPlaylistSectionForFiles(playlistName, playlist)
    }
  }

  // The heading links to this playlist's own playlist file. Each entry's filename is resolved
  // through M3uPlaylistParser, using the playlist name and its backup flag, before it is used.
  // Audio metadata is read before the existence check, and only files that exist become cards.
  private fun getPlaylistSectionForFiles(playlistName: String, playlist: PlaylistItem): String {
    var pageData = ""

    val items = mRepositoryHelper.getItemsInPlaylist(playlist)
    if (items != null && items.size > 0) {
      pageData += "  <h3><a href=\"" + TextUtils.htmlEncode(HttpFileServerUtils.Factory.getPlaylistFileNameForPlaylist(playlist)) + "\">" + TextUtils.htmlEncode(playlistName) + "</a></h3>\n"
      pageData += "<div class=\"grid-container\">\n"
      for (item in items) {
        // This resolved path serves as the player URL, the thumbnail key and the fallback title.
        val playlistItemFile = M3uPlaylistParser.getItemFileNameInPlaylist(item.filename, playlist.name, playlist.isBackuped)
        val file = File(playlistItemFile)
        var fileName = file.name
        var detail: String? = null
        if (playlist.mediaType == MediaType.AUDIO) {
          val metaInfo = getMetaInfo(file)
          if (metaInfo.getTitle() != null) {
            val title = metaInfo.getTitle()
            if (title != null && title.isNotEmpty()) {
              fileName = title
            }
          }
          detail = metaInfo.info
        }

        if (file.exists()) {
          pageData += "  <div class=\"card\" onclick=\"showPlayer('" + jsString(playlistItemFile.toString()) + "', '" + jsString(fileName) + "', '" + playlist.mediaType.typeName() + "')\">\n"
          pageData += "    <img class=\"thumbnail\" src=\"/thumbnail" + TextUtils.htmlEncode(playlistItemFile.toString()) + "\">\n"
          pageData += "    <div class=\"container\">\n"
          pageData += "      <p class=\"title\">" + TextUtils.htmlEncode(fileName) + "</p> \n"
          if (detail != null && detail.isNotEmpty()) {
            pageData += "      <p class=\"detail\">" + TextUtils.htmlEncode(detail) + "</p> \n"
          }
          pageData += "    </div>\n"
          pageData += "  </div>\n"
        }
      }
      pageData += "</div>\n"
    }

    return pageData
  }

  // Entries with parsed info show their own title; when that title is null or empty, a title
  // derived from the filename is used instead. They also show a duration line when the duration is
  // above zero. Entries without info show only the filename-derived title. Every card uses the
  // same stream icon and plays item.mFileName.
  private fun getPlaylistSectionForStream(playlistName: String, playlist: PlaylistItem): String {
    var pageData = ""

    val items = mRepositoryHelper.getItemsInPlaylist(playlist)
    if (items != null && !items.isEmpty()) {
      pageData += "<h3><a href=\"" + TextUtils.htmlEncode(HttpFileServerUtils.Factory.getPlaylistFileNameForPlaylist(playlist)) + "\">" + TextUtils.htmlEncode(playlistName) + "</a> </h3>\n"
      pageData += "<div class=\"grid-container\">\n"
      for (item in items) {
        if (item.mHasInfo) {
          val title = if (item.mTitle != null && item.mTitle.isNotEmpty()) item.mTitle else FileUtils.getTitle(item.filename)
          val duration = item.mDuration

          pageData += "  <div class=\"card\" onclick=\"showPlayer('" + jsString(item.mFileName.toString()) + "', '" + jsString(title.toString()) + "', '" + playlist.mediaType.typeName() + "')\">\n"
          pageData += "    <img class=\"thumbnail\" src=\"" + ResourceProvider.getResourceForMedia(MediaType.STREAM) + "\">\n"
          pageData += "    <div class=\"container\">\n"
          pageData += "      <p class=\"title\">" + TextUtils.htmlEncode(title.toString()) + "</p> \n"
          if (duration > 0) {
            pageData += "      <p class=\"detail\">" + Utils.formatDuration(duration) + "</p>\n"
          }
          pageData += "    </div>\n"
          pageData += "  </div>\n"
        } else {
          val fileName = FileUtils.getTitle(item.filename)

          pageData += "  <div class=\"card\" onclick=\"showPlayer('" + jsString(item.mFileName.toString()) + "', '" + jsString(fileName.toString()) + "', '" + playlist.mediaType.typeName() + "')\">\n"
          pageData += "    <img class=\"thumbnail\" src=\"" + ResourceProvider.getResourceForMedia(MediaType.STREAM) + "\">\n"
          pageData += "    <div class=\"container\">\n"
          pageData += "      <p class=\"title\">" + TextUtils.htmlEncode(fileName.toString()) + "</p> \n"
          pageData += "    </div>\n"
          pageData += "  </div>\n"
        }
      }
      pageData += "</div>\n"
    }

    return pageData
  }

  // Each playlist card links to PREFIX_PLAYLIST plus the playlist's name, which handle routes back
  // into requestForPlaylist. Audio, video and image playlists use the thumbnail of their first
  // item, and other types use a fixed icon. A null or empty list shows a centred message instead
  // of the grid.
  private fun getPlaylistsSection(): String {
    var pageData: String
    val playlists = mRepositoryHelper.readPlaylists()
    if (playlists != null && !playlists.isEmpty()) {
      pageData = ""
      pageData += "<div class=\"grid-container\">\n"
      for (playlist in playlists) {
        val playlistLink = HttpFileServerUtils.PREFIX_PLAYLIST + playlist.name
        val detail       = "[" + playlist.count + " " + playlist.mediaType.typeNameForCount(mContext, playlist.count) + "]"
        val thumbnail: String
        when (playlist.mediaType) {
          MediaType.AUDIO,
          MediaType.VIDEO,
          MediaType.IMAGE -> {
            val thumbnailUri = M3uPlaylistParser.getFirstItemThumbnailUriInPlaylist(playlist.name, playlist.isBackuped)
            // Only the path of the returned URI is kept and appended to '/thumbnail', matching how
            // file cards build their thumbnail sources.
            thumbnail        = "/thumbnail" + thumbnailUri.path
          }
          else -> {
            thumbnail = ResourceProvider.getResourceForMedia(playlist.mediaType)
          }
        }

        pageData += "<div class=\"card\" onclick=\"window.location='" + jsString(playlistLink) + "'\">\n"
        pageData += "  <img class=\"thumbnail\" src=\"" + TextUtils.htmlEncode(thumbnail) + "\" >\n"
        pageData += "  <div class=\"container\">\n"
        pageData += "    <p class=\"title\">" + TextUtils.htmlEncode(playlist.name.toString()) + "</p> \n"
        pageData += "    <p class=\"detail\">" + detail + "</p> \n"
        pageData += "  </div>\n"
        pageData += "</div>\n"
      }
      pageData += "</div>\n"
    } else {
      pageData  = "<h4 style=\"text-align: center; padding-top: 90px\">" + mContext.getString(R.string.noplaylists_desc) + "</h4>\n"
    }

    return pageData
  }

  //-------------------------------------------------------------------------------------------------
  private fun getHeaderSection(): String {
    var pageData: String

    pageData  = "<!DOCTYPE html>\n"
    pageData += "<html>\n"
    pageData += "<head>\n"
    pageData += " <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n"
    pageData += " <title>" + mContext.getString(R.string.app_name) + "</title>\n"
    pageData += getStyleSection()
    pageData += "</head>\n"

    return pageData
  }

  private fun getStartBodySection(): String {
    // Thumbnail heights are recomputed by resizeThumbnails from the script section whenever the
    // window is resized.
    return "<body onresize=\"resizeThumbnails()\">\n"
  }

  private fun getEndBodySection(): String {
    return "</body>\n"
  }

  private fun getEndSection(): String {
    return "</html>\n"
  }

  // Each request type writes the full link list with only its own entry marked active and shown
  // with the 'a' icon variant. Any other request type leaves just the opening div. The menu toggle
  // link is appended in every case. CSS hides it on wide screens and shows it at 550px or less,
  // where handleShowMenu toggles the 'responsive' class.
  private fun getSideBarSection(requestType: RequestType): String {
    var pageData = "<div class=\"sidebar\" id=\"idSidebar\">\n"
    when (requestType) {
      RequestType.AUDIOS ->   pageData  = "<div class=\"sidebar\" id=\"idSidebar\">\n" +
          "  <a class=\"active\" href=\"/audio/folder\"><img src=\"/resource/audioa.png\"/>" + mContext.getString(R.string.title_audios) + "</a>\n" +
          "  <a href=\"/video/folder\"><img src=\"/resource/video.png\"/>" + mContext.getString(R.string.title_videos) + "</a>\n" +
          "  <a href=\"/image/folder\"><img src=\"/resource/image.png\"/>" + mContext.getString(R.string.title_images) + "</a>\n" +
          "  <a href=\"/playlist\"><img src=\"/resource/playlist.png\"/>" + mContext.getString(R.string.title_playlist) + "</a>\n" +
          "  <a href=\"/search\"><img src=\"/resource/search.png\"/>" + mContext.getString(R.string.title_search) + "</a>\n"
      RequestType.VIDEOS ->   pageData  = "<div class=\"sidebar\" id=\"idSidebar\">\n" +
          "  <a href=\"/audio/folder\"><img src=\"/resource/audio.png\"/>" + mContext.getString(R.string.title_audios) + "</a>\n" +
          "  <a class=\"active\" href=\"/video/folder\"><img src=\"/resource/videoa.png\"/>" + mContext.getString(R.string.title_videos) + "</a>\n" +
          "  <a href=\"/image/folder\"><img src=\"/resource/image.png\"/>" + mContext.getString(R.string.title_images) + "</a>\n" +
          "  <a href=\"/playlist\"><img src=\"/resource/playlist.png\"/>" + mContext.getString(R.string.title_playlist) + "</a>\n" +
          "  <a href=\"/search\"><img src=\"/resource/search.png\"/>" + mContext.getString(R.string.title_search) + "</a>\n"
      RequestType.IMAGES ->   pageData  = "<div class=\"sidebar\" id=\"idSidebar\">\n" +
          "  <a href=\"/audio/folder\"><img src=\"/resource/audio.png\"/>" + mContext.getString(R.string.title_audios) + "</a>\n" +
          "  <a href=\"/video/folder\"><img src=\"/resource/video.png\"/>" + mContext.getString(R.string.title_videos) + "</a>\n" +
          "  <a class=\"active\" href=\"/image/folder\"><img src=\"/resource/imagea.png\"/>" + mContext.getString(R.string.title_images) + "</a>\n" +
          "  <a href=\"/playlist\"><img src=\"/resource/playlist.png\"/>" + mContext.getString(R.string.title_playlist) + "</a>\n" +
          "  <a href=\"/search\"><img src=\"/resource/search.png\"/>" + mContext.getString(R.string.title_search) + "</a>\n"
      RequestType.PLAYLISTS ->   pageData  = "<div class=\"sidebar\" id=\"idSidebar\">\n" +
          "  <a href=\"/audio/folder\"><img src=\"/resource/audio.png\"/>" + mContext.getString(R.string.title_audios) + "</a>\n" +
          "  <a href=\"/video/folder\"><img src=\"/resource/video.png\"/>" + mContext.getString(R.string.title_videos) + "</a>\n" +
          "  <a href=\"/image/folder\"><img src=\"/resource/image.png\"/>" + mContext.getString(R.string.title_images) + "</a>\n" +
          "  <a class=\"active\" href=\"/playlist\"><img src=\"/resource/playlista.png\"/>" + mContext.getString(R.string.title_playlist) + "</a>\n" +
          "  <a href=\"/search\"><img src=\"/resource/search.png\"/>" + mContext.getString(R.string.title_search) + "</a>\n"
      RequestType.SEARCH ->   pageData  = "<div class=\"sidebar\" id=\"idSidebar\">\n" +
          "  <a href=\"/audio/folder\"><img src=\"/resource/audio.png\"/>" + mContext.getString(R.string.title_audios) + "</a>\n" +
          "  <a href=\"/video/folder\"><img src=\"/resource/video.png\"/>" + mContext.getString(R.string.title_videos) + "</a>\n" +
          "  <a href=\"/image/folder\"><img src=\"/resource/image.png\"/>" + mContext.getString(R.string.title_images) + "</a>\n" +
          "  <a href=\"/playlist\"><img src=\"/resource/playlist.png\"/>" + mContext.getString(R.string.title_playlist) + "</a>\n" +
          "  <a class=\"active\" href=\"/search\"><img src=\"/resource/searcha.png\"/>" + mContext.getString(R.string.title_search) + "</a>\n"
      else -> { }
    }

    pageData += "  <a href=\"javascript:void(0);\" style=\"font-size:18px;\" class=\"icon\" onclick=\"handleShowMenu()\">&#9776;</a>\n"
    pageData += "</div>\n"
    return pageData
  }

  // The topspace div lets narrow layouts push the content below the fixed sidebar. handleShowMenu
  // finds it through the id idTopspace.
  private fun getStartContentSection(): String {
    var pageData: String

    pageData  = "<div class=\"content\">\n"
    pageData += "  <div class=\"topspace\" id=\"idTopspace\">\n"
    pageData += "  </div>\n"

    return pageData
  }

  // Tail info is placed inside the content div, so it keeps the content's left margin.
  private fun getEndContentSection(): String {
    var pageData: String

    pageData  = getTailInfo()
    pageData += "</div>\n"

    return pageData
  }

  // Player overlay, hidden by the #overlay rule until showPlayer displays it. It holds one image,
  // one audio and one video element, and showPlayer shows one of them and hides the others by id.
  // The background playback checkbox starts checked unless the 'web.allowbackgroundplayback'
  // preference is false; the preference defaults to true.
  private fun getEmbeddedPlayerSection(): String {
    var pageData:String
    pageData  = "<div id=\"overlay\">\n"
    pageData += "  <div style=\"margin-top:20px;\">\n"
    pageData += "    <table style=\"width:80%; margin-left:10%\">\n"
    pageData += "      <tr>\n"
    pageData += "        <td id=\"idTitle\" style=\"word-break:break-all;word-wrap:wrap-word;color:white;text-align:left;padding-left:12px\">Title</td>\n"
    pageData += "        <td style=\"text-align:center;width:48px\"><a id=\"idDownload\"><img class=\"icon\" src=\"/resource/downloadw.png\"></a></td>\n"
    pageData += "        <td style=\"text-align:center;width:48px\"><a onclick=\"hidePlayer()\"><img class=\"icon\" src=\"/resource/close.png\"></a></td>\n"
    pageData += "      </tr>\n"
    pageData += "    </table>\n"
    pageData += "    <br>\n"
    pageData += "  </div>\n"
    pageData += "  <img id=\"idImagePlayer\" class=\"imageplayer\" onclick=\"openFullscreen()\">\n"
    pageData += "  <audio id=\"idAudioPlayer\" style=\"width:80%\" autoplay controls>\n"
    pageData += "      Your browser does not support HTML5 audio.\n"
    pageData += "  </audio>\n"
    pageData += "  <video id=\"idVideoPlayer\" style=\"width:80%; max-height:85%; object-fit: contain;\" autoplay controls>\n"
    pageData += "      Your browser does not support HTML5 video.\n"
    pageData += "  </video>\n"
    pageData += "  <p id=\"idBGControlBar\" style=\"width:80%;margin-left:10%;text-align:left;padding-left:12px;display:none\">\n"
    pageData += "    <input type=\"checkbox\" style=\"width:16px;height:16px;margin-right:8px;\" id=\"idCheckBGPlayback\""
    // hidePlayer reads this checkbox: when it is unchecked, closing the overlay pauses the audio;
    // when it is checked, the audio keeps playing.
    if (PreferencesHandler.getBoolean(mContext, "web.allowbackgroundplayback", true)) {
      pageData += " checked"
    }
    pageData += ">" + mContext.getString(R.string.backgroudplayback) + "\n"
    pageData += "</p>\n"

    pageData += "</div>\n"

    return pageData
  }

  // Shared stylesheet for every page. The fixed 200px sidebar is matched by the 200px left margin
  // of div.content. At 700px or less, the sidebar becomes a full-width top bar and the content
  // loses that margin, and topspace adds 70px so the cards start below the bar.
  private fun getStyleSection(): String {
    var pageData: String

    pageData  = "<style>\n"
    pageData += "body {\n"
    pageData += "  margin: 0;\n"
    pageData += "  font-family: Arial, Helvetica, sans-serif;}\n"
    pageData += "\n"
    pageData += ".sidebar {\n"
    pageData += "  margin: 0;\n"
    pageData += "  padding: 0;\n"
    pageData += "  width: 200px;\n"
    pageData += "  background-color: #3C5F78;\n"
    pageData += "  position: fixed;\n"
    pageData += "  height: 100%;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".sidebar a {\n"
    pageData += "  display: block;\n"
    pageData += "  color: white;\n"
    pageData += "  padding: 16px;\n"
    pageData += "  font-size: 16px;\n"
    pageData += "  text-decoration: none;\n"
    pageData += "  margin-left: 0px;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".sidebar a.active {\n"
    pageData += "  color: #FF4081;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".sidebar a:hover:not(.active) {\n"
    pageData += "  background-color: #4c6f88;\n"
    pageData += "  color: white;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".sidebar .icon {\n"
    pageData += "  display: none;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".sidebar img{\n"
    pageData += "  vertical-align:middle;\n"
    pageData += "  width:18px;\n"
    pageData += "  height:18px;\n"
    pageData += "  padding-bottom:2px;\n"
    pageData += "  padding-right:4px;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".navbar {\n"
    pageData += "  overflow: hidden;\n"
    pageData += "  border:1px solid #d0d0d0;\n"
    pageData += "  background-color: #f0f0f0;\n"
    pageData += "  margin-top:10px;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".navbar a {\n"
    pageData += "  float: left;\n"
    pageData += "  font-size: 14px;\n"
    pageData += "  color: white;\n"
    pageData += "  text-align: center;\n"
    pageData += "  padding: 12px 12px;\n"
    pageData += "  text-decoration: none;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "div.content {\n"
    pageData += "  margin-left: 200px;\n"
    pageData += "  padding: 1px 16px;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "div.content a {\n"
    pageData += "  text-decoration: none;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "div.content a:hover {\n"
    pageData += "  color: #FF4081;\n"
    pageData += "  text-decoration: underline;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".dropdown .dropbtn {\n"
    pageData += "  font-size: 14px;\n"
    pageData += "  border: none;\n"
    pageData += "  outline: none;\n"
    pageData += "  color: grey;\n"
    pageData += "  padding: 14px 16px;\n"
    pageData += "  background-color: #f0f0f0;\n"
    pageData += "  font-family: inherit;\n"
    pageData += "  margin: 0;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".dropdown-content {\n"
    pageData += "  display: none;\n"
    pageData += "  position: absolute;\n"
    pageData += "  background-color: #f9f9f9;\n"
    pageData += "  min-width: 160px;\n"
    pageData += "  box-shadow: 0px 8px 16px 0px rgba(0,0,0,0.2);\n"
    pageData += "  z-index: 1;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".dropdown-content a.active {\n"
    pageData += "  color: #FF4081;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".dropdown-content a {\n"
    pageData += "  float: none;\n"
    pageData += "  color: black;\n"
    pageData += "  padding: 12px 16px;\n"
    pageData += "  text-decoration: none;\n"
    pageData += "  display: block;\n"
    pageData += "  text-align: left;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".dropdown-content a:hover {\n"
    pageData += "  background-color: #ddd;\n"
    pageData += "  color: black;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".dropdown:hover .dropdown-content {\n"
    pageData += "  display: block;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "@media screen and (max-width: 700px) {\n"
    pageData += "  .sidebar {\n"
    pageData += "    width: 100%;\n"
    pageData += "    height: auto;\n"
    pageData += "    position: fixed;\n"
    pageData += "  }\n"
    pageData += "  .sidebar a {\n"
    pageData += "    float: left;\n"
    pageData += "  }\n"
    pageData += "  \n"
    pageData += "  .sidebar a:not(:first-child) {\n"
    pageData += "    padding-left: 6px;\n"
    pageData += "  }  \n"
    pageData += "  \n"
    pageData += "  div.content {margin-left: 0;}\n"
    pageData += "\n"
    pageData += "  .dropdown {\n"
    pageData += "  float: left;\n"
    pageData += "  overflow: hidden;\n"
    pageData += "  }\n"
    pageData += "\n"
    pageData += "  .topspace {margin-top:70px;}\n"
    pageData += "}\n"
    pageData += "\n"
    // At 550px or less only the active sidebar link and the menu icon stay visible; the
    // 'responsive' rules below bring back the full vertical list while the menu is open.
    pageData += "@media screen and (max-width: 550px) {\n"
    pageData += "\n"
    pageData += "  .sidebar a:not(.active) {\n"
    pageData += "    display: none;\n"
    pageData += "  }\n"
    pageData += "\n"
    pageData += "  .sidebar a.active {\n"
    pageData += "    padding-left: 16px;\n"
    pageData += "  }\n"
    pageData += "\n"
    pageData += "  .sidebar a.icon {\n"
    pageData += "    float: right;\n"
    pageData += "    display: block;\n"
    pageData += "  }\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "@media screen and (max-width: 550px) {\n"
    pageData += "  .sidebar.responsive {position: fixed;}\n"
    pageData += "  .sidebar.responsive .icon {\n"
    pageData += "    position: absolute;\n"
    pageData += "    right: 0;\n"
    pageData += "    top: 0;\n"
    pageData += "  }\n"
    pageData += "  .sidebar.responsive a {\n"
    pageData += "    float: none;\n"
    pageData += "    display: block;\n"
    pageData += "    text-align: left;\n"
    pageData += "  }\n"
    pageData += "  .sidebar.responsive a {\n"
    pageData += "    padding-left: 16px\n"
    pageData += "  }\n"
    pageData += "  .sidebar.responsive {float: none;}\n"
    pageData += "  .sidebar.responsive {position: relative;}\n"
    pageData += "  .sidebar.responsive {\n"
    pageData += "    display: block;\n"
    pageData += "    width: 100%;\n"
    pageData += "    text-align: left;\n"
    pageData += "  }\n"
    pageData += "\n"
    pageData += "  .navbar.responsive {\n"
    pageData += "    margin-top:10px;\n"
    pageData += "  }\n"
    pageData += "\n"
    pageData += "  .topspace.responsive {\n"
    pageData += "    margin-top:10px;\n"
    pageData += "  }\n"
    pageData += "  .dropdown {\n"
    pageData += "  float: left;\n"
    pageData += "  overflow: block;\n"
    pageData += "  }\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "#customers {\n"
    pageData += "  table-layout:fixed;\n"
    pageData += "  font-family: \"Trebuchet MS\", Arial, Helvetica, sans-serif;\n"
    pageData += "  border-collapse: collapse;\n"
    pageData += "  margin-top:10px;  margin-bottom:10px;  width: 100%;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "#customers td, #customers th {\n"
    pageData += "  word-wrap:break-word;\n"
    pageData += "  border: 1px solid #ddd;\n"
    pageData += "  padding: 8px;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "#customers tr:nth-child(even){background-color: #f2f2f2;}\n"
    pageData += "\n"
    pageData += "#customers tr:hover {background-color: #ddd;}\n"
    pageData += "\n"
    pageData += "#customers th {\n"
    pageData += "  padding-top: 12px;\n"
    pageData += "  padding-bottom: 12px;\n"
    pageData += "  text-align: left;\n"
  pageData += "  background-color: #555;\n"
    pageData += "  color: white;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "#customers button {\n"
    pageData += "  font-size:15px;\n"
    pageData += "  text-align: center;\n"
    pageData += "  margin-right:8px;\n"
    pageData += "}\n"
    pageData += "#customers img{\n"
    pageData += "  vertical-align:middle;\n"
    pageData += "  width:16px;\n"
    pageData += "  height:16px;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "#tailinfo {\n"
    pageData += "  margin-top:200px\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "#tailinfo p{\n"
    pageData += "  font-size:12px;\n"
    pageData += "  text-align:center;\n"
    pageData += "  color:grey\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "#tailinfo a:link{\n"
    pageData += "  color:grey;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "#tailinfo a:hover{\n"
    pageData += "  color:#FF4081;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "#overlay {\n"
    pageData += "  position: fixed;\n"
    pageData += "  text-align: center;\n"
    pageData += "  font-size:16px;"
    pageData += "  display: none;\n"
    pageData += "  width: 100%;\n"
    pageData += "  height: 100%;\n"
    pageData += "  top: 0;\n"
    pageData += "  left: 0;\n"
    pageData += "  right: 0;\n"
    pageData += "  bottom: 0;\n"
    pageData += "  background-color: rgba(0,0,0,0.8);\n"
    pageData += "  color: white;\n"
    pageData += "  z-index: 2;\n"
    pageData += "  cursor: pointer;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "#overlay .imageplayer {\n"
    pageData += "  width:80%; \n"
    pageData += "  max-height:85%; \n"
    pageData += "  object-fit: contain; \n"
    pageData += "  background-color:transparent;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "#overlay .imageplayer.fullscreen {\n"
    pageData += "  width:100%; \n"
    pageData += "  height:100%; \n"
    pageData += "  background-color:transparent;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "#overlay .icon {\n"
    pageData += "  width:24px; \n"
    pageData += "  height:24px; \n"
    pageData += "  padding-left:12px;\n"
    pageData += "  padding-right:12px;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "/* grid */\n"
    pageData += ".grid-container {\n"
    pageData += "  display: grid;\n"
    // Five 18.4% columns plus four 2% gaps fill exactly 100%. The media rules below keep the same
    // sum: 4×23.5+3×2, 3×32+2×2 and 2×49+2 each give 100.
    pageData += "  grid-template-columns: 18.4% 18.4% 18.4% 18.4% 18.4%;\n"
    pageData += "  margin-top:10px;  \n"
    pageData += "  margin-bottom:10px;  \n"
    pageData += "  width: 100%;\n"
    pageData += "  grid-column-gap: 2%;\n"
    pageData += "  grid-row-gap: 15px;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".card {\n"
    pageData += "  box-shadow: 0 4px 8px 0 rgba(0,0,0,0.2);\n"
    pageData += "  transition: 0.3s;\n"
    pageData += "  width: 100%;\n"
    pageData += "  border-radius: 5px;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".card:hover {\n"
    pageData += "  box-shadow: 0 8px 16px 0 rgba(0,0,0,0.8);\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".card img {\n"
    pageData += "  border-radius: 5px 5px 0 0;\n"
    pageData += "  width: 100%;\n"
    pageData += "  object-fit: cover;\n"
    pageData += "  background-color: #F0F0F0;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".container {\n"
    pageData += "  padding: 2px 10px;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".container .title {\n"
    pageData += "  word-wrap:break-word;\n"
    pageData += "  font-size: 15px;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += ".container .detail {\n"
    pageData += "  word-wrap:break-word;\n"
    pageData += "  color:#757575;\n"
    pageData += "  font-size: 12px;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "@media screen and (max-width: 1300px) {\n"
    pageData += "  .grid-container {\n"
    pageData += "   grid-template-columns: 23.5% 23.5% 23.5% 23.5% ;\n"
    pageData += "  }\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "@media screen and (max-width: 1000px) {\n"
    pageData += "  .grid-container {\n"
    pageData += "   grid-template-columns: 32% 32% 32%  ;\n"
    pageData += "  }\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "@media screen and (max-width: 600px) {\n"
    pageData += "  .grid-container {\n"
    pageData += "   grid-template-columns: 49% 49%;\n"
    pageData += "  }\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "@media screen and (max-width: 300px) {\n"
    pageData += "  .grid-container {\n"
    pageData += "   grid-template-columns: 100% ;\n"
    pageData += "  }\n"
    pageData += "}\n"
    pageData += "</style>\n"

    return pageData
  }

  // Page script. handleShowMenu toggles the 'responsive' class on both the sidebar and the
  // topspace, so the narrow-screen menu opens or closes. handleSearch navigates to '/search/' with
  // the URI-encoded keyword. The player functions are appended after these.
  private fun getScriptSection(): String {
    var pageData = ""

    pageData += "<script>\n"
    pageData += "function handleShowMenu() {\n"
    pageData += "  var x = document.getElementById(\"idSidebar\");\n"
    pageData += "  if (x.className === \"sidebar\") {\n"
    pageData += "    x.className += \" responsive\";\n"
    pageData += "  } else {\n"
    pageData += "    x.className = \"sidebar\";\n"
    pageData += "  }\n"
    pageData += "  var x = document.getElementById(\"idTopspace\");\n"
    pageData += "  if (x.className === \"topspace\") {\n"
    pageData += "    x.className += \" responsive\";\n"
    pageData += "  } else {\n"
    pageData += "    x.className = \"topspace\";\n"
    pageData += "  }\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "function handleSearch() {\n"
    pageData += "  var x = document.getElementById(\"keyword\").value;\n"
    pageData += "  window.location=\"/search/\" + encodeURIComponent(x)\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += getEmbeddedPlayerScript()
    pageData += "</script>\n"

    return pageData
  }

  // Generates the player and thumbnail functions. The aspect setting from ThemeHelper maps 0 to
  // 1.0, 1 to 0.75 and 2 to 9/16, and any other value uses 1.0. The chosen factor is written into
  // resizeThumbnails, so with 0.75 a 200px-wide thumbnail gets a height of 150.
  private fun getEmbeddedPlayerScript(): String {
    var pageData = ""

    val scaleFactor = when (ThemeHelper.getAspectRatioForThumbnail(mContext)) {
      0 -> 1.0
      1 -> 0.75
      2 -> 9.0 / 16
      else -> 1.0
    }

    // showPlayer compares type with 'image' and 'audio', and any other value plays in the video
    // element. The title cell and the download link are then set from the same arguments.
    pageData += "function showPlayer(url, title, type) {\n"
    pageData += "  var container = document.getElementById(\"idPlayerContainer\")  \n"
    pageData += "  document.getElementById(\"overlay\").style.display = \"block\";\n"
    pageData += "  \n"
    pageData += "  if (type === \"image\") {\n"
    pageData += "    var curPlayer = document.getElementById(\"idImagePlayer\"); \n"
    pageData += "    curPlayer.style.display=\"inline\";\n"
    pageData += "    document.getElementById(\"idAudioPlayer\").style.display=\"none\"; \n"
    pageData += "    document.getElementById(\"idVideoPlayer\").style.display=\"none\"; \n"
    pageData += "    document.getElementById(\"idBGControlBar\").style.display=\"none\";\n"
    pageData += "    curPlayer.src=url;\n"
    pageData += "  } else if (type === \"audio\") {\n"
    pageData += "    var curPlayer = document.getElementById(\"idAudioPlayer\"); \n"
    pageData += "    curPlayer.style.display=\"inline\";\n"
    pageData += "    document.getElementById(\"idImagePlayer\").style.display=\"none\"; \n"
    pageData += "    document.getElementById(\"idVideoPlayer\").style.display=\"none\"; \n"
    pageData += "    document.getElementById(\"idBGControlBar\").style.display=\"block\";\n"
    pageData += "    curPlayer.src=url;\n"
    pageData += "    curPlayer.load();\n"
    pageData += "  } else {\n"
    pageData += "    var curPlayer = document.getElementById(\"idVideoPlayer\"); \n"
    pageData += "    curPlayer.style.display=\"inline\";\n"
    pageData += "    document.getElementById(\"idImagePlayer\").style.display=\"none\"; \n"
    pageData += "    document.getElementById(\"idAudioPlayer\").pause(); \n"
    pageData += "    document.getElementById(\"idAudioPlayer\").style.display=\"none\"; \n"
    pageData += "    document.getElementById(\"idBGControlBar\").style.display=\"none\";\n"
    pageData += "    curPlayer.src=url;\n"
    pageData += "    curPlayer.load();\n"
    pageData += "  }\n"
    pageData += "  \n"
    pageData += "  var myTitle = document.getElementById(\"idTitle\"); \n"
    pageData += "  myTitle.textContent = title;\n"
    pageData += "  document.getElementById(\"idDownload\").href=url;\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "function hidePlayer() {\n"
    pageData += "  if (document.getElementById(\"idAudioPlayer\").style.display === \"inline\") {\n"
    pageData += "    if (document.getElementById(\"idCheckBGPlayback\").checked === false) {\n"
    pageData += "      document.getElementById(\"idAudioPlayer\").pause(); \n"
    pageData += "    }\n"
    pageData += "  }\n"
    pageData += "  \n"
    pageData += "  if (document.getElementById(\"idVideoPlayer\").style.display === \"inline\") {\n"
    pageData += "    document.getElementById(\"idVideoPlayer\").pause(); \n"
    pageData += "  }\n"
    pageData += "  \n"
    pageData += "  document.getElementById(\"overlay\").style.display = \"none\";\n"
    pageData += "}\n"
    pageData += "\n"
    pageData += "function openFullscreen() {\n"
    pageData += "  var curPlayer = document.getElementById(\"idImagePlayer\");\n"
    pageData += "  if (curPlayer.className === \"imageplayer\") {\n"
    pageData += "    curPlayer.className += \" fullscreen\";\n"
    pageData += "    if (curPlayer.requestFullscreen) {\n"
    pageData += "      curPlayer.requestFullscreen();\n"
    pageData += "    } else if (curPlayer.mozRequestFullScreen) { /* Firefox */\n"
    pageData += "      curPlayer.mozRequestFullScreen();\n"
    pageData += "    } else if (curPlayer.webkitRequestFullscreen) { /* Chrome, Safari & Opera */\n"
    pageData += "      curPlayer.webkitRequestFullscreen();\n"
    pageData += "    } else if (curPlayer.msRequestFullscreen) { /* IE/Edge */\n"
    pageData += "      curPlayer.msRequestFullscreen();\n"
    pageData += "    }\n"
    pageData += "  }\n"
    pageData += "}\n"
    pageData += "\n"
    // Fullscreen changes, under each prefixed event name, run exitFullScreenHandler. That handler
    // strips the 'fullscreen' class once no prefixed flag reports fullscreen, so openFullscreen,
    // which acts only on the plain 'imageplayer' class, can run again.
    pageData += "if (document.addEventListener)\n"
    pageData += "{\n"
    pageData += "  document.addEventListener('webkitfullscreenchange', exitFullScreenHandler, false);\n"
    pageData += "  document.addEventListener('mozfullscreenchange', exitFullScreenHandler, false);\n"
    pageData += "  document.addEventListener('fullscreenchange', exitFullScreenHandler, false);\n"
    pageData += "  document.addEventListener('MSFullscreenChange', exitFullScreenHandler, false);\n"
    pageData += "}\n"
    pageData += "\n"
    // Escape only hides the overlay. The media elements are left as they are, unlike closing
    // through hidePlayer.
    pageData += "document.addEventListener('keydown', function(event) {\n"
    pageData += "  const key = event.key;\n"
    pageData += "  if (key === \"Escape\") {\n"
    pageData += "      document.getElementById(\"overlay\").style.display = \"none\";\n"
    pageData += "  }\n"
    pageData += "});\n"
    pageData += "\n"
    pageData += "function exitFullScreenHandler()\n"
    pageData += "{\n"
    pageData += "  if (!document.webkitIsFullScreen && !document.mozFullScreen && !document.msFullScreen)\n"
    pageData += "  {\n"
    pageData += "    var elem = document.getElementById(\"idImagePlayer\");\n"
    pageData += "    if (elem.className === \"imageplayer fullscreen\")\n"
    pageData += "    {\n"
    pageData += "      elem.className = \"imageplayer\";\n"
    pageData += "    }\n"
    pageData += "  }\n"
    pageData += "}\n"
    pageData += "\n"
    // Runs once when the script loads; in the generated page the script comes after the body, so
    // the thumbnails already exist. The call can come before the function's text because
    // JavaScript hoists function declarations.
    pageData += "resizeThumbnails();\n"
    pageData += "function resizeThumbnails() {\n"
    pageData += "var x = document.getElementsByClassName(\"thumbnail\");\n"
    pageData += "for (i = 0; i < x.length ; i ++) {\n"
    pageData += "    x[i].height = x[i].width * " + scaleFactor + ";\n  }\n"
    pageData += "}\n"
    pageData += "\n"

    return pageData
  }

  // Footer inside the content area. The help link depends on whether the app_type string resource
  // equals 'mobile'. If the feature key is not purchased, the opening is rebuilt with a note
  // paragraph that shows the remaining trial time from FeatureLock. The version line and the help,
  // open source, privacy, FAQ and rating links follow in both cases.
  private fun getTailInfo(): String {
    var pageData: String

    val helpUrl = if (mContext.getString(R.string.app_type) == "mobile")
      "https://www.player-vendor.example/media-player/user-guide"
    else
      "https://www.player-vendor.example/media-player/user-guide-tv"

    pageData  = "  <div id=\"tailinfo\">\n"
    if (!FeatureLock.isPurchased(mContext, "billing.castandsharingextension")) {
      val note     = mContext.getString(R.string.advancedfeatures)
      val freeDesc = mContext.getString(R.string.freetrial) + ": " + FeatureLock.getRemainedDurationDesc(mContext, "billing.castandsharingextension")
      pageData  = "  <div id=\"tailinfo\">\n  <p style=\"color:#33b5e5\">" + note + " [" + freeDesc + "]</p>\n"
    }

    pageData += "  <p>" + mContext.getString(R.string.app_name) + ": " + mContext.getString(R.string.version) + " "+ mContext.getString(R.string.versionName) + "</p>\n"
    pageData += "  <p>\n"
    pageData += "    <a href=\"" + helpUrl + "\">" + mContext.getString(R.string.help) + "</a> · \n"
    pageData += "    <a href=\"https://www.player-vendor.example/media-player/open-source\">" + mContext.getString(R.string.opensource) + "</a> · \n"
    pageData += "    <a href=\"https://www.player-vendor.example/media-player/privacy-policy\">" + mContext.getString(R.string.privacypolicy) + "</a> · \n"
    pageData += "    <a href=\"https://www.player-vendor.example/media-player/faq\">" + mContext.getString(R.string.faq) + "</a>\n"
    pageData += "  </p>\n"

    pageData += "  <p>\n"
    pageData += "    <a href=\"https://play.google.com/store/apps/details?id=com.dalbefen.nxplayer\">" + mContext.getString(R.string.askforratingweb) + "</a>\n"
    pageData += "  </p>\n"

    pageData += "  <p>&copy; 2019 <a href=\"https://www.player-vendor.example\">" + mContext.getString(R.string.company_name) + "</a></p>\n"
    pageData += "  </div>\n"

    return pageData
  }

  //-------------------------------------------------------------------------------------------------
  private fun jsString(value: String): String {
    val sb = StringBuilder()
    for (c in value) {
      if (c.isLetterOrDigit() || c == ' ' || c == '/' || c == '.' || c == '_' || c == '-') {
        sb.append(c)
      } else {
        sb.append("\\u").append(Integer.toHexString((c - '\u0000') or 0x10000).substring(1))
      }
    }
    return TextUtils.htmlEncode(sb.toString())
  }

  // Reads a file's tags on each call. Callers replace the file name with the title only when it is
  // non-empty, and use info as the detail line only when it is non-empty.
  private fun getMetaInfo(file: File): MediaMetaInfo {
    val metaInfo = MediaMetaInfo()
    metaInfo.setFile(file)
    metaInfo.parseMeta()
    return metaInfo
  }
}
