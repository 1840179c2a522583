/*
 * Creates and upgrades the SQLite database behind the local media store: one table of scanned
 * files plus five grouping views over it for folders, artists, albums, file types and genres, each
 * with a count per group. On first creation the table and views are built, and a preference flag
 * marks the database as upgraded. On any version increase the views are dropped, the existing
 * table is kept under a backup name with a backup flag set, and the schema is built again, so the
 * new files table starts empty. Exceptions inside these steps are caught and ignored.
 */
package com.dalbefen.nxplayer.data.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalbefen.nxplayer.common.PreferencesHandler;

public class MediaDbHelper extends SQLiteOpenHelper {

    // Increment the database version when you modify the schema.
    private static final int DATABASE_VERSION = 4;

    // File name of the database.
    private static final String DATABASE_NAME = "mediafiles.db";

    /**
     * The type strings start with a space because they are appended straight after a column name.
     */
    private static final String TEXT_TYPE = " TEXT";

    private static final String INTEGER_TYPE = " INTEGER";

    private static final String COMMA_SEP = ",";

    /**
     * _ID comes from BaseColumns and, declared as INTEGER PRIMARY KEY, is SQLite's row id;
     * metadata columns are TEXT, while width, height, duration, length and modification time are
     * INTEGER.
     */
    private static final String SQL_CREATE_FILES_ENTRIES =
            "CREATE TABLE " + MediaPersistenceContract.MediaDBEntry.TABLE_NAME_FILES +
                    " (" + MediaPersistenceContract.MediaDBEntry._ID + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_PATH + TEXT_TYPE + COMMA_SEP +
                    MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_ABSOLUTENAME + TEXT_TYPE + COMMA_SEP +
                    MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_STORAGE + TEXT_TYPE + COMMA_SEP +
                    MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_MEDIATYPE + TEXT_TYPE + COMMA_SEP +
                    MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_EXTENSION + TEXT_TYPE + COMMA_SEP +
                    MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_ARTIST + TEXT_TYPE + COMMA_SEP +
                    MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_ALBUM + TEXT_TYPE + COMMA_SEP +
                    MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_GENRE + TEXT_TYPE + COMMA_SEP +
                    MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_SUBTYPE + TEXT_TYPE + COMMA_SEP +
                    MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_WIDTH + INTEGER_TYPE + COMMA_SEP +
                    MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_HEIGHT + INTEGER_TYPE + COMMA_SEP +
                    MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_DURATION + INTEGER_TYPE + COMMA_SEP +
                    MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_LENGTH + INTEGER_TYPE + COMMA_SEP +
                    MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_DATEMODIFIED + INTEGER_TYPE +
            " )";

    private static final String SQL_DELETE_FILES_ENTRIES =
            "DROP TABLE IF EXISTS " + MediaPersistenceContract.MediaDBEntry.TABLE_NAME_FILES;

    /**
     * Groups rows by folder path, media type and subtype, so one folder holding both audio and
     * video yields two rows; storage and absolutename are not grouped and come from one row of
     * each group. COUNT on path counts only non-null paths, so a group whose path is null gets 0.
     * Rows are sorted by type, then by largest count.
     */
    private static final String SQL_CREATE_FOLDERS_VIEW_ENTRIES =
            "CREATE VIEW " + MediaPersistenceContract.MediaDBEntry.VIEW_NAME_FOLDERS
                    + " AS SELECT " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_PATH + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_STORAGE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_ABSOLUTENAME + COMMA_SEP
                    + "COUNT(" + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_PATH + ")"
                    + " AS " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_COUNT + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_MEDIATYPE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_SUBTYPE
                    + " FROM " + MediaPersistenceContract.MediaDBEntry.TABLE_NAME_FILES
                    + " GROUP BY " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_PATH + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_MEDIATYPE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_SUBTYPE
                    + " ORDER BY " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_MEDIATYPE + " DESC" + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_COUNT + " DESC";

