package com.dalbefen.nxplayer.common;

/**
 * One entry of the playback or open-media history: what was played, where, and how far.
 */
public class HistoryItem {
    public MediaType mType = MediaType.ANY;
    public String mLocation;
    public long mPosition;
    public long mDuration;

    public HistoryItem() {
    }

    public HistoryItem(MediaType type, String location) {
        this(type, location, 0, 0);
    }

    public HistoryItem(MediaType type, String location, long position, long duration) {
        mType = type;
        mLocation = location;
        mPosition = position;
        mDuration = duration;
    }

    public MediaType getType() {
        return mType;
    }

    public String getLocation() {
        return mLocation;
    }

    public long getPosition() {
        return mPosition;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * "position / duration" when the length is known, else empty.
     */
    public String getHistoryInfo() {
        return mDuration > 0 ? Utils.formatDuration((int) mPosition) + " / " + Utils.formatDuration((int) mDuration) : "";
    }
}
