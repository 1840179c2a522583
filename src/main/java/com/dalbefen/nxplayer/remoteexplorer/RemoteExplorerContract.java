/*
 * Groups the view and presenter interfaces for browsing a playlist. The presenter loads, plays and
 * downloads merged playlist items, and the view shows those items, playlist errors and download
 * progress.
 */
package com.dalbefen.nxplayer.remoteexplorer;

import com.dalbefen.nxplayer.base.BasePresenter;
import com.dalbefen.nxplayer.base.BaseView;
import com.dalbefen.nxplayer.m3u.M3uItemMerge;

import java.util.List;

public class RemoteExplorerContract {
    interface View extends BaseView<Presenter> {

        void showItems(List<M3uItemMerge> items);

        void reportOpenPlaylistError();

        /**
         * Both download callbacks default to doing nothing, so a view that never shows downloads
         * only has to implement showItems and reportOpenPlaylistError.
         */
        default void showDownloadProgress(int progress, int total) {}

        default void reportDownloadResult(boolean success, String title) {}
    }

    interface Presenter extends BasePresenter {

        void playItem(M3uItemMerge item);

        void playItems(List<M3uItemMerge> items, int startPos);

        void downloadItem(M3uItemMerge item);

        String getLocalPlaylistName();

        boolean isDownloadFileExistent(M3uItemMerge item);

        void loadPlaylist(String playlistUrl);
    }
}
