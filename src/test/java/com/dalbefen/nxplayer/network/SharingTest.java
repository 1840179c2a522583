/*
 * Tests starting and stopping file sharing from the app's UI: the drawer item, the info dialog,
 * the stop action of the foreground notification, the playlist editor's share action, and the
 * prompt shown on leaving. When no network prefix is available, only the error toast is checked,
 * and that no service starts. Each start runs HttpFileService through Robolectric from the intent
 * the app sent, as the system would.
 */
package com.dalbefen.nxplayer.network;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.mainui.MainActivity;
import com.dalbefen.nxplayer.model.PlaylistItem;
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils;
import com.dalbefen.nxplayer.network.httpserver.HttpFileService;
import com.dalbefen.nxplayer.network.httpserver.HttpFileServiceReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.dalbefen.nxplayer.Screens.*;
import static com.dalbefen.nxplayer.network.NetTest.body;
import static com.dalbefen.nxplayer.network.NetTest.get;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops the next recorded stop request, or null when there is none.
     */
    private Intent nextStopped() {
        return shadowOf(app).getNextStoppedService();
    }

    /** The drawer's file-sharing item; the service it starts, run as the system would. */
    private ServiceController<HttpFileService> shareFromDrawer(MainActivity a) {
        // Performs the drawer's menu action. The idle lets the resulting service start be recorded
        // before it is read.
        find(a.getWindow().getDecorView(), NavigationView.class).getMenu().performIdentifierAction(R.id.action_filesharing, 0);
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(HttpFileService.ACTION_STARTSERVICE, start.getAction());
        // create() followed by startCommand() runs the service lifecycle on the app's own intent.
        return Robolectric.buildService(HttpFileService.class, start).create().startCommand(0, 1);
    }

    /**
     * The sharing dialog's info text, which shows the address to open.
     */
    private static String info() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_info)).getText().toString();
    }

    @Test
    public void shareOverTheNetwork() throws Exception {
        MainActivity a = start(R.id.action_audio);
        String prefix = HttpFileServerUtils.Factory.getNetworkPathPrefix();
        if (prefix == null) {       // no Wi-Fi or Ethernet address: nothing starts
            find(a.getWindow().getDecorView(), NavigationView.class).getMenu().performIdentifierAction(R.id.action_filesharing, 0);
            assertEquals(a.getString(R.string.networkerr), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedService());
            return;
        }
        ServiceController<HttpFileService> service = shareFromDrawer(a);
        assertTrue(info().contains(prefix));
        // The running server answers the appid command with "mobile" in this configuration.
        assertEquals("mobile", body(get("/COMMAND/appid")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // "Background" closes the dialog but leaves the service running: no stop is recorded.
        dialog.findViewById(R.id.button_background).performClick();
        assertFalse(dialog.isShowing());
        assertNull(nextStopped());

        // The notification's stop action goes to HttpFileServiceReceiver (delivered as the system would).
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(a.getString(R.string.stopsharing), notification.actions[0].title);
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(HttpFileServiceReceiver.class.getName(), stop.getComponent().getClassName());
        // The receiver is invoked directly with the saved intent and requests a stop. The destroy
        // that follows plays the system's part, after which isRunning reports false.
        new HttpFileServiceReceiver().onReceive(app, stop);
        assertEquals(HttpFileService.class.getName(), nextStopped().getComponent().getClassName());
        service.destroy();
        assertFalse(HttpFileServerUtils.Factory.isRunning(app));

        // The playlist editor shares its playlist; Close stops the sharing.
        a.onRequestLoadingPlaylistEditor(new PlaylistItem("Mix", 0, false, MediaType.AUDIO, MediaType.AUDIO));
        idle();
        current(a).onOptionsItemSelected(new RoboMenuItem(R.id.action_shareto));
        assertTrue(info().contains(prefix + "/playlist/Mix/playlist.m3u"));
        assertNotNull(shadowOf(app).getNextStartedService());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_close).performClick();
        assertNotNull(nextStopped());

        // Leaving the app asks whether the running server stays up.
        service = shareFromDrawer(a);
        a.onBackPressed();
        a.onBackPressed();
        a.onBackPressed();
        idle();
        assertEquals(a.getString(R.string.keephttpserverrunning),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        ok(dialog());
        assertNotNull(nextStopped());
        assertTrue(a.isFinishing());
        service.destroy();
    }
}
