/*
 * Connects a MediaRepository to a playlist manager view. The constructor registers this presenter
 * for repository change callbacks and hands it to the view. Each playlist load reads from the
 * repository and passes the result to the view. A forced load runs on a new thread, while start()
 * loads on the calling thread. A backup runs in an AsyncTask that sends progress through a Handler
 * to a dialog, then reports any error and reloads. stop() ends the callback registration.
 */
package com.dalbefen.nxplayer.playlistmanager;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.dalbefen.nxplayer.data.MediaDataSource;
import com.dalbefen.nxplayer.data.MediaRepository;
import com.dalbefen.nxplayer.model.PlaylistItem;
import com.dalbefen.nxplayer.network.httpserver.presenter.RepositoryHelper;

import java.util.ArrayList;
import java.util.List;

public class PlaylistManagerPresenter implements PlaylistManagerContract.Presenter, MediaDataSource.Callback {

    private MediaRepository mRepository;
    private PlaylistManagerContract.View mView;
    /**
     * Set by onPlaylistChanged and cleared by refresh just before a forced reload, so one change
     * causes one reload.
     */
    private boolean mIsPlaylistDirty = false;

    /**
     * Runs the repository backup on a background thread; onPreExecute and onPostExecute wrap it
     * with dialog creation and dismissal.
     */
    private class exportPlaylistTask extends AsyncTask<Void, Integer, Void> {

        String mSrcPlaylistName;
        String mDstPlaylistName;
        String mAlbum;
        /**
         * Zero means success; onError overwrites it with the repository's code, which
         * onPostExecute reports.
         */
        int    mReturn;
        /**
         * Created in onPreExecute so progress posted from the background thread is handled on the
         * thread that set up the task.
         */
        Handler mHandler;

        exportPlaylistTask(String srcPlaylist, String dstPlaylist, String album) {
            mSrcPlaylistName = srcPlaylist;
            mDstPlaylistName = dstPlaylist;
            mAlbum = album;
            mReturn = 0;
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Pauses 500 ms here and again after the backup returns, so the task takes at least
            // one second.
            SystemClock.sleep(500);
            mRepository.backupPlaylist(mSrcPlaylistName, mDstPlaylistName, mAlbum,  new MediaDataSource.BackupPlaylistCallback() {

                @Override
                public void onError(int errorCode) {
                    mReturn = errorCode;
                }

                @Override
                public void onStateUpdated(int curPos, int maxPos) {
                    Message msg = new Message();
                    // The handler acts only on messages whose what is 1 and passes anything else
                    // to the default handling.
                    msg.what = 1;
                    // Progress becomes text such as "3/10" for curPos 3 and maxPos 10, shown as
                    // the dialog's update text.
                    msg.obj = curPos + "/" + maxPos;
                    mHandler.sendMessage(msg);
                }

            });
            SystemClock.sleep(500);
            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {
            // Drops progress messages still queued, so none can update the dialog after it is
            // dismissed.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
            mView.showBackupPlaylistProgressDialog(PlaylistManagerContract.View.DIALOG_DISMISS, null);
            if (mReturn != 0) {
                mView.reportExportPlaylistError(mReturn);
            }

            // A forced reload, so the playlists are read on a new thread.
            loadPlaylists(true);
        }

        @Override
        protected void onPreExecute() {
            mView.showBackupPlaylistProgressDialog(PlaylistManagerContract.View.DIALOG_CREATE, null);

            // The no-argument Handler binds to the Looper of the current thread, which is the
            // thread running onPreExecute.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        if (mView != null)
                            mView.showBackupPlaylistProgressDialog(
                                    PlaylistManagerContract.View.DIALOG_UPDATE,
                                    (String)msg.obj);

                    }
                    else
                        super.handleMessage(msg);
                }

            };
        }
}

    PlaylistManagerPresenter(@NonNull MediaRepository repository,
                      @NonNull PlaylistManagerContract.View view) {

        mRepository     = repository;
        mRepository.registerCallback(this);

        mView           = view;
        mView.setPresenter(this);
    }

    private void exportPlaylist(String srcPlaylistName, String dstPlaylistName, String album) {
        // An AsyncTask instance can run only once, so each export builds a new task.
        new exportPlaylistTask(srcPlaylistName, dstPlaylistName, album).execute();
    }

    @Override
    public void backupPlaylist(String srcPlaylist, String destPlaylist, String description) {
        exportPlaylist(srcPlaylist, destPlaylist, description);
    }

    @Override
    public void deletePlaylist(String playlistName) {
        // The forced reload after deletion refreshes the list on a separate thread.
        mRepository.deletePlaylist(playlistName);
        loadPlaylists(true);
    }

    @Override
    public String getPlaylistNameForRemotePlay(PlaylistItem playlist) {
        return new RepositoryHelper(mRepository).getPlaylistNameForRemotePlay(playlist);
    }

    @Override
    public void loadPlaylists(boolean forceUpdate) {
        // When forceUpdate is true, the load starts on a new thread; otherwise it runs
        // synchronously on the caller's thread.
        if (forceUpdate)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadPlaylistsInternal();
                }
            }).start();
        else
            loadPlaylistsInternal();

    }

    @Override
    public void onPlaylistChanged() {
        mIsPlaylistDirty = true;
        // Because the flag was just set, this refresh always triggers a forced reload.
        refresh();
    }

    @Override
    public void onScanningResultChanged(boolean scanning ) {
        // Do Nothing
    }

    @Override
    public void refresh() {
        if (mIsPlaylistDirty) {
            mIsPlaylistDirty = false;
            loadPlaylists(true);
        }
    }

    @Override
    public void start() {
        loadPlaylists(false);
    }

    @Override
    public void stop() {
        // Undoes the registration made in the constructor.
        mRepository.unregisterCallback(this);
    }

    private void loadPlaylistsInternal() {
        mRepository.readPlaylists(new MediaDataSource.ReadPlaylistsCallback() {
            @Override
            public void onPlaylistsLoaded(List<PlaylistItem> playlists) {
                // A null result is treated as an empty list, so the view gets a list and the
                // empty-playlists toast is shown.
                if (playlists == null)
                    playlists = new ArrayList<>();

                mView.showItems(playlists);
                if ( playlists.size() == 0)
                    mView.showNoPlaylistsToast();
            }
        });
    }
}
