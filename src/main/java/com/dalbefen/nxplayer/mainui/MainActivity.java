/*
 * Hosts the app's main screen: a toolbar with a drawer, a bottom navigation bar or a side list
 * menu depending on which views the layout contains, and a content frame where one top-level
 * fragment is visible at a time. Taps from either menu go through showFragment, which finds the
 * fragment by its title tag, adds it on first use, hides the previous one and records which one is
 * current. Child fragments request detail screens through the OnLoadFragmentHandler callbacks;
 * those are stacked as sub-fragments and removed again by Back. The current id, tag and
 * sub-fragment flag are saved with the instance state and restored in onCreate.
 */
package com.dalbefen.nxplayer.mainui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.base.BaseFragment;
import com.dalbefen.nxplayer.classification.category.CategoryFragment;
import com.dalbefen.nxplayer.classification.classification.ClassificationFragment;
import com.dalbefen.nxplayer.codecinfo.CodecInfoActivity;
import com.dalbefen.nxplayer.common.HistoryItem;
import com.dalbefen.nxplayer.common.ImportPlaylistHelper;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.dalbefen.nxplayer.common.ViewUtils;
import com.dalbefen.nxplayer.common.XmlHistoryParser;
import com.dalbefen.nxplayer.fileexplorer.FileExplorerFragment;
import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.model.MenuItemInfo;
import com.dalbefen.nxplayer.model.PlaylistItem;
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils;
import com.dalbefen.nxplayer.network.httpserver.HttpFileService;
import com.dalbefen.nxplayer.player.PlayHistoryFragment;
import com.dalbefen.nxplayer.player.PlayerIntent;
import com.dalbefen.nxplayer.playlisteditor.PlaylistEditorFragment;
import com.dalbefen.nxplayer.playlistimporter.PlaylistImporterFragment;
import com.dalbefen.nxplayer.playlistmanager.PlaylistManagerFragment;
import com.dalbefen.nxplayer.purchase.PurchaseActivity;
import com.dalbefen.nxplayer.remoteexplorer.RemoteExplorerFragment;
import com.dalbefen.nxplayer.search.SearchFilesFragment;
import com.dalbefen.nxplayer.settings.SettingsActivity;
import com.dalbefen.nxplayer.widget.BannerAdTargetForBottom;
import com.dalbefen.nxplayer.widget.BottomNavigationViewHelper;
import com.dalbefen.nxplayer.widget.DialogExitInfo;
import com.dalbefen.nxplayer.widget.DialogNetworkSharing;
import com.dalbefen.nxplayer.widget.DialogSearchStatus;
import com.dalbefen.nxplayer.widget.OpenMediaFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the navigation listener for the bottom bar and popup, the preference listener for theme
 * and ad settings, the listener of the open-media dialog, and the handler through which child
 * fragments ask for other screens.
 */
