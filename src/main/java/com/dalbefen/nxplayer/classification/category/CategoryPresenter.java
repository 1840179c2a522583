/*
 * Loads the media files of one category, prunes and decorates them, and drives the category screen
 * through CategoryContract.View. readFilesInCategoryByType asks MediaRepository for the files on a
 * low-priority thread, and the callback feeds updateWithFiles. That method drops missing files,
 * wraps the rest as FileInfoItem, hides songs of filtered playlists, tags each song with the
 * playlists holding it, sorts the list and shows it. mCategoryItem is set by that read and is used
 * by the delete, playlist and playback paths, so a category must be read before those run.
 * Deleting and adding to a playlist run as AsyncTasks, and repository callbacks and progress reach
 * the view through mHandler.
 */
package com.dalbefen.nxplayer.classification.category;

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
import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.model.MediaFileItem;
import com.dalbefen.nxplayer.player.PlayerIntent;
import com.dalbefen.nxplayer.sort.CategoryType;
import com.dalbefen.nxplayer.sort.FilesSortingType;
import com.dalbefen.nxplayer.sort.SortingOrder;

import java.io.File;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static com.dalbefen.nxplayer.common.FileUtils.fileExists;
import static com.dalbefen.nxplayer.common.FileUtils.getFileName;
import static com.dalbefen.nxplayer.common.FileUtils.isFile;
import static com.dalbefen.nxplayer.m3u.M3uPlaylistParser.readPlaylistNamelist;

/**
 * 分类页面presenter
 */
public class CategoryPresenter implements CategoryContract.Presenter, MediaDataSource.Callback{

    private CategoryContract.View mView;
    // 媒体文件数据源
    private MediaRepository mRepository;
    private Context mContext;
    /**
     * Names of playlists whose songs are hidden from the list. setFilter may replace it with the
     * caller's own list object, and setPlaylistsTag prunes it in place.
     */
    private List<String> mPlaylistFilter = new ArrayList<>();
    /**
     * Set by onPlaylistChanged. refresh rebuilds tags only while it is set, and clears it once it
     * has done so.
     */
    private boolean mIsPlaylistDirty = false;
    // 分类目录
    private MediaCategoryItem mCategoryItem = null;

    /**
     * Registers this presenter for repository callbacks and hands itself to the view; stop()
     * undoes the registration.
     */
    CategoryPresenter(@NonNull MediaRepository mediaRepository, @NonNull CategoryContract.View view, @NonNull Context context) {
        mRepository = mediaRepository;
        mRepository.registerCallback(this);
        mContext = context;
        mView = view;
        mView.setPresenter(this);
    }

    /**
     * 检测文件是否存在
     * @param fileList 文件列表
     */
    private void checkFileExistent(List<MediaFileItem> fileList) {
        // Walks backwards so that removing index n does not shift items still to be visited; the
        // list passed in is changed in place.
        if (fileList != null && fileList.size() > 0) {
            for (int n = fileList.size() - 1; n >= 0; n--) {
                MediaFileItem mediaFile = fileList.get(n);
                // The item's name is used as a file path here.
                File file = new File(mediaFile.getName());
                // 文件不存在或者不是文件类型的 直接删除
                if (!fileExists(file) || !isFile(file)) {
                    fileList.remove(n);
                }
            }
        }
    }

    /**
     * 过滤，除去过滤列表中各播放列表所含的歌曲
     * @param fileList 文件列表
     */
    private void executeFilter(List<FileInfoItem> fileList) {
        // An empty list also skips reading any playlist file.
        if (fileList.size() == 0) {
            return;
        }
        // Matches are gathered first and removed after the loops, because removing inside the
        // for-each would throw ConcurrentModificationException. An item found in two filtered
        // playlists is simply listed twice, and removeAll copes with that.
        List<FileInfoItem> removeList = new ArrayList<>();
        for (String listname : mPlaylistFilter) {
            // 获取m3u文件
            File file = M3uPlaylistParser.getPlaylistFile(listname, false);
            // 获取文件下的歌曲
            HashSet<String> namelist = readPlaylistNamelist(file);
            for (FileInfoItem item : fileList) {
                // Matching uses getFileName of the song, so the playlist's name set must hold
                // names in the same form.
                if (namelist.contains(getFileName(item.mFile))) {
                    removeList.add(item);
                }
            }
        }
        fileList.removeAll(removeList);
    }

