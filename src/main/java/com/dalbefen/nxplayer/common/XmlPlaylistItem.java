/*
 * Holds one playlist entry's name, media type, subtype and backup flag, as read and written by
 * XmlPlaylistParser.
 */
package com.dalbefen.nxplayer.common;

public class XmlPlaylistItem {

    String mName;
    public String getName() { return mName; }

	MediaType mMediaType;
	MediaType mSubType;

	public MediaType getMediaType() { return mMediaType; }
	public MediaType getSubType() { return mSubType; }

	boolean mBackuped;

	/**
	 * The parser creates an empty item and sets its fields one tag at a time.
	 */
	XmlPlaylistItem() {
	}

	public boolean getBackuped() { return mBackuped; }

	public XmlPlaylistItem(final String name, final MediaType type, final MediaType subType, final boolean backuped) {
	    mName = name;
	    mMediaType = type;
	    mSubType = subType;
	    mBackuped = backuped;
	}
}
