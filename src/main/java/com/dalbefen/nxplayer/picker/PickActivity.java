/*
 * Lets the user browse media by classification and then by category, and returns the chosen file
 * to the calling activity as a readable content Uri. The MIME type of the launching intent picks
 * which media kind the classification list shows. The two screens are fragments in one container,
 * tagged "classification" and "category"; mCurrentFragment and mIsSubFragment record which one is
 * shown, and onBackPressed uses them to go from a category back to the classification.
 * Write-storage permission is requested at start, and the result is passed on to the current
 * fragment.
 */
package com.dalbefen.nxplayer.picker;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.base.BaseFragment;
import com.dalbefen.nxplayer.classification.category.CategoryFragment;
import com.dalbefen.nxplayer.classification.classification.ClassificationFragment;
import com.dalbefen.nxplayer.common.FileSharing;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.dalbefen.nxplayer.common.ViewUtils;
import com.dalbefen.nxplayer.mainui.OnLoadFragmentHandler;
import com.dalbefen.nxplayer.model.MediaCategoryItem;

import java.io.File;

public class PickActivity extends AppCompatActivity implements OnLoadFragmentHandler, CategoryFragment.OnPickerHandler {

    /**
     * Request code that checkPermissions sends and onRequestPermissionsResult matches. It is never
     * assigned here, so both use Java's default of 0.
     */
    private static int REQUEST_WRITE_PERMISSION;
    /**
     * True while a category fragment is on screen; onBackPressed reads it to decide between going
     * back to the classification and the default back handling.
     */
    boolean mIsSubFragment = false;
    /**
     * The fragment that is shown now: the one hidden on the next switch and told when permission
     * is granted. It stays null after the activity is recreated from saved state, because onCreate
     * only sets it on a fresh start.
     */
    Fragment mCurrentFragment;
    MediaType mMediaType = MediaType.ANY;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(ThemeHelper.getThemeRes(this, ThemeHelper.theme_Style_Main));
        setContentView(R.layout.activity_picker);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_menu_openfile);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.openafile));

        Intent intent = getIntent();
        if (intent != null) {
            String mediaType = intent.getType()==null ? "audio/*" : intent.getType();
            if (mediaType.contains("/")) {
                mediaType = mediaType.substring(0, mediaType.indexOf("/"));
                mMediaType = MediaType.Companion.getType(mediaType);
            }
        }

        // On recreation the fragment manager restores the tagged fragments itself, so adding one
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            Fragment ff = ClassificationFragment.newInstance(mMediaType, true);
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(R.id.contentFrame, ff, "classification");
            t.commit();
            mCurrentFragment = ff;
        }
        checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,@NonNull int[] grantResults) {
        // Only a single granted result counts as success; a denial or any other result shows a
        // caution dialog whose OK button only closes it.
        if (requestCode == REQUEST_WRITE_PERMISSION) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only BaseFragment subclasses hear about the grant, so the current screen can
                // load what it could not read before.
                if (mCurrentFragment != null && mCurrentFragment instanceof BaseFragment) {
                    ((BaseFragment)mCurrentFragment).onPermissionGranted();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.caution).setMessage(R.string.dialog_ma_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) { }
                        });
                AlertDialog alertDialog = builder.create();
                ViewUtils.setDialogTransparent(alertDialog);
                alertDialog.show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Calls the superclass directly, skipping this class's onBackPressed, so the up button
        // leaves the picker even from a category screen.
        super.onBackPressed();
        return true;
    }


    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_PERMISSION);
        }
    }

    private void showClassification() {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // Reuses the classification fragment that was added first, so its state and list position
        // are kept; a new one is made only if the tag is missing.
        Fragment f = findFragment("classification");
        if (f == null) {
            f = ClassificationFragment.newInstance(mMediaType, true);
            t.add(R.id.contentFrame, f, "classification");
        }
        Fragment current = mCurrentFragment;
        // The current fragment is hidden, not removed, so it can be shown again without being
        // rebuilt.
        if (current != null && current != f) t.hide(current);

        t.setCustomAnimations(R.anim.slide_in_show, 0);
        t.show(f);
        t.commit();

        mIsSubFragment = false;
        mCurrentFragment = f;
    }

    private Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void onBackPressed() {
        if (mIsSubFragment) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.setCustomAnimations(R.anim.slide_in_show, R.anim.slide_out_top);
            // The category fragment is removed, not hidden, because onRequestLoadingCategory adds
            // a new one for each category that is opened.
            Fragment f = findFragment("category");
            t.remove(f);
            t.commit();
            // Clears the reference so that showClassification does not try to hide a fragment that
            // was just removed.
            if (mCurrentFragment == f) mCurrentFragment = null;

            mIsSubFragment = false;
            showClassification();
            // Puts back the title that onRequestLoadingCategory replaced with the category name.
            setTitle(getString(R.string.openafile));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestLoadingCategory(MediaCategoryItem item) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // The title is read before the transaction and applied once the new fragment is committed.
        String title = item.getTitle(this);
        Fragment f = CategoryFragment.newInstance(item, true);
        t.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_hide);
        // Shares the "category" tag with onBackPressed, which finds the fragment by this tag to
        // remove it.
        t.add(R.id.contentFrame, f, "category");
        Fragment current = mCurrentFragment;
        if (current != null && current != f) t.hide(current);
        t.show(f);
        t.commit();
        mCurrentFragment = f;

        mIsSubFragment = true;
        setTitle(title);
    }

    @Override
    public void onFileSelected(String filename) {
        Intent i = new Intent();
        // The file goes back as a Uri that the caller may read, as FileSharing hands files on. The picker then closes with RESULT_OK.
        i.setData(FileSharing.getContentUri(this, new File(filename)));
        // Without this flag the receiving app could not open the content Uri.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, i);
        finish();
    }
}
