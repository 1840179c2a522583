/*
 * Manages the web server's cache folder under the app's external cache directory: it finds or
 * creates the folder, checks free space, measures the cached size and clears the contents. Size
 * and clear run in AsyncTasks, and each result is passed to a Callback from onPostExecute. Every
 * operation resolves the folder through getWebServerCacheFolder, which creates it on first use.
 */
package com.dalbefen.nxplayer.network.httpserver

import android.content.Context
import android.os.AsyncTask
import java.io.File

class WebServerCacheUtils {
    companion object Factory {
        fun clearCache(context: Context, callback: Callback) {
            taskClearCache(callback).execute(context)
        }

        fun getCachedDataSize(context: Context, callback: Callback) {
            taskGetCachedDataSizeTaskAsync(callback).execute(context)
        }

        /**
         * On first use this creates the folder and an empty .nomedia file so media scanners skip
         * it. Failures are ignored and the path is returned even if creation failed.
         */
        fun getWebServerCacheFolder(context: Context): String {
            var mCacheFolder = File(context.externalCacheDir, HttpFileServerUtils.FOLDERNAME_HTTPSERVER)
            if(!mCacheFolder.exists()){
                try {
                    mCacheFolder.mkdirs()
                    File(mCacheFolder, ".nomedia").createNewFile()
                } catch (ignored:Exception){
                }
            }
            return mCacheFolder.absolutePath
        }

        fun hasEnoughSpace(context: Context): Boolean{
            var result = false
            try {
                // The threshold is 100 * 1024 * 1024 = 104,857,600 bytes. Any exception leaves the
                // result as false, so the caller treats the space as insufficient.
                result = File(WebServerCacheUtils.getWebServerCacheFolder(context)).freeSpace > 100 * 1024 * 1024
            }catch (ignored: Exception){
            }
            return result
        }

        /**
         * Sums only the lengths of the folder's direct children, without going into
         * subdirectories. A missing, empty or unreadable folder gives 0.
         */
        private fun getFolderSize(folderName: String): Long {
            val mFolder = File(folderName)
            var result: Long = 0
            try {
                if (mFolder.exists() && mFolder.isDirectory) {
                    val mFiles = mFolder.listFiles()
                    if (mFiles != null && mFiles.isNotEmpty()) {
                        for (mFile in mFiles) {
                            result += mFile.length()
                        }
                    }
                }
            } catch (ignored: Exception) {

            }
            return result
        }

        private fun getCachedDataSizeInternal(context: Context): Long {
            return getFolderSize(WebServerCacheUtils.getWebServerCacheFolder(context))
        }

        private fun clearCacheInternal(context: Context): Boolean {
            try {
                deleteFileOrDir(WebServerCacheUtils.getWebServerCacheFolder(context), false)
            } catch (ignored: Exception) {
                return false
            }

            return true
        }

        /**
         * Children are deleted depth first, so each directory is already empty when its own delete
         * runs. The root call passes false, which keeps the cache folder itself. delete results
         * are not checked, so a clear can report success while files remain.
         */
        private fun deleteFileOrDir(filename: String, deleteCurrent: Boolean) {
            val file = File(filename)
            val files = file.listFiles()
            if (files != null) {
                for (mFile in files) {
                    deleteFileOrDir(mFile.absolutePath, true)
                }
            }
            if (deleteCurrent) {
                file.delete()
            }
        }

        class taskGetCachedDataSizeTaskAsync(val mCallback: Callback) : AsyncTask<Context, Void, Long>() {
            override fun onPostExecute(result: Long?) {
                // The result is never null here, because doInBackground always returns a Long.
                mCallback.onGetSizeReady(result!!)
            }

            override fun doInBackground(vararg params: Context?): Long {
                return getCachedDataSizeInternal(params[0]!!)
            }
        }

        class taskClearCache(val mCallback: Callback) : AsyncTask<Context, Void, Boolean>() {
            override fun onPostExecute(result: Boolean) {
                mCallback.onClearCacheCompleted(result)
            }

            override fun doInBackground(vararg params: Context?): Boolean {
                return clearCacheInternal(params[0]!!)
            }
        }

        /**
         * Both methods are called from onPostExecute, that is, on the main thread.
         */
        interface Callback {
            fun onClearCacheCompleted(success: Boolean)
            fun onGetSizeReady(size: Long)
        }
    }
}
