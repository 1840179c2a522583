/*
 * Keeps a SQLite index of the device's audio, video and image files and answers the app's media
 * queries from it, while playlists, favorites and history live in XML and M3U files. Three
 * background scans fill the index: a folder walk that compares each folder with its stored rows, a
 * fast rescan of folders already in the index, and an import from MediaStore. All of them queue
 * new paths and write them through DBSearchTransaction in batches of TRIGGER_DBSAVE_COUNT, reading
 * artist, album and genre for each file. Category and search reads query the index and hand their
 * results to callbacks, and listeners in mCallbacks hear of playlist, history, favorite and scan
 * changes. The scans and the upgrade share the mIsScanning flag, the per-type counters and the
 * static ogg filter, which only scanMediaFiles and readMediaFilesFromMediaStore load from
 * preferences.
 */
package com.dalbefen.nxplayer.data.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.CodecUtils;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.HistoryItem;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.XmlFavoritesParser;
import com.dalbefen.nxplayer.common.XmlFolderParser;
import com.dalbefen.nxplayer.common.XmlHistoryParser;
import com.dalbefen.nxplayer.common.XmlPlaylistItem;
import com.dalbefen.nxplayer.common.XmlPlaylistParser;
import com.dalbefen.nxplayer.data.MediaDataSource;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;
import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.model.MediaFileItem;
import com.dalbefen.nxplayer.model.PlaylistItem;
import com.dalbefen.nxplayer.sort.CategoryType;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaLocalDataSource implements MediaDataSource {
    /**
     * Running per-type totals for the current file-system scan. Both folder scans reset them to
     * zero before walking and report them after each folder is counted, so a scan's callback sees
     * totals that add up across folders rather than per-folder numbers.
     */
    private int audiocount = 0;
    private int videocount = 0;
    private int imagecount = 0;

    /**
     * True while a scan or database upgrade thread runs. The scans set it before starting their
     * thread, the upgrade sets it inside its thread, and each clears it just before its finished
     * callback. It is read through isScanning.
     */
    private boolean mIsScanning = false;
    private Context mContext;

    /**
     * The single instance handed out by getInstance; it and its DB helper are shared by every
     * caller and every background scan thread.
     */
    private static MediaLocalDataSource sInstance;
    private MediaDbHelper mDbHelper;
    /**
     * Copy-on-write, so the notify loops, which may run on scan threads, walk a snapshot while
     * listeners register or unregister at the same time.
     */
    private List<Callback> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Cached playlist list, loaded by readPlaylists, reloaded after a successful export and
     * trimmed by deletePlaylist. backupPlaylist and deletePlaylist look playlists up here and do
     * nothing while it is null or empty.
     */
    private List<XmlPlaylistItem> mPlaylists;
    /**
     * Static .ogg filter. Only scanMediaFiles and readMediaFilesFromMediaStore assign it, from
     * preferences with a default of true, so fastScan uses whatever value the last of those runs
     * left, which is false before either has run.
     */
    private static boolean mIgnoreOggFile;
    /**
     * Batch size for database writes. DBSearchTransaction flushes once 500 items are queued, while
     * the scanners call saveAll when their pending set grows past 500, that is at 501 entries.
     */
    private static int TRIGGER_DBSAVE_COUNT = 500;

    /**
     * Buffers rows for the files table and writes each batch inside one SQLite transaction.
     * Callers call startTransaction, then addFile for each file, then endTransaction to write what
     * is left. addFile flushes and restarts on its own when the buffer reaches
     * TRIGGER_DBSAVE_COUNT. Each instance reads the storage roots once, when it is created.
     */
    private class DBSearchTransaction {
        /**
         * One pending row. The constructor builds every column value at once, including tag reads,
         * so the cost of reading metadata is paid when addFile is called, not when the batch is
         * inserted.
         */
        class FileItem {
            File mFile;
            MediaType mType;
            ContentValues mValues;

            FileItem(File file, MediaType type) {
                mFile = file;
                mType = type;
                mValues = new ContentValues();
                String absoluteName = FileUtils.getFileName(mFile);
                String extension = FileUtils.getFileExtension(mFile);

                mValues.put("name", mFile.getName());
                // path stores the full parent folder name, which is the value that folder
                // categories, readFilesInFolder and removeFilesInFolder match on.
                mValues.put("path", FileUtils.getFileName(mFile.getParentFile()));
                mValues.put("absolutename", absoluteName);
                // storage is the root that prefixes the absolute name, or "root" when none does;
                // readFilesInCategory uses it to keep the same artist, album, genre or file type
                // on different storages apart.
                mValues.put("storage", getStorage(absoluteName));

                mValues.put("type", mType.typeName());

                // GIF files get a video subtype while their type column keeps the type the caller
                // passed in, so they are grouped with video wherever subtype is matched.
                if (FileUtils.isGif(absoluteName)) {
                    mValues.put("subtype", MediaType.VIDEO.typeName());
                } else {
                    mValues.put("subtype", mType.typeName());
                }

                // Checked after the GIF rule, so for a HEIC file the subtype from
                // getHeicSubMediaType replaces the default set just above.
                if (FileUtils.isHeic(absoluteName)) {
                    MediaType subType = FileUtils.getHeicSubMediaType(absoluteName);
                    mValues.put("subtype", subType.typeName());
                }
                mValues.put("extension", extension);

                // getArtistAlbumAndGenre always returns three non-null entries in the order artist,
                // album, genre.
                String[] data = getArtistAlbumAndGenre(mFile);
                mValues.put("artist", data[0]);
                mValues.put("album", data[1]);
                mValues.put("genre", data[2]);
            }
        }

        /**
         * Rows queued since the last flush; endTransaction clears it after every write, whether
         * the write succeeded or not.
         */
        List<FileItem> mItems = new ArrayList<>();
        /**
         * Storage roots read once per transaction; getStorage tests them in list order and takes
         * the first one that prefixes the file name.
         */
        List<String> storages = FileUtils.getAllStorages(mContext);
        /**
         * Stays null when the transaction comes from saveAll, so a full disk is then only logged
         * and never reported to a scan listener.
         */
        ScanMediaFilesCallback mCallback = null;

        DBSearchTransaction(ScanMediaFilesCallback callback) {
            mCallback = callback;
        }

        /**
         * Returns the first root that prefixes the absolute file name, otherwise "root". With
         * roots ["/storage/emulated/0"], the name "/storage/emulated/0/Music/a.mp3" gives
         * "/storage/emulated/0", and "/data/a.mp3" gives "root".
         */
        private String getStorage(String filename) {
            for (String storage : storages) {
                if (filename.startsWith(storage)) {
                    return storage;
                }
            }

            return "root";
        }

        /**
         * Extensions whose tags are read with MediaMetadataRetriever, compared case-insensitively:
         * "MP3" and "m4a" pass, and every other extension falls through to the image check and
         * then to the defaults.
         */
        private boolean hasAudioMeta(String extension) {
            String ext = extension.toLowerCase();
            if (ext.equals("mp3") || ext.equals("m4a")) {
                return true;
            }

            return false;
        }

        /**
         * Extensions whose XMP and EXIF data are read for artist and album, compared
         * case-insensitively; only jpg and jpeg qualify.
         */
        private boolean hasImageMeta(String extension) {
            String ext = extension.toLowerCase();
            if (ext.equals("jpg") || ext.equals("jpeg")) {
                return true;
            }

            return false;
        }

        private void insert(FileItem item, SQLiteDatabase db) {
            db.insert("files", null, item.mValues);
        }

        /**
         * Queues one file and, when the queue reaches 500, writes it and starts a new batch. With
         * 1,200 files the writes happen at the 500th and 1,000th file, and the last 200 wait for
         * the caller's own endTransaction.
         */
        void addFile(File file, MediaType type) {
            mItems.add(new FileItem(file, type));
            if (mItems.size() >= TRIGGER_DBSAVE_COUNT) {
                endTransaction();
                startTransaction();
            }
        }

        /**
         * Writes the queued rows inside one database transaction. If any call in the try block
         * throws, setTransactionSuccessful is skipped and the endTransaction call in finally rolls
         * the batch back. A SQLiteFullException that reaches here is reported to the callback as
         * -1; other exceptions are dropped. The queue is cleared in every case, so a failed batch
         * is not retried.
         */
        void endTransaction() {
            SQLiteDatabase db = null;
            try {
                db = mDbHelper.getWritableDatabase();
                db.beginTransaction();
                if (mItems.size() > 0) {
                    for (FileItem item : mItems) {
                        insert(item, db);
                    }
                }
                db.setTransactionSuccessful();
            } catch (SQLiteFullException ex) {
                if (mCallback != null) {
                    mCallback.onErrorReported(-1);
                }
                ex.printStackTrace();
            } catch (Exception ex) {

            } finally {
                // Runs whenever a database was obtained, committing if the transaction was marked
                // successful and rolling back otherwise; its own exceptions are ignored so that
                // the queue is still cleared below.
                if (db != null) {
                    try {
                        db.endTransaction();
                    } catch (Exception ex) {

                    }
                }
            }

            mItems.clear();
        }

        /**
         * Only empties the queue; no database transaction is opened until endTransaction, so none
         * is open while files are being queued and their tags read.
         */
        void startTransaction() {
            mItems.clear();
        }

        /**
         * Reads tags for one file and fills any gap with a default: artist and genre become
         * "Unknown", album becomes the parent folder's name. Only mp3 and m4a files can get a
         * genre; JPEG files take artist and album from XMP, then the EXIF artist tag; all other
         * extensions get only the defaults. A read error leaves the values null, so the defaults
         * apply.
         */
        private String[] getArtistAlbumAndGenre(File mFile) {
            String retArr[] = new String[3];
            String artist = null;
            String album = null;
            String genre = null;
            String filename = FileUtils.getFileName(mFile);
            String fileExt = FileUtils.getFileExtension(mFile);
            if (hasAudioMeta(fileExt) == true) {
                // A new retriever for each file, released in finally even when setDataSource fails
                // on an unreadable file.
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                try {
                    metaRetriever.setDataSource(filename);
                    artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    album = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre_code = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // The raw genre tag goes through CodecUtils.getGenre before it is kept; a null
                    // or empty result becomes "Unknown" below.
                    genre = CodecUtils.getGenre(genre_code);
                } catch (Exception ex) {
                    Log.d("db", ex.toString());
                } finally {
                    try { metaRetriever.release(); } catch (IOException ignored) { }
                }
            } else if (hasImageMeta(fileExt) == true) {
                try {
                    Metadata metadata = ImageMetadataReader.readMetadata(new File(filename));
                    XmpDirectory directory = metadata.getFirstDirectoryOfType(XmpDirectory.class);
                    if (directory != null) {
                        Map<String, String> propMap = directory.getXmpProperties();
                        Set<String> keySet = propMap.keySet();
                        // Walks the XMP property keys in the map's iteration order. Keys are
                        // matched by lower-cased substring, so any key containing "artist" or
                        // "dc:creator" can feed artist, and keys containing "album" or
                        // "dc:subject" can feed album. A later match is taken only while the field
                        // is still null or empty, so the first non-empty value wins.
                        for (String key : keySet) {
                            if ((key.toLowerCase().contains("artist") || key.toLowerCase().contains("dc:creator"))
                                    && (artist == null || artist.isEmpty())) {
                                artist = propMap.get(key);
                            }
                            if (key.toLowerCase().contains("album")
                                    && (album == null || album.isEmpty())) {
                                album = propMap.get(key);
                            }
                            // For subject keys the first array element, stored under the key
                            // dc:subject[1], is preferred over the value of the key that matched.
                            if (key.toLowerCase().contains("dc:subject")
                                    && (album == null || album.isEmpty())) {
                                album = propMap.get("dc:subject[1]") != null ? propMap.get("dc:subject[1]") : propMap.get(key);
                            }
                            // Stops once both fields hold text, so later keys cannot be looked at
                            // for either of them.
                            if (artist != null && artist.isEmpty() == false && album != null && album.isEmpty() == false) {
                                break;
                            }
                        }
                    }

                    // The EXIF IFD0 artist tag is used only when XMP gave no artist; no album is
                    // read from EXIF, so a missing album still falls back to the folder name.
                    if (artist == null || artist.isEmpty() == true) {
                        ExifIFD0Directory ifd0Directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                        if (ifd0Directory != null) {
                            artist = ifd0Directory.getString(ExifIFD0Directory.TAG_ARTIST);
                        }
                    }
                } catch (Exception ex) {

                }
            }

            if (artist == null || artist.isEmpty() == true) {
                artist = "Unknown";
            }

            if (album == null || album.isEmpty() == true) {
                // Example: "/sdcard/Music/Live/track.mp3" with no album tag is stored with album
                // "Live".
                album = mFile.getParentFile().getName();
            }

            if (genre == null || genre.isEmpty() == true) {
                genre = "Unknown";
            }
            retArr[0] = artist;
            retArr[1] = album;
            retArr[2] = genre;
            return retArr;
        }
    }

    /**
     * Private, so instances come only from getInstance; the DB helper is created once here and
     * shared by all reads, writes and scan threads.
     */
    private MediaLocalDataSource(@NonNull Context context) {
        mContext = context;
        mDbHelper = new MediaDbHelper(context);
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards; the context
     * passed to later calls is ignored. The application context is kept so the singleton does not
     * hold on to a shorter-lived context such as an Activity.
     */
    public static MediaLocalDataSource getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new MediaLocalDataSource(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Calls each listener on the thread that made the change, which for exports and background
     * work is not the main thread.
     */
    private void notifyPlaylistChanged() {
        for (Callback cb : mCallbacks) {
            cb.onPlaylistChanged();
        }
    }

    /**
     * changed tells listeners whether the pass added or removed any row; the upgrade always passes
     * true.
     */
    private void notifySearchResultChanged(boolean changed) {
        for (Callback cb : mCallbacks) {
            cb.onScanningResultChanged(changed);
        }
    }

    /**
     * Loads every stored absolutename into a set. A name met twice means duplicate rows: the whole
     * table is then deleted and rebuilt from the set, which reads tags again for every file
     * through saveAll. For rows a, b, a the result is {a, b} and the table ends with two rows. A
     * failing query yields whatever was read so far, possibly nothing.
     */
    private HashSet<String> readAll() {
        HashSet<String> result = new HashSet<>();
        boolean hasConflictData = false;
        String[] projection = {"absolutename"};

        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = db.query(
                    "files",                              // The table to query
                    projection,                           // The array of columns to return (pass null to get all)
                    null,                                 // The columns for the WHERE clause
                    null,                                 // The values for the WHERE clause
                    null,                                 // don't group the rows
                    null,                                 // don't filter by row groups
                    null                                  // The sort order
            );

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String absoluteName = cursor.getString(
                            cursor.getColumnIndex("absolutename"));
                    if (result.add(absoluteName) == false) {
                        hasConflictData = true;
                    }
                }
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (hasConflictData == true) {
            removeAll();
            saveAll(result);
        }

        return result;
    }

    /**
     * Same duplicate check and repair as readAll, limited to one folder. Without includesub only
     * rows whose path equals rootfolder match; with it, rows in any subfolder match too. The LIKE
     * pattern adds a slash, so "/sdcard/Music" matches path "/sdcard/Music/Rock" but not
     * "/sdcard/Music2". Type ANY drops the type filter.
     */
    private HashSet<String> readFilesInFolder(String rootfolder, MediaType type,
                                              boolean includesub) {
        HashSet<String> result = new HashSet<>();
        boolean hasConflictData = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String[] projection = {"absolutename"};

            String selection;
            String[] selectionArgs;

            if (includesub == true) {
                String subPrefix = rootfolder.endsWith("/") ? rootfolder : rootfolder + "/";
                if (type == MediaType.ANY) {
                    selection = "(path =? OR path LIKE ?)";
                    selectionArgs = new String[] { rootfolder, subPrefix + "%"};
                } else {
                    selection = "(path =? OR path LIKE ?) AND type=?";
                    selectionArgs = new String[] { rootfolder, subPrefix + "%", type.typeName()};
                }
            } else {
                if (type == MediaType.ANY) {
                    selection = "path =?";
                    selectionArgs = new String[] { rootfolder };
                } else {
                    selection = "path =? AND type=?";
                    selectionArgs = new String[]{rootfolder, type.typeName()};
                }
            }

            cursor = db.query(
                    "files",                              // The table to query
                    projection,                             // The array of columns to return (pass null to get all)
                    selection,
                        selectionArgs,
                    null,                                 // don't group the rows
                    null,                                 // don't filter by row groups
                    null                                  // The sort order
            );

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String absoluteName = cursor.getString(
                            cursor.getColumnIndex("absolutename"));
                    if (result.add(absoluteName) == false) {
                        hasConflictData = true;
                    }
                }
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (hasConflictData == true) {
            // removeFilesInFolder builds the same selection as the query above, so the repair
            // deletes exactly the rows that were read before writing the unique set back.
            removeFilesInFolder(rootfolder, type, includesub);
            saveAll(result);
        }

        return result;
    }

    /**
     * Deletes every row of the files table, ignoring errors; only the duplicate repair in readAll
     * calls it.
     */
    private void removeAll() {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.delete("files", null, null);
        } catch (Exception ex) {

        }
    }

    /**
     * Issues one DELETE per name with no surrounding transaction; null or empty input does
     * nothing. An exception ends the loop and is ignored, so names after the failing one stay in
     * the table.
     */
    private void removeFiles(HashSet<String> files) {
        if (files == null || files.size() <= 0) {
            return;
        }
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            for (String absoluteName : files) {
                String deleteClause = "absolutename =?";
                String[] deleteArgs = new String[]{absoluteName};
                db.delete("files", deleteClause, deleteArgs);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Deletes the rows for a folder using the same selection rules as readFilesInFolder, with or
     * without subfolders and with or without a type filter. Errors are ignored.
     */
    private void removeFilesInFolder(String rootfolder, MediaType type,
                                              boolean includesub) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            String selection;
            String[] selectionArgs;

            if (includesub == true) {
                String subPrefix = rootfolder.endsWith("/") ? rootfolder : rootfolder + "/";
                if (type == MediaType.ANY) {
                    selection = "(path =? OR path LIKE ?)";
                    selectionArgs = new String[] { rootfolder, subPrefix + "%"};
                } else {
                    selection = "(path =? OR path LIKE ?) AND type=?";
                    selectionArgs = new String[] { rootfolder, subPrefix + "%", type.typeName()};
                }
            } else {
                if (type == MediaType.ANY) {
                    selection = "path =?";
                    selectionArgs = new String[] { rootfolder};
                } else {
                    selection = "path =? AND type=?";
                    selectionArgs = new String[] { rootfolder, type.typeName()};
                }
            }

            db.delete("files", selection, selectionArgs);
        } catch (Exception ex) {

        }
    }

    /**
     * Drops the migration source table; upgradeDataBase calls it only after
     * upgradeDatabaseInternal has copied its rows, and IF EXISTS makes a repeated call harmless.
     */
    private void removePrevTables() {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS files_prev");
        } catch (Exception ex) {

        }
    }

    /**
     * Writes a set of absolute paths as new rows, taking each media type from the file's URI and
     * reading tags through FileItem. Null entries are skipped, and a null or empty set does
     * nothing. No lookup of already stored rows is made here, and the null callback means a full
     * disk is not reported to any listener.
     */
    private void saveAll(HashSet<String> files) {
        if (files != null && files.size() > 0) {
            DBSearchTransaction tx = new DBSearchTransaction(null);
            tx.startTransaction();
            for (String filename : files) {
                if (filename != null) {
                    File file = new File(filename);
                    tx.addFile(file, FileUtils.getMediaType(Uri.fromFile(file)));
                }
            }
            tx.endTransaction();
        }
    }

    /**
     * With type ANY the keyword is matched anywhere in the file name; with a specific type it is
     * matched anywhere in the absolute path, so folder names count too: keyword "live" with AUDIO
     * finds "/sdcard/Live/a.mp3". The keyword sits inside a LIKE pattern, so % and _ in it act as
     * wildcards. Results are sorted by name, and errors yield the items read so far.
     */
    private List<MediaFileItem> searchMediaFilesInDBByTypeInternal(String keyword, MediaType type) {
        List<MediaFileItem> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String[] projection = { "name", "absolutename",
                    "type", "subtype"};

            String selection;
            String[] selectionArgs;

            if (type == MediaType.ANY) {
                selection = "name LIKE ?";
                selectionArgs = new String[] { "%" + keyword + "%"};
            } else {
                selection = "absolutename LIKE? AND type=?";
                selectionArgs = new String[] { "%" + keyword + "%", type.typeName()};
            }

            String sortOrder =
                    "name ASC";

            cursor = db.query(
                    "files",                              // The table to query
                    projection,                             // The array of columns to return (pass null to get all)
                    selection,
                    selectionArgs,
                    null,                                 // don't group the rows
                    null,                                 // don't filter by row groups
                    sortOrder                                 // The sort order
            );

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String absoluteName = cursor.getString(
                            cursor.getColumnIndex("absolutename"));
                    MediaType mediaType = MediaType.Companion.getType(
                            cursor.getString(cursor.getColumnIndex("type")));
                    MediaType mediaSubType = MediaType.Companion.getType(
                            cursor.getString(cursor.getColumnIndex("subtype")));
                    MediaFileItem item = new MediaFileItem(absoluteName, mediaType, mediaSubType);
                    items.add(item);
                }
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Copies every path from files_prev into the current table in batches. A batch is written when
     * the pending set grows past TRIGGER_DBSAVE_COUNT or when the last row has been read, so the
     * final partial batch is never left behind. Each copied file gets fresh type and tag data
     * instead of the old row's columns.
     */
    private void upgradeDatabaseInternal(UpgradeDatabaseCallback callback) {
        HashSet<String> files = new HashSet<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String[] projection = { "absolutename"};

            cursor = db.query(
                    "files_prev",                         // The table to query
                    projection,                             // The array of columns to return (pass null to get all)
                    null,
                    null,
                    null,                                 // don't group the rows
                    null,                                 // don't filter by row groups
                    null                                 // The sort order
            );

            if (cursor != null && cursor.getCount() > 0) {
                int total = cursor.getCount();
                int current = 0;
                int progress = 0;
                while (cursor.moveToNext()) {
                    files.add(cursor.getString(cursor.getColumnIndex("absolutename")));
                    current++;
                    if ((files.size() > TRIGGER_DBSAVE_COUNT) || (current >= total)) {
                        saveAll(files);
                        files.clear();
                    }

                    if (callback != null) {
                        // Reports about once per percent: the next report fires when current
                        // reaches total*(progress+1)/100. With 250 rows the check first passes at
                        // row 2 and reports 0 (200/250), row 3 reports 1, then the threshold moves
                        // to 5, and so on until the last row reports 100.
                        if (current >= (total * (progress + 1) / 100)) {
                            progress = 100 * current / total;
                            callback.onUpgradeProgress(100 * current / total);
                        }
                    }
                }
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds one M3U entry per file and adds them all to the playlist file in one call. Audio and
     * video entries carry the duration tag in milliseconds, or 0 when it is missing or unreadable;
     * images and other types get 0. After each file the callback gets (i+1, total), so three files
     * give 1/3, 2/3, 3/3. One retriever serves every file and is released at the end.
     */
    @Override
    public void addFilesToPlaylist(List<MediaFileItem> files, String playlistname,
                               @NonNull WritePlaylistCallback callback) {

        List<M3uItem> items = new ArrayList<>();
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        for (int i = 0; i < files.size(); i++) {
            MediaFileItem mediaItem = files.get(i);
            // The item's name holds the absolute path, since items are built from absolutename, so
            // it serves both as the file and as the retriever's data source.
            File file = new File(mediaItem.getName());
            M3uItem item = new M3uItem(FileUtils.getFileName(file));

            String filename = file.getName();
            switch (mediaItem.getMediaType()) {
                case AUDIO:
                case VIDEO:
                    String duration;
                    try {
                        metaRetriever.setDataSource(mediaItem.getName());

                        duration = metaRetriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION);

                        if (duration == null) {
                            duration = "0";
                        }
                    } catch (Exception ex) {
                        duration = "0";
                    }
                    item.setTrackInfo(Integer.parseInt(duration), playlistname, filename);
                    break;
                case IMAGE:
                default:
                    item.setTrackInfo(0, playlistname, filename);
            }

            items.add(item);
            callback.onStateUpdated(i+1, files.size());
        }

        if (items.size() > 0) {
            // Nothing is written for an empty list, but listeners are still notified below.
            M3uPlaylistParser.insertPlaylist(M3uPlaylistParser.getPlaylistFile(playlistname, false),
                    items);
        }

        try { metaRetriever.release(); } catch (IOException ignored) { }

        notifyPlaylistChanged();
    }

    /**
     * Records the playlist only in the XML list; no M3U file is written until items are added.
     * mPlaylists is not touched here and picks the entry up on the next readPlaylists.
     */
    @Override
    public void addNewPlaylist(String name, MediaType type, MediaType subtype, boolean backuped) {
        List<XmlPlaylistItem> items = new ArrayList<>();
        items.add(new XmlPlaylistItem(name, type, subtype, backuped));
        XmlPlaylistParser.insertPlaylistsList(items);
        notifyPlaylistChanged();
    }

    /**
     * Streams arrive as ready-made entries and are added unchanged; progress is reported once, as
     * complete. An empty list writes nothing and reports no progress, but listeners are still
     * notified.
     */
    @Override
    public void addStreamsToPlaylist(List<M3uItem> streams, String name,
                                     @NonNull WritePlaylistCallback callback) {
        if (streams.size() > 0) {
            M3uPlaylistParser.insertPlaylist(M3uPlaylistParser.getPlaylistFile(name, false),
                    streams);
            callback.onStateUpdated(streams.size(), streams.size());
        }
        notifyPlaylistChanged();
    }

    /**
     * A failed write is ignored, and listeners are told the history changed either way.
     */
    @Override
    public void addToHistory(HistoryItem item) {
        try {
            XmlHistoryParser.insertHistoryItem(mContext, item);
        } catch (Exception ex) {

        }
        for (Callback cb : mCallbacks) {
            cb.onHistoryChanged();
        }
    }

    /**
     * Copies a playlist's media into a new backed-up playlist under the app's external folder. The
     * callback gets 0 for success or for an empty source list, 2 when free space is not above the
     * files' total size plus 10 MiB, and 3 when copying fails, after the partial destination
     * folder is deleted. With copyfiles false only the album fields change in memory and 0 is
     * reported.
     */
    private void exportPlaylistInternal(XmlPlaylistItem playlist, String newname,
                                               String album, boolean copyfiles,
                                               BackupPlaylistCallback callback) {
        int errorcode = 0;
        List<M3uItem> srcitems = M3uPlaylistParser.readPlaylist(M3uPlaylistParser.getPlaylistFile(
                playlist.getName(), playlist.getBackuped()));

        List<M3uItem> dstitems = new ArrayList<>();
        // A new list holding the same M3uItem objects as srcitems, so setting mAlbum below changes
        // those objects too.
        dstitems.addAll(srcitems);

        // every exported item takes the new album name
        for (int i = 0; i < dstitems.size(); i++) {
            M3uItem item = dstitems.get(i);
            item.mAlbum = album;
        }

        if (dstitems.size() == 0 && callback != null) {
            callback.onError(0);
            return;
        }

        if (copyfiles == true) {
            List<String> files = new ArrayList<>();
            for (int i = 0; i < dstitems.size(); i++) {
                M3uItem item = dstitems.get(i);
                // Backed-up playlists keep bare file names that live in their own folder, so the
                // full path is rebuilt from that folder; other playlists already hold a usable
                // path.
                if (playlist.getBackuped() == true) {
                    File file = new File(M3uPlaylistParser.getPlaylistFolderName(
                            playlist.getName(), playlist.getBackuped()), item.getFilename());
                    files.add(file.getAbsolutePath());
                } else {
                    files.add(item.getFilename());
                }
            }

            String dstroot = FileUtils.getAppExternalFolder();
            File root = new File(dstroot);
            String dstfolder = dstroot + "/" + newname;
            // Example: 50 MiB of files needs more than 60 MiB free on the destination volume,
            // otherwise code 2 is reported and nothing is copied.
            if (root.getFreeSpace() <= (FileUtils.getFilesLength(files) + 10 * 1024 * 1024)) {
                errorcode = 2;
            } else {
                if (FileUtils.copyFilesToDst(files, dstfolder, callback, true) == false) {
                    errorcode = 3;
                    FileUtils.deleteFileOrDir(dstfolder);
                } else {
                    // files holds one path per item in the same order, so index i pairs each item
                    // with its copied file; the item keeps only the base name, which matches how
                    // backed-up playlists are read above.
                    for (int i = 0; i < dstitems.size(); i++) {
                        File file = new File(files.get(i));
                        dstitems.get(i).mFileName = file.getName();
                    }
                    List<XmlPlaylistItem> newitems = new ArrayList<>();
                    newitems.add(new XmlPlaylistItem(newname, playlist.getMediaType(),
                            playlist.getSubType(), true));
                    XmlPlaylistParser.insertPlaylistsList(newitems);
                    M3uPlaylistParser.writePlaylist(M3uPlaylistParser.getPlaylistFile(newname, true),
                            dstitems);
                    // Reloads the cache so the new backup can be found by backupPlaylist and
                    // deletePlaylist without another readPlaylists.
                    mPlaylists = XmlPlaylistParser.readPlaylistsList();
                }
            }
        }

        if (callback != null) {
            callback.onError(errorcode);
        }
    }

    /**
     * Finds the playlist by exact name in the cache filled by readPlaylists and exports it with
     * its files copied. When the cache is empty or no name matches, the callback is never called.
     */
    @Override
    public void backupPlaylist(String currentPlaylist, String newname, String album,
                               @NonNull BackupPlaylistCallback callback) {
        if (mPlaylists == null || mPlaylists.size() <= 0) {
            return;
        }

        XmlPlaylistItem playlist = null;
        for (int i = 0; i < mPlaylists.size(); i++) {
            if (mPlaylists.get(i).getName().equals(currentPlaylist)) {
                playlist = mPlaylists.get(i);
                break;
            }
        }

        if (playlist != null) {
            exportPlaylistInternal(playlist, newname, album, true, callback);
        }
    }

    /**
     * Backed-up playlists are removed by deleting their playlist folder, others by deleting only
     * their playlist file. The entry then leaves the cache and the XML list is rewritten from the
     * cache. Listeners are notified even when no name matched, but not when the cache is null or
     * empty.
     */
    @Override
    public void deletePlaylist(String playlistname) {
        if (mPlaylists == null || mPlaylists.size() <= 0) {
            return;
        }

        XmlPlaylistItem playlist = null;
        for (int i = 0; i < mPlaylists.size(); i++) {
            if (mPlaylists.get(i).getName().equals(playlistname)) {
                playlist = mPlaylists.get(i);
                break;
            }
        }

        if (playlist != null) {
            if (playlist.getBackuped() == true) {
                FileUtils.deleteFileOrDir(M3uPlaylistParser.getPlaylistFolderName(
                        playlist.getName(), playlist.getBackuped()));
            } else {
                FileUtils.deleteFileOrDir(M3uPlaylistParser.getPlaylistFileName(
                        playlist.getName(), playlist.getBackuped()));
            }
            mPlaylists.remove(playlist);
            XmlPlaylistParser.writePlaylistsList(mPlaylists);
        }
        notifyPlaylistChanged();
    }

    /**
     * Rescans, without recursion and on a new thread, every folder that the index already lists as
     * an audio, video or image folder category. Files found but not stored are added, and stored
     * files not seen in the walk are deleted when scanning finishes.
     */
    @Override
    public void fastScan(@NonNull ScanMediaFilesCallback callback) {
        mIsScanning = true;
        Thread bgthread = new Thread() {
            boolean changed = false;
            private void searchMediaFilesInFolders(HashSet<String> folders,
                                                   HashSet<String> removeItems,
                                                   HashSet<String> newItems,
                                                   @NonNull ScanMediaFilesCallback scanCallback) {
                audiocount = 0;
                videocount = 0;
                imagecount = 0;
                // currentFiles starts as every stored path, because readAll runs when this
                // callback object is created. Each stored path that is found is taken out of it,
                // so whatever is left at the end is a stored path not found in the scanned
                // folders; a found path that is not stored goes to newItems.
                FileOperations.searchMediaSource(mContext, new ArrayList<>(folders), MediaType.ANY, false, new FileOperations.ScanMediaSourceCallback() {
                    HashSet<String> currentFiles = readAll();

                    @Override
                    public void onMediaFileFound(File file, MediaType type) {
                        String filename = FileUtils.getFileName(file);
                        // A skipped .ogg file also stays in currentFiles, so any stored row for it
                        // is deleted at the end; run() purges such rows before the walk as well.
                        if (mIgnoreOggFile && type == MediaType.AUDIO && filename.toLowerCase().endsWith(".ogg")) {
                            return;
                        }
                        if (currentFiles.contains(filename) == false) {
                            newItems.add(filename);
                        } else {
                            currentFiles.remove(filename);
                        }

                        // Flushes at 501 pending paths so a large folder tree does not keep every
                        // new name in memory until the end.
                        if (newItems.size() > TRIGGER_DBSAVE_COUNT) {
                            changed = true;
                            saveAll(newItems);
                            newItems.clear();
                        }

                        // Every reported file is counted, whether it was already stored or new, so
                        // the totals describe what is on disk.
                        switch (type) {
                            case AUDIO:
                                audiocount++;
                                break;
                            case VIDEO:
                                videocount++;
                                break;
                            case IMAGE:
                                imagecount++;
                                break;
                        }
                    }

                    @Override
                    public void onFolderWillBeScanned(String folder) {

                    }

                    @Override
                    public void onFolderMediaCounted(File folder, int filecount) {
                        scanCallback.onFilesFound(MediaType.AUDIO, audiocount);
                        scanCallback.onFilesFound(MediaType.VIDEO, videocount);
                        scanCallback.onFilesFound(MediaType.IMAGE, imagecount);
                    }

                    @Override
                    public void onFolderFinishScanning(String folder) {

                    }

                    @Override
                    public void onScanningFinished() {
                        if (newItems.size() > 0) {
                            changed = true;
                            saveAll(newItems);
                            newItems.clear();
                        }

                        // Stored paths never met in the walk are deleted along with any removals
                        // already gathered.
                        if (currentFiles.size() > 0) {
                            removeItems.addAll(currentFiles);
                        }

                        if (removeItems.size() > 0) {
                            changed = true;
                            removeFiles(removeItems);
                            removeItems.clear();
                        }
                    }
                });
            }

            // readCategoriesByType calls its callback before returning, so folders is filled when
            // this method returns; the set merges a folder listed under several media types into
            // one entry.
            private void readFoldersByType(HashSet<String> folders, MediaType type) {
                readCategoriesByType(type, CategoryType.FOLDER, new ReadMediaCallback() {
                    @Override
                    public void onMediaRead(List items) {
                        if (items != null && items.size() > 0) {
                            List<MediaCategoryItem> categories = items;
                            for (MediaCategoryItem category : categories) {
                                folders.add(category.getName());
                            }
                        }
                    }
                });
            }

            @Override
            public void run() {
                synchronized (this) {
                    callback.onScanningStart();

                    HashSet<String> removeItems = new HashSet<>();
                    HashSet<String> newItems = new HashSet<>();

                    HashSet<String> folders = new HashSet<>();
                    // Purges stored .ogg rows before the walk so they count as a change even when
                    // the walk finds nothing new.
                    if (mIgnoreOggFile == true) {
                        int removecount = removeMediaFilesInDB(".ogg");
                        if (removecount > 0) {
                            changed = true;
                        }
                    }
                    readFoldersByType(folders, MediaType.AUDIO);
                    readFoldersByType(folders, MediaType.VIDEO);
                    readFoldersByType(folders, MediaType.IMAGE);
                    searchMediaFilesInFolders(folders, removeItems, newItems, callback);

                    newItems.clear();

                    // Cleared before onScanningFinished so a callback that checks isScanning
                    // already sees false.
                    mIsScanning = false;
                    callback.onScanningFinished();
                    notifySearchResultChanged(changed);
                }
            }
        };

        bgthread.start();
    }

    @Override
    public Boolean isScanning() {
        return mIsScanning;
    }

    /**
     * Maps the category to a column and source table, with FOLDER and any unlisted value using
     * path and folders, and reads every row of the given type, highest count first. Each row
     * supplies a count, a storage and one sample absolutename. A stored subtype that maps to ANY
     * is replaced by the requested type. The callback runs before return, with an empty or partial
     * list if the query fails.
     */
    @Override
    public void readCategoriesByType(MediaType type, CategoryType category,
                                          @NonNull ReadMediaCallback callback) {
        List<MediaCategoryItem> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            String categoryName;
            String tableName;
            switch (category) {
                case ARTIST:
                    categoryName = "artist";
                    tableName = "artists";
                    break;
                case ALBUM:
                    categoryName = "album";
                    tableName = "albums";
                    break;
                case GENRE:
                    categoryName = "genre";
                    tableName = "genres";
                    break;
                case FILETYPE:
                    categoryName = "extension";
                    tableName = "filetypes";
                    break;
                case FOLDER:
                default:
                    categoryName = "path";
                    tableName = "folders";
                    break;
            }

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String[] projection = {categoryName, "storage",
                    "absolutename", "count",
                    "subtype"};

            String selection = "type =?";
            String[] selectionArgs = new String[]{type.typeName()};
            String sortOrder = "count DESC";

            cursor = db.query(
                    tableName,                             // The table to query
                    projection,                               // The array of columns to return (pass null to get all)
                    selection,                                // The columns for the WHERE clause
                    selectionArgs,                            // The values for the WHERE clause
                    null,                                     // don't group the rows
                    null,                                     // don't filter by row groups
                    sortOrder                                 // The sort order
            );

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String categoryvalue = cursor.getString(cursor.getColumnIndex(categoryName));
                    int count = cursor.getInt(cursor.getColumnIndex("count"));
                    String storage = cursor.getString(cursor.getColumnIndex("storage"));
                    String sampleName = cursor.getString(cursor.getColumnIndex("absolutename"));
                    MediaType subtype = MediaType.Companion.getType(
                            cursor.getString(cursor.getColumnIndex("subtype")));
                    if (subtype == MediaType.ANY) {
                        subtype = type;
                    }
                    MediaCategoryItem item = new MediaCategoryItem(categoryvalue, count,
                            type, subtype, category, storage, sampleName);
                    items.add(item);
                }
            }
        } catch (Exception ex) {
            Log.d("err", ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        callback.onMediaRead(items);
    }

    @Override
    public List<MediaCategoryItem> readFavoriteCategories(MediaType type, CategoryType category) {
        return XmlFavoritesParser.readCategoriesList(mContext, type, category);
    }

    @Override
    public List<String> readFavoriteFolders(MediaType type) {
        return XmlFolderParser.readFoldersList(mContext,
                XmlFolderParser.getFavoriteFolderType(type));
    }

    /**
     * Lists the files in one category item by matching its value, type and subtype. Every category
     * except FOLDER is also limited to the item's storage, since the same artist, album, genre or
     * extension can appear on several storages; folder values are full paths. Each result takes
     * its type and subtype from the category item, not from the row, and results are sorted by
     * name.
     */
    @Override
    public void readFilesInCategory(MediaCategoryItem item,
                                    @NonNull ReadMediaCallback callback) {
        List<MediaFileItem> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String[] projection = { "name", "absolutename"};

            String selection;
            String[] selectionArgs;

            switch (item.getCategoryType()) {
                case ARTIST:
                    selection = "artist =? AND type =? AND subtype =? AND storage =? ";
                    selectionArgs = new String[] {item.getName(),
                            item.getMediaType().typeName(),
                            item.getSubType().typeName(),
                            item.getStorage()};

                    break;
                case ALBUM:
                    selection = "album =? AND type =? AND subtype =? AND storage =? ";
                    selectionArgs = new String[] {item.getName(),
                            item.getMediaType().typeName(),
                            item.getSubType().typeName(),
                            item.getStorage()};
                    break;
                case GENRE:
                    selection = "genre =? AND type =? AND subtype =? AND storage =? ";
                    selectionArgs = new String[] {item.getName(),
                            item.getMediaType().typeName(),
                            item.getSubType().typeName(),
                            item.getStorage()};
                    break;
                case FOLDER:
                    selection = "path =? AND type =? AND subtype =?";
                    selectionArgs = new String[] {item.getName(),
                            item.getMediaType().typeName(),
                            item.getSubType().typeName()};
                    break;
                case FILETYPE:
                default:
                    selection = "extension =? AND type =? AND subtype =? AND storage =? ";
                    selectionArgs = new String[] {item.getName(),
                            item.getMediaType().typeName(),
                            item.getSubType().typeName(),
                            item.getStorage()};
                    break;
            }

            String sortOrder =
                    "name ASC";

            cursor = db.query(
                    "files",                              // The table to query
                    projection,                             // The array of columns to return (pass null to get all)
                    selection,
                    selectionArgs,
                    null,                                 // don't group the rows
                    null,                                 // don't filter by row groups
                    sortOrder                                 // The sort order
            );

            if (cursor != null && cursor.getCount() > 0) {
                while(cursor.moveToNext()) {
                    String absoluteName = cursor.getString(
                            cursor.getColumnIndex("absolutename"));
                    MediaFileItem mediaItem = new MediaFileItem(absoluteName, item.getMediaType(),
                            item.getSubType());
                    items.add(mediaItem);
                }
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        callback.onMediaRead(items);
    }

    @Override
    public List<HistoryItem> readHistory() {
        return XmlHistoryParser.readHistoryList(mContext);
    }

    @Override
    public HistoryItem readLastFromHistory(MediaType type) {
        return XmlHistoryParser.readLastFromHistory(mContext, type);
    }

    /**
     * Imports file paths from MediaStore's internal and external audio, video and image tables on
     * a new thread. It only adds rows: paths already stored are skipped, and nothing stored is
     * deleted apart from the .ogg purge at the start.
     */
    @Override
    public void readMediaFilesFromMediaStore(ScanMediaFilesCallback callback) {
        mIsScanning = true;
        // Loads the ogg filter before the thread starts, so the thread and any later fastScan use
        // this value.
        mIgnoreOggFile = PreferencesHandler.getBoolean(mContext,
                mContext.getString(R.string.pref_key_general_ignoreoggfiles), true);
        Thread bgthread = new Thread() {
            boolean changed = false;

            private void syncMediaStore(ScanMediaFilesCallback scanCallback) {
                HashSet<String> currentFiles = readAll();
                HashSet<String> newFiles = new HashSet<>();

                // Each type is reported twice, after its internal table and again as internal plus
                // external: 3 internal and 120 external audio files give onFilesFound(AUDIO, 3)
                // and then (AUDIO, 123). count starts over for each new type.
                int count = syncMediaStoreWithUri(currentFiles, newFiles, MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
                if (scanCallback != null) {
                    scanCallback.onFilesFound(MediaType.AUDIO, count);
                }
                count += syncMediaStoreWithUri(currentFiles, newFiles, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                if (scanCallback != null) {
                    scanCallback.onFilesFound(MediaType.AUDIO, count);
                }

                count = syncMediaStoreWithUri(currentFiles, newFiles, MediaStore.Video.Media.INTERNAL_CONTENT_URI);
                if (scanCallback != null) {
                    scanCallback.onFilesFound(MediaType.VIDEO, count);
                }
                count += syncMediaStoreWithUri(currentFiles, newFiles, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                if (scanCallback != null) {
                    scanCallback.onFilesFound(MediaType.VIDEO, count);
                }

                count = syncMediaStoreWithUri(currentFiles, newFiles, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                if (scanCallback != null) {
                    scanCallback.onFilesFound(MediaType.IMAGE, count);
                }
                count += syncMediaStoreWithUri(currentFiles, newFiles, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if (scanCallback != null) {
                    scanCallback.onFilesFound(MediaType.IMAGE, count);
                }

                if (newFiles.size() > 0) {
                    changed = true;
                    saveAll(newFiles);
                    newFiles.clear();
                }
            }

            // Returns the table's row count minus the skipped .ogg and missing files. A new path
            // is added to both newFiles and currentFiles, so a path listed under another URI is
            // not queued twice. newFiles is flushed when it grows past TRIGGER_DBSAVE_COUNT, and
            // syncMediaStore writes the rest. Any exception ends the walk and returns the count as
            // it stands.
            private int syncMediaStoreWithUri(HashSet<String> currentFiles, HashSet<String> newFiles, Uri uri) {
                int total = 0;
                Cursor cursor = null;
                try {
                    // All columns are requested; the path is read from MediaStore's DATA column,
                    // whose name is shared by the audio, video and image tables, so the same
                    // lookup works for each URI.
                    cursor = mContext.getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        total = cursor.getCount();

                        cursor.moveToFirst();

                        do {
                            String filename =
                                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                            if (mIgnoreOggFile == true && filename.toLowerCase().endsWith(".ogg")) {
                                total--;
                                // In a do-while loop, continue jumps to the moveToNext condition,
                                // so skipped rows still move the cursor forward.
                                continue;
                            }

                            // Rows for files that no longer exist on disk are neither counted nor
                            // stored; stored rows for them are not removed here.
                            if (FileUtils.fileExists(new File(filename)) == false) {
                                total--;
                                continue;
                            }

                            if (currentFiles.contains(filename) == false) {
                                newFiles.add(filename);
                                currentFiles.add(filename);

                                if (newFiles.size() > TRIGGER_DBSAVE_COUNT) {
                                    saveAll(newFiles);
                                    newFiles.clear();
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (Exception ex) {

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return total;
            }
            @Override
            public void run() {
                synchronized (this) {
                    // The purge runs before onScanningStart, so listeners are told the scan
                    // started only after it.
                    if (mIgnoreOggFile == true) {
                        int removecount = removeMediaFilesInDB(".ogg");
                        if (removecount > 0) {
                            changed = true;
                        }
                    }

                    if (callback != null) {
                        callback.onScanningStart();
                    }

                    syncMediaStore(callback);

                    // Cleared before onScanningFinished so a callback that checks isScanning
                    // already sees false.
                    mIsScanning = false;
                    if (callback != null) {
                        callback.onScanningFinished();
                    }

                    notifySearchResultChanged(changed);
                }
            }
        };

        bgthread.start();
    }

    /**
     * A missing playlist file gives an empty list; the callback is called in every case.
     */
    @Override
    public void readPlaylist(String name, boolean backuped, @NonNull ReadPlaylistCallback callback) {
        List<M3uItem> m3uItems = new ArrayList<>();
        File file = M3uPlaylistParser.getPlaylistFile(name, backuped);
        if (FileUtils.fileExists(file) == true) {
            m3uItems = M3uPlaylistParser.readPlaylist(file);
        }

        callback.onItemsRead(m3uItems);
    }

    /**
     * Reloads the cache used by backupPlaylist and deletePlaylist and reports each playlist with
     * the number of entries in its M3U file. If any read throws, the playlists gathered so far are
     * still delivered.
     */
    @Override
    public void readPlaylists(@NonNull ReadPlaylistsCallback callback) {
        List<PlaylistItem> items = new ArrayList<>();
        try {
            mPlaylists = XmlPlaylistParser.readPlaylistsList();
            if (mPlaylists != null && mPlaylists.size() > 0) {
                for (XmlPlaylistItem item : mPlaylists) {
                    List<M3uItem> m3uItems = M3uPlaylistParser.readPlaylist(M3uPlaylistParser.getPlaylistFile(
                            item.getName(), item.getBackuped()));
                    PlaylistItem playlistItem = new PlaylistItem(item.getName(), m3uItems.size(),
                            item.getBackuped(), item.getMediaType(), item.getSubType());
                    items.add(playlistItem);
                }
            }
        } catch (Exception ex) {
        }
        callback.onPlaylistsLoaded(items);
    }

    /**
     * Ignores a listener that is already registered, so each one is notified once per event.
     */
    @Override
    public void registerCallback(Callback callback) {
        if (mCallbacks.contains(callback) == false) {
            mCallbacks.add(callback);
        }
    }

    /**
     * Deletes every stored row whose absolute path ends with extension_filter; ".ogg" gives the
     * pattern %.ogg, and SQLite's LIKE ignores case for ASCII letters by default, so ".OGG" rows
     * go too. Returns the number of rows deleted, or 0 when the delete fails.
     */
    @Override
    public int removeMediaFilesInDB(String extension_filter) {
        int deleted = 0;
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            String deleteClause = "absolutename LIKE?";
            String[] deleteArgs = new String[] {"%" + extension_filter};
            deleted = db.delete("files", deleteClause, deleteArgs);
        } catch (Exception ex) {

        }

        return deleted;
    }

    @Override
    public void savePlaylist(String playlistname, boolean backuped, List<M3uItem> items) {
        // Writes items to the playlist file chosen by name and backed-up flag, then notifies
        // listeners.
        M3uPlaylistParser.writePlaylist(M3uPlaylistParser.getPlaylistFile(playlistname, backuped), items);

        notifyPlaylistChanged();
    }

    /**
     * Walks the given folders on a new thread, with or without subfolders, and brings the index in
     * line one folder at a time. Only rows of the requested type are compared, because each
     * folder's stored set comes from readFilesInFolder with the same type and recursion flag.
     */
    @Override
    public void scanMediaFiles(List<String> folders, MediaType type, boolean searchSubFolders,
                                            @NonNull ScanMediaFilesCallback callback) {
        mIsScanning = true;
        mIgnoreOggFile = PreferencesHandler.getBoolean(mContext,
                mContext.getString(R.string.pref_key_general_ignoreoggfiles), true);
        Thread bgthread = new Thread() {
            boolean changed = false;

            private void searchMediaFilesInternal(List<String> folders, MediaType type, boolean searchsub,
                                                  HashSet<String> removeItems,
                                                  HashSet<String> newItems,
                                                  @NonNull ScanMediaFilesCallback scanCallback) {
                audiocount = 0;
                videocount = 0;
                imagecount = 0;
                FileOperations.searchMediaSource(mContext, folders, type, searchsub, new FileOperations.ScanMediaSourceCallback() {
                    // Starts empty and is replaced for each folder; the comparison holds only when
                    // each folder's files are reported between its onFolderWillBeScanned and
                    // onFolderFinishScanning calls.
                    HashSet<String> currentFiles = new HashSet<>();

                    @Override
                    public void onMediaFileFound(File file, MediaType type) {
                        String filename = FileUtils.getFileName(file);
                        // A skipped .ogg file stays in currentFiles, so any stored row for it is
                        // queued for removal when its folder finishes.
                        if (mIgnoreOggFile && type == MediaType.AUDIO && filename.toLowerCase().endsWith(".ogg")) {
                            return;
                        }
                        if (currentFiles.contains(filename) == false) {
                            newItems.add(filename);
                        } else {
                            currentFiles.remove(filename);
                        }

                        if (newItems.size() > TRIGGER_DBSAVE_COUNT) {
                            changed = true;
                            saveAll(newItems);
                            newItems.clear();
                        }

                        switch (type) {
                            case AUDIO:
                                audiocount++;
                                break;
                            case VIDEO:
                                videocount++;
                                break;
                            case IMAGE:
                                imagecount++;
                                break;
                        }
                    }

                    @Override
                    public void onFolderWillBeScanned(String folder) {
                        // type here is the scan's filter, the parameter of
                        // searchMediaFilesInternal, not the per-file type of onMediaFileFound, so
                        // the stored set matches what the walk is looking for.
                        currentFiles = readFilesInFolder(folder, type, searchsub);
                    }

                    @Override
                    public void onFolderMediaCounted(File folder, int filecount) {
                        scanCallback.onFilesFound(MediaType.AUDIO, audiocount);
                        scanCallback.onFilesFound(MediaType.VIDEO, videocount);
                        scanCallback.onFilesFound(MediaType.IMAGE, imagecount);
                    }

                    @Override
                    public void onFolderFinishScanning(String folder) {
                        // Stored paths of this folder that the walk did not report are gathered
                        // here and deleted only when the whole scan finishes.
                        if (currentFiles.size() > 0) {
                            removeItems.addAll(currentFiles);
                        }
                    }

                    @Override
                    public void onScanningFinished() {
                        if (newItems.size() > 0) {
                            changed = true;
                            saveAll(newItems);
                            newItems.clear();
                        }

                        if (removeItems.size() > 0) {
                            changed = true;
                            removeFiles(removeItems);
                            removeItems.clear();
                        }
                    }
                });
            }

            @Override
            public void run() {
                synchronized (this) {
                    callback.onScanningStart();

                    HashSet<String> removeItems = new HashSet<>();
                    HashSet<String> newItems = new HashSet<>();

                    // Stored .ogg rows are purged before the walk so they count as a change even
                    // when the walk finds nothing new.
                    if (mIgnoreOggFile == true) {
                        int removecount = removeMediaFilesInDB(".ogg");
                        if (removecount > 0) {
                            changed = true;
                        }
                    }
                    searchMediaFilesInternal(folders, type, searchSubFolders, removeItems, newItems, callback);

                    newItems.clear();

                    // Cleared before onScanningFinished so a callback that checks isScanning
                    // already sees false.
                    mIsScanning = false;
                    callback.onScanningFinished();
                    notifySearchResultChanged(changed);
                }
            }
        };

        bgthread.start();
    }

    @Override
    public void searchMediaFilesInDB(String keyword, @NonNull ReadMediaCallback callback) {
        // Searches every type, which matches the keyword against file names only, not against
        // folder paths.
        searchMediaFilesInDBByType(keyword, MediaType.ANY, callback);
    }

    @Override
    public void searchMediaFilesInDBByType(String keyword, MediaType type, @NonNull ReadMediaCallback callback) {
        // Runs on the caller's thread; the callback is called before this method returns.
        List<MediaFileItem> items = searchMediaFilesInDBByTypeInternal(keyword, type);
        callback.onMediaRead(items);
    }

    @Override
    public void unregisterCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * mIsFav on the item chooses between adding it to and removing it from the favorites XML;
     * listeners hear of it only when the parser reports success.
     */
    @Override
    public void updateFavoriteCategories(MediaCategoryItem item) {
        List<MediaCategoryItem> items = new ArrayList<>();
        items.add(item);
        boolean result = false;
        if (item.mIsFav == true) {
            result = XmlFavoritesParser.insertCategoriesList(mContext, items);
        } else {
            result = XmlFavoritesParser.removeCategoriesList(mContext, items);
        }
        if (result == true) {
            for (Callback cb : mCallbacks) {
                cb.onFavoritesChanged(item);
            }
        }
    }

    /**
     * isfav chooses between adding the folder to and removing it from the favorite list for its
     * media type; listeners hear of it only when the parser reports success.
     */
    @Override
    public void updateFavoriteFolders(String folder, MediaType type, boolean isfav) {
        List<String> items = new ArrayList<>();
        items.add(folder);
        boolean result;
        if (isfav == true) {
            result = XmlFolderParser.insertFoldersList(mContext, items,
                    XmlFolderParser.getFavoriteFolderType(type));
        } else {
            result = XmlFolderParser.removeFoldersList(mContext, items,
                    XmlFolderParser.getFavoriteFolderType(type));
        }

        if (result == true) {
            for (Callback cb : mCallbacks) {
                cb.onFolderFavoritesChanged(folder, type, isfav);
            }
        }
    }

    /**
     * Runs the migration on a new thread and holds mIsScanning true for its whole length.
     * files_prev is dropped only after its rows have been copied, and listeners are told the
     * results changed in every case.
     */
    @Override
    public void upgradeDataBase(UpgradeDatabaseCallback callback) {
        Thread bgthread = new Thread() {
            @Override
            public void run() {
                synchronized (this) {
                    mIsScanning = true;
                    if (callback != null) {
                        callback.onUpgradeStart();
                    }

                    // move the files of the previous table into the new one
                    upgradeDatabaseInternal(callback);
                    removePrevTables();

                    mIsScanning = false;
                    if (callback != null) {
                        callback.onUpgradeFinished();
                    }
                    notifySearchResultChanged(true);
                }
            }
        };

        bgthread.start();
    }
}
