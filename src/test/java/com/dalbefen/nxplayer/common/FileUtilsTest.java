/*
 * Checks FileUtils' path and URI classification: media type and subtype from extensions and
 * schemes, playlist and stream detection, titles, and allowed schemes. It also checks file
 * validity, storage listing, and copying and deleting on Robolectric's external storage.
 */
package com.dalbefen.nxplayer.common;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.dalbefen.nxplayer.TestUtils.file;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Test
    public void typesComeFromExtensionsAndStreamsAreStream() {
        // Extension matching ignores case: .MP3 counts as audio.
        assertEquals(MediaType.AUDIO, FileUtils.getMediaType("/m/Song.MP3"));
        assertEquals(MediaType.VIDEO, FileUtils.getMediaType(Uri.fromFile(new File("/m/clip.mkv"))));
        assertEquals(MediaType.IMAGE, FileUtils.getMediaType("/m/a.gif"));
        assertEquals(MediaType.ANY, FileUtils.getMediaType("/m/notes.txt"));
        // A remote URL is typed STREAM even with an audio extension, while getSubType still reads
        // the extension and skips the query string.
        assertEquals(MediaType.STREAM, FileUtils.getMediaType("http://h/live/a.mp3"));
        assertEquals(MediaType.AUDIO, FileUtils.getSubType("http://h/live/a.mp3?k=1"));
        // A local path with nxext parameters keeps its video subtype; only a URL with no known
        // extension falls back to STREAM.
        assertEquals(MediaType.VIDEO, FileUtils.getSubType("/m/a.mp4?nxext=1&position=5"));
        assertEquals(MediaType.STREAM, FileUtils.getSubType("rtsp://h/cam"));
        assertTrue(FileUtils.isTSStream("http://h/ch1.ts"));
        // The same .ts name is a TS stream only when remote.
        assertFalse(FileUtils.isTSStream("/m/ch1.ts"));
        assertTrue(FileUtils.isVideoExtension(Uri.parse("file:///m/a.rmvb")));
        assertTrue(FileUtils.isGif(Uri.parse("file:///m/a.GIF")));
    }

    @Test
    public void playlistsTitlesAndSchemes() throws Exception {
        assertTrue(FileUtils.isPlaylist("/m/list.m3u"));
        assertTrue(FileUtils.isStreamPlaylist("http://10.0.0.2:8080/playlist/a/playlist.m3u"));
        assertFalse(FileUtils.isStreamPlaylist("/m/list.m3u"));
        assertFalse(FileUtils.isValidPlaylist(Uri.fromFile(new File("/m/missing.m3u"))));
        // The missing file fails; an existing file whose content starts with #EXTM3U passes.
        assertTrue(FileUtils.isValidPlaylist(Uri.fromFile(file("lists/a.m3u", "#EXTM3U\n"))));
        // The title is the last path segment, without the query string.
        assertEquals("b.mp3", FileUtils.getTitle("http://h/a/b.mp3?x=1"));
        assertEquals("clip.mp4", FileUtils.getTitle("/m/clip.mp4"));
        // A path with no scheme counts as valid, as does https; javascript: does not.
        assertTrue(FileUtils.isFileWithValidScheme("relative.mp3"));
        assertTrue(FileUtils.isFileWithValidScheme("https://h/a"));
        assertFalse(FileUtils.isFileWithValidScheme("javascript:alert(1)"));
    }

    @Test
    public void foldersFilesAndCopies() throws Exception {
        File media = file("Music/a.mp3", "abc");
        File hidden = file("Music/.hidden.mp3", "abc");
        assertTrue(FileUtils.isValidFile(media));
        // A dot-prefixed name is not a valid file, even with a media extension.
        assertFalse(FileUtils.isValidFile(hidden));
        assertTrue(FileUtils.isValidDirectoryMediaFileOrPlaylist(Uri.fromFile(media)));
        assertFalse(FileUtils.isValidDirectoryMediaFileOrPlaylist(Uri.fromFile(file("Music/a.txt", "x"))));
        // The first storage in the list is named after the external storage directory.
        assertEquals(FileUtils.getFileName(android.os.Environment.getExternalStorageDirectory()),
                FileUtils.getAllStorages(org.robolectric.RuntimeEnvironment.getApplication()).get(0));
        String dst = FileUtils.getAppExternalFolder() + "/copy";
        assertTrue(FileUtils.copyFilesToDst(java.util.Arrays.asList(media.getPath()), dst, null, true));
        // The copy is 3 bytes, matching the "abc" written by file().
        assertEquals(3, new File(dst, "a.mp3").length());
        assertTrue(FileUtils.deleteFileOrDir(dst));
        assertFalse(new File(dst).exists());
    }
}
