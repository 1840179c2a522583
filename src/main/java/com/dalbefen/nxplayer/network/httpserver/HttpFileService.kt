/*
 * Runs the HTTP file server as a foreground service that is controlled by start intents. onCreate
 * builds the server on the port from HttpFileServerUtils. onStartCommand then handles three
 * actions: START starts the server and posts the notification, STOP stops the server, removes the
 * notification and ends the service, and REFRESH forwards to the server's refresh. The
 * notification's stop button sends a broadcast to HttpFileServiceReceiver, which stops this
 * service. onDestroy then stops the server and drops the reference.
 */
package com.dalbefen.nxplayer.network.httpserver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.support.v4.app.NotificationCompat
import android.support.v4.media.app.NotificationCompat.MediaStyle
import com.dalbefen.nxplayer.R
import kotlin.jvm.JvmField

class HttpFileService : Service() {
    companion object Factory {
        @JvmField
        var ACTION_STARTSERVICE = "com.dalbefen.nxplayer.httpservice.START"
        @JvmField
        var ACTION_STOPSERVICE = "com.dalbefen.nxplayer.httpservice.STOP"
        @JvmField
        var ACTION_REFRESHDATA = "com.dalbefen.nxplayer.httpservice.REFRESH"
    }

    /**
     * Set in onCreate and cleared in onDestroy, so it is null outside the service's lifetime;
     * every use goes through a safe call.
     */
    var mHttpFileServer: HttpFileServer? = null

    /**
     * On API 26 and above the channel must be registered before the builder can post to its id.
     * Registering an existing channel id again does not create a duplicate.
     */
    private fun setUpAsForeground() {

        var notificationBuilder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel("cid_httpserver_01",
                    this.getString(R.string.networksharing), NotificationManager.IMPORTANCE_DEFAULT)
            val notificationManager = this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
            notificationBuilder = NotificationCompat.Builder(this.applicationContext, mChannel.id)
        } else {
            notificationBuilder = NotificationCompat.Builder(this.applicationContext)
        }

        // The stop button sends a broadcast to HttpFileServiceReceiver instead of an intent to
        // this service, and the receiver stops the service.
        val intentAction = Intent(this, HttpFileServiceReceiver::class.java)
        intentAction.action = HttpFileServiceReceiver.ACTION_SHUTDOWNSERVICE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intentAction.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        }
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intentAction, 0)

        // Foreground id 1 keeps the service in the foreground; the content text shows the network
        // path prefix for clients to open.
        startForeground(
                1,
                notificationBuilder
                        .setSmallIcon(R.mipmap.launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.launcher))
                        .setContentTitle(this.getString(R.string.networksharing))
                        .setContentText(HttpFileServerUtils.getNetworkPathPrefix())
                        .addAction(R.drawable.ic_stop, getString(R.string.stopsharing), pendingIntent)
                        .setStyle(
                                MediaStyle()
                                        .setShowActionsInCompactView(0)
                        )
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .build())
    }

    private fun stopForeground() {
        stopForeground(true)

    }

    /**
     * Binding is not supported, so the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        mHttpFileServer = HttpFileServer(this.applicationContext, HttpFileServerUtils.getMPort())
    }

    override fun onDestroy() {
        super.onDestroy()
        mHttpFileServer?.stop()
        mHttpFileServer = null
    }

    /**
     * After a START_STICKY restart the system may deliver a null intent; in that case no action
     * runs and the service stays sticky.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (intent != null) {
            val action = intent.action
            if (ACTION_STARTSERVICE == action) {
                // A failed start is logged and the service stops without showing the notification.
                try {
                    mHttpFileServer?.start()
                } catch (e: Exception) {
                    Log.e("HttpFileService", "HTTP server start failed", e)
                    stopSelf()
                    return Service.START_NOT_STICKY
                }
                // The notification is posted only after the server has started, so a failed start
                // never shows it.
                setUpAsForeground()
            } else if (ACTION_STOPSERVICE == action) {
                mHttpFileServer?.stop()
                stopForeground()
                stopSelf()
            } else if (ACTION_REFRESHDATA == action) {
                mHttpFileServer?.refresh()
            }
        }
        // Every path except a failed start asks the system to restart the service if it is killed.
        return Service.START_STICKY
    }

}
