/*
 * Shows a two-tab dialog for subtitles: one tab lists the tracks passed in the arguments as
 * single-choice rows, and the other edits subtitle style preferences. onCreateDialog inflates the
 * layout and calls setupView, which adds the track tab and fills it with setTracks, then adds the
 * style tab and fills it with setStyle. Each style control reads its starting value from
 * PreferencesHandler and writes the new value back on every change, so there is no save step. A
 * tapped track is reported only as its index, through the listener given to setListener.
 */
package com.dalbefen.nxplayer.player.video;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.dalbefen.nxplayer.common.ViewUtils;
import com.dalbefen.nxplayer.player.videoplayer.TrackParcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubtitleSettingsFragment extends DialogFragment {
    private TabHost mTabHost;

    public interface OnTrackSelectedListener {
        void onTrackSelected(int selectedIndex);
    }

    /**
     * Set through setListener and not kept in the arguments, so a recreated fragment has no
     * listener until setListener is called again; it is null-checked before each use.
     */
    OnTrackSelectedListener mListener;
    public static SubtitleSettingsFragment newInstance(TrackParcelable trackParcelable) {
        SubtitleSettingsFragment fragment = new SubtitleSettingsFragment();
        Bundle args = new Bundle();
        // The track description travels in the arguments under the "exotrackselector" key, which
        // setTracks reads back with the same key.
        args.putParcelable("exotrackselector",trackParcelable);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Wires six style controls to preferences; the three color spinners share one adapter and one
     * list of stored color strings, so a position means the same color in all of them.
     */
    private void setStyle(View view) {
        Spinner spinnerSize = view.findViewById(R.id.spinner_textsize);
        Spinner spinnerTextColor = view.findViewById(R.id.spinner_textcolor);
        Switch switchShowBackground = view.findViewById(R.id.switch_showbackground);
        Spinner spinnerBackgroundColor = view.findViewById(R.id.spinner_backgroundcolor);
        Spinner spinnerEdgeType = view.findViewById(R.id.spinner_edgetype);
        Spinner spinnerEdgeColor = view.findViewById(R.id.spinner_edgecolor);

        TypedArray colors = getResources().obtainTypedArray(R.array.captioning_color_selector_ids);
        final int size = colors.length();
        String [] titles = getResources().getStringArray(R.array.captioning_color_selector_titles);
        String [] titleValues = new String[size];
        String [] values = new String[size];
        for (int i = 0; i < size; i++) {
            // The mask drops alpha and toHexString writes no leading zeros, so opaque white
            // becomes "ffffff", opaque black becomes "0" and pure blue becomes "ff"; stored color
            // preferences use this exact form, which is why the defaults below are "ffffff" and
            // "0".
            int color = colors.getColor(i, Color.TRANSPARENT) & 0x00ffffff;
            values[i] = Integer.toHexString(color);
            // Colors beyond the titles array get a label built from their value, for example
            // 0x00FF00 shows as "#00FF00".
            if (i < titles.length) {
                titleValues[i] = titles[i];
            }else {
                titleValues[i] = String.format("#%06X", color);
            }
        }
        final List<String> colorValues = Arrays.asList(values);
        // The color strings are already copied into values, so the TypedArray can be recycled
        // here.
        colors.recycle();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getContext(), R.layout.wg_spinner_item, getResources().getStringArray(R.array.pref_subtitle_text_size_list_titles));
        final List<String> list = Arrays.asList(getResources().getStringArray(R.array.pref_subtitle_text_size_list_values));
        String prefSelected = PreferencesHandler.getString(getActivity(), getString(R.string.pref_key_subtitle_text_size), "0.0533");
        // indexOf gives -1 when the stored size is not one of the listed values.
        int selected = list.indexOf(prefSelected);
        adapter.setDropDownViewResource(R.layout.wg_spinner_dropdown_item_dark);
        spinnerSize.setAdapter(adapter);
        spinnerSize.setSelection(selected);
        spinnerSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected (AdapterView<?> parent, View v, int position, long id){
                // Positions in the titles array and the values array must line up, since the title
                // shown at a position saves the value at that same position.
                PreferencesHandler.putString(SubtitleSettingsFragment.this.getActivity(), getString(R.string.pref_key_subtitle_text_size), list.get(position));
            }

            @Override
            public void onNothingSelected (AdapterView<?> parent){
            }
        });

        // This adapter is reused for the background color and edge color spinners, so its dropdown
        // resource set below applies to all three.
        adapter = new ArrayAdapter<>(this.getContext(), R.layout.wg_spinner_item, titleValues);
        prefSelected = PreferencesHandler.getString(SubtitleSettingsFragment.this.getActivity(), getString(R.string.pref_key_subtitle_text_color), "ffffff");
        selected = colorValues.indexOf(prefSelected);
        adapter.setDropDownViewResource(R.layout.wg_spinner_dropdown_item_dark);
        spinnerTextColor.setAdapter(adapter);
        spinnerTextColor.setSelection(selected);
        spinnerTextColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected (AdapterView < ? > parent, View v, int position, long id){
                PreferencesHandler.putString(SubtitleSettingsFragment.this.getActivity(), getString(R.string.pref_key_subtitle_text_color), colorValues.get(position));
            }

            @Override
            public void onNothingSelected (AdapterView < ? > parent){
            }
        });

        // Background defaults to shown, and the background color spinner is enabled only while the
        // switch is on, both at start and on each toggle.
        boolean checked = PreferencesHandler.getBoolean(SubtitleSettingsFragment.this.getActivity(), getString(R.string.pref_key_subtitle_show_background), true);
        switchShowBackground.setChecked(checked);
        spinnerBackgroundColor.setEnabled(checked);
        switchShowBackground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                spinnerBackgroundColor.setEnabled(isChecked);
                PreferencesHandler.putBoolean(SubtitleSettingsFragment.this.getActivity(), getString(R.string.pref_key_subtitle_show_background), isChecked);
            }
        });
        prefSelected = PreferencesHandler.getString(SubtitleSettingsFragment.this.getActivity(), getString(R.string.pref_key_subtitle_background_color), "0");
        selected = colorValues.indexOf(prefSelected);
        spinnerBackgroundColor.setAdapter(adapter);
        spinnerBackgroundColor.setSelection(selected);
        spinnerBackgroundColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected (AdapterView < ? > parent, View v, int position, long id){
                PreferencesHandler.putString(SubtitleSettingsFragment.this.getActivity(), getString(R.string.pref_key_subtitle_background_color), colorValues.get(position));
            }

            @Override
            public void onNothingSelected (AdapterView < ? > parent){
            }
        });

        ArrayAdapter<String> edgeTypeAdapter = new ArrayAdapter<>(this.getContext(), R.layout.wg_spinner_item, getResources().getStringArray(R.array.pref_subtitle_edge_type_list_titles));
        String strValue = PreferencesHandler.getString(SubtitleSettingsFragment.this.getActivity(), getString(R.string.pref_key_subtitle_edge_type), "0");
        // Edge type is saved as its spinner position in text form and parsed back, so the order of
        // the edge type titles fixes each stored number; a non-numeric value throws here and is
        // caught in setupView.
        selected = Integer.parseInt(strValue);
        edgeTypeAdapter.setDropDownViewResource(R.layout.wg_spinner_dropdown_item_dark);
        spinnerEdgeType.setAdapter(edgeTypeAdapter);
        spinnerEdgeType.setSelection(selected);
        spinnerEdgeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                PreferencesHandler.putString(SubtitleSettingsFragment.this.getActivity(), getString(R.string.pref_key_subtitle_edge_type), String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        prefSelected = PreferencesHandler.getString(SubtitleSettingsFragment.this.getActivity(), getString(R.string.pref_key_subtitle_edge_color), "ffffff");
        selected = colorValues.indexOf(prefSelected);
        spinnerEdgeColor.setAdapter(adapter);
        spinnerEdgeColor.setSelection(selected);
        spinnerEdgeColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected (AdapterView < ? > parent, View v, int position, long id){
                PreferencesHandler.putString(SubtitleSettingsFragment.this.getActivity(), getString(R.string.pref_key_subtitle_edge_color), colorValues.get(position));
            }
            @Override
            public void onNothingSelected (AdapterView < ? > parent){
            }
        });

    }

    /**
     * Adds one single-choice row per track, with one divider before the first row; rows follow
     * mEnables, and the row at mSelectedIndex starts checked.
     */
    private void setTracks(View view) {
        final ViewGroup trackListView = view.findViewById(R.id.tracklist);
        LayoutInflater listInflater =  LayoutInflater.from(view.getContext());
        // Resolves the theme's selectableItemBackground so rows show touch feedback; getResourceId
        // gives 0 if the theme lacks it.
        TypedArray attributes = view.getContext().getTheme().obtainStyledAttributes(new int[] {android.R.attr.selectableItemBackground});
        int selectableItemBackgroundId  = attributes.getResourceId(0,0);
        attributes.recycle();
        final TrackParcelable trackParcelable = this.getArguments().getParcelable("exotrackselector");
        // With no arguments entry or an empty track list, the tab stays empty.
        if (trackParcelable != null && trackParcelable.mTracks.size() > 0) {
            final List<CheckedTextView> trackViews = new ArrayList<>();
            for (int i = 0; i < trackParcelable.mTracks.size(); i++) {
                if (i == 0) {
                    View divider = listInflater.inflate(R.layout.list_divider, trackListView, false);
                    trackListView.addView(divider);
                }

                final CheckedTextView trackView = (CheckedTextView) listInflater.inflate(android.R.layout.simple_list_item_single_choice, trackListView, false);
                trackView.setBackgroundResource(selectableItemBackgroundId);
                trackView.setText(trackParcelable.mTracks.get(i));
                trackView.setEnabled(trackParcelable.mEnables[i]);
                trackView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckedTextView checkedTextView = (CheckedTextView)v;
                        // The index is the position of the tapped row itself, so tracks that
                        // share the same text stay distinct.
                        int selectedIndex = trackViews.indexOf(checkedTextView);
                        // Checks only the tapped row and unchecks the rest; this relies on
                        // trackViews holding exactly one view per track in order.
                        for (int j = 0; j < trackParcelable.mTracks.size(); j++){
                            trackViews.get(j).setChecked(j == selectedIndex);
                        }
                        if (mListener != null) mListener.onTrackSelected(selectedIndex);
                    }
                });
                // Only the initial check comes from mSelectedIndex; later checks come from taps.
                if (i == trackParcelable.mSelectedIndex) {
                    trackView.setChecked(true);
                }
                trackListView.addView(trackView);
                trackViews.add(trackView);
            }
        }
    }

    /**
     * Any exception while building the tabs or their contents is caught, so the close button and
     * tab listener below are still wired.
     */
    private void setupView(View view) {
        try {
            mTabHost = view.findViewById(R.id.tabhost);
            mTabHost.setup();

            // The tab tag is the caption_track string, which onTabChanged compares against to tell
            // the track tab from the style tab.
            TabHost.TabSpec TabSpec = mTabHost.newTabSpec(getString(R.string.caption_track));
            TabSpec.setContent(R.id.tab1).setIndicator(getString(R.string.caption_track));
            mTabHost.addTab(TabSpec);
            setTracks(view);

            TabSpec = mTabHost.newTabSpec(getString(R.string.caption_style));
            TabSpec.setContent(R.id.tab2).setIndicator(getString(R.string.caption_style));
            mTabHost.addTab(TabSpec);
            setStyle(view);
        } catch (Exception e) {}

        Button btn = view.findViewById(R.id.button_close);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubtitleSettingsFragment.this.dismiss();
            }
        });

        final TextView textView = view.findViewById(R.id.textInfo);
        // The info text starts hidden because the track tab, added first, is the one shown at
        // first; it is visible only on the style tab.
        textView.setVisibility(View.INVISIBLE);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if(getString(R.string.caption_track).equals(tabId)){
                    textView.setVisibility(View.INVISIBLE);
                }else {
                    textView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog becomes the view's host through setView.
        View view = inflater.inflate(ThemeHelper.getThemeRes(getActivity(), ThemeHelper.theme_Style_DialogSubtitle), null);
        setupView(view);
        builder.setTitle(R.string.subtitle).setView(view);
        AlertDialog dialog = builder.create();
        ViewUtils.setDialogTransparent(dialog);
        return dialog;
    }

    public void setListener(OnTrackSelectedListener listener) {
        this.mListener = listener;
    }

}
