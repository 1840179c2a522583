/*
 * Maps two user preferences, the color theme and the thumbnail size, to Android resource ids, and
 * works out how many columns a media grid should show. Both preferences are stored as strings
 * through PreferencesHandler and parsed to ints. getThemeRes and getThemeResForThumbnail use those
 * ints as indices into the parallel resource arrays below, and fall back to the first entry when
 * the index is past the end. calculateGridColumnCount combines the thumbnail preference with the
 * screen orientation and the grid's measured width.
 */
package com.dalbefen.nxplayer.common;

import android.content.Context;
import android.widget.GridView;

import com.dalbefen.nxplayer.R;

public class ThemeHelper {
    public final static int VIEWTYPE_LIST = 0;
    public final static int VIEWTYPE_GRID = 1;

    /**
     * Values stored in the theme-style preference; they select element 0 or 1 of each two-entry
     * array below.
     */
    public final static int THEMETYPE_LIGHT = 0;
    public final static int THEMETYPE_DARK = 1;

    /**
     * Values of the thumbnail-style preference; they index theme_Thumbnailstyle_listviewitem,
     * whose four layouts run from small to largest.
     */
    public final static int THEMETYPE_SMALL = 0;
    public final static int THEMETYPE_NORMAL = 1;
    public final static int THEMETYPE_LARGE = 2;
    public final static int THEMETYPE_LARGEST = 3;

    /**
     * Stored theme value used when none is saved; it parses to THEMETYPE_LIGHT.
     */
    private static String THEME_DEFAULT = "0";

    /**
     * Each two-entry array holds the light resource at index 0 and the dark one at index 1, so its
     * order must follow THEMETYPE_LIGHT and THEMETYPE_DARK.
     */
    public static int[] theme_Style_Main = {R.style.AppTheme_NoActionBar, R.style.AppTheme_Dark_NoActionBar};
    public static int[] theme_Style_Splash = {R.style.SplashTheme, R.style.SplashTheme_Dark};

    public static int[] color_Style_ListViewBack = {R.color.light_gray, R.color.gray_black};
    public static int[] color_Style_primaryColor = {R.color.colorPrimary, R.color.light_black};
    public static int[] color_Style_TextColor = {android.R.color.primary_text_light, android.R.color.primary_text_dark};

    public static int[] theme_Style_SpinnerDropdownItem = {R.layout.wg_spinner_dropdown_item, R.layout.wg_spinner_dropdown_item_dark};
    public static int[] theme_Style_DialogOpenMedia = {R.layout.fm_dialog_openmedia, R.layout.fm_dialog_openmedia_dark};
    public static int[] theme_Style_DialogSubtitle = {R.layout.fm_dialog_subtitlestyle, R.layout.fm_dialog_subtitlestyle_dark};

    public static int[] theme_Style_GridViewItem = {R.layout.fm_gridview_item, R.layout.fm_gridview_item_dark};

    public static int[] theme_Thumbnailstyle_listviewitem = {R.layout.fm_listview_item_small, R.layout.fm_listview_item_normal, R.layout.fm_listview_item_large, R.layout.fm_listview_item_largest};

