/*
 * Shows the entries of one playlist in a list or grid and lets the user sort them, play them
 * (singly, all, or on a remote device), delete them, share them and toggle extra file info.
 * onActivityCreated restores the playlist, wires the adapter and toolbar, then builds a
 * PlaylistEditorPresenter; mPresenter itself is assigned only in setPresenter and is first used
 * from onResume via start(). The presenter pushes entries back through showItems, which hops to
 * the UI thread and hands them to FileInfoAdapter, whose LoadMetaTask parses track metadata in the
 * background and redraws as it goes. Sort type and order are kept in shared preferences (order
 * under the "playlist" key) and read back by updateToolbar and the presenter's refreshWithSorting.
 */
package com.dalbefen.nxplayer.playlisteditor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.FileSharing;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PicassoHandler;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.RemotePlaybackHelper;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.dalbefen.nxplayer.common.Utils;
import com.dalbefen.nxplayer.data.Injection;
import com.dalbefen.nxplayer.m3u.M3uItemMerge;
import com.dalbefen.nxplayer.model.PlaylistItem;
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils;
import com.dalbefen.nxplayer.sort.PlaylistSortingType;
import com.dalbefen.nxplayer.sort.SortingOrder;
import com.dalbefen.nxplayer.widget.CombineView;
import com.dalbefen.nxplayer.widget.DialogHelper;
import com.dalbefen.nxplayer.widget.DialogNetworkSharing;
import com.dalbefen.nxplayer.widget.ToolbarHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlaylistEditorFragment extends Fragment implements PlaylistEditorContract.View
        , AdapterView.OnItemClickListener {

    /**
     * Null until setPresenter runs; every handler that calls it assumes that has already happened.
     */
    private PlaylistEditorContract.Presenter mPresenter;
    private CombineView mCombineView;
    /**
     * Restored from saved state or from the "playlist" argument, and saved again in
     * onSaveInstanceState; its media type decides which sort options and file-info toggles are
     * offered.
     */
    private PlaylistItem mCurrentPlaylist;
    private FileInfoAdapter mAdapter;
    /**
     * Created in onCreateView, which runs before onActivityCreated, so initToolbar can look up its
     * buttons.
     */
    private ToolbarHelper mToolbar = null;
    /**
     * Visible until the first showItems call hides it.
     */
    private TextView mTextLoading = null;

    private ImageButton mButtonOrder;
    private Button mButtonSort;

    private void handleHelp() {
        new DialogHelper(getContext(), R.layout.dialog_help_playlisteditor).show();
    }

    /**
     * The presenter turns the entry at this adapter position into a URL, and the playlist's
     * subtype is passed along to the remote player.
     */
    void handleRemotePlay(int position) {
        new RemotePlaybackHelper(getActivity(),
                mPresenter.getUrlForRemotePlay(mAdapter.getItem(position)), mCurrentPlaylist.getSubType()).start();
    }

    /**
     * The shared file name is derived from the playlist name, not from any single entry.
     */
    private void handleShareTo() {
        String filename = HttpFileServerUtils.Factory.getPlaylistFileNameForPlaylist(mCurrentPlaylist.getName());
        DialogNetworkSharing dialog = new DialogNetworkSharing(getActivity(), filename);
        dialog.show();
    }

    /**
     * Flips the stored flag, whose default is true: with nothing stored it reads true and writes
     * false, hiding the info. The adapter redraw makes getView read the new value.
     */
    private void handleShowHideFileInfo() {
        boolean toShow = PreferencesHandler.getBoolean(getContext(),
                "category.fileinfo.show", true);
        PreferencesHandler.putBoolean(getContext(), "category.fileinfo.show", !toShow);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Must run before initToolbar, whose click handlers read mAdapter.mItems.
     */
    private void initListView() {
        mAdapter = new FileInfoAdapter(getContext());
        mCombineView.setAdapter(mAdapter);
        mCombineView.setOnItemClickListener(this);
        mCombineView.registerForContextMenu(this);
        mCombineView.initViewType();
    }

    private void initToolbar() {
        ImageButton buttonPlayAll =
                (ImageButton) mToolbar.getLayout().findViewById(R.id.button_playall);
        buttonPlayAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the whole current list starting from the first entry.
                mPresenter.playItems(mAdapter.mItems, 0);
            }
        });

        mButtonSort = (Button) mToolbar.getLayout().findViewById(R.id.button_sort);
        mButtonOrder = (ImageButton) mToolbar.getLayout().findViewById(R.id.button_order);

        mButtonSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), mButtonSort);
                Menu menu = popup.getMenu();
                menu.add(PlaylistSortingType.ORIGINAL.typeNameForDisplay(getContext()));
                menu.add(PlaylistSortingType.NAME.typeNameForDisplay(getContext()));
                // Sorting by modification date is offered only for audio, video and image
                // playlists; updateToolbar resets a stored MODIFIED type for any other kind.
                if (mCurrentPlaylist.getMediaType() == MediaType.AUDIO
                        || mCurrentPlaylist.getMediaType() == MediaType.VIDEO
                        || mCurrentPlaylist.getMediaType() == MediaType.IMAGE) {
                    menu.add(PlaylistSortingType.MODIFIED.typeNameForDisplay(getContext()));
                }
                popup.setGravity(Gravity.END);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String catTitle = item.getTitle().toString();
                        // Choosing the type already shown on the button does nothing.
                        if (!mButtonSort.getText().toString().equals(catTitle)) {
                            PlaylistSortingType type;
                            // Maps the chosen title back to a type by comparing display strings;
                            // any title that is neither ORIGINAL nor NAME is taken as MODIFIED.
                            if (catTitle.equals(PlaylistSortingType.ORIGINAL.typeNameForDisplay(getContext()))) {
                                type = PlaylistSortingType.ORIGINAL;
                            } else if (catTitle.equals(PlaylistSortingType.NAME.typeNameForDisplay(getContext()))) {
                                type = PlaylistSortingType.NAME;
                            } else {
                                type = PlaylistSortingType.MODIFIED;
                            }
                            PlaylistSortingType.Companion.setDefaultType(getContext(), type);
                            // Original order is always stored as increasing, so switching back to
                            // it shows entries in playlist order.
                            if (type == PlaylistSortingType.ORIGINAL) {
                                SortingOrder.Companion.setDefaultType(getContext(), "playlist", SortingOrder.INCREASE);
                            }
                            // Toolbar is updated before the refresh so the button text matches the
                            // type the presenter now reads.
                            updateToolbar();
                            mPresenter.refreshWithSorting(mAdapter.mItems);
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        mButtonOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between INCREASE and DECREASE and persists the result.
                SortingOrder order = SortingOrder.Companion.getDefaultType(getContext(), "playlist");
                if (order == SortingOrder.INCREASE) {
                    SortingOrder.Companion.setDefaultType(getContext(), "playlist", SortingOrder.DECREASE);
                } else {
                    SortingOrder.Companion.setDefaultType(getContext(), "playlist", SortingOrder.INCREASE);
                }
                updateToolbar();
                // With ORIGINAL sorting only the stored order and the icon change; the list is not
                // re-sorted.
                if (PlaylistSortingType.Companion.getDefaultType(getContext()) != PlaylistSortingType.ORIGINAL) {
                    mPresenter.refreshWithSorting(mAdapter.mItems);
                }
            }
        });

        updateToolbar();
    }

    /**
     * Uses the same "playlist" key that onActivityCreated reads and onSaveInstanceState writes.
     */
    public static PlaylistEditorFragment newInstance(PlaylistItem playlist) {
        PlaylistEditorFragment fragment = new PlaylistEditorFragment();
        Bundle args = new Bundle();
        args.putParcelable("playlist", playlist);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * update=true replaces the list and restarts metadata loading; false only redraws the items
     * already held.
     */
    private void showItemsInternal(List<M3uItemMerge> items, boolean update) {
        if (update) {
            mAdapter.updateAdapter(items);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }
    /**
     * For playlists that are not audio, video or image, a stored MODIFIED type is rewritten to
     * ORIGINAL in preferences; e.g. opening such a playlist after sorting by date elsewhere shows
     * "original" on the button and stores it.
     */
    private void updateToolbar() {
        PlaylistSortingType sortingType = PlaylistSortingType.Companion.getDefaultType(getContext());
        switch (mCurrentPlaylist.getMediaType()) {
            case AUDIO:
            case VIDEO:
            case IMAGE:
                break;
            default:
                if (sortingType == PlaylistSortingType.MODIFIED) {
                    sortingType = PlaylistSortingType.ORIGINAL;
                    PlaylistSortingType.Companion.setDefaultType(getContext(), PlaylistSortingType.ORIGINAL);
                }
                break;
        }
        mButtonSort.setText(sortingType.typeNameForDisplay(getContext()));
        if (SortingOrder.Companion.getDefaultType(getContext(), "playlist")
                == SortingOrder.INCREASE) {
            mButtonOrder.setImageResource(R.drawable.ic_sorting_order_increase_grey);
        } else {
            mButtonOrder.setImageResource(R.drawable.ic_sorting_order_decrease_grey);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state takes precedence over the fragment arguments, so a recreated fragment keeps
        // the playlist it last held.
        if (savedInstanceState != null) {
            mCurrentPlaylist = savedInstanceState.getParcelable("playlist");
        } else {
            Bundle args = getArguments();
            if (args != null) {
                mCurrentPlaylist = args.getParcelable("playlist");
            }
        }

        initListView();
        initToolbar();

        // The presenter is created with the media repository and this view but not kept here; the
        // fragment gets it back through setPresenter.
        new PlaylistEditorPresenter(Injection.provideMediaRepository(getActivity().getApplicationContext()),
                this, getContext());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is an adapter position and indexes mAdapter.mItems directly.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();
        switch (id) {
            case R.id.action_delete:
                // The presenter receives the whole list plus the position to remove.
                mPresenter.deleteFileInPlaylist(mAdapter.mItems, info.position);
                return true;
            case R.id.action_shareto:
                File file = new File(mAdapter.getItem(info.position).getFilename());
                FileSharing.shareTo(getActivity(), file);
                return true;
            case R.id.action_info:
                handleShowHideFileInfo();
                return true;
            case R.id.action_playall:
                mPresenter.playItems(mAdapter.mItems, info.position);
                return true;
            case R.id.action_play:
                mPresenter.playItem(mAdapter.mItems.get(info.position));
                return true;
            case R.id.action_remoteplay:
                handleRemotePlay(info.position);
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Built per long-pressed entry: the share item is hidden when the entry's filename is not a
     * file, and the info toggle appears only in grid view for playlists that are neither audio nor
     * stream.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.cm_playlisteditor, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        File file = new File(mAdapter.getItem(info.position).getFilename());

        if (!FileUtils.isFile(file)) {
            menu.findItem(R.id.action_shareto).setVisible(false);
        }

        MenuItem countItem = menu.findItem(R.id.action_info);

        if (mCombineView.getViewType() != 0 && mCurrentPlaylist.getMediaType() != MediaType.AUDIO && mCurrentPlaylist.getMediaType() != MediaType.STREAM) {
            countItem.setVisible(true);
            boolean visible = PreferencesHandler.getBoolean(getContext(), "category.fileinfo.show", true);
            // The title names the action that the tap will perform, the opposite of the current
            // state.
            if (visible) {
                countItem.setTitle(R.string.hidefileinfo);
            } else {
                countItem.setTitle(R.string.showfileinfo);
            }
        } else {
            countItem.setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items already placed in the menu from appearing twice.
        menu.clear();
        inflater.inflate(R.menu.mn_playlisteditor, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_playlisteditor, container, false);

        mCombineView = new CombineView(view);
        mTextLoading = view.findViewById(R.id.text_loading);

        // Without this the fragment's options-menu callbacks are not invoked.
        setHasOptionsMenu(true);
        LinearLayout layoutToolbar = view.findViewById(R.id.layout_toolbar);
        // The toolbar helper is keyed by "playlisteditor" and must exist before initToolbar runs.
        mToolbar = new ToolbarHelper(layoutToolbar, "playlisteditor");
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap plays just that entry; "play all" is reached from the toolbar or context menu.
        M3uItemMerge item = mAdapter.mItems.get(position);
        mPresenter.playItem(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_help) {
            handleHelp();
            return true;
        } else if (id == R.id.action_viewtype) {
            // The icon shows the other layout: grid icon while in list view (type 0), list icon
            // while in grid view.
            mCombineView.nextViewType();
            if (mCombineView.getViewType() == 0) {
                item.setIcon(R.drawable.ic_view_grid);
            } else {
                item.setIcon(R.drawable.ic_view_list);
            }
            return true;
        } else if (id == R.id.action_shareto) {
            handleShareTo();
            return true;
        } else if (id == R.id.action_toolbar) {
            // Invalidating makes onPrepareOptionsMenu rerun so the toolbar item's icon and title
            // follow the new state.
            mToolbar.nextState();
            getActivity().invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Icons and titles mirror the current view type and toolbar visibility each time the menu is
     * prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            final MenuItem toggleItem = menu.findItem(R.id.action_viewtype);
            if (mCombineView.getViewType() == 0) {
                toggleItem.setIcon(R.drawable.ic_view_grid);
            } else {
                toggleItem.setIcon(R.drawable.ic_view_list);
            }

            final MenuItem toolbarItem = menu.findItem(R.id.action_toolbar);
            if (mToolbar.isVisible()) {
                toolbarItem.setIcon(R.drawable.ic_expand_less);
                toolbarItem.setTitle(R.string.hidetoolbar);
            } else {
                toolbarItem.setIcon(R.drawable.ic_expand_more);
                toolbarItem.setTitle(R.string.showtoolbar);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the presenter reloads on each return to the screen.
        mPresenter.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("playlist", mCurrentPlaylist);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops pending image loads and the metadata task whenever the fragment is no longer
        // visible.
        mAdapter.stop();
    }

    @Override
    public void setPresenter(@NonNull PlaylistEditorContract.Presenter presenter) {
        mPresenter = presenter;

        // With no playlist known, the presenter is left without one.
        if (mCurrentPlaylist != null) {
            mPresenter.setCurrentPlaylist(mCurrentPlaylist);
        }
    }

    @Override
    public void showItems(final List<M3uItemMerge> items, final boolean update) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextLoading.setVisibility(View.GONE);
                    showItemsInternal(items, update);
                }
            });
        }
    }

    /**
     * Holds the displayed entries and renders them as list or grid cells; the fragment reads
     * mItems directly for positions and presenter calls.
     */
    private class FileInfoAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * Starts empty, so the view shows no rows until the first showItems with update=true
         * replaces it.
         */
        private List<M3uItemMerge> mItems = new ArrayList<M3uItemMerge>();

        private PicassoHandler mPicassoHandler;
        /**
         * Only the most recent task is tracked; updateAdapter and stop cancel it.
         */
        private LoadMetaTask mTask = null;

        FileInfoAdapter(Context context) {
            mContext = context;

            mPicassoHandler = PicassoHandler.newInstance(mContext);
        }

        /**
         * List cells hide the description line when there is no info; grid cells always keep it
         * visible, possibly empty. Duration comes from the first track, so each item needs at
         * least one track; zero or negative hides it.
         */
        private void updateItemView(M3uItemMerge item, ViewHolder holder) {
            holder.textTitle.setText(item.getTitle());

            Spanned info = item.getSpannedInfo(mContext, true);
            if (info != null) {
                holder.textAlbum.setText(info);
            } else {
                holder.textAlbum.setText("");
            }

            if (holder.viewType == 0) {
                if (info == null) {
                    holder.textAlbum.setVisibility(View.GONE);
                } else {
                    holder.textAlbum.setVisibility(View.VISIBLE);
                }
            } else {
                holder.textAlbum.setVisibility(View.VISIBLE);
            }

            int duration = item.mTracks.get(0).mDuration;
            if (duration > 0) {
                holder.textDuration.setText(Utils.formatDuration(duration));
                holder.textDuration.setVisibility(View.VISIBLE);
            } else {
                holder.textDuration.setText("");
                holder.textDuration.setVisibility(View.GONE);
            }
        }

        /**
         * Cached in the view tag so recycled views skip findViewById; viewType records which
         * layout was inflated.
         */
        class ViewHolder {
            ImageView imageView;
            TextView textAlbum;
            TextView textDuration;
            TextView textTitle;

            LinearLayout layoutInfo;

            int viewType;
        }

        /**
         * Cancels image loads that were tagged with this adapter.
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            int viewType;

            // A new cell is a grid cell when the parent is a GridView, otherwise a list cell; the
            // layout resource comes from the current theme.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                // 0 = list item, 1 = grid item
                viewType = 0;

                if (parent instanceof GridView) {
                    viewType = 1;
                }

                int style;

                if (viewType == 0)
                    style = ThemeHelper.getThemeResForThumbnail(getContext(), ThemeHelper.theme_Thumbnailstyle_listviewitem);
                else
                    style = ThemeHelper.getThemeRes(getContext(), ThemeHelper.theme_Style_GridViewItem);

                convertView = inflater.inflate(style, parent, false);
                holder = new ViewHolder();

                holder.viewType = viewType;

                holder.textTitle = convertView.findViewById(R.id.text_title);
                holder.textAlbum = convertView.findViewById(R.id.text_desc);
                holder.textDuration = convertView.findViewById(R.id.text_duration);
                holder.imageView = convertView.findViewById(R.id.image_view);

                // Only grid layouts have an info block; in list cells layoutInfo stays null.
                if (viewType == 1) {
                    holder.layoutInfo = convertView.findViewById(R.id.layout_info);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            M3uItemMerge item = getItem(position);

            // Entries with a TV logo show the logo, fitted into the view, with the streaming
            // placeholder while it loads.
            if (item.mHasTVExtension && item.mTVLogo != null) {
                mPicassoHandler.loadTo(Uri.parse(item.mTVLogo), holder.imageView,
                        R.drawable.placeholderstreaming, PicassoHandler.ScaleType.FIT_CENTER, this);
                holder.textDuration.setVisibility(View.GONE);
            } else {
                // The presenter resolves the entry's filename against the playlist to get the URI
                // to load a thumbnail from.
                Uri uri = mPresenter.getItemUriInPlaylist(item.getFilename());

                if (item.mHasTVExtension && item.mTVLogo != null) {
                    mPicassoHandler.loadTo(Uri.parse(item.mTVLogo), holder.imageView,
                            R.drawable.placeholderstreaming, PicassoHandler.ScaleType.FIT_CENTER, this);
                } else if (FileUtils.isStream(uri)) {
                    mPicassoHandler.loadTo(uri, holder.imageView,
                            R.drawable.placeholderstreaming, PicassoHandler.ScaleType.AUTO, this);
                } else {
                    mPicassoHandler.loadTo(uri, holder.imageView, this);
                }
            }

            updateItemView(item, holder);

            // The file-info toggle affects only grid cells of video or image playlists and is
            // reread on every bind.
            if (mCurrentPlaylist.getMediaType() == MediaType.VIDEO || mCurrentPlaylist.getMediaType() == MediaType.IMAGE) {
                if (holder.viewType == 1 && holder.layoutInfo != null) {

                    boolean visible = PreferencesHandler.getBoolean(getContext(),
                            "category.fileinfo.show", true);

                    if (visible) {
                        holder.layoutInfo.setVisibility(View.VISIBLE);
                    } else {
                        holder.layoutInfo.setVisibility(View.GONE);
                    }
                }

            }

            return convertView;
        }

        /**
         * Parses metadata for the first track of each entry off the UI thread, publishing after
         * every fifth entry and after the last; with 12 entries redraws happen at 5, 10 and 12.
         * Cancellation is checked after each entry, so at most the entry being parsed finishes.
         */
        private class LoadMetaTask extends AsyncTask<Void, Integer, Void> {
            @Override
            protected Void doInBackground(Void... v) {

                if (mItems == null || mItems.size() <= 0) {
                    return null;
                }

                int size = mItems.size();
                int count = 0;

                for (M3uItemMerge file: mItems) {
                    file.mTracks.get(0).parseMeta();

                    count++;
                    if (count % 5 == 0 || count == size) {
                        publishProgress(count);
                    }

                    if (isCancelled()) {
                        break;
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Runs on the UI thread, so newly parsed titles, info and durations appear
                // progressively.
                notifyDataSetChanged();
            }
        }

        /**
         * Cancels image loads and any running metadata task; a later updateAdapter starts a fresh
         * task.
         */
        void stop() {
            cancelPicasso();
            if (mTask != null) {
                mTask.cancel(true);
                mTask = null;
            }
        }

        /**
         * Cancels pending images, swaps in the new list and redraws, then replaces any running
         * metadata task with one that parses the new list.
         */
        void updateAdapter(List<M3uItemMerge> items) {
            cancelPicasso();
            mItems = items;
            notifyDataSetChanged();
            if (mTask != null) {
                mTask.cancel(true);
            }
            mTask = new LoadMetaTask();
            mTask.execute();
        }
    }

}
