/*
 * Handles the broadcast from the foreground notification's stop button by stopping
 * HttpFileService, whose onDestroy then shuts the server down.
 */
package com.dalbefen.nxplayer.network.httpserver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.jvm.JvmField

class HttpFileServiceReceiver : BroadcastReceiver() {
    companion object Factory{
        @JvmField
        var ACTION_SHUTDOWNSERVICE = "com.dalbefen.nxplayer.httpservice.SHUTDOWN"
    }

    /**
     * stopService only uses the intent to identify the service, so the STOP action never reaches
     * onStartCommand. Cleanup happens in onDestroy. A null context stops nothing, and exceptions
     * are swallowed.
     */
    private fun stopServer(context: Context?){
        try {
            val intent = Intent(context, HttpFileService::class.java)
            intent.action = HttpFileService.ACTION_STOPSERVICE
            context?.stopService(intent)
        } catch (ignored: Exception){

        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if(intent?.action == ACTION_SHUTDOWNSERVICE){
            stopServer(context)
        }
    }

}