    /**
     * 根据分类目录 读取歌曲文件
     * @param category 分类目录信息
     */
    private void readFilesInCategoryByTypeInternal(MediaCategoryItem category) {
        // Remembers the category for the later steps (tagging, deleting, writing playlists,
        // playback), which all read mCategoryItem.
        mCategoryItem = category;
        mRepository.readFilesInCategory(mCategoryItem, new MediaDataSource.ReadMediaCallback() {
            @Override
            public void onMediaRead(List filelist) {
                // A null result is treated as an empty category, so the view still receives a
                // list.
                if (filelist == null) {
                    filelist = new ArrayList<>();
                }
                updateWithFiles(filelist);
            }

        });
    }

    /**
     * 在播放列表中取出删除的项
     * @param removeList 已删除的文件
     */
    private void removeFilesFromPlaylist(List<FileInfoItem> removeList) {
        // 文件为空 或者大小为0的 直接返回
        if (removeList == null || removeList.size() <= 0) {
            return;
        }
        // 读取所有播放列表
        List<XmlPlaylistItem> playlists =
                XmlPlaylistParser.readPlaylistsList(mCategoryItem.getMediaType(), mCategoryItem.getSubType());
        // No playlists for this category's type and subtype means there is nothing to update.
        if (playlists == null || playlists.size() <= 0) {
            return;
        }
        // 读取每个列表的歌曲
        for (XmlPlaylistItem pl : playlists) {
            // Backed-up playlists are left untouched.
            if (pl.getBackuped()) {
                continue;
            }

            File plFile = M3uPlaylistParser.getPlaylistFile(pl.getName(), false);
            List<M3uItem> m3uItems = M3uPlaylistParser.readPlaylist(plFile);

            boolean isChanged = false;
            List<M3uItem> removeItems = new ArrayList<>();
            // Each playlist entry is compared with every deleted file's name. The inner break
            // stops at the first match, so an entry is collected only once.
            for (M3uItem m3uItem : m3uItems) {
                for (FileInfoItem item : removeList) {
                    String name = getFileName(item.getFile());
                    if (m3uItem.getFilename().equals(name)) {
                        removeItems.add(m3uItem);
                        isChanged = true;
                        break;
                    }
                }
            }

            // Only playlists that actually lost an entry are written back through the repository.
            if (isChanged) {
                // 从当前列表中删除要删除的歌曲
                m3uItems.removeAll(removeItems);
                mRepository.savePlaylist(pl.getName(), false, m3uItems);
            }
        }
    }

    /**
     * 扫描指定目录
     * @param dirs 待扫描的媒体目录
     * @param coreType 媒体类型
     */
    private void scanMediaFilesInternal(List<String> dirs, final MediaType coreType) {
        // Rescans the given directories for coreType. All four callbacks are empty, so nothing
        // here reacts to the scan's progress, result or errors.
        mRepository.scanMediaFiles(dirs, coreType, false,
                new MediaDataSource.ScanMediaFilesCallback() {
            @Override
            public void onScanningStart() {

            }

            @Override
            public void onScanningFinished() {

            }

            @Override
            public void onFilesFound(MediaType type, int count) {

            }

            @Override
            public void onErrorReported(int errorCode) {

            }
        });
    }

