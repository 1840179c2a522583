/*
 * Holds one playable media entry: its URI, optional alternate tracks taken from a merged M3U
 * entry, display metadata and a play state. Metadata is filled lazily by parseMeta, which runs at
 * most once per instance because mParsed is set at its start, and several getters call it, so the
 * first such call may block on MediaMetadataRetriever. When mTracks is non-empty, getUri and
 * getCurrentTrackTag follow mTrackIndex and reset it to 0 when it is out of range; otherwise mUri
 * is the played URI. The m3u8/ts helpers rewrite mUri's extension in place.
 */
package com.dalbefen.nxplayer.player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.URLParameters;
import com.dalbefen.nxplayer.common.URLParser;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.m3u.M3uItemMerge;

import java.util.ArrayList;
import java.util.List;

public class Sample {
    private Uri mUri;
    public String mAlbum;
    private String mArtist;
    private int mBitrate;
    private int mDuration;
    private String mLogo; // TV Logo が設定されている場合
    private String mTitle;
    private String mMimeType;
    private String mResolution; // 解像度
    /**
     * Alternate sources of a merged M3U entry; it stays empty for single-source samples, and then
     * mUri is the played URI.
     */
    private List<Track> mTracks = new ArrayList<>();
    /**
     * Position in mTracks; readers and setCurrentTrackIndex put it back to 0 whenever it falls
     * outside the list.
     */
    private int mTrackIndex = 0;
    /**
     * Set before extraction starts, so a failed parse is never retried; copy() carries it over.
     */
    private boolean mParsed = false;
    /**
     * -1 means no constructor supplied a position.
     */
    private int mIndex = -1;
    public static final int PLAY_STATE_INITIAL = 0;
    public static final int PLAY_STATE_PAUSED = 1;
    public static final int PLAY_STATE_PLAYING = 2;
    private int mState = PLAY_STATE_INITIAL;

    private URLParameters mURLParameters = null;
    private String mExtendedInfo = null;

    public Sample() {
    }

    /**
     * A non-empty title from the parameters is kept, because parseMeta only derives a title when
     * mTitle is null or empty. Parsing runs at once without a Context, so the retriever is given
     * FileUtils.getFileName(mUri) rather than the URI.
     */
    public Sample(URLParameters parameters) {
        mURLParameters = parameters;
        if (mURLParameters.mTitle != null && !mURLParameters.mTitle.isEmpty()) {
            mTitle = mURLParameters.mTitle;
        }
        mUri = Uri.parse(mURLParameters.mFilename);

        parseMeta(null);
    }

    /**
     * With more than one merged item, each becomes a Track tagged with its mReserve, mUri starts
     * at the first, and duration -1 marks it unknown. With exactly one, that item's URI and
     * duration are used. Expects at least one item; metadata is parsed lazily later.
     */
    public Sample(M3uItemMerge m3uItemMerge, int index) {
        mIndex = index;

        if (m3uItemMerge.mTVLogo != null && !m3uItemMerge.mTVLogo.isEmpty()) {
            mLogo = m3uItemMerge.mTVLogo;
        }

        if (m3uItemMerge.mTracks.size() > 1) {
            mAlbum = m3uItemMerge.mAlbum;
            mTitle = m3uItemMerge.getTitle();
            mDuration = -1;

            for (M3uItem m3uItem : m3uItemMerge.mTracks) {
                mTracks.add(new Track(Uri.parse(m3uItem.getFilename()), m3uItem.mReserve));
            }

            mUri = mTracks.get(0).mUri;
        } else {
            M3uItem m3uItem = m3uItemMerge.mTracks.get(0);
            mUri = Uri.parse(m3uItem.getFilename());
            mDuration = m3uItem.mDuration;

            mAlbum = m3uItemMerge.mAlbum;
            mTitle = m3uItemMerge.getTitle();
        }
    }

    /**
     * Parses at once with the Context, so the retriever is handed the URI itself, which also
     * covers content URIs.
     */
    public Sample(Context context, Uri uri) {
        mUri = uri;
        parseMeta(context);
    }

    public Sample(Context context, Uri uri, int index) {
        this(context, uri);
        mIndex = index;
    }

    /**
     * Only stores the URI; metadata comes on the first getter that calls parseMeta.
     */
    public Sample(String filename) {
        mUri = Uri.parse(filename);
    }

    /**
     * Playlist values seed the fields; a later parse keeps the non-empty title, but replaces
     * duration when one is extracted, album when one is found, and always replaces artist.
     */
    public Sample(String filename, M3uItem m3uItem) {
        mUri = Uri.parse(filename);
        mAlbum = m3uItem.mAlbum;
        mDuration = m3uItem.mDuration;
        mTitle = m3uItem.mTitle;
    }

