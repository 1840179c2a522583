/*
 * Drives the file browser: readFilesInFolder marks a folder current and lists it on a new thread,
 * keeping directories, media files and playlists, tagging each with the playlists that contain it,
 * sorting it, and handing the list to the view only if that folder is still current. The favourite
 * flag comes from one merged set of storage roots, the download folder and saved favourites.
 * Repository callbacks mark playlists dirty so that a later refresh re-tags the list, and re-list
 * the download folder after a scan. The constructor registers with the repository and stop
 * unregisters it.
 */
package com.dalbefen.nxplayer.fileexplorer;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.data.MediaDataSource;
import com.dalbefen.nxplayer.data.MediaRepository;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.model.MediaFileItem;
import com.dalbefen.nxplayer.model.PlaylistItem;
import com.dalbefen.nxplayer.remoteexplorer.DownloadHelper;
import com.dalbefen.nxplayer.sort.FilesSortingType;
import com.dalbefen.nxplayer.sort.SortingOrder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class FileExplorerPresenter
        implements FileExplorerContract.Presenter, MediaDataSource.Callback {

    @NonNull
    private MediaRepository mRepository;
    @NonNull
    private FileExplorerContract.View mView;

    /**
     * Filled by readFavouriteFolderList in the same order as the names it returns, so
     * getFavouriteFolder can map a shown index back to a File; null until that runs.
     */
    private List<File> mFavouriteFolderList = null;

    /**
     * Set by onPlaylistChanged; refresh re-tags only while this is true, then clears it.
     */
    private boolean mIsPlaylistDirty = false;
    /**
     * Volatile because listing threads read it while other callers may replace it through
     * readFilesInFolder or setCurrentFolder.
     */
    private volatile File mCurrentFolder = null;
    private Context mContext;

    FileExplorerPresenter(
            @NonNull MediaRepository repository,
            @NonNull FileExplorerContract.View fileExplorerView,
            @NonNull Context context) {

        mRepository = repository;
        // Callbacks can arrive as soon as the presenter exists; stop is the matching unregister.
        mRepository.registerCallback(this);
        mView = fileExplorerView;
        mContext = context;
        // Hands the presenter to the view only after every field is set.
        mView.setPresenter(this);
    }

    private void readFilesInFolderInternal(File folder) {
        // The header uses mCurrentFolder rather than the argument, so it shows whichever folder is
        // current when this thread runs.
        if (mCurrentFolder != null && FileUtils.isDirectory(mCurrentFolder)) {
            HashSet<String> foldersList = new HashSet<>();
            foldersList.addAll(FileUtils.getAllStorages(mContext));
            foldersList.add(DownloadHelper.Companion.getDownloadFolder());
            // A folder counts as favourite when its exact path string matches a storage root, the
            // download folder or a saved favourite; the set absorbs duplicates among the three
            // sources.
            foldersList.addAll(mRepository.readFavoriteFolders(MediaType.ANY));

            String folderName = mCurrentFolder.getPath();
            mView.showCurrentFolder(folderName);

            if (foldersList.contains(folderName)) {
                mView.showFavouriteState(true);
            } else {
                mView.showFavouriteState(false);
            }
        }

        List<FileInfoItem> itemList  = new ArrayList<>();
        if (folder != null && FileUtils.isDirectory(folder)) {
            // listFiles gives null for an unreadable folder; the empty list is then still shown,
            // clearing the previous contents.
            File[] files = folder.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (FileUtils.isValidDirectoryMediaFileOrPlaylist(Uri.fromFile(f))) {
                        itemList.add(new FileInfoItem(f));
                    }
                }

                // Tags are added inside repository callbacks, so whether they are in place before
                // sorting and showing depends on when the repository calls back.
                setPlaylistsTag(itemList);
                sortFileList(itemList);
            }
        }
        // A listing for a folder that is no longer current is dropped.
        synchronized (this) {
            // Identity covers the both-null case; otherwise equals compares paths, so a different
            // File object for the same folder still counts as current. Holding the presenter lock
            // keeps two listing threads from handing lists to the view at once.
            if (folder != mCurrentFolder && (folder == null || !folder.equals(mCurrentFolder))) {
                return;
            }
            mView.showItems(itemList);
        }
    }

    private void setPlaylistsTag(final List<FileInfoItem> itemList) {
        // With nothing to tag, the repository is not queried.
        if (itemList.size() == 0) {
            return;
        }

        mRepository.readPlaylists(new MediaDataSource.ReadPlaylistsCallback() {
            @Override
            public void onPlaylistsLoaded(List<PlaylistItem> playlists) {
                List<PlaylistItem> playlistsNameList = new ArrayList<>();

                if (playlists != null) {
                    for (PlaylistItem p : playlists) {
                        // Stream and ANY playlists are skipped, so only typed media playlists tag
                        // files.
                        if (p.getMediaType() != MediaType.STREAM && p.getMediaType() != MediaType.ANY) {
                            playlistsNameList.add(p);
                        }
                    }

                    for (final PlaylistItem curpl : playlistsNameList) {
                        final String curplname = curpl.getName();
                        // Each playlist is read separately, and its callback marks every listed
                        // file whose name appears among that playlist's entries.
                        mRepository.readPlaylist(
                                curplname,
                                curpl.isBackuped(),
                                new MediaDataSource.ReadPlaylistCallback(){
                                    @Override
                                    public void onItemsRead(List<M3uItem> items) {
                                        HashSet<String> fileNameList = new HashSet<>();
                                        for (M3uItem i : items) {
                                            fileNameList.add(i.getFilename());
                                        }

                                        for (FileInfoItem f : itemList) {
                                            // Tags accumulate: a file found in playlists Rock and
                                            // Road ends up as "[Rock][Road]", in the order the
                                            // callbacks arrive.
                                            if (fileNameList.contains(FileUtils.getFileName(f.mFile))) {
                                                f.mTag = f.mTag + "[" + curplname + "]";
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

    private void sortFileList(List<FileInfoItem> itemList) {
        Collections.sort(itemList, new Comparator<FileInfoItem>() {
            // Sort type and order are read once per sort, when the comparator is built.
            FilesSortingType sortingType = FilesSortingType.Companion.getDefaultType(mContext);
            SortingOrder order =
                    SortingOrder.Companion.getDefaultType(mContext, "files");

            private int getFileDiff(FileInfoItem lhs, FileInfoItem rhs) {
                // Case-insensitive name order, used for NAME and as the tie-break when
                // modification times are equal.
                return lhs.mFile.getName().toLowerCase().compareTo(rhs.mFile.getName().toLowerCase());
            }

            public int compare(FileInfoItem lhs, FileInfoItem rhs) {
                // Directories come before files whatever the sort type or order.
                if (FileUtils.isDirectory(lhs.mFile) && FileUtils.isFile(rhs.mFile)) {
                    return -1;
                } else if (FileUtils.isFile(lhs.mFile) && FileUtils.isDirectory(rhs.mFile)) {
                    return 1;
                }

                // Starts at -1, so an older lhs under MODIFIED, or a type or order the switches do
                // not handle, yields -1.
                int res = -1;
                switch (sortingType) {
                    case NAME:
                        switch (order) {
                            case INCREASE:
                                res = getFileDiff(lhs, rhs);
                                break;
                            case DECREASE:
                                res = 0 - getFileDiff(lhs, rhs);
                                break;
                        }
                        break;
                    case MODIFIED:
                        // Example: lhs modified at 2000 ms and rhs at 1000 ms gives diff 1000 and
                        // res 1, so the older file sorts first under INCREASE; DECREASE negates
                        // it.
                        long diff = lhs.mFile.lastModified() - rhs.mFile.lastModified();
                        if (diff > 0) {
                            res = 1;
                        } else if (diff == 0) {
                            res = getFileDiff(lhs, rhs);
                        }

                        switch (order) {
                            case DECREASE:
                                res = 0 - res;
                                break;
                        }
                        break;
                }

                return res;
            }
        });
    }

    /************************************
    * Override from FileExplorerContract.Presenter
    ************************************/

    public void addFileToPlaylist(File file, String playlistName) {
        // A null file is ignored; otherwise one entry built from the file's name, media type and
        // subtype is appended to the named playlist, and the write result is not acted on.
        if (file !=null) {
            List<MediaFileItem> items = new ArrayList<>();
            items.add(new MediaFileItem(
                    FileUtils.getFileName(file),
                    FileUtils.getMediaType(Uri.fromFile(file)),
                    FileUtils.getSubType(Uri.fromFile(file))
            ));
            mRepository.addFilesToPlaylist(
                    items,
                    playlistName,
                    new MediaDataSource.WritePlaylistCallback(){
                        @Override
                        public void onStateUpdated(int state, int type) {
                        }
                    });
        }
    }

    public void addNewPlaylist(
            String name, MediaType mediaType, MediaType subType, boolean autoSave
    ) {
        mRepository.addNewPlaylist(name, mediaType, subType, autoSave);
    }

    public File getFavouriteFolder(int favouriteIndex) {
        // Null when readFavouriteFolderList has not run yet or when the index is at or beyond the
        // list size.
        if (mFavouriteFolderList != null && favouriteIndex < mFavouriteFolderList.size()) {
            return mFavouriteFolderList.get(favouriteIndex);
        }
        return null;
    }

    /************************************
    * Override from MediaDataSource.Callback
    ************************************/

    public void onFolderFavoritesChanged(String folder, MediaType folderType, boolean isFolderFavorite) {
        mView.showFavouriteState(isFolderFavorite);
    }

    public void onPlaylistChanged() {
        // Only sets the flag; the next refresh call does the re-tagging.
        mIsPlaylistDirty = true;
    }

    public void onScanningResultChanged(boolean scannedSuccessfully) {
        // Re-lists only when the current folder's absolute path is the download folder; the scan
        // result flag is not consulted.
        if (mCurrentFolder != null &&
                mCurrentFolder.getAbsolutePath().equals(DownloadHelper.Companion.getDownloadFolder())) {
            readFilesInFolder(mCurrentFolder);
        }
    }

    public List<String> readFavouriteFolderList() {
        List<String> folderNameList  = new ArrayList<>();
        // Rebuilt on every call, in step with the returned names, so index i of one matches index
        // i of the other.
        mFavouriteFolderList = new ArrayList<>();
        List<String> folders = FileUtils.getAllStorages(mContext);
        folders.add(DownloadHelper.Companion.getDownloadFolder());
        if (folders.size() > 0) {
            for (String folder : folders) {
                File fd = new File(folder);
                mFavouriteFolderList.add(fd);
                // Storage roots and the download folder are named through FileUtils.getFileName,
                // while saved favourites below use File.getName, the last path segment.
                folderNameList.add(FileUtils.getFileName(fd));
            }
        }

        List<String> data = mRepository.readFavoriteFolders(MediaType.ANY);
        if (data.size() > 0) {
            for (String folder : data) {
                File fd = new File(folder);
                mFavouriteFolderList.add(fd);
                folderNameList.add(fd.getName());
            }
        }
        return folderNameList;
    }

    public void readFilesInFolder(final File folder) {
        // Set before the thread starts, so an older listing still running sees the change and
        // discards its result.
        mCurrentFolder = folder;

        // Each call starts its own thread; several can run at once, and only a listing for the
        // still-current folder reaches the view.
        new Thread(new Runnable() {
            @Override
            public void run() {
                readFilesInFolderInternal(folder);
            }
        }).start();
    }

    public void refresh(List<FileInfoItem> itemList) {
        // Does nothing unless a playlist changed since the last re-tag and there are items; tags
        // are emptied first because setPlaylistsTag appends to them.
        if (mIsPlaylistDirty && itemList != null && itemList.size() > 0) {
            mIsPlaylistDirty = false;
            for (FileInfoItem f : itemList) {
                f.mTag = "";
            }
            setPlaylistsTag(itemList);
            mView.refreshFilelist();
        }
    }

    public void refreshWithSorting(List<FileInfoItem> itemList) {
        // Sorts the given list in place with the current settings, then has the view redraw it.
        sortFileList(itemList);
        mView.refreshFilelist();
    }

    public void setCurrentFolder(File folder) {
        // Changes the current folder without listing it; a listing still running for another
        // folder will then be dropped.
        mCurrentFolder = folder;
    }

    public void updateFavoriteFolderList(File folder, boolean isFavorite) {
        List<String> favFolderList = new ArrayList<>();
        favFolderList.addAll(FileUtils.getAllStorages(mContext));
        favFolderList.add(DownloadHelper.Companion.getDownloadFolder());

        String folderName = FileUtils.getFileName(folder);
        // Storage roots and the download folder are already counted as favourites when listing, so
        // they are never written to the repository; other folders are saved under
        // FileUtils.getFileName of the folder.
        if (!favFolderList.contains(folderName)) {
            mRepository.updateFavoriteFolders(folderName, MediaType.ANY, isFavorite);
        }
    }

    /************************************
    * Override from BasePresenter
    ************************************/

    public void start() {
        if (mCurrentFolder != null) {
            // Re-lists the folder remembered from before, if there is one.
            readFilesInFolder(mCurrentFolder);
        }
    }

    public void stop() {
        mRepository.unregisterCallback(this);
    }
}
