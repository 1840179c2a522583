/*
 * Holds a version name and start time, defaulting to "none" and zero.
 */
package com.dalbefen.nxplayer.common;

class AppInfo {
    String mVersionName = "none";
    long mStartTime = 0;

    AppInfo() {
    }
}