    public Sample(String filename, String title) {
        mUri = Uri.parse(filename);
        mTitle = title;
    }

    public Sample(String filename, int index) {
        this(filename);
        mIndex = index;
    }

    public Sample(String filename, M3uItem m3uItem, int index) {
        this(filename, m3uItem);
        mIndex = index;
    }

    public Sample(String filename, String title, int index) {
        this(filename, title);
        mIndex = index;
    }

    /**
     * The track list is shared, not cloned, so both samples then hold the same List. Because
     * mParsed is copied, a parsed source leaves this instance's bitrate, MIME type and resolution
     * as they were, since no further parse happens. Index, logo, URL parameters, track position
     * and state are not copied.
     */
    public void copy(Sample sample) {
        if (sample != null) {
            mUri = sample.mUri;
            mTracks = sample.mTracks;
            mAlbum = sample.mAlbum;
            mDuration = sample.mDuration;
            mTitle = sample.mTitle;
            mArtist = sample.mArtist;
            mParsed = sample.mParsed;
        }
    }

    public String getAlbum() {
        parseMeta(null);

        return mAlbum;
    }

    public String getArtist() {
        parseMeta(null);

        return mArtist;
    }

    public int getBitrate() {
        parseMeta(null);

        return mBitrate;
    }

    public int getCurrentTrackIndex() {
        return mTrackIndex;
    }

    /**
     * The reset to 0 persists and so also changes what getUri returns.
     */
    public String getCurrentTrackTag() {
        if (mTrackIndex < 0 || mTrackIndex >= mTracks.size()) {
            mTrackIndex = 0;
        }

        if (mTracks.size() > 0) {
            return mTracks.get(mTrackIndex).mTag;
        }

        return null;
    }

    /**
     * Joins artist and album, e.g. "A" and "B" give "A / B"; either one alone is returned bare,
     * and null comes back when both are missing.
     */
    public String getDescription() {
        String description = null;

        parseMeta(null);

        if (mArtist != null) {
            description = mArtist;
        }

        if (mAlbum != null) {
            if (description == null) {
                description = mAlbum;
            } else {
                description += (" / " + mAlbum);
            }
        }

        return description;
    }

    public int getDuration() {
        parseMeta(null);

        return mDuration;
    }

    public String getExtendedInfo() {
        return mExtendedInfo;
    }

    /**
     * A title is passed only when the URI is classified as a stream. Stream type, DRM scheme and
     * license URL are supplied only for samples built from URLParameters; otherwise they are null.
     */
    public String getFileNameForHistory() {
        String title = null;

        if (FileUtils.getMediaType(mUri) == MediaType.STREAM) {
            title = mTitle;
        }

        if (mURLParameters == null) {
            return URLParser.getFileNameWithExtensionStreamDRM(mUri.toString(), null, null, null, title);
        } else {
            return URLParser.getFileNameWithExtensionStreamDRM(mURLParameters.mFilename, mURLParameters.mStreamType, mURLParameters.mDRMScheme, mURLParameters.mDRMLicenseURL, title);
        }
    }

    public String getFilename() {
        return FileUtils.getFileName(mUri);
    }

    public int getIndex() {
        return mIndex;
    }

    public String getLogo() {
        return mLogo;
    }

    public String getMimetype() {
        parseMeta(null);

        return mMimeType;
    }

    public int getPlayState() {
        return mState;
    }

    public String getResolution() {
        parseMeta(null);

        return mResolution;
    }

    public String getTitle() {
        parseMeta(null);

        return mTitle;
    }

    /**
     * Appends the current track's tag in brackets, e.g. title "News" with tag "HD" gives "News
     * [HD]".
     */
    public String getTitleWithHQ() {
        String title;

        parseMeta(null);
        title = mTitle;

        String hq = getCurrentTrackTag();
        if (hq != null && !hq.isEmpty()) {
            title += " [" + hq + "]";
        }

        return title;
    }

    /**
     * Reports 1 for a sample without alternate tracks, since mUri is then its single source.
     */
    public int getTrackCount() {
        return mTracks.size() == 0 ? 1 : mTracks.size();
    }

    public List<String> getTrackTags() {
        List<String> trackTags = new ArrayList<String>();

        for (Track track : mTracks) {
            trackTags.add(track.mTag);
        }

        return trackTags;
    }

    public URLParameters getURLParameters() {
        return mURLParameters;
    }

