/*
 * Callbacks through which a screen asks its host to load another screen or to report scan status.
 * Every method has an empty default, so implementers override only what they handle.
 */
package com.dalbefen.nxplayer.mainui;

import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.model.PlaylistItem;

public interface OnLoadFragmentHandler {
    default void onRequestLoadingCategory(MediaCategoryItem item) {};
    default void onRequestLoadingPlaylistEditor(PlaylistItem item) {};
    default void onRequestOpeningFile() {};
    default void onRequestLoadingPlaylistImporter(String playList) {};
    default void onRequestLoadingRemoteExplorer() {};
    default void onRequestLoadingSearchFile() {};
    default void onRequestScanningStatus(int dialogState, String message, boolean showDialog) {};
}
