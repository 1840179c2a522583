/*
 * Holds one playlist entry: its path, optional track info set by setTrackInfo, TV extension
 * fields, and metadata parsed on demand. getTitle prefers parsed metadata, then the stored title,
 * then a title derived from the file name; getSpannedInfo always parses before reading.
 */
package com.dalbefen.nxplayer.m3u;

import android.content.Context;
import android.text.Spanned;

import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaMetaInfo;

import java.io.File;

public class M3uItem {
    public String mFileName;
    public String mAlbum;
    public String mTitle;
    public int mDuration;
    public boolean mHasInfo;
    /**
     * Filled during M3uItemMerge grouping with the part of the title after the group's common
     * part.
     */
    public String mReserve = null; //Extra info

    private MediaMetaInfo mMetaInfo = null;

    public boolean mHasTVExtension;
    public String mTVId;
    public String mTVLogo;

    public M3uItem() {
        mHasInfo = false;
    }

    public M3uItem(String filename) {
        mFileName = filename;
        mHasInfo = false;
    }

    public String getFilename() {
        return mFileName;
    }

    /**
     * Example: album "A" and title "T" give "A - T"; with only one of them set, that one is
     * returned; with neither, null.
     */
    public String getInfo() {
        String info = null;
        if (mAlbum != null && !mAlbum.isEmpty()) {
            info = mAlbum;
        }

        if (mTitle != null && !mTitle.isEmpty()) {
            if (info == null || info.isEmpty()) {
                info = mTitle;
            } else {
                info += " - " + mTitle;
            }
        }
        return info;
    }

    public Spanned getSpannedInfo(Context context, Boolean fetchMediaInfo) {
        parseMeta();
        return mMetaInfo.getSpannedInfo(context, fetchMediaInfo);
    }

    /**
     * Metadata counts only once parseMeta has created it; before that the stored title or the file
     * name decides.
     */
    public String getTitle() {
        if (mMetaInfo != null &&
                mMetaInfo.getTitle() != null &&
                !mMetaInfo.getTitle().isEmpty()) {
            return mMetaInfo.getTitle();
        } else if (mTitle != null && !mTitle.isEmpty()) {
            return mTitle;
        }else {
            return FileUtils.getTitle(mFileName);
        }
    }

    public boolean isParsed() {
        return mMetaInfo != null && mMetaInfo.isParsed();
    }

    public void parseMeta() {
        // The metadata holder for mFileName is created once and reused, but parseMeta is called on
        // it on every call.
        if (mMetaInfo == null) {
            mMetaInfo = new MediaMetaInfo();
            mMetaInfo.setFile(new File(mFileName));
        }
        mMetaInfo.parseMeta();
    }

    public void setTrackInfo(int duration, String album, String title) {
        mDuration = duration;
        mAlbum = album;
        mTitle = title;
        mHasInfo = true;
    }
}
