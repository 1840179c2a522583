/*
 * Drives the playlist editor screen. It reads the current playlist through the repository on a
 * worker thread, rewrites paths in backed-up playlists to file names, sorts the merged entries by
 * the stored sorting type and order, and hands them to the view. Deletes and saves are written
 * back through the repository and then shown again. Playback starts the player with a fileName
 * extra that points to the saved playlist, a single track or a temporary M3U file in the external
 * cache directory. setCurrentPlaylist must be called before start, loading, deleting, saving or a
 * file-name lookup, because these read the current playlist.
 */
package com.dalbefen.nxplayer.playlisteditor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.URLParser;
import com.dalbefen.nxplayer.data.MediaDataSource;
import com.dalbefen.nxplayer.data.MediaRepository;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.m3u.M3uItemMerge;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;
import com.dalbefen.nxplayer.model.PlaylistItem;
import com.dalbefen.nxplayer.player.PlayerIntent;
import com.dalbefen.nxplayer.sort.PlaylistSortingType;
import com.dalbefen.nxplayer.sort.SortingOrder;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaylistEditorPresenter implements PlaylistEditorContract.Presenter {
    private MediaRepository mRepository;
    private Context mContext;
    private PlaylistEditorContract.View mView;
    /**
     * Playlist being edited; it is null until setCurrentPlaylist is called.
     */
    private PlaylistItem mCurrentPlaylist;

    public PlaylistEditorPresenter(@NonNull MediaRepository repository, @NonNull PlaylistEditorContract.View view
            , @NonNull Context context) {
        mRepository = repository;
        mContext = context;
        mView = view;
        // Registers this presenter with the view so the view can call back into it.
        mView.setPresenter(this);
    }

    /**
     * Flattens the entries with exportList, writes them to a fixed-name file in the external cache
     * directory and returns its absolute path. getUrlForRemotePlay and playItem write the same
     * file, so each write replaces the last one.
     */
    private String createCachedPlaylist(List<M3uItemMerge> items) {
        File cacheDir = mContext.getExternalCacheDir();
        File cacheFile = new File(cacheDir, "_tempplaylist.m3u");
        M3uPlaylistParser.writePlaylist(cacheFile, M3uItemMerge.exportList(items));
        return cacheFile.getAbsolutePath();
    }

    /**
     * Streams pass through unchanged. For a backed-up playlist a relative path is resolved against
     * the playlist's folder. The result is FileUtils.getFileName of the resulting file.
     */
    private String getItemFilenameInPlaylist(String originalPath) {
        if (FileUtils.isStream(originalPath))
            return originalPath;
        else {
            File itemFile;
            // A path with a leading slash is treated as absolute and used as is, even in a
            // backed-up playlist.
            if (mCurrentPlaylist.isBackuped() && !originalPath.startsWith("/")) {
                String playlistDirName = M3uPlaylistParser.getPlaylistFolderName(mCurrentPlaylist.getName(), true);
                itemFile = new File(playlistDirName, originalPath);
            } else
                itemFile = new File(originalPath);
            return FileUtils.getFileName(itemFile);
        }
    }

    /**
     * Runs on the thread that loadPlaylist starts. The callback converts the entries, sorts them
     * and shows them.
     */
    private void loadPlaylistInternal() {
        mRepository.readPlaylist(mCurrentPlaylist.getName(), mCurrentPlaylist.isBackuped(),
                new MediaDataSource.ReadPlaylistCallback() {
                    @Override
                    public void onItemsRead(List<M3uItem> items) {
                        // A null list skips renaming and goes to importList as is. In a playlist
                        // that is not backed up, the loop leaves every name unchanged.
                        if (items != null)
                            for (M3uItem item: items)
                                if (mCurrentPlaylist.isBackuped())
                                    item.mFileName = getItemFilenameInPlaylist(item.mFileName);
                        List<M3uItemMerge> sortedItems = M3uItemMerge.importList(items);
                        sortPlaylist(sortedItems);
                        mView.showItems(sortedItems, true);
                    }
                });
    }

    /**
     * The start position is folded into the playlist path string by URLParser. Stream playback
     * also gets the isIPTV flag.
     */
    private void playPlaylist(String playlistFileName, MediaType mediaType, int startPosition) {
        Intent intent = PlayerIntent.create(mContext, mediaType);
        String playlistFile = URLParser.getFileNameWithExtensionPosition(playlistFileName, startPosition, 0, null);
        Bundle extras = new Bundle();
        try {
            extras.putString("fileName", playlistFile);
            if (mediaType == MediaType.STREAM)
                extras.putBoolean("isIPTV", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtras(extras);
        mContext.startActivity(intent);
    }

    /**
     * Sorts the list in place. ORIGINAL always sorts ascending by original order. Every other type
     * uses the stored order for the "playlist" key.
     */
    private void sortPlaylist(List<M3uItemMerge> items) {
        final PlaylistSortingType sortingType = PlaylistSortingType.Companion.getDefaultType(mContext);
        Collections.sort(items, new Comparator<M3uItemMerge>() {
            // The order is read once, when the comparator is built, so it stays the same for the
            // whole sort.
            SortingOrder order = sortingType == PlaylistSortingType.ORIGINAL ? SortingOrder.INCREASE
                    : SortingOrder.Companion.getDefaultType(mContext,
                    "playlist");

            // Gives the ascending comparison for the chosen type; any other type gives -1. For
            // MODIFIED, a newer first file gives 1 and an older one keeps -1. For example, times
            // of 2000 and 1000 ms give 1, and swapping them gives -1. Equal times, or a missing
            // file, fall back to a case-insensitive title comparison.
            private int getFileDiff(M3uItemMerge o1, M3uItemMerge o2) {
                int diff = -1;
                switch (sortingType) {
                    case ORIGINAL:
                        diff = o1.mOriginalOrder - o2.mOriginalOrder;
                        break;
                    case NAME:
                        diff = o1.getTitle().toLowerCase().compareTo(o2.getTitle().toLowerCase());
                        break;
                    case MODIFIED:
                        File f1 = new File(o1.getFilename());
                        File f2 = new File(o2.getFilename());
                        if (FileUtils.fileExists(f1) && FileUtils.fileExists(f2)) {
                            long diffModifiedTime = (f1.lastModified() - f2.lastModified());
                            if (diffModifiedTime > 0)
                                diff = 1;
                            else if (diffModifiedTime == 0)
                                diff = o1.getTitle().toLowerCase().compareTo(o2.getTitle().toLowerCase());
                        } else
                            diff = o1.getTitle().toLowerCase().compareTo(o2.getTitle().toLowerCase());
                        break;
                    default:
                        break;
                }
                return diff;
            }

            @Override
            public int compare(M3uItemMerge o1, M3uItemMerge o2) {
                // INCREASE keeps the ascending result and DECREASE negates it. Any other order
                // gives -1.
                int diff = -1;
                switch (order) {
                    case INCREASE:
                        diff = getFileDiff(o1, o2);
                        break;
                    case DECREASE:
                        diff = -getFileDiff(o1, o2);
                        break;
                    default:
                        break;
                }
                return diff;
            }
        });
    }

    @Override
    public void deleteFileInPlaylist(List<M3uItemMerge> items, int position) {
        if (position < 0 || position >= items.size())
            return;
        M3uItemMerge selectedItem = items.get(position);
        if (mCurrentPlaylist.isBackuped())
            for (M3uItem track : selectedItem.mTracks) {
                String filePath = getItemFilenameInPlaylist(track.mFileName);
                FileUtils.deleteFileOrDir(filePath);
            }
        items.remove(position);
        mRepository.savePlaylist(mCurrentPlaylist.getName(), mCurrentPlaylist.isBackuped(), M3uItemMerge.exportList(items));
        mView.showItems(items, false);
    }

    @Override
    public Uri getItemUriInPlaylist(String originalPath) {
        return Uri.parse(getItemFilenameInPlaylist(originalPath));
    }

    @Override
    public String getPlaylistFilename() {
        // The path depends on both the playlist name and whether it is backed up.
        return M3uPlaylistParser.getPlaylistFileName(mCurrentPlaylist.getName(), mCurrentPlaylist.isBackuped());
    }

    @Override
    public String getUrlForRemotePlay(M3uItemMerge item) {
        String url;
        if (item.mTracks.size() == 1)
            url = URLParser.getFileNameWithExtensionPosition(item.mTracks.get(0).mFileName,
                    0, 0, item.getTitle());
        else {
            File cacheDir = mContext.getExternalCacheDir();
            File cacheFile = new File(cacheDir, "_tempplaylist.m3u");
            M3uPlaylistParser.writePlaylist(cacheFile, item.mTracks);
            url = URLParser.getFileNameWithExtensionPosition(cacheFile.getAbsolutePath(), 0, 0, null);
        }
        return url;
    }

    @Override
    public void loadPlaylist() {
        // Each call starts a new thread, so repeated calls each deliver their own result to the
        // view.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadPlaylistInternal();
            }
        }).start();
    }

    @Override
    public void playItem(M3uItemMerge item) {
        // The media type comes from the entry's file name. A TS stream becomes STREAM, and so does
        // an audio name that is also a stream.
        MediaType mediaType = FileUtils.getSubType(item.getFilename());
        if (FileUtils.isTSStream(item.getFilename()))
            mediaType = MediaType.STREAM;
        if (mediaType == MediaType.AUDIO && FileUtils.isStream(item.getFilename()))
            mediaType = MediaType.STREAM;

        Intent intent = PlayerIntent.create(mContext, mediaType);
        Bundle extras = new Bundle();
        String url;
        // The URL is built the same way as in getUrlForRemotePlay. Unlike playPlaylist, no isIPTV
        // extra is set here.
        if (item.mTracks.size() == 1)
            url = URLParser.getFileNameWithExtensionPosition(item.mTracks.get(0).mFileName,
                    0, 0, item.getTitle());
        else {
            File cacheDir = mContext.getExternalCacheDir();
            File cacheFile = new File(cacheDir, "_tempplaylist.m3u");
            M3uPlaylistParser.writePlaylist(cacheFile, item.mTracks);
            url = URLParser.getFileNameWithExtensionPosition(cacheFile.getAbsolutePath(), 0, 0, null);
        }
        extras.putString("fileName", url);
        intent.putExtras(extras);
        mContext.startActivity(intent);
    }

    @Override
    public void playItems(List<M3uItemMerge> items, int startPosition) {
        // A null or empty list starts nothing. The media type is taken from the first entry only.
        if (items != null && !items.isEmpty()) {
            MediaType mediaType = FileUtils.getSubType(items.get(0).getFilename());
            if (FileUtils.isTSStream(items.get(0).getFilename()))
                mediaType = MediaType.STREAM;
            if (mediaType == MediaType.AUDIO && FileUtils.isStream(items.get(0).getFilename()))
                mediaType = MediaType.STREAM;

            // In original order the saved playlist file is played. Otherwise the list, in its
            // current order, is written to the cache file so playback follows that order.
            if (PlaylistSortingType.Companion.getDefaultType(mContext) == PlaylistSortingType.ORIGINAL)
                playPlaylist(getPlaylistFilename(), mediaType, startPosition);
            else
                playPlaylist(createCachedPlaylist(items), mediaType, startPosition);
        }
    }

    @Override
    public void refreshWithSorting(List<M3uItemMerge> items) {
        sortPlaylist(items);
        mView.showItems(items, true);
    }

    @Override
    public void savePlaylist(List<M3uItemMerge> items) {
        // Saves the entries in the order given, flattened by exportList.
        mRepository.savePlaylist(mCurrentPlaylist.getName(), mCurrentPlaylist.isBackuped(), M3uItemMerge.exportList(items));
        mView.showItems(items, false);
    }

    @Override
    public void setCurrentPlaylist(PlaylistItem playlistItem) {
        mCurrentPlaylist = playlistItem;
    }

    @Override
    public void start() {
        loadPlaylist();
    }

    @Override
    public void stop() {

    }
}
