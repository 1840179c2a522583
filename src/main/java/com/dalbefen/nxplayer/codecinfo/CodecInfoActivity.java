/*
 * Hosts the codec information screen. onCreate applies the main theme, installs the toolbar as the
 * action bar with an up arrow and a title, adds the codec fragment to the content frame on a fresh
 * start only, and creates a bottom banner. The pause, resume and destroy callbacks pass on to that
 * banner.
 */
package com.dalbefen.nxplayer.codecinfo;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.dalbefen.nxplayer.widget.BannerAdTargetForBottom;

public class CodecInfoActivity extends AppCompatActivity {
    private static final String TAG = "CodecInfo";

    private BannerAdTargetForBottom mBannerAdTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated views pick up its attributes.
        setTheme(ThemeHelper.getThemeRes(this, ThemeHelper.theme_Style_Main));

        setContentView(R.layout.activity_codecinfo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar installed just above, so it is not null here.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.mediainfo));

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            CodecInfoFragment fragment = CodecInfoFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.contentFrame, fragment);
            transaction.commit();
        }

        mBannerAdTarget = new BannerAdTargetForBottom(this);
    }

    @Override
    public void onDestroy() {
        if (mBannerAdTarget != null)
            mBannerAdTarget.destroy();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The banner is paused before the activity's own onPause and resumed after its onResume,
        // so the two orders mirror each other.
        if (mBannerAdTarget != null)
            mBannerAdTarget.pause();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mBannerAdTarget != null)
            mBannerAdTarget.resume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation acts like the back key and simply closes this screen.
        super.onBackPressed();
        return true;
    }
}
