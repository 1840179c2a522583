/*
 * Builds complete HTML pages, as strings, for the web interface of the HTTP file server: media
 * category lists, the files in one category, playlists and file search. handle is the entry point.
 * It routes a request path to one of the requestFor methods, which split the path through
 * RepositoryHelper and then join fixed section builders in a set order: head with inline CSS, body
 * start, sidebar, content start, a page-specific section, footer and content end, the optional
 * player overlay, body end, inline script and the closing html tag. Every repository lookup goes
 * through the one RepositoryHelper this instance holds, and localized text comes from the Context.
 * A path that matches no route, or that names an unknown item, yields an empty string instead of a
 * page.
 */
package com.dalbefen.nxplayer.network.httpserver.presenter

import android.content.Context
import android.text.TextUtils
import android.text.format.Formatter

import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.FeatureLock
import com.dalbefen.nxplayer.common.FileUtils
import com.dalbefen.nxplayer.common.MediaType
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
 * Implements DataProvider. The Context supplies localized strings, file-size formatting and the
 * purchase check for the footer, and the repository is wrapped once in a RepositoryHelper.
 */
class WebPageDataProvider(repository: MediaRepository, val mContext: Context) : DataProvider {

    /**
     * Every page builder uses this helper for category, playlist and search lookups and for
     * splitting request paths. It is created once per provider, so any state the helper keeps
     * lives as long as this object.
     */
    private val mRepositoryHelper = RepositoryHelper(repository)

