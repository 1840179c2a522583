/*
 * Asks a remote device to play a media URL served by this device's HTTP file server. start reads
 * the saved remote IP and asks the remote for its app identity. Only a reply containing "tv" leads
 * to startPlaying, which starts the local file service if it is not running and then sends the
 * play request. Failures end either in an alert offering to open the remote explorer or, when the
 * play request itself fails, in a toast. Each step after the first runs from a FileDownloadClient
 * callback rather than in one call chain.
 */
package com.dalbefen.nxplayer.common

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.widget.Toast
import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.mainui.OnLoadFragmentHandler
import com.dalbefen.nxplayer.network.FileDownloadClient
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils
import com.dalbefen.nxplayer.network.httpserver.HttpFileService
import com.dalbefen.nxplayer.network.httpserver.presenter.URLStatus
import com.dalbefen.nxplayer.network.httpserver.presenter.URLStatusParser

/**
 * url is appended to the local server's network path prefix; subType is sent with it inside the
 * URLStatus passed to the remote.
 */
class RemotePlaybackHelper
(val activity: Activity, val url: String, val subType: MediaType) {

    // An empty saved IP shows the connect error at once, formatted with an empty address.
    // Otherwise the remote's app-id URI is fetched. A failed download shows the connect error with
    // the IP, while non-empty data decides between playing and the type error. Empty data triggers
    // neither.
    private fun checkRemoteType() {
        val remoteIP = PreferencesHandler.getString(activity, "remote.ip", "")
        if (remoteIP == null || remoteIP.isEmpty()) {
            showAlert(R.string.remoteconnecterror, "")
            return
        }

        val appIdUri = HttpFileServerUtils.getAppIdUri(remoteIP)
        FileDownloadClient(appIdUri, null, object : FileDownloadClient.Callback {
            override fun onDownloadInProgress(currentLen: Int, fileLength: Int) {

            }

            override fun onDownloadCompleted(success: Boolean) {
                if (!success) {
                    showAlert(R.string.remoteconnecterror, remoteIP)
                }
            }

            override fun onDataRead(data: String, success: Boolean) {
                if (data.isNotEmpty()) {
                    // Playback is only sent to a remote that reports itself as a TV app
                    if (data.contains("tv")) {
                        startPlaying()
                    } else {
                        showAlert(R.string.remotetypeerror)
                    }
                }
            }
        }, true)
    }

    // Acts only when the network-sharing server preference is off, which is also its default.
    private fun prepareServer() {
        if (!PreferencesHandler.getBoolean(activity,
                        activity.getString(R.string.pref_key_networksharing_enableserver), false)) {
            HttpFileServerUtils.getPort()
        }
    }

    // Rereads the remote IP and returns silently if it is empty. The full server URL is wrapped
    // with subType in a URLStatus and encoded by URLStatusParser before being placed in the remote
    // play URI. The response body is ignored; only a failed request is reported, as a toast.
    private fun sendPlayCommand() {
        val remoteIP = PreferencesHandler.getString(activity, "remote.ip", "")
        if (remoteIP == null || remoteIP.isEmpty()) {
            return
        }

        val serverUrl = HttpFileServerUtils.getNetworkPathPrefix() + url
        val urlStatus = URLStatus(subType, serverUrl)
        val playUri = HttpFileServerUtils.getRemotePlayUri(remoteIP, URLStatusParser.getUrl(urlStatus))

        FileDownloadClient(playUri, null, object : FileDownloadClient.Callback {
            override fun onDownloadInProgress(currentLen: Int, fileLength: Int) {

            }

            override fun onDownloadCompleted(success: Boolean) {
                if (!success) {
                    Toast.makeText(activity, R.string.playbackerror,
                            Toast.LENGTH_LONG).show()
                }
            }

            override fun onDataRead(data: String, success: Boolean) {
            }
        })
    }

    // The positive button loads the remote explorer only when the activity implements
    // OnLoadFragmentHandler; otherwise it just closes the dialog, as Cancel does.
    private fun showAlert(msgId: Int) {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle(R.string.remoteplay).setMessage(msgId)
                .setPositiveButton(R.string.remoteexplorer,
                        DialogInterface.OnClickListener { _, _ ->
                            if (activity is OnLoadFragmentHandler) {
                                activity.onRequestLoadingRemoteExplorer()
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
        val alertDialog = alertDialogBuilder.create()
        ViewUtils.setDialogTransparent(alertDialog)
        alertDialog.show()
    }

    // Same dialog, but the message resource is formatted with ipAddr.
    private fun showAlert(msgId: Int, ipAddr: String) {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle(R.string.remoteplay).setMessage(
                String.format(activity.getString(msgId), ipAddr))
                .setPositiveButton(R.string.remoteexplorer,
                        DialogInterface.OnClickListener { _, _ ->
                            if (activity is OnLoadFragmentHandler) {
                                activity.onRequestLoadingRemoteExplorer()
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
        val alertDialog = alertDialogBuilder.create()
        ViewUtils.setDialogTransparent(alertDialog)
        alertDialog.show()
    }

    private fun startPlaying() {
        // sendPlayCommand runs right after startService returns, in the same call.
        if (!HttpFileServerUtils.isRunning(activity)) {
            prepareServer()
            startServer()
        }
        sendPlayCommand()
    }

    private fun startServer() {
        // A refused service start is swallowed, so sendPlayCommand still runs afterwards.
        try {
            val starter = Intent(activity, HttpFileService::class.java)
            starter.action = HttpFileService.ACTION_STARTSERVICE
            activity.startService(starter)
        } catch (ignored: Exception) {

        }
    }

    // Entry point; everything after the identity request happens in network callbacks.
    fun start() {
        checkRemoteType()
    }

}
