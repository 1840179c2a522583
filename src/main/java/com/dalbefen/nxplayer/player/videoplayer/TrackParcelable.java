/*
 * Carries one renderer's track list through a Parcel: a title and description, the track names, an
 * array of which tracks can be chosen, and the selected index. writeToParcel and the private
 * Parcel constructor must write and read the fields in the same order. CREATOR links that
 * constructor to the framework so the object can be rebuilt on the other side.
 */
package com.dalbefen.nxplayer.player.videoplayer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The track list of one renderer for the subtitle dialog: the names, which of them can be
 * played, and the selected position.
 */
public class TrackParcelable implements Parcelable {
    public String mTitle;
    public String mDescription;
    public int mSelectedIndex;
    public List<String> mTracks;
    /**
     * Goes with mTracks by position: mEnables[i] tells whether mTracks.get(i) can be selected, so
     * both need the same length.
     */
    public boolean[] mEnables;

    public TrackParcelable(String title, String description, int selectedIndex, List<String> tracks, boolean[] enables) {
        mTitle = title;
        mDescription = description;
        mSelectedIndex = selectedIndex;
        mTracks = tracks;
        mEnables = enables;
    }

    private TrackParcelable(Parcel in) {
        mTitle = in.readString();
        mDescription = in.readString();
        mSelectedIndex = in.readInt();
        mTracks = new ArrayList<>();
        // readStringList fills the list it is given, so the list is created first. A null list
        // written by writeStringList comes back as an empty list, not null.
        in.readStringList(mTracks);
        // createBooleanArray returns null when a null array was written, so mEnables can be null
        // after unparcelling.
        mEnables = in.createBooleanArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeInt(mSelectedIndex);
        dest.writeStringList(mTracks);
        dest.writeBooleanArray(mEnables);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TrackParcelable> CREATOR = new Creator<TrackParcelable>() {
        @Override
        public TrackParcelable createFromParcel(Parcel in) {
            return new TrackParcelable(in);
        }

        @Override
        public TrackParcelable[] newArray(int size) {
            return new TrackParcelable[size];
        }
    };
}
