/*
 * Reads and writes M3U playlists as lists of M3uItem, from a File or from a content Uri through a
 * ContentResolver. Both kinds of reader open a stream and pass it to a private line scanner. The
 * scanner skips blank and header lines and feeds each #EXTINF line into the item being built. It
 * ends that item at the next non-comment line and keeps it only when
 * FileUtils.isFileWithValidScheme accepts that location. writePlaylist is the inverse, and
 * insertPlaylist chains read, de-duplicate and write on one file, while the path helpers place a
 * playlist directly in the app's external folder or, when backuped, in a same-named subfolder.
 */
package com.dalbefen.nxplayer.m3u;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.dalbefen.nxplayer.common.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class M3uPlaylistParser {

    private final static String M3U_EXT = ".m3u";
    private final static String FILE_HEADER = "#EXTM3U";
    private final static String TRACK_INFO = "#EXTINF";
    public final static String TRACK_INFO_DIV = " - ";

    /**
     * Picks a thumbnail source from the first valid entry. An entry with TV attributes uses its
     * tvg-logo, a stream entry uses its own URL, and any other entry becomes a file Uri for its
     * path resolved against the playlist folder. Returns null when the file is missing or holds no
     * valid entry.
     */
    public static Uri getFirstItemThumbnailUriInPlaylist(String name, boolean backuped) {

        M3uItem item = readFirstItemInPlaylist(getPlaylistFile(name, backuped));
        if (item != null) {
            if (item.mHasTVExtension && item.mTVLogo != null) {
                return Uri.parse(item.mTVLogo);
            }
            String filename = item.getFilename();
            if (FileUtils.isStream(filename)) {
                return Uri.parse(filename);
            } else {
                // The backuped flag doubles as the relative flag, because only backuped playlists
                // have a folder to resolve against.
                return Uri.fromFile(new File(getItemFileNameInPlaylist(filename, name, backuped)));
            }
        }

        return null;
    }

    /**
     * Streams and paths starting with "/" come back unchanged. A relative name is joined to the
     * playlist's backup folder only when relative is true. For example, "a.mp3" in "mix" becomes
     * FileUtils.getFileName of the file <external>/mix/a.mp3.
     */
    public static String getItemFileNameInPlaylist(String filename, String playlistName, Boolean relative) {
        if (FileUtils.isStream(filename)) {
            return filename;
        } else {
            return relative && !filename.startsWith("/") ?  FileUtils.getFileName(new File(getPlaylistFolderName(playlistName, true), filename)) : filename;
        }
    }

    public static File getPlaylistFile(String name, boolean backuped) {
        return new File(getPlaylistFileName(name, backuped));
    }

    public static String getPlaylistFileName(String name, boolean backuped) {
        // Example: name "mix" gives <external>/mix/mix.m3u when backuped and <external>/mix.m3u
        // otherwise.
        return backuped ?  FileUtils.getAppExternalFolder() + "/" + name + "/" + name + M3U_EXT : FileUtils.getAppExternalFolder() + "/" + name + M3U_EXT;
    }

    public static String getPlaylistFolderName(String name, boolean backuped) {
        // Only backuped playlists have their own folder; the non-backuped case yields null.
        return backuped ?  FileUtils.getAppExternalFolder() + "/" + name : null;
    }

    /**
     * Existing entries keep their order and new ones are appended, then the whole file is
     * rewritten. The name set is not updated inside the loop, so two entries in list with the same
     * filename are both added.
     */
    public static void insertPlaylist(File file, List<M3uItem> list) {
        List<M3uItem> items = readPlaylist(file);
        HashSet<String> filenameSet = readPlaylistNamelist(file);
        for (M3uItem item : list) {
            if (!filenameSet.contains(item.getFilename())) {
                items.add(item);
            }
        }
        writePlaylist(file, items);
    }

    /**
     * Chooses between two forms. If tvg-name, tvg-id or group-title appears (a case-sensitive
     * check), the line is treated as IPTV attributes. Those are located in a lowercased copy but
     * cut from the original text, so their values keep their case. Otherwise the line is read as
     * "#EXTINF:duration,album - title".
     */
    private static void parseTrackInfo(M3uItem item, String content) {
        if (content.contains("tvg-name") || content.contains("tvg-id") || content.contains("group-title")) {

            String lcontent = content.toLowerCase();

            // Attribute entries carry no duration; writePlaylist writes this -1 back out.
            item.mDuration = -1;

            if (lcontent.contains("tvg-id")) {
                // The offset 8 is the length of tvg-id=" so the substring starts at the value,
                // which is then cut at the next quote: tvg-id="abc" gives "abc". The same pattern
                // follows with offsets 10 and 13.
                String tvid = content.substring(lcontent.indexOf("tvg-id=\"") + 8);
                tvid = tvid.substring(0, tvid.indexOf("\""));
                if (!tvid.isEmpty()) {
                    item.mTVId = tvid;
                }
            }

            if (lcontent.contains("tvg-name")) {
                String tvname = content.substring(lcontent.indexOf("tvg-name=\"") + 10);
                tvname = tvname.substring(0, tvname.indexOf("\""));
                if (!tvname.isEmpty()) {
                    item.mTitle = tvname;
                }
            }

            if (lcontent.contains("group-title")) {
                String tvgroup = content.substring(lcontent.indexOf("group-title=\"") + 13);
                tvgroup = tvgroup.substring(0, tvgroup.indexOf("\""));
                if (!tvgroup.isEmpty()) {
                    item.mAlbum = tvgroup;
                }
            }

            if (lcontent.contains("tvg-logo")) {
                String tvlogo = content.substring(lcontent.indexOf("tvg-logo=\"") + 10);
                tvlogo = tvlogo.substring(0, tvlogo.indexOf("\""));
                if (!tvlogo.isEmpty()) {
                    item.mTVLogo = tvlogo;
                }
            }

            // Falls back to the text after the last comma, e.g. #EXTINF:-1
            // group-title="News",Channel 1 gives title "Channel 1".
            if ((item.mTitle == null || item.mTitle.isEmpty()) && content.contains(",")) {
                item.mTitle = content.substring(content.lastIndexOf(",") + 1);
            }

            item.mHasInfo = true;
            // This flag makes writePlaylist emit the attribute form again and lets the thumbnail
            // lookup use the logo.
            item.mHasTVExtension = true;

        } else {
            // The duration sits between the first colon and the first comma: "#EXTINF:215,Artist -
            // Song" gives 215, and a non-numeric value becomes -1.
            String durationInfo = content.substring(content.indexOf(":") + 1, content.indexOf(","));
            try {
                item.mDuration = Integer.parseInt(durationInfo);
            } catch (Exception e) {
                item.mDuration = -1;
            }

            String trackInfo = content.substring(content.indexOf(",") + 1);
            // Only the first " - " splits: "A - B - C" gives album "A" and title "B - C".
            if (trackInfo.contains(TRACK_INFO_DIV)) {
                item.mAlbum = trackInfo.substring(0, trackInfo.indexOf(TRACK_INFO_DIV)).trim();
                item.mTitle = trackInfo.substring(trackInfo.indexOf(TRACK_INFO_DIV) + TRACK_INFO_DIV.length()).trim();
            } else {
                item.mTitle = trackInfo.trim();
            }

            item.mHasInfo = true;
        }
    }

    /**
     * Any exception is swallowed, so a failed open or parse returns null like a playlist with no
     * valid entry.
     */
    public static M3uItem readFirstItemInPlaylist(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        M3uItem item = null;

        try {
            InputStream in = cr.openInputStream(uri);
            if (in != null) {
                item = readFirstItemInPlaylist(in);
                in.close();
            }
        } catch (Exception ignored) {

        }

        return item;
    }

    public static M3uItem readFirstItemInPlaylist(File file) {
        M3uItem item = null;

        if (FileUtils.fileExists(file)) {
            try {
                FileInputStream in = new FileInputStream(file);
                item = readFirstItemInPlaylist(in);
                in.close();
            } catch (Exception ignore) {

            }
        }

        return item;
    }

    /**
     * Stops at the first location accepted by isFileWithValidScheme. A rejected location starts a
     * fresh item, so its #EXTINF data does not carry over to the next entry. Other lines starting
     * with "#" are skipped without resetting the item. The caller owns and closes the stream.
     */
    private static M3uItem readFirstItemInPlaylist(InputStream in) {
        M3uItem item = null;

        try {

            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(in));

            String content;
            M3uItem m3uItem = new M3uItem();

            while ((content = bufferReader.readLine()) != null) {
                content = content.trim();
                // Any line containing #EXTM3U anywhere is skipped, not only a leading header.
                if (content.isEmpty() || content.contains(FILE_HEADER)) {
                    continue;
                }

                if (content.startsWith(TRACK_INFO)) {
                    parseTrackInfo(m3uItem, content);
                } else if (!content.startsWith("#")) {
                    m3uItem.mFileName = content;
                    if (FileUtils.isFileWithValidScheme(m3uItem.mFileName)) {
                        item = m3uItem;
                        break;
                    } else {
                        m3uItem = new M3uItem();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Returns an empty list rather than null when the stream cannot be opened or reading fails.
     */
    public static List<M3uItem> readPlaylist(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        List<M3uItem> items = null;

        try {
            InputStream in = cr.openInputStream(uri);
            if (in != null) {
                items = readPlaylist(in);
                in.close();
            }
        } catch (Exception ignored) {

        }

        return items == null ? new ArrayList<>() : items;
    }

    /**
     * A missing file yields an empty list.
     */
    public static List<M3uItem> readPlaylist(File file) {
        List<M3uItem> items = new ArrayList<>();

        if (FileUtils.fileExists(file)) {
            try {
                FileInputStream in = new FileInputStream(file);
                items = readPlaylist(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return items;
    }

    /**
     * Same scanning rules as the single-item reader, but it collects every accepted entry. A read
     * error returns the entries parsed so far.
     */
    private static List<M3uItem> readPlaylist(InputStream in) {
        List<M3uItem> items = new ArrayList<>();

        try {
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(in));

            String content;
            M3uItem m3uItem = new M3uItem();

            while ((content = bufferReader.readLine()) != null) {
                content = content.trim();
                if (content.isEmpty() || content.contains(FILE_HEADER)) {
                    continue;
                }

                if (content.startsWith(TRACK_INFO)) {
                    parseTrackInfo(m3uItem, content);
                } else if (!content.startsWith("#")) {
                    m3uItem.mFileName = content;
                    if (FileUtils.isFileWithValidScheme(m3uItem.mFileName)) {
                        items.add(m3uItem);
                    }
                    // Reset after every location line, kept or not, so each entry takes only the
                    // #EXTINF lines that precede it.
                    m3uItem = new M3uItem();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * The names are the raw stored filenames, not resolved paths; insertPlaylist compares against
     * them.
     */
    public static HashSet<String> readPlaylistNamelist(File file) {
        List<M3uItem> items = readPlaylist(file);
        HashSet<String> names = new HashSet<>();
        for (M3uItem m3uItem : items) {
            names.add(m3uItem.getFilename());
        }

        return names;
    }

    /**
     * Overwrites the file. An item with TV extension gets an attribute line, an item with only
     * plain info gets "#EXTINF:duration, info", and any other item gets just its location line. On
     * an error the stack trace is printed and the file is left as far as it was written.
     */
    public static void writePlaylist(File file, List<M3uItem> items) {

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);

            // File header
            out.write(FILE_HEADER.getBytes());
            out.write("\n".getBytes());

            for (M3uItem m3uItem : items) {

                if (m3uItem.mHasTVExtension) {
                    // Example: duration -1, id "x", title "News" and group "TV" give #EXTINF:-1
                    // tvg-id="x" tvg-name="News" group-title="TV",News. parseTrackInfo reads the
                    // title back from tvg-name.
                    String info = TRACK_INFO + ":" + m3uItem.mDuration;
                    if (m3uItem.mTVId != null && !m3uItem.mTVId.isEmpty()) {
                        info += " tvg-id=\"" + m3uItem.mTVId + "\"";
                    }
                    if (m3uItem.mTitle != null && !m3uItem.mTitle.isEmpty()) {
                        info += " tvg-name=\"" + m3uItem.mTitle + "\"";
                    }
                    if (m3uItem.mTVLogo != null && !m3uItem.mTVLogo.isEmpty()) {
                        info += " tvg-logo=\"" + m3uItem.mTVLogo + "\"";
                    }
                    if (m3uItem.mAlbum != null && !m3uItem.mAlbum.isEmpty()) {
                        info += " group-title=\"" + m3uItem.mAlbum + "\"";
                    }
                    // The attributes come before the comma and the title after it.
                    info += ",";
                    if (m3uItem.mTitle != null && !m3uItem.mTitle.isEmpty()) {
                        info += m3uItem.mTitle;
                    }

                    // Bytes use the platform default charset, as does the InputStreamReader used
                    // when reading.
                    out.write(info.getBytes());
                    out.write("\n".getBytes());
                } else if (m3uItem.mHasInfo) {
                    // The space after the comma is removed again by the trim in parseTrackInfo.
                    out.write((TRACK_INFO + ":" + m3uItem.mDuration + ", " + m3uItem.getInfo()).getBytes());
                    out.write("\n".getBytes());
                }

                out.write(m3uItem.mFileName.getBytes());
                out.write("\n".getBytes());
            }

            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {

                }
            }
        }
    }
}
