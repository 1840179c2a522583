/*
 * Lists the media kinds the player distinguishes and gives each one a key, a one-letter
 * abbreviation and localized labels. Each constant overrides the four abstract methods. The
 * companion's getType and getTypeByAbbr map a key or abbreviation back to its constant, so
 * typeName and typeAbbrName round-trip through them. Any null or unrecognised string falls back to
 * ANY.
 */
package com.dalbefen.nxplayer.common

import android.content.Context
import com.dalbefen.nxplayer.R

enum class MediaType {
    /**
     * Catch-all kind, and the fallback for every failed lookup in the companion.
     */
    ANY {
        override fun typeName(): String {
            return "any"
        }

        override fun typeAbbrName(): String {
            return "x"
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.any)
        }

        // ANY uses the same label whatever the count.
        override fun typeNameForCount(context: Context, count: Int): String {
            return context.getString(R.string.any)
        }
    },
    VIDEO {
        override fun typeName(): String {
            return "video"
        }

        override fun typeAbbrName(): String {
            return "v"
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.video)
        }

        override fun typeNameForCount(context: Context, count: Int): String {
            // Counts of 1 or less, including 0 and negatives, take the singular string; 2 and
            // above take the plural.
            return if (count <= 1) context.getString(R.string.videoforcount) else context
                .getString(R.string.videosforcount)
        }
    },
    AUDIO {
        override fun typeName(): String {
            return "audio"
        }

        override fun typeAbbrName(): String {
            return "a"
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.audio)
        }

        override fun typeNameForCount(context: Context, count: Int): String {
            return if (count <= 1) context.getString(R.string.audioforcount) else context
                .getString(R.string.audiosforcount)
        }
    },
    IMAGE {
        override fun typeName(): String {
            return "image"
        }

        override fun typeAbbrName(): String {
            return "i"
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.image)
        }

        override fun typeNameForCount(context: Context, count: Int): String {
            return if (count <= 1) context.getString(R.string.imageforcount) else context
                .getString(R.string.imagesforcount)
        }
    },
    STREAM {
        override fun typeName(): String {
            return "stream"
        }

        override fun typeAbbrName(): String {
            return "s"
        }

        override fun typeNameForDisplay(context: Context): String {
            return context.getString(R.string.stream)
        }

        override fun typeNameForCount(context: Context, count: Int): String {
            return if (count <= 1) context.getString(R.string.streamforcount) else context
                .getString(R.string.streamsforcount)
        }
    };

    /**
     * Key parsed back by getType.
     */
    abstract fun typeName(): String
    /**
     * Single-letter key parsed back by getTypeByAbbr.
     */
    abstract fun typeAbbrName(): String
    abstract fun typeNameForDisplay(context: Context): String
    /**
     * Label that changes with count: singular for counts up to 1 and plural above, except for ANY.
     */
    abstract fun typeNameForCount(context: Context, count: Int): String

    companion object {

        /**
         * Case-sensitive match on typeName values. For example, "video" gives VIDEO, while
         * "Video", "any" or null give ANY.
         */
        fun getType(typeStr: String?): MediaType {
            var type: MediaType = ANY
            if (typeStr != null) {
                when (typeStr) {
                    "video" -> type = VIDEO
                    "audio" -> type = AUDIO
                    "image" -> type = IMAGE
                    "stream" -> type = STREAM
                }
            }
            return type
        }

        /**
         * Same mapping keyed by typeAbbrName. For example, "a" gives AUDIO, and "x" or an unknown
         * letter falls through to ANY.
         */
        fun getTypeByAbbr(typeStr: String?): MediaType {
            var type: MediaType = ANY
            if (typeStr != null) {
                when (typeStr) {
                    "v" -> type = VIDEO
                    "a" -> type = AUDIO
                    "i" -> type = IMAGE
                    "s" -> type = STREAM
                }
            }
            return type
        }
    }
}
