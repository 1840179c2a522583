/*
 * Callbacks a fragment implements: respond to a granted permission and update itself.
 */
package com.dalbefen.nxplayer.base;

public interface BaseFragment {

    void onPermissionGranted();

    void update();
}
