/*
 * Ties the M3uPlaylistParser helpers to one fixed reserved playlist name. The importer saves its
 * last imported channel list under that name and reads it back when no file name is given.
 */
package com.dalbefen.nxplayer.playlistimporter;

import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;

import java.io.File;
import java.util.List;

public class ReservedPlaylistParser extends M3uPlaylistParser {

    /**
     * Playlist name under which the last imported channel list is stored.
     */
    private static final String CHANNELLIST_FILENAME = "_iptv_";

    public static File getChannelListFile() {
        return new File(getChannelListFileName());
    }

    public static String getChannelListName() {
        return CHANNELLIST_FILENAME;
    }

    public static String getChannelListFileName() {
        // Builds the path through getPlaylistFileName with false as the second argument, the same
        // form the presenter uses for other playlists.
        return getPlaylistFileName(CHANNELLIST_FILENAME, false);
    }

    public static void insertChannels(List<M3uItem> list) {
        insertPlaylist(getChannelListFile(), list);
    }

    public static List<M3uItem> readChannels() {
        return readPlaylist(getChannelListFile());
    }

    public static void saveFileAsReserved(String playlist) {
        // Copies the source file into the reserved path unchanged, so the copy may also hold
        // non-stream entries.
        FileUtils.copyFileToAppDst(playlist, getChannelListFileName());
    }

    public static void writeChannels(List<M3uItem> list) {
        writePlaylist(getChannelListFile(), list);
    }
}