    public Uri getUri() {
        if (mTracks.size() > 0) {
            if (mTrackIndex < 0 || mTrackIndex >= mTracks.size()) {
                mTrackIndex = 0;
            }

            return mTracks.get(mTrackIndex).mUri;
        }

        return mUri;
    }

    public boolean isReady() {
        return mParsed;
    }

    /**
     * Without a Context the retriever reads a file name; with one it reads the URI. The title
     * falls back from embedded metadata to a resolved display name, then to the last path segment,
     * each cleaned by FileUtils.getTitle.
     */
    public void parseMeta(Context context) {
        if (mParsed) {
            return;
        }

        // Set before any work so that an exception or a repeated call does not retry extraction.
        mParsed = true;

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        try {
            if (context != null) {
                mediaMetadataRetriever.setDataSource(context, mUri);
            } else {
                mediaMetadataRetriever.setDataSource(FileUtils.getFileName(mUri));
            }

            String artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String bitrate = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String mimeType = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            String title;
            if (mTitle == null || mTitle.isEmpty()) {
                title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                if (title == null || title.isEmpty()) {
                    // If resolving by Context gives nothing better than the plain file name, the
                    // last path segment is used instead.
                    title = FileUtils.getFileNameByUri(context, mUri);
                    if (title.equals(FileUtils.getFileName(mUri))) {
                        title = mUri.getLastPathSegment();
                    }

                    title = FileUtils.getTitle(title);
                }

                mTitle = title;
            }

            // Artist is always replaced, even with null, unlike album and MIME type below.
            mArtist = artist;

            if (bitrate != null && !bitrate.isEmpty()) {
                // A non-numeric value throws here and jumps to the catch block, leaving duration,
                // album, MIME type and resolution unset.
                mBitrate = Integer.parseInt(bitrate);
            }

            if (duration != null && !duration.isEmpty()) {
                mDuration = Integer.parseInt(duration);
            }

            if (album != null) {
                mAlbum = album;
            }

            if (mimeType != null) {
                mMimeType = mimeType;
            }

            if (width != null && !width.isEmpty() && height != null && !height.isEmpty()) {
                // E.g. width "1920" and height "1080" give "1920 x 1080".
                mResolution = width + " x " + height;
            }
        } catch (Exception e) {
            // Fallback title when extraction fails: last path segment minus its final extension,
            // e.g. "clip.mp4" becomes "clip", or the whole URI string when there is no segment.
            try {
                if ((mTitle == null || mTitle.isEmpty()) && mUri != null) {
                    if (mUri.getLastPathSegment() != null) {
                        mTitle = mUri.getLastPathSegment();

                        if (mTitle.lastIndexOf(".") >= 0) {
                            mTitle = mTitle.substring(0, mTitle.lastIndexOf("."));
                        }
                    } else {
                        mTitle = mUri.toString();
                    }
                }
            } catch (Exception exception) {
            }
        } finally {
            // Released in finally so the retriever is freed on both the success and the failure
            // path.
            try { mediaMetadataRetriever.release(); } catch (Exception ignored) { }
        }
    }

    /**
     * Any out-of-range index, including every index on a sample without tracks, selects 0.
     */
    public void setCurrentTrackIndex(int index) {
        if (index < 0 || index >= mTracks.size()) {
            mTrackIndex = 0;
        } else {
            mTrackIndex = index;
        }
    }

    public void setExtendedInfo(String extendedInfo) {
        mExtendedInfo = extendedInfo;
    }

    public void setPlayState(int playState) {
        mState = playState;
    }

    /**
     * Replaces every ".m3u8" in the whole URI string, and only for URIs FileUtils treats as
     * streams. Only mUri changes; getUri still returns the track URI when tracks exist.
     */
    public boolean updateUriM3u8ToTs() {
        String uriString = mUri.toString();
        boolean updated = false;

        if (FileUtils.isStream(mUri) && uriString.contains(".m3u8")) {
            mUri = Uri.parse(uriString.replace(".m3u8", ".ts"));
            updated = true;
        }

        return updated;
    }

    /**
     * Mirrors the method above: every ".ts" occurrence becomes ".m3u8", e.g. "/live.ts" gives
     * "/live.m3u8".
     */
    public boolean updateUriTsToM3u8() {
        String uriString = mUri.toString();
        boolean updated = false;

        if (FileUtils.isStream(mUri) && uriString.contains(".ts")) {
            mUri = Uri.parse(uriString.replace(".ts", ".m3u8"));
            updated = true;
        }

        return updated;
    }
}
