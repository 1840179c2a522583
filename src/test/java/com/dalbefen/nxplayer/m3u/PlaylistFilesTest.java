/*
 * Round-trip tests for the playlist and list stores. They read an M3U file, group its entries,
 * write it back and append to it. They also store XML lists of playlists, playback history,
 * favourite categories and favourite folders, then read each back. Robolectric supplies the
 * application context the XML parsers need, and TestUtils.file writes the source playlist.
 */
package com.dalbefen.nxplayer.m3u;

import android.content.Context;

import com.dalbefen.nxplayer.common.HistoryItem;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.XmlFavoritesParser;
import com.dalbefen.nxplayer.common.XmlFolderParser;
import com.dalbefen.nxplayer.common.XmlHistoryParser;
import com.dalbefen.nxplayer.common.XmlPlaylistItem;
import com.dalbefen.nxplayer.common.XmlPlaylistParser;
import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.sort.CategoryType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dalbefen.nxplayer.TestUtils.file;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void m3uReadWriteAndMerge() throws Exception {
        // Three well-formed entries are followed by a stray "bad:entry" line that the reader
        // drops, which leaves three items. Both News entries share tvg-id n1 and the same logo;
        // Sport points at an .m3u8 stream.
        File src = file("iptv.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"n1\" tvg-logo=\"http://l/1.png\" group-title=\"News\",News HD\n"
                + "http://h/news_hd.ts\n#EXTINF:-1 tvg-id=\"n1\" tvg-logo=\"http://l/1.png\",News SD\nhttp://h/news_sd.ts\n"
                + "#EXTINF:-1 tvg-id=\"s1\",Sport\nhttp://h/sport.m3u8\nbad:entry\n");
        List<M3uItem> items = M3uPlaylistParser.readPlaylist(src);
        assertEquals(3, items.size());
        // The group-title attribute becomes the item's album.
        assertEquals("News", items.get(0).mAlbum);
        // The two News entries become one merged item with two tracks. Sport stays on its own and
        // is typed as a stream, which gives two merged items.
        List<M3uItemMerge> merged = M3uItemMerge.importList(items);
        assertEquals(2, merged.size());
        assertEquals(2, merged.get(0).mTracks.size());
        assertEquals(MediaType.STREAM, merged.get(1).mMediaType);

        File out = new File(src.getParent(), "copy.m3u");
        M3uPlaylistParser.writePlaylist(out, items);
        // The sport URL is already in the file and is not added again: 3 written + 2 inserted - 1
        // duplicate = 4 items.
        M3uPlaylistParser.insertPlaylist(out, Arrays.asList(new M3uItem("http://h/sport.m3u8"), new M3uItem("/m/a.mp3")));
        List<M3uItem> again = M3uPlaylistParser.readPlaylist(out);
        assertEquals(4, again.size());
        assertEquals("News HD", again.get(0).getTitle());
        // Attributes stand before the comma and the title after it, as other players read them.
        assertTrue(new String(Files.readAllBytes(out.toPath())).contains("#EXTINF:-1 tvg-id=\"n1\""));
        // An entry written without an EXTINF line takes its file name as its title.
        assertEquals("a.mp3", again.get(3).getTitle());
    }

    @Test
    public void xmlPlaylistsHistoryFavoritesAndFolders() {
        XmlPlaylistParser.insertPlaylistsList(Collections.singletonList(new XmlPlaylistItem("Road", MediaType.AUDIO, MediaType.AUDIO, false)));
        XmlPlaylistParser.insertPlaylistsList(Collections.singletonList(new XmlPlaylistItem("Pics", MediaType.IMAGE, MediaType.IMAGE, true)));
        // Only the playlist stored with the flag set comes back when the name list is asked for
        // with true.
        assertEquals(Arrays.asList("Pics"), XmlPlaylistParser.readPlaylistsNameList(true));
        assertTrue(XmlPlaylistParser.readPlaylistsNameList().contains("Road"));

        XmlHistoryParser.insertHistoryItem(context, new HistoryItem(MediaType.VIDEO, "/m/a.mp4", 59500, 60000));
        XmlHistoryParser.insertHistoryItem(context, new HistoryItem(MediaType.AUDIO, "/m/b.mp3", 1000, 60000));
        // a.mp4 is inserted twice. History keeps one entry per location, so three inserts leave
        // two, with the later a.mp4 entry first.
        XmlHistoryParser.insertHistoryItem(context, new HistoryItem(MediaType.VIDEO, "/m/a.mp4", 5000, 60000));
        List<HistoryItem> history = XmlHistoryParser.readHistoryList(context);
        assertEquals(2, history.size());
        assertEquals("/m/a.mp4", history.get(0).getLocation());
        assertEquals(5000, history.get(0).getPosition());
        // Position and duration are in milliseconds, shown as mm:ss: 5000 becomes 00:05 and 60000
        // becomes 01:00.
        assertEquals("00:05 / 01:00", history.get(0).getHistoryInfo());
        assertEquals("/m/b.mp3", XmlHistoryParser.readLastFromHistory(context, MediaType.AUDIO).getLocation());

        MediaCategoryItem fav = new MediaCategoryItem("/m", 3, MediaType.AUDIO, MediaType.AUDIO, CategoryType.FOLDER, "/", "/m/b.mp3");
        // A favourite without storage is written as an empty element and must read back too.
        MediaCategoryItem noStorage = new MediaCategoryItem("/n", 1, MediaType.AUDIO, MediaType.AUDIO, CategoryType.FOLDER, null, null);
        XmlFavoritesParser.insertCategoriesList(context, Arrays.asList(noStorage, fav));
        // Both folder favourites are stored under the audio type, so the audio query returns two
        // and the video query none.
        assertEquals(2, XmlFavoritesParser.readCategoriesList(context, MediaType.AUDIO, CategoryType.FOLDER).size());
        assertTrue(XmlFavoritesParser.readCategoriesList(context, MediaType.VIDEO, CategoryType.FOLDER).isEmpty());

        // The duplicate path is stored once.
        XmlFolderParser.insertFoldersList(context, Arrays.asList("/m", "/m"), XmlFolderParser.FAV_FOLDER_TYPE.FAV_AUDIOS);
        assertEquals(Arrays.asList("/m"), XmlFolderParser.readFoldersList(context, XmlFolderParser.getFavoriteFolderType(MediaType.AUDIO)));
    }
}
