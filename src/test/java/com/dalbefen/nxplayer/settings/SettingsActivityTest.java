/*
 * Robolectric tests of SettingsActivity's preference fragment. The first test checks that the view
 * type is stored as an int and that the thumbnail cache size is shown and can be cleared. The
 * second changes the theme and thumbnail style and checks that a running MainActivity is recreated
 * with the new theme values. In both tests, the fragment is the first one in the support fragment
 * manager.
 */
package com.dalbefen.nxplayer.settings;

import android.support.v7.preference.ListPreference;
import android.text.format.Formatter;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.TestUtils;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.dalbefen.nxplayer.mainui.MainActivity;
import com.dalbefen.nxplayer.common.ThumbnailCacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void viewTypeIsStoredAsIntAndCacheIsCleared() throws Exception {
        // AsyncTasks then run inline on the calling thread, so background work such as sizing or
        // clearing the cache finishes without waiting on a worker thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A 2000-byte file in the thumbnail cache folder gives a known size for the summary check
        // below.
        File cached = new File(ThumbnailCacheUtils.Factory.getThumbnailCacheFolder(RuntimeEnvironment.getApplication()), "1234");
        try (FileOutputStream out = new FileOutputStream(cached)) { out.write(new byte[2000]); }
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0);
        ListPreference viewType = (ListPreference) fragment.findPreference(activity.getString(R.string.pref_key_general_viewtype));
        // The ListPreference holds its value as a string; "1" is the expected starting value.
        assertEquals("1", viewType.getValue());
        // What the list dialog does on a click
        if (viewType.callChangeListener("0")) viewType.setValue("0");
        // The stored value must be the int 0. If no int were stored, getInt would return its
        // default of 1, and the assertion would fail.
        assertEquals(0, PreferencesHandler.getInt(activity, activity.getString(R.string.pref_key_general_viewtype), 1));

        Preference clear = fragment.findPreference("clearthumbnailcache");
        assertTrue(clear.isEnabled());
        // The summary is the settings_cachesize string filled with the formatted size of the 2000
        // bytes.
        assertEquals(activity.getString(R.string.settings_cachesize, Formatter.formatFileSize(activity, 2000)), clear.getSummary());
        // Clearing deletes the cached file, and the preference is disabled once the work posted to
        // the main looper has run.
        clear.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(cached.exists());
        assertFalse(clear.isEnabled());
    }

    @Test
    public void themeAndThumbnailChangesRecreateTheMainScreen() throws Exception {
        TestUtils.resetSingletons();
        // The controller is kept so main.get() returns whichever MainActivity instance is current
        // after a recreate.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0);
        // Each pair is a preference key resource and the value written to it as a string.
        int[][] changes = {{R.string.pref_key_general_themestyle, 1}, {R.string.pref_key_general_thumbnailstyle, 3}};
        for (int[] change : changes) {
            MainActivity before = main.get();
            ((ListPreference) fragment.findPreference(activity.getString(change[0]))).setValue(String.valueOf(change[1]));
            shadowOf(getMainLooper()).idle();
            // A different instance from the controller shows the main screen was recreated after
            // that setting changed.
            assertNotSame(before, main.get());
        }
        // Both changes persist; theme value 1 and thumbnail value 3 are expected to give the dark
        // and largest types.
        assertEquals(ThemeHelper.THEMETYPE_DARK, ThemeHelper.getThemeType(main.get()));
        assertEquals(ThemeHelper.THEMETYPE_LARGEST, ThemeHelper.getThemeTypeForThumbnail(main.get()));
    }
}
