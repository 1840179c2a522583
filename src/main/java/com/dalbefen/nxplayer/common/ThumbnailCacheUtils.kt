/*
 * Keeps thumbnails as JPEG files in a thumbnails folder under the external cache dir, each named
 * by the hashCode of the source file name. It also measures or empties that folder plus an older
 * thumbnails folder under FileUtils.getAppExternalFolder. Lookups and saves call
 * getThumbnailCacheFolder every time, so the folder and its .nomedia marker are created on first
 * use. Size and clear requests run on AsyncTasks: the work happens in doInBackground and the
 * Callback is invoked from onPostExecute on the main thread. Writes go through
 * saveThumbnailIfPossible, which refuses unless more than 100 MB is free.
 */
package com.dalbefen.nxplayer.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import java.io.File
import java.io.FileOutputStream

class ThumbnailCacheUtils {

    companion object Factory {

        /**
         * Receives the results of getCachedDataSize and clearCache, one call per request, on the
         * main thread.
         */
        interface Callback {
            fun onClearCacheCompleted(success: Boolean)

            fun onGetSizeReady(size: Long)
        }

        /**
         * Computes the combined size off the main thread; the Context must be passed to execute,
         * because params[0] is unwrapped with !!.
         */
        class taskGetCachedDataSizeTaskAsync (val mCallback: Callback) : AsyncTask<Context, Void, Long>() {
            override fun doInBackground(vararg params: Context?): Long {
                return Factory.getCachedDataSizeInternal(params[0]!!)
            }

            override fun onPostExecute(result: Long?) {
                // The !! holds because doInBackground always returns a non-null Long.
                mCallback.onGetSizeReady(result!!)
            }
        }

        class taskClearCache (val mCallback: Callback) : AsyncTask<Context, Void, Boolean>() {
            override fun doInBackground(vararg params: Context?): Boolean {
                return Factory.clearCacheInternal(params[0]!!)
            }

            override fun onPostExecute(result: Boolean) {
                mCallback.onClearCacheCompleted(result)
            }
        }

        /**
         * Deletes depth first, removing children before their folder because a non-empty directory
         * cannot be deleted. listFiles returns null for a plain file or a missing path, so only
         * the deleteCurrent step applies then, and the results of delete are not checked.
         */
        private fun deleteFileOrDir(filename: String, deleteCurrent: Boolean) {
            val fileToDelete: File = File(filename)
            val files: Array<File>? = fileToDelete.listFiles()
            if (files != null) {
                for (file in files) deleteFileOrDir(file.absolutePath, true)
            }
            if (deleteCurrent) fileToDelete.delete()
        }

        /**
         * Sums length() of the direct entries of one folder only and does not descend into nested
         * folders. A missing path or a non-folder yields 0, and an exception returns the partial
         * sum reached so far.
         */
        private fun getFolderSize(folderName: String): Long {
            var size: Long = 0

            val folder = File(folderName)
            try {
                if (folder.exists() && folder.isDirectory) {
                    val fileList = folder.listFiles()
                    if (fileList != null && fileList.isNotEmpty()) for (file in fileList) size += file.length()
                }
            } catch (e: Exception) { }

            return size
        }

        private fun getCachedDataSizeInternal(context: Context) : Long {
            // deprecated cache size + thumbnail cache size
            val deprecatedCacheFolder = File(FileUtils.getAppExternalFolder(), "thumbnails")
            // Adds the older folder under the app external folder, so the reported size covers
            // both places that clearCache empties.
            return getFolderSize(deprecatedCacheFolder.absolutePath) + getFolderSize(getThumbnailCacheFolder(context))
        }

        /**
         * Returns false only when an exception escapes; deletes that fail quietly leave ret true.
         * The older folder is removed entirely, while the current folder stays and only its
         * contents go.
         */
        private fun clearCacheInternal(context: Context) : Boolean {
            var ret: Boolean = true
            try {
                // delete deprecated cache folder (including itself)
                val deprecatedCacheFolder = File(FileUtils.getAppExternalFolder(), "thumbnails")
                deleteFileOrDir(deprecatedCacheFolder.absolutePath, true)
                // delete thumbnail cache folder (dont delete itself)
                deleteFileOrDir(getThumbnailCacheFolder(context),false)
            }
            catch (e: Exception) { ret = false }

            return ret
        }

        private fun saveThumbnail(context: Context, fileName: String, bitmap: Bitmap?) : Boolean {
            // Save to the cache folder: name is the hash value, content is the jpeg data
            if (bitmap != null) {
                try {
                    // The name is the decimal hashCode, which may start with a minus sign; source
                    // names with equal hashCode values map to the same file.
                    val cacheFile = File(getThumbnailCacheFolder(context), fileName.hashCode().toString())
                    // use closes the stream even if compress throws; quality 60 of 100 trades file
                    // size for detail.
                    FileOutputStream(cacheFile).use { outputStream ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream)
                    }
                    return true
                }
                catch (e: Exception) { }
            }
            return false
        }

