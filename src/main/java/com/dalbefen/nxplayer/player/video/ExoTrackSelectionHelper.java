/*
 * Builds a dialog that lists one renderer's tracks as checkable rows and writes each pick back
 * into a DefaultTrackSelector. showSelectionDialog must run first: it stores the track info,
 * renderer index, track groups and per-group adaptive flags, and reads the current disabled flag
 * and override from the selector. buildView then inflates a "disabled" row and a row for each
 * track. Clicks on the disabled row and on handled track rows go to onClick, which edits
 * isDisabled and override, rechecks all rows in updateViews and pushes the state through
 * updateTrack. The static builders turn a Format into labels, dropping empty parts.
 */
package com.dalbefen.nxplayer.player.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.ViewUtils;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.Arrays;
import java.util.Locale;

/**
 * Helper class for displaying track selection dialogs.
 */
public class ExoTrackSelectionHelper implements View.OnClickListener {

    /**
     * Returns "" when either the channel count or the sample rate is unknown; 2 channels at 44100
     * Hz give "2ch, 44.1kHz".
     */
    private static String buildAudioPropertyString(Format format) {
        return format.channelCount == Format.NO_VALUE || format.sampleRate == Format.NO_VALUE
                ? "" : format.channelCount + "ch, " + format.sampleRate / 1000.0f + "kHz";
    }

    /**
     * Locale.US keeps the decimal point a dot on every device locale; a bitrate of 128000 gives
     * "128.00kbps".
     */
    private static String buildBitrateString(Format format) {
        return format.bitrate == Format.NO_VALUE ? ""
                : String.format(Locale.US, "%.2fkbps", format.bitrate / 1000.0f);
    }

    /**
     * A frame rate of 29.97 gives "29.97fps".
     */
    private static String buildFrameRateString(Format format) {
        return format.frameRate == Format.NO_VALUE ? ""
                : String.format(Locale.US, "%.2ffps", format.frameRate);
    }

    private static String buildLanguageString(Format format) {
        // The code "und" is treated like a missing language, so it adds nothing to the label.
        return TextUtils.isEmpty(format.language) || "und".equals(format.language) ? ""
                : format.language;
    }

    private static String buildResolutionString(Format format) {
        return format.width == Format.NO_VALUE || format.height == Format.NO_VALUE
                ? "" : format.width + "x" + format.height;
    }

    /**
     * Picks its fields by MIME type: resolution, bitrate and frame rate for video, channels and
     * sample rate plus bitrate for audio, and language plus bitrate for anything else. For
     * example, 1280x720 video with an unknown bitrate at 30 fps gives "1280x720, 30.00fps".
     */
    public static String buildTrackDesc(Context context, Format format) {
        String s = null;
        if (format != null) {
            if (MimeTypes.isVideo(format.sampleMimeType)) {
                // 解像度、ビットレート、フレームレート
                s = joinWithSeparator(joinWithSeparator(buildResolutionString(format),
                        buildBitrateString(format)), buildFrameRateString(format));
            } else if (MimeTypes.isAudio(format.sampleMimeType)) {
                // チャンネル数、サンプリングレート、ビットレート
                s = joinWithSeparator(buildAudioPropertyString(format),
                        buildBitrateString(format));
            } else {
                // 言語、ビットレート
                s = joinWithSeparator(buildLanguageString(format),
                        buildBitrateString(format));
            }
        } else {
            // A null format gives the "none" string instead of a description.
            s = context.getString(R.string.none);
        }
        // If every part was empty the join is "", which becomes the "unknown" string so no label
        // is blank.
        return s.length() == 0 ? context.getString(R.string.unknown) : s;
    }

    /**
     * トラックIDを文字列にして返す
     *
     * @param format フォーマット
     * @return トラックID
     */
    private static String buildTrackIdString(Format format) {
        // The "id:" prefix tells the id apart from the other comma-joined fields.
        return format.id == null ? "" : "id:" + format.id;
    }

