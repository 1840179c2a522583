/*
 * Builds a pickable track list for one ExoPlayer renderer and writes the user's pick back into the
 * track selector. createTrackParcelable reads the renderer's track groups and names each track
 * from its format. It marks which tracks the renderer handles and keeps a map from list position
 * to group and track, with a "disabled" entry at position 0. handleTrackSelected relies on the
 * stored map, renderer index, groups, adaptive flags and override, so it only acts after
 * createTrackParcelable has run. A pick either disables the renderer or sets a single-track
 * override through the selector parameters.
 */
package com.dalbefen.nxplayer.player.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.dalbefen.nxplayer.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExoTrackSelectionHelper2 {
    private TrackGroupArray mTrackGroups;
    /**
     * One flag per track group: true only when a selection factory exists, the renderer reports
     * adaptive support and the group has more than one track.
     */
    private boolean[] mTrackGroupsAdaptive;
    private final DefaultTrackSelector selector;
    /**
     * List position of the preselected track, one higher than the media track index because of the
     * leading disabled entry.
     */
    private int mSelectedIndex = 0;
    private int mRendererIndex;
    private DefaultTrackSelector.SelectionOverride mOverride;
    private final TrackSelection.Factory adaptiveTrackSelectionFactory;
    /**
     * Entry i gives the group and track for list position i; entry 0 is a placeholder pair for the
     * disabled entry.
     */
    private List<Pair> mTrackIndexInfo;
    private boolean isDisabled;

    public ExoTrackSelectionHelper2(DefaultTrackSelector selector, TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.selector = selector;
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    private static String buildAudioPropertyString(Format format) {
        // Empty when either value is unknown; 2 channels at 48000 Hz gives "2ch, 48000Hz".
        return format.channelCount == Format.NO_VALUE || format.sampleRate == Format.NO_VALUE ? ""
                : format.channelCount + "ch, " + format.sampleRate + "Hz";
    }

    private static String buildBitrateString(Format format) {
        // A bitrate of 2500000 becomes "2.50Mbit"; Locale.US keeps the dot as decimal separator on
        // any device locale.
        return format.bitrate == Format.NO_VALUE ? ""
                : String.format(Locale.US, "%.2fMbit", format.bitrate / 1000000f);
    }

    private static String buildLanguageString(Format format) {
        // Undetermined or missing languages give an empty part, so they drop out of the joined
        // name.
        return TextUtils.isEmpty(format.language) || C.LANGUAGE_UNDETERMINED.equals(format.language) ? "" : format.language;
    }

    private static String buildResolutionString(Format format) {
        return format.width == Format.NO_VALUE || format.height == Format.NO_VALUE ? ""
                : "" + format.width + "x" + format.height;
    }

    private static String buildTrackIdString(Format format) {
        return format.id == null ? "" : "id:" + format.id;
    }

    /**
     * Video names join resolution, bitrate and id, audio names put language and channel info
     * first, and other types use language, bitrate and id. A null format gives the "none" string,
     * and a name with every part empty falls back to "unknown".
     */
    private static String buildTrackName(Context context, Format format) {
        String trackName;
        if (format != null){
            if (MimeTypes.isVideo(format.sampleMimeType)) {
                trackName = joinWithSeparator(joinWithSeparator(buildResolutionString(format), buildBitrateString(format)), buildTrackIdString(format));
            } else if (MimeTypes.isAudio(format.sampleMimeType)) {
                trackName = joinWithSeparator(joinWithSeparator(joinWithSeparator(buildLanguageString(format), buildAudioPropertyString(format)), buildBitrateString(format)), buildTrackIdString(format));
            } else {
                trackName = joinWithSeparator(joinWithSeparator(buildLanguageString(format), buildBitrateString(format)), buildTrackIdString(format));
            }
        } else {
            trackName = context.getString(R.string.none);
        }
        return (trackName.length() == 0) ? context.getString(R.string.unknown) : trackName;
    }

    private static String joinWithSeparator(String text1, String text2) {
        // Skips an empty side so no stray separator appears: ("", "b") gives "b", ("a", "b") gives
        // "a, b".
        return text1.length() == 0 ? text2 : (text2.length() == 0 ? text1 : text1 + ", " + text2);
    }

    private void setOverride(int groupIndex, int[] tracks) {
        mOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, tracks);
    }

    public TrackParcelable createTrackParcelable(Activity parentActivity,
                                                 String title,
                                                 MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                                                 int rendererIndex,
                                                 int preselectedMediaTrackIdx
    ) {
        List<String> trackListNames = new ArrayList<>();
        // Reuses the same list so the map always matches the most recently built track list.
        if (mTrackIndexInfo != null) {
            mTrackIndexInfo.clear();
        } else {
            mTrackIndexInfo = new ArrayList<>();
        }

        mRendererIndex = rendererIndex;
        mTrackGroups = mappedTrackInfo.getTrackGroups(mRendererIndex);

        mTrackGroupsAdaptive = new boolean[mTrackGroups.length];
        int trackGroupTotalCount = 0;
        for (int i = 0; i < mTrackGroups.length; i++) {
            trackGroupTotalCount += mTrackGroups.get(i).length;
        }
        // One extra slot for the leading "disabled" entry
        boolean[] trackIsSupported = new boolean[trackGroupTotalCount + 1];
        for (int groupIndex = 0; groupIndex < mTrackGroups.length; groupIndex++) {
            mTrackGroupsAdaptive[groupIndex] = adaptiveTrackSelectionFactory != null
                    && mappedTrackInfo.getAdaptiveSupport(rendererIndex, groupIndex, false)
                    != RendererCapabilities.ADAPTIVE_NOT_SUPPORTED && mTrackGroups.get(groupIndex).length > 1;
        }

        DefaultTrackSelector.Parameters params = selector.getParameters();
        isDisabled = params.getRendererDisabled(mRendererIndex);
        // Keeps the current override so handleTrackSelected can tell whether the new pick stays in
        // the same group.
        mOverride = params.getSelectionOverride(mRendererIndex, mTrackGroups);

        trackListNames.add(parentActivity.getString(R.string.disabled));
        trackIsSupported[0] = true;
        mTrackIndexInfo.add(Pair.create(0, 0));
        // i walks the flat list positions after the disabled entry; groups of 2 and 3 tracks fill
        // positions 1 to 5, and position 4 maps to group 1, track 1.
        int i = 1;
        for (int groupIndex = 0; groupIndex < mTrackGroups.length; groupIndex++) {
            TrackGroup trackGroup = mTrackGroups.get(groupIndex);
            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++, i++) {
                trackListNames.add(buildTrackName(parentActivity, trackGroup.getFormat(trackIndex)));
                trackIsSupported[i] = mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) == RendererCapabilities.FORMAT_HANDLED;

                mTrackIndexInfo.add(Pair.create(groupIndex, trackIndex));
            }
        }
        // A preselected index of -1 maps to position 0, the disabled entry.
        mSelectedIndex = preselectedMediaTrackIdx + 1;
        return new TrackParcelable(title, "", mSelectedIndex, trackListNames, trackIsSupported);
    }

    public void handleTrackSelected(int position) {
        // Does nothing before a track list has been built, or when it holds only the disabled
        // entry.
        if (mTrackIndexInfo == null || mTrackIndexInfo.size() <= 1)
            return;
        if (position == 0){
            isDisabled = true;
            mOverride = null;
        } else {
            isDisabled = false;
            // position must lie within the stored map, or List.get throws.
            int groupIndex = (int) mTrackIndexInfo.get(position).first;
            int trackIndex = (int) mTrackIndexInfo.get(position).second;
            // Both branches leave a single-track override for the chosen track; the first is taken
            // only when the previous override was on this same adaptive group.
            if (mTrackGroupsAdaptive[groupIndex] && mOverride != null && mOverride.groupIndex == groupIndex) {
                setOverride(groupIndex, new int[]{trackIndex});
            } else {
                mOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
            }
        }
        // Starts from the current parameters so settings for other renderers carry over.
        DefaultTrackSelector.ParametersBuilder builder = selector.buildUponParameters();
        builder.setRendererDisabled(mRendererIndex, isDisabled);
        if (mOverride != null)
            builder.setSelectionOverride(mRendererIndex, mTrackGroups, mOverride);
        else
            builder.clearSelectionOverrides(mRendererIndex);
        selector.setParameters(builder);
    }
}
