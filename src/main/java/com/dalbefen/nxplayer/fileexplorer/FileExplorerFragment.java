/*
 * Shows the files and folders of one directory in a list or grid, and lets the user browse, play,
 * share, import playlists and add media files to playlists. The fragment is the view side of a
 * presenter pair. User actions call into FileExplorerContract.Presenter, and the presenter answers
 * through showItems, showCurrentFolder and showFavouriteState, which switch to the UI thread
 * before touching views. The inner FileInfoAdapter holds the displayed FileInfoItem list and a
 * pending scroll position. Each navigation step first records the position to restore, then asks
 * the presenter for the new folder, and the adapter applies that position when the new list
 * arrives.
 */
package com.dalbefen.nxplayer.fileexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.base.BaseFragment;
import com.dalbefen.nxplayer.common.FileSharing;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PicassoHandler;
import com.dalbefen.nxplayer.common.RemotePlaybackHelper;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.dalbefen.nxplayer.common.ViewUtils;
import com.dalbefen.nxplayer.common.XmlPlaylistParser;
import com.dalbefen.nxplayer.data.Injection;
import com.dalbefen.nxplayer.mainui.OnLoadFragmentHandler;
import com.dalbefen.nxplayer.player.PlayerIntent;
import com.dalbefen.nxplayer.sort.FilesSortingType;
import com.dalbefen.nxplayer.sort.SortingOrder;
import com.dalbefen.nxplayer.widget.CombineView;
import com.dalbefen.nxplayer.widget.ToolbarHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Acts as the contract's View, handles item clicks for the CombineView, and is the host-visible
 * BaseFragment that can consume back presses while inside a subfolder.
 */