        /**
         * Creates the folder and an empty .nomedia file only when the folder is missing. Errors
         * are swallowed and the path is returned whether or not creation worked.
         */
        fun getThumbnailCacheFolder(context: Context) : String {
            val thumbnailFolder = File(context.externalCacheDir, "thumbnails")
            if (!thumbnailFolder.exists()) {
                try {
                    thumbnailFolder.mkdirs()
                    // disable media scan for this folder
                    File(thumbnailFolder, ".nomedia").createNewFile()
                } catch (e: Exception) { }
            }
            return thumbnailFolder.absolutePath
        }

        /**
         * Builds the same hash-named File used by save and lookup, then passes it to
         * FileUtils.getFileName.
         */
        fun getThumbnailFileName(context: Context, fileName: String) : String {
            val cachedFile = File(getThumbnailCacheFolder(context), fileName.hashCode().toString())
            return FileUtils.getFileName(cachedFile)
        }

        fun getThumbnailFromCache(context: Context, fileName: String?): Bitmap? {
            if (fileName != null) {
                val cacheFile = File(getThumbnailCacheFolder(context), fileName.hashCode().toString())
                // A zero-length file counts as absent; decodeFile returns null if the bytes do not
                // decode.
                if (cacheFile.exists() && cacheFile.length() > 0) {
                    return BitmapFactory.decodeFile(cacheFile.absolutePath)
                }
            }
            return null
        }

        fun isThumbnailExistent(context: Context, fileName: String?) : Boolean {
            if (fileName != null) {
                val cacheFile = File(getThumbnailCacheFolder(context), fileName.hashCode().toString())
                // Unlike getThumbnailFromCache, no length check is made here, so an empty file
                // counts as present.
                return FileUtils.fileExists(cacheFile)
            }
            return false
        }

        fun hasEnoughSpace(context: Context) : Boolean {
            try {
                // freeSpace is measured on the volume holding the cache folder; an exception
                // counts as not enough space.
                val freeSpaceSize = File(getThumbnailCacheFolder(context)).freeSpace
                // require more than 100 MB of free space
                if (freeSpaceSize > 104857600L) return true
            }
            catch (e: Exception) { }

            return false
        }

        fun saveThumbnailIfPossible(context: Context, fileName: String?, bitmap: Bitmap?) : Boolean {
            // A null fileName or low space returns false without touching disk; a null bitmap
            // returns false inside saveThumbnail.
            if ((fileName != null) && this.hasEnoughSpace(context)) {
                return saveThumbnail(context, fileName, bitmap)
            }
            return false
        }

        fun getCachedDataSize(context: Context, callback: Callback) {
            // Returns at once; the size arrives later through callback.onGetSizeReady.
            taskGetCachedDataSizeTaskAsync(callback).execute(context)
        }

        fun clearCache(context: Context, callback: Callback) {
            // Returns at once; the outcome arrives later through callback.onClearCacheCompleted.
            taskClearCache(callback).execute(context)
        }
    }
}
