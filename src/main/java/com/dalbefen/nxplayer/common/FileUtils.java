package com.dalbefen.nxplayer.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.dalbefen.nxplayer.data.MediaDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File, path and media type rules. Local names are absolute paths (getFileName); a stream is a
 * name with a network scheme. The media type comes from the extension, except that every stream
 * is STREAM; the sub type is the extension's type even for a stream.
 */
public class FileUtils {
    // Holds both "dalbefen" and "nxplayer", by which ImportPlaylistHelper tells the app's own files
    private static final String APP_FOLDER = "dalbefen/nxplayer";

    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "oga",
            "flac", "wma", "ra", "amr", "awb", "mid", "midi", "opus", "mka", "3ga", "ape");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "m4v", "mkv", "avi", "3gp", "3g2",
            "webm", "mov", "flv", "f4v", "wmv", "asf", "rm", "rmvb", "ts", "mpg", "mpeg", "vob", "m2ts", "mts", "divx");
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp",
            "heic", "heif");
    // Formats that ExoPlayer leaves to the platform MediaPlayer (RealVideo and Windows Media)
    private static final List<String> VIDEO_EXTENSION_FORMATS = Arrays.asList("rm", "rmvb", "wmv", "asf");
    private static final List<String> STREAM_SCHEMES = Arrays.asList("http", "https", "rtsp", "rtmp", "rtp",
            "udp", "mms");
    private static final List<String> PLAYLIST_EXTENSIONS = Arrays.asList("m3u");

    public static String getFileName(File file) {
        return file.getAbsolutePath();
    }

    // A stream keeps its whole URL, without the URL extension; other URIs give their path.
    public static String getFileName(Uri uri) {
        String name = uri.toString();
        if (isStream(name))
            return withoutURLExtension(name);
        return uri.getPath() != null ? uri.getPath() : name;
    }

    /**
     * A readable path for file and content URIs (the media path, else the display name), the
     * whole URI otherwise. Never null.
     */
    public static String getFileNameByUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))
            return getFileName(uri);
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            for (String column : new String[]{MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME}) {
                try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                        return cursor.getString(0);
                } catch (Exception ignored) {
                }
            }
        }
        return uri.toString();
    }

    /**
     * The name without folder and query, e.g. "http://host/a/b.mp3?x=1" gives "b.mp3".
     */
    public static String getTitle(String name) {
        String path = getPath(name);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // The path part of a name: the URL extension and, for a stream, the scheme and query are cut.
    private static String getPath(String name) {
        if (name == null)
            return "";
        name = withoutURLExtension(name);
        if (isStream(name) && Uri.parse(name).getPath() != null)
            name = Uri.parse(name).getPath();
        return name;
    }

    private static String withoutURLExtension(String name) {
        int ext = name.indexOf(Constants.URLExtensionKey);
        return ext >= 0 ? name.substring(0, ext) : name;
    }

    private static String getExtension(String name) {
        String path = getPath(name);
        String last = path.substring(path.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        return dot >= 0 ? last.substring(dot + 1).toLowerCase() : "";
    }

    public static String getFileExtension(File file) {
        return getExtension(file.getName());
    }

    private static String getScheme(String name) {
        int colon = name == null ? -1 : name.indexOf(':');
        return colon > 0 ? name.substring(0, colon).toLowerCase() : null;
    }

    public static boolean isStream(String name) {
        return STREAM_SCHEMES.contains(getScheme(name));
    }

    public static boolean isStream(Uri uri) {
        return uri != null && isStream(uri.toString());
    }

    /**
     * Plain paths, file and content URIs and streams; anything with another scheme is refused.
     */
    public static boolean isFileWithValidScheme(String name) {
        String scheme = getScheme(name);
        return name != null && !name.isEmpty() && (scheme == null || "file".equals(scheme)
                || "content".equals(scheme) || isStream(name));
    }

    public static MediaType getSubType(String name) {
        String extension = getExtension(name);
        if (AUDIO_EXTENSIONS.contains(extension))
            return MediaType.AUDIO;
        if (VIDEO_EXTENSIONS.contains(extension))
            return MediaType.VIDEO;
        if (IMAGE_EXTENSIONS.contains(extension))
            return MediaType.IMAGE;
        return isStream(name) ? MediaType.STREAM : MediaType.ANY;
    }

    public static MediaType getSubType(Uri uri) {
        return getSubType(isStream(uri) ? uri.toString() : getFileName(uri));
    }

    public static MediaType getMediaType(String name) {
        if (isStream(name))
            return MediaType.STREAM;
        return getSubType(name);
    }

    public static MediaType getMediaType(Uri uri) {
        return isStream(uri) ? MediaType.STREAM : getSubType(getFileName(uri));
    }

    public static String getMimeType(Uri uri) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(uri.toString()));
        return mime != null ? mime : getSubType(uri).typeName() + "/*";
    }

    public static boolean isPlaylist(String name) {
        return PLAYLIST_EXTENSIONS.contains(getExtension(name));
    }

    public static boolean isStreamPlaylist(String name) {
        return isStream(name) && isPlaylist(name);
    }

    public static boolean isValidPlaylist(Uri uri) {
        return isPlaylist(getFileName(uri)) && isFile(new File(getFileName(uri)));
    }

    public static boolean isTSStream(String name) {
        return isStream(name) && "ts".equals(getExtension(name));
    }

    public static boolean isGif(String name) {
        return "gif".equals(getExtension(name));
    }

    public static boolean isGif(Uri uri) {
        return isGif(uri.toString());
    }

    public static boolean isHeic(String name) {
        String extension = getExtension(name);
        return "heic".equals(extension) || "heif".equals(extension);
    }

    /**
     * A HEIC file that holds an image sequence plays as video; a still one is an image.
     */
    public static MediaType getHeicSubMediaType(String name) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(name);
            if ("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)))
                return MediaType.VIDEO;
        } catch (Exception ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return MediaType.IMAGE;
    }

    public static boolean isMkv(Uri uri) {
        return "mkv".equals(getExtension(uri.toString()));
    }

    public static boolean isVideoExtension(Uri uri) {
        return VIDEO_EXTENSION_FORMATS.contains(getExtension(uri.toString()));
    }

    public static boolean fileExists(File file) {
        return file != null && file.exists();
    }

    public static boolean fileCanRead(File file) {
        return fileExists(file) && file.canRead();
    }

    public static boolean isFile(File file) {
        return fileExists(file) && file.isFile();
    }

    public static boolean isDirectory(File file) {
        return fileExists(file) && file.isDirectory();
    }

    public static boolean hasNoMediaTag(File folder) {
        return fileExists(new File(folder, ".nomedia"));
    }

    // Hidden files and folders (a leading dot) are neither scanned nor listed.
    public static boolean isValidDirectory(File folder) {
        return isDirectory(folder) && folder.canRead() && !folder.getName().startsWith(".");
    }

    public static boolean isValidFile(File file) {
        return isFile(file) && file.canRead() && !file.getName().startsWith(".");
    }

    public static boolean isValidDirectoryMediaFileOrPlaylist(Uri uri) {
        File file = new File(getFileName(uri));
        return isValidDirectory(file) || (isValidFile(file)
                && (getMediaType(uri) != MediaType.ANY || isPlaylist(getFileName(file))));
    }

    /**
     * The primary external storage first, then the other mounted volumes, as getFileName gives them.
     */
    public static List<String> getAllStorages(Context context) {
        List<String> storages = new ArrayList<>();
        storages.add(getFileName(Environment.getExternalStorageDirectory()));
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir == null)
                    continue;
                String path = getFileName(dir);
                int androidDataIndex = path.indexOf("/Android/data/");
                if (androidDataIndex > 0)
                    path = path.substring(0, androidDataIndex);
                if (!storages.contains(path) && !path.startsWith(storages.get(0)))
                    storages.add(path);
            }
        }
        return storages;
    }

    /**
     * The app's folder on the primary external storage, created when missing.
     */
    public static String getAppExternalFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), APP_FOLDER);
        if (!folder.exists())
            folder.mkdirs();
        return getFileName(folder);
    }

    public static long getFilesLength(List<String> files) {
        long length = 0;
        for (String file : files)
            length += new File(file).length();
        return length;
    }

    private static boolean copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean copyFileToAppDst(String src, String dst) {
        return copyFile(new File(src), new File(dst));
    }

    /**
     * Copies the files into the folder, reporting each file as "n of size". A name already
     * in the folder is kept unless overwrite is set. Stops at the first failure.
     */
    public static boolean copyFilesToDst(List<String> files, String dstFolder,
                                         MediaDataSource.BackupPlaylistCallback callback, boolean overwrite) {
        File folder = new File(dstFolder);
        if (!folder.exists() && !folder.mkdirs())
            return false;
        for (int i = 0; i < files.size(); i++) {
            File src = new File(files.get(i));
            File dst = new File(folder, src.getName());
            if ((overwrite || !dst.exists()) && !copyFile(src, dst))
                return false;
            if (callback != null)
                callback.onStateUpdated(i + 1, files.size());
        }
        return true;
    }

    public static boolean deleteFile(File file) {
        return isFile(file) && file.delete();
    }

    public static boolean deleteFileOrDir(String name) {
        if (name == null)
            return false;
        File file = new File(name);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteFileOrDir(getFileName(child));
        }
        return file.delete();
    }
}
