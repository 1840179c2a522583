/*
 * Serves local media files, generated pages and resources over HTTP by extending NanoHTTPD and
 * acting as the view of a presenter that builds the pages and resolves request paths. serve
 * handles GET requests and appends the query string to the URI. If the URI is an existing media
 * file, serve streams it directly; otherwise handleUri routes it to a page, a command result or a
 * file. serveDownloadFile is the shared file path: it computes an ETag, honours one byte range,
 * and answers 200, 206, 304, 416 or 403. start and stop use mStarted so NanoHTTPD is started or
 * stopped only once, and they store the running state in a preference.
 */
package com.dalbefen.nxplayer.network.httpserver

import android.content.Context
import android.net.Uri

import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.FileUtils
import com.dalbefen.nxplayer.common.MediaType
import com.dalbefen.nxplayer.common.PreferencesHandler
import com.dalbefen.nxplayer.data.Injection
import com.dalbefen.nxplayer.data.MediaRepository
import com.dalbefen.nxplayer.network.httpserver.presenter.HttpServerPresenter

import fi.iki.elonen.NanoHTTPD

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class HttpFileServer(context: Context, port: Int) : NanoHTTPD(port), HttpFileServerContract.View {
    /**
     * Stays null until the presenter built in init calls setPresenter; while it is null, the
     * playlist, command and resource checks in handleUri throw a NullPointerException.
     */
    var mPresenter: HttpFileServerContract.Presenter? = null
    val mContext: Context = context
    /**
     * Records whether super.start ran, so repeated start or stop calls reach NanoHTTPD only once
     * per change of state.
     */
    var mStarted: Boolean = false
    /**
     * The MIME type used for every file body this class sends, whatever the file's real type.
     */
    private val MIMETYPE_FILE = "application/octet-stream"

    init {
        val repository: MediaRepository = Injection.provideMediaRepository(context.applicationContext)
        // The presenter registers itself through setPresenter
        HttpServerPresenter(repository, this, mContext)
        // Runs only if the presenter constructed above has already registered itself; otherwise
        // nothing is started.
        mPresenter?.start()
    }

    /**
     * Used for file bodies; the Accept-Ranges header tells clients they may send the range
     * requests that serveDownloadFile honours.
     */
    private fun createResponse(status: Response.Status, mimetype: String, message: InputStream, len: Long): Response {
        val r: Response = NanoHTTPD.newFixedLengthResponse(status, mimetype, message, len)
        r.addHeader("Accept-Ranges", "bytes")
        return r
    }

    private fun createResponse(status: Response.Status, mimetype: String, message: String?): Response {
        return NanoHTTPD.newFixedLengthResponse(status, mimetype, message)
    }

    /**
     * The order of checks matters: the exact "/" and "/favicon.ico" come first, then the
     * presenter's playlist, command and resource tests, so a URI that matches more than one test
     * takes the first match, and anything unmatched gets the list-files page.
     */
    private fun handleUri(uri: String?, header: Map<String, String>?) : Response {
        if (uri == "/") {
            return serveMainPage()
        }
        else if (uri == "/favicon.ico") {
            val faviconPath: String?
            if (mContext.getString(R.string.app_type) == "tvpro") {
                faviconPath = mPresenter?.requestResource("/resource/faviconpro.ico")
            } else {
                faviconPath = mPresenter?.requestResource("/resource/favicon.ico")
            }
            if (faviconPath != null) {
                return serveDownloadFile(faviconPath, header, MIMETYPE_FILE)
            }
            return createResponse(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.")
        }
        else if (mPresenter?.isRequestPlaylist(uri!!) ?: throw NullPointerException()) {
            val fileName = mPresenter?.requestPlaylistFile(uri!!)
            if (fileName != null) {
                return serveDownloadFile(fileName, header, MIMETYPE_FILE)
            }
            else {
                return createResponse(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.")
            }
        }
        else if (mPresenter?.isRequestCommand(uri!!) ?: throw NullPointerException()) {
            val strResp = mPresenter?.requestCommand(uri!!)
            // The one-argument NanoHTTPD helper sends the command result with status 200 as HTML.
            return newFixedLengthResponse(strResp)
        }
        else if (mPresenter?.isRequestResource(uri!!) ?: throw NullPointerException()) {
            val resourcePath = mPresenter?.requestResource(uri!!)
            if (resourcePath != null) {
                return serveDownloadFile(resourcePath, header, MIMETYPE_FILE)
            }
            else {
                return createResponse(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.")
            }
        }
        else {
            return serveListFilesPage(uri)
        }
    }

    /**
     * Returns the whole file, a single byte range, or a 304 when the client's ETag still matches;
     * a failure to open the file becomes a 403.
     */
    private fun serveDownloadFile(filePath: String?, header: Map<String, String>?, mime: String) : Response {
        val file = File(filePath)

        try {
            // The tag depends only on path, modification time and length, so a rewrite that keeps
            // both the time and the size returns the same tag.
            val etag = Integer
                .toHexString((file.absolutePath + file.lastModified() + file.length()).hashCode())

            // Parse a "bytes=start-end" range header; an unparsable end, or one past it, means "to the end of the file"
            var startFrom: Long = 0
            // -1 means no explicit end; it is replaced by the last byte index below.
            var endAt: Long = -1
            var range: String? = header?.get("range")
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length)
                    val minus = range.indexOf('-')
                    // A start number is required before the dash, so "bytes=-500" leaves startFrom
                    // 0 and endAt -1 and is served from the start of the file.
                    if (minus > 0) {
                        // For "bytes=100-" the start parses to 100 and the empty end fails to
                        // parse, so endAt stays -1.
                        try {
                            startFrom = range.substring(0, minus).toLong()
                            endAt = range.substring(minus + 1).toLong()
                        } catch (ignored: NumberFormatException) {
                        }
                    }
                }
            }

            val fileLen = file.length()
            // Any range header takes this branch, even one without the "bytes=" prefix, because
            // range stays non-null and startFrom stays 0.
            if (range != null && startFrom >= 0) {
                if (startFrom >= fileLen) {
                    val res = createResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "")
                    res.addHeader("Content-Range", "bytes 0-0/$fileLen")
                    res.addHeader("ETag", etag)
                    return res
                } else {
                    // Example: fileLen 1000 and "bytes=200-" give endAt 999 and newLen 800, sent
                    // as "bytes 200-999/1000".
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1
                    }
                    var newLen = endAt - startFrom + 1
                    // An end before the start, as in "bytes=500-100", would give a negative
                    // length, so it is clamped to 0.
                    if (newLen < 0) {
                        newLen = 0
                    }

                    val dataLen = newLen
                    // Reports only the length of the requested range as available
                    val fis = object : FileInputStream(file) {
                        @Throws(IOException::class)
                        override fun available(): Int {
                            return dataLen.toInt()
                        }
                    }
                    // Moves the stream to the first requested byte before NanoHTTPD starts
                    // reading.
                    fis.skip(startFrom)

                    val res = createResponse(Response.Status.PARTIAL_CONTENT, mime, fis, fileLen)
                    res.addHeader("Content-Length", "" + dataLen)
                    res.addHeader("Content-Range", "bytes $startFrom-$endAt/$fileLen")
                    res.addHeader("ETag", etag)
                    return res
                }
            } else {
                // NanoHTTPD stores header names in lower case, which is why the lookups use
                // "range" and "if-none-match".
                if (etag == header?.get("if-none-match")) {
                    return createResponse(Response.Status.NOT_MODIFIED, mime, null)
                } else {
                    val res = createResponse(Response.Status.OK, mime, FileInputStream(file), fileLen)
                    res.addHeader("Content-Length", "" + fileLen)
                    res.addHeader("ETag", etag)
                    return res
                }
            }
        } catch (ioe: IOException) {
            return createResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.")
        }
    }

    private fun serveListFilesPage(uri: String?): Response {
        // A null uri throws here; a null page from the presenter becomes a 403.
        val listFilesPage = mPresenter?.getListFilesPage(uri!!)
        if (listFilesPage == null) {
            return createResponse(
                Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.")
        }
        else {
            return newFixedLengthResponse(listFilesPage)
        }
    }

    private fun serveMainPage(): Response {
        val strMainPage = mPresenter?.getMainPage()
        return newFixedLengthResponse(strMainPage)
    }

    fun refresh() {
        // Asks the presenter to reload; the server itself keeps running.
        mPresenter?.reload()
    }

    override fun serve(session: NanoHTTPD.IHTTPSession?): NanoHTTPD.Response {
        var uri = session?.uri
        val queryString = session?.queryParameterString
        if (queryString != null && queryString.isNotEmpty() && session.parameters.isNotEmpty()) {  // a kept-alive session keeps the last query string
            // The query then reaches the presenter's tests, and File(uri) below also sees it, so a
            // URI with a query never matches a file on disk.
            uri += "?" + queryString
        }
        val method = session?.method
        val header = session?.headers

        // A null session throws here; methods other than GET go to NanoHTTPD's own serve.
        when (method!!) {
            NanoHTTPD.Method.GET -> {
                // The URI is treated as an absolute filesystem path.
                val file = File(uri)
                if (file.isFile && file.exists())
                {
                    // Files that FileUtils reports as MediaType.ANY are refused with a 403 even
                    // though they exist.
                    if (FileUtils.getMediaType(Uri.fromFile(file)) != MediaType.ANY) {
                        return serveDownloadFile(uri, header, MIMETYPE_FILE)
                    }
                    else {
                        return createResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.")
                    }
                }
                else
                {
                    return handleUri(uri, header)
                }
            }

            else -> return super.serve(session)
        }
    }

    override fun setPresenter(presenter: HttpFileServerContract.Presenter?) {
        // Called by the presenter constructed in init, so mPresenter is set before init continues.
        mPresenter = presenter
    }

    @Throws(IOException::class)
    override fun start() {
        if (!mStarted) {
            super.start()
            mStarted = true
        }
        // The preference is written as true on every call, even when the server was already
        // running.
        PreferencesHandler.putBoolean(mContext, mContext.getString(R.string.pref_key_networksharing_enableserver), true)
    }

    override fun stop() {
        if (mStarted) {
            super.stop()
            mStarted = false
        }
        // The presenter is stopped and the preference cleared on every call, whether or not the
        // server had started.
        mPresenter?.stop()
        PreferencesHandler.putBoolean(mContext, mContext.getString(R.string.pref_key_networksharing_enableserver), false)
    }
}
