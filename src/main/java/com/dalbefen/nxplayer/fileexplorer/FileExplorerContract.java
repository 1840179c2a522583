/*
 * Pairs a folder-browsing view with its presenter: the presenter lists folders, tracks favourite
 * folders and playlists, and pushes results back through the view's show and refresh methods.
 */
package com.dalbefen.nxplayer.fileexplorer;

import com.dalbefen.nxplayer.base.BasePresenter;
import com.dalbefen.nxplayer.base.BaseView;
import com.dalbefen.nxplayer.common.MediaType;

import java.io.File;
import java.util.List;

public class FileExplorerContract {
    /**
     * Implemented by the screen; showCurrentFolder, showFavouriteState and showItems may be called
     * from the presenter's listing thread rather than the caller's thread.
     */
    interface View extends BaseView<Presenter> {
        void showCurrentFolder(String folderName);
        void showFavouriteState(boolean isFavourite);
        void showItems(List<FileInfoItem> itemList);
        void refreshFilelist();
    }

    interface Presenter extends BasePresenter{
        void addFileToPlaylist(File file, String playlistName);
        void addNewPlaylist(String name, MediaType mediaType, MediaType subType, boolean isFavourite);
        File getFavouriteFolder(int favouriteIndex);
        List<String> readFavouriteFolderList();
        void readFilesInFolder(File folder);
        void refresh(List<FileInfoItem> itemList);
        void refreshWithSorting(List<FileInfoItem> itemList);
        void setCurrentFolder(File folder);
        void updateFavoriteFolderList(File folder, boolean isFavorite);
    }
}
