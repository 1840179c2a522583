/*
 * Presents the data layer to the rest of the app as one process-wide object that forwards every
 * MediaDataSource call, with its arguments and callback unchanged, to the data source it was built
 * with. It adds no caching, threading or checks of its own, so results, callback timing and
 * registered listeners all belong to that underlying source. getInstance creates the instance
 * lazily and reuses it afterwards.
 */
package com.dalbefen.nxplayer.data;

import android.support.annotation.NonNull;

import com.dalbefen.nxplayer.common.HistoryItem;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.model.MediaFileItem;
import com.dalbefen.nxplayer.sort.CategoryType;

import java.util.List;

public class MediaRepository implements MediaDataSource {

    /**
     * Every method delegates to this source; it is set once in the constructor and never replaced.
     */
    private MediaDataSource mLocalDataSource;

    /**
     * Holds the single repository; once created, it stays set for the life of the process.
     */
    private static MediaRepository sInstance;

    private MediaRepository(@NonNull MediaDataSource mediaLocalDataSource) {
        this.mLocalDataSource = mediaLocalDataSource;
    }

    /**
     * Only the first call uses its argument: later calls return the existing instance and ignore
     * whatever source they pass, so a different source supplied afterwards has no effect.
     */
    public static MediaRepository getInstance(@NonNull MediaDataSource mediaLocalDataSource) {
        if (sInstance == null) {
            sInstance = new MediaRepository(mediaLocalDataSource);
        }
        return sInstance;
    }

    @Override
    public void readMediaFilesFromMediaStore(ScanMediaFilesCallback callback) {
        mLocalDataSource.readMediaFilesFromMediaStore(callback);
    }

    @Override
    public Boolean isScanning() {
        return mLocalDataSource.isScanning();
    }

    @Override
    public void scanMediaFiles(List<String> paths, MediaType mediaType, boolean deepScan, @NonNull ScanMediaFilesCallback callback) {
        mLocalDataSource.scanMediaFiles(paths, mediaType, deepScan, callback);
    }

    @Override
    public void fastScan(@NonNull ScanMediaFilesCallback callback) {
        mLocalDataSource.fastScan(callback);
    }

    @Override
    public void upgradeDataBase(UpgradeDatabaseCallback callback) {
        mLocalDataSource.upgradeDataBase(callback);
    }

    @Override
    public void readCategoriesByType(MediaType mediaType, CategoryType categoryType, @NonNull ReadMediaCallback callback) {
        mLocalDataSource.readCategoriesByType(mediaType, categoryType, callback);
    }

    @Override
    public void readFilesInCategory(MediaCategoryItem categoryItem, @NonNull ReadMediaCallback callback) {
        mLocalDataSource.readFilesInCategory(categoryItem, callback);
    }

    @Override
    public void searchMediaFilesInDB(String key, @NonNull ReadMediaCallback callback) {
        mLocalDataSource.searchMediaFilesInDB(key, callback);
    }

    @Override
    public void searchMediaFilesInDBByType(String name, MediaType mediaType, @NonNull ReadMediaCallback callback) {
        mLocalDataSource.searchMediaFilesInDBByType(name, mediaType, callback);
    }

    @Override
    public int removeMediaFilesInDB(String key) {
        return mLocalDataSource.removeMediaFilesInDB(key);
    }

    @Override
    public void readPlaylists(@NonNull ReadPlaylistsCallback callback) {
        mLocalDataSource.readPlaylists(callback);
    }

    @Override
    public void readPlaylist(String playlistName, boolean backuped, @NonNull ReadPlaylistCallback callback) {
        mLocalDataSource.readPlaylist(playlistName, backuped, callback);
    }

    @Override
    public void savePlaylist(String playlistName, boolean backuped, List<M3uItem> files) {
        mLocalDataSource.savePlaylist(playlistName, backuped, files);
    }

    @Override
    public void addFilesToPlaylist(List<MediaFileItem> files, String playlistName, @NonNull WritePlaylistCallback callback) {
        mLocalDataSource.addFilesToPlaylist(files, playlistName, callback);
    }

    @Override
    public void addStreamsToPlaylist(List<M3uItem> streams, String playlistName, @NonNull WritePlaylistCallback callback) {
        mLocalDataSource.addStreamsToPlaylist(streams, playlistName, callback);
    }

    @Override
    public void deletePlaylist(String playlistName) {
        mLocalDataSource.deletePlaylist(playlistName);
    }

    @Override
    public void addNewPlaylist(String playlistName, MediaType type, MediaType subtype, boolean backuped) {
        mLocalDataSource.addNewPlaylist(playlistName, type, subtype, backuped);
    }

    @Override
    public void backupPlaylist(String playlistName, String newname, String album, @NonNull BackupPlaylistCallback callback) {
        mLocalDataSource.backupPlaylist(playlistName, newname, album, callback);
    }

    @Override
    public HistoryItem readLastFromHistory(MediaType type) {
        return mLocalDataSource.readLastFromHistory(type);
    }

    @Override
    public void addToHistory(HistoryItem item) {
        mLocalDataSource.addToHistory(item);
    }

    @Override
    public List<HistoryItem> readHistory() {
        return mLocalDataSource.readHistory();
    }

    @Override
    public List<MediaCategoryItem> readFavoriteCategories(MediaType mediaType, CategoryType categoryType) {
        return mLocalDataSource.readFavoriteCategories(mediaType, categoryType);
    }

    @Override
    public void updateFavoriteCategories(MediaCategoryItem item) {
        mLocalDataSource.updateFavoriteCategories(item);
    }

    @Override
    public List<String> readFavoriteFolders(MediaType mediaType) {
        return mLocalDataSource.readFavoriteFolders(mediaType);
    }

    @Override
    public void updateFavoriteFolders(String absoluteName, MediaType mediaType, boolean isFavorite) {
        mLocalDataSource.updateFavoriteFolders(absoluteName, mediaType, isFavorite);
    }

    @Override
    public void registerCallback(Callback callback) {
        mLocalDataSource.registerCallback(callback);
    }

    @Override
    public void unregisterCallback(Callback callback) {
        mLocalDataSource.unregisterCallback(callback);
    }

}
