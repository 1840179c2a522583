/*
 * Presents a media-file search screen: queries run on a worker thread through the repository, and
 * the results are checked against the disk, filtered by playlists, tagged with playlist names,
 * sorted and handed to the view. Deleting files and adding them to a playlist run as AsyncTasks,
 * and background progress reaches the view through mHandler messages. Repository callbacks either
 * trigger a view refresh or mark playlist tags stale, and the next refresh call rebuilds them.
 * mMediaType is set by the latest search and selects which playlists later deletes and tag passes
 * read, so it stays ANY until a search has run.
 */
package com.dalbefen.nxplayer.search;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.dalbefen.nxplayer.classification.FileInfoItem;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.URLParser;
import com.dalbefen.nxplayer.common.XmlPlaylistItem;
import com.dalbefen.nxplayer.common.XmlPlaylistParser;
import com.dalbefen.nxplayer.data.MediaDataSource;
import com.dalbefen.nxplayer.data.MediaRepository;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;
import com.dalbefen.nxplayer.model.MediaFileItem;
import com.dalbefen.nxplayer.player.PlayerIntent;

import java.io.File;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class SearchFilesPresenter implements SearchFilesContract.Presenter, MediaDataSource.Callback{

    private static final String fileNameKey = "fileName";
    private MediaRepository mRepository;
    private SearchFilesContract.View mView;
    private Context mContext;
    /**
     * Names of playlists whose files are hidden from results; setPlaylistsTag prunes it in place,
     * so a list passed to setFilter is modified too.
     */
    private List<String> mPlaylistFilter = new ArrayList<>();
    /**
     * Set by onPlaylistChanged and cleared by refresh, so tags are rebuilt at most once per
     * change.
     */
    private boolean mIsPlaylistDirty = false;
    private MediaType mMediaType = MediaType.ANY;

    /**
     * Runs on the looper of the thread that built the presenter: what 1 asks the view to refresh,
     * what 2 carries progress text such as "(3/10)" for the dialog, and other codes go to the
     * default handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                if(mView != null){
                    mView.refresh();
                }
            } else if(msg.what == 2){
                if(mView != null){
                    mView.showWriteFilesToPlaylistProgressDialog(SearchFilesContract.View.DIALOG_UPDATE, (String)msg.obj);
                }
            } else{
                super.handleMessage(msg);
            }
        }
    };

    SearchFilesPresenter(@NonNull MediaRepository repository, @NonNull SearchFilesContract.View view, @NonNull Context context){
        mRepository = repository;
        mRepository.registerCallback(this);
        mContext = context;
        mView = view;
        mView.setPresenter(this);
    }

    @Override
    public void start() {

    }

    /**
     * Removing queued messages keeps a pending refresh or progress update from reaching the view
     * after stopping.
     */
    @Override
    public void stop() {
        mRepository.unregisterCallback(this);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The query runs on a new thread; its results arrive through the repository callback and go on
     * to updateWithFiles.
     */
    @Override
    public void searchFiles(String query, MediaType type) {
        final String keywords = query;
        final MediaType mediaType = type;
        new Thread(new Runnable() {
            @Override
            public void run() {
                searchFilesInternal(keywords, mediaType);
            }
        }).start();
    }

    @Override
    public void deleteFiles(List<FileInfoItem> files) {
        new deleteFilesTask(files).execute();
    }

    @Override
    public List<String> getFilter() {
        return mPlaylistFilter;
    }

    /**
     * Null empties the current filter, while a non-null list replaces it by reference rather than
     * being copied.
     */
    @Override
    public void setFilter(List<String> filter) {
        if(filter == null){
            mPlaylistFilter.clear();
        } else{
            mPlaylistFilter = filter;
        }
    }

    @Override
    public void addNewPlaylist(String name, MediaType type, boolean usePrefix) {
        mRepository.addNewPlaylist(name, type, type, usePrefix);
    }

    @Override
    public void addFilesToPlaylist(List<FileInfoItem> fileList, String playlist) {
        new addFilesToPlaylistTask(fileList, playlist).execute();
    }

    /**
     * Writes the playable entries to a fixed m3u file in the external cache and starts the player
     * positioned on the chosen entry.
     */
    @Override
    public void playItems(List<FileInfoItem> fileList, int index) {
        // 创建播放列表
        MediaType mediaType = MediaType.VIDEO;
        File extCache = mContext.getExternalCacheDir();
        File tempPlaylistFile = new File(extCache, "_tempplaylist.m3u");
        List<M3uItem> filenameList = new ArrayList<>();
        int selectedItemPos = 0;
        // Entries for which FileUtils.isFile returns false are skipped, so the selected position
        // is counted among kept entries only: for [dir, a, b] with index 2, the list becomes [a,
        // b] and selectedItemPos is 1.
        for(int i = 0; i < fileList.size(); i++){
            FileInfoItem fi = fileList.get(i);
            mediaType = FileUtils.getSubType(FileUtils.getFileName(fi.mFile));
            if(FileUtils.isFile(fi.mFile)){
                filenameList.add(new M3uItem(fi.mFile.getAbsolutePath()));
                if(i == index){
                    selectedItemPos = filenameList.size() - 1;
                }
            }
        }
        // The playlist is rewritten only when its size or any filename differs in order from the
        // current selection; an identical list leaves the file untouched.
        boolean updatePlaylist = true;
        List<M3uItem> originalList = M3uPlaylistParser.readPlaylist(tempPlaylistFile);
        if(originalList.size() == filenameList.size()){
            updatePlaylist = false;
            for(int i = 0; i < filenameList.size(); i++){
                if(originalList.get(i).getFilename().equals(filenameList.get(i).getFilename()) == false){
                    updatePlaylist = true;
                    break;
                }
            }
        }
        if(updatePlaylist){
            M3uPlaylistParser.writePlaylist(tempPlaylistFile, filenameList);
        }
        Intent intentVideoPlayer = PlayerIntent.create(mContext, mediaType);
        Bundle bundle = new Bundle();
        // The player receives the playlist path encoded together with the selected position under
        // the "fileName" key.
        bundle.putString(fileNameKey, URLParser.getFileNameWithExtensionPosition(tempPlaylistFile.getAbsolutePath(), selectedItemPos, 0, null));
        intentVideoPlayer.putExtras(bundle);
        mContext.startActivity(intentVideoPlayer);
    }

    @Override
    public void refreshWithSorting(List<FileInfoItem> files) {
        sortFileList(files);
        mView.showFiles(files, true);
    }

    @Override
    public void onScanningResultChanged(boolean changed) {
        // Only a real change triggers a refresh, and it is posted so the view is refreshed on the
        // handler's thread.
        if(changed){
            mHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onPlaylistChanged() {
        mIsPlaylistDirty = true;
    }

    @Override
    public void refresh(List<FileInfoItem> files) {
        // Nothing happens unless a playlist change arrived since the last rebuild; an empty or
        // null list also leaves the dirty flag set for a later call.
        if(!mIsPlaylistDirty || files == null || files.size() == 0){
            return;
        }
        mIsPlaylistDirty = false;
        // Reset the playlist field
        for(FileInfoItem fi : files){
            fi.mTag = "";
        }
        setPlaylistsTag(files);
        mView.refreshFilelist();
    }

    /**
     * Adds the selected files to a named playlist while showing a progress dialog that is created
     * before, updated during and dismissed after the write.
     */
    private class addFilesToPlaylistTask extends AsyncTask{
        private List<MediaFileItem> mItems = new ArrayList<>();
        String mPlaylist;
        addFilesToPlaylistTask(List<FileInfoItem> fileList, String playlist){
            if(fileList != null && fileList.size() > 0){
                for(FileInfoItem item : fileList){
                    // Items are stored under the file name from FileUtils.getFileName, and the
                    // item's media type is passed for both type arguments.
                    mItems.add(new MediaFileItem(FileUtils.getFileName(item.getFile()), item.mMediaType, item.mMediaType));
                }
            }
            mPlaylist = playlist;
        }

        @Override
        protected void onPreExecute() {
            mView.showWriteFilesToPlaylistProgressDialog(SearchFilesContract.View.DIALOG_CREATE, null);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Half-second pauses before and after the write run on the background thread, so the
            // dialog stays up at least about a second even for tiny writes.
            SystemClock.sleep(500);
            mRepository.addFilesToPlaylist(mItems, mPlaylist, new MediaDataSource.WritePlaylistCallback() {
                @Override
                public void onStateUpdated(int wroteItemCount, int totalCountToBeWritten) {
                    // Progress is called from the background write, so it is sent as a what 2
                    // message for mHandler to show in the dialog.
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = "(" + wroteItemCount + "/" + totalCountToBeWritten + ")";
                    mHandler.sendMessage(msg);
                }
            });
            SystemClock.sleep(500);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            mView.showFiles(null, false);
            mView.showWriteFilesToPlaylistProgressDialog(SearchFilesContract.View.DIALOG_DISMISS, null);
        }
    }

    /**
     * Deletes the given files, drops them from non-backed-up playlists, rescans each affected
     * directory, then reports the outcome to the view.
     */
    private class deleteFilesTask extends AsyncTask{
        private List<FileInfoItem> mFiles;
        /**
         * Number of files requested, kept so the view can compare it with how many were actually
         * deleted.
         */
        private int total = 0;

        deleteFilesTask(List<FileInfoItem> files){
            mFiles = files;
            if(mFiles != null){
                total = mFiles.size();
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            List<FileInfoItem> items = new ArrayList<>();
            List<String> updatedDirectory = new ArrayList<>();
            if(mFiles != null && mFiles.size() > 0){
                for(FileInfoItem item : mFiles){
                    // A failed or throwing delete is silently skipped, so that file is neither
                    // counted nor removed from playlists.
                    try {
                        if(FileUtils.deleteFile(item.getFile())){
                            items.add(item);
                            String parentPath = item.getFile().getParent();
                            // Each parent directory is queued once even when several deleted files
                            // share it.
                            if(updatedDirectory.contains(parentPath) == false){
                                updatedDirectory.add(parentPath);
                            }
                        }
                    } catch (Exception e){
                    }
                }
            }
            removeFilesFromPlaylist(items);
            if(updatedDirectory.size() > 0){
                scanMediaFilesInternal(updatedDirectory, mMediaType);
            }
            // From here mFiles holds only successfully deleted items, never null: with 5 requested
            // and 3 deleted, the view gets those 3 items, 3 and 5.
            mFiles = items;
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            mView.updateAfterDeleting(mFiles, mFiles.size(), total);
        }
    }

    private void searchFilesInternal(String path, MediaType mediaType){
        // Recorded so later deletes and tag passes use the same media type as the last search.
        mMediaType = mediaType;
        mRepository.searchMediaFilesInDBByType(path, mediaType, new MediaDataSource.ReadMediaCallback() {
            @Override
            public void onMediaRead(List fileList) {
                if(fileList == null) {
                    fileList = new ArrayList<>();
                }
                updateWithFiles(fileList);
            }
        });
    }

    /**
     * Entries are matched by exact equality between the playlist filename and
     * FileUtils.getFileName of the deleted file, and a playlist is saved only when something was
     * removed.
     */
    private void removeFilesFromPlaylist(List<FileInfoItem> items) {
        if (items != null && items.size() > 0) {
            List<XmlPlaylistItem> playlists = XmlPlaylistParser.readPlaylistsList(mMediaType, mMediaType);
            if (playlists != null && playlists.size() > 0) {
                for (XmlPlaylistItem playlist : playlists) {
                    // Don't update playlist being backuped
                    if (playlist.getBackuped()) {
                        continue;
                    }
                    List<M3uItem> plItems = M3uPlaylistParser.readPlaylist(M3uPlaylistParser.getPlaylistFile(playlist.getName(), false));
                    List<M3uItem> removedItems = new ArrayList<>();
                    boolean bModified = false;
                    for (M3uItem en : plItems) {
                        for (FileInfoItem item : items) {
                            String name = FileUtils.getFileName(item.getFile());
                            if (en.getFilename().equals(name)) {
                                removedItems.add(en);
                                bModified = true;
                                // One match is enough, so each playlist entry is queued for
                                // removal at most once.
                                break;
                            }
                        }
                    }
                    if (bModified) {
                        plItems.removeAll(removedItems);
                        mRepository.savePlaylist(playlist.getName(), false, plItems);
                    }
                }
            }
        }
    }

    /**
     * Scan callbacks are all empty, so the rescan reports nothing back; the view learns of changes
     * only through onScanningResultChanged.
     */
    private void scanMediaFilesInternal(List<String> filepathList, MediaType mediaType){
        mRepository.scanMediaFiles(filepathList, mediaType, false,
                new MediaDataSource.ScanMediaFilesCallback() {
                    @Override
                    public void onScanningStart() {
                    }

                    @Override
                    public void onErrorReported(int error) {
                    }

                    @Override
                    public void onFilesFound(MediaType type, int totalfiles) {
                    }

                    @Override
                    public void onScanningFinished() {
                    }
                });
    }

    /**
     * Removes every file whose name appears in any filter playlist; a file listed in two playlists
     * is queued twice, which removeAll handles.
     */
    private void executeFilter(List<FileInfoItem> files){
        if(files.size() == 0){
            return;
        }
        List<FileInfoItem> deleteItemList = new ArrayList<>();
        for(String playlist : mPlaylistFilter){
            File plFile = M3uPlaylistParser.getPlaylistFile(playlist, false);
            HashSet<String> set = M3uPlaylistParser.readPlaylistNamelist(plFile);
            for(FileInfoItem fi : files){
                String filename = FileUtils.getFileName(fi.mFile);
                if(set.contains(filename)){
                    deleteItemList.add(fi);
                }
            }
        }
        files.removeAll(deleteItemList);
    }

    /**
     * Iterates from the end so removing by index does not shift entries not yet visited.
     */
    private void checkFileExistent(List<MediaFileItem> files){
        if(files != null && files.size() > 0){
            for(int i = files.size() - 1; i >= 0; i--){
                MediaFileItem item = files.get(i);
                File file = new File(item.getName());
                if(!(FileUtils.fileExists(file) && FileUtils.isFile(file))){
                    files.remove(i);
                }
            }
        }
    }

    /**
     * First prunes the filter to names of existing, non-backed-up playlists, then appends "[name]"
     * to mTag for every other playlist containing the file, e.g. "[Favs][Road]".
     */
    private void setPlaylistsTag(List<FileInfoItem> files) {
        if(files.size() == 0){
            return;
        }
        // Ensure filter is not configured for backuped playlists
        List<String> playlistNamesUsedInFilter = new ArrayList<>();
        List<XmlPlaylistItem> listPlaylists = XmlPlaylistParser.readPlaylistsList(mMediaType, mMediaType);
        for(XmlPlaylistItem playlist : listPlaylists){
            if(playlist != null && !playlist.getBackuped() && mPlaylistFilter.contains(playlist.getName())){
                playlistNamesUsedInFilter.add(playlist.getName());
            }
        }
        mPlaylistFilter.clear();
        mPlaylistFilter.addAll(playlistNamesUsedInFilter);

        List<String> playlistNamesToTag = XmlPlaylistParser.readPlaylistsNameList(mMediaType, mMediaType, false);
        // Filtered playlists are excluded from tagging, since their files were already removed
        // from the results.
        playlistNamesToTag.removeAll(mPlaylistFilter);
        for(String playlist : playlistNamesToTag){
            File plFile = M3uPlaylistParser.getPlaylistFile(playlist, false);
            HashSet<String> set = M3uPlaylistParser.readPlaylistNamelist(plFile);
            for(FileInfoItem fi : files){
                String filename = FileUtils.getFileName(fi.mFile);
                if(set.contains(filename)){
                    fi.mTag += "[" + playlist + "]";
                }
            }
        }
    }

    private void sortFileList(List<FileInfoItem> files) {
        Collections.sort(files, new Comparator<FileInfoItem>() {
            private int getFileDiff(FileInfoItem fi1, FileInfoItem fi2){
                // Sorts by lower-cased title, falling back to the lower-cased file name when the
                // title is null or empty; e.g. title "Zeta" versus untitled "alpha.mp4" compares
                // "zeta" with "alpha.mp4".
                String name1 = fi1.mMetaInfo.getTitle() == null || fi1.mMetaInfo.getTitle().isEmpty() ? fi1.mFile.getName().toLowerCase() : fi1.mMetaInfo.getTitle().toLowerCase();
                String name2 = fi2.mMetaInfo.getTitle() == null || fi2.mMetaInfo.getTitle().isEmpty() ? fi2.mFile.getName().toLowerCase() : fi2.mMetaInfo.getTitle().toLowerCase();
                try{
                    // Collation follows the default locale; if it throws, plain String ordering is
                    // used instead.
                    return RuleBasedCollator.getInstance(Locale.getDefault()).compare(name1, name2);
                } catch (Exception e){
                    return name1.compareTo(name2);
                }
            }

            @Override
            public int compare(FileInfoItem lhs, FileInfoItem rhs) {
                return getFileDiff(lhs, rhs);
            }
        });
    }

    /**
     * Order matters: missing files are dropped first, filtering runs with the filter as it stands,
     * tagging then prunes that filter and starts from the empty tag given here, and sorting comes
     * last before display.
     */
    private void updateWithFiles(List<MediaFileItem> fileList) {
        List<FileInfoItem> listFileInfo = new ArrayList<>();
        if (fileList != null && fileList.size() > 0) {
            checkFileExistent(fileList);
            for (MediaFileItem item : fileList) {
                FileInfoItem fi = new FileInfoItem(new File(item.getName()), 0, "", item.getMediaType(), item.getSubType());
                listFileInfo.add(fi);
            }
        }
        executeFilter(listFileInfo);
        setPlaylistsTag(listFileInfo);
        sortFileList(listFileInfo);
        mView.showFiles(listFileInfo, true);
    }
}
