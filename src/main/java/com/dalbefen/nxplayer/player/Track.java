/*
 * Pairs one alternate source URI with the tag shown for it.
 */
package com.dalbefen.nxplayer.player;

import android.net.Uri;

public class Track {
    public Uri mUri;
    public String mTag;

    public Track(Uri uri, String tag) {
        mUri = uri;
        mTag = tag;
    }
}
