/*
 * Downloads a URL on an AsyncTask as soon as a FileDownloadClient is constructed. With a local
 * file name it streams the body into that file; without one it buffers the body into a String.
 * Byte counts go through publishProgress, which AsyncTask delivers to onProgressUpdate on the main
 * thread. onPostExecute then calls onDataRead, in memory mode only, followed by
 * onDownloadCompleted. cancel only sets a flag that the file-copy loop checks between chunks.
 */
package com.dalbefen.nxplayer.network

import android.os.AsyncTask
import com.dalbefen.nxplayer.common.FileUtils
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class FileDownloadClient (remoteurl: String, localfilename: String?, callback: Callback, timeoutShort: Boolean) {

    /**
     * Uses the long timeouts.
     */
    constructor(remoteurl: String, localfilename: String?, callback: Callback) : this(remoteurl, localfilename, callback, false)

    interface Callback {
        fun onDataRead(data: String, success: Boolean)

        fun onDownloadCompleted(success: Boolean)

        fun onDownloadInProgress(cur: Int, total: Int)
    }

    private class downloadFileTask (remoteurl: String, localfilename: String?, callback: Callback, val timeoutShort: Boolean)
        : AsyncTask<Void, Int, Boolean>() {
        val mRemoteUrl: String = remoteurl
        val mLocalFileName: String? = localfilename
        /**
         * Set from contentLength, which is -1 when the server sends no length; it is passed as the
         * total to every progress callback.
         */
        var mTotalLen: Int = 0
        var mData: String? = null
        val mCallback: Callback = callback
        /**
         * Set by cancel() and read by the background loop; only file mode checks it.
         */
        var cancelDownload: Boolean = false

        private fun downloadFiles() : Boolean {
            var completeResult: Boolean = true
            val bufLen: Int = 4096
            var input: DataInputStream? = null
            var output: FileOutputStream? = null
            try {
                // Only spaces are percent-encoded; other characters pass through unchanged.
                val remoteUrl = mRemoteUrl.replace(" ", "%20")
                val connection = URL(remoteUrl).openConnection()
                // Timeouts are in milliseconds: 3 s connect and 5 s read when short, otherwise 25
                // s and 30 s.
                if (timeoutShort) {
                    connection.connectTimeout = 3000
                    connection.readTimeout = 5000
                }
                else {
                    connection.connectTimeout = 25000
                    connection.readTimeout = 30000
                }

                input = DataInputStream(connection.getInputStream())
                val buffer = ByteArray(bufLen)
                var count = 0
                if ((mLocalFileName != null) && (mLocalFileName.isNotEmpty())) {
                    try {
                        // If opening fails, the early return still runs the finally block, so
                        // input is closed.
                        output = FileOutputStream(File(mLocalFileName))
                    }
                    catch (e: Exception) {
                        // the file can't be written, so the download fails
                        return false
                    }
                }
                mTotalLen = connection.contentLength

                if (output != null) {
                    var totalRead = 0
                    // Publishes the running total after each chunk, e.g. 4096, 8192 and so on;
                    // cancellation is checked only after a chunk has been written.
                    do {
                        count = input.read(buffer)
                        if (count > 0) {
                            output.write(buffer, 0, count)
                            totalRead += count
                            publishProgress(totalRead)
                        }
                    } while ((count > 0) && !cancelDownload)

                    if (cancelDownload) {
                        // delete failed temp file
                        FileUtils.deleteFileOrDir(mLocalFileName)
                        completeResult = false    // complete with false
                    }
                }
                else {
                    // try to read and return the data string
                    val dataOut = ByteArrayOutputStream()
                    var totalRead = 0
                    do {
                        count = input.read(buffer)
                        if (count > 0) {
                            dataOut.write(buffer, 0, count)
                            totalRead += count
                        }
                    } while (count > 0)
                    if (totalRead > 0) {
                        // Kotlin's String(ByteArray) decodes as UTF-8. Progress is published once,
                        // with the full byte count, and an empty body leaves mData null so
                        // onDataRead is skipped.
                        mData = String(dataOut.toByteArray())
                        publishProgress(totalRead)
                    }
                }//if (output != null)

                input.close()
                if (output != null) output.close()
            }
            catch (e: Exception) { completeResult = false }
            finally {
                try { input?.close() } catch (e: Exception) {}
                try { output?.close() } catch (e: Exception) {}
            }

            return completeResult
        }

        /**
         * Does not call AsyncTask.cancel, so the task finishes normally and onPostExecute reports
         * false for a cancelled file download.
         */
        fun cancel() {
            cancelDownload = true
        }

        override fun doInBackground(vararg p0: Void?): Boolean {
            return downloadFiles()
        }

        override fun onPostExecute(result: Boolean) {
            // onDataRead comes before onDownloadCompleted, and only for a non-empty body in memory
            // mode.
            if (mData != null) mCallback.onDataRead(mData!!, result)
            mCallback.onDownloadCompleted(result)
        }

        /**
         * Runs on the main thread before doInBackground, so any old file at the target path is
         * gone before writing starts.
         */
        override fun onPreExecute() {
            if ((mLocalFileName != null) && mLocalFileName.isNotEmpty()) {
                val fileToDownload = File(mLocalFileName)
                if (fileToDownload.exists()) fileToDownload.delete()
            }
        }

        override fun onProgressUpdate(vararg values: Int?) {
            if (values[0] != null) {
                mCallback.onDownloadInProgress(values[0]!!, mTotalLen)
            }
        }
    }

    private var mTask: downloadFileTask? = null
    private var mIsTimeoutShort: Boolean = false

    /**
     * The download starts here, so callbacks can arrive any time after construction; each instance
     * downloads once.
     */
    init {
        mIsTimeoutShort = timeoutShort
        mTask = downloadFileTask(remoteurl, localfilename, callback, mIsTimeoutShort)
        mTask?.execute()
    }

    fun cancel() {
        // Takes effect only while file mode is copying; in memory mode the body is still read to
        // the end.
        mTask?.cancel()
    }
}
