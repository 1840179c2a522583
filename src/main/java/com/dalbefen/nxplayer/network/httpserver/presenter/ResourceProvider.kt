/*
 * Turns web-server routes into files on disk: sniff tells whether a route belongs here, and handle
 * dispatches by prefix. Icons are copied once from raw resources into the web server cache folder
 * and reused. A thumbnail is built from the embedded cover for audio, from a frame for video, or
 * from the decoded file bytes otherwise. It is saved through ThumbnailCacheUtils and replaced by
 * the media type's icon when saving fails.
 */
package com.dalbefen.nxplayer.network.httpserver.presenter

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.provider.MediaStore
import com.dalbefen.nxplayer.common.FileUtils
import com.dalbefen.nxplayer.common.MediaType
import com.dalbefen.nxplayer.common.ThumbnailCacheUtils
import com.dalbefen.nxplayer.common.ThumbnailHelper
import com.dalbefen.nxplayer.data.MediaRepository
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils
import com.dalbefen.nxplayer.network.httpserver.WebServerCacheUtils
import java.io.File

/**
 * Answers /resource/<name> with the page icon shipped as raw resource web_<name without extension>,
 * and /thumbnail/<path> with a cached thumbnail of that media file (or the icon of its media type).
 * handle returns the path of the file to send, or null.
 */
class ResourceProvider(repository: MediaRepository, private val mContext: Context) : DataProvider {

    companion object {
        /**
         * This returns a route, not a file: the resource prefix plus the icon name. Any type other
         * than audio, video or image, including STREAM and ANY, maps to the stream icon.
         */
        fun getResourceForMedia(mediaType: MediaType): String = HttpFileServerUtils.PREFIX_RESOURCE + when (mediaType) {
            MediaType.AUDIO -> "audio.png"
            MediaType.VIDEO -> "video.png"
            MediaType.IMAGE -> "image.png"
            else -> "stream.png"
        }
    }

    override fun sniff(command: String): Boolean =
        command.startsWith(HttpFileServerUtils.PREFIX_RESOURCE) || command.startsWith(HttpFileServerUtils.PREFIX_THUMBNAIL)

    override fun handle(command: String): String? = when {
        command.startsWith(HttpFileServerUtils.PREFIX_RESOURCE) -> getResource(command.substring(HttpFileServerUtils.PREFIX_RESOURCE.length))
        // Cutting one character less than the prefix length keeps the prefix's last character as
        // the first character of the path.
        command.startsWith(HttpFileServerUtils.PREFIX_THUMBNAIL) -> getThumbnail(command.substring(HttpFileServerUtils.PREFIX_THUMBNAIL.length - 1))
        else -> null
    }

    private fun getResource(name: String): String? {
        // The raw resource is named "web_" plus the name without its extension, so "audio.png"
        // looks up raw web_audio. A name with no such resource gives null.
        val id = mContext.resources.getIdentifier("web_" + name.substringBeforeLast('.'), "raw", mContext.packageName)
        // A name containing '/' is refused, so the file below stays directly inside the resources
        // folder.
        if (id == 0 || name.contains('/')) return null
        val folder = File(WebServerCacheUtils.getWebServerCacheFolder(mContext), HttpFileServerUtils.FOLDERNAME_RESOURCES)
        val file = File(folder, name)
        // The copy happens only on the first request; after that the cached file is returned as it
        // is.
        if (!file.exists()) {
            try {
                folder.mkdirs()
                mContext.resources.openRawResource(id).use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: Exception) {
                return null
            }
        }
        return file.absolutePath
    }

    private fun getThumbnail(path: String): String? {
        val mediaType = FileUtils.getMediaType(path)
        // Names with no known media type, and paths that are not existing files, give null.
        if (mediaType == MediaType.ANY || !File(path).isFile) return null
        // An existing cached thumbnail skips decoding entirely.
        if (!ThumbnailCacheUtils.isThumbnailExistent(mContext, path)) {
            val bitmap: Bitmap? = when (mediaType) {
                MediaType.AUDIO -> try {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(path)
                        // The retriever is released in finally, and any failure while reading
                        // makes the bitmap null.
                        ThumbnailHelper.getThumbnailFromBytes(retriever.embeddedPicture)
                    } finally {
                        retriever.release()
                    }
                } catch (e: Exception) {
                    null
                }
                MediaType.VIDEO -> ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
                else -> ThumbnailHelper.getThumbnailFromBytes(File(path).readBytes())
            }
            if (!ThumbnailCacheUtils.saveThumbnailIfPossible(mContext, path, bitmap)) {
                // When no thumbnail could be saved, the media type's icon is returned instead.
                // getResourceForMedia gives a route, so the prefix is cut back off to leave the
                // icon name.
                return getResource(getResourceForMedia(mediaType).substring(HttpFileServerUtils.PREFIX_RESOURCE.length))
            }
        }
        return ThumbnailCacheUtils.getThumbnailFileName(mContext, path)
    }
}
