package com.dalbefen.nxplayer.network;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.mainui.OnLoadFragmentHandler;
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils;
import com.dalbefen.nxplayer.network.httpserver.HttpFileService;
import com.dalbefen.nxplayer.network.httpserver.HttpFileServiceReceiver;
import com.dalbefen.nxplayer.widget.DialogNetworkSharing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.dalbefen.nxplayer.network.NetTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /** Stands in for MainActivity as the host of the screens. */
    public static class Host extends AppCompatActivity implements OnLoadFragmentHandler {
        public boolean remoteExplorerRequested;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onRequestLoadingRemoteExplorer() {
            remoteExplorerRequested = true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextStopped() {
        return shadowOf(app).getNextStoppedService();
    }

    @Test
    public void shareOverTheNetwork() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        new DialogNetworkSharing(host, null).show();
        String prefix = HttpFileServerUtils.Factory.getNetworkPathPrefix();
        if (prefix == null) {       // no Wi-Fi or Ethernet address: nothing starts
            assertEquals(host.getString(R.string.networkerr), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedService());
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.text_info)).getText().toString().contains(prefix));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(HttpFileService.ACTION_STARTSERVICE, start.getAction());
        ServiceController<HttpFileService> service = Robolectric.buildService(HttpFileService.class, start).create().startCommand(0, 1);
        assertEquals("mobile", body(get("/COMMAND/appid")));
        assertTrue(HttpFileServerUtils.Factory.isRunning(app));

        dialog.findViewById(R.id.button_background).performClick();
        assertFalse(dialog.isShowing());
        assertNull(nextStopped());

        // The notification's stop action goes to HttpFileServiceReceiver (delivered as the system would).
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(host.getString(R.string.stopsharing), notification.actions[0].title);
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(HttpFileServiceReceiver.class.getName(), stop.getComponent().getClassName());
        new HttpFileServiceReceiver().onReceive(app, stop);
        assertEquals(HttpFileService.class.getName(), nextStopped().getComponent().getClassName());
        service.destroy();
        assertFalse(HttpFileServerUtils.Factory.isRunning(app));

        // Close stops it; so does the command a remote explorer sends.
        new DialogNetworkSharing(host, "/playlist/Mix/playlist.m3u").show();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.text_info)).getText().toString().contains(prefix + "/playlist/Mix/playlist.m3u"));
        dialog.findViewById(R.id.button_close).performClick();
        assertNotNull(nextStopped());
        service = Robolectric.buildService(HttpFileService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(host.getString(R.string.stopsharing_success), body(get("/COMMAND/stopsharing")));
        until(() -> nextStopped() != null);
        service.destroy();
    }
}