public class FileExplorerFragment extends Fragment implements BaseFragment, FileExplorerContract.View,
        AdapterView.OnItemClickListener {
    private static final String TAG = "FileExplorerFragment";
    private static final String ARG_SECTION_NUMBER = "section_number";

    private CombineView mCombineView = null;
    private FileInfoAdapter mAdapter;
    private FileExplorerContract.Presenter mPresenter;
    private OnLoadFragmentHandler mHandler = null;

    private ToolbarHelper mToolbar;
    private TextView mTextFolder;
    private Button mButtonSort;
    private ImageButton mButtonOrder;
    private ImageButton mButtonFavorite;

    /**
     * Path of the folder being shown. It is set by showCurrentFolderInternal and by the breadcrumb
     * popup, saved under "fileName" in onSaveInstanceState, and restored in onActivityCreated.
     */
    private String mCurrentFolder;
    /**
     * Mirrors the favourite state last pushed by the presenter; the star button sends the opposite
     * value so each tap toggles it.
     */
    private boolean mIsFav = false;
    /**
     * Holds one saved scroll position per folder level entered through handleOpenFolder. It is
     * popped by onBackPressed and by breadcrumb jumps, and cleared when jumping to a favourite,
     * because after such a jump the stack no longer matches the path.
     */
    private Stack<CombineView.ViewPosition> mExploreHistory;

    /**
     * Asks for a playlist name and, if the name is new, creates a playlist typed by this file's
     * media type and subtype, then adds the file to it; files whose type is ANY are ignored.
     */
    private void addFileToNewPlaylist(final int index) {
        final MediaType mediaType = FileUtils.getMediaType(Uri.fromFile(mAdapter.getItem(index).getFile()));
        final MediaType subType = FileUtils.getSubType(Uri.fromFile(mAdapter.getItem(index).getFile()));
        if (mediaType == MediaType.ANY) {
            return;
        }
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
                        String playlistName = editText.getText().toString();
                        // An empty name closes the dialog without doing anything.
                        if (!playlistName.isEmpty()) {
                            // The duplicate check runs against every playlist name, not only those
                            // of this media type, so a name used by another media type is also
                            // refused.
                            List<String> list = new ArrayList<>(XmlPlaylistParser.readPlaylistsNameList());
                            if (list.contains(playlistName)) {
                                // 0: a playlist with this name already exists
                                reportError(0);
                            } else {
                                // The playlist must be created before addFileToPlaylist runs,
                                // since that call adds the file to a playlist by name.
                                mPresenter.addNewPlaylist(playlistName, mediaType, subType, false);
                                addFileToPlaylist(playlistName, index);
                            }
                        }
                    }
                });
        AlertDialog dlg = builder.create();
        ViewUtils.setDialogTransparent(dlg);
        dlg.show();
    }

    /**
     * Adds the file at the adapter position to the named playlist, then has the presenter refresh
     * the currently shown list so item tags can reflect the change.
     */
    private void addFileToPlaylist(final String name, final int index) {
        File file = mAdapter.getItem(index).getFile();
        mPresenter.addFileToPlaylist(file, name);
        mPresenter.refresh(mAdapter.mFileList);
    }

    /**
     * Offers only playlists that match this file's media type and subtype. If there are none, it
     * goes straight to the new-playlist dialog; otherwise it shows a chooser whose positive button
     * also leads to that dialog.
     */
    private void handleAddToPlaylist(int index) {
        final int position = index;
        MediaType mediaType = FileUtils.getMediaType(Uri.fromFile(mAdapter.getItem(position).getFile()));
        final MediaType subType = FileUtils.getSubType(Uri.fromFile(mAdapter.getItem(position).getFile()));
        if (mediaType != MediaType.ANY) {
            List<String> list = XmlPlaylistParser.readPlaylistsNameList(mediaType, subType, false);
            // Example: a file whose type has no playlists yet gets an empty list here and skips
            // the chooser.
            if (list.size() == 0) {
                addFileToNewPlaylist(position);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
                builder.setTitle(getString(R.string.dialog_fe_addto))
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addFileToPlaylist(items[which].toString(), position);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.fe_createplaylist), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addFileToNewPlaylist(position);
                            }
                        });
                AlertDialog dlg = builder.create();
                ViewUtils.setDialogTransparent(dlg);
                dlg.show();
            }
        }
    }

    /**
     * Lets the user jump to one of the saved favourite folders; the chosen index is passed back to
     * the presenter to resolve the folder.
     */
    private void handleExplore() {
        List<String> list = mPresenter.readFavouriteFolderList();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
        builder.setTitle(getString(R.string.fe_selectfolder))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The pending position must be set before the read starts, so the new list
                        // opens scrolled to the top.
                        mAdapter.updateDisplayPosition(new CombineView.ViewPosition(0,0));
                        mPresenter.readFilesInFolder(mPresenter.getFavouriteFolder(which));
                        // History refers to the folders left behind, so it is discarded after a
                        // jump that is not a step down one level.
                        mExploreHistory.clear();
                    }
                });
        AlertDialog dlg = builder.create();
        ViewUtils.setDialogTransparent(dlg);
        dlg.show();
    }

    /**
     * Hands a playlist file's absolute path to the host activity's importer; nothing happens if
     * the activity does not implement OnLoadFragmentHandler.
     */
    private void handleImportPlaylist(int index) {
        if (mHandler != null) {
            String filePath = mAdapter.getItem(index).getFile().getAbsolutePath();
            mHandler.onRequestLoadingPlaylistImporter(filePath);
        }
    }

    /**
     * Saves the current scroll position on the history stack before descending, so back or the
     * breadcrumb can restore it, and opens the subfolder at the top.
     */
    private void handleOpenFolder(int index) {
        File file = mAdapter.getItem(index).getFile();
        mExploreHistory.push(mCombineView.getViewPosition());
        mAdapter.updateDisplayPosition(new CombineView.ViewPosition(0,0));
        mPresenter.readFilesInFolder(file);
    }

    /**
     * Starts remote playback of the item, passing the helper the FileUtils name of the file and
     * its subtype.
     */
    private void handleRemotePlay(int index) {
        FileInfoItem fileInfoItem = mAdapter.getItem(index);
        RemotePlaybackHelper helper = new RemotePlaybackHelper(getActivity(), FileUtils.getFileName(fileInfoItem.mFile),
                FileUtils.getSubType(Uri.fromFile(fileInfoItem.getFile())));
        helper.start();
    }

    /**
     * Wires the toolbar: the folder label opens a breadcrumb popup, the star toggles the folder's
     * favourite state, and the sort and order buttons change and persist the file sorting. Must
     * run after onCreateView has created mToolbar.
     */
    private void initToolbar() {
        mTextFolder = (TextView) mToolbar.getLayout().findViewById(R.id.text_folder);
        mTextFolder.setOnClickListener(new View.OnClickListener() {
            // The storage roots are read once, when the listener is created, and mark where the
            // breadcrumb walk stops.
            private List<String> rootFolders = FileUtils.getAllStorages(getContext());
            private List<FolderItem> mFolderItems = new ArrayList<>();

            // Rebuilds the breadcrumb from mCurrentFolder upward, prepending each level, so index
            // 0 is the outermost entry and the last index is the current folder. The walk stops at
            // the first path found in rootFolders, which is titled with its full path, or when
            // there is no parent left.
            private void updateFolders() {
                mFolderItems.clear();
                File file = new File(mCurrentFolder);
                String filePath = mCurrentFolder;
                boolean bReachingRoot = false;
                do {
                    // When the walk has not reached a root, the next path compared is the
                    // FileUtils name of the parent, so a match requires that string to equal a
                    // root entry.
                    if (rootFolders.contains(filePath)) {
                        bReachingRoot = true;
                        mFolderItems.add(0, new FolderItem(filePath, filePath));
                    } else {
                        mFolderItems.add(0, new FolderItem(file.getName(), filePath));
                        file = file.getParentFile();
                        // With no parent, filePath keeps its last value and the loop condition
                        // ends the walk.
                        if (file != null) {
                            filePath = FileUtils.getFileName(file);
                        }
                    }
                } while (file != null && !bReachingRoot);
            }

            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getContext(), mTextFolder);
                Menu menu = popupMenu.getMenu();
                updateFolders();
                // Each menu item id is its index in mFolderItems, and onMenuItemClick relies on
                // that to know how many levels to go up.
                for (int n = 0; n < mFolderItems.size(); n++) {
                    menu.add(Menu.NONE, n, Menu.NONE, mFolderItems.get(n).mTitle);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int lastIndex = mFolderItems.size() - 1;
                        int index = item.getItemId();
                        // Tapping the current folder, which is the last entry, does nothing.
                        if (index != lastIndex) {
                            CombineView.ViewPosition saveWidgetPosition = new CombineView.ViewPosition(0, 0);
                            // Pops one history entry per level climbed and keeps the last one
                            // popped. Example: with four entries and entry 1 tapped, lastIndex is
                            // 3, so two positions are popped and the second, saved while viewing
                            // entry 1's folder, is restored. A shorter stack falls back to the
                            // top.
                            while (index < lastIndex) {
                                saveWidgetPosition = mExploreHistory.size() > 0 ? mExploreHistory.pop()
                                            : new CombineView.ViewPosition(0, 0);
                                index++;
                            }
                            mAdapter.updateDisplayPosition(saveWidgetPosition);
                            // The path is taken from the entry again because index was advanced by
                            // the loop.
                            mCurrentFolder = mFolderItems.get(item.getItemId()).mPath;
                            mPresenter.readFilesInFolder(new File(mCurrentFolder));
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }

            class FolderItem {
                String mTitle;
                String mPath;

                public FolderItem(String title, String path) {
                    mTitle = title;
                    mPath = path;
                }
            }
        });

        mButtonFavorite = (ImageButton) mToolbar.getLayout().findViewById(R.id.button_favorite);
        // Set before any state arrives from the presenter; showFavouriteStateInternal overwrites
        // it.
        mIsFav = true;
        mButtonFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the opposite of the current state; the star image changes only when the
                // presenter calls showFavouriteState.
                mPresenter.updateFavoriteFolderList(new File(mCurrentFolder), !mIsFav);
            }
        });

        mButtonSort = (Button) mToolbar.getLayout().findViewById(R.id.button_sort);
        mButtonOrder = (ImageButton) mToolbar.getLayout().findViewById(R.id.button_order);

        mButtonSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getContext(), mButtonSort);
                Menu menu = popupMenu.getMenu();
                menu.add(FilesSortingType.NAME.typeNameForDisplay(getContext()));
                menu.add(FilesSortingType.MODIFIED.typeNameForDisplay(getContext()));
                popupMenu.setGravity(Gravity.END);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String itemName = item.getTitle().toString();
                        boolean bChanged = false;
                        // Sorting types are matched by their display names, and the button text
                        // holds the current one, so picking the active type does nothing. Any
                        // title other than the NAME display name is taken as MODIFIED.
                        if (!mButtonSort.getText().toString().equals(itemName)) {
                            bChanged = true;
                            FilesSortingType type = itemName.equals(
                                    FilesSortingType.NAME.typeNameForDisplay(getContext())) ?
                                    FilesSortingType.NAME : FilesSortingType.MODIFIED;
                            FilesSortingType.Companion.setDefaultType(getContext(), type);
                        }
                        if (bChanged) {
                            updateToolbar();
                            // The existing list is re-sorted through the presenter rather than
                            // re-read from disk.
                            mPresenter.refreshWithSorting(mAdapter.mFileList);
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        mButtonOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the persisted order for the "files" key; any value other than INCREASE
                // becomes INCREASE.
                if (SortingOrder.Companion.getDefaultType(getContext(), "files") ==
                        SortingOrder.INCREASE) {
                    SortingOrder.Companion.setDefaultType(getContext(), "files",
                            SortingOrder.DECREASE);
                } else {
                    SortingOrder.Companion.setDefaultType(getContext(), "files",
                            SortingOrder.INCREASE);
                }
                updateToolbar();
                mPresenter.refreshWithSorting(mAdapter.mFileList);
            }
        });

        // Initial sync so the sort button text and order icon match the persisted settings before
        // any tap.
        updateToolbar();
    }

    public static FileExplorerFragment newInstance() {
        return new FileExplorerFragment();
    }

    /**
     * Opens the player for the file's media type with its absolute path in the "fileName" extra;
     * files of type ANY are silently ignored.
     */
    private void playCurrentItem(int index) {
        File file = mAdapter.getItem(index).getFile();
        MediaType mediaType = FileUtils.getMediaType(Uri.fromFile(file));
        if (mediaType != MediaType.ANY) {
            Intent intent = PlayerIntent.create(getContext(), mediaType);
            Bundle bundle = new Bundle();
            bundle.putString("fileName", mAdapter.getItem(index).getFile().getAbsolutePath());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Shows a caution dialog whose message is chosen by errorID.
     */
    private void reportError(int errorID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String msg;
        // 1: empty playlist name, anything else: name already exists
        if (errorID == 1) {
            msg = getString(R.string.playlistnamenull);
        } else {
            msg = getString(R.string.playlistnameexistent);
        }
        builder.setTitle(getString(R.string.caution))
                .setMessage(msg)
                .setPositiveButton(getString(R.string.ok), null);
        AlertDialog dlg = builder.create();
        ViewUtils.setDialogTransparent(dlg);
        dlg.show();
    }

    /**
     * Records the folder even when detached from a context, but only updates the label when a
     * context exists. Storage roots show their full path, and other folders show only their last
     * name segment.
     */
    private void showCurrentFolderInternal(String filePath) {
        mCurrentFolder = filePath;
        Context context = getContext();
        if (context != null) {
            List<String> storageList = FileUtils.getAllStorages(context);
            if (storageList.contains(filePath)) {
                mTextFolder.setText(filePath);
            } else {
                File file = new File(filePath);
                mTextFolder.setText(file.getName());
            }
        }
    }

    /**
     * Stores the presenter's favourite state and swaps the star between the platform's on and off
     * images.
     */
    private void showFavouriteStateInternal(boolean isFavourite) {
        mIsFav = isFavourite;
        if (isFavourite) {
            mButtonFavorite.setImageResource(android.R.drawable.btn_star_big_on);
        } else {
            mButtonFavorite.setImageResource(android.R.drawable.btn_star_big_off);
        }
    }

    /**
     * Reads the persisted sorting type and the "files" order, then shows them on the sort button
     * text and the order icon.
     */
    private void updateToolbar() {
        mButtonSort.setText(FilesSortingType.Companion.getDefaultType(getContext()).typeNameForDisplay(getContext()));
        if (SortingOrder.Companion.getDefaultType(getContext(), "files") ==
                SortingOrder.INCREASE) {
            mButtonOrder.setImageResource(R.drawable.ic_sorting_order_increase_grey);
        } else {
            mButtonOrder.setImageResource(R.drawable.ic_sorting_order_decrease_grey);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCombineView.setOnItemClickListener(this);
        mExploreHistory = new Stack<>();
        mCombineView.registerForContextMenu(this);
        // The default start folder is external storage, and a saved folder from an earlier
        // instance replaces it.
        mCurrentFolder = FileUtils.getFileName(Environment.getExternalStorageDirectory());
        if (savedInstanceState != null) {
            mCurrentFolder = savedInstanceState.getString("fileName");
        }

        // The presenter object is not stored here; this fragment reaches it through mPresenter.
        new FileExplorerPresenter(Injection.provideMediaRepository(getActivity().getApplicationContext()),
                this, getContext());
        mAdapter = new FileInfoAdapter(getContext().getApplicationContext());
        mCombineView.setAdapter(mAdapter);
        mCombineView.initViewType();
        initToolbar();
        if (mCurrentFolder != null) {
            File file = new File(mCurrentFolder);
            // A restored path that is not a directory is replaced by its parent folder.
            if (!FileUtils.isDirectory(file)) {
                file = new File(file.getParent());
            }

            mPresenter.setCurrentFolder(file);
        }
        FragmentActivity fragmentActivity = getActivity();
        // The host activity is used for playlist import only if it implements
        // OnLoadFragmentHandler; otherwise mHandler stays null and imports are skipped.
        if (fragmentActivity instanceof OnLoadFragmentHandler) {
            mHandler = (OnLoadFragmentHandler) fragmentActivity;
        }
    }

    /**
     * Returns false at a storage root, or when there is no parent, so the host handles back.
     * Otherwise it loads the parent folder, restores the saved scroll position when one exists,
     * and consumes the press.
     */
    public boolean onBackPressed() {
        if (FileUtils.getAllStorages(getContext()).contains(mCurrentFolder)) {
            return false;
        }
        File file = new File(mCurrentFolder);
        File parentFolder = file.getParentFile();
        if (parentFolder != null) {
            if (mExploreHistory.size() > 0) {
                mAdapter.updateDisplayPosition(mExploreHistory.pop());
            }
            // mCurrentFolder is not changed here; it is updated when the presenter reports the new
            // folder through showCurrentFolder.
            mPresenter.readFilesInFolder(parentFolder);
            return true;
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        switch (item.getItemId()) {
            case R.id.action_openfolder:
                handleOpenFolder(position);
                return true;

            case R.id.action_play:
                playCurrentItem(position);
                return true;

            case R.id.action_remoteplay:
                handleRemotePlay(position);
                return true;

            case R.id.action_addtoplaylist:
                handleAddToPlaylist(position);
                return true;

            case R.id.action_openplaylist:
                handleImportPlaylist(position);
                return true;

            case R.id.action_shareto:
                FileSharing.shareTo(getActivity(), mAdapter.getItem(info.position).mFile);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        MediaType mediaType = FileUtils.getMediaType(Uri.fromFile(mAdapter.getItem(position).getFile()));
        if (mediaType == MediaType.ANY) {
            if (FileUtils.isValidPlaylist(Uri.fromFile(mAdapter.getItem(position).getFile()))) {
                getActivity().getMenuInflater().inflate(R.menu.cm_fileexploring_importplaylist, menu);
            } else {
                getActivity().getMenuInflater().inflate(R.menu.cm_fileexploring_openfolder, menu);
            }
        } else {
            getActivity().getMenuInflater().inflate(R.menu.cm_fileexploring_addtoplaylist, menu);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears entries left by other fragments before inflating this screen's menu.
        menu.clear();
        inflater.inflate(R.menu.mn_fileexploring, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enables onCreateOptionsMenu and onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fm_fileexploring, container, false);
        // mCombineView and mToolbar are created here and used later by onActivityCreated and
        // initToolbar.
        mCombineView = new CombineView(rootView);

        LinearLayout layoutToolbar = rootView.findViewById(R.id.layout_toolbar);
        mToolbar = new ToolbarHelper(layoutToolbar, "files");
        return rootView;
    }

    /**
     * Stops the presenter and cancels pending thumbnail loads before the fragment is torn down.
     */
    @Override
    public void onDestroy() {
        mPresenter.stop();
        mAdapter.cancelPicasso();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (FileUtils.isDirectory(mAdapter.getItem(position).getFile())) {
            handleOpenFolder(position);
        } else {
            if (FileUtils.isValidPlaylist(Uri.fromFile(mAdapter.getItem(position).getFile()))) {
                handleImportPlaylist(position);
            } else {
                playCurrentItem(position);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_explore:
                handleExplore();
                break;
            case R.id.action_toolbar:
                mToolbar.nextState();
                // Invalidating the menu makes onPrepareOptionsMenu update the toolbar item's icon
                // and title to the new visibility.
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.action_viewtype:
                mCombineView.nextViewType();
                // view type 0 is the list view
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
    public void onPermissionGranted() {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            MenuItem item = menu.findItem(R.id.action_viewtype);
            if (mCombineView.getViewType() == 0)  {
                item.setIcon(R.drawable.ic_view_grid);
            } else {
                item.setIcon(R.drawable.ic_view_list);
            }

            MenuItem itemToolbar = menu.findItem(R.id.action_toolbar);
            if (mToolbar.isVisible()) {
                itemToolbar.setIcon(R.drawable.ic_expand_less);
                itemToolbar.setTitle(R.string.hidetoolbar);
            } else {
                itemToolbar.setIcon(R.drawable.ic_expand_more);
                itemToolbar.setTitle(R.string.showtoolbar);
            }
        }  catch (Exception e) {
            // menu or views not ready yet; ignore
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Started on every resume, and paired with stop in onDestroy rather than in onPause.
        mPresenter.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onActivityCreated reads back.
        outState.putString("fileName", mCurrentFolder);
    }

    @Override
    public void refreshFilelist() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void setPresenter(@NonNull FileExplorerContract.Presenter presenter) {
        mPresenter = presenter;
    }

    /**
     * These show methods post their work to the UI thread, so the presenter may call them from any
     * thread. When the fragment has no activity, the update is dropped.
     */
    @Override
    public void showCurrentFolder(final String folderPath) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCurrentFolderInternal(folderPath);
                }
            });
        }
    }

    @Override
    public void showFavouriteState(final boolean isFavourite) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFavouriteStateInternal(isFavourite);
                }
            });
        }
    }

    @Override
    public void showItems(final List<FileInfoItem> items) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.updateAdapter(items);
                }
            });
        }
    }

    @Override
    public void update() {
        mPresenter.refresh(mAdapter.mFileList);
    }

    /**
     * Backs the list or grid with the current FileInfoItem list, loads thumbnails through
     * PicassoHandler, and holds one pending scroll position that is applied after the next list
     * replacement.
     */
    private class FileInfoAdapter extends BaseAdapter {
        private Context mContext;
        private List<FileInfoItem> mFileList;
        private PicassoHandler mPicassoHandler;
        /**
         * mPosition is the position to restore; mUpdateDisplay says whether it is still waiting to
         * be applied by updateAdapter.
         */
        private CombineView.ViewPosition mPosition;
        private boolean mUpdateDisplay;

        class ViewHolder {
            /**
             * 0 for a list row and 1 for a grid cell, fixed when the view is first inflated so
             * recycled views keep their layout kind.
             */
            int viewType;
            TextView textView;
            TextView textTag;
            ImageView imageView;
            int position;
        }

        FileInfoAdapter(Context context) {
            mContext = context;
            mFileList = new ArrayList<>();
            mPicassoHandler = PicassoHandler.newInstance(mContext);
        }

        /**
         * Cancels loads using the same adapter reference that getView passes to loadTo.
         */
        void cancelPicasso() {
            mPicassoHandler.cancel(this);
        }

        @Override
        public int getCount() {
            return mFileList.size();
        }

        @Override
        public FileInfoItem getItem(int position) {
            return mFileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids are not stable across list replacements.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // The layout kind is chosen by whether the parent is a GridView, and the row or
                // cell layout comes from the current theme.
                int type = parent instanceof GridView ? 1 : 0;
                int layoutId = type == 0 ? ThemeHelper.getThemeResForThumbnail(getContext(),
                        ThemeHelper.theme_Thumbnailstyle_listviewitem) : ThemeHelper.getThemeRes(getContext(),
                        ThemeHelper.theme_Style_GridViewItem);
                convertView = inflater.inflate(layoutId, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.viewType = type;
                viewHolder.textView = convertView.findViewById(R.id.text_title);
                viewHolder.textTag = convertView.findViewById(R.id.text_desc);
                viewHolder.imageView = convertView.findViewById(R.id.image_view);
                viewHolder.position = position;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            FileInfoItem fileInfoItem = getItem(position);

            File file = fileInfoItem.mFile;
            viewHolder.textView.setText(file.getName());
            viewHolder.textTag.setText(fileInfoItem.mTag);

            // In list mode a tag equal to "" hides its line, so rows without a tag lose the extra
            // space; grid cells always show the tag view.
            if (viewHolder.viewType == 0) {
                if ("".equals(fileInfoItem.mTag)) {
                    viewHolder.textTag.setVisibility(View.GONE);
                } else {
                    viewHolder.textTag.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.textTag.setVisibility(View.VISIBLE);
            }

            if (FileUtils.isDirectory(file)) {
                // Folder icons in grid cells get large padding. The file branch resets the padding
                // to zero because a recycled cell may still carry a folder's padding.
                if (viewHolder.viewType == 1) {
                    int padding = viewHolder.imageView.getResources().getDimensionPixelSize(R.dimen.padding_large);
                    viewHolder.imageView.setPadding(padding, padding, padding, padding);
                }
                viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                viewHolder.imageView.setImageResource(R.drawable.ic_openfolder_grey);
            } else {
                if (viewHolder.viewType == 1) {
                    viewHolder.imageView.setPadding(0, 0, 0, 0);
                }
                // File thumbnails are loaded asynchronously into the image view.
                mPicassoHandler.loadTo(Uri.fromFile(file), viewHolder.imageView, this);
            }
            return convertView;
        }

        void updateAdapter(List<FileInfoItem> allTasks) {
            // Pending loads are cancelled before the list is swapped, so images requested for the
            // old list are not delivered to recycled views.
            cancelPicasso();
            mFileList = allTasks;
            notifyDataSetChanged();
            // The saved position is applied once, after notifyDataSetChanged, so it scrolls the
            // new contents; later refreshes without a new request keep the current scroll.
            if (mUpdateDisplay) {
                mUpdateDisplay = false;
                mCombineView.setViewPosition(mPosition);
            }
        }

        /**
         * Callers must record the position before starting the folder read whose showItems result
         * should restore it.
         */
        void updateDisplayPosition(CombineView.ViewPosition pos) {
            mPosition = pos;
            mUpdateDisplay = true;
        }
    }
}
