/*
 * Shows the purchase screen by placing PurchaseFragment over the content view, themed light or
 * dark through ThemeHelper, with an up arrow that acts as back.
 */
package com.dalbefen.nxplayer.purchase;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.ThemeHelper;

/**
 * Hosts PurchaseFragment: the products, their free trials and the store's purchase flow.
 */
public class PurchaseActivity extends AppCompatActivity {
    /**
     * The light and dark themes that ThemeHelper chooses between.
     */
    private static int[] theme_Style_Purchase = {R.style.AppTheme, R.style.AppTheme_Dark};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(ThemeHelper.getThemeRes(this, theme_Style_Purchase));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.nav_purchase);

        // This runs only on a first start. After recreation the fragment manager restores the
        // existing fragment, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, PurchaseFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves as back, so it returns to whichever screen opened this one instead of a fixed
        // parent.
        super.onBackPressed();
        return true;
    }
}
