/*
 * Holds the ascending or descending direction of a sort. It stores the direction in preferences
 * under a key built from a prefix given by the caller, so each list can keep its own direction.
 */
package com.dalbefen.nxplayer.sort

import android.content.Context

import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.PreferencesHandler

enum class SortingOrder {

    INCREASE {
        override fun typeName(): String {
            return "increase"
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.sort_increase)
        }
    },

    DECREASE {
        override fun typeName(): String {
            return "decrease"
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.sort_decrease)
        }
    };

    companion object {
        /**
         * Only "increase" yields INCREASE. A null or any other string yields DECREASE.
         */
        fun getType(type: String?): SortingOrder {
            return when (type) {
                INCREASE.typeName() -> INCREASE
                else -> DECREASE
            }
        }

        /**
         * The key is the prefix plus ".sorting.order"; for example, the prefix "files" reads
         * "files.sorting.order". getDefaultType and setDefaultType must be given the same prefix
         * to share a value.
         */
        fun getDefaultType(context: Context, prefix: String): SortingOrder {
            val value = PreferencesHandler.getString(context, "$prefix.sorting.order", INCREASE.typeName())
            return getType(value)
        }

        fun setDefaultType(context: Context, prefix: String, categoryType: SortingOrder) {
            PreferencesHandler.putString(context, "$prefix.sorting.order", categoryType.typeName())
        }
    }

    abstract fun typeName(): String
    abstract fun typeNameForDisplay(context: Context): String
}
