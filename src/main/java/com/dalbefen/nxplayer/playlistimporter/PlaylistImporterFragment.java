/*
 * Shows the entries of a playlist, read from a file or downloaded from an address, as a list or
 * grid of stream items that can be selected, played, filtered by group and copied into stored
 * playlists. The fragment is the view side of a presenter contract. onActivityCreated builds the
 * presenter, seeds it with a saved group filter or the file name argument, and then calls start().
 * The presenter reports back through showItems, showProgressDialog and reportOpenPlaylistError.
 * The inner adapter holds the shown merged items, and each item carries its own selection flag,
 * which the toolbar buttons, the context menu and the add-to-playlist dialogs all read or change.
 */
package com.dalbefen.nxplayer.playlistimporter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PicassoHandler;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.dalbefen.nxplayer.common.ViewUtils;
import com.dalbefen.nxplayer.common.XmlPlaylistParser;
import com.dalbefen.nxplayer.data.Injection;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.m3u.M3uItemMerge;
import com.dalbefen.nxplayer.mainui.OnLoadFragmentHandler;
import com.dalbefen.nxplayer.widget.CombineView;
import com.dalbefen.nxplayer.widget.DialogHelper;
import com.dalbefen.nxplayer.widget.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the entries of a playlist as stream items.
 */
