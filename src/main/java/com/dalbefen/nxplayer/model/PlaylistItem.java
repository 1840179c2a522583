/*
 * Parcelable description of a saved playlist: its name, entry count, backuped flag, media type and
 * subtype. Its absolute file name is built by M3uPlaylistParser, so the backuped flag picks
 * between the app's external folder and a same-named subfolder. The Parcel constructor reads
 * fields in the order writeToParcel writes them. Enums go as type-name strings and the flag as a
 * one-element boolean array.
 */
package com.dalbefen.nxplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;

public final class PlaylistItem implements Parcelable {

    public static final Creator<PlaylistItem> CREATOR = new Creator<PlaylistItem>() {
        @Override
        public PlaylistItem createFromParcel(Parcel in) {
            return new PlaylistItem(in);
        }

        @Override
        public PlaylistItem[] newArray(int size) {
            return new PlaylistItem[size];
        }
    };
    private final String mName;
    private final int mItemCount;
    private final boolean mBackuped;
    private final MediaType mMediaType;
    private final MediaType mSubType;

    @SuppressWarnings("deprecation")
    private PlaylistItem(Parcel in) {
        mName = in.readString();
        mItemCount = in.readInt();
        mMediaType = MediaType.Companion.getType(in.readString());
        mSubType = MediaType.Companion.getType(in.readString());

        // The array length has to match the single element written by writeToParcel.
        boolean[] isBackupedArray = new boolean[1];
        in.readBooleanArray(isBackupedArray);
        mBackuped = isBackupedArray[0];
    }

    public PlaylistItem(String name, int count, boolean backuped, MediaType mediaType, MediaType subType) {
        mName = name;
        mItemCount = count;
        mBackuped = backuped;
        mMediaType = mediaType;
        mSubType = subType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Example: "mix" backuped gives <external>/mix/mix.m3u; not backuped it gives
     * <external>/mix.m3u.
     */
    public String getAbsoluteName() {
        return M3uPlaylistParser.getPlaylistFileName(mName, mBackuped);
    }

    public int getCount() {
        return mItemCount;
    }

    public MediaType getMediaType() {
        return mMediaType;
    }

    public String getName() {
        return mName;
    }

    public MediaType getSubType() {
        return mSubType;
    }

    public boolean isBackuped() {
        return mBackuped;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mName);
        dest.writeInt(mItemCount);
        dest.writeString(mMediaType.typeName());
        dest.writeString(mSubType.typeName());

        boolean[] isBackupedArray = new boolean[] { mBackuped };
        dest.writeBooleanArray( isBackupedArray);
    }
}
