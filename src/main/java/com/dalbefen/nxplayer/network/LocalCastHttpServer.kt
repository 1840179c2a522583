/*
 * Runs a NanoHTTPD server that answers every request with the bytes of one local file, and sends a
 * 206 partial response when a Range header is present. The file and its MIME type come from
 * FileUtils and can be switched through setUri. serve reads them at each request, so a new Uri
 * applies from the next request on.
 */
package com.dalbefen.nxplayer.network

import android.net.Uri
import com.dalbefen.nxplayer.common.FileUtils
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream
import java.net.ServerSocket

/**
 * Serves the current local file to a Cast receiver, whatever path it asks for, with byte ranges
 * so the receiver can seek.
 */
class LocalCastHttpServer(port: Int, uri: Uri) : NanoHTTPD(port) {
    private var mFile = File(FileUtils.getFileName(uri))
    private var mMimeType = FileUtils.getMimeType(uri)

    companion object {
        /** A free port, taken once per process. */
        @JvmStatic
        val port: Int by lazy { ServerSocket(0).use { it.localPort } }
    }

    fun setUri(uri: Uri) {
        mFile = File(FileUtils.getFileName(uri))
        mMimeType = FileUtils.getMimeType(uri)
    }

    override fun start() {
        // start does nothing while the server is running, so callers may call it on each cast.
        if (!isAlive) super.start()
    }

    override fun serve(session: IHTTPSession): Response {
        // The file is read once into a local, so a setUri during this request does not switch
        // files partway.
        val file = mFile
        if (!file.canRead())
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        val length = file.length()
        val range = session.headers["range"]?.removePrefix("bytes=")?.split("-")
        // A suffix range "bytes=-500" on a 1000-byte file gives suffix 500, start 500 and end 999.
        val suffix = if (range?.getOrNull(0)?.isEmpty() == true) range?.getOrNull(1)?.toLongOrNull() else null
        val start = if (suffix != null) (length - suffix).coerceAtLeast(0L) else range?.getOrNull(0)?.toLongOrNull() ?: 0L
        // An open range "bytes=100-" gives start 100 and end length-1. A given end is capped at
        // length-1.
        val end = if (suffix != null) length - 1 else range?.getOrNull(1)?.toLongOrNull()?.coerceAtMost(length - 1) ?: (length - 1)
        val input = FileInputStream(file)
        input.skip(start)
        // Without a Range header the whole file goes out as 200 OK with its full length.
        val response = if (range == null) {
            newFixedLengthResponse(Response.Status.OK, mMimeType, input, length)
        } else {
            newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mMimeType, input, end - start + 1).apply {
                addHeader("Content-Range", "bytes $start-$end/$length")
            }
        }
        response.addHeader("Accept-Ranges", "bytes")
        return response
    }
}
