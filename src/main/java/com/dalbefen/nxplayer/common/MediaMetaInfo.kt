/*
 * Holds metadata for one local media file, read on demand, and turns it into display text. setFile
 * stores the file and derives its MediaType. parseMeta then fills artist, album, title, duration
 * and resolution once: MediaMetadataRetriever handles audio and video, and a bounds-only bitmap
 * decode handles images. getSpannedInfo picks the best subtitle line it can and returns it as
 * styled HTML, or a waiting message until parsing has run. While the type is still ANY, parseMeta
 * reads nothing but still marks itself done, so calling it before setFile leaves the metadata
 * empty for good.
 */
package com.dalbefen.nxplayer.common

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.format.Formatter
import com.dalbefen.nxplayer.R
import java.io.File

class MediaMetaInfo {
    /**
     * Set at the start of parseMeta, before any reading. A failed or empty parse is therefore
     * never retried, and getSpannedInfo stops showing the waiting text.
     */
    private var mParsed: Boolean = false
    /**
     * Stays ANY until setFile is called; with ANY, parseMeta reads nothing.
     */
    private var mType: MediaType = MediaType.ANY
    private var mFile: File? = null

    private var mArtist: String? = null
    private var mAlbum: String? = null
    private var mTitle: String? = null
    private var mResolution: String? = null
    /**
     * Milliseconds as reported by the retriever; stays 0 when the value is missing or not
     * positive.
     */
    private var mDuration: Int = 0

    fun getDuration(): Int {
        return mDuration
    }

    /**
     * Returns the file size formatted for the locale, or an empty string when no file is set or
     * the file does not exist.
     */
    fun getFileLength(context: Context): String {
        val file = mFile
        if (file != null && FileUtils.fileExists(file)) {
            return Formatter.formatFileSize(context, file.length())
        }
        return ""
    }

    /**
     * Plain-text form of the artist/album line: both joined by " - ", or either one alone, or null
     * when both are empty. For example, artist "A" and album "B" give "A - B". Unlike
     * getSpannedInfo, it ignores mParsed and has no resolution or file fallback.
     */
    val info: String?
        get() {
            var info: String? = null
            val artist = mArtist
            if (artist != null && artist.isNotEmpty()) {
                info = mArtist
            }
            val album = mAlbum
            if (album != null && album.isNotEmpty()) {
                if (info != null) {
                    info = "$info - $mAlbum"
                } else {
                    info = album
                }
            }
            return info
        }

    /**
     * Builds the subtitle in priority order: artist/album first, then resolution for video and
     * image, then file size and modification time. Before parseMeta has run it returns the waiting
     * string instead. Returns null when nothing applies, such as a missing file with no metadata.
     */
    fun getSpannedInfo(context: Context, includeFileLength: Boolean): Spanned? {
        var info: String? = null

        if (!mParsed) {
            info = context.getString(R.string.wait)
        } else {
            val artist = mArtist
            if (artist != null && artist.isNotEmpty()) {
                // Only the artist is italicised; artist "A" with album "B" gives "<i>A</i> - B".
                info = "<i>$artist</i>"
            }
            val album = mAlbum
            if (album != null && album.isNotEmpty()) {
                if (info != null) {
                    info = "$info - $album"
                } else {
                    info = album
                }
            }
            // Resolution is used only when neither artist nor album is present.
            if (info == null && (mType == MediaType.VIDEO || mType == MediaType.IMAGE)) {
                val resolution = mResolution
                if (resolution != null && resolution.isNotEmpty()) {
                    info = "<i>$resolution</i>"
                }
            }
            if (info == null) {
                val file = mFile
                if (file != null && FileUtils.fileExists(file)) {
                    // With includeFileLength, the size is italic and the time follows in plain
                    // text; without it, only the time is shown, in italics.
                    if (includeFileLength) {
                        info = "<i>" + Formatter.formatFileSize(context, file.length()) + "</i>"
                        info += " " + Utils.formatTime(context, file.lastModified())
                    } else {
                        info = "<i>" + Utils.formatTime(context, file.lastModified()) + "</i>"
                    }
                }
            }
        }

        if (info != null) {
            var result: Spanned
            // FROM_HTML_MODE_LEGACY on API 24 and later matches the behaviour of the one-argument
            // fromHtml used below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = Html.fromHtml(info, Html.FROM_HTML_MODE_LEGACY)
            } else {
                result = Html.fromHtml(info)
            }
            return result
        }

        return null
    }

    fun getTitle(): String? {
        return mTitle
    }

    fun isParsed(): Boolean {
        return mParsed
    }

    fun parseMeta() {
        if (mParsed) {
            return
        }
        mParsed = true

        if (!FileUtils.fileExists(mFile)) {
            return
        }

        // Audio and video share one retriever. Title and duration are read for both, resolution
        // only for video. STREAM and ANY read nothing.
        if (mType == MediaType.AUDIO || mType == MediaType.VIDEO) {
            val retriever = MediaMetadataRetriever()
            try {
                val file = mFile
                if (file != null && FileUtils.fileExists(file)) {
                    retriever.setDataSource(FileUtils.getFileName(file))
                    mArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                    mAlbum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
                    mTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)

                    val duration = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    // toInt throws on a non-numeric value. The catch below absorbs it, and the
                    // artist, album and title already read stay set.
                    if (duration != null && duration.toInt() > 0) {
                        mDuration = duration.toInt()
                    }

                    if (mType == MediaType.VIDEO) {
                        val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        if (width != null && width.length != 0 && height != null && height.length != 0) {
                            // For example, width "1920" and height "1080" give "1920x1080".
                            mResolution = width + "x" + height
                        }
                    }
                }
            } catch (ignored: Exception) {

            } finally {
                // Released in finally so the retriever is freed even when setDataSource or a read
                // throws.
                retriever.release()
            }
        } else if (mType == MediaType.IMAGE) {
            try {
                // Only the bounds are decoded to read the image size
                val boundsOptions = BitmapFactory.Options()
                boundsOptions.inJustDecodeBounds = true
                BitmapFactory.decodeFile(FileUtils.getFileName(mFile), boundsOptions)
                val width = boundsOptions.outWidth
                val height = boundsOptions.outHeight
                // outWidth and outHeight stay non-positive when the file cannot be decoded, so no
                // resolution is stored in that case.
                if (width > 0 && height > 0) {
                    mResolution = width.toString() + "x" + height.toString()
                }
            } catch (ignored: Exception) {

            }

        }
    }

    /**
     * Must precede parseMeta. The type comes from the name string FileUtils.getFileName returns,
     * not from the file's content, and it decides which branch parseMeta takes.
     */
    fun setFile(file: File) {
        mFile = file
        mType = FileUtils.getMediaType(FileUtils.getFileName(mFile))
    }
}
