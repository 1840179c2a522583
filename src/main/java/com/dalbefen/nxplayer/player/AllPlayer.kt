/*
 * Entry activity for VIEW intents: it works out a media type for the incoming URI, hands the same
 * URI to the matching player activity, then closes. onCreate first checks read-storage permission;
 * if it is missing, it requests it and waits. onRequestPermissionsResult then either resumes the
 * same play-and-finish path or shows a dialog that closes the activity. The media type comes from
 * the intent's MIME type, refined by the file name or a playlist's first entry when the MIME type
 * gives no specific media type.
 */
package com.dalbefen.nxplayer.player

import android.Manifest
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.FileUtils
import com.dalbefen.nxplayer.common.MediaType
import com.dalbefen.nxplayer.common.ViewUtils
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser
import java.io.File

class AllPlayer : AppCompatActivity() {
    private var REQUEST_READ_PERMISSION = 0

    private fun checkPermissions(): Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                REQUEST_READ_PERMISSION)
            // Returning false leaves the activity open, and playback resumes from
            // onRequestPermissionsResult.
            return false
        } else
            return true
    }

    private fun getMediaTypeByMimeType(mimeType : String?) : MediaType {
        if (mimeType != null) {
            // Substring match in a fixed order, so "video/mp4" gives VIDEO and "audio/x-mpegurl"
            // gives AUDIO; null or any other type gives ANY.
            if (mimeType.contains("audio"))
                return MediaType.AUDIO
            else if (mimeType.contains("video"))
                return MediaType.VIDEO
            else if (mimeType.contains("image"))
                return MediaType.IMAGE
        }
        return MediaType.ANY
    }

    private fun playStream() {
        val intent = intent
        val action = intent.action
        val mimeType = intent.type
        val stream = intent.data
        // Any other action, or a VIEW intent with no data, starts nothing, and callers still
        // finish the activity.
        if (Intent.ACTION_VIEW == action && stream != null) {
            val scheme = stream.scheme
            var mediaType = getMediaTypeByMimeType(mimeType)
            // Only ANY and IMAGE are re-derived; AUDIO and VIDEO taken from the MIME type are kept
            // as they are, even for a playlist.
            if (mediaType == MediaType.ANY || mediaType == MediaType.IMAGE) {
                // If it's a M3U playlist, we need to parse it directly.
                // If not, just call FileUtils.getMediaType(path)
                var path = FileUtils.getFileName(stream)
                // For content URIs the name comes through the content resolver, and the playlist
                // below is read through it too, not as a File.
                if (ContentResolver.SCHEME_CONTENT == scheme)
                    path = FileUtils.getFileNameByUri(this, stream)
                if (FileUtils.isPlaylist(path)) {
                    val firstFile = if (ContentResolver.SCHEME_CONTENT == scheme)
                        M3uPlaylistParser.readFirstItemInPlaylist(this, stream)
                    else
                        M3uPlaylistParser.readFirstItemInPlaylist(File(path))
                    // If no first item is found, mediaType stays the ANY or IMAGE value from the
                    // MIME type.
                    if (firstFile != null)
                        mediaType = FileUtils.getMediaType(firstFile.filename)
                } else {
                    mediaType = FileUtils.getMediaType(path)
                }
            }

            // The original URI is forwarded unchanged, so a playlist is handed to the player as a
            // whole, not as its first item.
            val playIntent = PlayerIntent.create(this, mediaType)
            playIntent.action = Intent.ACTION_VIEW
            playIntent.data = stream
            startActivity(playIntent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (checkPermissions()) {
            playStream()
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An interrupted permission request delivers empty result arrays; the activity then stays
        // open.
        if (grantResults.size == 0)
            return

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            playStream()
            finish()
        } else {
            // If the user refused to grant permission, we show an alert to inform him what will happen
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.dialog_ma_msg)
                    .setPositiveButton(R.string.ok) { _, _ -> finish() }
            val dialog = builder.create()
            ViewUtils.setDialogTransparent(dialog)
            // Dismissing the dialog any other way also closes the activity, so it never stays open
            // without the permission.
            dialog.setOnDismissListener { finish() }
            dialog.show()
        }
    }
}
