package com.dalbefen.nxplayer.classification.category;

import com.dalbefen.nxplayer.base.BasePresenter;
import com.dalbefen.nxplayer.base.BaseView;
import com.dalbefen.nxplayer.classification.FileInfoItem;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.model.MediaCategoryItem;

import java.util.List;

/**
 * 分类页面契约类
 */
public class CategoryContract {
    interface View extends BaseView<Presenter> {

        /**
         * Values for step. Only DIALOG_UPDATE carries progressText, the "(step/total)" progress
         * text; create and dismiss pass null.
         */
        int DIALOG_CREATE = 0;

        int DIALOG_UPDATE = 1;

        int DIALOG_DISMISS = 2;

        void showFiles(List<FileInfoItem> fileList, boolean isSortList);

        void refresh();

        void refreshFilelist();

        /**
         * count is how many files were actually deleted, size how many were requested, e.g. 3 of
         * 5.
         */
        void updateAfterDeleting(List<FileInfoItem> removefileList, int count, int size);

        void handleDiskFullError(int position);

        void showWriteFilesToPlaylistProgressDialog(int step, String progressText);
    }

    interface Presenter extends BasePresenter {

        /**
         * 根据分类目录，读取列表
         * @param category 分类目录
         */
        void readFilesInCategoryByType(MediaCategoryItem category);

        /**
         * 添加文件到播放列表
         * @param playlistName 播放列表名
         * @param fileList 列表项目
         */
        void addFilesToPlaylist(List<FileInfoItem> fileList, String playlistName);

        /**
         * Creates a playlist through the repository for the given media type and subtype.
         */
        void addNewPlaylist(String playlistname, MediaType extension, MediaType subType, boolean isPrivate);

        /**
         * 刷新列表
         * @param fileList 文件列表
         */
        void refresh(List<FileInfoItem> fileList);

        /**
         * 刷新列表，带排序方式（默认）
         * @param fileList 文件列表
         */
        void refreshWithSorting(List<FileInfoItem> fileList);

        /**
         * Deletes asynchronously and then reports through updateAfterDeleting.
         */
        void deleteFiles(List<FileInfoItem> removefileList);

        void setFilter(List<String> filter);

        List<String> getFilter();

        /**
         * 播放item，调用媒体播放器
         * @param fileItem 文件信息
         */
        void playItem(FileInfoItem fileItem);

        /**
         * 将当前列表的文件存入临时播放列表中，然后播放
         * @param fileList 文件列表
         * @param position 播放的歌曲位置
         */
        void playItems(List<FileInfoItem> fileList, int position);
    }
}
