/*
 * Tests PickActivity as the handler of other apps' GET_CONTENT and PICK requests. The manifest
 * must resolve such an intent to it, and it then shows the library of the requested media type. It
 * can enter a category and come back out of it, and it returns a chosen file as a readable content
 * URI with read permission granted. Back at the top level ends the activity as cancelled.
 */
package com.dalbefen.nxplayer.picker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.TestUtils;
import com.dalbefen.nxplayer.classification.category.CategoryFragment;
import com.dalbefen.nxplayer.classification.classification.ClassificationFragment;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.sort.CategoryType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickActivityTest {
    @Before
    public void setUp() throws Exception {
        // Each test starts from fresh singletons, with no repository left over from another test.
        TestUtils.resetSingletons();
    }

    /** Another app's request, as the system delivers it: to the activity that the manifest names for it. */
    private static PickActivity pick(String action, String type) {
        // The request carries CATEGORY_OPENABLE, and resolving it through the package manager
        // checks the manifest's intent filter.
        Intent intent = new Intent(action).setType(type).addCategory(Intent.CATEGORY_OPENABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(PickActivity.class.getName(), target.activityInfo.name);
        PickActivity activity = Robolectric.buildActivity(PickActivity.class, intent).setup().get();
        // Idling commits the fragment that setup() adds.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsTheLibraryOfTheTypeAndReturnsTheChosenFile() throws Exception {
        PickActivity activity = pick(Intent.ACTION_GET_CONTENT, "video/*");
        Fragment library = activity.getSupportFragmentManager().findFragmentByTag("classification");
        assertTrue(library instanceof ClassificationFragment);
        assertEquals(MediaType.VIDEO.typeName(), library.getArguments().getString("mediaType"));

        // Opening a category adds a "category" fragment; back removes it, restores the "open a
        // file" title and keeps the activity open.
        activity.onRequestLoadingCategory(new MediaCategoryItem("Clips", 1, MediaType.VIDEO, MediaType.ANY,
                CategoryType.FOLDER, "/sdcard", null));
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("category") instanceof CategoryFragment);
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("category"));
        assertEquals(activity.getString(R.string.openafile), activity.getTitle().toString());
        assertFalse(activity.isFinishing());

        // Choosing a file finishes with RESULT_OK, and the result URI reads back the file's
        // content, "clip".
        activity.onFileSelected(TestUtils.file("Movies/clip.mp4", "clip").getPath());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(result.getData())) {
            assertEquals("clip", new String(in.readAllBytes()));
        }
    }

    @Test
    public void backLeavesWithNoResult() {
        PickActivity activity = pick(Intent.ACTION_PICK, "image/*");
        // Back with no category open finishes the activity as RESULT_CANCELED.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
