/*
 * Walks chosen folders and reports, through a callback, each audio, video or image file that
 * matches a requested type, plus a count for each folder. searchMediaSource keeps only the paths
 * that exist and wraps the walk of each in will-be-scanned and finish-scanning events, then
 * signals that scanning has ended. The recursive helper can descend into subfolders down to a
 * fixed depth, and a preference decides whether folders with a no-media tag are skipped.
 */
package com.dalbefen.nxplayer.data.local;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PreferencesHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileOperations {

    static final String TAG = "FileOperations";

    /**
     * Root folders are layer 1, and a subfolder is entered only while the current layer is below
     * 8, so at most eight levels are walked: a folder at layer 8 is scanned but its subfolders are
     * not.
     */
    private static int SCAN_SUBFOLDER_LAYER_MAX = 8;

    public static void searchMediaSource(Context context, List<String> paths, MediaType mediaType, boolean deepScan,
                                         @NonNull ScanMediaSourceCallback callback) {
         List<String> list = new ArrayList<>();
        // Null or empty input, or paths that all fail the existence check, leave the list empty,
        // so only onScanningFinished fires.
        if (paths != null && paths.size() > 0) {
            File file;
            for (String path : paths) {
                file = new File(path);
                if (FileUtils.fileExists(file))
                    list.add(path);
            }
        }

        File file;
        if (list.size() > 0) {
            for (String path : list) {
                file = new File(path);
                callback.onFolderWillBeScanned(path);
                searchMediaSourcesInternal(context, mediaType, deepScan, file, 1, callback);
                callback.onFolderFinishScanning(path);
            }
        }
        callback.onScanningFinished();
    }

    private static void searchMediaSourcesInternal(Context context, MediaType mediaType, boolean deepScan, File folder, int layer,
                                                   @NonNull ScanMediaSourceCallback callback){
        File[] files;
        // The preference defaults to true; only when it is turned off is a folder with a no-media
        // tag skipped, together with everything under it.
        if (!PreferencesHandler.getBoolean(context, context.getString(R.string.pref_key_general_ignorenomediatag), true)
                && FileUtils.hasNoMediaTag(folder)) {
            return;
        }
        if (FileUtils.isValidDirectory(folder)) {
            files = folder.listFiles();
            // listFiles returns null when the folder cannot be read, which ends the walk of this
            // folder without a count.
            if (files == null)
                return;
            int fileCountOfFolder = 0;
            for (File file : files) {
                // Without deepScan, subdirectories fall into the file branch, where isValidFile
                // and the type check decide whether they count.
                if (FileUtils.isDirectory(file) && deepScan) {
                    if (layer < SCAN_SUBFOLDER_LAYER_MAX)
                        searchMediaSourcesInternal(context, mediaType, deepScan, file, layer + 1, callback);
                } else {
                    if (!FileUtils.isValidFile(file))
                        continue;
                    String fileName = FileUtils.getFileName(file);
                    MediaType fileType = FileUtils.getMediaType(fileName);
                    if ((fileType == MediaType.AUDIO || fileType == MediaType.VIDEO || fileType == MediaType.IMAGE)
                            && (mediaType == fileType || mediaType == MediaType.ANY)) {
                        fileCountOfFolder++;
                        callback.onMediaFileFound(file, fileType);
                    }
                }
            }
            // The count covers only direct matches in this folder, not those in its subfolders,
            // and folders with no matches are not reported.
            if (fileCountOfFolder > 0)
                callback.onFolderMediaCounted(folder, fileCountOfFolder);
        }
    }

    public interface ScanMediaSourceCallback {

        void onFolderWillBeScanned(String path);

        void onFolderFinishScanning(String path);

        void onMediaFileFound(File file, MediaType mediaType);

        void onFolderMediaCounted(File folder, int mediaCounts);

        void onScanningFinished();

    }

}
