package com.dalbefen.nxplayer.playlistmanager;

import com.dalbefen.nxplayer.base.BasePresenter;
import com.dalbefen.nxplayer.base.BaseView;
import com.dalbefen.nxplayer.model.PlaylistItem;

import java.util.List;

/**
 * This is for managing local playlists(backed/generated).
 */
public class PlaylistManagerContract {
    interface Presenter extends BasePresenter {
        void deletePlaylist(String originName);
        void backupPlaylist(String originName, String targetName, String album);

        void loadPlaylists(boolean forceUpdate);
        void refresh();
        String getPlaylistNameForRemotePlay(PlaylistItem item);
    }

    interface View extends BaseView<Presenter> {
        /**
         * Prompt values for showBackupPlaylistProgressDialog. DIALOG_CREATE must come first: the
         * fragment builds its dialog only there, and UPDATE and DISMISS use that dialog.
         */
        int DIALOG_CREATE = 0;
        int DIALOG_UPDATE = 1;
        int DIALOG_DISMISS = 2;

        void showItems(List<PlaylistItem> lists);
        void showNoPlaylistsToast();
        /**
         * Code 0 means no error and shows nothing. The fragment maps codes 1 through 6 to
         * messages.
         */
        void reportExportPlaylistError(int errorCode);
        void showBackupPlaylistProgressDialog(int prompt, String playlistName);
    }
}
