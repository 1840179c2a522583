/*
 * Parcelable description of one media category (folder, artist, genre and other CategoryType
 * values), with its item count, media type and subtype, storage and a sample name. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them. Enums travel as
 * type-name strings and are restored through their Companion.getType. equals compares name, types
 * and storage only. The title and existence checks depend on the category type, since a FOLDER
 * name is a path.
 */
package com.dalbefen.nxplayer.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.sort.CategoryType;

import java.io.File;

public class MediaCategoryItem implements Parcelable {

    public static final Creator<MediaCategoryItem> CREATOR = new Creator<MediaCategoryItem>() {
        @Override
        public MediaCategoryItem createFromParcel(Parcel in) {
            return new MediaCategoryItem(in);
        }

        @Override
        public MediaCategoryItem[] newArray(int size) {
            return new MediaCategoryItem[size];
        }
    };
    private String mName;
    private final String mStorage;
    private final int mItemCount;
    private final MediaType mMediaType;
    private final CategoryType mCategoryType;
    private final MediaType mSubType;
    private final String mSampleName;

    /**
     * Mutable and carried through the parcel, but not part of equals; the public constructor
     * leaves it false.
     */
    public boolean mIsFav = false;

    @SuppressWarnings("deprecation")
    private MediaCategoryItem(Parcel in) {
        mName = in.readString();
        mItemCount = in.readInt();
        // Read order must match writeToParcel field for field, or values land in the wrong fields.
        mMediaType = MediaType.Companion.getType(in.readString());
        mSubType = MediaType.Companion.getType(in.readString());
        mCategoryType = CategoryType.Companion.getType(in.readString());

        mStorage = in.readString();
        mSampleName = in.readString();

        // The flag travels as a one-element boolean array, and the array read into has to match
        // that length.
        boolean[] isFavArray = new boolean[1];
        in.readBooleanArray(isFavArray);
        mIsFav = isFavArray[0];
    }

    public MediaCategoryItem(String name, int count, MediaType mediaType, MediaType subType, CategoryType categoryType, String storage, String sampleName) {
        mName = name;
        mItemCount = count;
        mMediaType = mediaType;
        mCategoryType = categoryType;
        mSubType = subType;
        mStorage = storage;
        mSampleName = sampleName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Count, sample name and favourite flag are ignored, so the same category with a refreshed
     * count still compares equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean isSame = false;

        if (o instanceof MediaCategoryItem) {
            MediaCategoryItem item = (MediaCategoryItem)o;
            if (item.mName.equals(mName) && item.mMediaType == mMediaType &&
                    item.mSubType == mSubType && item.mCategoryType == mCategoryType && item.mStorage.equals(mStorage)) {
                isSame = true;
            }
        }

        return  isSame;
    }

    /**
     * For FOLDER the name is a path that must exist as a directory. For other types, storage
     * "root" always counts as present, and any other storage must exist as a path.
     */
    public boolean exists() {
        switch (mCategoryType) {
            case FOLDER:
                File folder = new File(mName);
                return  FileUtils.fileExists(folder) && FileUtils.isDirectory(folder);
            default:
                return mStorage.equals("root") || FileUtils.fileExists(new File(mStorage));
        }
    }

    public CategoryType getCategoryType() {
        return mCategoryType;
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

    public String getSampleName() {
        return mSampleName;
    }

    public String getStorage() {
        return mStorage;
    }

    public MediaType getSubType() {
        return mSubType;
    }

    public String getTitle() {
        switch (mCategoryType) {
            case FOLDER:
                // The folder title is the last path segment: "/sdcard/Music" gives "Music".
                return new File(mName).getName();
            default:
                return mName;
        }
    }

    public String getTitle(Context context) {
        switch (mCategoryType) {
            case FOLDER:
                return new File(mName).getName();
            case ARTIST:
                // "Unknown" is replaced with the localized string only when a context is given;
                // otherwise the raw name is returned.
                return (mName.equals("Unknown") && context != null) ? context.getString(R.string.unknownartist) : mName;
            case GENRE:
                return (mName.equals("Unknown") && context != null) ? context.getString(R.string.unknowngenre) : mName;
            default:
                return mName;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mName);
        dest.writeInt(mItemCount);
        dest.writeString(mMediaType.typeName());
        dest.writeString(mSubType.typeName());
        dest.writeString(mCategoryType.typeName());
        dest.writeString(mStorage);
        dest.writeString(mSampleName);

        boolean[] isFavArray = new boolean[] { mIsFav };
        dest.writeBooleanArray(isFavArray);
    }
}
