// Stand-in for ExoPlayer 2.x's DefaultTrackSelector (not served here): keeps per-renderer parameters; there are no tracks.
package com.google.android.exoplayer2.trackselection;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.Arrays;

/**
 * Stores parameters but selects nothing; ExoPlayer's selector re-selects tracks whenever its
 * parameters change.
 */
public class DefaultTrackSelector extends MappingTrackSelector {
    private Parameters parameters = new Parameters(null);

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {}

    public Parameters getParameters() { return parameters; }

    public ParametersBuilder buildUponParameters() { return new ParametersBuilder(parameters); }

    public void setParameters(ParametersBuilder builder) { parameters = new Parameters(builder); }

    public static class Parameters {
        final SparseBooleanArray disabled;
        final SparseArray<Pair<TrackGroupArray, SelectionOverride>> overrides;

        Parameters(Parameters from) {
            disabled = from == null ? new SparseBooleanArray() : from.disabled.clone();
            overrides = from == null ? new SparseArray<>() : from.overrides.clone();
        }

        public final boolean getRendererDisabled(int rendererIndex) { return disabled.get(rendererIndex); }

        public final SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Pair<TrackGroupArray, SelectionOverride> override = overrides.get(rendererIndex);
            // Matches groups by identity and keeps one override per renderer; ExoPlayer keys
            // overrides by TrackGroupArray equality, several per renderer.
            return override != null && override.first == groups ? override.second : null;
        }
    }

    public static final class ParametersBuilder extends Parameters {
        ParametersBuilder(Parameters from) { super(from); }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            this.disabled.put(rendererIndex, disabled);
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            overrides.put(rendererIndex, Pair.create(groups, override));
            return this;
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            overrides.remove(rendererIndex);
            return this;
        }
    }

    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = Arrays.copyOf(tracks, tracks.length);
            length = tracks.length;
        }

        public boolean containsTrack(int track) {
            for (int t : tracks) if (t == track) return true;
            return false;
        }
    }
}
