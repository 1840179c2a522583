/*
 * Holds the values URLParser.parseURL pulls from a playback URL. Strings start as null and numbers
 * as 0, meaning not given.
 */
package com.dalbefen.nxplayer.common;

public class URLParameters {

    public String mFilename;
    public String mTitle;
    public int mIndex;
    public int mPosition;
    public String mStreamType;
    public String mDRMScheme;
    public String mDRMLicenseURL;

    public URLParameters() {
        mFilename = null;
        mTitle  = null;
        mIndex = 0;
        mPosition = 0;
        mStreamType = null;
        mDRMScheme = null;
        mDRMLicenseURL = null;
    }

}