    /**
     * Builds the page that lists every category of one type for one media type, for example all
     * audio folders. The media type decides which sidebar entry is highlighted, and any media type
     * other than AUDIO, VIDEO or IMAGE falls back to the audio entry. This page has the navbar for
     * switching category type and leaves out the player overlay.
     */
    private fun createForCategories(mediaType: MediaType, categoryType: CategoryType): String {
        val requestType = when (mediaType) {
            MediaType.AUDIO -> RequestType.AUDIOS
            MediaType.VIDEO -> RequestType.VIDEOS
            MediaType.IMAGE -> RequestType.IMAGES
            else -> RequestType.AUDIOS
        }
        // The order matters: the start and end builders open and close the body and the content
        // div in matching pairs, and getEndContentSection emits the footer before it closes the
        // content div.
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

    /**
     * Builds the page that lists the files of one named category. The name is resolved through the
     * repository helper first; if no category matches, the whole result is an empty string, which
     * handle returns unchanged.
     */
    private fun createForCategory(
        mediaType: MediaType,
        categoryType: CategoryType,
        categoryName: String
    ): String {
        // Lookup uses the raw third path part as the category name, the same text the category
        // list put into its links through getFileNameForCategory.
        val category = mRepositoryHelper.findCategory(mediaType, categoryType, categoryName)

        // The let block's value is the finished page; the elvis operator yields an empty string
        // when the lookup returned null.
        return category?.let {
            // Same media-to-sidebar mapping as in createForCategories, including the fallback to
            // AUDIOS.
            val requestType = when (mediaType) {
                MediaType.AUDIO -> RequestType.AUDIOS
                MediaType.VIDEO -> RequestType.VIDEOS
                MediaType.IMAGE -> RequestType.IMAGES
                else -> RequestType.AUDIOS
            }
            // Unlike the category list, this page has no navbar, and it places the player overlay
            // after the content div and before the body closes.
            getHeaderSection() +
                    getStartBodySection() +
                    getSideBarSection(requestType) +
                    getStartContentSection() +
                    getCategorySection(
                        categoryName,
                        category
                    ) +
                    getEndContentSection() +
                    getEmbeddedPlayerSection() +
                    getEndBodySection() +
                    getScriptSection() +
                    getEndSection()

        } ?: ""
    }

    /**
     * Builds the search page. A null keyword gives only the search box with no result block. A
     * non-null keyword, even an empty one, fills the box and appends getSearchResultSection, which
     * shows a no-result heading for the empty case.
     */
    private fun createForSearch(keyword: String?): String {
        // Search always highlights the search entry in the sidebar, whatever kind of media the
        // results contain.
        return getHeaderSection() +
                getStartBodySection() +
                getSideBarSection(RequestType.SEARCH) +
                getStartContentSection() +
                getSearchSection(keyword) +
                (keyword?.let { getSearchResultSection(it) } ?: "") +
                getEndContentSection() +
                getEmbeddedPlayerSection() +
                getEndBodySection() +
                getScriptSection() +
                getEndSection()
    }

    /**
     * Renders one table row per category, with a name column and a count column. It returns an
     * empty string when the helper gives null or an empty list, and the page then shows only the
     * navbar above the footer.
     */
    private fun getCategoriesSection(mediaType: MediaType, categoryType: CategoryType): String {
        var categoriesSection = ""
        val mediaCategories = mRepositoryHelper.getCategories(mediaType, categoryType)
        if (mediaCategories != null && mediaCategories.size > 0) {
            categoriesSection =
                "  <table id=\"customers\">\n    <tr><th style=\"width:70%\">" + mContext.getString(R.string.sort_name) + "</th><th style=\"width:30%\">" + mContext.getString(
                    R.string.sort_count
                ) + "</th></tr>\n"
            // One set is shared by all rows of this table and passed to getFileNameForCategory
            // with each title. Anything the helper records in it therefore lasts for the rest of
            // this page and starts fresh on the next request.
            val pathSet = HashSet<String>()
            mediaCategories.forEach { item ->
                val pathName =
                    mRepositoryHelper.getFileNameForCategory(pathSet, item.title)
                // The link has three path segments: media type, category type and the path name
                // from the helper. requestForCategory builds the single-category page when a
                // command splits into three parts.
                val link =
                    "/${item.mediaType.typeName()}/${item.categoryType.typeName()}/$pathName"
                // For example a count of 12 renders as "[12 " followed by the localized unit that
                // typeNameForCount returns for 12, then "]".
                val countDesc =
                    "[${item.count} ${item.mediaType.typeNameForCount(mContext, item.count)}]"
                // Only the last path segment of the category name is displayed, so an item named
                // /storage/Music/Rock shows as Rock. The link and the text are both HTML-escaped
                // before they are inserted.
                categoriesSection += "    <tr><td><a href=\"${TextUtils.htmlEncode(link)}\">${TextUtils.htmlEncode(File(item.name).name)}</a></td><td>$countDesc</td></tr>\n"
            }
            categoriesSection += "  </table>\n"
        }
        return categoriesSection
    }

    /**
     * Returns one anchor for the navbar dropdown that points at the category-list page for the
     * given media type and category type. isActive adds the active class, which the style sheet
     * colors with the accent color to mark the type now shown.
     */
    private fun getCategoryLink(
        mediaType: MediaType,
        categoryType: CategoryType,
        isActive: Boolean
    ): String {
        return if (isActive) {
            "       <a class=\"active\" href=\"/${mediaType.typeName()}/${categoryType.typeName()}\">${categoryType.typeNameForDisplay(
                mContext
            )}</a>\n"
        } else {
            "       <a href=\"/${mediaType.typeName()}/${categoryType.typeName()}\">${categoryType.typeNameForDisplay(
                mContext
            )}</a>\n"
        }
    }

    /**
     * Renders the heading link and the file table for one category. Files come from the helper,
     * and each entry's name is treated as a filesystem path. Entries whose file no longer exists
     * are skipped, so the table can end up with only its header row; a null or empty list yields
     * an empty string.
     */
    private fun getCategorySection(categoryName: String, category: MediaCategoryItem): String {
        var categorySection = ""
        val categoryFilesInfo = mRepositoryHelper.getFilesInCategory(category)
        if (categoryFilesInfo != null && categoryFilesInfo.size > 0) {
            // Path of the category's playlist link: the category page path with PLAYLIST_FILENAME
            // appended straight onto the category name, with no separator added here.
            val playlistFileName = "/${category.mediaType.typeName()}/${category.categoryType.typeName()}/$categoryName${HttpFileServerUtils.PLAYLIST_FILENAME}"

            // The heading text is the category's own localized title, not the raw name taken from
            // the URL.
            categorySection += "  <h3><a href=\"${TextUtils.htmlEncode(playlistFileName)}\">" + category.getTitle(mContext) + "</a></h3>\n"
            categorySection += "  <table id=\"customers\">\n    <tr><th style=\"width:50%\">" + mContext.getString(
                R.string.filename
            ) + "</th><th style=\"width:30%\">" + mContext.getString(R.string.datemodified) + "</th><th style=\"width:20%\">" + mContext.getString(
                R.string.filesize
            ) + "</th></tr>\n"
            categoryFilesInfo.forEach { item ->
                val file = File(item.name)
                if (file.exists()) {
                    // Date and size are read from disk when the page is rendered, so they show the
                    // file as it is now, not as the repository recorded it.
                    val fileDate = Utils.getDateDesc(file.lastModified()!!)
                    val fileSize = Formatter.formatShortFileSize(mContext, file.length())
                    // The href is the file's full path, HTML-escaped, and the visible text is only
                    // the file name. Example: /sdcard/Music/a.mp3 links to that path and shows
                    // a.mp3.
                    categorySection += "    <tr><td><a href=\"${TextUtils.htmlEncode(item.name)}\">${TextUtils.htmlEncode(file.name)}</a></td><td>$fileDate</td><td>$fileSize</td></tr>\n"
                }
            }
            categorySection += "  </table>\n"
        }
        return categorySection
    }

    /**
     * Client-side code for the player overlay, included on every page by getScriptSection.
     * showPlayer shows the overlay and makes exactly one of the image, audio and video elements
     * visible according to type; any type other than image or audio uses video. It then sets that
     * element's source, reloads audio or video, and writes the title into idTitle. hidePlayer
     * hides the overlay and pauses both media elements. Escape only hides the overlay and does not
     * call hidePlayer. The element ids used here must match those in getEmbeddedPlayerSection.
     */
    private fun getEmbeddedPlayerScript(): String {
        return "function showPlayer(url, title, type) {\n" +
                "  var container = document.getElementById(\"idPlayerContainer\")  \n" +
                "  document.getElementById(\"overlay\").style.display = \"block\";\n" +
                "  \n" +
                "  if (type === \"image\") {\n" +
                "    var curPlayer = document.getElementById(\"idImagePlayer\"); \n" +
                "    curPlayer.style.display=\"inline\";\n" +
                "    document.getElementById(\"idAudioPlayer\").style.display=\"none\"; \n" +
                "    document.getElementById(\"idVideoPlayer\").style.display=\"none\"; \n" +
                "    curPlayer.src=url;\n" +
                "  } else if (type === \"audio\") {\n" +
                "    var curPlayer = document.getElementById(\"idAudioPlayer\"); \n" +                "    curPlayer.style.display=\"inline\";\n" +
                "    document.getElementById(\"idImagePlayer\").style.display=\"none\"; \n" +
                "    document.getElementById(\"idVideoPlayer\").style.display=\"none\"; \n" +
                "    curPlayer.src=url;\n" +
                "    curPlayer.load();\n" +
                "  } else {\n" +
                "    var curPlayer = document.getElementById(\"idVideoPlayer\"); \n" +
                "    curPlayer.style.display=\"inline\";\n" +
                "    document.getElementById(\"idImagePlayer\").style.display=\"none\"; \n" +
                "    document.getElementById(\"idAudioPlayer\").style.display=\"none\"; \n" +
                "    curPlayer.src=url;\n" +
                "    curPlayer.load();\n" +
                "  }\n" +
                "  \n" +
                "  var myTitle = document.getElementById(\"idTitle\"); \n" +
                "  myTitle.innerHTML = title;\n" +
                "}\n" +
                "\n" +
                "function hidePlayer() {\n" +
                "  document.getElementById(\"overlay\").style.display = \"none\";\n" +
                "  curPlayer = document.getElementById(\"idAudioPlayer\").pause(); \n" +
                "  curPlayer = document.getElementById(\"idVideoPlayer\").pause(); \n" +
                "}\n" +
                "\n" +
                "function openFullscreen() {\n" +
                "  var curPlayer = document.getElementById(\"idImagePlayer\");\n" +
                "  if (curPlayer.className === \"imageplayer\") {\n" +
                "    curPlayer.className += \" fullscreen\";\n" +
                "    if (curPlayer.requestFullscreen) {\n" +
                "      curPlayer.requestFullscreen();\n" +
                "    } else if (curPlayer.mozRequestFullScreen) { /* Firefox */\n" +
                "      curPlayer.mozRequestFullScreen();\n" +
                "    } else if (curPlayer.webkitRequestFullscreen) { /* Chrome, Safari & Opera */\n" +
                "      curPlayer.webkitRequestFullscreen();\n" +
                "    } else if (curPlayer.msRequestFullscreen) { /* IE/Edge */\n" +
                "      curPlayer.msRequestFullscreen();\n" +
                "    }\n" +
                "  }\n" +
                "}\n" +
                "\n" +
                "if (document.addEventListener)\n" +
                "{\n" +
                "  document.addEventListener('webkitfullscreenchange', exitFullScreenHandler, false);\n" +
                "  document.addEventListener('mozfullscreenchange', exitFullScreenHandler, false);\n" +
                "  document.addEventListener('fullscreenchange', exitFullScreenHandler, false);\n" +
                "  document.addEventListener('MSFullscreenChange', exitFullScreenHandler, false);\n" +
                "}\n" +
                "\n" +
                "document.addEventListener('keydown', function(event) {\n" +
                "  const key = event.key;\n" +
                "  if (key === \"Escape\") {\n" +
                "      document.getElementById(\"overlay\").style.display = \"none\";\n" +
                "  }\n" +
                "});\n" +
                "\n" +
                "function exitFullScreenHandler()\n" +
                "{\n" +
                "  if (!document.webkitIsFullScreen && !document.mozFullScreen && !document.msFullScreen)\n" +
                "  {\n" +
                "    var elem = document.getElementById(\"idImagePlayer\");\n" +
                "    if (elem.className === \"imageplayer fullscreen\")\n" +
                "    {\n" +
                "      elem.className = \"imageplayer\";\n" +
                "    }\n" +
                "  }\n" +
                "}\n"
    }

    /**
     * Markup for the full-screen overlay. It holds a title cell, a close cross that calls
     * hidePlayer, and the image, audio and video elements that showPlayer switches between. The
     * #overlay style keeps it hidden until showPlayer displays it. Only the single-category,
     * single-playlist and search pages include it.
     */
    private fun getEmbeddedPlayerSection(): String {
        return "<div id=\"overlay\">\n"+
                "  <div style=\"margin-top:20px;\">\n"+
                "    <table style=\"width:80%; margin-left:10%\">\n"+
                "      <tr>\n"+
                "        <td id=\"idTitle\" style=\"color:white; text-align: left;\">Title</td>\n"+
                "        <td style=\"text-align:right; font-size:24px;\" onclick=\"hidePlayer()\"> &#10005; </td>\n"+
                "      </tr>\n"+
                "    </table>\n"+
                "    <br>\n"+
                "  </div>\n"+
                "  <img id=\"idImagePlayer\" class=\"imageplayer\" onclick=\"openFullscreen()\">\n"+
                "  <audio id=\"idAudioPlayer\" style=\"width:80%\" autoplay controls>\n"+
                "      Your browser does not support HTML5 audio.\n"+
                "  </audio>\n"+
                "  <video id=\"idVideoPlayer\" style=\"width: 80%; max-height:85%; object-fit: contain;\" autoplay controls>\n"+
                "      Your browser does not support HTML5 video.\n"+
                "  </video>\n"+
                "</div>"
    }

    private fun getEndBodySection(): String {
        return "</body>\n"
    }


    /**
     * The footer is emitted before the content div closes, so it sits inside the content column
     * beside the sidebar.
     */
    private fun getEndContentSection(): String {
        return getTailInfo() + "</div>\n"
    }

    private fun getEndSection(): String {
        return "</html>\n"
    }

    /**
     * Document head: a viewport meta tag for narrow screens, the app name as the page title and
     * the whole inline style sheet. Each page therefore needs nothing else except the sidebar
     * icons under /resource.
     */
    private fun getHeaderSection() : String {
        return "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                " <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                " <title>" + mContext.getString(R.string.app_name) + "</title>\n" +
                getStyleSection() +
                "</head>\n"
    }

    /**
     * Resolves a playlist entry to a file. For a backed-up playlist, a relative entry is resolved
     * inside the playlist folder given by M3uPlaylistParser. Absolute entries, and all entries of
     * a playlist that is not backed up, are used as given. Example: entry song.mp3 in a backed-up
     * playlist becomes File(playlistFolder, "song.mp3"), while /sdcard/a.mp3 stays as it is.
     */
    private fun getItemFileInPlaylist(filename: String, playlist: PlaylistItem) : File {
        if (playlist.isBackuped() && !filename.startsWith("/")) {
            val playlistFolder = M3uPlaylistParser.getPlaylistFolderName(
                playlist.name, true
            )
            return File(playlistFolder, filename)
        } else {
            return File(filename)
        }
    }

    /**
     * Builds the category-type dropdown. The button shows the current type's display name with a
     * down triangle. The menu offers five types for audio (folder, file type, artist, album,
     * genre), two for video (folder, file type) and four for image (folder, file type, artist,
     * album). Any other media type leaves the menu empty, but the closing tags are still appended,
     * so the markup stays balanced.
     */
    private fun getNavBarSection(
        mediaType: MediaType,
        categoryType: CategoryType
    ): String {
        var result = "  <div class=\"navbar\" id=\"idNavbar\">\n" +
                "    <div class=\"dropdown\">\n" +
                "      <button class=\"dropbtn\">${categoryType.typeNameForDisplay(mContext)} &#9662;</button>\n" +
                "      <div class=\"dropdown-content\">\n"

        // Each link's active flag compares against the current category type. Exactly one link is
        // marked when that type is among the listed ones, and none is marked otherwise.
        when (mediaType) {
            MediaType.AUDIO -> result += getCategoryLink(
                MediaType.AUDIO,
                CategoryType.FOLDER,
                categoryType == CategoryType.FOLDER)+
                    getCategoryLink(
                        MediaType.AUDIO,
                        CategoryType.FILETYPE,
                        categoryType == CategoryType.FILETYPE
                    ) +
                    getCategoryLink(
                        MediaType.AUDIO,
                        CategoryType.ARTIST,
                        categoryType == CategoryType.ARTIST
                    ) +
                    getCategoryLink(
                        MediaType.AUDIO,
                        CategoryType.ALBUM,
                        categoryType == CategoryType.ALBUM
                    ) +
                    getCategoryLink(
                        MediaType.AUDIO,
                        CategoryType.GENRE,
                        categoryType == CategoryType.GENRE
                    )

            MediaType.VIDEO -> result += getCategoryLink(
                MediaType.VIDEO,
                CategoryType.FOLDER,
                categoryType == CategoryType.FOLDER)+
                    getCategoryLink(
                        MediaType.VIDEO,
                        CategoryType.FILETYPE,
                        categoryType == CategoryType.FILETYPE
                    )

            MediaType.IMAGE -> result += getCategoryLink(
                MediaType.IMAGE,
                CategoryType.FOLDER,
                categoryType == CategoryType.FOLDER)+
                    getCategoryLink(
                        MediaType.IMAGE,
                        CategoryType.FILETYPE,
                        categoryType == CategoryType.FILETYPE
                    ) +
                    getCategoryLink(
                        MediaType.IMAGE,
                        CategoryType.ARTIST,
                        categoryType == CategoryType.ARTIST
                    ) +
                    getCategoryLink(
                        MediaType.IMAGE,
                        CategoryType.ALBUM,
                        categoryType == CategoryType.ALBUM
                    )

            else -> {
            }
        }
        // Closes, in order, the dropdown-content, dropdown and navbar divs opened above.
        result += "     </div>\n" +
                "    </div> \n" +
                "  </div>\n"
        return result
    }

    /**
     * A STREAM playlist gets the title and duration list; every other media type gets the file
     * table with dates and sizes.
     */
    private fun getPlaylistSection(playlistName: String, playlist: PlaylistItem): String {
        return if (playlist.mediaType == MediaType.STREAM) getPlaylistSectionForStream(playlistName, playlist) else getPlaylistSectionForFiles(
            playlistName, playlist
        )
    }

    /**
     * Renders a playlist of local files: a heading that links to the playlist path from
     * HttpFileServerUtils, then one row per entry whose resolved file exists. Missing files are
     * dropped without notice, so a playlist whose files are all gone shows only the heading and
     * the header row. A null or empty item list yields an empty string.
     */
    private fun getPlaylistSectionForFiles(playlistName: String, playlist: PlaylistItem): String {
        var playlistSection = ""
        val playlistItemsInfo = mRepositoryHelper.getItemsInPlaylist(playlist)
        if (playlistItemsInfo != null && playlistItemsInfo.size > 0) {
            playlistSection += "  <h3><a href=\"${HttpFileServerUtils.Factory.getPlaylistFileNameForPlaylist(
                playlist
            )}\">${TextUtils.htmlEncode(playlistName)}</a></h3>\n"
            playlistSection += "  <table id=\"customers\">\n"
            playlistSection += "    <tr><th style=\"width:50%\">" + mContext.getString(
                R.string.filename
            ) + "</th><th style=\"width:30%\">" + mContext.getString(R.string.datemodified) + "</th><th style=\"width:20%\">" + mContext.getString(
                R.string.filesize
            ) + "</th></tr>\n"
            // Entries are resolved through getItemFileInPlaylist, so relative names in backed-up
            // playlists point into the playlist folder, not the working directory.
            playlistItemsInfo.forEach { item ->
                val itemFile = getItemFileInPlaylist(
                    item.filename, playlist
                )
                if (itemFile.exists()) {
                    // Date and size come from the resolved file on disk at render time.
                    val fileDate = Utils.getDateDesc(itemFile.lastModified()!!)
                    val fileSize = Formatter.formatShortFileSize(mContext, itemFile.length())
                    // The href comes from FileUtils.getFileName on the resolved file, while the
                    // text is the plain file name; both are HTML-escaped.
                    playlistSection += "    <tr><td><a href=\"${TextUtils.htmlEncode(FileUtils.getFileName(
                        itemFile
                    ))}\">${TextUtils.htmlEncode(itemFile.name)}</a></td><td>${fileDate}</td><td>${fileSize}</td></tr>\n"
                }
            }
            playlistSection += "  </table>\n"
        }
        return playlistSection
    }

    /**
     * Renders a stream playlist as a table without a header row. Each entry links to its
     * mFileName. An entry with info shows its title and, when known, its duration; other entries
     * show a title derived from filename. A null or empty item list yields an empty string.
     */
    private fun getPlaylistSectionForStream(playlistName: String, playlist: PlaylistItem): String {
        var playlistSection = ""
        val playlistItemsInfo = mRepositoryHelper.getItemsInPlaylist(playlist)
        if (playlistItemsInfo != null && !playlistItemsInfo.isEmpty()) {
            playlistSection += "<h3><a href=\"${HttpFileServerUtils.Factory.getPlaylistFileNameForPlaylist(
                playlist
            )}\">${TextUtils.htmlEncode(playlistName)}</a> </h3>\n"
            playlistSection += "<table id=\"customers\">\n"
            playlistItemsInfo.forEach { item ->
                if (item.mHasInfo) {
                    // A null or empty stored title falls back to the title FileUtils derives from
                    // the entry's filename.
                    var title = item.mTitle
                    if (title.isNullOrEmpty()) {
                        title = FileUtils.getTitle(item.filename)
                    }
                    val duration = item.mDuration
                    playlistSection += "    <tr><td><a href=\"${TextUtils.htmlEncode(item.mFileName)}\">${TextUtils.htmlEncode(title)}</a></td>"
                    // Only a positive duration adds a second cell, so rows in one table can have
                    // one cell or two; a duration of 0 leaves the row with just the link.
                    if (duration > 0) {
                        playlistSection += "<td>${Utils.formatDuration(duration)}</td>"
                    }
                    // Rows here end without a newline, unlike the file tables; this changes only
                    // the layout of the HTML source.
                    playlistSection += "</tr>"
                } else {
                    val name = FileUtils.getTitle(item.filename)
                    playlistSection += "    <tr><td><a href=\"${TextUtils.htmlEncode(item.mFileName)}\">${TextUtils.htmlEncode(name)}</a></td></tr>"
                }
            }
            playlistSection += "</table>\n"
        }
        return playlistSection
    }

    /**
     * Lists all playlists with a name column and a count column. Each name links to
     * PREFIX_PLAYLIST followed by the playlist name. When the helper gives null or an empty list,
     * a centered no-playlists message replaces the table.
     */
    private fun getPlaylistsSection(): String {
        var playlistsSection = ""
        val playlistItemsInfo = mRepositoryHelper.readPlaylists()
        if (playlistItemsInfo != null && !playlistItemsInfo.isEmpty()) {
            playlistsSection = "  <table id=\"customers\">\n    <tr><th style=\"width:70%\">" + mContext.getString(
                R.string.sort_name
            ) + "</th><th style=\"width:30%\">" + mContext.getString(R.string.sort_count) + "</th></tr>\n"

            playlistItemsInfo.forEach { item ->
                val link = "${HttpFileServerUtils.PREFIX_PLAYLIST}${item.name}"
                // Same count format as the category list, with the unit word chosen by the
                // playlist's media type and count.
                val countDesc =
                    "[${item.count} ${item.mediaType.typeNameForCount(mContext, item.count)}]"

                // The link and the displayed name are both HTML-escaped here; the name itself goes
                // into the path unchanged.
                playlistsSection += "    <tr><td><a href=\"${TextUtils.htmlEncode(link)}\">${TextUtils.htmlEncode(item.name)}</a></td><td>$countDesc</td></tr>\n"
            }
            playlistsSection += "  </table>\n"
        } else {
            playlistsSection =
                "<h4 style=\"text-align: center; padding-top: 90px\">${mContext.getString(
                    R.string.noplaylists_desc
                )}</h4>\n"
        }
        return playlistsSection
    }

    /**
     * Wraps all client-side code in one script element, which every page builder emits after the
     * closing body tag. handleShowMenu toggles the responsive class on both the sidebar and the
     * top spacer, which expands the narrow-screen menu. handleSearch reads the keyword box and
     * navigates to /search/ plus the URI-encoded text, so "my song" becomes /search/my%20song, and
     * handle routes that to requestForSearch. showPopup toggles the show class on the trial popup
     * from getTailInfo.
     */
    private fun getScriptSection() : String {
        return "<script>\n" +
                "function handleShowMenu() {\n" +
                "  var x = document.getElementById(\"idSidebar\");\n" +
                "  if (x.className === \"sidebar\") {\n" +
                "    x.className += \" responsive\";\n" +
                "  } else {\n" +
                "    x.className = \"sidebar\";\n" +
                "  }\n" +
                "  var x = document.getElementById(\"idTopspace\");\n" +
                "  if (x.className === \"topspace\") {\n" +
                "    x.className += \" responsive\";\n" +
                "  } else {\n" +
                "    x.className = \"topspace\";\n" +
                "  }\n" +
                "}\n" +
                "\n" +
                "function handleSearch() {\n" +
                "  var x = document.getElementById(\"keyword\").value;\n" +
                "  window.location=\"/search/\" + encodeURIComponent(x)\n" +
                "}\n" +
                "\n" +
                "function showPopup() {\n" +
                "  var popup = document.getElementById(\"idPopup\");\n" +
                "  popup.classList.toggle(\"show\");\n" +
                "}\n" +
                getEmbeddedPlayerScript() +
                "</script>\n"
    }

    /**
     * Produces the result area for a non-null keyword. An empty keyword shows a no-result h3
     * without querying. A keyword with no matches shows the same message as a padded h4. Otherwise
     * the result is a table of the matching files that still exist on disk.
     */
    private fun getSearchResultSection(keyword: String): String {
        var searchSection = ""
        if (keyword.isNotEmpty()) {
            // Only non-empty keywords reach the repository search.
            val searchFilesInfo = mRepositoryHelper.getSearchResult(keyword)
            if (searchFilesInfo != null && !searchFilesInfo.isEmpty()) {
                searchSection =
                    "  <table id=\"customers\">\n    <tr><th style=\"width:50%\">" + mContext.getString(
                        R.string.filename
                    ) + "</th><th style=\"width:30%\">" + mContext.getString(R.string.datemodified) + "</th><th style=\"width:20%\">" + mContext.getString(
                        R.string.filesize
                    ) + "</th></tr>\n"
                // Same row format as the category table: full path as the href, file name as the
                // text, with missing files skipped.
                searchFilesInfo.forEach { item ->
                    val file = File(item.name)
                    if (file.exists()) {
                        val fileDate = Utils.getDateDesc(file.lastModified()!!)
                        val fileSize = Formatter.formatShortFileSize(mContext, file.length())
                        searchSection += "    <tr><td><a href=\"${TextUtils.htmlEncode(item.name)}\">${TextUtils.htmlEncode(file.name)}</a></td><td>$fileDate</td><td>$fileSize</td></tr>\n"
                    }
                }
                searchSection += "  </table>\n"
            } else {
                searchSection =
                    "  <h4 style=\"text-align: center; padding-top: 90px\">${mContext.getString(
                        R.string.nosearchresult
                    )}</h4>\n"
            }
        } else {
            searchSection =
                "<h3 style=\"text-align: center\">${mContext.getString(R.string.nosearchresult)}</h3>\n"
        }
        return searchSection
    }

    /**
     * Search box and button. handleSearch reads the input by its id keyword, so the two must stay
     * in step. A non-null keyword is pre-filled, HTML-escaped, so the box shows the last search
     * after navigation. The p element opened here is closed after the button.
     */
    private fun getSearchSection(keyword: String?): String {
        var searchSection = ""
        searchSection = if (keyword != null) {
            "  <p style=\"color:#FF4081;text-align:left;\">\n" +
                    "    <input type=\"text\" id=\"keyword\" style=\"font-size:14px;\" " +
                    "placeholder=\"Search..\" value=\"${TextUtils.htmlEncode(keyword)}\">\n"
        } else {
            "  <p style=\"color:#FF4081;text-align:left;\">\n" +
                    "    <input type=\"text\" id=\"keyword\" style=\"font-size:14px;\" " +
                    " placeholder=\"Search..\">\n"
        }
        // The button calls handleSearch, which builds the next request URL on the client side.
        searchSection += "    <button onclick=\"handleSearch()\" style=\"font-size:14px;\">${mContext.getString(R.string.searchfiles)}</button>\n" +
                "  </p>\n"
        return searchSection
    }

    /**
     * Builds the left navigation with five fixed entries, each pointing to its top page: audio,
     * video, image, playlists and search. The entry for the request type gets the active class and
     * the icon file whose name ends in a; the others get the plain icon. A request type without a
     * branch keeps only the opening div, so that sidebar holds just the menu icon.
     */
    private fun getSideBarSection(requestType: RequestType) : String {
        var sideBar = "<div class=\"sidebar\" id=\"idSidebar\">\n"
        when (requestType) {
            RequestType.AUDIOS ->
                sideBar = "<div class=\"sidebar\" id=\"idSidebar\">\n" +
                        "  <a class=\"active\" href=\"/audio/folder\"><img src=\"/resource/audioa.png\"/>${mContext.getString(R.string.title_audios)}</a>\n" +
                        "  <a href=\"/video/folder\"><img src=\"/resource/video.png\"/>${mContext.getString(R.string.title_videos)}</a>\n" +
                        "  <a href=\"/image/folder\"><img src=\"/resource/image.png\"/>${mContext.getString(R.string.title_images)}</a>\n" +
                        "  <a href=\"/playlist\"><img src=\"/resource/playlist.png\"/>${mContext.getString(R.string.title_playlist)}</a>\n" +
                        "  <a href=\"/search\"><img src=\"/resource/search.png\"/>${mContext.getString(R.string.title_search)}</a>\n"
            RequestType.VIDEOS ->
                sideBar = "<div class=\"sidebar\" id=\"idSidebar\">\n" +
                        "  <a href=\"/audio/folder\"><img src=\"/resource/audio.png\"/>${mContext.getString(R.string.title_audios)}</a>\n" +
                        "  <a class=\"active\" href=\"/video/folder\"><img src=\"/resource/videoa.png\"/>${mContext.getString(R.string.title_videos)}</a>\n" +
                        "  <a href=\"/image/folder\"><img src=\"/resource/image.png\"/>${mContext.getString(R.string.title_images)}</a>\n" +
                        "  <a href=\"/playlist\"><img src=\"/resource/playlist.png\"/>${mContext.getString(R.string.title_playlist)}</a>\n" +
                        "  <a href=\"/search\"><img src=\"/resource/search.png\"/>${mContext.getString(R.string.title_search)}</a>\n"
            RequestType.IMAGES ->
                sideBar = "<div class=\"sidebar\" id=\"idSidebar\">\n" +
                        "  <a href=\"/audio/folder\"><img src=\"/resource/audio.png\"/>${mContext.getString(R.string.title_audios)}</a>\n" +
                        "  <a href=\"/video/folder\"><img src=\"/resource/video.png\"/>${mContext.getString(R.string.title_videos)}</a>\n" +
                        "  <a class=\"active\" href=\"/image/folder\"><img src=\"/resource/imagea.png\"/>${mContext.getString(R.string.title_images)}</a>\n" +
                        "  <a href=\"/playlist\"><img src=\"/resource/playlist.png\"/>${mContext.getString(R.string.title_playlist)}</a>\n" +
                        "  <a href=\"/search\"><img src=\"/resource/search.png\"/>${mContext.getString(R.string.title_search)}</a>\n"
            RequestType.PLAYLISTS ->
                sideBar =  "<div class=\"sidebar\" id=\"idSidebar\">\n" +
                        "  <a href=\"/audio/folder\"><img src=\"/resource/audio.png\"/>${mContext.getString(R.string.title_audios)}</a>\n" +
                        "  <a href=\"/video/folder\"><img src=\"/resource/video.png\"/>${mContext.getString(R.string.title_videos)}</a>\n" +
                        "  <a href=\"/image/folder\"><img src=\"/resource/image.png\"/>${mContext.getString(R.string.title_images)}</a>\n" +
                        "  <a class=\"active\" href=\"/playlist\"><img src=\"/resource/playlista.png\"/>${mContext.getString(R.string.title_playlist)}</a>\n" +
                        "  <a href=\"/search\"><img src=\"/resource/search.png\"/>${mContext.getString(R.string.title_search)}</a>\n"
            RequestType.SEARCH ->
                sideBar =  "<div class=\"sidebar\" id=\"idSidebar\">\n" +
                        "  <a href=\"/audio/folder\"><img src=\"/resource/audio.png\"/>${mContext.getString(R.string.title_audios)}</a>\n" +
                        "  <a href=\"/video/folder\"><img src=\"/resource/video.png\"/>${mContext.getString(R.string.title_videos)}</a>\n" +
                        "  <a href=\"/image/folder\"><img src=\"/resource/image.png\"/>${mContext.getString(R.string.title_images)}</a>\n" +
                        "  <a href=\"/playlist\"><img src=\"/resource/playlist.png\"/>${mContext.getString(R.string.title_playlist)}</a>\n" +
                        "  <a class=\"active\" href=\"/search\"><img src=\"/resource/searcha.png\"/>${mContext.getString(R.string.title_search)}</a>\n"
            else -> {
            }
        }
        // The menu icon calls handleShowMenu. It is appended for every request type together with
        // the sidebar's closing tag, and the style sheet shows it only at narrow widths.
        return sideBar + "  <a href=\"javascript:void(0);\" style=\"font-size:15px;\" class=\"icon\" onclick=\"handleShowMenu()\">&#9776;</a>\n" +
                "</div>\n"
    }

    private fun getStartBodySection() : String {
        return "<body>\n"
    }

    /**
     * Opens the content column and an empty spacer div whose id handleShowMenu toggles. On screens
     * up to 700px wide the style sheet gives the spacer a 70px top margin. That pushes content
     * below the sidebar, which becomes a fixed top bar at that width.
     */
    private fun getStartContentSection(): String {
        return "<div class=\"content\">\n  <div class=\"topspace\" id=\"idTopspace\">\n  </div>\n"
    }

    /**
     * Inline CSS for every page. Its classes and ids are tied to the markup and script elsewhere:
     * sidebar, navbar, dropdown, content and topspace for layout; customers for every table;
     * tailinfo for the footer; overlay and imageplayer for the player; popup and show for the
     * trial notice. Below 700px the sidebar becomes a top bar. Below 550px only the active entry
     * and the menu icon remain, and the responsive class lays all entries out vertically again.
     */
    private fun getStyleSection() : String {
        return "<style>\n" +
                "body {\n" +
                "  margin: 0;\n" +
                "  font-family: Arial, Helvetica, sans-serif;}\n" +
                "\n" +
                ".sidebar {\n" +
                "  margin: 0;\n" +
                "  padding: 0;\n" +
                "  width: 200px;\n" +
                "  background-color: #3C5F78;\n" +
                "  position: fixed;\n" +
                "  height: 100%;\n" +
                "}\n" +
                "\n" +
                ".sidebar a {\n" +
                "  display: block;\n" +
                "  color: white;\n" +
                "  padding: 16px;\n" +
                "  font-size: 16px;\n" +
                "  text-decoration: none;\n" +
                "  margin-left: 0px;\n" +
                "}\n" +
                "\n" +
                ".sidebar a.active {\n" +
                "  color: #FF4081;\n" +
                "}\n" +
                "\n" +
                ".sidebar a:hover:not(.active) {\n" +
                "  background-color: #4c6f88;\n" +
                "  color: white;\n" +
                "}\n" +
                "\n" +
                ".sidebar .icon {\n" +
                "  display: none;\n" +
                "}\n" +
                "\n" +
                ".sidebar img{\n" +
                "  vertical-align:middle;\n" +
                "  width:18px;\n" +
                "  height:18px;\n" +
                "  padding-bottom:2px;\n" +
                "  padding-right:4px;\n" +
                "}\n" +
                "\n" +
                ".navbar {\n" +
                "  overflow: hidden;\n" +
                "  border:1px solid #d0d0d0;\n" +
                "  background-color: #f0f0f0;\n" +
                "  margin-top:10px;\n" +
                "}\n" +
                "\n" +
                ".navbar a {\n" +
                "  float: left;\n" +
                "  font-size: 14px;\n" +
                "  color: white;\n" +
                "  text-align: center;\n" +
                "  padding: 12px 12px;\n" +
                "  text-decoration: none;\n" +
                "}\n" +
                "\n" +
                "div.content {\n" +
                "  margin-left: 200px;\n" +
                "  padding: 1px 16px;\n" +
                "}\n" +
                "\n" +
                "div.content a {\n" +
                "  text-decoration: none;\n" +
                "}\n" +
                "\n" +
                "div.content a:hover {\n" +
                "  color: #FF4081;\n" +
                "  text-decoration: underline;\n" +
                "}\n" +
                "\n" +
                ".dropdown .dropbtn {\n" +
                "  font-size: 14px;\n" +
                "  border: none;\n" +
                "  outline: none;\n" +
                "  color: grey;\n" +
                "  padding: 14px 16px;\n" +
                "  background-color: #f0f0f0;\n" +
                "  font-family: inherit;\n" +
                "  margin: 0;\n" +
                "}\n" +
                "\n" +
                ".dropdown-content {\n" +
                "  display: none;\n" +
                "  position: absolute;\n" +
                "  background-color: #f9f9f9;\n" +
                "  min-width: 160px;\n" +
                "  box-shadow: 0px 8px 16px 0px rgba(0,0,0,0.2);\n" +
                "  z-index: 1;\n" +
                "}\n" +
                "\n" +
                ".dropdown-content a.active {\n" +
                "  color: #FF4081;\n" +
                "}\n" +
                "\n" +
                ".dropdown-content a {\n" +
                "  float: none;\n" +
                "  color: black;\n" +
                "  padding: 12px 16px;\n" +
                "  text-decoration: none;\n" +
                "  display: block;\n" +
                "  text-align: left;\n" +
                "}\n" +
                "\n" +
                ".dropdown-content a:hover {\n" +
                "  background-color: #ddd;\n" +
                "  color: black;\n" +
                "}\n" +
                "\n" +
                ".dropdown:hover .dropdown-content {\n" +
                "  display: block;\n" +
                "}\n" +
                "\n" +
                "@media screen and (max-width: 700px) {\n" +
                "  .sidebar {\n" +
                "    width: 100%;\n" +
                "    height: auto;\n" +
                "    position: fixed;\n" +
                "  }\n" +
                "  .sidebar a {\n" +
                "    float: left;\n" +
                "  }\n" +
                "  \n" +
                "  .sidebar a:not(:first-child) {\n" +
                "    padding-left: 6px;\n" +
                "  }  \n" +
                "  \n" +
                "  div.content {margin-left: 0;}\n" +
                "\n" +
                "  .dropdown {\n" +
                "  float: left;\n" +
                "  overflow: hidden;\n" +
                "  }\n" +
                "\n" +
                "  .topspace {margin-top:70px;}\n" +
                "}\n" +
                "\n" +
                "@media screen and (max-width: 550px) {\n" +
                "\n" +
                "  .sidebar a:not(.active) {\n" +
                "    display: none;\n" +
                "  }\n" +
                "\n" +
                "  .sidebar a.active {\n" +
                "    padding-left: 16px;\n" +
                "  }\n" +
                "\n" +
                "  .sidebar a.icon {\n" +
                "    float: right;\n" +
                "    display: block;\n" +
                "  }\n" +
                "}\n" +
                "\n" +
                "@media screen and (max-width: 550px) {\n" +
                "  .sidebar.responsive {position: fixed;}\n" +
                "  .sidebar.responsive .icon {\n" +
                "    position: absolute;\n" +
                "    right: 0;\n" +
                "    top: 0;\n" +
                "  }\n" +
                "  .sidebar.responsive a {\n" +
                "    float: none;\n" +
                "    display: block;\n" +
                "    text-align: left;\n" +
                "  }\n" +
                "  .sidebar.responsive a {\n" +
                "    padding-left: 16px\n" +
                "  }\n" +
                "  .sidebar.responsive {float: none;}\n" +
                "  .sidebar.responsive {position: relative;}\n" +
                "  .sidebar.responsive {\n" +
                "    display: block;\n" +
                "    width: 100%;\n" +
                "    text-align: left;\n" +
                "  }\n" +
                "\n" +
                "  .navbar.responsive {\n" +
                "    margin-top:10px;\n" +
                "  }\n" +
                "\n" +
                "  .topspace.responsive {\n" +
                "    margin-top:10px;\n" +
                "  }\n" +
                "  .dropdown {\n" +
                "  float: left;\n" +
                "  overflow: block;\n" +
                "  }\n" +
                "}\n" +
                "\n" +
                "#customers {\n" +
                "  table-layout:fixed;\n" +
                "  font-family: \"Trebuchet MS\", Arial, Helvetica, sans-serif;\n" +
                "  border-collapse: collapse;\n" +
                "  margin-top:10px;" +
                "  margin-bottom:10px;" +
                "  width: 100%;\n" +
                "}\n" +
                "\n" +
                "#customers td, #customers th {\n" +
                "  word-wrap:break-word;\n" +
                "  border: 1px solid #ddd;\n" +
                "  padding: 8px;\n" +
                "}\n" +
                "\n" +
                "#customers tr:nth-child(even){background-color: #f2f2f2;}\n" +
                "\n" +
                "#customers tr:hover {background-color: #ddd;}\n" +
                "\n" +
                "#customers th {\n" +
                "  padding-top: 12px;\n" +
                "  padding-bottom: 12px;\n" +
                "  text-align: left;\n" +
                "  background-color: #555;\n" +
                "  color: white;\n" +
                "}\n" +
                "\n" +
                "#customers button {\n" +
                "  font-size:15px;\n" +
                "  text-align: center;\n" +
                "  margin-right:8px;\n" +
                "}\n" +
                "#customers img{\n" +
                "  vertical-align:middle;\n" +
                "  width:16px;\n" +
                "  height:16px;\n" +
                "}\n" +
                "\n" +
                "#tailinfo {\n" +
                "  margin-top:200px\n" +
                "}\n" +
                "\n" +
                "#tailinfo p{\n" +
                "  font-size:12px;\n" +
                "  text-align:center;\n" +
                "  color:grey\n" +
                "}\n" +
                "\n" +
                "#tailinfo a:link{\n" +
                "  color:grey;\n" +
                "}\n" +
                "\n" +
                "#tailinfo a:hover{\n" +
                "  color:#FF4081;\n" +
                "}\n" +
                "\n" +
                "#overlay {\n" +
                "  position: fixed;\n" +
                "  text-align: center;\n" +
                "  font-size:16px;" +
                "  display: none;\n" +
                "  width: 100%;\n" +
                "  height: 100%;\n" +
                "  top: 0;\n" +
                "  left: 0;\n" +
                "  right: 0;\n" +
                "  bottom: 0;\n" +
                "  background-color: rgba(0,0,0,0.8);\n" +
                "  color: white;\n" +
                "  z-index: 2;\n" +
                "  cursor: pointer;\n" +
                "}\n" +
                "\n" +
                "#overlay .imageplayer {\n" +
                "  width:80%; \n" +
                "  max-height:85%; \n" +
                "  object-fit: contain; \n" +
                "  background-color:transparent;\n" +
                "}\n" +
                "\n" +
                ".popup {\n" +
                "  position: relative;\n" +
                "  cursor: pointer;\n" +
                "  -webkit-user-select: none;\n" +
                "  -moz-user-select: none;\n" +
                "  -ms-user-select: none;\n" +
                "  user-select: none;\n" +
                "}\n" +
                "\n" +
                ".popup .popuptext {\n" +
                "  visibility: hidden;\n" +
                "  width: 60%;\n" +
                "  background-color: #3C5F78;\n" +
                "  color: #fff;\n" +
                "  text-align: center;\n" +
                "  border-radius: 6px;\n" +
                "  padding: 8px 0;\n" +
                "  position: absolute;\n" +
                "  z-index: 1;\n" +
                "  bottom: 125%;\n" +
                "  left: 50%;\n" +
                "  margin-left:-30%;\n" +
                "}\n" +
                "\n" +
                "/* Popup arrow */\n" +
                ".popup .popuptext::after {\n" +
                "  content: \"\";\n" +
                "  position: absolute;\n" +
                "  top: 100%;\n" +
                "  left: 50%;\n" +
                "  margin-left: -5px;\n" +
                "  border-width: 5px;\n" +
                "  border-style: solid;\n" +
                "  border-color: #555 transparent transparent transparent;\n" +
                "}\n" +
                "\n" +
                "/* Toggle this class - hide and show the popup */\n" +
                ".popup .show {\n" +
                "  visibility: visible;\n" +
                "  -webkit-animation: fadeIn 1s;\n" +
                "  animation: fadeIn 1s;\n" +
                "}\n" +
                "\n" +
                "/* Add animation (fade in the popup) */\n" +
                "@-webkit-keyframes fadeIn {\n" +
                "  from {opacity: 0;} \n" +
                "  to {opacity: 1;}\n" +
                "}\n" +
                "\n" +
                "@keyframes fadeIn {\n" +
                "  from {opacity: 0;}\n" +
                "  to {opacity:1 ;}\n" +
                "}\n" +
                "</style>\n"
    }

    private fun getTailInfo(): String {
        // The help link depends on the app_type string resource: the value mobile picks one guide,
        // and any other value picks the other.
        val helpLink = if (mContext.getString(R.string.app_type) == "mobile") "https://www.vendor.example/player/user-guide" else "https://www.vendor.example/player/user-guide-tv"
        var tailInfo = "  <div id=\"tailinfo\">\n"
        if (!FeatureLock.isPurchased(mContext, "billing.castandsharingextension")) {
            val purchaseRemainedDesc = mContext.getString(R.string.advancedfeatures) + " [" + mContext.getString(R.string.freetrial) + ": " + FeatureLock.getRemainedDurationDesc(mContext, "billing.castandsharingextension") + "]"
            // This assignment replaces the plain opening div with one that also carries the
            // notice, so the opening tag appears exactly once either way.
            tailInfo = "  <div id=\"tailinfo\">\n"+
                    "  <div class=\"popup\" style=\"text-align:center;\" onclick=\"showPopup()\">\n"+
                    "    <p><a style=\"color:#33b5e5;\">${purchaseRemainedDesc}</a></p>\n" +
                    "    <span class=\"popuptext\" id=\"idPopup\">${mContext.getString(R.string.trynewwebfeature)}</span>\n" +
                    "  </div>\n"
        }
        // Appended in both cases, after the optional notice, closing the tailinfo div opened
        // above.
        tailInfo += "  <p>" + mContext.getString(R.string.app_name) + ": " + mContext.getString(R.string.version) + " " + mContext.getString(R.string.versionName) + "</p>\n" +
                "  <p>\n" +
                "    <a href=\"${helpLink}\">${mContext.getString(R.string.help)}</a> · \n" +
                "    <a href=\"https://www.vendor.example/player/open-source\">${mContext.getString(R.string.opensource)}</a> · \n" +
                "    <a href=\"https://www.vendor.example/player/privacy-policy\">${mContext.getString(R.string.privacypolicy)}</a> · \n" +
                "    <a href=\"https://www.vendor.example/player/faq\">${mContext.getString(R.string.faq)}</a>\n" +
                "  </p>\n" +
                "  <p>\n" +
                "    <a href=\"https://play.google.com/store/apps/details?id=com.example.player\">${mContext.getString(R.string.askforratingweb)}</a>\n" +
                "  </p>\n" +
                "  <p>&copy; 2019 <a href=\"https://www.vendor.example\">${mContext.getString(R.string.company_name)}</a></p>\n" +
                "  </div>\n"
        return tailInfo
    }

    /**
     * True for commands that start with the audio, video or image prefix. It guards
     * requestForCategory and tests the same three prefixes as isClassifiedMediaFolder.
     */
    private fun isCategory(uri: String): Boolean {
        return uri.startsWith(HttpFileServerUtils.PREFIX_AUDIO) ||
                uri.startsWith(HttpFileServerUtils.PREFIX_VIDEO) ||
                uri.startsWith(HttpFileServerUtils.PREFIX_IMAGE)
    }

    /**
     * handle uses this to send media paths to requestForCategory, after the playlist check and
     * before the search check.
     */
    private fun isClassifiedMediaFolder(command: String): Boolean {
        return command.startsWith(HttpFileServerUtils.PREFIX_AUDIO) ||
                command.startsWith(HttpFileServerUtils.PREFIX_VIDEO) ||
                command.startsWith(HttpFileServerUtils.PREFIX_IMAGE)
    }

    /**
     * Turns a media path into a page. Two parsed parts give the category list for that media type
     * and category type; three parts also carry the category name and give that category's file
     * page. Names are mapped through MediaType.getType and CategoryType.getType. Any other part
     * count, or a command without a media prefix, yields an empty string. Example: if parseCommand
     * splits /video/folder into video and folder, the result is the list of video folders.
     */
    private fun requestForCategory(command: String): String {
        if (isCategory(command)) {
            val commands = mRepositoryHelper.parseCommand(command)
            if (commands.size == 2) {
                val mediaTypeName = commands[0]
                val mediaType = MediaType.getType(mediaTypeName)
                val categoryTypeName = commands[1]
                return createForCategories(
                    mediaType,
                    CategoryType.getType(categoryTypeName)
                )
            } else if (commands.size == 3) {
                val mediaTypeName = commands[0]
                val mediaType = MediaType.getType(mediaTypeName)
                val categoryTypeName = commands[1]
                return createForCategory(
                    mediaType,
                    CategoryType.getType(categoryTypeName),
                    commands[2]
                )
            }
        }
        return ""
    }

    /**
     * One parsed part gives the list of all playlists. With two parts, the second is taken as the
     * playlist name and that playlist is rendered. The first part is not inspected.
     */
    private fun requestForPlaylist(command: String): String {
        val commands = mRepositoryHelper.parseCommand(command)

        if (commands.size == 1) {
            return requestForPlaylists()
        } else if (commands.size == 2) {
            val playlistName = commands[1]
            val playlist = mRepositoryHelper.findPlaylist(playlistName)
            // The return inside let exits requestForPlaylist itself. The empty-string fallback
            // below is reached only when the lookup returned null or the part count was neither 1
            // nor 2.
            playlist?.let {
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

    /**
     * List page for all playlists. Like the category list, it carries no player overlay.
     */
    private fun requestForPlaylists(): String {
        return getHeaderSection() +
                getStartBodySection() +
                getSideBarSection(RequestType.PLAYLISTS) +
                getStartContentSection() +
                getPlaylistsSection() +
                getEndContentSection() +
                getEndBodySection() +
                getScriptSection() +
                getEndSection()
    }

    /**
     * Entry point from the HTTP server. The root path shows the audio folder list. Other paths are
     * matched by prefix in a fixed order: playlist, then the media prefixes, then search. Because
     * matching is by prefix, any path beginning with /playlist, such as /playlists, takes the
     * playlist branch. Unmatched paths return an empty string.
     */
    override fun handle(command: String): String {
        // sniff always returns true here, so every command goes on to routing.
        if (sniff(command)) {
            // The root has no page of its own; it renders the same page as /audio/folder.
            if (command == "/") {
                return requestForCategory("/audio/folder")
            } else if (command.startsWith("/playlist")) {
                return requestForPlaylist(command)
            } else if (isClassifiedMediaFolder(command)) {
                return requestForCategory(command)
            } else if (command.startsWith("/search")) {
                return requestForSearch(command)
            }
        }
        return ""
    }

    /**
     * Public, unlike the other request handlers. One parsed part, the bare search path, gives an
     * empty search form; two parts use the second part as the keyword. Any other count gives an
     * empty string.
     */
    fun requestForSearch(command: String): String {
        val commands = mRepositoryHelper.parseCommand(command)
        if (commands.size == 1) {
            return createForSearch(null)
        } else if (commands.size == 2) {
            val keyword = commands[1]
            return createForSearch(keyword)
        }
        return ""
    }

    /**
     * Accepts every command, so handle never turns one away at this step.
     */
    override fun sniff(command: String): Boolean {
        return true
    }
}
