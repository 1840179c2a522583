/*
 * Robolectric tests of MainActivity's navigation: the portrait bottom bar, the landscape side
 * list, the More popup and the drawer. They also cover the back button's exit sheet, the
 * open-media dialog and the bottom-bar customiser. start() builds the activity and drains the
 * storage-permission request, so later getNextStartedActivity calls see only what a test
 * triggered. assertShown checks the current fragment's tag. It also checks that among the
 * content-frame fragments only the current one is visible, which shows that tabs are hidden and
 * kept rather than replaced.
 */
package com.dalbefen.nxplayer.mainui;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.Screens;
import com.dalbefen.nxplayer.TestUtils;
import com.dalbefen.nxplayer.classification.classification.ClassificationFragment;
import com.dalbefen.nxplayer.codecinfo.CodecInfoActivity;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.XmlHistoryParser;
import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils;
import com.dalbefen.nxplayer.player.video.VideoPlayerActivity;
import com.dalbefen.nxplayer.playlistimporter.PlaylistImporterFragment;
import com.dalbefen.nxplayer.purchase.PurchaseActivity;
import com.dalbefen.nxplayer.settings.SettingsActivity;
import com.dalbefen.nxplayer.sort.CategoryType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        // Shared singletons are cleared so history and preferences from other tests do not change
        // what the screens show.
        TestUtils.resetSingletons();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.idle();
        // The storage permission request
        shadowOf(activity).getNextStartedActivity();
        return activity;
    }

    private static void drawer(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        Screens.idle();
    }

    /** Picks an entry of the "More" popup that the bottom bar's last item opens. */
    private static void more(MainActivity activity, int titleId) {
        Screens.popup(activity.findViewById(R.id.action_more), activity.getString(titleId));
    }

    private static void assertShown(MainActivity activity, int titleId) {
        String tag = activity.getString(titleId);
        // Screens are tagged with their title string, so the tag identifies which one is current.
        assertEquals(tag, activity.mCurrentFragment.getTag());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.contentFrame)
                assertEquals(f.getTag(), f == activity.mCurrentFragment, !f.isHidden());
        }
    }

    @Test
    public void startsOnAudiosWithToolbarDrawerAndBottomBar() {
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.title_audios), activity.getTitle().toString());
        assertTrue(activity.mCurrentFragment instanceof ClassificationFragment);
        BottomNavigationView bar = (BottomNavigationView) activity.findViewById(R.id.bottom_navview);
        // The portrait bottom bar holds five items, and the side list used in landscape is absent.
        assertEquals(5, bar.getMenu().size());
        assertEquals(R.id.action_audio, bar.getSelectedItemId());
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNull(activity.findViewById(R.id.listview_menu));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The home button opens the drawer; resume is offered only after something was played
        final int[] state = {-1};
        ((DrawerLayout) activity.findViewById(R.id.main_content)).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                state[0] = newState;
            }
        });
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(DrawerLayout.STATE_SETTLING, state[0]);
        // Resume is hidden because nothing has been played in this fresh state.
        assertFalse(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.action_resumelastplayback).isVisible());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeHasTheSideListInsteadOfTheBottomBar() {
        MainActivity activity = start();
        assertNull(activity.findViewById(R.id.bottom_navview));
        ListView list = (ListView) activity.findViewById(R.id.listview_menu);
        // The landscape side list has nine entries. Position 8 opens IPTV and position 2 opens
        // Images.
        assertEquals(9, list.getAdapter().getCount());
        list.performItemClick(null, 8, 8);
        Screens.idle();
        assertShown(activity, R.string.iptv);
        list.performItemClick(null, 2, 2);
        Screens.idle();
        assertShown(activity, R.string.title_images);
    }

    @Test
    public void everyTabOpensOnceAndSubScreensCloseWithBack() {
        MainActivity activity = start();
        BottomNavigationView bar = (BottomNavigationView) activity.findViewById(R.id.bottom_navview);
        int[][] bottom = {{R.id.action_video, R.string.title_videos}, {R.id.action_image, R.string.title_images},
                {R.id.action_file, R.string.title_files}};
        for (int[] tab : bottom) {
            bar.setSelectedItemId(tab[0]);
            Screens.idle();
            assertShown(activity, tab[1]);
        }
        int[] popup = {R.string.title_playlists, R.string.title_recent, R.string.remote, R.string.title_search, R.string.iptv};
        for (int title : popup) {
            more(activity, title);
            assertShown(activity, title);
        }
        bar.setSelectedItemId(R.id.action_audio);
        Screens.idle();
        assertShown(activity, R.string.title_audios);
        // Audio, three more bar tabs and five popup screens make 1 + 3 + 5 = 9 fragments, so
        // revisiting Audio reused its fragment instead of adding one.
        assertEquals(9, activity.getSupportFragmentManager().getFragments().size());

        // Loading a category pushes a sub-screen over the current tab and sets mIsSubFragment.
        activity.onRequestLoadingCategory(new MediaCategoryItem("Music", 1, MediaType.AUDIO, MediaType.ANY,
                CategoryType.FOLDER, "/sdcard", null));
        Screens.idle();
        Fragment sub = activity.mCurrentFragment;
        assertTrue(activity.mIsSubFragment);
        // Closing the "More" popup without a choice leaves the sub-screen open.
        activity.findViewById(R.id.action_more).performClick();
        Screens.idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        Screens.idle();
        assertSame(sub, activity.mCurrentFragment);
        assertTrue(sub.isVisible());
        // Back removes the sub-screen entirely and shows the Audio tab again.
        activity.onBackPressed();
        Screens.idle();
        assertFalse(sub.isAdded());
        assertShown(activity, R.string.title_audios);
    }

    @Test
    public void bottomBarSlotsMustDiffer() {
        MainActivity activity = start();
        more(activity, R.string.custombottomnav);
        AlertDialog dialog = Screens.dialog();
        Spinner last = (Spinner) dialog.findViewById(R.id.spinner_item4);
        // Index 0 gives the fourth slot an entry already used by another slot. The positive button
        // is refused with a toast and the dialog stays open.
        last.setSelection(0);
        Screens.idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.custombottomnav_err), ShadowToast.getTextOfLatestToast());

        // Index 7 is accepted. The fourth slot (spinner_item4) is saved under the zero-based key
        // "menu.type.item3" and appears as bar item 3.
        last.setSelection(7);
        Screens.idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertFalse(dialog.isShowing());
        assertEquals(7, PreferencesHandler.getInt(activity, "menu.type.item3", -1));
        assertEquals(R.id.action_iptv, ((BottomNavigationView) activity.findViewById(R.id.bottom_navview)).getMenu().getItem(3).getItemId());
    }

    @Test
    public void backShowsTheExitSheetThenExitsOrAsksAboutRunningSharing() throws Exception {
        MainActivity activity = start();
        // The first back on the root tab shows the exit bottom sheet, and a second back finishes
        // the activity.
        activity.onBackPressed();
        Screens.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = start();
        PreferencesHandler.putBoolean(activity, activity.getString(R.string.pref_key_networksharing_enableserver), true);
        // Binding the server's port makes sharing look as if it were running. The second back then
        // asks for confirmation instead of finishing, and confirming finishes and switches sharing
        // off.
        try (ServerSocket running = new ServerSocket(HttpFileServerUtils.Factory.getMPort())) {
            activity.onBackPressed();
            activity.onBackPressed();
            Screens.idle();
            AlertDialog dialog = Screens.dialog();
            assertFalse(activity.isFinishing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.idle();
        }
        assertTrue(activity.isFinishing());
        // A false read despite the default of true shows that the preference was written as false,
        // not removed.
        assertFalse(PreferencesHandler.getBoolean(activity, activity.getString(R.string.pref_key_networksharing_enableserver), true));
    }

    private static AlertDialog openMedia(MainActivity activity) {
        drawer(activity, R.id.action_openmedia);
        // The open-media dialog is a DialogFragment found by its title-string tag.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.openmedia));
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void openMediaPlaysAStreamOrOpensAPlaylist() throws Exception {
        MainActivity activity = start();
        AlertDialog dialog = openMedia(activity);
        // With the entry left empty, confirming starts nothing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        String url = "http://127.0.0.1/live.m3u8";
        dialog = openMedia(activity);
        ((EditText) dialog.findViewById(R.id.edit_path)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("com.dalbefen.nxplayer.player.VIEW", play.getAction());
        assertEquals(Uri.parse(url), play.getData());

        File playlist = TestUtils.file("tv.m3u", "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1/one.ts\n");
        // Playing the playlist adds a second history entry; the activity this starts is drained so
        // it does not hide later ones.
        activity.onPlayStream(playlist.getAbsolutePath(), false);
        shadowOf(activity).getNextStartedActivity();
        // The history offers both entries, newest first; a tap fills the entry
        dialog = openMedia(activity);
        ListView history = (ListView) dialog.findViewById(R.id.list_history);
        // Two history entries show newest first: the playlist at 0 and the URL at 1. Tapping row 0
        // fills the entry, and the neutral button opens the playlist in the importer under the
        // IPTV title.
        assertEquals(2, history.getAdapter().getCount());
        history.performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Screens.idle();
        assertTrue(activity.mCurrentFragment instanceof PlaylistImporterFragment);
        assertEquals(activity.getString(R.string.iptv), activity.getTitle().toString());
        assertEquals(url, XmlHistoryParser.readOpenMediaHistoryList(activity).get(1).getLocation());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndLinks() {
        MainActivity activity = start();
        Object[][] screens = {{R.id.action_codecinfo, CodecInfoActivity.class}, {R.id.action_purchase, PurchaseActivity.class},
                {R.id.action_settings, SettingsActivity.class}};
        // Each drawer item starts its own activity, checked by class name.
        for (Object[] screen : screens) {
            drawer(activity, (Integer) screen[0]);
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        String store = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        Object[][] links = {{R.id.action_rating, store}, {R.id.action_updating, store},
                {R.id.action_help, "https://www.dalbefen.com/nx-player/user-guide"}, {R.id.action_about, "https://www.dalbefen.com/nx-player"}};
        // The rating, update, help and about items each start an ACTION_VIEW intent with an exact
        // address; rating and update share the store page built from the package name.
        for (Object[] link : links) {
            drawer(activity, (Integer) link[0]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
    }
}
