/*
 * Names the groupings that media can be browsed by, and gives each one a full key, a one-letter
 * code and a localized label. The choice is kept in preferences separately for each media type.
 * setDefaultType stores a constant's full key under an audio, video or image key, and
 * getDefaultType reads it back through getType. getTypeAbbr decodes the one-letter codes instead.
 * The key strings of the constants must stay distinct and must match what the two lookups test, or
 * a stored value would decode to the wrong constant.
 */
package com.dalbefen.nxplayer.sort

import android.content.Context

import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.MediaType
import com.dalbefen.nxplayer.common.PreferencesHandler

enum class CategoryType {
    FOLDER {
        override fun typeAbbrName(): String {
            return "f"
        }

        override fun typeName(): String {
            return "folder"
        }

        // Returns the same string resource that typeNameForDisplay resolves, for callers that need
        // the resource id rather than the text.
        override fun typeNameForDisplayResId(): Int {
            return R.string.folder
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.folder)
        }
    },

    ARTIST {
        override fun typeAbbrName(): String {
            return "r"
        }

        override fun typeName(): String {
            return "artist"
        }

        override fun typeNameForDisplayResId(): Int {
            return R.string.artist
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.artist)
        }
    },

    ALBUM {
        override fun typeAbbrName(): String {
            return "b"
        }

        override fun typeName(): String {
            return "album"
        }

        override fun typeNameForDisplayResId(): Int {
            return R.string.album
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.album)
        }
    },

    GENRE {
        override fun typeAbbrName(): String {
            return "g"
        }

        override fun typeName(): String {
            return "genre"
        }

        override fun typeNameForDisplayResId(): Int {
            return R.string.genre
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.genre)
        }
    },

    FILETYPE {
        override fun typeAbbrName(): String {
            return "t"
        }

        override fun typeName(): String {
            return "filetype"
        }

        override fun typeNameForDisplayResId(): Int {
            return R.string.filetype
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.filetype)
        }
    };

    companion object {
        /**
         * Matches the full keys exactly. A null, an abbreviation such as "r", or any unknown
         * string falls back to FOLDER.
         */
        fun getType(type: String?): CategoryType {
            return when (type) {
                FOLDER.typeName() -> FOLDER
                ARTIST.typeName() -> ARTIST
                ALBUM.typeName() -> ALBUM
                GENRE.typeName() -> GENRE
                FILETYPE.typeName() -> FILETYPE
                else -> FOLDER
            }
        }

        /**
         * Each media type has its own key, so the audio, video and image choices are stored apart.
         * Any other media type is ignored and nothing is written.
         */
        fun setDefaultType(context: Context, mediaType: MediaType, categoryType: CategoryType) {
            when (mediaType) {
                MediaType.AUDIO -> PreferencesHandler.putString(context, "classification.audio.categorytype", categoryType.typeName())
                MediaType.VIDEO -> PreferencesHandler.putString(context, "classification.video.categorytype", categoryType.typeName())
                MediaType.IMAGE -> PreferencesHandler.putString(context, "classification.image.categorytype", categoryType.typeName())
                else -> {}
            }
        }

        /**
         * Audio starts from ARTIST's key, while video and image start from FOLDER's. Whatever
         * string comes back is decoded by getType, so a stored value it does not recognize yields
         * FOLDER. Any other media type returns FOLDER without reading preferences.
         */
        fun getDefaultType(context: Context, mediaType: MediaType): CategoryType {
            when (mediaType) {
                MediaType.AUDIO -> {
                    val value = PreferencesHandler.getString(context, "classification.audio.categorytype", ARTIST.typeName())
                    return getType(value)
                }
                MediaType.VIDEO -> {
                    val value = PreferencesHandler.getString(context, "classification.video.categorytype", FOLDER.typeName())
                    return getType(value)
                }
                MediaType.IMAGE ->{
                    val value = PreferencesHandler.getString(context, "classification.image.categorytype", FOLDER.typeName())
                    return getType(value)
                }
                else -> return FOLDER
            }
        }

        /**
         * Decodes the one-letter codes from typeAbbrName; for example, "b" gives ALBUM. A full key
         * such as "album", a null or an unknown code gives FOLDER.
         */
        fun getTypeAbbr(type: String?): CategoryType {
            return when (type) {
                FOLDER.typeAbbrName() -> FOLDER
                ARTIST.typeAbbrName() -> ARTIST
                ALBUM.typeAbbrName() -> ALBUM
                GENRE.typeAbbrName() -> GENRE
                FILETYPE.typeAbbrName() -> FILETYPE
                else -> FOLDER
            }
        }
    }

    abstract fun typeNameForDisplayResId(): Int
    abstract fun typeNameForDisplay(context: Context): String
    abstract fun typeName(): String
    abstract fun typeAbbrName(): String
}
