/*
 * Downloads the file behind an M3U entry into the public Downloads folder and guards free space at
 * two points. The constructor checks free space first. If there is too little, it reports failure
 * through the callback at once and creates no client. Otherwise it builds a FileDownloadClient and
 * relays its progress and completion to the caller's Callback. On the first progress report with a
 * known total, it also checks once whether the announced size fits.
 */
package com.dalbefen.nxplayer.remoteexplorer

import android.os.Environment
import com.dalbefen.nxplayer.common.FileUtils
import com.dalbefen.nxplayer.m3u.M3uItemMerge
import com.dalbefen.nxplayer.network.FileDownloadClient
import java.io.File

class DownloadHelper(item: M3uItemMerge, callback: Callback) {

    interface Callback {
        fun onDownloadInProgress(cur: Int, total: Int)
        fun onDownloadCompleted(success: Boolean)
    }

    /**
     * Assigned only when the first space check passes, so reading it after the failure branch
     * throws UninitializedPropertyAccessException.
     */
    lateinit var mClient: FileDownloadClient

    init {
        if (hasEnoughSpace()) {
            val filename =
                getDownloadFileName(item.filename)
            // Captured by the callback so the size check runs only on the first report with total
            // > 0, and later reports skip the disk query.
            var checkSpace = true

            mClient = FileDownloadClient(item.filename, filename,
                object : FileDownloadClient.Callback {
                override fun onDataRead(data: String, success: Boolean) {}
                override fun onDownloadInProgress(cur: Int, total: Int) {
                    if (checkSpace && total > 0) {
                        val space = getSpace()
                        // Cancel if the download would leave less than 50 MB free
                        if (total > (space - 52428800)) {
                            mClient.cancel()
                        }
                        // Cleared even after cancel(), so the check never repeats for this
                        // download.
                        checkSpace = false
                    }
                    callback.onDownloadInProgress(cur, total)
                }

                override fun onDownloadCompleted(success: Boolean) {
                    callback.onDownloadCompleted(success)
                }
            })
        } else {
            callback.onDownloadCompleted(false)
        }
    }

    private fun getSpace(): Long {
        return try {
            File (getDownloadFolder()).freeSpace
        } catch (ex: Exception) {
            0
        }
    }

    fun hasEnoughSpace(): Boolean {
        val space = getSpace()
        // Require more than 100 MB free
        return space > 104857600
    }

    companion object {
        fun getDownloadFolder(): String {
            return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            ).absolutePath
        }

        fun getDownloadFileName(url: String): String {
            val folder = getDownloadFolder()
            val pos = url.lastIndexOf("/")
            val name = url.substring(pos+1)
            val file = File(folder, name)
            return FileUtils.getFileName(file)
        }
    }
}
