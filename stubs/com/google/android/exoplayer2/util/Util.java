// Stand-in for ExoPlayer 2.x's Util (not served here): the user agent, the content type a name implies, lower case.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.util.Locale;

public final class Util {
    private Util() {}

    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }

    public static int inferContentType(Uri uri) { return inferContentType(uri.getPath()); }

    /** By the name's ending: .mpd is DASH, .m3u8 HLS, .ism/.isml (or its /Manifest) SmoothStreaming. */
    public static int inferContentType(String fileName) {
        String name = fileName == null ? "" : toLowerInvariant(fileName);
        if (name.endsWith(".mpd")) return C.TYPE_DASH;
        if (name.endsWith(".m3u8")) return C.TYPE_HLS;
        if (name.endsWith(".ism") || name.endsWith(".isml") || name.matches(".*\\.isml?/manifest")) return C.TYPE_SS;
        return C.TYPE_OTHER;
    }

    public static String toLowerInvariant(String text) { return text == null ? null : text.toLowerCase(Locale.US); }
}
