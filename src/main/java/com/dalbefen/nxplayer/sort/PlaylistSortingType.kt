/*
 * Maps the playlist sort choice to an enum constant, a stored key string and a localized label.
 * Besides name and modified, it offers an ORIGINAL option. The choice is persisted in preferences
 * under "playlist.sorting.type". getDefaultType passes ORIGINAL's key to the preference read and
 * decodes the result with getType, while setDefaultType stores typeName.
 */
package com.dalbefen.nxplayer.sort

import android.content.Context

import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.PreferencesHandler

enum class PlaylistSortingType {

    ORIGINAL {
        override fun typeName(): String {
            return "original"
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.sort_original)
        }
    },

    NAME {
        override fun typeName(): String {
            return "name"
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.sort_name)
        }
    },

    MODIFIED {
        override fun typeName(): String {
            return "modified"
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.sort_modified)
        }
    };

    companion object {
        /**
         * Checks the ORIGINAL and NAME keys in turn. A null or any other string, including
         * "modified", falls through to MODIFIED. A new constant needs its own branch here, or it
         * would decode as MODIFIED.
         */
        fun getType(type: String?): PlaylistSortingType {
            return when (type) {
                ORIGINAL.typeName() -> ORIGINAL
                NAME.typeName() -> NAME
                else -> MODIFIED
            }
        }

        fun getDefaultType(context: Context): PlaylistSortingType {
            val value = PreferencesHandler.getString(context, "playlist.sorting.type", ORIGINAL.typeName())
            return getType(value)
        }

        fun setDefaultType(context: Context, categoryType: PlaylistSortingType) {
            PreferencesHandler.putString(context, "playlist.sorting.type", categoryType.typeName())
        }
    }

    abstract fun typeName(): String
    abstract fun typeNameForDisplay(context: Context): String
}
