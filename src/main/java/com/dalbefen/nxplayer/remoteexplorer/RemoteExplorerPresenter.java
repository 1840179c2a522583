/*
 * Loads an M3U playlist, shows its merged items in the view, and starts player activities or
 * downloads for the items the user picks. A streamed playlist is first downloaded into the
 * external cache, and the copy is then read. loadPlaylist records the source in mPlaylistUrl, and
 * mLocalPlaylistUrl is set once the copy is read; playItems later uses both to choose which file
 * to hand to the player. stop() clears the view and context, so the asynchronous callbacks check
 * mView, and in one place mContext, before using them.
 */
package com.dalbefen.nxplayer.remoteexplorer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.URLParser;
import com.dalbefen.nxplayer.data.Injection;
import com.dalbefen.nxplayer.data.MediaDataSource;
import com.dalbefen.nxplayer.data.MediaRepository;
import com.dalbefen.nxplayer.m3u.M3uItemMerge;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;
import com.dalbefen.nxplayer.network.FileDownloadClient;
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils;
import com.dalbefen.nxplayer.player.PlayerIntent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RemoteExplorerPresenter implements RemoteExplorerContract.Presenter {
    private RemoteExplorerContract.View mView;
    private Context mContext;
    /**
     * Holds the URL or path last passed to loadPlaylistInternal, or null before any load;
     * playItems builds the player file name from it.
     */
    private String mPlaylistUrl = null;
    /**
     * Path of the cached copy of a streamed playlist; it is set only after a successful download
     * and read, and stays null for local playlists.
     */
    private String mLocalPlaylistUrl;

    RemoteExplorerPresenter(@NonNull RemoteExplorerContract.View view,
                            @NonNull Context context) {
        mContext = context;
        mView = view;
        // The presenter registers itself with the view here, so the view holds its presenter as
        // soon as construction finishes.
        mView.setPresenter(this);
    }

    /**
     * The album tag is tried first and the first track's file name second, so MediaType.ANY comes
     * back only when neither one resolves a type; the item needs at least one track or get(0)
     * throws.
     */
    private MediaType
    getItemSubType(M3uItemMerge item) {
        MediaType subtype = MediaType.ANY;

        if (item.mAlbum != null && !item.mAlbum.isEmpty()) {
            subtype = HttpFileServerUtils.Factory.getSubTypeFromAlbum(item.mAlbum);
        }
        if (subtype == MediaType.ANY) {
            subtype = FileUtils.getSubType(item.mTracks.get(0).mFileName);
        }
        return subtype;
    }

    /**
     * The playlist URL is remembered for streams and local files. For local files the path is
     * read in place.
     */
    private void loadPlaylistInternal(String playlistUrl) {
        if (FileUtils.isStream(playlistUrl)) {
            mPlaylistUrl = playlistUrl;
            File cacheDir = mContext.getExternalCacheDir();
            // The cache file is named after the text after the last '/', so ".../lists/radio.m3u"
            // gives "radio.m3u"; with no '/', lastIndexOf returns -1 and the whole string is used.
            String downloadFileName =
                    playlistUrl.substring(playlistUrl.lastIndexOf("/") + 1);
            final String localPlaylistFile = FileUtils.getFileName(new File(cacheDir,
                    downloadFileName));
            // Spaces are escaped only in the URL sent to the downloader, so "my list.m3u" is
            // fetched as "my%20list.m3u" while the local file name keeps the space.
            playlistUrl = playlistUrl.replace(" ", "%20");
            new FileDownloadClient(playlistUrl,
                    localPlaylistFile, new FileDownloadClient.Callback() {
                @Override
                public void onDataRead(@NotNull String data, boolean isEndOfData) {  }
                @Override
                public void onDownloadInProgress(int bytesRead, int contentLength) { }

                @Override
                public void onDownloadCompleted(boolean result) {
                    if (result) {
                        // The view receives the items parsed from the downloaded copy;
                        // mLocalPlaylistUrl is set only after that read returns.
                        readPlaylistFile(localPlaylistFile);
                        mLocalPlaylistUrl = localPlaylistFile;
                    } else if (mView != null) {
                        mView.reportOpenPlaylistError();
                        // An empty list is sent after the error so the view clears any items it
                        // still shows.
                        mView.showItems(new ArrayList<>());
                    }
                }
            });
        } else {
            mPlaylistUrl = playlistUrl;
            readPlaylistFile(playlistUrl);
        }
    }

    private void playFile(M3uItemMerge item) {
        MediaType mtype = getItemSubType(item);
        if (mtype == MediaType.ANY) {
            mtype = FileUtils.getMediaType(item.getFilename());
        }
        // setting for audio and remote files
        if (mtype == MediaType.AUDIO && FileUtils.isStream(item.getFilename())) {
            String ip = PreferencesHandler.getString(mContext, "remote.ip", "");
            if (ip != null && !ip.isEmpty() && !item.getFilename().contains(ip)) {
                // use streaming player
                mtype = MediaType.STREAM;
            }
        }

        Intent intent = PlayerIntent.create(mContext, mtype);

        Bundle bundle = new Bundle();
        String fileName = null;
        // A single track is passed by its own file name with the item title, while several tracks
        // are written into one fixed temporary playlist in the cache, which each call overwrites.
        if (item.mTracks.size() == 1) {
            fileName = URLParser.getFileNameWithExtensionPosition(
                    item.mTracks.get(0).mFileName, 0, 0, item.getTitle());
        } else {
            File cacheDir = mContext.getExternalCacheDir();
            File playlistFile = new File(cacheDir, "_tempplaylist.m3u");
            M3uPlaylistParser.writePlaylist(playlistFile, item.mTracks);
            fileName = URLParser.getFileNameWithExtensionPosition(
                    playlistFile.getAbsolutePath(), 0, 0, null);
        }

        try {
            bundle.putString("fileName", fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    /**
     * Starts the player for a file name that is already known, such as a downloaded playlist copy,
     * using the caller's media type.
     */
    private void playFile(String fileName, MediaType mtype) {
        Intent intent = PlayerIntent.create(mContext, mtype);

        Bundle bundle = new Bundle();
        try {
            bundle.putString("fileName", fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtras(bundle);
        mContext.startActivity(intent);

    }

    private void playPlaylist(M3uItemMerge item) {
        // Only a playlist reached over a stream is handled here; for any other playlist item this
        // method does nothing.
        if (FileUtils.isPlaylist(item.getFilename()) && FileUtils.isStream(item.getFilename())) {
            String downloadFileName = item.getFilename();
            File cacheDir = mContext.getExternalCacheDir();
            // The subtype is taken from the item before the download starts, and the completion
            // callback reuses that captured value.
            MediaType subtype = getItemSubType(item);
            downloadFileName = downloadFileName.substring(downloadFileName.lastIndexOf("/") + 1);
            final String localPlaylistFile = FileUtils.getFileName(new File(cacheDir,
                    downloadFileName));
            String url = item.getFilename().replace(" ", "%20");
            new FileDownloadClient(url,
                    localPlaylistFile, new FileDownloadClient.Callback() {
                @Override
                public void onDataRead(@NotNull String data, boolean isEndOfData) {  }
                @Override
                public void onDownloadInProgress(int bytesRead, int contentLength) { }
                @Override
                public void onDownloadCompleted(boolean result) {
                    // A failed download is reported to the view.
                    if (result) {
                        // stop() may run while the download is still in progress, so the context
                        // is checked before the player is started.
                        if (mContext != null) {
                            playFile(localPlaylistFile, subtype);
                        }
                    } else if (mView != null) {
                        mView.reportOpenPlaylistError();
                    }
                }
            });
        }
    }

    private void readPlaylistFile(String playlist) {
        // The raw entries from M3uPlaylistParser are combined into merged items by importList
        // before the view receives them.
        List<M3uItemMerge> mergedItems = M3uItemMerge.importList(
                M3uPlaylistParser.readPlaylist(new File(playlist)));
        if (mView != null) {
            mView.showItems(mergedItems);
        }
    }

    private void searchFilesInDownload() {
        if (mContext != null) {
            // After a download, the download folder is rescanned for every media type; the
            // callback is empty, so the scan results are not used here.
            MediaRepository repos = Injection.provideMediaRepository(mContext.getApplicationContext());
            List<String> dirList = new ArrayList<>();
            dirList.add(DownloadHelper.Companion.getDownloadFolder());
            repos.scanMediaFiles(dirList, MediaType.ANY, false, new MediaDataSource.ScanMediaFilesCallback() {}
            );
        }
    }

    @Override
    public void start() { }

    @Override
    public void stop() {
        // Clearing both references lets the pending callbacks recognise a stopped presenter
        // through their null checks.
        mView = null;
        mContext = null;
    }

    @Override
    public void playItem(M3uItemMerge item) {
        // The item's file name decides the path: playlist items go through playPlaylist and
        // everything else through playFile.
        if (FileUtils.isPlaylist(item.getFilename())) {
            playPlaylist(item);
        } else {
            playFile(item);
        }
    }

    @Override
    public void playItems(List<M3uItemMerge> items, int startPos) {
        // startPos must be a valid index into items, because the type of the item at that position
        // decides which player is used.
        MediaType mtype = getItemSubType(items.get(startPos));
        if (mtype == MediaType.ANY) {
            mtype = FileUtils.getMediaType(items.get(startPos).getFilename());
        }
        // setting for audio and remote files
        if (mtype == MediaType.AUDIO && FileUtils.isStream(items.get(startPos).getFilename())) {
            String ip = PreferencesHandler.getString(mContext, "remote.ip", "");
            if (ip != null && !ip.isEmpty() && !items.get(startPos).getFilename().contains(ip)) {
                // use streaming player
                mtype = MediaType.STREAM;
            }
        }

        Intent intent = PlayerIntent.create(mContext, mtype);
        String fileName = null;

        // For a streamed playlist that has a local copy, the copy is handed to the player with
        // startPos; otherwise the original mPlaylistUrl is used.
        if (FileUtils.isStreamPlaylist(mPlaylistUrl) && mLocalPlaylistUrl != null) {
            fileName = URLParser.getFileNameWithExtensionPosition(mLocalPlaylistUrl, startPos, 0, null);
        } else {
            fileName = URLParser.getFileNameWithExtensionPosition(mPlaylistUrl, startPos, 0, null);
        }

        Bundle bundle = new Bundle();
        try {
            bundle.putString("fileName", fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    @Override
    public void downloadItem(M3uItemMerge item) {
        // The view gets progress updates and the result with the item's title, and the download
        // folder is rescanned after completion whether or not the download succeeded.
        new DownloadHelper(item, new DownloadHelper.Callback() {
            @Override
            public void onDownloadCompleted(boolean success) {
                if (mView != null) {
                    mView.reportDownloadResult(success, FileUtils.getTitle(item.getFilename()));
                }
                searchFilesInDownload();
            }

            @Override
            public void onDownloadInProgress(int progress, int total) {
                if (mView != null) {
                    mView.showDownloadProgress(progress, total);
                }
            }
        });
    }

    @Override
    public String getLocalPlaylistName() {
        return mLocalPlaylistUrl;
    }

    @Override
    public boolean isDownloadFileExistent(M3uItemMerge item) {
        // The check looks at the path that DownloadHelper maps the item's file name to, not at the
        // item's own URL.
        String filename = DownloadHelper.Companion.getDownloadFileName(item.getFilename());
        File file = new File(filename);
        return FileUtils.fileExists(file);
    }

    @Override
    public void loadPlaylist(String playlistUrl) {
        // Each call starts a new thread, so the caller does not wait for the file read or for the
        // download to start; the view callbacks may run off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadPlaylistInternal(playlistUrl);
            }
        }).start();
    }
}