    /**
     * トラックの概略を文字列にして返す
     *
     * @param context 呼び出し元
     * @param format  フォーマット
     * @return トラックの概略
     */
    private static String buildTrackName(Context context, Format format) {
        // Works like buildTrackDesc, but ends every label with the track id and adds the language
        // for audio; buildView uses it for the dialog rows.
        String s = null;
        if (format != null) {
            if (MimeTypes.isVideo(format.sampleMimeType)) {
                // 解像度、ビットレート、ID
                s = joinWithSeparator(joinWithSeparator(buildResolutionString(format),
                        buildBitrateString(format)), buildTrackIdString(format));
            } else if (MimeTypes.isAudio(format.sampleMimeType)) {
                // 言語、チャンネル数、サンプリングレート、ビットレート、ID
                s = joinWithSeparator(joinWithSeparator(joinWithSeparator(buildLanguageString(format),
                        buildAudioPropertyString(format)), buildBitrateString(format)),
                        buildTrackIdString(format));
            } else {
                // 言語、ビットレート、ID
                s = joinWithSeparator(joinWithSeparator(buildLanguageString(format),
                        buildBitrateString(format)), buildTrackIdString(format));
            }
        } else {
            s = context.getString(R.string.none);
        }
        return s.length() == 0 ? context.getString(R.string.unknown) : s;
    }

