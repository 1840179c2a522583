/*
 * Declares the presenter interface and the view interface for the HTTP file server: HttpFileServer
 * is the View and routes each request by calling the Presenter's is-checks, then its request and
 * page methods.
 */
package com.dalbefen.nxplayer.network.httpserver

import com.dalbefen.nxplayer.base.BasePresenter
import com.dalbefen.nxplayer.base.BaseView

class HttpFileServerContract {
    interface Presenter : BasePresenter {
        fun getListFilesPage(uri: String): String

        fun getMainPage(): String

        fun isRequestCommand(uri: String): Boolean

        fun isRequestPlaylist(uri: String): Boolean

        fun reload()

        fun requestCommand(uri: String): String?

        fun requestPlaylistFile(uri: String): String?

        fun isRequestResource(uri: String): Boolean

        /**
         * A null result makes HttpFileServer answer 403.
         */
        fun requestResource(uri: String): String?
    }

    interface View : BaseView<Presenter> {

    }
}