    /**
     * Picks a minimum column count from the thumbnail size and orientation, then raises it if more
     * cells of grid_width plus two margins fit. Example: if grid_width were 300 px and
     * grid_item_margin 8 px, a 1080 px portrait grid with no padding fits 1080 / 316 = 3 columns,
     * which equals the normal-size minimum of 3. The result is at least 1.
     */
    public static int calculateGridColumnCount(GridView gridView) {
        // scaleFactor is 1.0, so the multiplications here and the division below leave the values
        // unchanged.
        float scaleFactor = (float) 1.0;

        int gridWidth = (int) (gridView.getResources().getDimensionPixelSize(R.dimen.grid_width) * scaleFactor);
        int itemMargin = (int) (gridView.getResources().getDimensionPixelSize(R.dimen.grid_item_margin) * 2 * scaleFactor);
        int padding = (int) ((gridView.getPaddingLeft() + gridView.getPaddingRight()) * scaleFactor);
        int columnByDefault = 2;
        // Small or normal thumbnails: 4 columns in landscape, 3 in portrait; larger ones: 3 and 2
        int themeType = getThemeTypeForThumbnail(gridView.getContext());
        if (themeType != THEMETYPE_SMALL && themeType != THEMETYPE_NORMAL){
            // A root view wider than it is tall counts as landscape; large thumbnails in portrait
            // keep the starting value of 2.
            if(gridView.getRootView().getWidth() > gridView.getRootView().getHeight()){
                columnByDefault = 3;
            }
        }else{
            if(gridView.getRootView().getWidth() > gridView.getRootView().getHeight()){
                columnByDefault = 4;
            }else{
                columnByDefault = 3;
            }
        }
        // Integer division floors the fit count. A grid not yet laid out has width 0, which gives
        // a count of 0 or less, so the minimum wins.
        columnByDefault = Math.max(columnByDefault, ((gridView.getWidth() - padding) / (gridWidth + itemMargin)));
        columnByDefault = Math.max(1, Math.round((float) columnByDefault / scaleFactor));
        return columnByDefault;
    }

    /**
     * The preference is a string and defaults to "1"; a stored value that is not a number makes
     * parseInt throw NumberFormatException.
     */
    public static int getAspectRatioForThumbnail(Context context) {
        return Integer.parseInt(PreferencesHandler.getString(context, context.getString(R.string.pref_key_general_thumbnailaspectratio), "1"));
    }

    /**
     * Returns a dimension resource id, not pixels: padding_xlarge for aspect ratio 0,
     * padding_normalplus for 1, and padding_normal for any other value.
     */
    public static int getPaddingForGridItem(Context context) {
        int aspectRatio = Integer.parseInt(PreferencesHandler.getString(context, context.getString(R.string.pref_key_general_thumbnailaspectratio), "1"));
        int paddingResId = R.dimen.padding_normal;
        switch (aspectRatio) {
            case 0:
                paddingResId = R.dimen.padding_xlarge;
                break;
            case 1:
                paddingResId = R.dimen.padding_normalplus;
                break;
        }
        return paddingResId;
    }

    public static int getPrimaryColor(Context context) {
        return getThemeRes(context, color_Style_primaryColor);
    }

    public static int getThemeRes(Context context, int[] resThemes) {
        int nThemeType = getThemeType(context);
        // Falls back to index 0 when the stored index is beyond the array, for example index 1
        // against a one-entry array.
        return resThemes.length > nThemeType ? resThemes[nThemeType] : resThemes[0];
    }

    /**
     * Same lookup as getThemeRes, but indexed by the thumbnail-size preference, which defaults to
     * THEMETYPE_NORMAL.
     */
    public static int getThemeResForThumbnail(Context context, int[] resThemes) {
        int nThemeType = getThemeTypeForThumbnail(context);
        return resThemes.length > nThemeType ? resThemes[nThemeType] : resThemes[0];
    }

    public static int getThemeType(Context context) {
        return Integer.parseInt(PreferencesHandler.getString(context, context.getString(R.string.pref_key_general_themestyle), THEME_DEFAULT));
    }

    public static int getThemeTypeForThumbnail(Context context) {
        return Integer.parseInt(PreferencesHandler.getString(context, context.getString(R.string.pref_key_general_thumbnailstyle), "1"));
    }

    /**
     * Stores the index as its decimal string, the form that getThemeType parses back.
     */
    public static void setThemeType(Context context, int nTT) {
        PreferencesHandler.putString(context, context.getString(R.string.pref_key_general_themestyle), String.valueOf(nTT));
    }

    public static void setThemeTypeForThumbnail(Context context, int nTT) {
        PreferencesHandler.putString(context, context.getString(R.string.pref_key_general_thumbnailstyle), String.valueOf(nTT));
    }
}
