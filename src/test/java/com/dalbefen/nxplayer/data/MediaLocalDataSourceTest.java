/*
 * Runs the media repository against files written under Robolectric's external storage. scan
 * starts a background scan and blocks until its callback fires, and CategoryTest and
 * ClassificationTest reuse it. The tests check which folder, file-type and image categories a scan
 * produces, that rescanning a subfolder keeps sibling folders, and how playlists and history are
 * saved, read and deleted through the repository.
 */
package com.dalbefen.nxplayer.data;

import android.os.Environment;

import com.dalbefen.nxplayer.TestUtils;
import com.dalbefen.nxplayer.common.HistoryItem;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.model.MediaFileItem;
import com.dalbefen.nxplayer.model.PlaylistItem;
import com.dalbefen.nxplayer.sort.CategoryType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.dalbefen.nxplayer.TestUtils.file;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MediaLocalDataSourceTest {
    private MediaRepository repository;

    @Before
    public void setUp() throws Exception {
        // The singletons are cleared so the repository built next holds this test's application
        // context.
        TestUtils.resetSingletons();
        repository = Injection.provideMediaRepository(RuntimeEnvironment.getApplication());
    }

    /** Scans the folder and waits for the background scan to end. */
    public static void scan(MediaRepository repository, File folder) throws Exception {
        // One count is enough: the scan's callback fires once when the scan ends, and await fails
        // the caller if that takes more than 20 seconds.
        CountDownLatch done = new CountDownLatch(1);
        repository.scanMediaFiles(Collections.singletonList(folder.getPath()), MediaType.ANY, true,
                new MediaDataSource.ScanMediaFilesCallback() {
                    @Override
                    public void onScanningFinished() {
                        done.countDown();
                    }
                });
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private List read(MediaType type, CategoryType category) {
        List result = new ArrayList();
        // The result is read as soon as the call returns, so the callback must already have run by
        // then.
        repository.readCategoriesByType(type, category, result::addAll);
        return result;
    }

    @Test
    public void scanFolderIntoCategories() throws Exception {
        file("Media/Rock/a.mp3", "a");
        file("Media/Rock/b.mp3", "b");
        file("Media/Clips/c.mp4", "c");
        file("Media/Clips/sub/d.jpg", "d");
        file("Media/Clips/notes.txt", "x");
        file("Media/Skip/.nomedia", "");
        // Expected result: one audio folder (Rock, 2 files), one video file type (mp4), and one
        // image folder (Clips/sub). notes.txt is not media, and Skip holds only .nomedia.
        scan(repository, new File(Environment.getExternalStorageDirectory(), "Media"));

        List<MediaCategoryItem> audio = read(MediaType.AUDIO, CategoryType.FOLDER);
        assertEquals(1, audio.size());
        assertEquals(2, audio.get(0).getCount());
        assertTrue(audio.get(0).getName().endsWith("/Media/Rock"));
        List<MediaCategoryItem> types = read(MediaType.VIDEO, CategoryType.FILETYPE);
        assertEquals(1, types.size());
        assertEquals(1, read(MediaType.IMAGE, CategoryType.FOLDER).size());

        List<MediaFileItem> files = new ArrayList<>();
        repository.readFilesInCategory(audio.get(0), files::addAll);
        assertEquals(2, files.size());

        // Rescanning Media/Rock keeps the files of its sibling Media/Rock2.
        file("Media/Rock2/e.mp3", "e");
        scan(repository, new File(Environment.getExternalStorageDirectory(), "Media"));
        scan(repository, new File(Environment.getExternalStorageDirectory(), "Media/Rock"));
        // Rock and Rock2 both remain, so a rescan of Media/Rock is not treated as covering every
        // path that starts with Media/Rock.
        assertEquals(2, read(MediaType.AUDIO, CategoryType.FOLDER).size());
    }

    @Test
    public void playlistsAndHistory() {
        repository.addNewPlaylist("Road", MediaType.AUDIO, MediaType.AUDIO, false);
        // The playlist holds one entry, so readPlaylists reports a count of 1 for it.
        repository.savePlaylist("Road", false, Collections.singletonList(new M3uItem("/m/a.mp3")));
        List<PlaylistItem> playlists = new ArrayList<>();
        repository.readPlaylists(playlists::addAll);
        assertEquals(1, playlists.size());
        assertEquals(1, playlists.get(0).getCount());
        List<M3uItem> items = new ArrayList<>();
        repository.readPlaylist("Road", false, items::addAll);
        assertEquals("/m/a.mp3", items.get(0).getFilename());
        repository.deletePlaylist("Road");
        playlists.clear();
        repository.readPlaylists(playlists::addAll);
        assertTrue(playlists.isEmpty());

        repository.addToHistory(new HistoryItem(MediaType.AUDIO, "/m/a.mp3"));
        // The item just added is at index 0 of the history.
        assertEquals("/m/a.mp3", repository.readHistory().get(0).getLocation());
    }
}
