package com.dalbefen.nxplayer.classification.classification;

import com.dalbefen.nxplayer.base.BasePresenter;
import com.dalbefen.nxplayer.base.BaseView;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.sort.CategoryType;

import java.util.List;

/**
 * This specifies the contract between the view and the presenter.
 */
class ClassificationContract {

    /*Abstract view base on BaseView, it provides information about media categories*/
    interface View extends BaseView<Presenter> {
        int SCANNING_START = 0;
        int SCANNING_INPROGRESS = 1;
        int SCANNING_FINISHED = 2;

        void onNoSearchResult();

        /*Refresh the displayed categories*/
        void refresh(boolean reloadFromDB);

        /*Show media categories to user*/
        void showCategories(List<MediaCategoryItem> categories);

        /*Notify the user the scanning state*/
        void notifyScanningState(int state, String info);
    }

    /*
    * Abstract presenter base on BasePresenter
    * */
    interface Presenter extends BasePresenter {

        /*Read categories Synchronism or Asynchronous by MediaType and CategoryType*/
        void readCategoriesByType(MediaType type, CategoryType categoryType, boolean async);

        /*Update the favorite state of a category*/
        void updateFavorites(MediaCategoryItem target);

        /*Scan the Media files with root storage root*/
        void scanMediaFiles(String root, MediaType type);

        /*Scan the Media files in a folder*/
        void scanMediaFilesInFolder(String folder, MediaType type);

        /*Read Media files from the MediaStore*/
        void syncMediaStore();

        /*Fast scan of the Media files*/
        void fastScan();

        /*Upgrade the old database to new database*/
        void upgradeDatabase();

        /*Get the category name for remote play*/
        String getCategoryNameForRemotePlay(MediaCategoryItem item);

        /*Update the category arrangement*/
        void refreshWithSorting(List<MediaCategoryItem> categories);

        boolean isScanning();
    }
}
