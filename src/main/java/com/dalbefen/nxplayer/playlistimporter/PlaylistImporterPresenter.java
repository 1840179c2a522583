/*
 * Loads an M3U channel list, keeps only stream entries, hides entries already present in the
 * chosen filter playlists, merges and groups what is left, tags it with playlist membership and
 * passes it to the view. A list comes from one of three places: a local file, a URL downloaded
 * into the external cache first, or the reserved copy of the last import. Loading runs on a timer
 * thread, playlist writes run in an AsyncTask, and downloads report through a callback; all of
 * them post codes to mHandler, which drives the progress dialog, result count and error report on
 * the view. mChannels, mMergeChannels, mGroupFilter and mPlaylistFilter persist between calls, so
 * the refresh methods reuse the last load. start() loads whatever name setPlaylistFileName stored,
 * and stop() drops pending handler messages.
 */
package com.dalbefen.nxplayer.playlistimporter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.URLParser;
import com.dalbefen.nxplayer.common.XmlPlaylistParser;
import com.dalbefen.nxplayer.data.MediaDataSource;
import com.dalbefen.nxplayer.data.MediaRepository;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.m3u.M3uItemMerge;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;
import com.dalbefen.nxplayer.network.FileDownloadClient;
import com.dalbefen.nxplayer.player.PlayerIntent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public class PlaylistImporterPresenter implements PlaylistImporterContract.Presenter {

    /**
     * Stream-only channels from the last load, replaced on each load; refreshAll runs the filters
     * on it again.
     */
    private List<M3uItem> mChannels = new ArrayList<>();
    /**
     * Merged form of the channels left after the playlist filter; the group filter and tags work
     * on this list.
     */
    private List<M3uItemMerge> mMergeChannels = new ArrayList<>();
    private Context mContext;
    /**
     * Rebuilt from mMergeChannels on every updateWithChannels call and returned as is by
     * getAllGroupNames.
     */
    private List<String> mAllGroups = new ArrayList<>();           // all groups names
    /**
     * Null means no group filtering; setGroupFilter turns empty or the localized all-groups text
     * into null.
     */
    private String mGroupFilter = null;     // current group
    private String mPlaylistFileName;
    /**
     * Names of playlists whose entries are hidden from the import; setPlaylistFilter may replace
     * it with the caller's own list object.
     */
    private List<String> mPlaylistFilter = new ArrayList<>();
    private MediaRepository mRepository;
    private PlaylistImporterContract.View mView;

    /**
     * Message codes read by mHandler; each sender sets msg.obj as that branch expects.
     */
    private final int MSG_TYPE_SHOW_DIALOG = 0;
    private final int MSG_TYPE_DISMISS_DIALOG = 1;
    private final int MSG_TYPE_SHOW_RESULT = 2;
    private final int MSG_TYPE_SHOW_ERROR = 3;

    /**
     * Handler built with the no-argument constructor, so it runs messages on the looper of the
     * thread that created the presenter. Every view update from the timer thread, download
     * callback or AsyncTask goes through here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // nothing to update without a view
            if (mView == null) {
                return;
            }

            if ( msg.what == MSG_TYPE_SHOW_DIALOG ) {
                if ( mView != null) {
                    // msg.obj carries the dialog text, either plain or with an "(updated/total)"
                    // progress suffix.
                    mView.showProgressDialog(PlaylistImporterContract.View.DIALOG_SHOW, (String) msg.obj);
                }
            } else if ( msg.what == MSG_TYPE_DISMISS_DIALOG) {
                // wait a little before dismissing the progress
                SystemClock.sleep(500);
                // The sleep above blocks the handler's thread for half a second, so the dismiss
                // always comes at least 500 ms after the message is handled.
                if ( mView != null) {
                    mView.showProgressDialog(PlaylistImporterContract.View.DIALOG_DISMISS, null);
                }
            } else if ( msg.what == MSG_TYPE_SHOW_RESULT) {
                if ( mView != null) {
                    // msg.obj is the boxed int count returned by updateWithChannels, or 0 when the
                    // file gave no items.
                    mView.showAddItemsResult((int)msg.obj);
                }
            } else if ( msg.what == MSG_TYPE_SHOW_ERROR) {
                if ( mView != null) {
                    // msg.obj is the playlist URL whose download failed.
                    mView.reportOpenPlaylistError((String) msg.obj);
                }
            }
        }
    };

    public PlaylistImporterPresenter(@NonNull MediaRepository  repository, @NonNull PlaylistImporterContract.View view,
                                     @NonNull Context context) {
        mRepository = repository;
        mContext = context;
        mView = view;
        // The view receives this presenter right away, so it can call back as soon as construction
        // finishes.
        mView.setPresenter(this);
    }

    private void addFilesToPlaylistInternal(List<M3uItem> list, String playlist, boolean merge,
                                            boolean notify) {
        // merge=true adds to an existing playlist with progress reports; merge=false saves the
        // list as it stands; notify controls dialogs and delays.
        new addFilesToPlaylistTask(list, playlist, merge, notify).execute();
    }

    /**
     * Returns the input list itself when it is empty or no group is set; otherwise returns a new
     * list of items whose mAlbum equals the filter, e.g. filter "News" keeps only items with
     * mAlbum "News".
     */
    private List<M3uItemMerge> executeGroupFilter(List<M3uItemMerge> list) {

        if ( list.size() == 0 ) {
            return list;
        }

        if (isAllGroupsFilter(mGroupFilter)) {
            return list;
        }

        List<M3uItemMerge> groupedItems = new ArrayList<>();
        for ( M3uItemMerge item : list ) {
            // mGroupFilter cannot be null here, because isAllGroupsFilter returned false above.
            if (mGroupFilter.equals(item.mAlbum) ) {
                groupedItems.add(item);
            }
        }

        return groupedItems;
    }

    /**
     * Returns a copy without every item whose mFileName appears in any filter playlist, so the
     * caller's list is left unchanged. Example: items A, B, C with filter playlist holding B gives
     * A, C.
     */
    private List<M3uItem> executePlaylistFilter(List<M3uItem> items) {

        if ( items.size() == 0 ||
            mPlaylistFilter.size() == 0) {
            return items;
        }

        List<M3uItem> allItems = new ArrayList<>();
        allItems.addAll(items);
        for (String playlist : mPlaylistFilter) {
            File file = M3uPlaylistParser.getPlaylistFile(playlist, false);
            HashSet<String> nameSet =  M3uPlaylistParser.readPlaylistNamelist(file);
            for (M3uItem item : items) {
                if (nameSet.contains(item.mFileName)) {
                    allItems.remove(item);
                }
            }
        }

        return allItems;
    }

    /**
     * Null, empty and the localized "all groups" label all mean no group filtering.
     */
    private boolean isAllGroupsFilter(final String group) {
        return group == null || group.isEmpty() || group.equals(mContext.getString(R.string.allgroups));
    }

    /**
     * Removes in place every entry that FileUtils.isStream rejects, so the caller's list object
     * itself shrinks.
     */
    private void keepStreamOnly(List<M3uItem> channels) {
        if ( channels.size() == 0) {
            return;
        }

        List<M3uItem> copy = new ArrayList<>();
        for (M3uItem channel : channels) {
            if ( !(FileUtils.isStream(channel.mFileName)) ) {
                copy.add(channel);
            }
        }

        channels.removeAll(copy);
    }

    /**
     * Used when no file name is set. A null read leaves mChannels null and the view untouched, yet
     * the dismiss message is still sent; no result count is posted on this path.
     */
    private void loadDefaultPlaylist() {
        mChannels = ReservedPlaylistParser.readChannels();
        if (mChannels != null) {
            // The reserved file may be a copy of the whole imported file
            keepStreamOnly(mChannels);
            updateWithChannels(mChannels);
        }

        Message msg = new Message();
        msg.what = MSG_TYPE_DISMISS_DIALOG;
        mHandler.sendMessage(msg);
    }

    /**
     * Local paths are parsed at once on the calling thread; stream URLs are first downloaded into
     * the external cache and parsed in the completion callback.
     */
    private void loadPlaylistInternal(String fileName) {

        boolean isWeb = FileUtils.isStream(fileName);

        if (!isWeb) {
            readPlaylistFile(fileName);
            return;
        }

        // m3u file is on internet, download first
        final File cacheDir = mContext.getExternalCacheDir();
        String playlistfile = fileName.substring(fileName.lastIndexOf("/") + 1);
        if ( !playlistfile.endsWith(".m3u")) {
            playlistfile = playlistfile + ".m3u";
        }
        final String localPlaylistFile = FileUtils.getFileName(new File(cacheDir, playlistfile));
        new FileDownloadClient(fileName, localPlaylistFile, new FileDownloadClient.Callback() {
            @Override
            public void onDataRead(@NotNull String line, boolean isNewLine) {
            }

            @Override
            public void onDownloadInProgress(int cur, int total) {

            }

            @Override
            public void onDownloadCompleted(boolean isSuccess) {
                // Parsing happens only after the download finishes; on failure the dialog is
                // dismissed before the error is shown.
                if (isSuccess) {
                    readPlaylistFile(localPlaylistFile);
                } else {
                    Message msg = new Message();
                    msg.what = MSG_TYPE_DISMISS_DIALOG;
                    mHandler.sendMessage(msg);

                    msg = new Message();
                    msg.what = MSG_TYPE_SHOW_ERROR;
                    msg.obj = fileName;
                    mHandler.sendMessage(msg);
                }
            }
        });

    }

    /**
     * Parses the file, keeps streams, writes them to the reserved playlist in the background
     * without dialogs, shows them, then posts a dismiss and the item count. An empty or unreadable
     * file still posts both messages, with a count of 0.
     */
    private void readPlaylistFile(String channelsFile) {
        File file = new File(channelsFile);
        List<M3uItem> allItems = M3uPlaylistParser.readPlaylist(file);
        int items = 0;
        if (allItems != null && allItems.size() > 0) {
            mChannels = allItems;
            keepStreamOnly(mChannels);
            addFilesToPlaylistInternal(mChannels, ReservedPlaylistParser.getChannelListName(), false, false);
            items = updateWithChannels(mChannels);
        }

        Message msg = new Message();
        msg.what = MSG_TYPE_DISMISS_DIALOG;
        mHandler.sendMessage(msg);

        msg = new Message();
        msg.what = MSG_TYPE_SHOW_RESULT;
        // The count is taken after the playlist filter and before the group filter, so it can
        // exceed the number of rows shown.
        msg.obj = items;
        mHandler.sendMessage(msg);

        if (allItems != null && allItems.size() > 0) {
            // Only a non-empty import replaces the reserved copy, so a bad file keeps the previous
            // channel list for loadDefaultPlaylist.
            ReservedPlaylistParser.saveFileAsReserved(channelsFile);
        }
    }

    //
    // Search each item in all playlists
    // If the item is in at least one of the playlists, its tag is populated with
    //    [playlist name]
    private void setPlaylistsTag(List<M3uItemMerge> items) {
        if (items.size() == 0) {
            return;
        }
        // Playlist names are read through XmlPlaylistParser for the STREAM media type; each name
        // is then opened as an M3U file for its name set.
        List<String> allPlaylists = XmlPlaylistParser.readPlaylistsNameList(MediaType.STREAM, MediaType.STREAM, false);
        for (String playlist : allPlaylists) {
            File file = M3uPlaylistParser.getPlaylistFile(playlist, false);
            HashSet<String> nameSet =  M3uPlaylistParser.readPlaylistNamelist(file);
            for (M3uItemMerge item : items) {
                if ( item.mTracks == null) {
                    continue;
                }
                for (M3uItem track : item.mTracks) {
                    if (nameSet.contains(track.mFileName)) {
                        String tag = "[" + playlist + "]";
                        // The contains check keeps one "[name]" per playlist even when several
                        // tracks of the item are in it; e.g. tracks in "Favs" and "Kids" give
                        // "[Favs][Kids]".
                        if (!item.mTag.contains(tag)) {
                            item.mTag = item.mTag + "[" + playlist + "]";
                        }
                    }
                }
            }
        }
    }

    //
    // Drop channels found in the filtered playlists
    // Update the merge channels and related variables
    // Trigger UI update
    //
    private int updateWithChannels(List<M3uItem> channels) {

        // The order matters: hide filtered entries, merge, list groups and tag on the full merged
        // set, and only then narrow to the current group for display.
        List<M3uItem>filteredBlacklist = executePlaylistFilter(channels);
        mMergeChannels = M3uItemMerge.importList(filteredBlacklist);
        mAllGroups = M3uItemMerge.getGroupNameList(mMergeChannels);
        setPlaylistsTag(mMergeChannels);
        List<M3uItemMerge> openings = executeGroupFilter(mMergeChannels);
        if (mView != null) {
            mView.showItems(openings);
        }

        return filteredBlacklist.size();
    }

    @Override
    public void addItemsToPlaylist(List<M3uItem> items, String playlist, boolean notify) {

        new addFilesToPlaylistTask(items, playlist, true, notify).execute();
    }

    /**
     * Raw AsyncTask: doInBackground writes off the main thread, and onPreExecute and onPostExecute
     * show and dismiss the dialog when mNotify is set.
     */
    private class addFilesToPlaylistTask extends AsyncTask {

        private List<M3uItem> mItems;
        private boolean mMerge = false;
        private boolean mNotify = true;
        String mPlaylist;

        addFilesToPlaylistTask(List<M3uItem> list, String playlist, boolean merge, boolean notify) {
            mItems = list;
            mPlaylist = playlist;
            mMerge = merge;
            mNotify = notify;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            if (mNotify) {
                // With notify on, the pauses before and after the write keep the dialog up at
                // least a second.
                SystemClock.sleep(500);
            }

            if (mMerge) {
                // The repository reports progress through onStateUpdated; each report becomes a
                // dialog-text message such as "...(3/10)".
                mRepository.addStreamsToPlaylist(mItems, mPlaylist, new MediaDataSource.WritePlaylistCallback() {
                    @Override
                    public void onStateUpdated(int updated, int total) {
                        if (mNotify) {
                            Message msg = new Message();
                            msg.what = MSG_TYPE_SHOW_DIALOG;
                            msg.obj = mContext.getString(R.string.creatingplaylist) + "(" +
                                    updated + "/" + total + ")";
                            mHandler.sendMessage(msg);
                        }
                    }
                });
            } else {
                // The non-merge path hands the whole list to savePlaylist under mPlaylist, with no
                // progress reports.
                mRepository.savePlaylist(mPlaylist, false, mItems);
            }

            if (mNotify) {
                SystemClock.sleep(500);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (mNotify) {
                // Tags are refreshed before the dismiss, so the view shows the new playlist
                // membership when the dialog closes.
                mView.updateTags();

                Message msg = new Message();
                msg.what = MSG_TYPE_DISMISS_DIALOG;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        protected void onPreExecute() {
            if (mNotify) {
                Message msg = new Message();
                msg.what = MSG_TYPE_SHOW_DIALOG;
                msg.obj = mContext.getString(R.string.creatingplaylist);
                mHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void addNewPlaylist(final String playlist, final MediaType listType, final MediaType mediaType,
                               final boolean autoCreate) {
        mRepository.addNewPlaylist(playlist, listType, mediaType, autoCreate);
    }

    /**
     * Scans only the top level of each storage root, with no subfolders, and collects files
     * FileUtils.isPlaylist accepts; a null root list or unreadable root gives no entries from it.
     */
    @Override
    public List<String> findPlaylistInRoot() {

        List<String> allPlaylists = new ArrayList<>();
        List<String> allRoots = FileUtils.getAllStorages(mContext);
        if (allRoots == null) {
            return allPlaylists;
        }

        for (String rootFolder : allRoots) {
            File root = new File(rootFolder);
            File[] files = root.listFiles();
            if ( files == null) {
                continue;
            }

            for (File file : files) {
                if (FileUtils.isFile(file)) {
                    String name = FileUtils.getFileName(file);
                    if (FileUtils.isPlaylist(name)) {
                        allPlaylists.add(name);
                    }
                }
            }
        }

        return allPlaylists;
    }

    @Override
    public List<String> getAllGroupNames() {
        return mAllGroups;
    }

    @Override
    public String getGroupFilter() {
        return mGroupFilter;
    }

    @Override
    public List<String> getPlaylistFilter() { return  mPlaylistFilter; }

    @Override
    public void loadPlaylist(String playlistFileName) {

        mPlaylistFileName = playlistFileName;

        Message msg = new Message();
        msg.what = MSG_TYPE_SHOW_DIALOG;
        msg.obj = mContext.getString(R.string.loadingplaylist);
        mHandler.sendMessage(msg);

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling at once lets the timer's thread end after this single run.
                timer.cancel();
                if ( mPlaylistFileName != null &&
                                !mPlaylistFileName.isEmpty()) {
                    loadPlaylistInternal(mPlaylistFileName);
                } else {
                    loadDefaultPlaylist();
                }
            }
        }, 100);
    }

    @Override
    public void playItem(M3uItemMerge item) {
        Intent intent = PlayerIntent.create(mContext, MediaType.STREAM);

        Bundle bundle = new Bundle();
        String url;
        if ( item.mTracks.size() == 1) {
            url = URLParser.getFileNameWithExtensionPosition(
                    item.mTracks.get(0).mFileName, 0,
                    0, item.getTitle());
        } else {
            File cacheDir = mContext.getExternalCacheDir();
            File file = new File(cacheDir, "_tempplaylist.m3u");
            M3uPlaylistParser.writePlaylist(file, item.mTracks);
            url = URLParser.getFileNameWithExtensionPosition(file.getAbsolutePath(),
                    0, 0, null);
        }

        bundle.putString("fileName", url);
        bundle.putBoolean("isIPTV", true);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    @Override
    public void playItems(List<M3uItemMerge> items, int position) {
        if (items == null || items.size() <= 0) {
            return;
        }

        if (items.size() == 1) {
            playItem(items.get(0));
            return;
        }

        Intent intent = PlayerIntent.create(mContext, MediaType.STREAM);

        Bundle bundle = new Bundle();

        File cacheDir = mContext.getExternalCacheDir();

        File file = new File(cacheDir, "_tempplaylist.m3u");
        M3uPlaylistParser.writePlaylist(file, M3uItemMerge.exportList(items));
        String name = URLParser.getFileNameWithExtensionPosition(file.getAbsolutePath(),
                position, 0, null);

        bundle.putString("fileName", name);
        bundle.putBoolean("isIPTV", true);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    @Override
    public void refreshAll() {
        // Runs the playlist filter, merge, tags and group filter again on the last loaded
        // channels, e.g. after the filter playlists change.
        updateWithChannels(mChannels);
    }

    @Override
    public void refreshGroup(){
        // Only narrows the current merged list again; groups and tags are not rebuilt.
        List<M3uItemMerge> openings = executeGroupFilter(mMergeChannels);
        mView.showItems(openings);
    }

    @Override
    public void refreshTags(List<M3uItemMerge> items) {
        // Refresh tag info
        for (M3uItemMerge item : items) {
            item.mIsSelected = false;
            item.mTag = "";
        }
        setPlaylistsTag(items);
        mView.showItems(items);
    }

    @Override
    public void setGroupFilter(String group) {
        if (isAllGroupsFilter(group)) {
            mGroupFilter = null;
        } else {
            mGroupFilter = group;
        }
    }

    @Override
    public void setPlaylistFileName(String fileName) {
        mPlaylistFileName = fileName;
    }

    @Override
    public void setPlaylistFilter(List<String> list) {
        // Null clears the current list, which may be a list the caller passed in before.
        if (list == null) {
            mPlaylistFilter.clear();
        } else {
            mPlaylistFilter = list;
        }
    }

    @Override
    public void start() {
        // Loads whatever name setPlaylistFileName stored; null or empty falls back to the reserved
        // copy.
        loadPlaylist(mPlaylistFileName);
    }

    @Override
    public void stop() {
        // Drops only queued messages; a running download, timer run or task can still post new
        // ones afterwards.
        mHandler.removeCallbacksAndMessages(null);
    }
}
