/*
 * Wraps one media file with its state in a list: a check flag, a media type and subtype, a tag
 * string and a favourite flag. Each constructor binds the file to its own MediaMetaInfo. Title,
 * duration, size and display text are then read through that object, so the file must be set
 * before any getter is used.
 */
package com.dalbefen.nxplayer.classification;

import android.content.Context;
import android.text.Spanned;

import com.dalbefen.nxplayer.common.MediaMetaInfo;
import com.dalbefen.nxplayer.common.MediaType;

import java.io.File;

/**
 * 文件信息项，通过元数据信息读取歌曲的详情
 */
public class FileInfoItem {
    // 歌曲文件
    public File mFile;
    // 是否为checked状态
    public int mIsChecked;
    // 歌曲所属类型
    public MediaType mMediaType;
    // 歌曲所属子类型
    public MediaType mSubType;
    // 文件标签
    public String mTag;
    // 是否为收藏状态
    public boolean mIsFav = false;
    // 普通状态
    public static final int TYPE_NOCHECKED = 0;
    // checked状态
    public static final int TYPE_CHECKED = 1;

    // 音频元数据信息
    public MediaMetaInfo mMetaInfo = new MediaMetaInfo();

    /**
     * Short form: the type is ANY, the tag is empty, subType stays null and the item is not a
     * favourite.
     */
    public FileInfoItem(File file, int checkState) {
        mFile = file;
        // checkState is stored as the check state, TYPE_NOCHECKED or TYPE_CHECKED.
        mIsChecked = checkState;
        mMediaType = MediaType.ANY;
        mTag = "";

        // Binding the file here is what lets every getter below read metadata without further
        // setup.
        mMetaInfo.setFile(mFile);
    }

    public FileInfoItem(File file, int checkState, String extraTag, MediaType type, MediaType subType) {
        mFile = file;
        mIsChecked = checkState;
        mTag = extraTag;
        mMediaType = type;
        mSubType = subType;

        mMetaInfo.setFile(mFile);
    }

    public FileInfoItem(File file, int checkState, String extraTag, boolean isFav,
                        MediaType type, MediaType subType) {
        mFile = file;
        mIsChecked = checkState;
        mTag = extraTag;
        mIsFav = isFav;
        mMediaType = type;
        mSubType = subType;

        mMetaInfo.setFile(mFile);
    }

    /**
     * 获取文件的标题
     * @return 返回标题，以下优先级
     *          1. 歌曲元数据信息中的标题
     *          2. 文件名
     */
    public String getTitle() {
        // The metadata title wins when it is non-null and non-empty. Otherwise File.getName() is
        // used, which keeps the extension: an untitled song.mp3 shows as "song.mp3".
        if (mMetaInfo.getTitle() != null && !mMetaInfo.getTitle().isEmpty()) {
            return mMetaInfo.getTitle();
        }

        return mFile.getName();
    }

    /**
     * 获取歌曲元数据信息中的歌曲时长
     * @return int 歌曲时长
     */
    public int getDuration() {
        return mMetaInfo.getDuration();
    }

    public File getFile() {
        return mFile;
    }

    /**
     * Size and the spanned summary are both formatted by MediaMetaInfo with the caller's Context;
     * this class adds no logic of its own.
     */
    public String getFileLength(Context context) {
        return mMetaInfo.getFileLength(context);
    }

    public Spanned getSpannedInfo(Context context, Boolean showDuration) {
        return mMetaInfo.getSpannedInfo(context, showDuration);
    }
}
