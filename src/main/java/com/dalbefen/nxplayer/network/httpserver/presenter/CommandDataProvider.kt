/*
 * Answers command requests sent to the embedded HTTP file server. sniff recognizes the command
 * prefix, and handle strips it and dispatches on the rest: stop sharing, forward a playback
 * control, start playback, or report the app type or version name. Play requests are first offered
 * to the optional Callback as playlists, then treated as a "?url=" stream or a local file, and end
 * by launching a player activity. The remote-player handler exists only in builds whose app_type
 * starts with "tv".
 */
package com.dalbefen.nxplayer.network.httpserver.presenter

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.FileUtils
import com.dalbefen.nxplayer.common.MediaType
import com.dalbefen.nxplayer.network.FileDownloadClient
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils
import com.dalbefen.nxplayer.network.httpserver.HttpFileService
import com.dalbefen.nxplayer.player.PlayerIntent
import com.dalbefen.nxplayer.player.remoteplayer.RemotePlayerHandler

import java.io.File
import java.util.Timer
import java.util.TimerTask

class CommandDataProvider(val mContext: Context) : DataProvider {

    /**
     * The owner supplies this so a play request that names a playlist becomes a playable file
     * before any other reading; HttpServerPresenter binds it to a PlaylistDataProvider.
     */
    interface Callback {
        fun isRequestPlaylist(command: String): Boolean
        fun requestPlaylist(command: String): RequestPlaylistFileStatus
    }

    /**
     * Stays null outside "tv" builds, so every play-control request then answers "KO".
     */
    private var mRemotePlayerHandler: RemotePlayerHandler? = null
    /**
     * While this is null, handlePlay never checks for playlists and treats each name as a URL or a
     * file.
     */
    var mCallback: Callback? = null

    init {
        if (mContext.getString(R.string.app_type).startsWith("tv")) {
            mRemotePlayerHandler = RemotePlayerHandler(mContext)
        }
    }

    override fun sniff(command: String): Boolean {
        return command.startsWith(HttpFileServerUtils.PREFIX_COMMAND)
    }

    override fun handle(command: String): String? {
        return requestCommand(command)
    }

    fun setCallBack(callback: Callback) {
        mCallback = callback
    }

    /**
     * Returns "OK" or "KO". A playlist match from the callback wins. Otherwise a name starting
     * with "?url=" goes to playStreamWithExtension and answers "OK" without waiting on the
     * outcome, and any other name takes its media type from the file name. "KO" comes only from a
     * failed playlist request.
     */
    private fun handlePlay(fileName: String): String {
        var result = "OK"
        var fullFileName: String? = fileName
        var subType: MediaType = MediaType.ANY
        if (mCallback != null && mCallback!!.isRequestPlaylist(fileName)) {
            val status = mCallback!!.requestPlaylist(fileName)
            if (status.mSuccess) {
                fullFileName = status.mFileName
                subType = status.mSubType
            } else {
                fullFileName = null
            }
        } else {
            if (fileName.startsWith("?url=")) {
                playStreamWithExtension(fileName)
                return result
            } else {
                subType = FileUtils.getSubType(fileName)
            }
        }
        if (fullFileName != null) {
            playFile(fullFileName, subType)
        } else {
            result = "KO"
        }
        return result
    }

    private fun handlePlayControl(cmdContent: String): String {
        return if (mRemotePlayerHandler != null) mRemotePlayerHandler!!.handleCommand(cmdContent) else "KO"
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because this Context is not necessarily an Activity; the
     * player receives the path with isRemote set to true.
     */
    private fun playFile(fullFileName: String, subType: MediaType) {
        val intent = PlayerIntent.create(mContext, subType)
        val bundle = Bundle()
        try {
            bundle.putString("fileName", fullFileName)
            bundle.putBoolean("isRemote", true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        intent.putExtras(bundle)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mContext.startActivity(intent)
    }

    /**
     * Non-playlist URLs go straight to the player. Playlist URLs are saved under externalCacheDir,
     * named after their title, and played from there.
     */
    private fun playStreamWithExtension(request: String) {
        val urlStatus = URLStatusParser.Factory.parseUrl(request)

        // Playlists are first downloaded into the cache and then played from there
        if (FileUtils.isPlaylist(urlStatus.mURL)) {
            val title = FileUtils.getTitle(urlStatus.mURL)

            val cacheDir = mContext.externalCacheDir
            val target = File(cacheDir, title)
            // Refuses a title whose resolved path falls outside the cache directory, for example
            // one containing "../"; nothing is played then.
            if (cacheDir != null && !target.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                return
            }

            val filename = FileUtils.getFileName(target)

            // Spaces are encoded as %20. Playback starts only from onDownloadCompleted with
            // success true, so a failed download plays nothing and reports nothing back.
            FileDownloadClient(urlStatus.mURL.replace(" ", "%20"), filename,
                    object : FileDownloadClient.Callback {
                        override fun onDataRead(data: String, success: Boolean) {}

                        override fun onDownloadCompleted(success: Boolean) {
                            if (success) playFile(filename, urlStatus.mSubtype)
                        }

                        override fun onDownloadInProgress(current: Int, total: Int) {}
                    })
        } else {
            playFile(urlStatus.mURL, urlStatus.mSubtype)
        }
    }

    /**
     * Example: the command prefix, then the play prefix, then "song.mp3" makes handlePlay receive
     * "song.mp3". Branches are tried in order and the first match wins, so reordering branches
     * with overlapping prefixes changes the routing.
     */
    private fun requestCommand(uri: String): String {
        if (sniff(uri)) {
            val cmdContent = uri.substring(HttpFileServerUtils.PREFIX_COMMAND.length)
            return when {
                HttpFileServerUtils.PREFIX_COMMAND_STOPSHARING == cmdContent -> {
                    stopServer()
                    // This returns the success text before the delayed stop runs.
                    return mContext.getString(R.string.stopsharing_success)
                }
                cmdContent.startsWith(HttpFileServerUtils.PREFIX_COMMAND_PLAYCONTROL) -> {
                    val subString = cmdContent.substring(HttpFileServerUtils.PREFIX_COMMAND_PLAYCONTROL.length)
                    handlePlayControl(subString)
                }
                cmdContent.startsWith(HttpFileServerUtils.PREFIX_COMMAND_PLAY) -> {
                    // Play requests are honored only in "tv" builds; other builds get the failure
                    // text.
                    if (mContext.getString(R.string.app_type).startsWith("tv")) {
                        val subString = cmdContent.substring(HttpFileServerUtils.PREFIX_COMMAND_PLAY.length)
                        handlePlay(subString)
                    } else {
                        "Failed to respond this cmdContent."
                    }
                }
                cmdContent.startsWith(HttpFileServerUtils.PREFIX_COMMAND_APPID) -> mContext.getString(R.string.app_type)
                cmdContent.startsWith(HttpFileServerUtils.PREFIX_COMMAND_VERSION) -> mContext.getString(R.string.versionName)
                else -> "Failed to respond this cmdContent."
            }
        }
        return "Failed to respond this cmdContent."
    }

    /**
     * Stops HttpFileService one second later on a Timer thread. The task cancels its own timer, so
     * the thread ends after this one run, and any exception from stopService is ignored.
     */
    private fun stopServer() {
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                try {
                    val intent = Intent(mContext, HttpFileService::class.java)
                    intent.action = HttpFileService.ACTION_STOPSERVICE
                    mContext.stopService(intent)
                } catch (e: Exception) {
                }
            }
        }, 1000)
    }
}
