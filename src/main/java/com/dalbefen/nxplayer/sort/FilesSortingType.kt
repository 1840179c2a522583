/*
 * Maps the file-list sort choice to an enum constant, a stored key string and a localized label.
 * The choice is persisted in preferences under "files.sorting.type". setDefaultType writes
 * typeName and getDefaultType decodes the stored string with getType, so both must use the same
 * keys.
 */
package com.dalbefen.nxplayer.sort

import android.content.Context

import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.PreferencesHandler

enum class FilesSortingType {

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
         * Only "name" selects NAME. A null, "modified" or any other string selects MODIFIED, so
         * MODIFIED acts as the catch-all.
         */
        fun getType(type: String?): FilesSortingType {
            return when (type) {
                NAME.typeName() -> NAME
                else -> MODIFIED
            }
        }

        fun getDefaultType(context: Context): FilesSortingType {
            val value = PreferencesHandler.getString(context, "files.sorting.type", NAME.typeName())
            return getType(value)
        }

        fun setDefaultType(context: Context, categoryType: FilesSortingType) {
            PreferencesHandler.putString(context, "files.sorting.type", categoryType.typeName())
        }
    }

    abstract fun typeName(): String
    abstract fun typeNameForDisplay(context: Context): String
}
