/*
 * Connects the media repository to the category view. Category reads go through
 * readCategoriesByTypeInternal and updateWithCategories, which remove categories that no longer
 * exist, mark favorites, sort the list, pass it to the view and may then start a fast rescan.
 * Scans, MediaStore syncs and database upgrades are started here, and their callbacks are turned
 * into Handler messages that mHandler turns into view calls. The constructor registers this object
 * with the repository and with the view, and stop undoes the repository registration. fastScan and
 * scanMediaFiles store a scan start time in preferences, and checkAndRescan reads it to start an
 * automatic rescan once more than a day has passed.
 */
package com.dalbefen.nxplayer.classification.classification;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.data.MediaDataSource;
import com.dalbefen.nxplayer.data.MediaRepository;
import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.network.httpserver.presenter.RepositoryHelper;
import com.dalbefen.nxplayer.sort.CategoriesSortingType;
import com.dalbefen.nxplayer.sort.CategoryType;
import com.dalbefen.nxplayer.sort.SortingOrder;

import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Listens to user actions from the UI, retrieves the data and updates
 * the UI as required.
 */
public class ClassificationPresenter implements ClassificationContract.Presenter
        , MediaDataSource.Callback {
    /*Handler message codes*/
    private static final int MSG_REFRESH = 1;
    /**
     * Codes 1 and 2 ask for view updates. Codes 11 to 13 are scan states that handleMessage maps
     * to the View's SCANNING_START, SCANNING_INPROGRESS and SCANNING_FINISHED constants.
     */
    private static final int MSG_NO_SEARCH_RESULT = 2;
    private static final int MSG_SCANNING_START = 11;
    private static final int MSG_SCANNING_INPROGRESS = 12;
    private static final int MSG_SCANNING_FINISHED = 13;

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. The product is computed in int,
     * which is large enough to hold it.
     */
    private final long INTERVAL_1DAY = 24 * 60 * 60 * 1000;
    private MediaRepository mRepository;
    private Context mContext;
    /**
     * Set to true by onPlaylistChanged.
     */
    private boolean mIsPlaylistDirty = false;
    /**
     * The media and category type of the last read request. updateFavState uses them to fetch
     * favorites for the same kind of list.
     */
    private MediaType mMediaType = MediaType.ANY;
    private CategoryType mCategoryType = CategoryType.FOLDER;
    /*View that will display information*/
    @NonNull
    private ClassificationContract.View mView;

    /*
    * Construct the object of ClassificationPresenter
    * */
    ClassificationPresenter(@NonNull MediaRepository repository, @NonNull ClassificationContract.View view, @NonNull Context context) {
        mRepository = repository;
        // The presenter registers as the repository callback before it binds to the view, so
        // repository events can arrive as soon as it is constructed.
        mRepository.registerCallback(this);
        mContext = context;
        mView = view;
        mView.setPresenter(this);
    }


    private void checkAndRescan() {
        // Auto-scan counts as enabled when the preference is absent, because the default is true.
        if (!PreferencesHandler.getBoolean(mContext, mContext.getString(R.string.pref_key_general_enableautoscan), true)) {
            return;
        }
        long scanningStartTime = PreferencesHandler.getLong(mContext, "scanning.start_time", -1);
        // -1 means no scan start time has ever been stored, so there is no baseline and no
        // automatic scan.
        if (scanningStartTime == -1) {
            return;
        }

        // Math.abs also treats a start time far in the future as stale, for example after the
        // clock has moved back. With a scan 25 hours ago the interval is 90,000,000 ms, which is
        // more than 86,400,000, so fastScan runs.
        long interval = System.currentTimeMillis() - scanningStartTime;
        if (Math.abs(interval) > INTERVAL_1DAY) {
            fastScan();
        }
    }

    private void checkCategoriesExistent(List<MediaCategoryItem> categories) {
        if (categories == null || categories.size() <= 0) {
            return;
        }

        // The loop walks backwards so that removing index i does not shift the items still to be
        // checked. The list is changed in place, so it must be mutable.
        for (int i = categories.size() - 1; i >= 0; i--) {
            MediaCategoryItem category = categories.get(i);
            if (!category.exists()) {
                categories.remove(i);
            }
        }
    }

    private void fastScanInternal() {
        // The counters live in this callback instance and start from zero on each scan. Each
        // onFilesFound call replaces the count for its type rather than adding to it, and a type
        // other than AUDIO, VIDEO or IMAGE leaves all counts as they were.
        mRepository.fastScan(new MediaDataSource.ScanMediaFilesCallback() {
            int audiocount = 0;
            int videocount = 0;
            int imagecount = 0;

            @Override
            public void onErrorReported(int error_code) {
                // An error is shown as in-progress text, not as a finished state, and the error
                // code is not included in the message.
                Message infoMessage = new Message();
                infoMessage.what = MSG_SCANNING_INPROGRESS;
                infoMessage.obj = mContext.getString(R.string.searcherror);
                mHandler.sendMessage(infoMessage);
            }

            @Override
            public void onFilesFound(MediaType type, int count) {
                switch (type) {
                    case AUDIO:
                        audiocount = count;
                        break;
                    case VIDEO:
                        videocount = count;
                        break;
                    case IMAGE:
                        imagecount = count;
                        break;
                }
                Message infoMessage = new Message();
                infoMessage.what = MSG_SCANNING_INPROGRESS;
                // The text shows all three counts, for example the in-progress label followed by
                // Audio(3) Video(0) Image(12), whatever media type is being scanned.
                String messageContent = mContext.getString(R.string.searchinprogress)
                        + mContext.getString(R.string.audio) + "(" + audiocount + ") "
                        + mContext.getString(R.string.video) + "(" + videocount + ") "
                        + mContext.getString(R.string.image) + "(" + imagecount + ")";

                infoMessage.obj = messageContent;
                mHandler.sendMessage(infoMessage);
            }

            @Override
            public void onScanningFinished() {
                mHandler.sendEmptyMessage(MSG_SCANNING_FINISHED);
            }

            @Override
            public void onScanningStart() {
                Message infoMessage = new Message();
                infoMessage.what = MSG_SCANNING_START;
                infoMessage.obj = mContext.getString(R.string.searchinprogress);
                mHandler.sendMessage(infoMessage);
            }
        });
    }

    private void readCategoriesByTypeInternal(final MediaType mediaType, final CategoryType categoryType) {
        // The types are stored before the read, so updateFavState uses the matching favorites when
        // the result arrives.
        mMediaType = mediaType;
        mCategoryType = categoryType;
        mRepository.readCategoriesByType(mediaType, categoryType, new MediaDataSource.ReadMediaCallback() {
            @Override
            public void onMediaRead(List categories) {
                if (categories == null) {
                    // A null result becomes an empty list, so updateWithCategories takes its
                    // no-result branch and the view receives an empty list instead of null.
                    categories = new ArrayList<>();
                }

                updateWithCategories(categories, mediaType);
            }
        });
    }

    private void scanMediaFilesInternal(List<String> pathList, final MediaType mediaType, boolean searchSubFolders) {
        // searchSubFolders is true when called from scanMediaFiles and false when called from
        // scanMediaFilesInFolder.
        mRepository.scanMediaFiles(pathList, mediaType, searchSubFolders, new MediaDataSource.ScanMediaFilesCallback() {
            int audiocount = 0;
            int videocount = 0;
            int imagecount = 0;
            // The requested type decides which counts appear in the progress text. The type passed
            // to onFilesFound only decides which counter is updated.
            MediaType searchType = mediaType;

            @Override
            public void onErrorReported(int error_code) {
                Message infoMessage = new Message();
                infoMessage.what = MSG_SCANNING_INPROGRESS;
                infoMessage.obj = mContext.getString(R.string.searcherror);
                mHandler.sendMessage(infoMessage);
            }

            @Override
            public void onFilesFound(MediaType type, int count) {
                switch (type) {
                    case AUDIO:
                        audiocount = count;
                        break;
                    case VIDEO:
                        videocount = count;
                        break;
                    case IMAGE:
                        imagecount = count;
                        break;
                }
                Message infoMessage = new Message();
                infoMessage.what = MSG_SCANNING_INPROGRESS;
                // If searchType matches none of the four cases, messageContent stays null and the
                // view receives null text.
                String messageContent = null;
                switch (searchType) {
                    case AUDIO:
                        messageContent = mContext.getString(R.string.searchinprogress)
                                + mContext.getString(R.string.audio) + "(" + audiocount + ")";
                        break;
                    case VIDEO:
                        messageContent = mContext.getString(R.string.searchinprogress)
                                + mContext.getString(R.string.video) + "(" + videocount + ")";
                        break;
                    case IMAGE:
                        messageContent = mContext.getString(R.string.searchinprogress)
                                + mContext.getString(R.string.image) + "(" + imagecount + ")";
                        break;
                    case ANY:
                        messageContent = mContext.getString(R.string.searchinprogress)
                                + mContext.getString(R.string.audio) + "(" + audiocount + ") "
                                + mContext.getString(R.string.video) + "(" + videocount + ") "
                                + mContext.getString(R.string.image) + "(" + imagecount + ")";
                        break;
                }

                infoMessage.obj = messageContent;
                mHandler.sendMessage(infoMessage);
            }

            @Override
            public void onScanningFinished() {
                mHandler.sendEmptyMessage(MSG_SCANNING_FINISHED);
            }

            @Override
            public void onScanningStart() {
                Message infoMessage = new Message();
                infoMessage.what = MSG_SCANNING_START;
                infoMessage.obj = mContext.getString(R.string.searchinprogress);
                mHandler.sendMessage(infoMessage);
            }
        });
    }

    /*
    * Rearrange categories items with arrange rule.
    * */
    private void sortCategories(List<MediaCategoryItem> categories) {
        // The comparator fields read the sorting type and order from preferences once for each
        // sort call, not once per comparison.
        Collections.sort(categories, new Comparator<MediaCategoryItem>() {
            /*
            * Favorites at beginning by default.
            * */
            CategoriesSortingType sortingType = CategoriesSortingType.Companion.getDefaultType(mContext);
            SortingOrder order = SortingOrder.Companion.getDefaultType(mContext, "categories");

            private int getCategoryDiff(MediaCategoryItem item1, MediaCategoryItem item2) {
                // NAME sorting uses a collator for the default locale and falls back to plain
                // String.compareTo if getting or using the collator throws. Any other sorting type
                // compares counts, and equal counts are ordered by lower-cased titles.
                switch (sortingType) {
                    case NAME: {
                        String title1 = item1.getTitle(mContext);
                        String title2 = item2.getTitle(mContext);
                        try {
                            return RuleBasedCollator.getInstance(Locale.getDefault()).compare(title1, title2);
                        } catch (Exception e) {
                            return title1.compareTo(title2);
                        }
                    }
                    default:
                        if (item1.getCount() > item2.getCount()) {
                            return 1;
                        } else if (item1.getCount() == item2.getCount()) {
                            String title1 = item1.getTitle(mContext);
                            String title2 = item2.getTitle(mContext);
                            return title1.toLowerCase().compareTo(title2.toLowerCase());
                        } else {
                            return -1;
                        }
                }
            }

            @Override
            public int compare(MediaCategoryItem item1, MediaCategoryItem item2) {
                /*Favorites at the beginning.*/
                if (item1.mIsFav && !item2.mIsFav) {
                    return -1;
                }
                if (!item1.mIsFav && item2.mIsFav) {
                    return 1;
                }
                if (order == SortingOrder.INCREASE) {
                    return getCategoryDiff(item1, item2);
                } else {
                    return -getCategoryDiff(item1, item2);
                }
            }
        });
    }

    private void updateFavState(List<MediaCategoryItem> categories) {
        if (categories == null || categories.size() <= 0) {
            return;
        }

        // favs.contains depends on how MediaCategoryItem defines equals.
        List<MediaCategoryItem> favs = mRepository.readFavoriteCategories(mMediaType, mCategoryType);
        if (favs == null) {
            // If no favorites list comes back, each category keeps the mIsFav value it already
            // had.
            return;
        }

        for (MediaCategoryItem category : categories) {
            category.mIsFav = favs.contains(category);
        }
    }

    /*
    * Filter, mark and sort the categories, then show them.
    * */
    private void updateWithCategories(List<MediaCategoryItem> categories, MediaType type) {
        if (categories != null && categories.size() > 0) {
            // Removing missing categories comes first, so favorites are marked and sorted only for
            // items that still exist. If every item is removed, the no-result message is not sent,
            // because that check looks only at the list as it arrived.
            checkCategoriesExistent(categories);
            updateFavState(categories);
            sortCategories(categories);
        } else {
            // No media data
            mHandler.sendEmptyMessage(MSG_NO_SEARCH_RESULT);
        }

        // The view is updated in both branches. checkAndRescan then runs after every read, so
        // showing an outdated library can start a fast scan.
        mView.showCategories(categories);

        checkAndRescan();
    }

    @Override
    public void fastScan() {
        // Only one scan runs at a time. The start time is stored before the scan begins, so the
        // one-day interval is measured from the start of the scan.
        if (isScanning()) {
            return;
        }

        long scanningStartTime = System.currentTimeMillis();
        PreferencesHandler.putLong(mContext, "scanning.start_time", scanningStartTime);
        fastScanInternal();
    }

    @Override
    public String getCategoryNameForRemotePlay(MediaCategoryItem item) {
        // A new RepositoryHelper is created for each call.
        RepositoryHelper helper = new RepositoryHelper(mRepository);
        return helper.getCategoryNameForRemotePlay(item);
    }

    /*
    * Whether the repository is currently scanning.
    * */
    @Override
    public boolean isScanning() {
        // A null repository counts as not scanning.
        return (mRepository != null) && mRepository.isScanning();
    }

    @Override
    public void onFavoritesChanged(MediaCategoryItem category) {
        /*Update the favorites status for current viewpager.*/
        mView.refresh(false);
    }

    @Override
    public void onPlaylistChanged() {
        mIsPlaylistDirty = true;
    }

    /*CallBack from the MediaDataSource when the scanner get the result.*/
    @Override
    public void onScanningResultChanged(boolean needRefresh) {
        // A refresh request is posted through mHandler instead of calling the view directly. When
        // needRefresh is false, nothing happens.
        if (needRefresh) {
            mHandler.sendEmptyMessage(MSG_REFRESH);
        }
    }

    @Override
    public void readCategoriesByType(final MediaType mediaType, final CategoryType categoryType, boolean async) {
        // When async is true, the read runs on a new thread, so updateWithCategories and
        // showCategories are called from that thread. When async is false, they run on the
        // caller's thread.
        if (async) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readCategoriesByTypeInternal(mediaType, categoryType);
                }
            }).start();
        } else {
            readCategoriesByTypeInternal(mediaType, categoryType);
        }
    }

    /*
    * Do the arrangements and set to view for display.
    * */
    @Override
    public void refreshWithSorting(List<MediaCategoryItem> categories) {
        // The list is sorted in place without removing missing categories or reloading favorites,
        // so the mIsFav values already set still decide the order.
        sortCategories(categories);
        mView.showCategories(categories);
    }

    @Override
    public void scanMediaFiles(String root, MediaType type) {
        if (mRepository.isScanning()) {
            return;
        }

        long scanningStartTime = System.currentTimeMillis();
        PreferencesHandler.putLong(mContext, "scanning.start_time", scanningStartTime);

        List<String> pathList = new ArrayList<>();
        // The root is compared with the localized "all storages" label. If they match, every
        // storage path from FileUtils is scanned, and otherwise only the given root is scanned.
        if (root.equals(mContext.getString(R.string.allstorages))) {
            pathList.addAll(FileUtils.getAllStorages(mContext));
        } else {
            pathList.add(root);
        }

        scanMediaFilesInternal(pathList, type, true);
    }

    @Override
    public void scanMediaFilesInFolder(String folder, MediaType type) {
        if (mRepository.isScanning()) {
            return;
        }

        // A folder scan does not store a start time, so it does not change when the next automatic
        // rescan happens. It also does not search subfolders.
        List<String> pathList = new ArrayList<>();
        pathList.add(folder);

        scanMediaFilesInternal(pathList, type, false);
    }

    /*
    * Refresh the view on start.
    * */
    @Override
    public void start() {
        mView.refresh(true);
    }

    @Override
    public void stop() {
        /*Presenter stop, unregister callback*/
        mRepository.unregisterCallback(this);
        // A null token removes every pending message, so no queued scan or refresh message reaches
        // the view after stop.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void syncMediaStore() {
        // A MediaStore sync is skipped while a scan is running. It does not store a scan start
        // time.
        if (isScanning()) {
            return;
        }

        mRepository.readMediaFilesFromMediaStore(new MediaDataSource.ScanMediaFilesCallback() {
            int audiocount = 0;
            int videocount = 0;
            int imagecount = 0;

            @Override
            public void onErrorReported(int error_code) {
                Message infoMessage = new Message();
                infoMessage.what = MSG_SCANNING_INPROGRESS;
                infoMessage.obj = mContext.getString(R.string.searcherror);
                mHandler.sendMessage(infoMessage);
            }

            @Override
            public void onFilesFound(MediaType type, int count) {
                switch (type) {
                    case AUDIO:
                        audiocount = count;
                        break;
                    case VIDEO:
                        videocount = count;
                        break;
                    case IMAGE:
                        imagecount = count;
                        break;
                }
                Message infoMessage = new Message();
                infoMessage.what = MSG_SCANNING_INPROGRESS;
                // Unlike the file scans, the text starts with the MediaStore label and an
                // ellipsis, followed by all three counts.
                String messageContent = mContext.getString(R.string.readmediastore) + "… "
                        + mContext.getString(R.string.audio) + "(" + audiocount + ") "
                        + mContext.getString(R.string.video) + "(" + videocount + ") "
                        + mContext.getString(R.string.image) + "(" + imagecount + ")";

                infoMessage.obj = messageContent;
                mHandler.sendMessage(infoMessage);
            }

            @Override
            public void onScanningFinished() {
                mHandler.sendEmptyMessage(MSG_SCANNING_FINISHED);
            }

            @Override
            public void onScanningStart() {
                Message infoMessage = new Message();
                infoMessage.what = MSG_SCANNING_START;
                infoMessage.obj = mContext.getString(R.string.readmediastore) + "… ";
                mHandler.sendMessage(infoMessage);
            }
        });
    }

    @Override
    public void updateFavorites(MediaCategoryItem target) {
        mRepository.updateFavoriteCategories(target);
    }

    @Override
    public void upgradeDatabase() {
        // Upgrade progress uses the same three scan states as the other operations. There is no
        // isScanning guard here, so an upgrade is started even while a scan is running.
        mRepository.upgradeDataBase(new MediaDataSource.UpgradeDatabaseCallback() {
            @Override
            public void onUpgradeFinished() {
                mHandler.sendEmptyMessage(MSG_SCANNING_FINISHED);
            }

            @Override
            public void onUpgradeProgress(int percent) {
                Message infoMessage = new Message();
                infoMessage.what = MSG_SCANNING_INPROGRESS;
                // For example, a progress of 40 produces the upgrade label followed by " 40%".
                infoMessage.obj = mContext.getString(R.string.upgradedatabaseinprogress) +
                        " " + percent + "%";
                mHandler.sendMessage(infoMessage);
            }

            @Override
            public void onUpgradeStart() {
                Message infoMessage = new Message();
                infoMessage.what = MSG_SCANNING_START;
                infoMessage.obj = mContext.getString(R.string.upgradedatabaseinprogress);
                mHandler.sendMessage(infoMessage);
            }
        });
    }


    /**
     * The no-argument Handler uses the Looper of the thread that constructs the presenter, so
     * messages are handled on that thread's loop, no matter which thread sent them.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mView != null) {
                switch (msg.what) {
                    case MSG_SCANNING_INPROGRESS:
                        // msg.obj holds the progress text built by the callbacks, and it can be
                        // null when no text case matched.
                        mView.notifyScanningState(ClassificationContract.View.SCANNING_INPROGRESS, (String) msg.obj);
                        break;

                    case MSG_SCANNING_FINISHED:
                        mView.notifyScanningState(ClassificationContract.View.SCANNING_FINISHED, null);
                        break;
                    case MSG_SCANNING_START:
                        mView.notifyScanningState(ClassificationContract.View.SCANNING_START, (String) msg.obj);
                        break;
                    case MSG_REFRESH:
                        /*Update viewpager for display the new categories*/
                        mView.refresh(true);
                        break;
                    case MSG_NO_SEARCH_RESULT:
                        /*No media files.*/
                        mView.onNoSearchResult();
                        break;
                    default:
                        // Unknown message codes go to the default Handler behavior.
                        super.handleMessage(msg);
                        break;
                }
            } else {
                super.handleMessage(msg);
            }
        }
    };
}
