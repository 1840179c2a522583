/*
 * Declares every media operation the data layer offers, from scanning storage and reading
 * categories, files and searches to managing playlists, history and favorites, plus the callback
 * interfaces that deliver results and changes. Most reads answer through a callback, while history
 * and favorite reads and removeMediaFilesInDB return their result directly. Listeners added with
 * registerCallback hear about later changes to scan results, playlists, history and favorites
 * until they are removed with unregisterCallback.
 */
package com.dalbefen.nxplayer.data;

import android.support.annotation.NonNull;

import com.dalbefen.nxplayer.common.HistoryItem;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.model.MediaFileItem;
import com.dalbefen.nxplayer.model.PlaylistItem;
import com.dalbefen.nxplayer.sort.CategoryType;

import java.util.List;

public interface MediaDataSource {

    /**
     * All four scan events have empty default bodies, so a listener overrides only the stages it
     * cares about, such as just onScanningFinished.
     */
    interface ScanMediaFilesCallback {

        default void onScanningStart() {

        }

        default void onFilesFound(MediaType mediaType, int progress) {

        }

        default void onErrorReported(int errorCode) {

        }

        default void onScanningFinished() {

        }

    }

    interface ReadMediaCallback {

        /**
         * The list is untyped, so one callback type serves category reads, category file reads and
         * both searches; the receiver must know which element type its request yields.
         */
        void onMediaRead(List items);

    }

    /**
     * Unlike the scan callback, none of these methods has a default body, so every implementation
     * must handle start, progress and finish.
     */
    interface UpgradeDatabaseCallback {

        void onUpgradeStart();

        void onUpgradeProgress(int percent);

        void onUpgradeFinished();

    }

    interface ReadPlaylistsCallback {

        void onPlaylistsLoaded(List<PlaylistItem> playlists);

    }

    interface ReadPlaylistCallback {

        void onItemsRead(List<M3uItem> items);

    }

    interface WritePlaylistCallback {

        void onStateUpdated(int state, int size);

    }

    /**
     * Adds an error report to the state updates that a plain write callback receives.
     */
    interface BackupPlaylistCallback {

        void onStateUpdated(int state, int size);

        void onError(int error);

    }

    /**
     * Change notifications have empty defaults, so a registered listener overrides only the events
     * it reacts to.
     */
    interface Callback {

        default void onScanningResultChanged(boolean changed) {

        }

        default void onPlaylistChanged() {

        }

        default void onHistoryChanged() {

        }

        default void onFavoritesChanged(MediaCategoryItem mediaCategoryItem) {

        }

        default void onFolderFavoritesChanged(String folder, MediaType mediaType, boolean isFavorite) {

        }

    }

    void readMediaFilesFromMediaStore(ScanMediaFilesCallback callback);

    Boolean isScanning();

    void scanMediaFiles(List<String> paths, MediaType mediaType, boolean deepScan, @NonNull ScanMediaFilesCallback callback);

    void fastScan(@NonNull ScanMediaFilesCallback callback);

    void upgradeDataBase(UpgradeDatabaseCallback callback);

    void readCategoriesByType(MediaType mediaType, CategoryType categoryType, @NonNull ReadMediaCallback callback);

    void readFilesInCategory(MediaCategoryItem categoryItem, @NonNull ReadMediaCallback callback);

    void searchMediaFilesInDB(String key, @NonNull ReadMediaCallback callback);

    void searchMediaFilesInDBByType(String name, MediaType mediaType, @NonNull ReadMediaCallback callback);

    int removeMediaFilesInDB(String key);

    void readPlaylists(@NonNull ReadPlaylistsCallback callback);

    void readPlaylist(String playlistName, boolean backuped, @NonNull ReadPlaylistCallback callback);

    void savePlaylist(String playlistName, boolean backuped, List<M3uItem> files);

    void addFilesToPlaylist(List<MediaFileItem> files, String playlistName, @NonNull WritePlaylistCallback callback);

    void addStreamsToPlaylist(List<M3uItem> streams, String playlistName, @NonNull WritePlaylistCallback callback);

    void deletePlaylist(String playlistName);

    void addNewPlaylist(String playlistName, MediaType type, MediaType subtype, boolean backuped);

    void backupPlaylist(String playlistName, String newname, String album, @NonNull BackupPlaylistCallback callback);

    HistoryItem readLastFromHistory(MediaType type);

    void addToHistory(HistoryItem item);

    List<HistoryItem> readHistory();

    List<MediaCategoryItem> readFavoriteCategories(MediaType mediaType, CategoryType categoryType);

    void updateFavoriteCategories(MediaCategoryItem item);

    List<String> readFavoriteFolders(MediaType mediaType);

    void updateFavoriteFolders(String absoluteName, MediaType mediaType, boolean isFavorite);

    void registerCallback(Callback callback);

    void unregisterCallback(Callback callback);

}
