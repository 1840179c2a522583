/*
 * Defines the view and presenter interfaces for searching files by path and media type, filtering
 * and sorting the results, deleting and playing them, and writing them to new or existing
 * playlists.
 */
package com.dalbefen.nxplayer.search;

import com.dalbefen.nxplayer.base.BasePresenter;
import com.dalbefen.nxplayer.base.BaseView;
import com.dalbefen.nxplayer.classification.FileInfoItem;
import com.dalbefen.nxplayer.common.MediaType;

import java.util.List;

public class SearchFilesContract {

    interface View extends BaseView<Presenter> {
        /**
         * The three dialog codes are distinct values, 0 to 2, for creating, updating and
         * dismissing a dialog.
         */
        int DIALOG_CREATE = 0;
        int DIALOG_UPDATE = 1;
        int DIALOG_DISMISS = 2;

        void refresh();

        void refreshFilelist();

        void showFiles(List<FileInfoItem> items, boolean filtered);

        void showWriteFilesToPlaylistProgressDialog(int progress, String playlistName);

        /**
         * The view receives the remaining items together with how many files were deleted and how
         * many deletions were requested, so the two counts can be compared.
         */
        void updateAfterDeleting(List<FileInfoItem> items, int deletedCount, int requestCount);

    }

    interface Presenter extends BasePresenter {

        void setFilter(List<String> filter);

        List<String> getFilter();

        void deleteFiles(List<FileInfoItem> files);

        void playItems(List<FileInfoItem> items, int startPos);

        void refresh(List<FileInfoItem> items);

        void refreshWithSorting(List<FileInfoItem> items);

        void searchFiles(String path, MediaType type);

        void addFilesToPlaylist(List<FileInfoItem> items, String playlistName);

        /**
         * A new playlist is created from a name, a media type and a flag that marks remote files.
         */
        void addNewPlaylist(String playlistName, MediaType type,
                            boolean isRemoteFile);
    }
}
