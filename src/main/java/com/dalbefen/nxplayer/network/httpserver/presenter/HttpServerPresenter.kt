/*
 * Routes HTTP file server requests to four providers: commands, playlists, resources and web
 * pages. Each provider is exposed as a sniff check plus a matching handle call. The command
 * provider's callback is bound to the playlist provider, so play commands can resolve playlists.
 * The web page provider is chosen from the sharing-extension feature lock at construction and
 * rebuilt when either related preference changes, which works only between start, which registers
 * the listener, and stop, which removes it.
 */
package com.dalbefen.nxplayer.network.httpserver.presenter

import android.content.Context
import android.content.SharedPreferences

import com.dalbefen.nxplayer.common.FeatureLock
import com.dalbefen.nxplayer.common.PreferencesHandler
import com.dalbefen.nxplayer.data.MediaRepository
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerContract

class HttpServerPresenter(private val mMediaRepository: MediaRepository, private val mView: HttpFileServerContract.View, private val mContext: Context) : HttpFileServerContract.Presenter, SharedPreferences.OnSharedPreferenceChangeListener {

    private val mPlaylistDataProvider: PlaylistDataProvider = PlaylistDataProvider(mMediaRepository, mContext)
    private val mCommandDataProvider: CommandDataProvider
    /**
     * This is a var because onSharedPreferenceChanged replaces it: WebPageDataProvider while the
     * feature is locked, WebPageDataProvider2 once it is unlocked.
     */
    private var mWebPageDataProvider: DataProvider
    private val mResourceProvider : ResourceProvider

    init {
        mWebPageDataProvider = if (FeatureLock.isLocked(mContext, "billing.castandsharingextension")) {
            WebPageDataProvider(mMediaRepository, mContext)
        } else {
            WebPageDataProvider2(mMediaRepository, mContext)
        }
        mCommandDataProvider = CommandDataProvider(mContext)
        mResourceProvider = ResourceProvider(mMediaRepository, mContext)

        mView.setPresenter(this)

        mCommandDataProvider.setCallBack(object : CommandDataProvider.Callback {
            override fun isRequestPlaylist(command: String): Boolean {
                return mPlaylistDataProvider.sniff(command)
            }

            override fun requestPlaylist(command: String): RequestPlaylistFileStatus {
                return mPlaylistDataProvider.requestForPlaylist(command)
            }
        })
    }

    override fun reload() {
    }

    override fun getListFilesPage(uri: String): String {
        // Page requests are not sniffed first; the !! expects a page for every URI, so a null
        // result throws here.
        return mWebPageDataProvider.handle(uri)!!
    }

    override fun getMainPage(): String {
        // "/" is the URI the page provider treats as the main page.
        return mWebPageDataProvider.handle("/")!!
    }

    override fun isRequestCommand(uri: String): Boolean {
        return mCommandDataProvider.sniff(uri)
    }

    override fun isRequestPlaylist(uri: String): Boolean {
        return mPlaylistDataProvider.sniff(uri)
    }

    override fun isRequestResource(uri: String): Boolean {
        return mResourceProvider.sniff(uri)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Either key rebuilds the provider from the current lock state; other keys are ignored.
        if ("billing.castandsharingextension" == key || "billing.castandsharingextension.fst" == key) {
            mWebPageDataProvider = if (FeatureLock.isLocked(mContext, "billing.castandsharingextension")) {
                WebPageDataProvider(mMediaRepository, mContext)
            } else {
                WebPageDataProvider2(mMediaRepository, mContext)
            }
        }
    }

    override fun requestCommand(uri: String): String? {
        return mCommandDataProvider.handle(uri)
    }

    override fun requestPlaylistFile(uri: String): String? {
        return mPlaylistDataProvider.handle(uri)
    }

    override fun requestResource(uri: String): String? {
        return mResourceProvider.handle(uri)
    }

    override fun start() {
        // Until this runs, preference changes go unseen and the page provider keeps the choice
        // made at construction.
        PreferencesHandler.registerListener(mContext, this)
    }

    override fun stop() {
        PreferencesHandler.unregisterListener(mContext, this)
    }
}
