/*
 * Launches the app headless the way the launcher would and captures the first screen as a PNG
 * image. The launch activity is looked up through the package manager instead of being named, so
 * the capture follows whatever the manifest declares. Native graphics mode and the fixed screen
 * qualifiers let the decor view be drawn into a real bitmap of known density. The only assertion
 * is that the image could be encoded.
 */
package com.dalbefen.nxplayer.mainui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches the app as the launcher does, from the manifest's MAIN/LAUNCHER
 * activity, and saves its first screen as target/screenshots/start.png. Run by name only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LaunchScreen {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This resolves the MAIN/LAUNCHER entry. If the manifest declared none, launch would be
        // null and the next line would throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() drives the activity through creation and resume until it is visible, as a launch
        // would.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Idling the main looper runs posted work such as fragment transactions, so they show in
        // the capture.
        shadowOf(getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        // The mkdirs result is ignored, since the folder may already exist from an earlier run.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "start.png"))) {
            // PNG is lossless, so the quality argument has no effect; compress returns false on
            // failure, which fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
