/*
 * Answers remote-control command strings on the serving side by calling the matching
 * RemotePlayerProxy method and returning a text reply.
 */
package com.dalbefen.nxplayer.player.remoteplayer

import android.content.Context

class RemotePlayerHandler(context: Context) {
    private val mContext: Context = context
    private val mProxy: RemotePlayerProxy = RemotePlayerProxy(context)

    /**
     * Action commands return "OK". Queries return a prefix such as "position:" followed by the
     * value, which RemotePlayerClient.handleResult strips by length. Anything unrecognised falls
     * through to the setposition check and then to "KO".
     */
    fun handleCommand(command: String): String {
        when (command) {
            "play" -> { mProxy.play(); return "OK" }
            "pause" -> { mProxy.pause(); return "OK" }
            "stop" -> { mProxy.stop(); return "OK" }
            "prev" -> { mProxy.prev(); return "OK" }
            "next" -> { mProxy.next(); return "OK" }
            "gettype" -> return "type:" + mProxy.getType().typeName()
            "gettitle" -> return "title:" + mProxy.getTitle()
            "getposition" -> return "position:" + mProxy.getPosition().toString()
            "getduration" -> return "duration:" + mProxy.getDuration().toString()
            "isplaying" -> return "isplaying:" + mProxy.isPlaying().toString()
            "getprevnext" -> return "prevnext:" + mProxy.getPrevNextEnabled().toString()
            "getstate" -> return "state:" + mProxy.getState().writeToString()
        }

        if (command.startsWith("setposition")) {
            // 12 is the length of "setposition/", matching RemotePlayerClient, so
            // "setposition/1500" seeks to 1500. A missing or non-numeric value replies KO.
            val pos = command.drop(12).toLongOrNull()
            if (pos != null) {
                mProxy.setPosition(pos)
                return "OK"
            }
        }

        return "KO"
    }

    /**
     * Passes release on to the proxy this handler created in its constructor.
     */
    fun release() {
        mProxy.release()
    }
}
