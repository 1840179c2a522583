package com.dalbefen.nxplayer;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** Shared test helpers: small media files under Robolectric's storage, fresh singletons. */
public class TestUtils {
    public static File file(String relative, String content) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), relative);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes());
        }
        return f;
    }

    /** The data source and repository keep the first test's context; each test starts anew. */
    public static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{com.dalbefen.nxplayer.data.local.MediaLocalDataSource.class,
                com.dalbefen.nxplayer.data.MediaRepository.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