    /**
     * track_selection_dialog.xml を動的にViewにして返す
     *
     * @param context 呼び出し元
     * @param selectedGroup 選択されたグループ
     * @return track_selection_dialog.xml
     */
    @SuppressLint("InflateParams")
    private View buildView(Context context, int selectedGroup) {
        // Position 0 is the "disabled" row, so a selectedGroup of -1 checks it. counter counts
        // tracks across all groups, not groups: with groups of 2 and 3 tracks, a selectedGroup of
        // 2 gives 3, which checks the first track of the second group.
        int selectedIndex = selectedGroup + 1;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because the view is handed to the AlertDialog, hence the
        // SuppressLint.
        View dialogView = inflater.inflate(R.layout.track_selection_dialog, null);
        ViewGroup root = dialogView.findViewById(R.id.root);

        // ビュー群の選択された背景を取得
        TypedArray attributeArray = context.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.selectableItemBackground});
        // Reads the theme's touch-feedback drawable so each row highlights when pressed; the
        // result is 0 if the attribute is absent.
        int selectableItemBackgroundResourceId = attributeArray.getResourceId(0, 0);
        // 参照カウントを減らす
        attributeArray.recycle();

        // 「なし」を追加
        disableView = (CheckedTextView) inflater.inflate(
                android.R.layout.simple_list_item_single_choice, root, false);
        disableView.setBackgroundResource(selectableItemBackgroundResourceId);
        disableView.setText(R.string.disabled);
        disableView.setFocusable(true);
        // This row carries no tag, so onClick recognises it by identity with disableView.
        disableView.setOnClickListener(this);
        if (selectedIndex == 0) {
            disableView.setChecked(true);
        }
        // Added before any track, so it always sits at the top of the list.
        root.addView(disableView);

        // 最終的な対応表
        trackViews = new CheckedTextView[trackGroups.length][];
        // グループを繰り返し
        for (int groupIndex = 0, counter = 1; groupIndex < trackGroups.length; groupIndex++) {
            // トラックグループを取得
            TrackGroup group = trackGroups.get(groupIndex);
            // 自動切り替えが可能か
            boolean adaptiveAllowed = trackGroupsAdaptive[groupIndex];
            // 仮の対応表
            trackViews[groupIndex] = new CheckedTextView[group.length];
            // そのグループ内のすべてのトラックを繰り返し
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++, counter++) {
                // 各グループの先頭に区切りを追加
                if (trackIndex == 0) {
                    // A divider goes only before the first track of a group, so a group with no
                    // tracks adds nothing.
                    root.addView(inflater.inflate(R.layout.list_divider, root, false));
                }
                // フォーマットを取得
                Format trackFormat = group.getFormat(trackIndex);
                // Adaptive groups get multiple-choice rows because several of their tracks can be
                // selected together; all other rows are single choice.
                trackViews[groupIndex][trackIndex] = (CheckedTextView)
                        inflater.inflate(adaptiveAllowed
                                        ? android.R.layout.simple_list_item_multiple_choice
                                        : android.R.layout.simple_list_item_single_choice,
                                root, false);
                trackViews[groupIndex][trackIndex].setBackgroundResource(selectableItemBackgroundResourceId);
                trackViews[groupIndex][trackIndex].setText(buildTrackName(context, trackFormat));
                // Only tracks the renderer reports as FORMAT_HANDLED get a tag and the click
                // listener. The rest are shown disabled, so onClick never receives an untagged
                // track row.
                if (trackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex)
                        == RendererCapabilities.FORMAT_HANDLED) {
                    trackViews[groupIndex][trackIndex].setFocusable(true);
                    // キーがグループ番号で値がトラック番号であるためのタグ
                    trackViews[groupIndex][trackIndex].setTag(Pair.create(groupIndex, trackIndex));
                    // クリックリスナーで分岐
                    trackViews[groupIndex][trackIndex].setOnClickListener(this);
                } else {
                    trackViews[groupIndex][trackIndex].setFocusable(false);
                    trackViews[groupIndex][trackIndex].setEnabled(false);
                }
                // The initial check follows selectedIndex, not the selector's override; the first
                // click resyncs every row through updateViews.
                if (counter == selectedIndex) {
                    trackViews[groupIndex][trackIndex].setChecked(true);
                }
                root.addView(trackViews[groupIndex][trackIndex]);
            }
        }

        return dialogView;
    }

    /**
     * 設定されたトラックを拡張して返す
     *
     * @param override 設定されたトラック
     * @param trackIndex 拡張するトラックインデックス
     * @return 設定されたトラックを拡張したインデックス配列
     */
    private static int[] getTracksAdding(DefaultTrackSelector.SelectionOverride override, int trackIndex) {
        // Arrays.copyOf builds a new array one longer with trackIndex at the end; tracks {0,2}
        // plus 1 give {0,2,1}.
        int[] tracks = override.tracks;
        tracks = Arrays.copyOf(tracks, tracks.length + 1);
        tracks[tracks.length - 1] = trackIndex;
        return tracks;
    }

    /**
     * 設定されたトラックを削除して返す
     *
     * @param override 設定されたトラック
     * @param trackIndex 削除するトラックインデックス
     *
     * @return 設定されたトラックを削除したインデックス配列
     */
    private static int[] getTracksRemoving(DefaultTrackSelector.SelectionOverride override, int trackIndex) {
        // onClick calls this only when the override holds trackIndex and more than one track, so
        // the result is exactly one shorter; {0,2,1} without 2 gives {0,1}.
        int[] tracks = new int[override.length - 1];
        for (int i = 0, j = 0; i < tracks.length + 1; i++) {
            int track = override.tracks[i];
            if (track != trackIndex) {
                tracks[j++] = track;
            }
        }
        return tracks;
    }

    /**
     * 間に「,」を挟んで文字列を接合して返す
     *
     * @param first  最初の文字列
     * @param second 二番目の文字列
     * @return 間に「,」を挟んで接合した文字列
     */
    private static String joinWithSeparator(String first, String second) {
        // Empty parts are dropped so no stray comma appears: ("", "b") gives "b" and ("a", "b")
        // gives "a, b".
        return first.length() == 0 ? second : (second.length() == 0 ? first : (first + ", " + second));
    }

    private final DefaultTrackSelector selector;
    /**
     * When null, no group is marked adaptive, so every row is single choice.
     */
    private final TrackSelection.Factory adaptiveTrackSelectionFactory;

    /**
     * True when the renderer is switched off; onClick changes it and updateTrack writes it to the
     * selector.
     */
    private boolean isDisabled;
    /**
     * The current selection being edited; null means this renderer has no override.
     */
    private DefaultTrackSelector.SelectionOverride override;

    private CheckedTextView disableView;
    private CheckedTextView[][] trackViews;

    // Fields managed internally.

    private int rendererIndex;
    /**
     * These are set by showSelectionDialog and read by buildView, onClick and updateTrack, so they
     * are valid only after it has run.
     */
    private TrackGroupArray trackGroups;
    private boolean[] trackGroupsAdaptive;
    private MappingTrackSelector.MappedTrackInfo trackInfo;

    /**
     * @param selector                   The track selector.
     * @param adaptiveTrackSelectionFactory A factory for creating selections that contain adaptive
     *                                   tracks, or null if adaptive tracks are not supported.
     */
    public ExoTrackSelectionHelper(DefaultTrackSelector selector,
                                   TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.selector = selector;
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    /**
     * 選択されたグループを上書き
     *
     * @param groupIndex 選択されたグループ
     * @param tracks     選択されたトラックのインデックス配列
     */
    private void setOverride(int groupIndex, int[] tracks) {
        override = new DefaultTrackSelector.SelectionOverride(groupIndex, tracks);
    }

    /**
     * セレクターを更新
     */
    private void updateTrack() {
        // Starts from the selector's current parameters, so other renderers keep their settings;
        // only this renderer's disabled flag and override change.
        DefaultTrackSelector.ParametersBuilder builder = selector.buildUponParameters();
        builder.setRendererDisabled(rendererIndex, isDisabled);
        if (override != null) {
            builder.setSelectionOverride(rendererIndex, trackGroups, override);
        } else {
            // A null override clears this renderer's overrides and leaves the choice to the
            // selector.
            builder.clearSelectionOverrides(rendererIndex);
        }
        selector.setParameters(builder);
    }

    /**
     * ラジオボタンを更新
     */
    private void updateViews() {
        // 「なし」を設定
        disableView.setChecked(isDisabled);
        // 内部的に保存していたトラックグループを繰り返し
        for (int i = 0; i < trackViews.length; i++) {
            // そのトラックグループ内のすべてのラジオボタンを再度設定
            for (int j = 0; j < trackViews[i].length; j++) {
                // A row is checked only if it is in the override's group and the override holds
                // its index; with a null override, every track row is unchecked.
                trackViews[i][j].setChecked(override != null
                        && override.groupIndex == i && override.containsTrack(j));
            }
        }
    }

    /**
     * ラジオボタンのクリックリスナー
     *
     * @param view クリックされたラジオボタン
     */
    @Override
    public void onClick(View view) {
        // 「なし」から順番に見ていく
        if (view == disableView) {
            // 「無効」あり
            isDisabled = true;
            // Disabling drops the override, so updateTrack clears the overrides.
            override = null;
        } else {
            // 「無効」以外
            isDisabled = false;
            @SuppressWarnings("unchecked")
            Pair<Integer, Integer> tag = (Pair<Integer, Integer>) view.getTag();
            // The tag was set in buildView as a (group, track) pair.
            int groupIndex = tag.first;
            int trackIndex = tag.second;
            // A fresh one-track override replaces the old one when the group is not adaptive, no
            // override exists, or the click is in another group. For example, clicking track 2 of
            // group 1 while group 0 holds {0,1} gives group 1 with {2}.
            if (!trackGroupsAdaptive[groupIndex] || override == null
                    || override.groupIndex != groupIndex) {
                // 自動切り替えなし
                override = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
            } else {
                // 自動切り替えあり
                boolean isEnabled = override.containsTrack(trackIndex);
                int overrideLength = override.length;
                if (isEnabled) {
                    // 削除
                    if (overrideLength == 1) {
                        // Unchecking the only selected track disables the renderer instead of
                        // leaving an empty selection.
                        override = null;
                        isDisabled = true;
                    } else {
                        setOverride(groupIndex, getTracksRemoving(override, trackIndex));
                    }
                } else {
                    // 追加
                    setOverride(groupIndex, getTracksAdding(override, trackIndex));
                }
            }
        }
        // ラジオボタンを更新
        updateViews();
        // トラック選択を更新
        updateTrack();
    }

    /**
     * トラック選択ダイアログを表示
     *
     * @param activity        呼び出し元
     * @param title           タイトル
     * @param trackInfo       トラック情報
     * @param rendererIndex   選択番号
     * @param selectedGroup 選択されたグループ
     */
    public void showSelectionDialog(Activity activity, CharSequence title, MappingTrackSelector.MappedTrackInfo trackInfo,
                                    int rendererIndex, int selectedGroup) {
        // パラメータを保存
        this.trackInfo = trackInfo;
        // Stored for buildView, onClick and updateTrack, which read these fields later.
        this.rendererIndex = rendererIndex;

        // ダイアログを生成
        trackGroups = trackInfo.getTrackGroups(rendererIndex);
        // A group is adaptive only when a factory was given, the renderer does not report
        // ADAPTIVE_NOT_SUPPORTED, and the group has more than one track.
        trackGroupsAdaptive = new boolean[trackGroups.length];
        // すべてのトラックのグループを繰り返し
        for (int i = 0; i < trackGroups.length; i++) {
            // 自動切り替えに対応しているか判定してtrackGroupsAdaptiveに格納
            trackGroupsAdaptive[i] = adaptiveTrackSelectionFactory != null
                    && trackInfo.getAdaptiveSupport(rendererIndex, i, false)
                    != RendererCapabilities.ADAPTIVE_NOT_SUPPORTED
                    && trackGroups.get(i).length > 1;
        }
        // 現在のセレクター設定を取得
        DefaultTrackSelector.Parameters parameters = selector.getParameters();
        // 無効かどうか
        isDisabled = parameters.getRendererDisabled(rendererIndex);
        // 選択されたグループ
        override = parameters.getSelectionOverride(rendererIndex, trackGroups);
        // ダイアログを生成
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The OK button has no listener and only closes the dialog, because each click has already
        // been applied to the selector.
        AlertDialog dialog = builder
                .setTitle(title)
                .setView(buildView(builder.getContext(), selectedGroup))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        ViewUtils.setDialogTransparent(dialog);
        dialog.show();
    }

}