public class MainActivity extends AppCompatActivity implements
        BottomNavigationView.OnNavigationItemSelectedListener,
        BottomNavigationView.OnNavigationItemReselectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        OpenMediaFragment.NoticeOpenMediaDialogListener,
        OnLoadFragmentHandler {

    private static final String TAG = "MainActivity";

    /**
     * Request code passed to requestPermissions in checkPermissions and matched in
     * onRequestPermissionsResult; nothing assigns it, so both sides read the same default value.
     */
    private static int REQUEST_WRITE_PERMISSION;

    /**
     * The fragment currently shown in the content frame; each navigation step hides or removes it
     * before pointing this at the new one, and it is null between removing a sub-fragment and
     * showing the next tab.
     */
    Fragment mCurrentFragment;
    /**
     * Menu id of the top-level tab in use; sub-fragments leave it unchanged, so Back can return to
     * it through showFragment and the side list can highlight it.
     */
    int mCurrentFragmentId = 0;
    /**
     * Fragment-manager tag of mCurrentFragment; tags are the localized titles, so onCreate can
     * pass the saved tag to both findFragment and setTitle.
     */
    String mCurrentTag = "";
    /**
     * True while a detail screen (category, playlist editor, search or an importer opened from
     * another screen) is stacked over the tab named by mCurrentFragmentId.
     */
    boolean mIsSubFragment = false;

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;

    private BottomNavigationView mBottomNavigationView;

    //Properties for preferences change detection
    private int mCurTheme = 0,
                mCurThumbnailStyle = 1,
                mCurThumbnailAspectRatio = 1;

    /**
     * Created lazily in onRequestOpeningFile and kept so later file picks reuse the same helper.
     */
    ImportPlaylistHelper mImportPlaylistHelper = null;

    private BannerAdTargetForBottom mBannerAdTarget;

    /**
     * Built when the activity object is constructed, so it is ready before onCreate for any
     * scanning-status callback.
     */
    private DialogSearchStatus mDialogSearchStatus = new DialogSearchStatus(this);
    private DialogExitInfo mDialogExit = null;

    /**
     * Time of the last Back press that opened the exit dialog; it starts at 0, so the first press
     * always opens the dialog.
     */
    private long mLastBackPressedTime;

    /**
     * Shows a dialog asking for a store rating; only the positive button does anything, and the
     * negative button just closes it.
     */
    private void askForRating() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enjoyingapp)
                .setMessage(R.string.askforrating)
                .setPositiveButton(R.string.oksure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            // The rated flag is written only after startActivity returns, so if no
                            // app can open the store page the exception skips it and the user may
                            // be asked again.
                            startActivity(intent);
                            //Update flag of Review.
                            PreferencesHandler.putBoolean(MainActivity.this, "review.rated", true);
                        } catch (Exception ignore) {

                        }
                    }
                })
                .setNegativeButton(R.string.nothanks, null);
        AlertDialog dlg = builder.create();
        ViewUtils.setDialogTransparent(dlg);
        dlg.show();
    }

    /**
     * Asks for external storage write access at startup when it is not already granted; the answer
     * arrives in onRequestPermissionsResult.
     */
    private void checkPermissions() {
        /* Check whether write privileges are granted. */
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
        }
    }

    /**
     * Looks up an already added fragment by its title tag; returns null when no fragment with that
     * tag has been added yet.
     */
    private Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Opens the app's store page for both the rating and the updating drawer items; failures to
     * start the viewer are ignored.
     */
    private void handleRatingAndUpdating() {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (Exception ignore) {

        }
    }

    /**
     * Opens the network sharing dialog from the drawer's file sharing item.
     */
    private void handleShareTo() {
        DialogNetworkSharing dialog = new DialogNetworkSharing(this, null);
        dialog.show();
    }

    /**
     *  Initialize the side list menu.
     */
    private void initListMenu(ListView listView) {
        ListMenuAdapter menuAdapter = new ListMenuAdapter();
        listView.setAdapter(menuAdapter);
        // Tapping a row runs the same showFragment switch as the bottom bar, then
        // notifyDataSetChanged redraws the rows so the accent colour moves to the new
        // mCurrentFragmentId.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuItemInfo item = menuAdapter.getItem(position);
                showFragment(item.getMActionId());
                menuAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The bottom navigation view is looked up only in onCreate, so its presence in the inflated
     * layout is what marks the portrait arrangement here.
     */
    private boolean isPortrait() {
        return mBottomNavigationView != null;
    }

    /**
     * Shows the playlist importer for a path, reusing the fragment with the IPTV tag when it
     * exists. With keepCurrentFragment true it becomes a sub-fragment and mCurrentFragmentId keeps
     * the calling tab, so Back returns there; with false it becomes the IPTV tab itself.
     */
    private void loadPlaylistImporter(String path, boolean keepCurrentFragment) {
        mCurrentTag = getString(R.string.iptv);
        Fragment fragment = findFragment(mCurrentTag);
        if (fragment != null) {
            // When the importer is already the current fragment no transaction is needed, and only
            // readPlaylist is called with the new path.
            if (mCurrentFragment != fragment) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (mCurrentFragment != null)
                    ft.hide(mCurrentFragment);
                ft.show(fragment);
                ft.commit();
            }
            ((PlaylistImporterFragment)fragment).readPlaylist(path);
        } else {
            // A new importer receives the path through newInstance rather than through
            // readPlaylist.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            fragment = PlaylistImporterFragment.newInstance(path);
            ft.add(R.id.contentFrame, fragment, mCurrentTag);
            if (mCurrentFragment != null)
                ft.hide(mCurrentFragment);
            ft.show(fragment);
            ft.commit();
        }
        if (keepCurrentFragment)
            mIsSubFragment = true;
        else {
            mIsSubFragment = false;
            mCurrentFragmentId = R.id.action_iptv;
        }
        mCurrentFragment = fragment;
        setTitle(R.string.iptv);
        // Highlights the IPTV item in the bottom bar without running showFragment again.
        setSelectedItem(R.id.action_iptv);
    }

    /**
     * Shows the open-media dialog; its result comes back through onPlayStream.
     */
    private void openMedia() {
        // Create an instance of the dialog fragment and show it.
        DialogFragment dialog = new OpenMediaFragment();
        dialog.show(getSupportFragmentManager(), getString(R.string.openmedia));
    }

    /**
     * Launches the player for a network stream by giving it the path as the intent's data URI and
     * a custom view action.
     */
    private void playStream(String path) {
        Intent intent = PlayerIntent.create(this, MediaType.STREAM);
        intent.setData(Uri.parse(path));
        intent.setAction("com.dalbefen.nxplayer.player.VIEW");
        startActivity(intent);
    }

    /**
     * The listeners are detached first because setSelectedItemId would otherwise call
     * onNavigationItemSelected or onNavigationItemReselected and rerun showFragment. The bar is
     * moved to action_more before the target id, then the listeners are attached again; without a
     * bottom bar the call does nothing.
     */
    private void setSelectedItem(int selectedId) {
        if (mBottomNavigationView != null) {
            mBottomNavigationView.setOnNavigationItemSelectedListener(null);
            mBottomNavigationView.setOnNavigationItemReselectedListener(null);
            mBottomNavigationView.setSelectedItemId(R.id.action_more);
            mBottomNavigationView.setSelectedItemId(selectedId);

            mBottomNavigationView.setOnNavigationItemSelectedListener(MainActivity.this);
            mBottomNavigationView.setOnNavigationItemReselectedListener(MainActivity.this);
        }
    }

    /**
     * Handles drawer items, which open dialogs, other activities or web pages and do not change
     * the content frame.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
            new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    switch(menuItem.getItemId()) {
                        case R.id.action_filesharing: {
                            handleShareTo();
                            break;
                        }
                        case R.id.action_codecinfo: {
                            // Codec info is started only on Lollipop or later, which matches
                            // onOptionsItemSelected hiding that item on older versions.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Intent intent = new Intent(MainActivity.this, CodecInfoActivity.class);
                                startActivity(intent);
                            }
                            break;
                        }
                        case R.id.action_resumelastplayback: {
                            // The last play source type is stored as a string defaulting to "any";
                            // when it maps to ANY there is nothing to resume and the tap only
                            // closes the drawer.
                            MediaType mediaType = MediaType.Companion.getType(
                                    PreferencesHandler.getString(MainActivity.this,
                                            getString(R.string.pref_key_player_lastplaysourcetype),
                                            "any"));
                            if (mediaType != MediaType.ANY)
                                PlayerIntent.playLast(MainActivity.this);
                            break;
                        }
                        case R.id.action_openmedia: {
                            openMedia();
                            break;
                        }
                        case R.id.action_purchase: {
                            Intent intent = new Intent(MainActivity.this, PurchaseActivity.class);
                            startActivity(intent);
                            break;
                        }
                        case R.id.action_settings: {
                            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                            startActivity(intent);
                            break;
                        }
                        case R.id.action_rating:
                        case R.id.action_updating: {
                            handleRatingAndUpdating();
                            break;
                        }
                        case R.id.action_help: {
                            Uri uri = Uri.parse("https://www.dalbefen.com/nx-player/user-guide");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(intent);
                            } catch (Exception ignore) {

                            }
                            break;
                        }
                        case R.id.action_about: {
                            Uri uri = Uri.parse("https://www.dalbefen.com/nx-player");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(intent);
                            } catch (Exception ignore) {

                            }
                            break;
                        }
                    }

                    // Every item, including ones whose action failed or was skipped, is marked
                    // checked and the drawer is closed.
                    menuItem.setChecked(true);
                    mDrawerLayout.closeDrawers();
                    return true;
                }
            });
    }

    /**
     * Central navigation switch used by the bottom bar, the popup menu and the side list. Each tab
     * case follows one pattern: find the fragment by its title tag, add it on first use, hide the
     * previous fragment, show the new one and update mCurrentFragment, mCurrentFragmentId and the
     * title.
     */
    private void showFragment(int id) {
        //If current fragment is sub-fragment, it should be removed from view.
        if (mIsSubFragment && id != R.id.action_more) {
            if (mCurrentFragment != null) {
                // Importer and search fragments are also reused as tabs under the same tags, so
                // they are left in place (and hidden below) rather than removed. Example: a
                // category screen over Videos is removed and mCurrentFragment becomes null, so the
                // next case has nothing to hide.
                if (!mCurrentFragment.getTag().equals(getString(R.string.iptv)) &&
                        !mCurrentFragment.getTag().equals(getString(R.string.title_search))) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(0, R.anim.slide_out_top);
                    ft.remove(mCurrentFragment);
                    mCurrentFragment = null;
                    ft.commit();
                }
            }
            // The flag is cleared even for the importer or search screen, which then becomes the
            // fragment hidden by the case below.
            mIsSubFragment = false;
        }

        // Ids not listed here, such as items the popup menu adds, leave the screen unchanged apart
        // from the sub-fragment cleanup above.
        switch (id) {
            case R.id.action_audio: {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                mCurrentTag = getString(R.string.title_audios);
                Fragment fragment = findFragment(mCurrentTag);
                // Tab fragments are never removed by this switch, so a second visit finds the same
                // instance and keeps its state.
                if (fragment == null) {
                    fragment = ClassificationFragment.newInstance(MediaType.AUDIO);
                    ft.add(R.id.contentFrame, fragment, mCurrentTag);
                }
                // The identity check stops a tab from hiding itself when it is reselected while
                // already current.
                if (mCurrentFragment != null && mCurrentFragment != fragment)
                    ft.hide(mCurrentFragment);
                // setCustomAnimations affects the operations added after it, so the enter
                // animation here applies to show, not to the add or hide above.
                ft.setCustomAnimations(R.anim.slide_in_show, 0);
                ft.show(fragment);
                ft.commit();
                mCurrentFragment = fragment;

                mCurrentFragmentId = R.id.action_audio;
                setTitle(R.string.title_audios);
                break;
            }
            case R.id.action_file: {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                mCurrentTag = getString(R.string.title_files);
                Fragment fragment = findFragment(mCurrentTag);
                if (fragment == null) {
                    fragment = FileExplorerFragment.newInstance();
                    ft.add(R.id.contentFrame, fragment, mCurrentTag);
                }
                if (mCurrentFragment != null && mCurrentFragment != fragment)
                    ft.hide(mCurrentFragment);
                ft.setCustomAnimations(R.anim.slide_in_show, 0);
                ft.show(fragment);
                ft.commit();
                mCurrentFragment = fragment;

                mCurrentFragmentId = R.id.action_file;
                setTitle(R.string.title_files);
                break;
            }
            case R.id.action_image: {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                mCurrentTag = getString(R.string.title_images);
                Fragment fragment = findFragment(mCurrentTag);
                if (fragment == null) {
                    fragment = ClassificationFragment.newInstance(MediaType.IMAGE);
                    ft.add(R.id.contentFrame, fragment, mCurrentTag);
                }
                if (mCurrentFragment != null && mCurrentFragment != fragment)
                    ft.hide(mCurrentFragment);
                ft.setCustomAnimations(R.anim.slide_in_show, 0);
                ft.show(fragment);
                ft.commit();
                mCurrentFragment = fragment;

                mCurrentFragmentId = R.id.action_image;
                setTitle(R.string.title_images);
                break;
            }
            case R.id.action_iptv: {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                mCurrentTag = getString(R.string.iptv);
                Fragment fragment = findFragment(mCurrentTag);
                if (fragment == null) {
                    fragment = PlaylistImporterFragment.newInstance();
                    ft.add(R.id.contentFrame, fragment, mCurrentTag);
                }
                if (mCurrentFragment != null && mCurrentFragment != fragment)
                    ft.hide(mCurrentFragment);
                ft.setCustomAnimations(R.anim.slide_in_show, 0);
                ft.show(fragment);
                ft.commit();
                mCurrentFragment = fragment;

                mCurrentFragmentId = R.id.action_iptv;
                setTitle(R.string.iptv);
                break;
            }
            case R.id.action_more: {
                if (mBottomNavigationView != null) {
                    // The popup is anchored to the bottom bar, so this case does nothing in
                    // layouts without one.
                    PopupMenu popupMenu = new PopupMenu(this, mBottomNavigationView);
                    popupMenu.getMenuInflater().inflate(R.menu.mn_main_popup, popupMenu.getMenu());
                    popupMenu.setGravity(Gravity.END);

                    // Update menu for main popup.
                    BottomNavigationViewHelper.setupMainPopupMenu(this, popupMenu.getMenu(), mCurrentFragmentId);

                    // Show icons in popup menu.
                    try {
                        // PopupMenu keeps its helper in a private field; reflection calls its
                        // setForceShowIcon so menu icons are drawn. Any failure is ignored and the
                        // popup is shown without icons.
                        Field field = PopupMenu.class.getDeclaredField("mPopup");
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popupMenu);
                        Method setForceIcons = menuPopupHelper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                    } catch (Exception ignore) {

                    }

                    // Popup choices go through the same path as bottom bar taps, so every id
                    // handled in this switch works from the popup too.
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            return onNavigationItemSelected(menuItem);
                        }
                    });
                    popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            // Puts the highlight back on the open tab without running
                            // showFragment again.
                            setSelectedItem(mCurrentFragmentId);
                        }
                    });
                    popupMenu.show();
                }
                break;
            }
            case R.id.action_playlist: {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                mCurrentTag = getString(R.string.title_playlists);
                Fragment fragment = findFragment(mCurrentTag);
                if (fragment == null) {
                    fragment = PlaylistManagerFragment.newInstance();
                    ft.add(R.id.contentFrame, fragment, mCurrentTag);
                }
                if (mCurrentFragment != null && mCurrentFragment != fragment)
                    ft.hide(mCurrentFragment);
                ft.setCustomAnimations(R.anim.slide_in_show, 0);
                ft.show(fragment);
                ft.commit();
                mCurrentFragment = fragment;

                mCurrentFragmentId = R.id.action_playlist;
                setTitle(R.string.title_playlists);
                break;
            }
            case R.id.action_recent: {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                mCurrentTag = getString(R.string.title_recent);
                Fragment fragment = findFragment(mCurrentTag);
                if (fragment == null) {
                    fragment = PlayHistoryFragment.newInstance();
                    ft.add(R.id.contentFrame, fragment, mCurrentTag);
                }
                if (mCurrentFragment != null && mCurrentFragment != fragment)
                    ft.hide(mCurrentFragment);
                ft.setCustomAnimations(R.anim.slide_in_show, 0);
                ft.show(fragment);
                ft.commit();
                mCurrentFragment = fragment;

                mCurrentFragmentId = R.id.action_recent;
                setTitle(R.string.title_recent);
                break;
            }
            case R.id.action_remote: {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                mCurrentTag = getString(R.string.remote);
                Fragment fragment = findFragment(mCurrentTag);
                if (fragment == null) {
                    fragment = RemoteExplorerFragment.newInstance();
                    // A reused remote explorer supplies its own title, which may describe the
                    // place being browsed; a new one leaves the previous title in place.
                    ft.add(R.id.contentFrame, fragment, mCurrentTag);
                } else
                    setTitle(((RemoteExplorerFragment)fragment).getTitle());
                if (mCurrentFragment != null && mCurrentFragment != fragment)
                    ft.hide(mCurrentFragment);
                ft.setCustomAnimations(R.anim.slide_in_show, 0);
                ft.show(fragment);
                ft.commit();
                mCurrentFragment = fragment;

                mCurrentFragmentId = R.id.action_remote;
                break;
            }
            case R.id.action_search: {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                mCurrentTag = getString(R.string.title_search);
                Fragment fragment = findFragment(mCurrentTag);
                if (fragment == null) {
                    fragment = SearchFilesFragment.newInstance();
                    ft.add(R.id.contentFrame, fragment, mCurrentTag);
                }
                if (mCurrentFragment != null && mCurrentFragment != fragment)
                    ft.hide(mCurrentFragment);
                ft.setCustomAnimations(R.anim.slide_in_show, 0);
                ft.show(fragment);
                ft.commit();
                mCurrentFragment = fragment;

                mCurrentFragmentId = R.id.action_search;
                // The title comes from searchfiles while the tag comes from title_search, so the
                // title and the saved tag differ for this screen.
                setTitle(R.string.searchfiles);
                break;
            }
            case R.id.action_uiconfig: {
                // Passes the bottom bar and the current tab to the helper that configures the
                // bottom bar's menu; the content frame is not changed.
                BottomNavigationViewHelper.configMenu(this, mBottomNavigationView, mCurrentFragmentId);
                break;
            }
            case R.id.action_video: {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                mCurrentTag = getString(R.string.title_videos);
                Fragment fragment = findFragment(mCurrentTag);
                if (fragment == null) {
                    fragment = ClassificationFragment.newInstance(MediaType.VIDEO);
                    ft.add(R.id.contentFrame, fragment, mCurrentTag);
                }
                if (mCurrentFragment != null && mCurrentFragment != fragment)
                    ft.hide(mCurrentFragment);
                ft.setCustomAnimations(R.anim.slide_in_show, 0);
                ft.show(fragment);
                ft.commit();
                mCurrentFragment = fragment;

                mCurrentFragmentId = R.id.action_video;
                setTitle(R.string.title_videos);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper decides whether the result belongs to a playlist import, and the callback
        // opens the importer as the IPTV tab.
        ImportPlaylistHelper.handleActivityResult(this, requestCode, resultCode, data, new ImportPlaylistHelper.Handler() {
            @Override
            public void readPlaylist(final String path) {
                // runOnUiThread runs the block at once on the main thread or posts it there
                // otherwise, so the fragment transaction always runs on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadPlaylistImporter(path, false);
                    }
                });
            }
        });
    }

    /**
     * Back is handled in layers: close the drawer, let a file or remote explorer go up a level,
     * remove a stacked sub-fragment, and only then show the exit dialog or exit.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
            return;
        }

        // Each explorer returns true when it used the press itself, for example to go to a parent
        // folder.
        boolean handled = false;
        if (mCurrentFragment instanceof FileExplorerFragment) {
            FileExplorerFragment fileExplorer = (FileExplorerFragment)mCurrentFragment;
            handled = fileExplorer.onBackPressed();
        }
        else if (mCurrentFragment instanceof RemoteExplorerFragment) {
            RemoteExplorerFragment remoteExplorer = (RemoteExplorerFragment)mCurrentFragment;
            handled = remoteExplorer.onBackPressed();
        }
        if (handled)
            return;

        // Removes the stacked screen and shows the tab saved in mCurrentFragmentId again;
        // mCurrentFragment is null here, so showFragment has nothing to hide.
        if (mIsSubFragment) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_show, R.anim.slide_out_top);
            ft.remove(mCurrentFragment);
            mCurrentFragment = null;
            ft.commit();

            mIsSubFragment = false;
            showFragment(mCurrentFragmentId);
        }
        else {
            // A second press counts as confirmation only within 2000 ms of the one that opened the
            // dialog. Example: a press at 10000 with the stored time 0 opens the dialog; a press
            // at 10800 differs by 800 and goes on to exit.
            long curTime = System.currentTimeMillis();
            if ((curTime - mLastBackPressedTime) > 2000) {
                mLastBackPressedTime = System.currentTimeMillis();

                //Setup exit dialog.
                mDialogExit = new DialogExitInfo(this, new DialogExitInfo.Callback() {
                    @Override
                    public void onBackPressed() {
                        MainActivity.this.onBackPressed();
                    }

                    @Override
                    public void onDismiss() {
                        // Clearing the reference stops onDestroy from hiding a dialog that is
                        // already gone.
                        mDialogExit = null;
                    }

                    @Override
                    public void onRating() {
                        askForRating();
                    }
                });
                mDialogExit.show();
                return;
            }

            // When the sharing server preference is on and the server is running, the user chooses
            // between leaving it running and stopping it before the activity closes.
            if (PreferencesHandler.getBoolean(this, getString(R.string.pref_key_networksharing_enableserver), false)) {
                if (HttpFileServerUtils.Factory.isRunning(MainActivity.this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.caution)
                            .setMessage(R.string.keephttpserverrunning)
                            .setNegativeButton(R.string.keepalive, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // super.finish() is called on the activity directly, closing
                                    // it while the server is left running.
                                    MainActivity.super.finish();
                                }
                            })
                            .setPositiveButton(R.string.stopsharing, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The service is stopped with an explicit stop action; errors
                                    // are ignored so the preference is still cleared and the
                                    // activity still finishes.
                                    try {
                                        Intent intent = new Intent(MainActivity.this, HttpFileService.class);
                                        intent.setAction("com.dalbefen.nxplayer.httpservice.STOP");
                                        stopService(intent);
                                    } catch (Exception ignore) {

                                    }
                                    PreferencesHandler.putBoolean(MainActivity.this, getString(R.string.pref_key_networksharing_enableserver), false);
                                    MainActivity.super.finish();
                                }
                            });
                    AlertDialog dlg = builder.create();
                    ViewUtils.setDialogTransparent(dlg);
                    dlg.show();
                }
                else
                    super.onBackPressed();
            }
            else
                super.onBackPressed();
        }
    }

    /**
     * Sets up the theme, toolbar, drawer, bottom bar or side list, permissions, ads and the
     * preference listener, then restores or picks the first screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached so onSharedPreferenceChanged can recreate the activity only when one of these
        // values really changes.
        mCurTheme = ThemeHelper.getThemeType(this);
        mCurThumbnailStyle = ThemeHelper.getThemeTypeForThumbnail(this);
        mCurThumbnailAspectRatio = ThemeHelper.getAspectRatioForThumbnail(this);

        // The theme must be applied before setContentView so the inflated views use it.
        setTheme(ThemeHelper.getThemeRes(this, ThemeHelper.theme_Style_Main));
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mDrawerLayout = findViewById(R.id.main_content);
        mNavigationView = findViewById(R.id.nav_view);
        if (mNavigationView != null) {
            setupDrawerContent(mNavigationView);
        }

        // On recreation the fragment manager has already restored the added fragments in
        // super.onCreate, so the saved tag finds the instance that was shown and the tag doubles
        // as the title.
        if (savedInstanceState != null) {
            mCurrentFragmentId = savedInstanceState.getInt("currentId");
            mCurrentTag = savedInstanceState.getString("currentTag");
            mIsSubFragment = savedInstanceState.getBoolean("isSubFragment");
            mCurrentFragment = findFragment(mCurrentTag);
            setTitle(mCurrentTag);
        }

        mBottomNavigationView = findViewById(R.id.bottom_navview);
        if (mBottomNavigationView != null) {
            // -1 is passed as the current id because no tab is current yet at this point.
            BottomNavigationViewHelper.updateMenu(this, mBottomNavigationView, -1);
            // Re-select the saved menu item.
            if (savedInstanceState != null) {
                // Selections are made before the listeners are attached, so restoring the
                // highlight does not run showFragment a second time.
                mBottomNavigationView.setSelectedItemId(R.id.action_more);
                mBottomNavigationView.setSelectedItemId(mCurrentFragmentId);
            }
            mBottomNavigationView.setOnNavigationItemSelectedListener(this);
            mBottomNavigationView.setOnNavigationItemReselectedListener(this);
        }

        ListView listView = findViewById(R.id.listview_menu);
        if (listView != null) {
            listView.setBackgroundColor(
                    getResources().getColor(ThemeHelper.getThemeRes(this, ThemeHelper.color_Style_ListViewBack))
            );
            initListMenu(listView);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listView.setNestedScrollingEnabled(true);
            }
        }

        // Permission is requested on each creation while it is still denied.
        checkPermissions();

        mBannerAdTarget = new BannerAdTargetForBottom(this);

        // Registered here and unregistered in onDestroy, so this activity receives preference
        // changes only while it exists.
        PreferencesHandler.registerListener(this, this);

        // Show the initial fragment on a fresh start.
        if (savedInstanceState == null) {
            // Audio is the default for layouts without a bottom bar; with one, the bar's menu
            // decides the first screen.
            int itemId = R.id.action_audio;
            if (mBottomNavigationView != null) {
                // Initialize current menu item.
                MenuItem item = mBottomNavigationView.getMenu().findItem(0);
                // findItem(0) looks for an item whose id is 0; when there is none, the first item
                // of the bar's menu gives the start screen.
                itemId = (item != null) ? item.getItemId() : mBottomNavigationView.getMenu().getItem(0).getItemId();
            }
            mCurrentFragmentId = itemId;
            showFragment(mCurrentFragmentId);
        }
    }

    /**
     * Undoes onCreate's registration and releases the banner, and hides the exit dialog if it is
     * still showing.
     */
    @Override
    public void onDestroy() {
        PreferencesHandler.unregisterListener(this, this);

        if (mBannerAdTarget != null) {
            mBannerAdTarget.destroy();
        }

        if (mDialogExit != null)
            mDialogExit.hide();

        super.onDestroy();
    }

    /**
     * Reselecting runs showFragment too, so tapping More again reopens the popup and tapping the
     * current tab removes a stacked sub-fragment.
     */
    @Override
    public void onNavigationItemReselected(@NonNull MenuItem menuItem) {
        onNavigationItemSelected(menuItem);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        showFragment(menuItem.getItemId());
        return true;
    }

    /**
     * The home button opens the drawer after updating item visibility: resume appears only when a
     * last play source type is stored, and codec info only on Lollipop or later.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            if (mNavigationView != null) {
                Menu menu = mNavigationView.getMenu();

                MediaType mediaType = MediaType.Companion.getType(PreferencesHandler.getString(this,
                        getString(R.string.pref_key_player_lastplaysourcetype),
                        "any"));
                menu.findItem(R.id.action_resumelastplayback).setVisible(mediaType != MediaType.ANY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    menu.findItem(R.id.action_codecinfo).setVisible(true);
                else
                    menu.findItem(R.id.action_codecinfo).setVisible(false);
            }
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The banner is paused before the superclass pause, and resumed in onResume after the
     * superclass resume.
     */
    @Override
    public void onPause() {
        if (mBannerAdTarget != null)
            mBannerAdTarget.pause();
        super.onPause();
    }

    /**
     * Handles the open-media dialog result: null or empty paths are ignored, other paths are added
     * to the open history and then either opened in the importer as the IPTV tab or played
     * directly.
     */
    @Override
    public void onPlayStream(String path, boolean openAsPlaylist) {
        if (path != null && !path.isEmpty()) {
            XmlHistoryParser.insertOpenMediaHistoryItem(getApplicationContext(),
                    new HistoryItem(MediaType.STREAM, path));

            if (openAsPlaylist)
                loadPlaylistImporter(path, false);
            else
                playStream(path);
        }
    }

    /**
     * Stacks a category screen over the current tab. A new fragment is created every time, tagged
     * with the category title, and mCurrentFragmentId is left alone so Back can return to the tab.
     */
    @Override
    public void onRequestLoadingCategory(MediaCategoryItem categoryInfo) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        mCurrentTag = categoryInfo.getTitle(this);
        Fragment fragment = CategoryFragment.newInstance(categoryInfo);
        ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_hide);
        // The animations are set before add here, so the new fragment slides in when it is added.
        ft.add(R.id.contentFrame, fragment, mCurrentTag);
        if (mCurrentFragment != null && mCurrentFragment != fragment)
            ft.hide(mCurrentFragment);
        ft.show(fragment);
        ft.commit();
        mCurrentFragment = fragment;

        mIsSubFragment = true;
        setTitle(mCurrentTag);
    }

    /**
     * Stacks a playlist editor like a category screen, tagged with the playlist name; Back removes
     * it and shows the tab again.
     */
    @Override
    public void onRequestLoadingPlaylistEditor(PlaylistItem playlist) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        mCurrentTag = playlist.getName();
        Fragment fragment = PlaylistEditorFragment.newInstance(playlist);
        ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_hide);
        ft.add(R.id.contentFrame, fragment, mCurrentTag);
        if (mCurrentFragment != null && mCurrentFragment != fragment)
            ft.hide(mCurrentFragment);
        ft.show(fragment);
        ft.commit();
        mCurrentFragment = fragment;

        mIsSubFragment = true;
        setTitle(mCurrentTag);
    }

    /**
     * Opens the importer as a sub-fragment so Back returns to the screen that asked for it.
     */
    @Override
    public void onRequestLoadingPlaylistImporter(String path) {
        loadPlaylistImporter(path, true);
    }

    /**
     * Switches to the remote explorer as a full tab, not a sub-fragment, and moves the bottom bar
     * highlight to it without rerunning showFragment.
     */
    @Override
    public void onRequestLoadingRemoteExplorer() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        mCurrentTag = getString(R.string.remote);
        Fragment fragment = findFragment(mCurrentTag);
        if (fragment == null) {
            fragment = RemoteExplorerFragment.newInstance();
            ft.add(R.id.contentFrame, fragment, mCurrentTag);
        } else
            setTitle(((RemoteExplorerFragment)fragment).getTitle());
        if (mCurrentFragment != null && mCurrentFragment != fragment)
            ft.hide(mCurrentFragment);
        ft.setCustomAnimations(R.anim.slide_in_show, 0);
        ft.show(fragment);
        ft.commit();
        mCurrentFragment = fragment;

        mCurrentFragmentId = R.id.action_remote;

        setSelectedItem(R.id.action_remote);
    }

    /**
     * Shows search stacked over the current tab with the slide-from-bottom animation while
     * highlighting the search item; because the tag is shared with the search tab, showFragment
     * hides this fragment instead of removing it.
     */
    @Override
    public void onRequestLoadingSearchFile() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        mCurrentTag = getString(R.string.title_search);
        Fragment fragment = findFragment(mCurrentTag);
        if (fragment == null) {
            fragment = SearchFilesFragment.newInstance();
            ft.add(R.id.contentFrame, fragment, mCurrentTag);
        }
        if (mCurrentFragment != null && mCurrentFragment != fragment)
            ft.hide(mCurrentFragment);
        ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_hide);
        ft.show(fragment);
        ft.commit();
        mCurrentFragment = fragment;

        mIsSubFragment = true;
        setTitle(R.string.searchfiles);

        setSelectedItem(R.id.action_search);
    }

    /**
     * Starts a file pick for a playlist; the chosen file comes back through onActivityResult.
     */
    @Override
    public void onRequestOpeningFile() {
        // Initialize ImportPlaylistHelper if it is null.
        if (mImportPlaylistHelper == null) {
            mImportPlaylistHelper = new ImportPlaylistHelper(this);
        }

        // Select playlist file to open
        mImportPlaylistHelper.start();
    }

    /**
     * Only one permission is requested, so exactly one granted result counts as success; an empty
     * result, which occurs when the request is interrupted, falls into the caution dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_WRITE_PERMISSION) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only the visible fragment is told about the grant, and only if it extends
                // BaseFragment.
                if (mCurrentFragment != null && (mCurrentFragment instanceof BaseFragment))
                    ((BaseFragment)mCurrentFragment).onPermissionGranted();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.caution)
                        .setMessage(R.string.dialog_ma_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog dlg = builder.create();
                ViewUtils.setDialogTransparent(dlg);
                dlg.show();
            }
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Passes scanning progress from child fragments to the shared status dialog.
     */
    @Override
    public void onRequestScanningStatus(int dialogState, String message, boolean showDialog) {
        mDialogSearchStatus.showSearchMediaProgressDialog(dialogState, message, showDialog);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mBannerAdTarget != null)
            mBannerAdTarget.resume();
    }

    /**
     * Keys here must match the ones read back in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("currentId", mCurrentFragmentId);
        outState.putString("currentTag", mCurrentTag);
        outState.putBoolean("isSubFragment", mIsSubFragment);
        super.onSaveInstanceState(outState);
    }

    /**
     * Recreates the activity when a theme or thumbnail setting changes its value, since those are
     * applied during creation; the cached value is updated first so a repeated notification does
     * not recreate again.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (getString(R.string.pref_key_general_themestyle).equals(key)) {
            if (ThemeHelper.getThemeType(MainActivity.this) != mCurTheme) {
                mCurTheme = ThemeHelper.getThemeType(MainActivity.this);
                recreate();
            }
        }
        else if (getString(R.string.pref_key_general_thumbnailstyle).equals(key)) {
            if (ThemeHelper.getThemeTypeForThumbnail(MainActivity.this) != mCurThumbnailStyle) {
                mCurThumbnailStyle = ThemeHelper.getThemeTypeForThumbnail(MainActivity.this);
                recreate();
            }
        }
        else if (getString(R.string.pref_key_general_thumbnailaspectratio).equals(key)) {
            if (ThemeHelper.getAspectRatioForThumbnail(MainActivity.this) != mCurThumbnailAspectRatio) {
                mCurThumbnailAspectRatio = ThemeHelper.getAspectRatioForThumbnail(MainActivity.this);
                recreate();
            }
        }
        else if (getString(R.string.pref_key_noad_hidemessage).equals(key)
                || "noad.start_time".equals(key)) {
            // The no-ad settings only refresh the banner and do not recreate the activity.
            mBannerAdTarget.update();
        }
    }

    /**
     * Adapter for the side list shown in layouts that include it; the rows are fixed in the
     * constructor and the row of the current tab is drawn in the accent colour.
     */
    private class ListMenuAdapter extends BaseAdapter {
        /**
         * Cached on each row view through setTag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            ImageView imageView;
            TextView textView;
        }

        /**
         * Order here is the order shown on screen, and a row's position is also its index in this
         * list.
         */
        private List<MenuItemInfo> mItems = new ArrayList<>();

        ListMenuAdapter() {
            mItems.add(new MenuItemInfo(R.id.action_audio, R.string.title_audios, R.drawable.ic_menu_audioplaylist_grey));
            mItems.add(new MenuItemInfo(R.id.action_video, R.string.title_videos, R.drawable.ic_menu_videoplaylist_grey));
            mItems.add(new MenuItemInfo(R.id.action_image, R.string.title_images, R.drawable.ic_menu_imageplaylist_grey));
            mItems.add(new MenuItemInfo(R.id.action_playlist, R.string.title_playlists, R.drawable.ic_playlist_grey));
            mItems.add(new MenuItemInfo(R.id.action_file, R.string.title_files, R.drawable.ic_openfolder_grey));
            mItems.add(new MenuItemInfo(R.id.action_recent, R.string.title_recent, R.drawable.ic_menu_history_grey));
            mItems.add(new MenuItemInfo(R.id.action_remote, R.string.remote, R.drawable.ic_menu_remote_grey));
            mItems.add(new MenuItemInfo(R.id.action_search, R.string.title_search, R.drawable.ic_menu_search_grey));
            mItems.add(new MenuItemInfo(R.id.action_iptv, R.string.iptv, R.drawable.ic_menu_live_tv_grey));
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public MenuItemInfo getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions are stable because the list never changes after construction.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated only when no recycled view is given; a recycled view carries its
            // holder as its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fm_main_listview_menu_item, parent, false);
                holder = new ViewHolder();
                holder.imageView = convertView.findViewById(R.id.image_view);
                holder.textView = convertView.findViewById(R.id.text_view);
                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder)convertView.getTag();

            MenuItemInfo item = mItems.get(position);
            holder.textView.setText(item.getMTextId());
            holder.imageView.setImageResource(item.getMResId());

            // Compares against the activity's mCurrentFragmentId, so rows redraw correctly only
            // after notifyDataSetChanged when that id changes.
            if (item.getMActionId() == mCurrentFragmentId) {
                holder.textView.setTextColor(getResources().getColor(R.color.colorAccent));
                holder.imageView.setColorFilter(getResources().getColor(R.color.colorAccent));
            } else {
                holder.textView.setTextColor(getResources().getColor(ThemeHelper.getThemeRes(MainActivity.this, ThemeHelper.color_Style_TextColor)));
                holder.imageView.setColorFilter(getResources().getColor(android.R.color.darker_gray));
            }

            return convertView;
        }
    }
}
