/*
 * Browses the media listings that a remote device serves over HTTP, using the address stored under
 * the "remote.ip" preference. The toolbar's request type and category choose a playlist URL. The
 * presenter loads that URL and answers through showItems, which hands the rows to FileInfoAdapter
 * for display in a CombineView as a list or a grid. Opening a nested playlist pushes the current
 * URL and scroll position onto a stack, and onBackPressed pops it. After the first non-empty
 * listing from a newly chosen remote, the remote's app id is fetched to decide whether remote play
 * and the RemoteController are offered. onActivityCreated wires the views and presenter before any
 * load, and the lifecycle callbacks pause and resume the controller's updates.
 */
package com.dalbefen.nxplayer.remoteexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PicassoHandler;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.dalbefen.nxplayer.common.ViewUtils;
import com.dalbefen.nxplayer.m3u.M3uItemMerge;
import com.dalbefen.nxplayer.network.FileDownloadClient;
import com.dalbefen.nxplayer.network.RequestType;
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils;
import com.dalbefen.nxplayer.sort.CategoryType;
import com.dalbefen.nxplayer.widget.CombineView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;

/**
 * Explore HTTP network streams
 *
 */

public class RemoteExplorerFragment extends Fragment implements AdapterView.OnItemClickListener,
        RemoteExplorerContract.View {

    private final static String TAG = "RemoteExplorerFragment";


    /**
     * Supplies CombineView rows from mItems. For each item it picks the layout, the icon or
     * thumbnail, the description tag and the remote-play button. It also holds a scroll position
     * set by updateDisplayPosition, which updateAdapter applies once, right after the next list is
     * installed. Every image load passes this adapter as its tag, so cancelPicasso can drop all
     * pending loads together.
     */
    private class FileInfoAdapter extends BaseAdapter {

        /**
         * Cached child views of one row. viewType records whether the row was inflated for a list
         * (0) or a grid (1), so a recycled view keeps the layout kind it was built with.
         */
        private class ViewHolder {
            TextView textView;
            TextView textTag;
            ImageView imageView;
            ImageButton imageButton;
            int viewType;
        }

        /**
         * Rows now shown. updateAdapter replaces the whole list and turns null input into an empty
         * list, so this field is not null after construction. handlePlay and onItemClick read it
         * directly.
         */
        private List<M3uItemMerge> mItems;
        /**
         * Position to restore on the next updateAdapter call. It is only valid while
         * mUpdateDisplay is true, and updateAdapter clears that flag once it has applied the
         * position.
         */
        private CombineView.ViewPosition mPosition;

        private Context mContext;

        private PicassoHandler mPicassoHandler;
        private boolean mUpdateDisplay;
        /**
         * Scratch flag recomputed at the start of each getView call for the row being bound. Only
         * the remote-play button logic at the end of that same call reads it.
         */
        private boolean mCanPlay;

        FileInfoAdapter(Context context) {
            mContext = context;
            mItems = new ArrayList<>();
            mPicassoHandler = PicassoHandler.newInstance(mContext);
        }

        private String getThumbnailFileName(String filename) {
            if (filename.indexOf("/", 7) >= 0) {
                String prefix = filename.substring(0, filename.indexOf("/", 7)) + "/thumbnail";
                return prefix + filename.substring(prefix.indexOf("/", 7));
            } else {
                return null;
            }
        }

        /**
         * Cancels every image request started with this adapter as its tag. updateAdapter,
         * updateDisplayPosition and the fragment's onStop call it.
         */
        void cancelPicasso() {
            mPicassoHandler.cancel(this);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public M3uItemMerge getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it identifies a row only while the list stays the
            // same.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final View view;
            ViewHolder viewHolder;

            // A view is inflated only when there is none to recycle. The layout kind follows the
            // parent: a GridView gets grid items, anything else gets list items.
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                int viewType = 0;       // ListView Item
                if (parent instanceof GridView) {
                    viewType = 1;       // GridView Item
                }

                // List rows use the themed thumbnail-style list layout, and grid rows use the
                // themed grid item layout.
                view = layoutInflater.inflate(viewType == 0 ? ThemeHelper.getThemeResForThumbnail(RemoteExplorerFragment.this.getContext(), ThemeHelper.theme_Thumbnailstyle_listviewitem) :
                                                ThemeHelper.getThemeRes(RemoteExplorerFragment.this.getContext(), ThemeHelper.theme_Style_GridViewItem), parent, false);

                viewHolder = new ViewHolder();
                viewHolder.viewType = viewType;
                viewHolder.textView = view.findViewById(R.id.text_title);
                viewHolder.textTag = view.findViewById(R.id.text_desc);
                viewHolder.imageView = view.findViewById(R.id.image_view);
                viewHolder.imageButton = view.findViewById(R.id.button_type);

                view.setTag(viewHolder);

            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            // Each branch below sets scale type, padding, colour filter and image explicitly. The
            // view may be recycled from a row of another kind and would otherwise keep that row's
            // settings.
            M3uItemMerge item = getItem(position);

            // title
            viewHolder.textView.setText(item.getTitle());

            // description
            String tag = "";

            // Only playlists whose first track has a positive mDuration count as playable. Every
            // non-playlist stream is set playable further down.
            mCanPlay = false;
            // Playlist rows show a grey-tinted, centred icon chosen by media type. Grid rows get
            // themed padding around the icon, and list rows get a themed background plus the
            // shadow image when the layout has one.
            if (FileUtils.isStreamPlaylist(item.getFilename())) {
                // playlist

                if (viewHolder.viewType == 1) {     // GridView Item
                    // add padding for GridView
                    final int offset = viewHolder.imageView.getResources().getDimensionPixelSize(ThemeHelper.getPaddingForGridItem(getContext()));
                    viewHolder.imageView.setPadding(offset, offset, offset, offset);
                } else if (viewHolder.viewType == 0) {      // ListView Item
                    viewHolder.imageView.setBackgroundColor(getResources().getColor(ThemeHelper.getThemeRes(getContext(), ThemeHelper.color_Style_ListViewBack)));
                        final ImageView imageShadow = view.findViewById(R.id.image_shadow);
                        if (imageShadow != null) {
                            imageShadow.setVisibility(View.VISIBLE);
                        }
                }

                viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                viewHolder.imageView.setColorFilter(getResources().getColor(android.R.color.darker_gray));

                // set playlist icon according to content type
                switch (getItemType(item)) {
                case AUDIO:
                    viewHolder.imageView.setImageResource(R.drawable.ic_menu_audioplaylist_grey);
                    break;
                case VIDEO:
                    viewHolder.imageView.setImageResource(R.drawable.ic_menu_videoplaylist_grey);
                    break;
                case IMAGE:
                    viewHolder.imageView.setImageResource(R.drawable.ic_menu_imageplaylist_grey);
                    break;
                case ANY:
                default:
                    viewHolder.imageView.setImageResource(R.drawable.ic_menu_streamplaylist);
                    break;
                }

                // The tag is built from the first track's mDuration. Example: for an AUDIO
                // playlist whose first track has mDuration 12, the tag is "[12 " +
                // AUDIO.typeNameForCount(context, 12) + "]" and the row becomes playable. With no
                // tracks, or a value of 0, the tag stays "" and the row is not playable.
                if (item.mTracks.size() > 0) {

                    int duration = item.mTracks.get(0).mDuration;
                    if (item.mTracks.get(0).mDuration > 0) {
                        tag = "[" + duration +" " + getItemType(item).typeNameForCount(getContext(), duration) + "]";
                        mCanPlay = true;
                    }
                }
            } else {
                // stream

                if (viewHolder.viewType == 0) {     // ListView Item
                    // Stream rows in a list drop the playlist background and hide the shadow image
                    // that a recycled playlist row may have shown.
                    viewHolder.imageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        final ImageView imageShadow = view.findViewById(R.id.image_shadow);
                        if (imageShadow != null) {
                            imageShadow.setVisibility(View.GONE);
                        }
                }

                // A TV logo takes precedence over every other picture. It is loaded fitted and
                // untinted, and grid padding is removed so the logo fills the cell.
                if (item.mHasTVExtension && item.mTVLogo != null) {     // Use TV logo
                    viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    if (viewHolder.viewType == 1) {         // GridView Item, clear padding
                        viewHolder.imageView.setPadding(0,0,0,0);
                    }
                    viewHolder.imageView.clearColorFilter();
                    mPicassoHandler.loadTo(Uri.parse(item.mTVLogo), viewHolder.imageView, R.drawable.placeholderstreaming, PicassoHandler.ScaleType.FIT_CENTER, this);
                } else {

                    if (viewHolder.viewType == 1) {     // GridView Item
                        // add padding for GridView
                        final int offset = viewHolder.imageView.getResources().getDimensionPixelSize(ThemeHelper.getPaddingForGridItem(getContext()));
                        viewHolder.imageView.setPadding(offset, offset, offset, offset);
                    }

                    // Without a logo, the picture depends on media type: HTTP audio and video try
                    // a server thumbnail, images load the file itself, and anything else gets a
                    // grey icon. Grid padding set above is removed again wherever a photo-like
                    // picture is shown.
                    switch (getItemType(item)) {
                        case AUDIO:
                            if (item.getFilename().startsWith("http://")) {
                                // thumbnail images
                                viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                if (viewHolder.viewType == 1) {     // GridView Item
                                    viewHolder.imageView.setPadding(0, 0, 0, 0);
                                }
                                viewHolder.imageView.clearColorFilter();
                                String thumbnail = getThumbnailFileName(item.getFilename());
                                if (thumbnail != null) {
                                    mPicassoHandler.LoadThumbnailTo(Uri.parse(thumbnail), viewHolder.imageView,
                                            R.drawable.placeholderaudiocc, PicassoHandler.ScaleType.CENTER_CROP, this);
                                } else {
                                    viewHolder.imageView.setImageResource(R.drawable.placeholderaudiocc);
                                }
                            } else {
                                viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                viewHolder.imageView.setColorFilter(getResources().getColor(android.R.color.darker_gray));
                                viewHolder.imageView.setImageResource(R.drawable.ic_menu_audio_grey);
                            }
                            break;
                        case VIDEO:
                            // Same rule as audio, with the video placeholder and the video icon.
                            if (item.getFilename().startsWith("http://")) {
                                // thumbnail images
                                viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                if (viewHolder.viewType == 1) {     // GridView Item
                                    viewHolder.imageView.setPadding(0, 0, 0, 0);
                                }
                                viewHolder.imageView.clearColorFilter();
                                String thumbnail = getThumbnailFileName(item.getFilename());
                                if (thumbnail != null) {
                                    mPicassoHandler.LoadThumbnailTo(Uri.parse(thumbnail), viewHolder.imageView,
                                            R.drawable.placeholder, PicassoHandler.ScaleType.CENTER_CROP, this);
                                } else {
                                    viewHolder.imageView.setImageResource(R.drawable.placeholder);
                                }
                            } else {
                                viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                viewHolder.imageView.setColorFilter(getResources().getColor(android.R.color.darker_gray));
                                viewHolder.imageView.setImageResource(R.drawable.ic_menu_video_grey);
                            }
                            break;
                        // Image streams load the file URL itself, cropped and untinted.
                        case IMAGE:
                            viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            if (viewHolder.viewType == 1) {     // GridView Item
                                viewHolder.imageView.setPadding(0,0,0,0);
                            }
                            viewHolder.imageView.clearColorFilter();
                            mPicassoHandler.loadTo(Uri.parse(item.getFilename()), viewHolder.imageView, R.drawable.placeholder, PicassoHandler.ScaleType.CENTER_CROP, this);
                            break;
                        default:
                            viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            viewHolder.imageView.setColorFilter(getResources().getColor(android.R.color.darker_gray));
                            viewHolder.imageView.setImageResource(R.drawable.ic_menu_stream_grey);
                    }
                }

                // Reached for every non-playlist stream, whichever picture branch ran above.
                mCanPlay = true;
            }

            // In a list, an empty tag is hidden so the title has the row to itself. Grid rows
            // always keep the tag view visible.
            viewHolder.textTag.setText(tag);
            if (viewHolder.viewType == 0) {     // ListView Item
                if ("".equals(tag)) {
                    viewHolder.textTag.setVisibility(View.GONE);
                } else {
                    viewHolder.textTag.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.textTag.setVisibility(View.VISIBLE);
            }

            // remote play button
            if (mSupportRemotePlay && mCanPlay) {
                // show remote play icon
                if (position == mCurrentRemotePlayItem) {
                    // The button appears only when the remote has reported remote-play support and
                    // this row is playable. The row at mCurrentRemotePlayItem, which remotePlay
                    // sets after an "OK" reply, gets the accent icon and all others the grey one.
                    viewHolder.imageButton.setImageResource(R.drawable.ic_remote_play_accent);
                } else {
                    viewHolder.imageButton.setImageResource(R.drawable.ic_remote_play_grey);
                }
                viewHolder.imageButton.setVisibility(View.VISIBLE);
                // The listener captures this row's position. The else branch removes it, so a
                // recycled row without the button keeps no stale handler.
                viewHolder.imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remotePlay(position);
                    }
                });
            } else {
                viewHolder.imageButton.setVisibility(View.GONE);
                // Clearing the listener matters because rows are reused: otherwise a hidden button
                // would still carry the handler for its previous row.
                viewHolder.imageButton.setOnClickListener(null);
            }

            return view;
        }

        /**
         * Cancels pending image loads before swapping the list, so none targets a row that now
         * shows a different item. Then it refreshes the view and, if a position is pending,
         * applies it to the CombineView exactly once.
         */
        void updateAdapter(List<M3uItemMerge> playlists) {
            cancelPicasso();

            if (playlists != null) {
                mItems = playlists;
            } else  {
                mItems = new ArrayList<>();
            }

            notifyDataSetChanged();

            if (mUpdateDisplay) {
                mUpdateDisplay = false;
                mCombineView.setViewPosition(mPosition);
            }

        }

        /**
         * Records where the next list should be scrolled. The position takes effect only when
         * updateAdapter next runs, that is, after the presenter delivers the newly requested
         * listing.
         */
        void updateDisplayPosition(CombineView.ViewPosition position) {
            cancelPicasso();
            mPosition = position;
            mUpdateDisplay = true;
        }
    }


    // history playlist item
    private class HistoryItem {
        /**
         * Scroll position and URL of the listing that was showing when a nested playlist was
         * opened. onBackPressed restores both.
         */
        CombineView.ViewPosition position;
        String url;
    }

    private FileInfoAdapter mAdapter;
    private ProgressBar mProgressBar;
    private TextView mTextNotification;
    private Button mButtonType;
    private Button mButtonCategory;
    private LinearLayout mLayoutSearch;
    private LinearLayout mLayoutCategory;
    private ImageButton mButtonSearch;
    private EditText mTextKeyWord;
    private CombineView mCombineView;

    /**
     * Address used for the root listings and the title. onActivityCreated and the open-remote
     * dialog set it. Several other methods read the "remote.ip" preference directly instead.
     */
    private String mRemoteIp;

    /**
     * Back stack of listings entered through openItem. openPlaylist, openRemoteRoot and
     * handleSearch clear it, because they start a new root listing.
     */
    private Stack<HistoryItem> mExploreHistory = new Stack<>();
    /**
     * URL of the listing most recently requested. onBackPressed reloads it, and the open-error
     * toast shows it.
     */
    private String mPlaylistUrl = null;         // playlist URL
    /**
     * Adapter index of the row last started on the remote, or -1 for none. It is reset whenever
     * another list is requested, because indexes refer to the old list.
     */
    private int mCurrentRemotePlayItem = -1;
    private RemoteController mRemoteController;
    /**
     * Set by openRemote(true). The first non-empty showItemsInternal call clears it and runs
     * checkAppId, so the check happens once per newly chosen remote.
     */
    private boolean mAskForCheckingAppId = false;
    /**
     * Decides whether rows show the remote-play button and the context menu offers remote play. It
     * is cleared for a new remote until checkAppId gets an answer, and it is restored from saved
     * state.
     */
    private boolean mSupportRemotePlay = false;

    private RequestType mRequestType = RequestType.AUDIOS;
    private CategoryType mCategoryType = CategoryType.FOLDER;
    private RemoteExplorerContract.Presenter mPresenter;

    /**
     * Fetches the app id from the remote at the stored address and sets remote-play support from
     * the reply. A reply containing "tv" shows the controller with the "not started" notice. Any
     * other non-empty reply stops and hides the controller. Either way the adapter is refreshed so
     * the row buttons follow the new flag. Exceptions from the controller or adapter calls are
     * caught and ignored.
     */
    private void checkAppId() {
        // get app info on remote

        final String remoteIp = PreferencesHandler.getString(getContext(), "remote.ip", "");
        if (remoteIp == null || remoteIp.isEmpty()) {
            return;
        }

        String appIdUri = HttpFileServerUtils.Factory.getAppIdUri(remoteIp);

        new FileDownloadClient(appIdUri, null,
                new FileDownloadClient.Callback() {
                    @Override
                    public void onDownloadInProgress(int downloaded, int total) {

                    }

                    @Override
                    public void onDownloadCompleted(boolean result) {

                    }

                    @Override
                    public void onDataRead(@NotNull String data, boolean result) {
                        // An empty reply leaves the support flag and the controller as they were.
                        if (data.isEmpty()) {
                            return;
                        }

                        if (data.contains("tv")) {  // support remote play
                            mSupportRemotePlay = true;
                            try {
                                mRemoteController.show(true);
                                mRemoteController.setNotification(getString(R.string.notstarted));
                                mAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                            }
                        } else {
                            mSupportRemotePlay = false;
                            try {
                                mRemoteController.stopUpdating();
                                mRemoteController.setNotification(getString(R.string.nottvversion));
                                mRemoteController.hide();
                                mAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                            }
                        }
                    }
                });
    }

    /**
     * Asks the remote to stop sharing. The reply's content and result flag are not checked: any
     * reply clears the shown list through showItems(null), which shows the no-streams notice, and
     * resets the controller notice.
     */
    private void doStopSharing() {
        final String remoteIp = PreferencesHandler.getString(getContext(), "remote.ip", "");
        if (remoteIp == null || remoteIp.isEmpty()) {
            return;
        }

        String remoteSharingUri = HttpFileServerUtils.Factory.getRemoteStopSharingUri(remoteIp);
        new FileDownloadClient(remoteSharingUri, null,
                new FileDownloadClient.Callback() {
                    @Override
                    public void onDownloadInProgress(int downloaded, int total) {

                    }

                    @Override
                    public void onDownloadCompleted(boolean result) {

                    }

                    @Override
                    public void onDataRead(@NotNull String data, boolean result) {
                            // clear playlist
                            showItems(null);
                            mRemoteController.setNotification(getString(R.string.notstarted));
                    }
                });
    }

    /**
     * An album value is tried first through the server's album-to-type mapping. Only when that
     * gives ANY, or there is no album, does the type come from the filename through
     * FileUtils.getMediaType. ANY is kept if both fail.
     */
    private MediaType getItemType(M3uItemMerge mergeItem) {
        MediaType mediaType = MediaType.ANY;

        if (mergeItem.mAlbum != null) {     // use album to identify type
            mediaType = HttpFileServerUtils.Factory.getMediaTypeFromAlbum(mergeItem.mAlbum);
        }

        if (mediaType == MediaType.ANY) {   // use extension to identify type
            mediaType = FileUtils.getMediaType(mergeItem.getFilename());
        }

        return mediaType;
    }

    /**
     * Downloads one row, asking before overwriting a file that already exists locally. If the
     * progress bar is visible, the request is refused with a toast and nothing is downloaded.
     */
    private void handleDownload(final int position) {
        // A visible progress bar marks a download as running: showDownloadProgress shows it, and
        // reportDownloadResult hides it one second after the result.
        if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
            Toast.makeText(getContext(), R.string.downloadinprogress,
                    Toast.LENGTH_LONG).show();
            return;
        }

        final M3uItemMerge item = mAdapter.getItem(position);

        AlertDialog.Builder builder;

        // check if file exist in local
        if (mPresenter.isDownloadFileExistent(item)) {  // ask to overwrite
            // If the presenter reports an existing local copy, the download starts only after the
            // user confirms. "No" does nothing.
            builder = new AlertDialog.Builder(getContext());

            String msg = String.format(getString(R.string.downloadreplace_msg), FileUtils.getTitle(item.getFilename()));

            builder.setTitle(getString(R.string.download))
                    .setMessage(msg)
                    .setNegativeButton(getString(R.string.no), null)
                    .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // download and replace local file
                                    mPresenter.downloadItem(item);
                                }
                            });

            AlertDialog alertDialog = builder.create();
            ViewUtils.setDialogTransparent(alertDialog);
            alertDialog.show();
        } else {        // download
            mPresenter.downloadItem(item);
        }
    }

    /**
     * Dialog for entering the remote address, prefilled with the last stored one.
     */
    private void handleOpenRemote() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // add view to builder
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.dialog_openremote, null);

        final EditText editText = view.findViewById(R.id.text_ipaddr);
        String lastRemoteIp = PreferencesHandler.getString(getContext(), "remote.ip", "");
        if (lastRemoteIp != null && !lastRemoteIp.isEmpty()) {
            editText.setText(lastRemoteIp);
        }

        builder.setTitle(getString(R.string.remotetarget))
                .setView(view)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String ip = editText.getText().toString();
                                // Empty input is ignored. Otherwise the address is stored, passed
                                // to the controller and opened as a new remote, which resets
                                // remote-play support and schedules the app id check.
                                if (!ip.isEmpty()) {        // not empty
                                    PreferencesHandler.putString(getContext(), "remote.ip", ip);
                                    mRemoteController.setIP(ip);
                                    mRemoteIp = ip;
                                    openRemote(true);
                                }
                            }
                        });
        AlertDialog alertDialog = builder.create();
        ViewUtils.setDialogTransparent(alertDialog);
        alertDialog.show();
    }


    /**
     * A playlist row is handed to the presenter on its own. Any other row plays the whole current
     * list starting at its position.
     */
    private void handlePlay(final int position) {
        // open playlist itself if possible

        final M3uItemMerge item = mAdapter.getItem(position);

        if (FileUtils.isPlaylist(item.getFilename())) {
            mPresenter.playItem(item);
        } else {
            mPresenter.playItems(mAdapter.mItems, position);
        }
    }

    /**
     * Runs a keyword search on the stored remote and loads the result playlist as a new root. It
     * does nothing when no address is stored.
     */
    private void handleSearch(String keyword) {
        final String remoteIp = PreferencesHandler.getString(getContext(), "remote.ip", "");
        if (remoteIp == null || remoteIp.isEmpty()) {
            return;
        }

        // clear explore history
        mExploreHistory.clear();
        mCurrentRemotePlayItem = -1;

        // clear position
        mAdapter.updateDisplayPosition(new CombineView.ViewPosition(0, 0));

        // get search result playlist
        mPlaylistUrl = HttpFileServerUtils.Factory.getRemoteSearchResultPlaylistUri(remoteIp, keyword);

        // load playlist
        mPresenter.loadPlaylist(mPlaylistUrl);
    }

    /**
     * Confirmation dialog whose title shows the stored address. Only "Yes" sends the stop request
     * through doStopSharing.
     */
    private void handleStopSharing() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        String remoteIp = PreferencesHandler.getString(getContext(), "remote.ip", "");

        builder.setTitle(getString(R.string.remote) + " " + remoteIp)
                .setMessage(R.string.stopremoteservice_msg)
                .setNegativeButton(getString(R.string.no), null)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doStopSharing();
                            }
                        });
        AlertDialog alertDialog = builder.create();
        ViewUtils.setDialogTransparent(alertDialog);
        alertDialog.show();
    }

    // initialize tool bar
    private void initToolbar() {

        // request type button
        mButtonType = (Button) getView().findViewById(R.id.button_type);
        // Request type popup. A chosen entry goes through updateView, which reloads only when the
        // type actually changes.
        mButtonType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getContext(), mButtonType);
                popupMenu.getMenuInflater().inflate(R.menu.mn_remoteexplorer_type_popup, popupMenu.getMenu());

                popupMenu.setGravity(Gravity.END);
                // Reaches the popup's private helper by reflection to force icons on. If the field
                // or method is not there, the exception is ignored and the menu shows without
                // icons.
                try {
                    // force icons to be shown in the popup menu
                    Field field = PopupMenu.class.getDeclaredField("mPopup");
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);

                    menuPopupHelper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class)
                            .invoke(menuPopupHelper, true);
                } catch (Exception e){
                }

                // Menu ids map to request types, and any id not listed falls back to PLAYLISTS.
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        RequestType requestType;
                        switch (menuItem.getItemId()) {
                            case R.id.action_audio:
                                requestType = RequestType.AUDIOS;
                                break;
                            case R.id.action_video:
                                requestType = RequestType.VIDEOS;
                                break;
                            case R.id.action_image:
                                requestType = RequestType.IMAGES;
                                break;
                            case R.id.action_search:
                                requestType = RequestType.SEARCH;
                                break;
                            default:
                                requestType = RequestType.PLAYLISTS;
                                break;
                        }
                        updateView(requestType, mCategoryType);
                        return true;
                    }
                });

                popupMenu.show();
            }
        });

        // category layout
        mLayoutCategory = (LinearLayout) getView().findViewById(R.id.layout_category);

        // category button
        mButtonCategory = (Button) getView().findViewById(R.id.button_category);
        // Category popup, opened only for audio, video or image listings. FOLDER and FILETYPE are
        // always offered, ARTIST, ALBUM and GENRE are added for audio, and ARTIST and ALBUM for
        // images. updateView applies the same limits when the type changes.
        mButtonCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mRequestType == RequestType.AUDIOS || mRequestType == RequestType.VIDEOS || mRequestType == RequestType.IMAGES) {
                    PopupMenu popupMenu = new PopupMenu(getContext(), mButtonCategory);

                    Menu menu = popupMenu.getMenu();
                    menu.add(CategoryType.FOLDER.typeNameForDisplay(getContext()));
                    menu.add(CategoryType.FILETYPE.typeNameForDisplay(getContext()));
                    switch (mRequestType) {
                        case AUDIOS:
                            menu.add(CategoryType.ARTIST.typeNameForDisplay(getContext()));
                            menu.add(CategoryType.ALBUM.typeNameForDisplay(getContext()));
                            menu.add(CategoryType.GENRE.typeNameForDisplay(getContext()));
                            break;
                        case IMAGES:
                            menu.add(CategoryType.ARTIST.typeNameForDisplay(getContext()));
                            menu.add(CategoryType.ALBUM.typeNameForDisplay(getContext()));
                            break;
                        case VIDEOS:
                        default:
                            break;
                    }

                    popupMenu.setGravity(Gravity.END);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            // Menu entries carry no ids, so the chosen category is found by
                            // comparing the title with each category's display name. A title that
                            // matches none keeps the current category, and then updateView does
                            // nothing.
                            String title = menuItem.getTitle().toString();
                            CategoryType categoryType = mCategoryType;
                            if (title.equals(CategoryType.FOLDER.typeNameForDisplay(getContext()))) {
                                categoryType = CategoryType.FOLDER;
                            } else if (title.equals(CategoryType.FILETYPE.typeNameForDisplay(getContext()))) {
                                categoryType = CategoryType.FILETYPE;
                            } else if (title.equals(CategoryType.ARTIST.typeNameForDisplay(getContext()))) {
                                categoryType = CategoryType.ARTIST;
                            } else if (title.equals(CategoryType.ALBUM.typeNameForDisplay(getContext()))) {
                                categoryType = CategoryType.ALBUM;
                            } else if (title.equals(CategoryType.GENRE.typeNameForDisplay(getContext()))) {
                                categoryType = CategoryType.GENRE;
                            }

                            updateView(mRequestType, categoryType);  // update view
                            return true;
                        }
                    });

                    popupMenu.show();
                }
            }
        });

        // search layout
        mLayoutSearch = (LinearLayout) getView().findViewById(R.id.layout_search);

        // keyword text
        mTextKeyWord = (EditText) getView().findViewById(R.id.text_keyword);
        // Returning false for IME_ACTION_DONE lets the default handling run. Every other editor
        // action is reported as handled and does nothing, so a search starts only from the search
        // button.
        mTextKeyWord.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return false;
                } else {
                    return true;
                }
            }
        });

        // search button
        mButtonSearch = (ImageButton) getView().findViewById(R.id.button_search);
        // Hides the soft keyboard, ignoring any failure, then searches only when the keyword is
        // not empty.
        mButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                }

                if (!mTextKeyWord.getText().toString().isEmpty()) {
                    handleSearch(mTextKeyWord.getText().toString());
                }
            }
        });
    }

    public static RemoteExplorerFragment newInstance() {
        return new RemoteExplorerFragment();
    }

    /**
     * Opens a nested playlist row. It saves the current URL and scroll position for onBackPressed,
     * clears the remote-play mark, schedules a scroll to the top, then loads the row's filename as
     * the new listing URL.
     */
    private void openItem(final int position) {

        M3uItemMerge item = mAdapter.getItem(position);

        // save current playlist url to playlist history
        HistoryItem historyItem = new HistoryItem();
        historyItem.position = mCombineView.getViewPosition();
        historyItem.url = mPlaylistUrl;

        // add to explore history
        mExploreHistory.push(historyItem);

        // clear currently play index
        mCurrentRemotePlayItem = -1;

        // clear grid view position
        mAdapter.updateDisplayPosition(new CombineView.ViewPosition(0, 0));

        // open playlist
        mPlaylistUrl = item.getFilename();
        mPresenter.loadPlaylist(mPlaylistUrl);  // load playlist
    }

    /**
     * Loads mPlaylistUrl as a new root listing, clearing the back stack and the remote-play mark.
     * The title is set only while the fragment's view is visible.
     */
    private void openPlaylist() {
        if (getView() != null && getView().getVisibility() == View.VISIBLE) {
            getActivity().setTitle(mRemoteIp);
        }

        // clear explore history
        mExploreHistory.clear();
        // clear currently play index
        mCurrentRemotePlayItem = -1;

        mPresenter.loadPlaylist(mPlaylistUrl);  // load playlist
    }

    /**
     * Loads the root listing for the current request type and category. With isNewRemote true, it
     * also clears remote-play support, arms the app id check, switches a search back to PLAYLISTS
     * and sets the title.
     */
    private void openRemote(boolean isNewRemote) {

        if (isNewRemote) {
            mAskForCheckingAppId = true;       // set app id check flag
            mSupportRemotePlay = false;

            // switch to playlist view if in search mode
            if (mRequestType == RequestType.SEARCH) {
                mRequestType = RequestType.PLAYLISTS;

                updateToolBar();
            }

            if (getView() != null && getView().getVisibility() == View.VISIBLE) {
                getActivity().setTitle(mRemoteIp);
            }
        }

        // This check comes after the new-remote bookkeeping, so an empty address still resets that
        // state but loads nothing.
        if (mRemoteIp == null || mRemoteIp.isEmpty()) {
            return;
        }

        switch (mRequestType) {
            case AUDIOS:
                mPlaylistUrl = HttpFileServerUtils.Factory.getRemotePlaylistUriForCategories(mRemoteIp, MediaType.AUDIO, mCategoryType);
                openPlaylist();
                break;
            case VIDEOS:
                mPlaylistUrl = HttpFileServerUtils.Factory.getRemotePlaylistUriForCategories(mRemoteIp, MediaType.VIDEO, mCategoryType);
                openPlaylist();
                break;
            case IMAGES:
                mPlaylistUrl = HttpFileServerUtils.Factory.getRemotePlaylistUriForCategories(mRemoteIp, MediaType.IMAGE, mCategoryType);
                openPlaylist();
                break;
            case PLAYLISTS:
                mPlaylistUrl = HttpFileServerUtils.Factory.getRemotePlaylistUriForPlaylists(mRemoteIp);
                openPlaylist();
                break;
            // Search has no fixed URL. It reruns the keyword in the search box, and with an empty
            // keyword nothing is loaded.
            case SEARCH:
                if (!mTextKeyWord.getText().toString().isEmpty()) {
                    handleSearch(mTextKeyWord.getText().toString());
                }
                break;
        }
    }

    /**
     * Loads the remote's root playlist for the given address. With a null or empty address, it
     * reloads whatever mPlaylistUrl already holds, and it loads nothing if that is null.
     */
    private void openRemoteRoot(String ip) {
        if (ip != null && !ip.isEmpty()) {
            mPlaylistUrl = HttpFileServerUtils.Factory.getRemoteRootPlaylistUri(ip);
        }

        if (mPlaylistUrl != null) {

            if (getView() != null && getView().getVisibility() == View.VISIBLE) {
                getActivity().setTitle(ip);
            }

            // clear explore history
            mExploreHistory.clear();
            // clear currently play index
            mCurrentRemotePlayItem = -1;

            mPresenter.loadPlaylist(mPlaylistUrl);  // load playlist
        }
    }

    /**
     * Asks the remote to play a row. The row's filename is mapped to a track URI on the remote,
     * that URI is wrapped in a remote-play request, and the row is marked as current only after
     * the remote replies.
     */
    private void remotePlay(final int position) {

        M3uItemMerge item = mAdapter.getItem(position);

        final String remoteIp = PreferencesHandler.getString(getContext(), "remote.ip", "");
        if (remoteIp == null || remoteIp.isEmpty()) {
            return;
        }

        // get track Uri on remote
        String trackUri = HttpFileServerUtils.Factory.getLocalUri(remoteIp, item.getFilename());

        // get remote play Uri
        String remotePlayUri = HttpFileServerUtils.Factory.getRemotePlayUri(remoteIp, trackUri);

        new FileDownloadClient(remotePlayUri, null,
                new FileDownloadClient.Callback() {
                    @Override
                    public void onDownloadInProgress(int downloaded, int total) {

                    }

                    @Override
                    public void onDownloadCompleted(boolean result) {

                    }

                    @Override
                    public void onDataRead(@NotNull String data, boolean result) {

                        // Only a successful read whose body is exactly "OK" marks the row. Any
                        // other reply leaves the previous mark unchanged.
                        if (!result || data.isEmpty() || !data.equals("OK")) {
                            return;
                        }

                        // The adapter refresh redraws the accent icon on this row and the grey
                        // icon on the one marked before.
                        mCurrentRemotePlayItem = position;
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Syncs the type button's icon and text with mRequestType. The category bar is shown for
     * audio, video and images, the search bar for search, and neither for playlists. The category
     * button always shows the current category name.
     */
    private void updateToolBar() {
        // update request type

        switch (mRequestType) {
            case AUDIOS:
                mButtonType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_audioplaylist_grey, 0, 0, 0);
                mButtonType.setText(R.string.title_audios);
                mLayoutCategory.setVisibility(View.VISIBLE);
                mLayoutSearch.setVisibility(View.GONE);
                break;
            case VIDEOS:
                mButtonType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_videoplaylist_grey, 0, 0, 0);
                mButtonType.setText(R.string.title_videos);
                mLayoutCategory.setVisibility(View.VISIBLE);
                mLayoutSearch.setVisibility(View.GONE);
                break;
            case IMAGES:
                mButtonType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_imageplaylist_grey, 0, 0, 0);
                mButtonType.setText(R.string.title_images);
                mLayoutCategory.setVisibility(View.VISIBLE);
                mLayoutSearch.setVisibility(View.GONE);
                break;
            case SEARCH:
                mButtonType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_search_grey, 0, 0, 0);
                mButtonType.setText(R.string.title_search);
                mLayoutCategory.setVisibility(View.GONE);
                mLayoutSearch.setVisibility(View.VISIBLE);
                break;
            case PLAYLISTS:
                mButtonType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_playlist_grey, 0, 0, 0);
                mButtonType.setText(R.string.title_playlists);
                mLayoutCategory.setVisibility(View.GONE);
                mLayoutSearch.setVisibility(View.GONE);
                break;
        }

        mButtonCategory.setText(mCategoryType.typeNameForDisplay(getContext()));
    }

    /**
     * Applies a new type or category and reloads only when something changed. When the type
     * changes, the categoryType argument is ignored and the current category is kept unless the
     * new type does not offer it. Example: ALBUM on AUDIOS switched to VIDEOS becomes FOLDER,
     * while ALBUM switched to IMAGES stays ALBUM.
     */
    private void updateView(RequestType requestType, CategoryType categoryType) {

        if (mRequestType != requestType) {  // request type changed, reset category type

            switch (requestType) {
                case VIDEOS:
                    // reset category type to folder if needed
                    if (mCategoryType != CategoryType.FOLDER && mCategoryType != CategoryType.FILETYPE) {
                        mCategoryType = CategoryType.FOLDER;
                    }
                    break;
                case IMAGES:
                    // reset category type to folder if needed
                    if (mCategoryType == CategoryType.GENRE) {
                        mCategoryType = CategoryType.FOLDER;
                    }
                    break;
            }

            // The reload is not a new remote, so remote-play support and the back stack's owner
            // remote are kept. openPlaylist still clears the back stack.
            mRequestType = requestType;
            updateToolBar();
            openRemote(false);
        } else if (mCategoryType != categoryType) { // category type changed

            mCategoryType = categoryType;
            updateToolBar();
            openRemote(false);
        }
    }

    /**
     * Returns the stored remote address, or the generic remote label when none is stored.
     */
    public String getTitle() {
        final String remoteIp = PreferencesHandler.getString(getContext(), "remote.ip", "");

        return (remoteIp !=null && !remoteIp.isEmpty()) ? remoteIp : getString(R.string.remote);
    }

    /**
     * Builds the notification, the browse view and the toolbar, restores saved choices, creates
     * the presenter and adapter, opens the stored remote, and finally creates the RemoteController
     * and starts the presenter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // notification TextView
        mTextNotification = (TextView) getView().findViewById(R.id.text_notification);

        // open remote player if click notification
        mTextNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOpenRemote();
            }
        });

        // browse view
        mCombineView = new CombineView(getView());
        mCombineView.setOnItemClickListener(this);

        initToolbar();

        boolean bOpenRemote = true;

        // On restore, type, category, remote-play support, keyword and controller visibility come
        // from the bundle. The remote is then reopened as a known remote, so the app id check is
        // not repeated.
        if (savedInstanceState != null) {
            mRequestType = RequestType.Companion.getType(savedInstanceState.getString("requestType"));
            mCategoryType = CategoryType.Companion.getType(savedInstanceState.getString("categoryType"));
            mSupportRemotePlay = savedInstanceState.getBoolean("supportRemotePlay", false);
            mTextKeyWord.setText(savedInstanceState.getString("keyWord", ""));

            if (savedInstanceState.getBoolean("remoteControllerVisible", false)) {
                getView().findViewById(R.id.layout_remoteplayer).setVisibility(View.VISIBLE);
            }

            bOpenRemote = false;
        }

        updateToolBar();

        // the presenter registers itself through setPresenter()
        new RemoteExplorerPresenter(this, this.getContext());
        // The adapter keeps the application context. Its layout and resource lookups use the
        // fragment's context instead.
        mAdapter = new FileInfoAdapter(getContext().getApplicationContext());
        mCombineView.setAdapter(mAdapter);
        mCombineView.initViewType();

        mCombineView.registerForContextMenu(this);

        // get remote IP
        mRemoteIp = PreferencesHandler.getString(getContext(), "remote.ip", "");

        // Without a stored address, nothing is loaded and the notification invites the user to
        // connect. Clicking it opens the address dialog.
        if (mRemoteIp != null && !mRemoteIp.isEmpty()) {
            // open remote
            openRemote(bOpenRemote);
        } else {

            if (getView() != null && getView().getVisibility() == View.VISIBLE) {
                getActivity().setTitle(R.string.remote);
            }

            // show notification
            mTextNotification.setVisibility(View.VISIBLE);
        }

        // prepare player controller
        mRemoteController = new RemoteController(getView(), mRemoteIp);

        // The controller is created only after openRemote. onResume, onPause, onHiddenChanged and
        // showItemsInternal all dereference it, and the presenter starts last.
        mPresenter.start();
    }

    /**
     * Returns true when it handled the key by returning to the previous listing. Returns false
     * when the back stack is empty, leaving the key to the caller.
     */
    public boolean onBackPressed() {
        if (!mExploreHistory.isEmpty()) {

            // open playlist history
            HistoryItem recentItem = mExploreHistory.pop();

            // get prev playlist URL
            mPlaylistUrl = recentItem.url;

            // clear currently play index
            mCurrentRemotePlayItem = -1;
            // Reloads the saved URL, and updateDisplayPosition makes the next updateAdapter scroll
            // back to where the user was in that listing.
            mPresenter.loadPlaylist(mPlaylistUrl);  // load playlist

            // update position
            mAdapter.updateDisplayPosition(recentItem.position);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // "Play" and "play all" both go to handlePlay, which decides from the row itself whether
        // to play one item or the list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.action_play:
            case R.id.action_playall:
                handlePlay(info.position);
                return true;
            case R.id.action_open:
                openItem(info.position);
                return true;
            case R.id.action_download:
                handleDownload(info.position);
                return true;
            case R.id.action_remoteplay:
                remotePlay(info.position);
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Shows only the actions that fit the pressed row. Unplayable playlists can only be opened
        // or downloaded. Remote play needs reported support. Playlists hide "play all", and other
        // streams hide "open" and "play".
        super.onCreateContextMenu(menu, v, menuInfo);

        getActivity().getMenuInflater().inflate(R.menu.cm_remoteexplorer, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        M3uItemMerge item = mAdapter.getItem(info.position);

        // Playability follows the same rule as the adapter's getView, applied to this row's item.
        boolean canPlay = !FileUtils.isStreamPlaylist(item.getFilename())
                || (item.mTracks.size() > 0 && item.mTracks.get(0).mDuration > 0);
        if (canPlay) {
            // can play / open
            if (!mSupportRemotePlay) {
                menu.findItem(R.id.action_remoteplay).setVisible(false);
            }

            if (FileUtils.isPlaylist(item.getFilename())) { // playlist
                menu.findItem(R.id.action_playall).setVisible(false);
            } else {
                menu.findItem(R.id.action_open).setVisible(false);
                menu.findItem(R.id.action_play).setVisible(false);

                // Download is made visible for a non-playlist row only when its filename contains
                // the current remote address. Otherwise it keeps the visibility given in the menu
                // resource.
                if (item.getFilename().contains(mRemoteIp)) {       // in same LAN, download is OK
                    menu.findItem(R.id.action_download).setVisible(true);
                }
            }
        } else {        // can scan only
            menu.findItem(R.id.action_play).setVisible(false);
            menu.findItem(R.id.action_playall).setVisible(false);
            menu.findItem(R.id.action_remoteplay).setVisible(false);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so this fragment's items replace any items already in the
        // menu.
        menu.clear();
        inflater.inflate(R.menu.mn_remoteexplorer, menu);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_remoteexplorer, container, false);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroy() {

        // Stops the presenter before the fragment is destroyed.
        mPresenter.stop();

        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The controller's updates are paused while the fragment is hidden and resumed when it is
        // shown, but only when the controller is visible.
        if (mRemoteController.isVisible()) {
            // stop updating if hidden
            if (hidden) {
                mRemoteController.stopUpdating();
            } else {        // change back
                mRemoteController.startUpdating();

            }
        }
    }

    /**
     * A playlist row opens as a nested listing with history. Any other row is played on its own
     * through the presenter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        M3uItemMerge item = mAdapter.getItem(position);

        if (FileUtils.isPlaylist(item.getFilename())) {
            // open the item if playlist
            openItem(position);
        } else {
            // play the item
            mPresenter.playItem(mAdapter.mItems.get(position));
        }
    }

    /**
     * Returns true for every id, including ones not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_connectto:
                handleOpenRemote();
                break;

            case R.id.action_stopsharing:
                handleStopSharing();
                break;

            // Showing the controller passes the current remote-play support, so it reflects
            // whether the remote reported remote play.
            case R.id.action_remotecontroller:
                if (mRemoteController.isVisible()) {
                    mRemoteController.hide();
                } else {
                    mRemoteController.show(mSupportRemotePlay);
                }
                break;

            case R.id.action_search:
                if (mLayoutSearch.getVisibility() == View.VISIBLE) {
                    mLayoutSearch.setVisibility(View.GONE);
                } else {
                    mLayoutSearch.setVisibility(View.VISIBLE);
                }
                break;

            // Cycles the browse view between list and grid. The icon then shows the other layout:
            // the grid icon while in list view (0), the list icon otherwise.
            case R.id.action_viewtype:
                mCombineView.nextViewType();
                if (mCombineView.getViewType() == 0) {
                    item.setIcon(R.drawable.ic_view_grid);
                } else {
                    item.setIcon(R.drawable.ic_view_list);
                }

                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRemoteController.isVisible()) {
            mRemoteController.stopUpdating();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Sets the same view-type icon as onOptionsItemSelected. Stop sharing is enabled only
        // while the notification is hidden, meaning a listing is shown. Any exception, such as a
        // missing item or view, is ignored.
        try {
            MenuItem item = menu.findItem(R.id.action_viewtype);

            if (mCombineView.getViewType() == 0) {
                item.setIcon(R.drawable.ic_view_grid);
            } else {
                item.setIcon(R.drawable.ic_view_list);
            }

            MenuItem stopSharingMenuItem = menu.findItem(R.id.action_stopsharing);
            if (mTextNotification.getVisibility() != View.VISIBLE) {
                stopSharingMenuItem.setEnabled(true);
            } else {
                stopSharingMenuItem.setEnabled(false);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRemoteController.isVisible()) {
            mRemoteController.startUpdating();
        }
    }


    /**
     * Keys and values here must match those read in onActivityCreated. Type and category are
     * stored by name and turned back into values through their Companion.getType.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save request type and category type
        outState.putString("requestType", mRequestType.typeName());
        outState.putString("categoryType", mCategoryType.typeName());
        outState.putBoolean("supportRemotePlay", mSupportRemotePlay);
        outState.putString("keyWord", mTextKeyWord.getText().toString());
        outState.putBoolean("remoteControllerVisible", mRemoteController.isVisible());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pending image loads are cancelled whenever the fragment stops.
        mAdapter.cancelPicasso();
    }

    /**
     * Hides the progress bar one second after the result and shows a toast. On success the toast
     * names the file and the download folder, and on failure it names only the file.
     */
    @Override
    public void reportDownloadResult(boolean result, String filename) {

        if (mProgressBar != null) {
            mProgressBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            }, 1000);
        }

        if (result) {
            Toast.makeText(getContext(), String.format(getString(R.string.downloadsuccess_msg),
                    filename, (DownloadHelper.Companion.getDownloadFolder())),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), String.format(getString(R.string.downloadfailed_msg), filename),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void reportOpenPlaylistError() {
        // The toast and the controller reset happen only while the fragment's view is visible. The
        // notification is shown either way.
        if (getView().getVisibility() == View.VISIBLE) {
            Toast.makeText(getContext(), String.format(getString(R.string.openfilefailed), mPlaylistUrl),
                    Toast.LENGTH_LONG).show();

            mRemoteController.setNotification(getString(R.string.notstarted));
        }

        // show notification
        mTextNotification.setVisibility(View.VISIBLE);
    }

    @Override
    public void setPresenter(@NonNull RemoteExplorerContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showDownloadProgress(int downloaded, int total) {

        // The progress bar is looked up on first use and scaled to 0–100. The percentage is
        // computed in long so that 100 × downloaded cannot overflow int. Example: 3 of 4 gives 75.
        // A total of 0, or counts outside 0..total, leave the old value but still show the bar.
        if (mProgressBar == null) {
            mProgressBar = (ProgressBar) getView().findViewById(R.id.progress_download);
            mProgressBar.setMax(100);
        }
        mProgressBar.setVisibility(View.VISIBLE);

        if (total > 0 && downloaded >= 0 && downloaded <= total) {
            final int progress = (int) (100 * (long) downloaded / total);
            mProgressBar.setProgress(progress);
        }
    }

    /**
     * Runs the update on the UI thread through the activity. When the fragment has no activity,
     * the items are dropped.
     */
    @Override
    public void showItems(final List<M3uItemMerge> items) {

        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showItemsInternal(items);
                }
            });
        }
    }

    /**
     * A null or empty list shows the no-streams notice and stops the controller. A non-empty list
     * hides the notice and, once per new remote, runs checkAppId. Both cases end by installing the
     * list in the adapter, which also applies any pending scroll position.
     */
    public void showItemsInternal(List<M3uItemMerge> items) {
        if ((items == null) || (items.size() == 0)) {

            mTextNotification.setText(R.string.importplaylist_nostreams);

            // show notification
            mTextNotification.setVisibility(View.VISIBLE);

            // stop controller
            mRemoteController.stopUpdating();
        } else {
            // hide notification
            mTextNotification.setVisibility(View.GONE);

            if (mAskForCheckingAppId) {     // check app id
                mAskForCheckingAppId = false;
                checkAppId();
            }
        }

        mAdapter.updateAdapter(items);
    }
}
