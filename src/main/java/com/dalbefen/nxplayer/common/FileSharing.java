package com.dalbefen.nxplayer.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.dalbefen.nxplayer.R;

import java.io.File;

/**
 * Shares a local file with other apps through ACTION_SEND, as a FileProvider content URI on API 24+.
 */
public class FileSharing {
    public static void shareTo(Activity activity, File file) {
        Uri contentUri = getContentUri(activity, file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.setType(FileUtils.getMimeType(Uri.fromFile(file)));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getText(R.string.shareto)));
        } catch (Exception e) {
        }
    }

    /** The Uri that other apps are given for a local file: the app's FileProvider on API 24+. */
    public static Uri getContentUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "com.dalbefen.nxplayer.provider", file);
        }
        return Uri.fromFile(file);
    }
}
