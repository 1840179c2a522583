/*
 * Drives grouping, sorting, favourites and rescans on the Audio tab through MainActivity's menus,
 * popups and dialogs. setUp writes a.mp3 and b.mp3 in Music/Rock and c.mp3 in Music/Pop without
 * scanning them. The first test scans through the app's own scan dialogs; the second scans
 * straight through the repository. Rows are identified by their MediaCategoryItem titles and
 * counts.
 */
package com.dalbefen.nxplayer.classification;

import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.AbsListView;
import android.widget.RadioButton;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.TestUtils;
import com.dalbefen.nxplayer.classification.category.CategoryFragment;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.XmlFavoritesParser;
import com.dalbefen.nxplayer.data.Injection;
import com.dalbefen.nxplayer.data.MediaLocalDataSourceTest;
import com.dalbefen.nxplayer.mainui.MainActivity;
import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.sort.CategoryType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.dalbefen.nxplayer.Screens.*;
import static com.dalbefen.nxplayer.TestUtils.file;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClassificationTest {
    @Before
    public void setUp() throws Exception {
        TestUtils.resetSingletons();
        file("Music/Rock/a.mp3", "a");
        file("Music/Rock/b.mp3", "b");
        file("Music/Pop/c.mp3", "c");
    }

    private static String title(AbsListView list, int pos) {
        return ((MediaCategoryItem) list.getItemAtPosition(pos)).getTitle();
    }

    @Test
    public void scanStorageGroupByFolderAndOpen() throws Exception {
        MainActivity a = start(R.id.action_audio);
        AbsListView list = list(a);
        // The scan dialog lists the media store first and the storages last.
        shadowOf(a).clickMenuItem(R.id.action_scanmedia);
        AlertDialog d = dialog();
        assertEquals(a.getString(R.string.readmediastore), d.getListView().getItemAtPosition(0));
        // Storages fill the last entries, so count minus the number of storages is the index of
        // the first storage; with 3 entries and 1 storage that is index 2.
        int storage = d.getListView().getCount() - FileUtils.getAllStorages(a).size();
        d.getListView().performItemClick(null, storage, storage);
        ok(d);
        ((RadioButton) dialog().findViewById(R.id.rb_audio)).setChecked(true);
        // The next dialog asks for a media type; the audio radio button is checked before pressing
        // OK.
        ok(dialog());
        waitFor(() -> list.getCount() == 1);  // audio is grouped by artist at first

        // Switching to folder grouping gives one row per folder: Pop before Rock.
        popup(view(a, R.id.button_category), a.getString(R.string.folder));
        assertEquals(2, list.getCount());
        assertEquals("Pop", title(list, 0));
        // Row 1 is Rock; opening it shows a CategoryFragment titled with the folder name.
        list.performItemClick(null, 1, 1);
        idle();
        assertTrue(current(a) instanceof CategoryFragment);
        assertEquals("Rock", a.getTitle());

        a.onBackPressed();
        idle();
        shadowOf(a).clickMenuItem(R.id.action_scanmedia);  // after a full scan, fast scan is offered
        assertEquals(a.getString(R.string.fastscan), dialog().getListView().getItemAtPosition(1));
    }

    @Test
    public void sortFavouriteFirstAndRescanFolder() throws Exception {
        // Scanning through the repository skips the scan dialogs; the folder default makes the
        // list open on Pop and Rock.
        MediaLocalDataSourceTest.scan(Injection.provideMediaRepository(RuntimeEnvironment.getApplication()),
                new File(Environment.getExternalStorageDirectory(), "Music"));
        CategoryType.Companion.setDefaultType(RuntimeEnvironment.getApplication(), MediaType.AUDIO, CategoryType.FOLDER);
        MainActivity a = start(R.id.action_audio);
        AbsListView list = list(a);
        assertEquals("Pop", title(list, 0));

        popup(view(a, R.id.button_sort), a.getString(R.string.sort_count));
        // Rock has 2 files and Pop has 1, so the descending count sort puts Rock first.
        assertEquals("Rock", title(list, 0));  // count sorts descending
        view(a, R.id.button_order).performClick();
        assertEquals("Pop", title(list, 0));

        // Row 1 is Rock after the ascending toggle; marking it as a favourite brings it back to
        // the top and adds one entry to the audio folder favourites.
        contextItem(a, 1, R.id.action_fav);
        waitFor(() -> "Rock".equals(title(list, 0)));
        assertEquals(1, XmlFavoritesParser.readCategoriesList(a, MediaType.AUDIO, CategoryType.FOLDER).size());

        file("Music/Pop/d.mp3", "d");
        // Pop is now at row 1 behind the favourite Rock; rescanning that folder picks up d.mp3, so
        // its count goes from 1 to 2.
        contextItem(a, 1, R.id.action_scanmedia);
        waitFor(() -> ((MediaCategoryItem) list.getItemAtPosition(1)).getCount() == 2);
    }
}
