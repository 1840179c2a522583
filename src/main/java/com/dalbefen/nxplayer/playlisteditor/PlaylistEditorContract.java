/*
 * Pairs a playlist editor view with its presenter. The presenter loads, sorts, deletes, saves and
 * plays M3uItemMerge items, reports the playlist file name, item URIs and remote-play URLs, and
 * hands lists to the view through showItems. The view holds its presenter through BaseView.
 */
package com.dalbefen.nxplayer.playlisteditor;

import android.net.Uri;

import com.dalbefen.nxplayer.base.BasePresenter;
import com.dalbefen.nxplayer.base.BaseView;
import com.dalbefen.nxplayer.m3u.M3uItemMerge;
import com.dalbefen.nxplayer.model.PlaylistItem;

import java.util.List;

public class PlaylistEditorContract {

    interface View extends BaseView<Presenter> {
        void showItems(List<M3uItemMerge> items, boolean update);
    }

    interface Presenter extends BasePresenter {
        void loadPlaylist();
        void deleteFileInPlaylist(List<M3uItemMerge> items, int position);
        void refreshWithSorting(List<M3uItemMerge> items);
        void savePlaylist(List<M3uItemMerge> items);
        void setCurrentPlaylist(PlaylistItem currentPlaylist);
        String getPlaylistFilename();
        Uri getItemUriInPlaylist(String Name);
        void playItem(M3uItemMerge item);
        void playItems(List<M3uItemMerge> items, int startPosition);
        String getUrlForRemotePlay(M3uItemMerge item);
    }
}