    private static final String SQL_DELETE_FOLDERS_VIEW_ENTRIES =
            "DROP VIEW IF EXISTS " + MediaPersistenceContract.MediaDBEntry.VIEW_NAME_FOLDERS;

    /**
     * Unlike the folder view, storage is part of the grouping, so the same artist on two storages
     * gives two rows; rows with a null artist form their own group with count 0 because COUNT
     * skips nulls.
     */
    private static final String SQL_CREATE_ARTISTS_VIEW_ENTRIES =
            "CREATE VIEW " + MediaPersistenceContract.MediaDBEntry.VIEW_NAME_ARTISTS
                    + " AS SELECT " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_ARTIST + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_STORAGE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_ABSOLUTENAME + COMMA_SEP
                    + "COUNT(" + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_ARTIST + ")"
                    + " AS " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_COUNT + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_MEDIATYPE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_SUBTYPE
                    + " FROM " + MediaPersistenceContract.MediaDBEntry.TABLE_NAME_FILES
                    + " GROUP BY " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_ARTIST + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_STORAGE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_MEDIATYPE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_SUBTYPE
                    + " ORDER BY " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_MEDIATYPE + " DESC" + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_COUNT + " DESC";

    private static final String SQL_DELETE_ARTISTS_VIEW_ENTRIES =
            "DROP VIEW IF EXISTS " + MediaPersistenceContract.MediaDBEntry.VIEW_NAME_ARTISTS;

    /**
     * Same shape as the artist view, grouped by album, storage, type and subtype.
     */
    private static final String SQL_CREATE_ALBUMS_VIEW_ENTRIES =
            "CREATE VIEW " + MediaPersistenceContract.MediaDBEntry.VIEW_NAME_ALBUMS
                    + " AS SELECT " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_ALBUM + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_STORAGE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_ABSOLUTENAME + COMMA_SEP
                    + "COUNT(" + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_ALBUM + ")"
                    + " AS " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_COUNT + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_MEDIATYPE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_SUBTYPE
                    + " FROM " + MediaPersistenceContract.MediaDBEntry.TABLE_NAME_FILES
                    + " GROUP BY " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_ALBUM + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_STORAGE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_MEDIATYPE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_SUBTYPE
                    + " ORDER BY " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_MEDIATYPE + " DESC" + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_COUNT + " DESC";

    private static final String SQL_DELETE_ALBUMS_VIEW_ENTRIES =
            "DROP VIEW IF EXISTS " + MediaPersistenceContract.MediaDBEntry.VIEW_NAME_ALBUMS;

    /**
     * Same shape again, grouped by extension, storage, type and subtype, with an extension count
     * per group.
     */
    private static final String SQL_CREATE_FILETYPES_VIEW_ENTRIES =
            "CREATE VIEW " + MediaPersistenceContract.MediaDBEntry.VIEW_NAME_FILETYPES
                    + " AS SELECT " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_EXTENSION + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_STORAGE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_ABSOLUTENAME + COMMA_SEP
                    + "COUNT(" + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_EXTENSION + ")"
                    + " AS " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_COUNT + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_MEDIATYPE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_SUBTYPE
                    + " FROM " + MediaPersistenceContract.MediaDBEntry.TABLE_NAME_FILES
                    + " GROUP BY " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_EXTENSION + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_STORAGE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_MEDIATYPE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_SUBTYPE
                    + " ORDER BY " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_MEDIATYPE + " DESC" + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_COUNT + " DESC";

    private static final String SQL_DELETE_FILETYPE_VIEW_ENTRIES =
            "DROP VIEW IF EXISTS " + MediaPersistenceContract.MediaDBEntry.VIEW_NAME_FILETYPES;

