package com.dalbefen.nxplayer.network;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.TestUtils;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.m3u.M3uItemMerge;
import com.dalbefen.nxplayer.mainui.MainActivity;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils;
import com.dalbefen.nxplayer.network.httpserver.HttpFileService;
import com.dalbefen.nxplayer.player.video.VideoPlayerActivity;
import com.dalbefen.nxplayer.remoteexplorer.RemoteExplorerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static com.dalbefen.nxplayer.network.NetTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteExplorerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<HttpFileService> server;
    private RemoteExplorerFragment explorer;
    private ListView list;
    private ActivityController<MainActivity> activity;

    @Before
    public void setUp() throws Exception {
        library();
        server = startServer();
        // The general view type preference is fixed at 0 before MainActivity is built.
        PreferencesHandler.putInt(app, app.getString(R.string.pref_key_general_viewtype), 0);
        // The Remote tab, created but not laid out: rows are not drawn, so no thumbnail is fetched
        // from the links the server gives (they carry this machine's network address).
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // Selecting the Remote item and then idling the looper commits the fragment, so it can be
        // found by the text of R.string.remote.
        activity.get().onNavigationItemSelected(new RoboMenuItem(R.id.action_remote));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        explorer = (RemoteExplorerFragment) activity.get().getSupportFragmentManager().findFragmentByTag(app.getString(R.string.remote));
        // The explorer's ListView, read by rows() and clicked directly by the tests.
        list = explorer.getView().findViewById(R.id.list_view);
    }

    @After
    public void tearDown() {
        activity.pause().stop().destroy();      // ends the controller's polling
        server.destroy();
    }

    private View view(int id) {
        return explorer.getView().findViewById(id);
    }

    /**
     * Joins each row's title with a trailing ";": rows a.mp3 and b.mp3 give "a.mp3;b.mp3;", and an
     * empty list gives "".
     */
    private String rows() throws Exception {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) titles.append(((M3uItemMerge) list.getItemAtPosition(i)).getTitle()).append(";");
        return titles.toString();
    }

    /**
     * Any exception from rows() counts as a miss and the polling goes on. until() fails after 400
     * rounds of 25 ms if the titles never match.
     */
    private void waitRows(String expected) throws Exception {
        until(() -> {
            try {
                return rows().equals(expected);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * The notification text opens the address dialog; OK on that dialog makes the explorer connect
     * to the typed address.
     */
    private void connect(String address) throws Exception {
        view(R.id.text_notification).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_ipaddr)).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The popup's list is either the content view itself or the android.R.id.list inside it. Every
     * item with the requested id is clicked; if no item matches, nothing happens and the following
     * waitRows fails.
     */
    private void pick(int popupItemId) {
        view(R.id.button_type).performClick();
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        ListView menu = window.getContentView() instanceof ListView ? (ListView) window.getContentView()
                : window.getContentView().findViewById(android.R.id.list);
        for (int i = 0; i < menu.getCount(); i++)
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == popupItemId) menu.performItemClick(null, i, i);
    }

    /**
     * Stands in for a long-press: the menu item carries AdapterContextMenuInfo for the given
     * position, and the explorer's own handler decides the result.
     */
    private boolean context(int id, int position) {
        return explorer.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    /** The rows the device at 127.0.0.1 lists at path, their links as they would be seen from there. */
    private void showAsFromHere(String path) throws Exception {
        String m3u = body(get(path)).replace(String.valueOf(HttpFileServerUtils.Factory.getNetworkPathPrefix()), "http://" + local());
        // The text is written to seen.m3u and parsed by the same classes that turn a playlist into
        // explorer rows.
        List<M3uItemMerge> rows = M3uItemMerge.importList(M3uPlaylistParser.readPlaylist(TestUtils.file("seen.m3u", m3u)));
        explorer.showItems(rows);
        // showItems fills the list asynchronously, so the helper returns only once every row is in
        // the adapter.
        until(() -> list.getCount() == rows.size());
    }

    @Test
    public void browseAnotherDevice() throws Exception {
        // Before any connection, the notification text is shown as the way to connect.
        assertEquals(View.VISIBLE, view(R.id.text_notification).getVisibility());
        // Nothing answers on port 1, so the explorer's first request, the audio folder playlist,
        // ends in the open-failed toast.
        connect("127.0.0.1:1");
        until(() -> String.format(app.getString(R.string.openfilefailed), "http://127.0.0.1:1/audio/folder/playlist.m3u").equals(ShadowToast.getTextOfLatestToast()));

        connect(local());
        waitRows("Music;");
        // A successful address is stored under remote.ip.
        assertEquals(local(), PreferencesHandler.getString(app, "remote.ip", ""));
        TextView controllerTitle = (TextView) view(R.id.title);
        // The server runs without the television qualifier, so the controller title reports it as
        // not a TV.
        until(() -> app.getString(R.string.nottvversion).equals(controllerTitle.getText().toString()));
        pick(R.id.action_video);
        waitRows("Clips;");
        pick(R.id.action_playlists);
        waitRows("Mix;");
        // The search keyword comes from text_keyword; "c" finds only c.mp4.
        pick(R.id.action_search);
        ((EditText) view(R.id.text_keyword)).setText("c");
        view(R.id.button_search).performClick();
        waitRows("c.mp4;");

        // Into a sub-list and back; play one item, then the whole list.
        pick(R.id.action_audio);
        waitRows("Music;");
        showAsFromHere("/audio/folder/playlist.m3u");
        // Clicking the Music folder row opens its sub-list.
        list.performItemClick(null, 0, 0);
        waitRows("a.mp3;b.mp3;");
        list.performItemClick(null, 1, 1);
        Intent played = shadowOf(app).getNextStartedActivity();
        // Playing a single item starts an activity with the file link plus "?nxext=1&title=" and
        // the file name.
        assertEquals(((M3uItemMerge) list.getItemAtPosition(1)).getFilename() + "?nxext=1&title=b.mp3", played.getStringExtra("fileName"));
        assertTrue(context(R.id.action_playall, 1));
        // Play-all from row 1 passes a playlist cached locally, with index=1 to start at b.mp3.
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("fileName").endsWith("-cache/playlist.m3u?nxext=1&index=1"));
        // Back returns true and restores the previous list while a sub-list is open; at the top
        // list it returns false.
        assertTrue(explorer.onBackPressed());
        waitRows("Music;");
        assertFalse(explorer.onBackPressed());

        showAsFromHere("/audio/folder/Music/playlist.m3u");
        // Downloads row 0 (a.mp3) into the public Downloads folder; the copy must have the song's
        // 10 bytes.
        context(R.id.action_download, 0);
        until(() -> ShadowToast.getTextOfLatestToast().equals(String.format(app.getString(R.string.downloadsuccess_msg), "a.mp3",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath())));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.mp3").length() == 10);

        // Stop sharing asks for confirmation. Once it is confirmed, the list empties, the connect
        // notice returns and a service stop is requested.
        explorer.onOptionsItemSelected(new RoboMenuItem(R.id.action_stopsharing));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitRows("");
        assertEquals(View.VISIBLE, view(R.id.text_notification).getVisibility());
        until(() -> shadowOf(app).getNextStoppedService() != null);
    }

    @Test
    @Config(qualifiers = "television")
    public void controlATv() throws Exception {
        connect(local());
        waitRows("Music;");
        until(() -> view(R.id.layout_remoteplayer).getVisibility() == View.VISIBLE);
        TextView title = (TextView) view(R.id.title);
        until(() -> app.getString(R.string.notstarted).equals(title.getText().toString()));

        // The TV plays the Clips folder; its video player is started as the system would start it.
        pick(R.id.action_video);
        waitRows("Clips;");
        showAsFromHere("/video/folder/playlist.m3u");
        // Remote-playing the Clips folder starts a player on the playlist whose cached name is
        // built from the path video/folder/Clips.
        context(R.id.action_remoteplay, 0);
        Intent[] played = new Intent[1];
        until(() -> (played[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertTrue(played[0].getStringExtra("fileName").endsWith("video_folder_Clips_playlist.m3u"));
        // Both clips are given a duration of 90000 ms, so the seek below can be checked: progress
        // 500 is expected to put the position at 45000 ms, half the length.
        for (File f : new File[]{video, new File(video.getParent(), "e.mp4")})
            ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "90000");
        // The TV side's player is built from exactly the intent the remote-play action started.
        ActivityController<VideoPlayerActivity> tv = Robolectric.buildActivity(VideoPlayerActivity.class, played[0]).setup();
        // The controller's title follows the item the TV player is on.
        until(() -> "c.mp4".equals(title.getText().toString()));

        view(R.id.next).performClick();
        until(() -> "e.mp4".equals(title.getText().toString()));
        view(R.id.prev).performClick();
        until(() -> "c.mp4".equals(title.getText().toString()));
        view(R.id.pauseplay).performClick();
        // The pause is confirmed on the TV side through the playcontrol/isplaying command.
        until(() -> CommandsTest.command("playcontrol/isplaying").equals("isplaying:false"));
        SeekBar seekBar = (SeekBar) view(R.id.progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        until(() -> CommandsTest.command("playcontrol/getposition").equals("position:45000"));
        // Once the controller has seen the pause, the same button plays again.
        ImageButton pausePlay = (ImageButton) view(R.id.pauseplay);
        // Clicking before the icon switches could send the wrong toggle, so the test waits for the
        // play icon first.
        until(() -> shadowOf(pausePlay.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_play);
        pausePlay.performClick();
        until(() -> CommandsTest.command("playcontrol/isplaying").equals("isplaying:true"));
        // The TV player is ended before the test returns.
        tv.pause().stop().destroy();
    }
}
