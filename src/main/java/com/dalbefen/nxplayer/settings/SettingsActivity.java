/*
 * Hosts the settings fragment, themed the same way as the other screens. The fragment loads
 * pref_settings and copies the view-type list into an int preference in both directions. It also
 * runs the thumbnail-cache item: it asks ThumbnailCacheUtils for the cache size and shows it as
 * the item's summary. A click clears the cache, and the size is fetched again when the clear ends.
 */
package com.dalbefen.nxplayer.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.format.Formatter;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.dalbefen.nxplayer.common.ThumbnailCacheUtils;

/**
 * The settings screen. Changes land in the default preferences, where MainActivity watches the
 * theme and thumbnail keys to recreate itself.
 */
public class SettingsActivity extends AppCompatActivity {
    private static int[] theme_Style_Settings = {R.style.AppTheme_Settings, R.style.AppTheme_Dark_Settings};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(ThemeHelper.getThemeRes(this, theme_Style_Settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.nav_settings);

        // Added only on a first start; after recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves as back.
        super.onBackPressed();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat implements ThumbnailCacheUtils.Factory.Callback {
        private Preference mClearCache;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_settings, rootKey);

            // CombineView reads the view type with getInt, which a ListPreference can't store.
            final String viewTypeKey = getString(R.string.pref_key_general_viewtype);
            ListPreference viewType = (ListPreference) findPreference(viewTypeKey);
            // The stored int is turned into the list's string value so that the matching entry is
            // selected; if nothing is stored, the grid type is used.
            viewType.setValue(String.valueOf(PreferencesHandler.getInt(getContext(), viewTypeKey, ThemeHelper.VIEWTYPE_GRID)));
            viewType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The chosen value string is parsed back to an int, so every entry value in
                    // pref_settings has to be numeric or parseInt throws. Returning true lets the
                    // list show the new choice.
                    PreferencesHandler.putInt(getContext(), viewTypeKey, Integer.parseInt((String) newValue));
                    return true;
                }
            });

            mClearCache = findPreference("clearthumbnailcache");
            mClearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Disabled right away so it cannot be pressed again while a clear runs;
                    // onGetSizeReady enables it again only if the cache is not empty.
                    mClearCache.setEnabled(false);
                    ThumbnailCacheUtils.Factory.clearCache(getContext(), SettingsFragment.this);
                    return true;
                }
            });
            // The size arrives through onGetSizeReady; until then the item keeps the summary from
            // the XML.
            ThumbnailCacheUtils.Factory.getCachedDataSize(getContext(), this);
        }

        @Override
        public void onClearCacheCompleted(boolean success) {
            // getContext is null once the fragment is detached, for example when the screen was
            // left before the clear finished, and the size is then not requested. On success or
            // failure alike the size is fetched again.
            if (getContext() != null)
                ThumbnailCacheUtils.Factory.getCachedDataSize(getContext(), this);
        }

        @Override
        public void onGetSizeReady(long size) {
            // The same detach guard applies, since getString and formatFileSize both need a live
            // context.
            if (getContext() == null)
                return;
            mClearCache.setSummary(getString(R.string.settings_cachesize, Formatter.formatFileSize(getContext(), size)));
            // A size of 0 leaves the item disabled, so an empty cache cannot be cleared; any
            // positive size enables it.
            mClearCache.setEnabled(size > 0);
        }
    }
}
