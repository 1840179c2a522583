/*
 * Maps the category-list sort choice to an enum constant, a stored key string and a localized
 * label. The choice is persisted in preferences under "categories.sorting.type". setDefaultType
 * writes a constant's typeName, and getDefaultType reads that string back through getType. For
 * this reason the keys returned by typeName and the keys tested in getType must stay in step.
 */
package com.dalbefen.nxplayer.sort

import android.content.Context

import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.PreferencesHandler

enum class CategoriesSortingType {
    NAME {
        override fun typeName(): String {
            return "name"
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.sort_name)
        }
    },

    COUNT {
        override fun typeName(): String {
            return "count"
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.sort_count)
        }
    };

    companion object {
        /**
         * Only "name" matches NAME. A null or any other string, such as "Name", yields COUNT.
         */
        fun getType(type: String?): CategoriesSortingType {
            return when (type) {
                NAME.typeName() -> NAME
                else -> COUNT
            }
        }

        fun getDefaultType(context: Context): CategoriesSortingType {
            val value = PreferencesHandler.getString(context, "categories.sorting.type", NAME.typeName())
            return getType(value)
        }

        fun setDefaultType(context: Context, categoryType: CategoriesSortingType) {
            PreferencesHandler.putString(context, "categories.sorting.type", categoryType.typeName())
        }
    }

    abstract fun typeName(): String
    abstract fun typeNameForDisplay(context: Context): String
}