    /**
     * 设置标签
     * @param fileList 文件列表
     */
    private void setPlaylistsTag(List<FileInfoItem> fileList) {
        // An empty list skips all playlist reads.
        if (fileList.size() == 0) {
            return;
        }
        // 读取所有播放列表
        List<XmlPlaylistItem> filelist = XmlPlaylistParser.readPlaylistsList(
                mCategoryItem.getMediaType(), mCategoryItem.getSubType());
        // Rebuilds the filter from playlists that still exist for this type and subtype and are
        // not backed up. A deleted or backed-up playlist therefore drops out of mPlaylistFilter.
        List<String> actualFilter = new ArrayList<>();
        // 只保留过滤列表中仍然存在且未备份的播放列表
        for (XmlPlaylistItem item : filelist) {
            if (item == null || item.getBackuped()) {
                continue;
            }
            if (mPlaylistFilter.contains(item.getName())) {
                actualFilter.add(item.getName());
            }
        }
        // clear followed by addAll keeps the same list object, so a list handed in through
        // setFilter sees the pruning too.
        mPlaylistFilter.clear();
        mPlaylistFilter.addAll(actualFilter);

        // 读取列表名
        List<String> playlists = XmlPlaylistParser.readPlaylistsNameList(
                mCategoryItem.getMediaType(), mCategoryItem.getSubType(), false);
        // 剔除过滤列表
        playlists.removeAll(mPlaylistFilter);
        // 遍历得到的列表名
        for (String listname : playlists) {
            // 读取m3u列表中的所有歌曲名
            File file = M3uPlaylistParser.getPlaylistFile(listname, false);
            HashSet<String> namelist = readPlaylistNamelist(file);

            // 给播放列表中存在的歌曲打上标记
            for (FileInfoItem item : fileList) {
                if (namelist.contains(getFileName(item.mFile))) {
                    // Appends one bracketed name per playlist holding the song. A song in Road and
                    // Gym gets "[Road][Gym]", in the name list's order. Tags are only ever
                    // appended, which is why refresh empties them first.
                    item.mTag = item.mTag + "[" + listname + "]";
                }
            }
        }
    }