public class PlaylistImporterFragment extends Fragment implements AdapterView.OnItemClickListener,
        PlaylistImporterContract.View {
    private static final String TAG = "PlaylistImporter";

    /**
     * Wraps the inflated layout and switches it between list and grid display; it is built in
     * onCreateView, so onActivityCreated depends on that callback having run first.
     */
    private CombineView mCombineView = null;
    private FileInfoAdapter mAdapter;

    /**
     * The one spinner dialog owned by showProgressDialog; it is null whenever no spinner is up,
     * which is how a repeated show call knows to update the message instead of opening a second
     * dialog.
     */
    private ProgressDialog mDialog = null;
    /**
     * Controls the layout_toolbar row; its visible state decides the icon and title of the toolbar
     * menu item in onPrepareOptionsMenu.
     */
    private ToolbarHelper mToolbar = null;

    /**
     * Made visible by showItems when the list it receives is null or empty, and hidden otherwise.
     */
    private TextView mTextNotification;

    /**
     * Set only when the host activity implements OnLoadFragmentHandler; while it is null, the
     * open-file menu action does nothing.
     */
    private OnLoadFragmentHandler mHandler = null;

    /**
     * Assigned only in setPresenter, so every method that calls into it needs onActivityCreated to
     * have built the presenter first, or it throws a NullPointerException.
     */
    private PlaylistImporterContract.Presenter mPresenter;

    public static PlaylistImporterFragment newInstance() {
        return new PlaylistImporterFragment();
    }

    /**
     * The name is stored under the "fileName" key, and onActivityCreated reads it only when there
     * is no saved state.
     */
    public static PlaylistImporterFragment newInstance(String fileName) {
        PlaylistImporterFragment fragment = new PlaylistImporterFragment();
        Bundle bundle = new Bundle();
        bundle.putString("fileName", fileName);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Passes the name straight to the presenter, so this works only after onActivityCreated has
     * run.
     */
    public void readPlaylist(final String fileName) {
        mPresenter.loadPlaylist(fileName);
    }

    @Override
    public void reportOpenPlaylistError(String fileName) {
        // The openfilefailed string is a format pattern that takes the file name as its argument.
        Toast.makeText(getContext(), String.format(getString(R.string.openfilefailed), fileName),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void setPresenter(@NonNull PlaylistImporterContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showAddItemsResult(int cntUpdated) {

    }

    @Override
    public void showItems(final List<M3uItemMerge> items) {
        // getActivity() returns null once the fragment is detached, and then the list is dropped;
        // posting to the UI thread lets the presenter call this from any thread.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If items is null, the notification shows, but updateAdapter keeps the
                    // entries it already had.
                    if (items == null || items.size() == 0) {
                        mTextNotification.setVisibility(View.VISIBLE);

                    } else {
                        mTextNotification.setVisibility(View.GONE);
                    }
                    mAdapter.updateAdapter(items);
                }
            });
        }
    }

    /**
     * progressType 0 creates the spinner, or only changes its message if one is already shown. 1
     * dismisses it. Other values are ignored. Calls other than a dismiss made while the fragment
     * is not visible do nothing.
     */
    @Override
    public void showProgressDialog(int progressType, String dialogMessage) {
        // A dismiss skips the visibility check, so a spinner opened while the fragment was visible
        // can still be closed after it is hidden.
        if (isVisible() || progressType == DIALOG_DISMISS) {
            switch (progressType) {
                case DIALOG_SHOW:
                    if (mDialog == null) {
                        mDialog = new ProgressDialog(getContext());
                        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mDialog.setMessage(dialogMessage);
                        mDialog.setCancelable(false);
                        mDialog.show();

                    } else {
                        mDialog.setMessage(dialogMessage);
                    }
                    break;

                case DIALOG_DISMISS:
                    if (mDialog != null) {
                        mDialog.dismiss();
                        // Clearing the field lets the next show call create a fresh dialog.
                        mDialog = null;
                    }
                    break;
            }
        }
    }

    @Override
    public void updateTags() {
        // Hands the presenter the adapter's own list object, not a copy, so changes the presenter
        // makes to those items appear on the next redraw.
        mPresenter.refreshTags(mAdapter.mItems);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mCombineView already exists here because onCreateView runs before this callback.
        mCombineView.setOnItemClickListener(this);
        // The presenter registers itself with this view through setPresenter().
        new PlaylistImporterPresenter(Injection.provideMediaRepository(getActivity().getApplicationContext()), this, getContext());
        // The adapter starts empty, and entries arrive later through showItems.
        mAdapter = new FileInfoAdapter(getContext());
        mCombineView.setAdapter(mAdapter);
        mCombineView.registerForContextMenu(this);
        mCombineView.initViewType();
        initToolbar();
        // After a restore, only the saved group filter is applied and the file name argument is
        // not read again. On a first start, a fragment made with newInstance("a.m3u") passes
        // "a.m3u" to the presenter.
        if (savedInstanceState != null) {
            mPresenter.setGroupFilter(savedInstanceState.getString("fileFilter"));

        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                String fileName = bundle.getString("fileName");
                mPresenter.setPlaylistFileName(fileName);
            }
        }

        // start() is called only after the filter or file name is set, so it sees them.
        mPresenter.start();
        FragmentActivity activity = getActivity();
        if (activity instanceof OnLoadFragmentHandler) {
            mHandler = (OnLoadFragmentHandler) activity;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // menuInfo.position is the adapter index of the long-pressed entry.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.action_play:
                mPresenter.playItem(mAdapter.getItem(menuInfo.position));
                return true;

            case R.id.action_deselect:
                mAdapter.deselect(menuInfo.position);
                return true;

            case R.id.action_select:
                mAdapter.select(menuInfo.position);
                return true;

            default: return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.cm_playlistimporter, menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops whatever items the host activity added, so only this fragment's
        // menu shows.
        menu.clear();
        inflater.inflate(R.menu.mn_playlistimporter, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflator.inflate(R.layout.fm_playlistimporter, container, false);
        mTextNotification = view.findViewById(R.id.text_notification);

        mCombineView = new CombineView(view);

        LinearLayout toolbar = view.findViewById(R.id.layout_toolbar);
        mToolbar = new ToolbarHelper(toolbar, "playlistimporter");

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDestroy() {
        mPresenter.stop();
        // Stops image loads that are still pending for the adapter before the fragment goes away.
        mAdapter.cancelPicasso();
        // An open spinner is dismissed here so that it does not outlive the fragment.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap plays only the tapped entry, whatever its selection state.
        mPresenter.playItem(mAdapter.getItem(position));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Handle item selection
        switch(item.getItemId()){
            case R.id.action_help:
                handleHelp();
                break;

            case R.id.action_download:
                handleDownload();
                break;

            case R.id.action_openfile:
                if (mHandler != null) mHandler.onRequestOpeningFile();
                break;

            case R.id.action_viewtype:
                // View type 0 gets the grid icon and any other type gets the list icon, the same
                // mapping onPrepareOptionsMenu uses.
                mCombineView.nextViewType();

                if (mCombineView.getViewType() == 0)
                    item.setIcon(R.drawable.ic_view_grid);

                else
                    item.setIcon(R.drawable.ic_view_list);
                break;

            case R.id.action_toolbar:
                mToolbar.nextState();
                // Invalidating makes onPrepareOptionsMenu run again, so the toolbar item's icon
                // and title follow the new state.
                getActivity().invalidateOptionsMenu();
                break;
        }
        // Every item, handled or not, is reported as consumed.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null if the menu lacks an id, and the empty catch swallows the
        // resulting exception, leaving the menu as it is.
        try {
            MenuItem item;

            item = menu.findItem(R.id.action_viewtype);
            if (mCombineView.getViewType() == 0)
                item.setIcon(R.drawable.ic_view_grid);

            else
                item.setIcon(R.drawable.ic_view_list);

            item = menu.findItem(R.id.action_toolbar);
            if (mToolbar.isVisible()) {
                item.setIcon(R.drawable.ic_expand_less);
                item.setTitle(R.string.hidetoolbar);

            } else {
                item.setIcon(R.drawable.ic_expand_more);
                item.setTitle(R.string.showtoolbar);
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "fileFilter", the key onActivityCreated reads back on restore.
        outState.putString("fileFilter", mPresenter.getGroupFilter());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending image loads stop when the fragment leaves the screen, and getView starts them
        // again when rows are redrawn.
        mAdapter.cancelPicasso();
    }

    /**
     * Asks for a name for a new playlist. An empty name closes the dialog with no effect, and a
     * name that is already taken shows reportError. Otherwise it creates a stream playlist and
     * copies the selected entries into it.
     */
    private void addFilesToNewPlaylist() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final EditText editName = new EditText(getContext());
        editName.setTextColor(Color.WHITE);

        builder.setTitle(getString(R.string.fe_addtonewplaylist))
                .setMessage(getString(R.string.fe_inputthenameofplaylist))
                .setView(editName)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String playListName = editName.getText().toString();
                        if (!playListName.isEmpty()) {
                            // Reads the full list of stored playlist names, copied into a new
                            // list, to check for a duplicate.
                            List<String> names = new ArrayList<>(XmlPlaylistParser.readPlaylistsNameList());
                            if (names.contains(playListName)) {
                                reportError(0);

                            } else {
                                // The playlist is created before items are added, so
                                // addFilesToPlaylist has a target.
                                mPresenter.addNewPlaylist(playListName, MediaType.STREAM, MediaType.STREAM, false);
                                addFilesToPlaylist(playListName);
                            }
                        }
                    }
                });
        AlertDialog alert = builder.create();
        ViewUtils.setDialogTransparent(alert);
        alert.show();
    }

    /**
     * Flattens the selection: each selected merged entry contributes all of its mTracks. For
     * example, two selected entries holding 3 and 1 tracks give 4 items.
     */
    private void addFilesToPlaylist(String playlistName) {
        List<M3uItem> items = new ArrayList<>();

        for (int i = 0; i < mAdapter.getCount(); i++) {
            M3uItemMerge curItem = mAdapter.getItem(i);
            if (curItem.mIsSelected) items.addAll(curItem.mTracks);
        }

        mPresenter.addItemsToPlaylist(items, playlistName, true);
    }

    /**
     * Lists only the playlists matching STREAM, STREAM, false. If there are none, it goes straight
     * to the new-playlist prompt; otherwise picking a name adds to it, and the positive button
     * creates a new one.
     */
    private void addToPlaylist() {
        List<String> nameList = XmlPlaylistParser.readPlaylistsNameList(
                MediaType.STREAM, MediaType.STREAM, false);
        if (nameList.size() == 0) {
            addFilesToNewPlaylist();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final CharSequence[] items = nameList.toArray(new CharSequence[nameList.size()]);

            builder.setTitle(getString(R.string.addtoplaylist))
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // item is the index of the tapped name in the same array shown by the
                            // dialog.
                            addFilesToPlaylist(items[item].toString());
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.fe_createplaylist), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            addFilesToNewPlaylist();
                        }
                    });
            AlertDialog alert = builder.create();
            ViewUtils.setDialogTransparent(alert);
            alert.show();
        }
    }

    private void handleAddToPlaylist() {
        // Refuses with a toast when nothing is selected, so the dialogs never add an empty set.
        if (mAdapter.hasSelectedItems()) {
            addToPlaylist();

        } else {
            Toast.makeText(getContext(), R.string.noselectedfiles_desc, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @SuppressLint("InflateParams")
    private void handleDownload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // There is no parent here, because the dialog's setView attaches the view.
        View convertView = inflater.inflate(R.layout.dialog_downloadplaylist, null);
        final EditText textURL = convertView.findViewById(R.id.text_url);
        String url = PreferencesHandler.getString(getContext(), "download.address", "");
        if (url != null && !url.isEmpty()) textURL.setText(url);

        builder.setTitle(getString(R.string.downloadfile))
                .setView(convertView)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String address = textURL.getText().toString();
                        if (!address.isEmpty()) {
                            PreferencesHandler.putString(getContext(), "download.address", address);
                            mPresenter.loadPlaylist(address);
                        }
                    }
                });
        AlertDialog alert = builder.create();
        ViewUtils.setDialogTransparent(alert);
        alert.show();
    }

    /**
     * Index 0 is the virtual "All groups" entry, followed by the presenter's group names. A filter
     * not in the list, such as null, gives index -1, which becomes 0. With ["All groups", "News",
     * "Sports"] and filter "Sports", index 2 is preselected.
     */
    private void handleGroupFilter() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        List<String> groups = new ArrayList<>();

        // "All groups" is a virtual groupName.
        groups.add(getString(R.string.allgroups));
        groups.addAll(mPresenter.getAllGroupNames());
        int groupIndex = groups.indexOf(mPresenter.getGroupFilter());

        if (groupIndex < 0) groupIndex = 0;
        final CharSequence[] items = groups.toArray(new CharSequence[groups.size()]);

        builder.setTitle(getString(R.string.currentgroup))
                .setSingleChoiceItems(items, groupIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The choice is applied as soon as it is tapped; OK only closes the
                        // dialog.
                        mPresenter.setGroupFilter(items[item].toString());
                        mPresenter.refreshGroup();
                    }
                })
                .setPositiveButton(getString(R.string.ok), null);

        AlertDialog alert = builder.create();
        ViewUtils.setDialogTransparent(alert);
        alert.show();
    }

    private void handleHelp() {
        DialogHelper dialogHelp = new DialogHelper(getContext(), R.layout.dialog_help_playlistimporter);
        dialogHelp.show();
    }

    /**
     * Wires the filter, select-all, deselect-all, add-to and play-all buttons; it needs mToolbar
     * and mAdapter to exist, which is why it runs after both are created.
     */
    private void initToolbar() {
        View layout = mToolbar.getLayout();
        ImageButton button = layout.findViewById(R.id.button_filter);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleGroupFilter();
            }
        });

        button = layout.findViewById(R.id.button_selectall);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.selectAll();
            }
        });

        button = layout.findViewById(R.id.button_deselectall);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.deselectAll(true);
            }
        });

        button = layout.findViewById(R.id.button_addto);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAddToPlaylist();
            }
        });

        button = layout.findViewById(R.id.button_playall);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the whole current list from index 0, whatever is selected.
                mPresenter.playItems(mAdapter.mItems, 0);
            }
        });
    }

    /**
     * Shows a caution dialog saying the playlist name already exists.
     */
    private void reportError(int errCode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String info = getString(R.string.playlistnameexistent);

        builder.setTitle(getString(R.string.caution))
                .setMessage(info)
                .setPositiveButton(getString(R.string.ok), null);
        AlertDialog alert = builder.create();
        ViewUtils.setDialogTransparent(alert);
        alert.show();
    }

    /**
     * Adapter over the merged items. It keeps the list object passed to updateAdapter rather than
     * a copy. Selection is stored on each item as mIsSelected, so it survives row recycling and
     * redraws.
     */
    private class FileInfoAdapter extends BaseAdapter {
        private Context mContext;
        private List<M3uItemMerge> mItems;
        private PicassoHandler mPicassoHandler;

        FileInfoAdapter(Context context) {
            mContext = context;
            mItems = new ArrayList<>();
            mPicassoHandler = PicassoHandler.newInstance(mContext);
        }

        void cancelPicasso() {
            // Cancels the image loads that loadTo started with this adapter as the tag.
            mPicassoHandler.cancel(this);
        }

        void deselect(int position) {
            M3uItemMerge curItem = getItem(position);
            curItem.mIsSelected = false;
            notifyDataSetChanged();
        }

        /**
         * Passing false clears the flags without a redraw; the toolbar button passes true.
         */
        void deselectAll(boolean notifyUpdate) {
            for (M3uItemMerge curItem : mItems) {
                curItem.mIsSelected = false;
            }
            if (notifyUpdate) notifyDataSetChanged();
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
            // The position is the id, so ids change when the list is replaced.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view;
            ViewHolder viewHolder;

            // A row is inflated only when there is no view to recycle. A GridView parent gets the
            // grid item style and any other parent gets the list style.
            if (convertView == null) {
                LayoutInflater vi = LayoutInflater.from(parent.getContext());
                // 1 = grid item, 0 = list item
                int viewType = parent instanceof GridView ? 1 : 0;
                int resID;
                if (viewType == 0) {
                    resID = ThemeHelper.getThemeResForThumbnail(getContext(), ThemeHelper.theme_Thumbnailstyle_listviewitem);

                } else {
                    resID = ThemeHelper.getThemeRes(getContext(), ThemeHelper.theme_Style_GridViewItem);
                }

                view = vi.inflate(resID, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.viewType = viewType;
                viewHolder.textView = view.findViewById(R.id.text_title);
                viewHolder.textTag = view.findViewById(R.id.text_tag);
                viewHolder.textAlbum = view.findViewById(R.id.text_desc);
                viewHolder.imageView = view.findViewById(R.id.image_view);
                viewHolder.checkBox = view.findViewById(R.id.checkbox);
                // The checkbox is made visible because the shared item layouts are used here for
                // selection.
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                view.setTag(viewHolder);

            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            final M3uItemMerge curFileItem = getItem(position);
            // The listener is replaced on every bind and is set before setChecked below. In the
            // other order, setChecked on a recycled row would fire the old listener and change the
            // previously bound item's selection.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                curFileItem.mIsSelected = isChecked;
                }
            });
            viewHolder.textView.setText(curFileItem.getTitle());
            viewHolder.textTag.setText(curFileItem.mTag);
            if (viewHolder.viewType == 0) {
                // In list mode the tag row hides only when the tag equals the empty string (a null
                // tag stays visible); in grid mode it always shows.
                if ("".equals(curFileItem.mTag)) {
                    viewHolder.textTag.setVisibility(View.GONE);
                } else {
                    viewHolder.textTag.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.textTag.setVisibility(View.VISIBLE);
            }
            if (curFileItem.mAlbum != null && !curFileItem.mAlbum.isEmpty()) {
                viewHolder.textAlbum.setText(curFileItem.mAlbum);
                viewHolder.textAlbum.setVisibility(View.VISIBLE);

            } else {
                viewHolder.textAlbum.setVisibility(View.GONE);
            }

            // A logo is fetched only for items with the TV extension and a non-null logo; all
            // other items get the placeholder.
            if (curFileItem.mHasTVExtension && curFileItem.mTVLogo != null) {
                mPicassoHandler.loadTo(Uri.parse(curFileItem.mTVLogo), viewHolder.imageView, R.drawable.placeholderstreaming, PicassoHandler.ScaleType.FIT_CENTER, this);

            } else {
                // The scale type is reset because a recycled view may still hold the previous
                // item's settings.
                viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                viewHolder.imageView.setImageResource(R.drawable.placeholderstreaming);
            }

            viewHolder.checkBox.setChecked(curFileItem.mIsSelected);
            return view;
        }

        /**
         * Returns true as soon as any entry is selected; an empty list gives false.
         */
        private boolean hasSelectedItems() {
            for (int i = 0; i < getCount(); i++) {
                M3uItemMerge curItem = getItem(i);
                if (curItem.mIsSelected) return true;
            }

            return false;
        }

        void select(int position) {
            M3uItemMerge curItem = getItem(position);
            curItem.mIsSelected = true;
            notifyDataSetChanged();
        }

        void selectAll() {
            for (M3uItemMerge curItem : mItems) {
                curItem.mIsSelected = true;
            }
            notifyDataSetChanged();
        }

        void updateAdapter(List<M3uItemMerge> videoFiles) {
            // Pending loads are cancelled first so images for old entries do not land in recycled
            // rows. A null list keeps the current entries but still triggers a redraw.
            cancelPicasso();
            if (videoFiles != null) mItems = videoFiles;
            notifyDataSetChanged();
        }

        /**
         * Caches a row's child views. viewType records which layout the row was inflated with,
         * because a recycled row keeps its layout.
         */
        private class ViewHolder {
            CheckBox checkBox;

            ImageView imageView;
            TextView textAlbum;
            TextView textTag;
            TextView textView;

            int viewType;
        }
    }
}
