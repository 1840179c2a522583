package com.dalbefen.nxplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.dalbefen.nxplayer.common.ImportPlaylistHelper;
import com.dalbefen.nxplayer.mainui.OnLoadFragmentHandler;
import com.dalbefen.nxplayer.model.PlaylistItem;
import com.dalbefen.nxplayer.playlistimporter.PlaylistImporterFragment;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hosts a playlists fragment in the content frame, as MainActivity adds it, and records its requests. */
public class PlaylistsHost extends AppCompatActivity implements OnLoadFragmentHandler {
    public PlaylistItem editorRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestLoadingPlaylistEditor(PlaylistItem item) {
        editorRequest = item;
    }

    @Override
    public void onRequestOpeningFile() {
        new ImportPlaylistHelper(this).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ImportPlaylistHelper.handleActivityResult(this, requestCode, resultCode, data,
                path -> ((PlaylistImporterFragment) getSupportFragmentManager().findFragmentByTag("tab")).readPlaylist(path));
    }

    public static PlaylistsHost host(Fragment fragment) {
        PlaylistsHost host = Robolectric.buildActivity(PlaylistsHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "tab").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** Runs the main looper until the background work the screen started has shown its result. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A context-menu item pressed on the row at position. */
    public static MenuItem row(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }
}
