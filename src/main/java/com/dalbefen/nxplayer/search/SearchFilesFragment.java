/*
 * Searches files by keyword and media type, shows the results in a list or grid, and acts on the
 * rows the user has checked: play, play remotely, share, add to a playlist, delete, or limit the
 * search to chosen playlists. Input comes from the toolbar and menus. handleSearch saves the
 * keyword and type to preferences and asks the presenter to search, and the presenter hands
 * results back through showFiles, which moves to the UI thread and gives them to the inner
 * adapter. The adapter then parses metadata on a background task and redraws in batches. Each
 * item's mIsChecked flag (1 checked, 0 not) is the selection that the playlist and delete paths
 * read. onCreateView must build the view wrapper and toolbar before onActivityCreated creates the
 * adapter and presenter.
 */
package com.dalbefen.nxplayer.search;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import com.dalbefen.nxplayer.classification.FileInfoItem;
import com.dalbefen.nxplayer.common.FileSharing;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PicassoHandler;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.RemotePlaybackHelper;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.dalbefen.nxplayer.common.Utils;
import com.dalbefen.nxplayer.common.ViewUtils;
import com.dalbefen.nxplayer.common.XmlPlaylistParser;
import com.dalbefen.nxplayer.data.Injection;
import com.dalbefen.nxplayer.player.PlayerIntent;
import com.dalbefen.nxplayer.widget.CombineView;
import com.dalbefen.nxplayer.widget.ToolbarFileOperations;
import com.dalbefen.nxplayer.widget.ToolbarHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SearchFilesFragment extends Fragment implements AdapterView.OnItemClickListener, SearchFilesContract.View, ToolbarFileOperations.OnToolBarItemSelectedListener {
    private static final String TAG = "SearchFiles";

    /**
     * Shown when there is no keyword or the result list is empty, hidden otherwise.
     */
    private TextView mTextNotification;
    /**
     * Created in onCreateView; its layout holds every toolbar button and the keyword field that
     * initToolbar wires up.
     */
    private ToolbarHelper mToolbar = null;
    /**
     * Its icon mirrors mCurrentType, and notifyButtonType flashes it when a selection mixes media
     * types.
     */
    private ImageButton mButtonType;
    private EditText mTextKeyWord;
    private ImageButton mButtonSearch;

    /**
     * Stays null until the presenter built in onActivityCreated calls setPresenter, so no
     * presenter call may run before that point.
     */
    private SearchFilesContract.Presenter mPresenter;
    private FileInfoAdapter mAdapter;
    /**
     * Wraps the list and grid views that share mAdapter; the options menu switches between them.
     */
    private CombineView mCombineView = null;
    /**
     * Non-null only while the playlist-writing progress dialog is on screen.
     */
    private ProgressDialog mDialog = null;
    /**
     * ANY means all types. The value is saved to preferences by handleSearch and to the instance
     * state, and onItemClick uses it to choose between playing the whole list and playing one
     * file.
     */
    private MediaType mCurrentType = MediaType.ANY;

    /**
     * Entry point from the toolbar button; shows a toast instead of a dialog when no row is
     * checked.
     */
    private void handleAddToPlaylist() {
        if(mAdapter.hasSelectedItems())
            addToPlaylist();
        else Toast.makeText(getContext(), R.string.noselectedfiles_desc, Toast.LENGTH_SHORT).show();
    }

    /**
     * Accepts the selection only if every checked item has the same media type, and passes that
     * type on. For example, checked audio, audio, video sets last to audio and stops as mixed at
     * the video item. If nothing is checked, last stays ANY.
     */
    private void addToPlaylist() {
        boolean mixed = false;
        MediaType last = MediaType.ANY;

        for (int i = 0; i < mAdapter.getCount(); ++i) {
            FileInfoItem item = mAdapter.getItem(i);
            if(item.mIsChecked == 1) {
                // An item whose own type is ANY leaves last at ANY, so the next checked item
                // becomes the reference type.
                if (last == MediaType.ANY) last = item.mMediaType;
                else {
                    if (last != item.mMediaType) {
                        mixed = true;
                        break;
                    }
                }
            }
        }

        if(mixed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.caution)
                    .setMessage(R.string.addtofilelist_err_notthesametype)
                    .setPositiveButton(getString(R.string.ok), null);
            AlertDialog dialog = builder.create();
            ViewUtils.setDialogTransparent(dialog);
            dialog.show();
            // Flashes the type button to point the user at the type selector after a mixed
            // selection.
            notifyButtonType();
        } else {
            addToPlaylist(last);
        }
    }

    /**
     * Fades the button from alpha 1 to 0 over 400 ms, then reverses, 6 runs in all (2.4 s).
     * Because the run count is even, the button finishes fully visible.
     */
    private void notifyButtonType() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(mButtonType, "alpha", 1.0f, 0.0f);
        animator.setDuration(400);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(5);
        // Identity interpolation gives a linear fade.
        animator.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float v) {
                return v;
            }
        });
        animator.start();
    }

    /**
     * When no playlist of this type exists, it goes straight to naming a new one. Otherwise it
     * offers a chooser of existing names plus a create button.
     */
    private void addToPlaylist(MediaType type) {
        final List<String> playlistNameList = XmlPlaylistParser.readPlaylistsNameList(type, MediaType.ANY, false);

        if (playlistNameList.size() == 0) {
            addFilesToNewPlaylist(type);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Captured by the click listener so the index `which` can be mapped back to a playlist
            // name.
            final CharSequence[] items = playlistNameList.toArray(new CharSequence[playlistNameList.size()]);

            builder.setTitle(getString(R.string.addtoplaylist))
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addFilesToPlaylist(items[which].toString());
                        }
                    }).setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.fe_createplaylist), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addFilesToNewPlaylist(type);
                        }
                    });
            AlertDialog dialog = builder.create();
            ViewUtils.setDialogTransparent(dialog);
            dialog.show();
        }
    }

    /**
     * Asks for a name for a new playlist. An empty name closes the dialog without doing anything.
     */
    private void addFilesToNewPlaylist(MediaType type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText editText = new EditText(getContext());
        editText.setTextColor(Color.WHITE);

        builder.setTitle(getString(R.string.fe_addtonewplaylist))
                .setMessage(getString(R.string.fe_inputthenameofplaylist))
                .setView(editText)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString();
                        if (!name.isEmpty()) {
                            List<String> names = new ArrayList<>(XmlPlaylistParser.readPlaylistsNameList());

                            // Checked against the list from the no-argument name reader, not the
                            // type-filtered list shown in the chooser.
                            if (names.contains(name)) {
                                reportError(0);
                            } else {
                                /**
                                 * Save an empty playlist, then write the selected files into it
                                 */
                                mPresenter.addNewPlaylist(name, type, false);
                                addFilesToPlaylist(name);
                            }
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        ViewUtils.setDialogTransparent(dialog);
        dialog.show();
    }

    /**
     * Collects the checked rows in adapter order and hands them, with the target name, to the
     * presenter.
     */
    private void addFilesToPlaylist(String playlistName) {
        List<FileInfoItem> items = new ArrayList<>();
        for(int i = 0; i < mAdapter.getCount(); ++i) {
            FileInfoItem item = mAdapter.getItem(i);
            if (item.mIsChecked == 1)
                items.add(item);
        }
        mPresenter.addFilesToPlaylist(items, playlistName);
    }

    /**
     * Finds the player from the file's URI. A result of ANY means no player fits, so the tap does
     * nothing. The absolute path travels in the "fileName" extra.
     */
    private void playCurrentItem(int position) {
        FileInfoItem item = mAdapter.getItem(position);
        MediaType subType = FileUtils.getSubType(Uri.fromFile(item.getFile()));

        if (subType != MediaType.ANY) {
            Intent intent = PlayerIntent.create(getContext(), subType);
            Bundle bundle = new Bundle();
            bundle.putString("fileName", item.getFile().getAbsolutePath());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Shows the playlist-name-exists caution; the message is the same whatever id is passed.
     */
    private void reportError(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String msg;

        msg = getString(R.string.playlistnameexistent);
        builder.setTitle(getString(R.string.caution))
                .setMessage(msg)
                .setPositiveButton(getString(R.string.ok), null);
        AlertDialog dialog = builder.create();
        ViewUtils.setDialogTransparent(dialog);
        dialog.show();
    }

    /**
     * Depends on getView() and mCombineView from onCreateView. The presenter is created before the
     * saved filter is restored because setFilter goes through mPresenter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTextNotification = (TextView) getView().findViewById(R.id.text_notification);
        mCombineView.setOnItemClickListener(this);
        mAdapter = new FileInfoAdapter(getContext().getApplicationContext());
        mCombineView.setAdapter(mAdapter);
        initToolbar();
        mCombineView.registerForContextMenu(this);
        mCombineView.initViewType();

        // The presenter registers itself with this view through setPresenter()
        new SearchFilesPresenter(Injection.provideMediaRepository(getActivity().getApplicationContext()), this, getContext());
        // Values written by handleSearch during an earlier search.
        String keyword = PreferencesHandler.getString(getContext(), "search.keyword", "");
        MediaType type = MediaType.Companion.getType(PreferencesHandler.getString(getContext(), "search.mediatype", MediaType.ANY.typeName()));

        // When a keyword was stored, the saved type here is then replaced by the preference type
        // in updateCurrentType below. For example, saved VIDEO and preference AUDIO ends as AUDIO.
        if (savedInstanceState != null) {
            mCurrentType = MediaType.Companion.getType(savedInstanceState.getString("mediaType"));
            mPresenter.setFilter(savedInstanceState.getStringArrayList("fileFilter"));
        }

        // Puts the stored keyword back in the field and reruns the search, so results survive a
        // restart.
        if(!keyword.isEmpty()) {
            mTextKeyWord.setText(keyword);
            updateCurrentType(type);
            handleSearch();
        } else
            mTextNotification.setVisibility(View.VISIBLE);
    }

    /**
     * Holds the current results for whichever of the list or grid is active. Each new result list
     * cancels pending thumbnail loads and restarts background metadata parsing.
     */
    private class FileInfoAdapter extends BaseAdapter {
        /**
         * Set by reference to the list passed to updateAdapter, so updateAfterDeleting and the
         * presenter's playItems work on that same list.
         */
        private List<FileInfoItem> mItems;
        private Context mContext;
        /**
         * At most one metadata task runs; updateAdapter cancels the previous one before starting
         * another.
         */
        private LoadMetaTask mTask = null;
        /**
         * Thumbnail loads are tagged with this adapter, so cancel(this) drops every pending load
         * for it.
         */
        private PicassoHandler mPicassoHandler;

        FileInfoAdapter(Context context) {
            mContext = context;
            mItems = new ArrayList<>();
            initializePicasso();
        }

        private void initializePicasso() {
            mPicassoHandler = PicassoHandler.newInstance(mContext);
        }

        private void cancelPicasso() {
            mPicassoHandler.cancel(this);
        }

        void updateAdapter(List<FileInfoItem> files, MediaType mediaType) {
            cancelPicasso();
            mItems = files;
            notifyDataSetChanged();

            /**
             * Load meta.
             */
            if (mTask != null) mTask.cancel(true);
            mTask = new LoadMetaTask();
            mTask.execute();
        }

        /**
         * Called from onDestroy so no thumbnail load or parsing continues after the fragment is
         * gone.
         */
        void stop() {
            cancelPicasso();

            if (mTask != null) {
                mTask.cancel(true);
                mTask = null;
            }
        }

        /**
         * Parses each item's metadata off the UI thread. It publishes on every fifth item and on
         * the last one, so 12 items trigger redraws at 5, 10 and 12.
         */
        private class LoadMetaTask extends AsyncTask<Void, Integer, Void> {
            // Copied on the UI thread when the task is created, so later list changes do not
            // affect the background loop.
            private final List<FileInfoItem> mList = (mItems != null) ? new ArrayList<FileInfoItem>(mItems) : null;

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Runs on the UI thread; the redraw shows durations and info that parsing has
                // filled in.
                super.onProgressUpdate(values);

                notifyDataSetChanged();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // A null or empty list skips the loop, and the task just finishes.
                if ((mList != null) && (mList.size() > 0)) {
                    int total = mList.size();
                    int progress = 0;

                    for (FileInfoItem item : mList) {
                        item.mMetaInfo.parseMeta();
                        ++progress;

                        if (progress % 5 == 0 || progress == total)
                            publishProgress(progress);

                        // Checked after each item, so once cancelled, the task finishes at most
                        // the item already being parsed.
                        if (isCancelled()) break;
                    }
                }

                return null;
            }
        }

        /**
         * Stops at the first checked item.
         */
        private boolean hasSelectedItems() {
            boolean found = false;
            for (int i = 0; i < getCount(); ++i) {
                if (getItem(i).mIsChecked == 1) {
                    found = true;
                    break;
                }
            }

            return found;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public FileInfoItem getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable across list changes.
            return i;
        }

        /**
         * Inflates a grid layout when the parent is a GridView (viewType 1) and a list layout
         * otherwise (0). Recycled views reuse their cached holder.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;

            if (view == null) { /** Fill ViewHolder */
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                int type = parent instanceof GridView ? 1 : 0;
                int theme;

                if(type == 1)
                    theme = ThemeHelper.getThemeRes(getContext(), ThemeHelper.theme_Style_GridViewItem);
                else
                    theme = ThemeHelper.getThemeResForThumbnail(getContext(), ThemeHelper.theme_Thumbnailstyle_listviewitem);

                view = inflater.inflate(theme, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.viewType = type;
                viewHolder.textTitle = view.findViewById(R.id.text_title);
                viewHolder.textDesc = view.findViewById(R.id.text_desc);
                viewHolder.textDuration = view.findViewById(R.id.text_duration);
                viewHolder.textTag = view.findViewById(R.id.text_tag);
                viewHolder.imageView = view.findViewById(R.id.image_view);
                viewHolder.checkBox = view.findViewById(R.id.checkbox);
                // Row checkboxes are always shown in search results.
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                view.setTag(viewHolder);
            } else { /** Reuse ViewHolder */
                viewHolder = (ViewHolder) view.getTag();
            }

            // Replaced on every bind because a recycled checkbox would otherwise write to the row
            // it showed before. It is set before setChecked below, so that call only writes back
            // the value the item already has.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b) mItems.get(position).mIsChecked = 1;
                    else mItems.get(position).mIsChecked = 0;
                }
            });

            final FileInfoItem item = getItem(position);
            mPicassoHandler.loadTo(Uri.fromFile(item.mFile), viewHolder.imageView, this);

            if(item.mIsChecked == 1) viewHolder.checkBox.setChecked(true);
            else viewHolder.checkBox.setChecked(false);

            updateItemView(item, viewHolder);

            return view;
        }

        /**
         * The duration is shown only when it is positive; otherwise it is reset to "0" and hidden.
         */
        private void updateItemView(final FileInfoItem item, ViewHolder viewHolder) {
            viewHolder.textTitle.setText(item.getTitle());

            if (viewHolder.viewType == 0)
                updateListItemView(item, viewHolder);
            else
                updateGridItemView(item, viewHolder);

            if(item.getDuration() > 0) {
                viewHolder.textDuration.setText(Utils.formatDuration(item.getDuration()));
                viewHolder.textDuration.setVisibility(View.VISIBLE);
            } else {
                viewHolder.textDuration.setText("0");
                viewHolder.textDuration.setVisibility(View.GONE);
            }
        }

        /**
         * List rows hide the description when there is no info to show, and hide the tag when it
         * is empty. mTag must not be null.
         */
        private void updateListItemView(FileInfoItem item, ViewHolder viewHolder) {
            {
                Spanned spanned = item.getSpannedInfo(mContext, true);
                if (spanned != null){
                    viewHolder.textDesc.setText(spanned);
                    viewHolder.textDesc.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.textDesc.setText("");
                    viewHolder.textDesc.setVisibility(View.GONE);
                }
            }

            {
                viewHolder.textTag.setText(item.mTag);
                if(item.mTag.isEmpty()) viewHolder.textTag.setVisibility(View.GONE);
                else viewHolder.textTag.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Grid rows always show both text views. With info present, the tag line shows mTag, or
         * the file length once metadata is parsed and mTag is empty. Without info, that value
         * moves to the description and the tag is blanked.
         */
        private void updateGridItemView(FileInfoItem item, ViewHolder viewHolder) {
            Spanned spanned = item.getSpannedInfo(mContext, false);

            if(spanned != null) {
                viewHolder.textDesc.setText(spanned);
                String tag = item.mTag;

                if(item.mTag.isEmpty() && item.mMetaInfo.isParsed())
                    tag = item.getFileLength(mContext);

                viewHolder.textTag.setText(tag);
            } else {
                String desc = item.mTag;
                if(item.mTag.isEmpty() && item.mMetaInfo.isParsed())
                    desc = item.getFileLength(mContext);

                viewHolder.textDesc.setText(desc);
                viewHolder.textTag.setText("");
            }

            viewHolder.textDesc.setVisibility(View.VISIBLE);
            viewHolder.textTag.setVisibility(View.VISIBLE);
        }

        /**
         * Used by the context menu; each call redraws the rows.
         */
        void select(int position) {
            getItem(position).mIsChecked = 1;
            notifyDataSetChanged();
        }

        void deselect(int position) {
            getItem(position).mIsChecked = 0;
            notifyDataSetChanged();
        }

        /**
         * Only entries that FileUtils.isFile accepts are checked; others keep their current state.
         */
        void selectAll() {
            for (FileInfoItem item :
                    mItems) {
                if (FileUtils.isFile(item.getFile()))
                    item.mIsChecked = 1;
            }
            notifyDataSetChanged();
        }

        /**
         * Pass false when another refresh follows anyway, as showFilesInternal does before asking
         * the presenter to refresh.
         */
        void deselectAll(boolean refresh) {
            for (FileInfoItem item :
                    mItems) {
                item.mIsChecked = 0;
            }
            if(refresh) notifyDataSetChanged();
        }

        /**
         * viewType is fixed at inflation: 1 for grid and 0 for list.
         */
        private class ViewHolder {
            TextView textTitle;
            TextView textDesc;
            TextView textDuration;
            TextView textTag;
            ImageView imageView;
            CheckBox checkBox;
            int viewType;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Builds the views onActivityCreated relies on; "searchfile" is passed to the toolbar
        // helper alongside the layout.
        final View view = inflater.inflate(R.layout.fm_searchfiles, container, false);

        mCombineView = new CombineView(view);

        //Initialize toolbar
        final LinearLayout toolbarLayout = view.findViewById(R.id.layout_toolbar);
        mToolbar = new ToolbarHelper(toolbarLayout, "searchfile");

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Clears the menu so it holds only this fragment's items.
        menu.clear();
        inflater.inflate(R.menu.mn_searchfiles, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown ids also return true, so every options item counts as handled here.
        switch (item.getItemId()) {
            case R.id.action_viewtype:
                mCombineView.nextViewType();

                // The icon shows the mode a further tap switches to: grid while the list is shown,
                // list while the grid is shown.
                if(mCombineView.getViewType() == 0)
                    item.setIcon(R.drawable.ic_view_grid);
                else item.setIcon(R.drawable.ic_view_list);
                return true;

            case R.id.action_toolbar:
                mToolbar.nextState();
                // Request menu redraw.
                getActivity().invalidateOptionsMenu();
                return true;

            case R.id.action_addtoplaylist: {
                if(mAdapter.hasSelectedItems()) {
                    handleAddToPlaylist();
                } else Toast.makeText(getContext(), R.string.noselectedfiles_desc, Toast.LENGTH_SHORT).show();
            }
            return true;

            case R.id.action_deletefiles: {
                if(mAdapter.hasSelectedItems()) {
                    handleDeleteForever();
                } else Toast.makeText(getContext(), R.string.noselectedfiles_desc, Toast.LENGTH_SHORT).show();
            }
            return true;

            default: return true;
        }
    }

    @Override
    public void onDestroy() {
        // Stops adapter work before the presenter, then lets the framework finish.
        mAdapter.stop();
        mPresenter.stop();
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.cm_searchfiles, menu);
    }

    /**
     * Hands the file name and its player type to the remote playback helper.
     */
    private void handleRemotePlay(int position) {
        final FileInfoItem item = mAdapter.getItem(position);
        RemotePlaybackHelper remotePlaybackHelper = new RemotePlaybackHelper(getActivity(), FileUtils.getFileName(item.mFile), FileUtils.getSubType(Uri.fromFile(item.getFile())));
        remotePlaybackHelper.start();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the long-pressed row's index in the adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.action_select: {
                mAdapter.select(info.position);
                return true;
            }

            case R.id.action_deselect: {
                mAdapter.deselect(info.position);
                return true;
            }

            case R.id.action_play: {
                playCurrentItem(info.position);
                return true;
            }

            case R.id.action_playall: {
                // Plays the whole result list, starting from the long-pressed row.
                mPresenter.playItems(mAdapter.mItems, info.position);
                return true;
            }

            case R.id.action_remoteplay: {
                handleRemotePlay(info.position);
                return true;
            }

            case R.id.action_shareto: {
                FileSharing.shareTo(getActivity(), mAdapter.getItem(info.position).mFile);
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void updateAfterDeleting(List<FileInfoItem> fileInfoList, int deletedCount, int requestCount) {
        mAdapter.mItems.removeAll(fileInfoList);
        mAdapter.notifyDataSetChanged();

        if(deletedCount != requestCount) {
            Toast.makeText(getContext(), String.format(getString(R.string.deletepartoffilesreport), requestCount, deletedCount), Toast.LENGTH_LONG).show();
        } else {
            if (requestCount == 1)
                Toast.makeText(getContext(), String.format(getString(R.string.deleteonefilereport), requestCount), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getContext(), String.format(getString(R.string.deleteallfilesreport), requestCount), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if(mCurrentType != MediaType.ANY) {
            mPresenter.playItems(mAdapter.mItems, i);
        } else playCurrentItem(i);
    }

    @Override
    public boolean onToolBarItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_playall: {
                mPresenter.playItems(mAdapter.mItems, 0);
                return true;
            }

            case R.id.action_selectall: {
                mAdapter.selectAll();
                return true;
            }

            case R.id.action_deselectall: {
                mAdapter.deselectAll(true);
                return true;
            }

            case R.id.action_filter: {
                handleFileFilter();
            }
            return true;

            case R.id.action_addtoplaylist: {
                if(mAdapter.hasSelectedItems()) {
                    handleAddToPlaylist();
                } else Toast.makeText(getContext(), R.string.noselectedfiles_desc, Toast.LENGTH_SHORT).show();

            }
            return true;

            default:
                return true;
        }
    }

    private void handleDeleteForever() {
        // When the hide preference is set, only the short message shows and the checkbox is
        // hidden. Otherwise the details are appended and the checkbox is offered.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = getLayoutInflater().inflate(R.layout.dialog_helpinfo_with_checkbox, (ViewGroup)getView().findViewById(R.id.dlg_typeselector));
        final CheckBox cb = view.findViewById(R.id.cb_hideinfo);
        boolean value = PreferencesHandler.getBoolean(getContext(), getString(R.string.pref_key_deletefiles_hidemessage), false);
        cb.setText(R.string.hidemessage);

        TextView tv = view.findViewById(R.id.text_message);
        if(value) {
            tv.setText(R.string.deletefiles_msg);

            cb.setVisibility(View.GONE);
        } else {
            String desc = getString(R.string.deletefiles_msg) + "\n\n" + getString(R.string.deletefiles_details);
            tv.setText(desc);

            cb.setVisibility(View.VISIBLE);
            cb.setChecked(value);

            // Saves the preference on each toggle, even if the dialog is then cancelled.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    PreferencesHandler.putBoolean(getContext(), getString(R.string.pref_key_deletefiles_hidemessage), b);
                }
            });
        }

        builder.setTitle(R.string.deletefiles)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteFilesForever();
                    }
                });

        AlertDialog dialog = builder.create();
        ViewUtils.setDialogTransparent(dialog);
        dialog.show();
    }

    /**
     * Sends every checked row to the presenter for deletion.
     */
    private void deleteFilesForever() {
        List<FileInfoItem> fileInfoList = new ArrayList<>();
        for(int i = 0; i < mAdapter.getCount(); ++i) {
            FileInfoItem item = mAdapter.getItem(i);
            if (item.mIsChecked == 1)
                fileInfoList.add(item);
        }
        mPresenter.deleteFiles(fileInfoList);
    }

    @Override
    public void setPresenter(@NonNull SearchFilesContract.Presenter presenter) {
        mPresenter = presenter;
    }

    /**
     * Lists playlists of the current type and pre-checks those already in the filter. Changes go
     * to a working copy, so Cancel leaves the filter untouched.
     */
    private void handleFileFilter() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final List<String> playlists = XmlPlaylistParser.readPlaylistsNameList(mCurrentType, MediaType.ANY, false);
        boolean selected[] = new boolean[playlists.size()];

        for(int i =0; i < playlists.size(); ++i)
            selected[i] = mPresenter.getFilter().contains(playlists.get(i));

        final List<String> selectedplaylist = new ArrayList<>();
        selectedplaylist.addAll(mPresenter.getFilter());
        CharSequence[] items = playlists.toArray(new CharSequence[playlists.size()]);

        builder.setTitle(getString(R.string.fe_filefilter_desc))
                .setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        if(b) selectedplaylist.add(playlists.get(i));
                        else selectedplaylist.remove(playlists.get(i));
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        List<String> filter = mPresenter.getFilter();

                        // Order is ignored: filter [A, B] and selection [B, A] count as unchanged,
                        // so no new search runs. Only a real change overwrites the presenter's
                        // list, stores it and searches again.
                        if (filter.size() != selectedplaylist.size() || !filter.containsAll(selectedplaylist)) {
                            filter.clear();
                            filter.addAll(selectedplaylist);
                            mPresenter.setFilter(filter);
                            refresh();
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        ViewUtils.setDialogTransparent(dialog);
        dialog.show();
    }

    /**
     * With clearSearchKeyword true, the given list replaces the results. With false, the current
     * rows stay, their checks are cleared without a redraw, and the presenter refreshes them.
     */
    private void showFilesInternal(List<FileInfoItem> files, boolean clearSearchKeyword) {
        if (clearSearchKeyword) {
            if((files == null) || (files.size() == 0)) {
                mTextNotification.setVisibility(View.VISIBLE);
                mAdapter.updateAdapter(files, mCurrentType);
            } else {
                mTextNotification.setVisibility(View.GONE);
                mAdapter.updateAdapter(files, mCurrentType);
            }
        } else {
            if((mAdapter.mItems == null) || ((mAdapter.mItems != null) && (mAdapter.mItems.size() == 0))) {
                mTextNotification.setVisibility(View.VISIBLE);
            } else {
                mTextNotification.setVisibility(View.GONE);
            }

            mAdapter.deselectAll(false);
            mPresenter.refresh(mAdapter.mItems);
        }
    }

    /**
     * Code 0 creates and shows a non-cancellable spinner, or resets its message if it exists. Code
     * 1 appends the "(written/total)" progress text to the message. Code 2 dismisses and drops the dialog. Other
     * codes are ignored.
     */
    @Override
    public void showWriteFilesToPlaylistProgressDialog(int what, String name) {
        switch (what) {
            case DIALOG_CREATE: {
                // An existing dialog is reused so repeated create calls never stack dialogs.
                if (mDialog == null) {
                    mDialog = new ProgressDialog(getContext());
                    mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mDialog.setMessage(getString(R.string.creatingplaylist));
                    mDialog.setCancelable(false);
                    mDialog.setCancelable(false);
                    mDialog.show();
                } else {
                    mDialog.setMessage(getString(R.string.creatingplaylist));
                }
            }
            break;

            case DIALOG_UPDATE: {
                if (mDialog != null) {
                    mDialog.setMessage(getString(R.string.creatingplaylist) + name);
                }
            }
            break;

            case DIALOG_DISMISS: {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void showFiles(final List<FileInfoItem> files, final boolean flag) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFilesInternal(files, flag);
            }
        });
    }

    @Override
    public void refreshFilelist() {
        // Redraws rows without changing the list.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putString("mediaType", mCurrentType.typeName());
        outState.putStringArrayList("fileFilter", new ArrayList<String>(mPresenter.getFilter()));
    }

    @Override
    public void onResume() {
        // The presenter is started on every resume, not only on the first.
        super.onResume();
        mPresenter.start();
    }

    public static SearchFilesFragment newInstance() {
        return new SearchFilesFragment();
    }

    @Override
    public void refresh() {
        handleSearch();
    }

    /**
     * Wires every toolbar control inside the helper's layout, then sets the type icon from
     * preferences.
     */
    private void initToolbar() {
        ImageButton buttonFilter = (ImageButton) mToolbar.getLayout().findViewById(R.id.button_filter);
        buttonFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleFileFilter();
            }
        });

        ImageButton buttonSelectAll = (ImageButton) mToolbar.getLayout().findViewById(R.id.button_selectall);
        buttonSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdapter.selectAll();
            }
        });

        ImageButton buttonDeselectAll = (ImageButton) mToolbar.getLayout().findViewById(R.id.button_deselectall);
        buttonDeselectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdapter.deselectAll(true);
            }
        });

        ImageButton buttonAddTo = (ImageButton) mToolbar.getLayout().findViewById(R.id.button_addto);
        buttonAddTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAddToPlaylist();
            }
        });

        ImageButton buttonPlayAll = (ImageButton) mToolbar.getLayout().findViewById(R.id.button_playall);
        buttonPlayAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.playItems(mAdapter.mItems, 0);
            }
        });

        // The main button group and the more button alternate: touching the keyword field shows
        // only the more button, and the more button or a search restores the group.
        final LinearLayout layoutButtonGroup = (LinearLayout) mToolbar.getLayout().findViewById(R.id.layout_mainbuttongroup);
        final ImageButton buttonMoreButton = (ImageButton) mToolbar.getLayout().findViewById(R.id.button_morebuttons);

        buttonMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutButtonGroup.setVisibility(View.VISIBLE);
                buttonMoreButton.setVisibility(View.GONE);
            }
        });

        mButtonType = (ImageButton) mToolbar.getLayout().findViewById(R.id.button_type);
        mButtonType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getContext(), mButtonType);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.mn_searchfiles_popup, popup.getMenu());
                popup.setGravity(Gravity.END);

                // Reaches the popup's private helper by reflection to force menu icons to show; on
                // any failure the menu shows without icons.
                try {
                    Field field = PopupMenu.class.getDeclaredField("mPopup");
                    field.setAccessible(true);
                    Object menuHelper = field.get(popup);
                    Class[] argTypes = new Class[]{boolean.class};
                    menuHelper.getClass().getDeclaredMethod("setForceShowIcon", argTypes).invoke(menuHelper, true);
                } catch (Exception e) {
                    // Icons can't be forced to display; the menu is shown without them.
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem it) {
                        MediaType type = MediaType.ANY;

                        switch (it.getItemId()) {
                            case R.id.action_audio: {
                                type = MediaType.AUDIO;
                            }
                            break;

                            case R.id.action_video: {
                                type = MediaType.VIDEO;
                            }
                            break;

                            case R.id.action_image: {
                                type = MediaType.IMAGE;
                            }
                            break;

                            case R.id.action_alltypies:
                            default:
                                type = MediaType.ANY;
                                break;
                        }

                        // Choosing the same type does nothing. A new type clears the filter,
                        // because the filter dialog lists only playlists of the current type, and
                        // then searches again.
                        if(type != mCurrentType) {
                            updateCurrentType(type);
                            mPresenter.setFilter(new ArrayList<String>());
                            handleSearch();
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });

        mTextKeyWord = (EditText) mToolbar.getLayout().findViewById(R.id.text_keyword);
        mTextKeyWord.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView search, int actionId, KeyEvent event) {
                // Returning false for DONE keeps the default handling. Every other editor action
                // is consumed and does nothing.
                if(actionId == EditorInfo.IME_ACTION_DONE) return false;
                else return true;
            }
        });

        mTextKeyWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutButtonGroup.setVisibility(View.GONE);
                buttonMoreButton.setVisibility(View.VISIBLE);
            }
        });

        mTextKeyWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                layoutButtonGroup.setVisibility(View.GONE);
                buttonMoreButton.setVisibility(View.VISIBLE);
            }
        });

        mButtonSearch = (ImageButton) mToolbar.getLayout().findViewById(R.id.button_search);
        mButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard and restores the button group. Any failure there is ignored,
                // so the search still runs.
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    layoutButtonGroup.setVisibility(View.VISIBLE);
                    buttonMoreButton.setVisibility(View.GONE);
                } catch (Exception e) {}
                handleSearch();
            }
        });

        updateToolbar();
    }

    /**
     * Changes the field and icon only; handleSearch is what saves the type to preferences.
     */
    private void updateCurrentType(MediaType type) {
        mCurrentType = type;

        switch (mCurrentType) {
            case AUDIO:
                mButtonType.setImageResource(R.drawable.ic_menu_audioplaylist_grey);
                break;

            case VIDEO:
                mButtonType.setImageResource(R.drawable.ic_menu_videoplaylist_grey);
                break;

            case IMAGE:
                mButtonType.setImageResource(R.drawable.ic_menu_imageplaylist_grey);
                break;

            case ANY:
            default:
                mButtonType.setImageResource(R.drawable.ic_menu_all);
                break;
        }
    }

    private void updateToolbar() {
        updateCurrentType(MediaType.Companion.getType(
                PreferencesHandler.getString(getContext(), "search.mediatype", MediaType.ANY.typeName())));
    }

    /**
     * Saves the keyword and type even when the keyword is empty, so the next onActivityCreated
     * shows the notification. An empty keyword starts no search and the current rows stay.
     */
    private void handleSearch() {
        PreferencesHandler.putString(getContext(), "search.keyword", mTextKeyWord.getText().toString());
        PreferencesHandler.putString(getContext(), "search.mediatype", mCurrentType.typeName());

        if(!mTextKeyWord.getText().toString().isEmpty())
            mPresenter.searchFiles(mTextKeyWord.getText().toString(), mCurrentType);
    }
}