    /**
     * 排序文件列表
     * @param fileList 文件列表
     */
    private void sortFileList(List<FileInfoItem> fileList) {
        // The sorting type and order are read from the app's defaults once per sort, when this
        // comparator is created.
        Collections.sort(fileList, new Comparator<FileInfoItem>() {
            final FilesSortingType sortingType = FilesSortingType.Companion.getDefaultType(mContext);
            final SortingOrder order = SortingOrder.Companion.getDefaultType(mContext, "files");

            // Compares the lowercased metadata title, or the file name when the title is null or
            // empty, using the default locale's collator. If getting or using the collator throws,
            // plain String.compareTo is used instead.
            private int getFileDiff(FileInfoItem item1, FileInfoItem item2) {
                String name1;
                String name2;

                if (item1.mMetaInfo.getTitle() != null && !item1.mMetaInfo.getTitle().isEmpty()) {
                    name1 = item1.mMetaInfo.getTitle().toLowerCase();
                } else {
                    name1 = item1.mFile.getName().toLowerCase();
                }

                if (item2.mMetaInfo.getTitle() != null && !item2.mMetaInfo.getTitle().isEmpty()) {
                    name2 = item2.mMetaInfo.getTitle().toLowerCase();
                } else {
                    name2 = item2.mFile.getName().toLowerCase();
                }

                try {
                    return RuleBasedCollator.getInstance(Locale.getDefault()).compare(name1, name2);
                } catch (Exception ex) {
                    return name1.compareTo(name2);
                }
            }

            @Override
            public int compare(FileInfoItem item1, FileInfoItem item2) {
                long diff = 0;
                // -1 is the starting value. It is also what a MODIFIED pair with item1 older
                // keeps, and what any sorting type other than MODIFIED or NAME returns.
                int compareResult = -1;

                switch (sortingType) {
                    case MODIFIED:
                        // Example: item1 modified at 2000 ms and item2 at 1000 ms gives diff 1000
                        // and result 1, so older files come first. DECREASE negates this to -1, so
                        // newer files lead. Equal times fall back to name order.
                        diff = item1.mFile.lastModified() - item2.mFile.lastModified();
                        if (diff > 0) {
                            compareResult = 1;
                        } else if (diff == 0) {
                            compareResult = getFileDiff(item1, item2);
                        }
                        switch (order) {
                            case DECREASE:
                                compareResult = -compareResult;
                                break;

                            default:
                                break;
                        }
                        break;
                    case NAME:
                        // INCREASE uses the name comparison as is and DECREASE negates it; any
                        // other order keeps the -1 default.
                        switch (order) {
                            case INCREASE:
                                compareResult = getFileDiff(item1, item2);
                                break;

                            case DECREASE:
                                compareResult = -getFileDiff(item1, item2);
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }


                return compareResult;
            }
        });
    }

    /**
     * Builds the displayed list. Only existing regular files are wrapped, each unchecked with an
     * empty tag and the category's type and subtype. Songs of filtered playlists are then removed
     * before tagging, so tags are set only on what remains. The sorted result is shown with
     * isSortList true.
     */
    private void updateWithFiles(List<MediaFileItem> filelist) {
        List<FileInfoItem> sourceList = new ArrayList<>();
        if (filelist != null && filelist.size() > 0) {
            checkFileExistent(filelist);
            for (MediaFileItem item : filelist) {
                sourceList.add(new FileInfoItem(new File(item.getName()),
                        FileInfoItem.TYPE_NOCHECKED, "",
                        mCategoryItem.getMediaType(), mCategoryItem.getSubType()));
            }
        }

        executeFilter(sourceList);
        setPlaylistsTag(sourceList);
        sortFileList(sourceList);

        mView.showFiles(sourceList, true);
    }

    @Override
    public void addFilesToPlaylist(List<FileInfoItem> fileList, String playlistname) {
        // The task creates, updates and dismisses the progress dialog itself.
        new addFilesToPlaylistTask(fileList, playlistname).execute();
    }

    @Override
    public void addNewPlaylist(String playlistname, MediaType extension, MediaType subType, boolean isPrivate) {
        mRepository.addNewPlaylist(playlistname, extension, subType, isPrivate);
    }

    @Override
    public void deleteFiles(List<FileInfoItem> removefileList) {
        // Deletion runs in deleteFilesTask's background step; the view learns the outcome through
        // updateAfterDeleting.
        new deleteFilesTask(removefileList).execute();
    }

    /**
     * 删除文件异步任务
     */
    private class deleteFilesTask extends AsyncTask {
        private List<FileInfoItem> mFiles;
        /**
         * Number of files asked to be deleted; onPostExecute reports it next to the number
         * actually deleted.
         */
        private int total = 0;

        deleteFilesTask(List<FileInfoItem> removefileList) {
            mFiles = removefileList;
            total = mFiles == null ? 0 : mFiles.size();
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            List<FileInfoItem> deletedList = new ArrayList<>();
            List<String> directories = new ArrayList<>();

            if (mFiles != null && mFiles.size() > 0) {
                // Delete files and keep them in deletedList.
                for (FileInfoItem item : mFiles) {
                    try {
                        // A failed or throwing deletion leaves the item out of deletedList, so it
                        // is also left out of the playlist cleanup, the rescan and the count.
                        if (FileUtils.deleteFile(item.getFile())) {
                            deletedList.add(item);
                            // Outside folder categories, the distinct parent directories of
                            // deleted files are collected for the rescan. A folder category
                            // instead rescans its own name as the single directory.
                            if (mCategoryItem.getCategoryType() != CategoryType.FOLDER) {
                                String parentPath = FileUtils.getFileName(item.getFile().getParentFile());
                                if (!directories.contains(parentPath)) {
                                    directories.add(parentPath);
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }

            // Runs even when nothing was deleted, since removeFilesFromPlaylist returns at once on
            // an empty list.
            removeFilesFromPlaylist(deletedList);
            if (mCategoryItem.getCategoryType() == CategoryType.FOLDER) {
                directories.add(mCategoryItem.getName());
            }
            // Rescans only when at least one file actually went away.
            if (deletedList.size() > 0) {
                // Scanning among the source path involved.
                scanMediaFilesInternal(directories, mCategoryItem.getMediaType());
            }
            // mFiles is swapped for the deleted subset. With 5 requested and 3 deleted, the view
            // gets updateAfterDeleting(list of 3, 3, 5).
            mFiles = deletedList;

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            mView.updateAfterDeleting(mFiles, mFiles.size(), total);
        }
    }

    /**
     * 添加文件到播放列表的异步任务
     */
    private class addFilesToPlaylistTask extends AsyncTask {
        String mPlaylist;
        private List<MediaFileItem> mItems;

        addFilesToPlaylistTask(List<FileInfoItem> fileList, String playlistname) {
            mItems = new ArrayList<>();
            if (fileList != null && fileList.size() > 0) {
                for (FileInfoItem item : fileList) {
                    // Items are built from file names plus this category's type and subtype at
                    // construction time, so mCategoryItem must already be set.
                    mItems.add(new MediaFileItem(getFileName(item.getFile()), mCategoryItem.getMediaType(), mCategoryItem.getSubType()));
                }
            }
            mPlaylist = playlistname;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Sleeps 500 ms before and after the write, so the task takes at least one second and
            // the dialog stays up at least that long.
            SystemClock.sleep(500);
            mRepository.addFilesToPlaylist(mItems, mPlaylist, new MediaDataSource.WritePlaylistCallback() {
                @Override
                public void onStateUpdated(int step, int total) {
                    // Progress goes through mHandler as message 2, with text such as "(3/10)" for
                    // step 3 of 10. The view is therefore updated on the handler's thread, not on
                    // the callback's.
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = "(" + step + "/" + total + ")";
                    mHandler.sendMessage(msg);
                }
            });
            SystemClock.sleep(500);

            return null;
        }

        @Override
        protected void onPreExecute() {
            // 只显示 创建对话框（无需计算已传输的文件数目）
            mView.showWriteFilesToPlaylistProgressDialog(CategoryContract.View.DIALOG_CREATE, null);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Finish: clear the file list and dismiss the dialog.
            mView.showFiles(null, false);
            mView.showWriteFilesToPlaylistProgressDialog(CategoryContract.View.DIALOG_DISMISS, null);
        }
    }


    @Override
    public void refresh(List<FileInfoItem> fileList) {
        // Tags are rebuilt only after onPlaylistChanged marked them stale. With a null or empty
        // list the flag stays set for the next call.
        if (mIsPlaylistDirty == true) {
            if (fileList != null && fileList.size() > 0) {
                mIsPlaylistDirty = false;
                for (FileInfoItem item : fileList) {
                    // Old tags are cleared first because setPlaylistsTag only appends.
                    item.mTag = "";
                }
                setPlaylistsTag(fileList);
                mView.refreshFilelist();
            }
        }
    }

    @Override
    public void refreshWithSorting(List<FileInfoItem> fileList) {
        // Re-sorts with the current default type and order, and shows the same list object again.
        sortFileList(fileList);
        mView.showFiles(fileList, true);
    }

    @Override
    public void setFilter(List<String> filter) {
        // null empties the current filter. Any other list replaces it by reference, without a
        // copy.
        if (filter == null) {
            mPlaylistFilter.clear();
        } else {
            mPlaylistFilter = filter;
        }
    }

    @Override
    public List<String> getFilter() {
        return mPlaylistFilter;
    }

    @Override
    public void playItem(FileInfoItem fileItem) {
        // Only files whose name yields a known subtype (not ANY) are launched. The absolute path
        // is passed under the key fileName.
        if (fileItem != null) {
            String fileName = FileUtils.getFileName(fileItem.getFile());
            MediaType subType = FileUtils.getSubType(fileName);
            if (subType != MediaType.ANY) {
                Intent intent = PlayerIntent.create(mContext, subType);
                Bundle b = new Bundle();
                b.putString("fileName", fileItem.getFile().getAbsolutePath());
                intent.putExtras(b);
                mContext.startActivity(intent);
            }
        }
    }

    @Override
    public void playItems(List<FileInfoItem> fileList, int position) {
        File cacheDir = mContext.getExternalCacheDir();
        File tempfile = new File(cacheDir, "_tempplaylist.m3u");
        Intent intent;
        int nowPlaying = 0;
        List<M3uItem> newM3uList = new ArrayList<M3uItem>();
        // Only entries that are still files go into the temp playlist, so position is remapped.
        // With five items where item 1 is gone and position 3, the song lands at index 2. If the
        // item at position is itself not a file, nowPlaying stays 0.
        for (int n = 0; n < fileList.size(); n++) {
            FileInfoItem fileItem = fileList.get(n);
            if (isFile(fileItem.mFile)) {
                newM3uList.add(new M3uItem(fileItem.mFile.getAbsolutePath()));
                if (n == position) {
                    nowPlaying = newM3uList.size() - 1;
                }
            }
        }

        boolean listChanged = false;
        // The temp playlist is rewritten only when its entry count differs, or when any file name
        // at the same index differs. An unchanged list is not written again.
        List<M3uItem> oldM3uList = M3uPlaylistParser.readPlaylist(tempfile);
        if (oldM3uList.size() != newM3uList.size()) {
            listChanged = true;
        } else {
            for (int n = 0; n < newM3uList.size(); n++) {
                if (!oldM3uList.get(n).getFilename().equals(newM3uList.get(n).getFilename())) {
                    listChanged = true;
                    break;
                }
            }
        }

        if (listChanged) {
            M3uPlaylistParser.writePlaylist(tempfile, newM3uList);
        }

        // Temp playlist may cannot be created because of full of SD card.
        if (!tempfile.exists()) {
            mView.handleDiskFullError(position);
        } else {
            // Pass the temp playlist file name with the start position.
            intent = PlayerIntent.create(mContext, mCategoryItem.getSubType());
            Bundle b = new Bundle();
            // The player receives the temp playlist path encoded by URLParser with the start index
            // nowPlaying, and the category's subtype selects which player is created.
            b.putString("fileName", URLParser.getFileNameWithExtensionPosition(tempfile.getAbsolutePath(), nowPlaying, 0, null));
            intent.putExtras(b);
            mContext.startActivity(intent);
        }
    }

    @Override
    public void readFilesInCategoryByType(final MediaCategoryItem category) {
        // 创建新线程，优先等级1，读取列表项
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readFilesInCategoryByTypeInternal(category);
            }
        });
        // mCategoryItem is assigned on this new thread, not on the caller's.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void onScanningResultChanged(boolean bGroupChanged) {
        // Only group changes trigger a refresh. It is posted as message 1, so mView.refresh runs
        // on the handler's thread.
        if (bGroupChanged) {
            mHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onPlaylistChanged() {
        // Only marks the tags as stale; the next refresh(fileList) rebuilds them.
        mIsPlaylistDirty = true;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
        // Pairs with the constructor's registerCallback. Pending refresh and progress messages are
        // dropped, so none reach the view after stop.
        mRepository.unregisterCallback(this);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Message 1 refreshes the view, and message 2 updates the progress dialog with the text in
     * msg.obj; any other message goes to the default handling.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                if (mView != null) {
                    mView.refresh();
                }
            } else if (msg.what == 2) {
                if (mView != null) {
                    mView.showWriteFilesToPlaylistProgressDialog(CategoryContract.View.DIALOG_UPDATE, (String)msg.obj);
                }
            } else {
                super.handleMessage(msg);
            }
        }
    };
}
