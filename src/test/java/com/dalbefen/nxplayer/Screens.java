package com.dalbefen.nxplayer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dalbefen.nxplayer.mainui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Drives the media-library screens inside MainActivity, as a user would. */
public class Screens {
    /** Starts the app on the Audio tab, then opens the tab with this bottom-bar id. */
    public static MainActivity start(int tab) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        if (list(a).getCount() == 0) {  // the first empty read of a new database runs its upgrade
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                    && !ShadowDialog.getLatestDialog().isShowing());
        }
        if (tab != R.id.action_audio) {
            a.onNavigationItemSelected(new RoboMenuItem(tab));
            idle();
        }
        return a;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the screens read on background threads). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The screen on show. */
    public static Fragment current(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) return f;
        }
        throw new AssertionError("no screen");
    }

    public static View view(MainActivity a, int id) {
        return current(a).getView().findViewById(id);
    }

    /** The list or the grid of the screen on show, whichever is visible. */
    public static AbsListView list(MainActivity a) {
        View grid = view(a, R.id.grid_view);
        return (AbsListView) (grid.getVisibility() == View.VISIBLE ? grid : view(a, R.id.list_view));
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void ok(AlertDialog d) {
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types the text into the latest dialog's field and presses OK. */
    public static void enter(String text) {
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
        ok(dialog());
    }

    /** Long-presses row pos of the screen's list and picks itemId from its context menu. */
    public static void contextItem(MainActivity a, int pos, int itemId) {
        AbsListView v = list(a);
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 2000);
        v.getChildAt(pos - v.getFirstVisiblePosition()).showContextMenu();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + itemId);
    }

    /** A context-menu item on row pos, for an item that the menu hides. */
    public static MenuItem row(int itemId, int pos) {
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
            }
        };
    }

    /** Clicks the button and picks the entry titled title from the popup menu it opens. */
    public static void popup(View button, String title) {
        button.performClick();
        idle();
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(w.getContentView(), ListView.class);
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(title)) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** The first view of class c in the tree under v. */
    public static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), c);
            if (found != null) return found;
        }
        return null;
    }
}
