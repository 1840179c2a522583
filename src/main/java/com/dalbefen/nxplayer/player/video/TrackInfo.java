/*
 * Holds one track's type (one of the three TRACK_TYPE constants), MIME type and description, all
 * set once in the constructor.
 */
package com.dalbefen.nxplayer.player.video;

public class TrackInfo {
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;

    public int mType;
    public String mDesc;
    public String mMimetype;

    public TrackInfo(int type, String mime, String desc){
        mType = type;
        mMimetype = mime;
        mDesc = desc;
    }
}
