/*
 * Robolectric tests drive the file-explorer tab of MainActivity through its list, folder label,
 * sort buttons, favourite star and menus. They check the listing order, the folder shown, the
 * intents started and what is stored as favourites and playlists. Every test starts from setUp,
 * which resets shared singletons, writes a small tree under external storage and opens the Files
 * tab at the storage root. The helpers name() and folder() read the list adapter and the folder
 * label. open() clicks an entry by name and waits until the label shows that name, so each step
 * waits for its folder before going on.
 */
package com.dalbefen.nxplayer.fileexplorer;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.TestUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.XmlPlaylistItem;
import com.dalbefen.nxplayer.common.XmlPlaylistParser;
import com.dalbefen.nxplayer.data.Injection;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;
import com.dalbefen.nxplayer.mainui.MainActivity;
import com.dalbefen.nxplayer.player.video.VideoPlayerActivity;
import com.dalbefen.nxplayer.playlistimporter.PlaylistImporterFragment;
import com.dalbefen.nxplayer.remoteexplorer.DownloadHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static com.dalbefen.nxplayer.Screens.*;
import static com.dalbefen.nxplayer.TestUtils.file;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {
    /**
     * The label shows this full path at the top level, while inner folders show only their bare
     * name, which is what open() waits for.
     */
    private final String root = Environment.getExternalStorageDirectory().getPath();
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before any file is written, so each test starts without favourites
        // or playlists left by an earlier one.
        TestUtils.resetSingletons();
        file("Movies/Trips/b.mp4", "b");
        // a.mp4 gets a fixed modification time; the date-sort test below expects it to rank as the
        // newest file in Movies.
        file("Movies/a.mp4", "a").setLastModified(2000000000000L);
        file("Movies/list.m3u", "#EXTM3U\nhttp://h/ch1.ts\n");
        // notes.txt is not a media or playlist file and is left out of the listing, so Movies
        // shows three entries: Trips, a.mp4 and list.m3u.
        file("Movies/notes.txt", "x");
        a = start(R.id.action_file);
        waitFor(() -> folder().equals(root));
    }

    private String name(int pos) {
        // Every row is expected to be a FileInfoItem; a position past the end or another row type
        // makes the test fail here.
        return ((FileInfoItem) list(a).getItemAtPosition(pos)).getFile().getName();
    }

    private String folder() {
        return ((TextView) view(a, R.id.text_folder)).getText().toString();
    }

    /** Opens the entry called name in the listing and waits for that folder to show. */
    private void open(String name) throws Exception {
        // The listing fills in asynchronously; without this wait the loop could see zero rows and
        // fail with "no".
        waitFor(() -> list(a).getCount() > 0);
        for (int i = 0; i < list(a).getCount(); i++) {
            if (name(i).equals(name)) {
                // A null view is passed and the position doubles as the row id.
                list(a).performItemClick(null, i, i);
                waitFor(() -> folder().equals(name));
                return;
            }
        }
        // Reached only when no row carries the name, which ends the test with that message.
        fail("no " + name);
    }

    @Test
    public void browseBackAndBreadcrumbPlayAndImport() throws Exception {
        open("Movies");
        waitFor(() -> list(a).getCount() == 3);
        assertEquals("Trips", name(0));  // folders first, then by name; notes.txt is not listed
        assertEquals("a.mp4", name(1));
        open("Trips");
        // Back from Trips returns one level up to Movies, not to the root.
        a.onBackPressed();
        waitFor(() -> folder().equals("Movies"));

        // Row 1 is a.mp4. A video opens as a separate VideoPlayerActivity whose fileName extra
        // carries the full path.
        list(a).performItemClick(null, 1, 1);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("fileName").endsWith("Movies/a.mp4"));
        // Row 2 is list.m3u. A playlist opens the importer as a fragment inside the same activity
        // instead of a new activity.
        list(a).performItemClick(null, 2, 2);
        idle();
        assertTrue(current(a) instanceof PlaylistImporterFragment);
        // Back closes the importer and leaves the explorer on Movies.
        a.onBackPressed();
        idle();

        open("Trips");
        // The folder label opens a popup of ancestor paths; picking the root jumps from Trips two
        // levels up at once.
        popup(view(a, R.id.text_folder), root);
        waitFor(() -> folder().equals(root));
        // At the root the fragment returns false, so the activity handles back itself.
        assertFalse(((FileExplorerFragment) current(a)).onBackPressed());
    }

    @Test
    public void starFolderJumpToItAndDownloads() throws Exception {
        open("Movies");
        // The star marks the shown folder as a favourite. The repository is written
        // asynchronously, so the test waits for the count to reach one.
        view(a, R.id.button_favorite).performClick();
        waitFor(() -> Injection.provideMediaRepository(a).readFavoriteFolders(MediaType.ANY).size() == 1);
        a.onBackPressed();
        waitFor(() -> folder().equals(root));

        shadowOf(a).clickMenuItem(R.id.action_explore);
        // In the explore dialog the favourite folder comes last and the downloads folder just
        // before it, so with n rows they sit at n-1 and n-2.
        int n = dialog().getListView().getCount();
        assertEquals("Movies", dialog().getListView().getItemAtPosition(n - 1));
        assertEquals(DownloadHelper.Companion.getDownloadFolder(), dialog().getListView().getItemAtPosition(n - 2));
        dialog().getListView().performItemClick(null, n - 1, n - 1);
        waitFor(() -> folder().equals("Movies"));

        // Pressing the star again on a favourite folder removes it, and the stored list becomes
        // empty.
        view(a, R.id.button_favorite).performClick();
        waitFor(() -> Injection.provideMediaRepository(a).readFavoriteFolders(MediaType.ANY).isEmpty());
    }

    @Test
    public void sortByDateAddToNewPlaylistAndShare() throws Exception {
        open("Movies");
        // After the date sort, position 1 holds list.m3u and not the newest a.mp4; the order
        // button then reverses the sort and a.mp4 takes position 1.
        popup(view(a, R.id.button_sort), a.getString(R.string.sort_modified));
        assertEquals("list.m3u", name(1));  // a.mp4 is the newest
        view(a, R.id.button_order).performClick();
        assertEquals("a.mp4", name(1));

        // The context menu on a.mp4 adds it to a new playlist; enter types the name and confirms,
        // and the Trip file then holds exactly one entry.
        contextItem(a, 1, R.id.action_addtoplaylist);
        enter("Trip");
        assertEquals(1, M3uPlaylistParser.readPlaylist(M3uPlaylistParser.getPlaylistFile("Trip", false)).size());
        // The row's tag is refreshed asynchronously to list the playlists that hold the file, in
        // brackets.
        waitFor(() -> "[Trip]".equals(((FileInfoItem) list(a).getItemAtPosition(1)).mTag));

        contextItem(a, 1, R.id.action_shareto);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void backedUpPlaylistReadFromItsOwnFileAndOwnToolbarKey() throws Exception {
        // One playlist file named Road holds a.mp4, while the list of playlists gets two Road
        // entries that differ only in the last flag.
        M3uPlaylistParser.writePlaylist(M3uPlaylistParser.getPlaylistFile("Road", false),
                Collections.singletonList(new M3uItem(new File(root, "Movies/a.mp4").getPath())));
        XmlPlaylistParser.insertPlaylistsList(Arrays.asList(new XmlPlaylistItem("Road", MediaType.VIDEO, MediaType.VIDEO, false),
                new XmlPlaylistItem("Road", MediaType.VIDEO, MediaType.VIDEO, true)));
        open("Movies");
        waitFor(() -> list(a).getCount() == 3);
        // The tag names Road once although two list entries carry that name.
        assertEquals("[Road]", ((FileInfoItem) list(a).getItemAtPosition(1)).mTag);

        // The toolbar menu item hides this screen's toolbar, yet the classification screen's
        // toolbar preference still reads true, so this toggle uses a key of its own.
        shadowOf(a).clickMenuItem(R.id.action_toolbar);
        assertEquals(View.GONE, view(a, R.id.layout_toolbar).getVisibility());
        assertTrue(PreferencesHandler.getBoolean(a, "classification.toolbar.display", true));
    }
}
