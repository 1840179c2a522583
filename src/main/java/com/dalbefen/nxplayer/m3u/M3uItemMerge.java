/*
 * Groups consecutive playlist entries that share a TV id and logo into one displayed item, and
 * flattens groups back into entries. importList walks the entries in order, starting a new group
 * unless the entry and the current group both carry the TV extension with the same non-empty id
 * and the same logo; updateInfo then settles each group's title and groups are numbered by
 * position. exportList concatenates the groups' tracks in list order. getTitle defers to the first
 * track unless the group has several, and getSpannedInfo to the single track of a non-stream
 * group.
 */
package com.dalbefen.nxplayer.m3u;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class M3uItemMerge {
    public List<M3uItem> mTracks = new ArrayList<>();

    public String mTag;
    public MediaType mMediaType;
    public boolean mIsStream = false;
    /**
     * The group's 0-based position in the list importList returned.
     */
    public int mOriginalOrder = 0;
    public boolean mIsSelected = false;

    public boolean mHasTVExtension;
    public String mTVId;
    public String mTVLogo;

    /**
     * Taken from the first track, then replaced by the common title part for multi-track groups or
     * by the file name for a single untitled track.
     */
    private String mTitle;
    public String mAlbum;

    M3uItemMerge() {
        mIsSelected = false;
        mTag = "";
    }

    public String getFilename() {
        // The first track's name, or null for an empty group.
        if (mTracks.size() > 0) {
            return mTracks.get(0).getFilename();
        }
        return null;
    }

    public Spanned getSpannedInfo(Context context, Boolean fetchMediaInfo) {
        // Streams and groups with other than one track show the album parsed as HTML, or null
        // without one.
        if (mIsStream || mTracks.size() != 1) {
            if (mAlbum != null && !mAlbum.isEmpty()) {
                // fromHtml with a mode flag exists only from Android N; older versions use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return Html.fromHtml(mAlbum, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    return Html.fromHtml(mAlbum);
                }
            } else {
                return null;
            }
        } else { //Single track, not a stream
            return mTracks.get(0).getSpannedInfo(context, fetchMediaInfo);
        }
    }

    public String getTitle() {
        // Several tracks use the group title; otherwise the first track decides, so the group must
        // hold at least one track.
        if (mTracks.size() > 1) {
            return mTitle;
        } else {
            return mTracks.get(0).getTitle();
        }
    }

    public static List<M3uItem> exportList(List<M3uItemMerge> itemMergeList) {
        List<M3uItem> itemList = new ArrayList<>();
        if (itemMergeList != null && itemMergeList.size() > 0) {
            for (M3uItemMerge imm : itemMergeList) {
                // Groups with null or no tracks add nothing.
                if (imm.mTracks != null && imm.mTracks.size() > 0) {
                    itemList.addAll(imm.mTracks);
                }
            }
        }
        return itemList;
    }

    public static List<String> getGroupNameList(List<M3uItemMerge> itemMergeList) {
        List<String> groupNameList = new ArrayList<>();
        if (itemMergeList != null && itemMergeList.size() > 0) {
            for (M3uItemMerge imm : itemMergeList) {
                if (imm.mAlbum != null && !imm.mAlbum.isEmpty()) {
                    // Keeps each album once, in first-seen order; null or empty albums are
                    // skipped.
                    if (!groupNameList.contains(imm.mAlbum)) {
                        groupNameList.add(imm.mAlbum);
                    }
                }
            }
        }
        return groupNameList;
    }

    /**
     * Compares space-separated words position by position up to the shorter length and joins the
     * equal ones: "News 1 HD" and "News 2 HD" give "News HD". A null argument throws in split and
     * yields an empty string.
     */
    private static String getSamePartOfStrings(String str0, String str1) {
        try {
            String[] parts0 = str0.split(" ");
            String[] parts1 = str1.split(" ");
            int count = parts0.length > parts1.length ? parts1.length : parts0.length;
            String result = "";
            for (int i = 0; i < count; i++) {
                if (parts0[i].equals(parts1[i])) {
                    if (result.isEmpty()) {
                        result = parts0[i];
                    } else {
                        result += " " + parts0[i];
                    }
                }
            }
            return result;
        } catch (Exception exp) {
            return "";
        }
    }

    public static List<M3uItemMerge> importList(List<M3uItem> itemList) {
        List<M3uItemMerge> itemMergeList = new ArrayList<>();

        if (itemList != null && itemList.size() > 0) {
            M3uItemMerge currentGroup = null;
            // Carries the last non-empty album forward, so a new group without an album of its own
            // inherits the previous one.
            String album = null;

            for (M3uItem item : itemList) {
                boolean createNew = true;

                // Example: entries with id "x" and logo "l", again "x" and "l", then id "y" give
                // two groups; an entry lacking the extension or with an empty id always starts a
                // new group.
                if (currentGroup != null &&
                        item.mHasTVExtension &&
                        currentGroup.mHasTVExtension &&
                        isNotEmptyString(item.mTVId) &&
                        isNotEmptyString(currentGroup.mTVId) &&
                        isSameStrings(item.mTVId, currentGroup.mTVId) &&
                        isSameStrings(item.mTVLogo, currentGroup.mTVLogo) ) {

                    currentGroup.mTracks.add(item);
                    createNew = false;
                }

                if (createNew) {
                    currentGroup = new M3uItemMerge();
                    // The group's TV fields, title, media type and stream flag all come from its
                    // first entry.
                    currentGroup.mHasTVExtension = item.mHasTVExtension;

                    currentGroup.mTracks.add(item);
                    currentGroup.mTVId = item.mTVId;
                    currentGroup.mTVLogo = item.mTVLogo;
                    currentGroup.mTitle = item.mTitle;
                    currentGroup.mMediaType = FileUtils.getMediaType(item.mFileName);
                    currentGroup.mIsStream = FileUtils.isStream(item.mFileName);
                    if (item.mAlbum != null && !item.mAlbum.isEmpty()) {
                        album = item.mAlbum;
                    }
                    currentGroup.mAlbum = album;
                    itemMergeList.add(currentGroup);
                }
            }
        }

        // Runs for null or empty input too, returning an empty list.
        int orderNumber = 0;
        for (M3uItemMerge i : itemMergeList) {
            updateInfo(i);
            i.mOriginalOrder = orderNumber++;
        }
        return itemMergeList;
    }

    private static boolean isNotEmptyString(String s) {
        return s != null && !s.isEmpty();
    }

    private static boolean isSameStrings(String s1, String s2) {
        return (s1 == null && s2 == null) || (s1 != null && s1.equals(s2));
    }

    /*
    * Uses the common part of the track titles as the group title.
    */
    private static void updateInfo(M3uItemMerge group) {
        // Only the first two titles propose the common part, which is kept only if every track's
        // trimmed title contains it.
        if (group.mTracks.size() > 1) {
            String commonPart = getSamePartOfStrings(
                    group.mTracks.get(0).mTitle,
                    group.mTracks.get(1).mTitle
            );

            if (!commonPart.isEmpty()) {
                boolean allContain = true;
                for (M3uItem t : group.mTracks) {
                    // Example: "News 1 HD" and "News 2 HD" propose "News HD", which neither title
                    // contains as a substring, so the group keeps the first track's title.
                    if (t.mTitle == null || !t.mTitle.trim().contains(commonPart)) {
                        allContain = false;
                        break;
                    }
                }

                if (allContain) {
                    group.mTitle = commonPart;
                    for (M3uItem t : group.mTracks) {
                        String title = t.mTitle.trim();
                        // Example: "Sport HD" and "Sport FHD" share "Sport", so the group is
                        // titled "Sport" and the tracks keep "HD" and "FHD".
                        t.mReserve =  title.substring(title.indexOf(commonPart) + commonPart.length()).trim();
                    }
                }
            }
        } else if (group.mTracks.size() == 1) {
            // A single track without a title falls back to the last segment of its file name; a
            // group with no tracks is left unchanged.
            if (group.mTitle == null || group.mTitle.isEmpty()) {
                group.mTitle = new File(group.getFilename()).getName();
            }
        }
    }
}