    /**
     * Grouped like the others, but sorted by genre name descending first and only then by count;
     * the ", " separator in the grouping works the same as COMMA_SEP.
     */
    private static final String SQL_CREATE_GENRES_VIEW_ENTRIES =
            "CREATE VIEW " + MediaPersistenceContract.MediaDBEntry.VIEW_NAME_GENRES
                    + " AS SELECT " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_GENRE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_STORAGE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_ABSOLUTENAME + COMMA_SEP
                    + "COUNT(" + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_GENRE + ")"
                    + " AS " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_COUNT + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_MEDIATYPE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_SUBTYPE
                    + " FROM " + MediaPersistenceContract.MediaDBEntry.TABLE_NAME_FILES
                    + " GROUP BY " + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_GENRE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_STORAGE + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_MEDIATYPE + ", "
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_SUBTYPE
                    + " ORDER BY "  + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_GENRE + " DESC" + COMMA_SEP
                    + MediaPersistenceContract.MediaDBEntry.COLUMN_NAME_COUNT + " DESC";

    private static final String SQL_DELETE_GENRES_VIEW_ENTRIES =
            "DROP VIEW IF EXISTS " + MediaPersistenceContract.MediaDBEntry.VIEW_NAME_GENRES;

    /**
     * Used only to write the backup and upgraded flags to preferences.
     */
    private Context mContext;

    public MediaDbHelper(Context context) {
        // The null factory selects default cursors; SQLiteOpenHelper compares the stored version
        // with DATABASE_VERSION when the database is first opened and then calls onCreate or
        // onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    private void renamePreviousTable(SQLiteDatabase db) {
        // Any earlier backup is dropped first, because ALTER TABLE RENAME fails when the target
        // name already exists; then the live files table becomes files_prev.
        db.execSQL("DROP TABLE IF EXISTS " + MediaPersistenceContract.MediaDBEntry.TABLE_NAME_FILES_PREV);
        String sSQL = "ALTER TABLE " + MediaPersistenceContract.MediaDBEntry.TABLE_NAME_FILES +
                " RENAME TO " + MediaPersistenceContract.MediaDBEntry.TABLE_NAME_FILES_PREV;
        db.execSQL(sSQL);
        // Reached only when both statements succeed, since an exception from execSQL skips this
        // line.
        PreferencesHandler.putBoolean(mContext, "database.backup", true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table must exist before the views that select from it; if any statement throws, the
        // remaining ones are skipped and the error is ignored.
        try {
            db.execSQL(SQL_CREATE_FILES_ENTRIES);
            db.execSQL(SQL_CREATE_FOLDERS_VIEW_ENTRIES);
            db.execSQL(SQL_CREATE_ARTISTS_VIEW_ENTRIES);
            db.execSQL(SQL_CREATE_ALBUMS_VIEW_ENTRIES);
            db.execSQL(SQL_CREATE_FILETYPES_VIEW_ENTRIES);
            db.execSQL(SQL_CREATE_GENRES_VIEW_ENTRIES);
        } catch(Exception ignored) {
        }
        // Set even when creation failed, because it sits outside the try block.
        PreferencesHandler.putBoolean(mContext, "database.upgraded", true);
    }

    /**
     * Overriding with an empty body replaces SQLiteOpenHelper's default, which throws on a
     * downgrade, so an older app version opens the newer schema as it stands.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The views are dropped before the rename so that none is left referring to the moved
        // table, and so that onCreate can recreate them, since CREATE VIEW fails when the name
        // already exists. oldVersion and newVersion are never read, so every upgrade takes this
        // same path.
        try {
            db.execSQL(SQL_DELETE_ARTISTS_VIEW_ENTRIES);
            db.execSQL(SQL_DELETE_ALBUMS_VIEW_ENTRIES);
            db.execSQL(SQL_DELETE_FILETYPE_VIEW_ENTRIES);
            db.execSQL(SQL_DELETE_GENRES_VIEW_ENTRIES);
            db.execSQL(SQL_DELETE_FOLDERS_VIEW_ENTRIES);
            renamePreviousTable(db);
        } catch(Exception ignored) {
        }
        // Runs after the try block in every case; when the rename succeeded, this builds an empty
        // files table and all five views.
        onCreate(db);
    }

}
