/*
 * Defines the two sides of the playlist importer screen. The view shows entries, a progress
 * dialog, the result of adding items and errors when a playlist fails to open. The presenter loads
 * playlists, filters them by playlist and by group, creates playlists, adds items to them,
 * refreshes tags and starts playback.
 */
package com.dalbefen.nxplayer.playlistimporter;

import com.dalbefen.nxplayer.base.BasePresenter;
import com.dalbefen.nxplayer.base.BaseView;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.m3u.M3uItemMerge;

import java.util.List;

public class PlaylistImporterContract {
    public interface View extends BaseView<Presenter> {
        /**
         * DIALOG_SHOW and DIALOG_DISMISS are the values passed as the action to
         * showProgressDialog.
         */
        int DIALOG_SHOW = 0;
        int DIALOG_DISMISS = 1;
        void showProgressDialog(int action, String message);
        void showItems(List<M3uItemMerge> items);
        void showAddItemsResult(int errorCode);
        void reportOpenPlaylistError(String playlistName);
        void updateTags();
    }

    public interface Presenter extends BasePresenter {
        void loadPlaylist(String playlistName);
        void refreshAll();
        void addNewPlaylist(String newPlaylistName, MediaType playlistType, MediaType audioOrientation, boolean backuped);
        void addItemsToPlaylist(List<M3uItem> items, String playlistName, boolean backuped);
        void setPlaylistFilter(List<String> filter);
        List<String> getPlaylistFilter();
        List<String> getAllGroupNames();
        String getGroupFilter();
        void setGroupFilter(String filter);
        void refreshGroup();
        void playItem(M3uItemMerge item);
        /**
         * startPosition is the index in items where playback starts.
         */
        void playItems(List<M3uItemMerge> items, int startPosition);
        void refreshTags(List<M3uItemMerge> items);
        List<String> findPlaylistInRoot();
        void setPlaylistFileName(String playlistFileName);
    }
}
