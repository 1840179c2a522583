/*
 * Decodes a Bitmap at reduced size from a byte array or a drawable resource. It first reads only
 * the bounds, then decodes again with a power-of-two inSampleSize chosen from the longer side.
 * Both methods use the same scale rule and return null when decoding fails or throws.
 */
package com.dalbefen.nxplayer.common

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.max

class ThumbnailHelper {

    companion object Factory {
        // static methods

        fun getThumbnailFromBytes(bytes: ByteArray?) : Bitmap? {
            if (bytes != null) {
                try {
                    val sourceOptions: BitmapFactory.Options = BitmapFactory.Options()
                    sourceOptions.inJustDecodeBounds = true
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sourceOptions)

                    val requiredSide = 512
                    val originalSide = max(sourceOptions.outWidth, sourceOptions.outHeight)
                    var scale = 1
                    // Doubles scale until the longer side divided by it drops below 512. For
                    // example, 1920 gives 960 then 480, so scale 4; a side of exactly 512 gives
                    // scale 2, and a side of 0 or less leaves scale 1.
                    while ((originalSide / scale) >= requiredSide) scale *= 2

                    sourceOptions.inJustDecodeBounds = false
                    sourceOptions.inSampleSize = scale
                    // BitmapFactory returns null rather than throwing when the data is not an
                    // image.
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sourceOptions)
                }
                catch (e: Exception) { }
            }
            return null
        }

        fun getThumbnailFromResource(resources: Resources, id: Int) : Bitmap? {
            try {
                val sourceOptions: BitmapFactory.Options = BitmapFactory.Options()
                sourceOptions.inJustDecodeBounds = true
                BitmapFactory.decodeResource(resources, id, sourceOptions)

                val requiredSide = 512
                val originalSide = max(sourceOptions.outWidth, sourceOptions.outHeight)
                var scale = 1
                // Same halving rule as getThumbnailFromBytes, e.g. a 1024 px side gives scale 4
                // and a 256 px result.
                while ((originalSide / scale) >= requiredSide) scale *= 2

                sourceOptions.inJustDecodeBounds = false
                sourceOptions.inSampleSize = scale
                return BitmapFactory.decodeResource(resources, id, sourceOptions)
            }
            catch (e: Exception) { }
            return null
        }
    }
}
