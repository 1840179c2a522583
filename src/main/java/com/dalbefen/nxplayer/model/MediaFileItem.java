/*
 * Holds a media file's name with its media type and subtype. All three are set at construction and
 * only read back, since nothing shown reassigns them.
 */
package com.dalbefen.nxplayer.model;

import com.dalbefen.nxplayer.common.MediaType;

public class MediaFileItem {

    private String mName;
    private final MediaType mMediaType;
    private final MediaType mSubType;

    public MediaFileItem(String name, MediaType mediaType, MediaType subType) {
        mName = name;
        mMediaType = mediaType;
        mSubType = subType;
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

}
