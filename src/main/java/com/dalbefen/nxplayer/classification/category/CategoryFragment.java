/*
 * Shows the files of one media category in a list or grid, with a toolbar to filter by playlist,
 * select or deselect items, add them to playlists, play them all, and change sort type and order.
 * onCreateView builds the views, and onActivityCreated then creates the presenter, restores the
 * category and picker flag, and asks the presenter to read the category's files. The file list is
 * handed to the view through showFiles. That puts it in FileInfoAdapter, whose LoadMetaTask parses
 * each item's meta info in the background and redraws as it goes. Selection lives in each
 * FileInfoItem's mIsChecked flag, which the adapter's checkboxes write and the playlist and delete
 * actions read back in adapter order. In picker mode the menus change, the main toolbar buttons
 * are hidden and a tapped item is passed to the host's OnPickerHandler instead of being played.
 */
package com.dalbefen.nxplayer.classification.category;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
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
import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.sort.FilesSortingType;
import com.dalbefen.nxplayer.sort.SortingOrder;
import com.dalbefen.nxplayer.widget.CombineView;
import com.dalbefen.nxplayer.widget.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the click listener for the CombineView's items and as the view half of
 * CategoryContract. Every presenter call goes through mPresenter, so it must not run before
 * onActivityCreated has created the presenter.
 */
public class CategoryFragment extends Fragment
                                implements AdapterView.OnItemClickListener, CategoryContract.View {

    private static final String TAG = "CategoryFragment";
    private CategoryContract.Presenter mPresenter;

    /**
     * Read from the saved state or the fragment arguments. Its media type and subtype drive
     * playlist lookups, new playlists, file reading, the context menu and the grid info layout.
     */
    private MediaCategoryItem mCurrentCategory = null;

    /**
     * Created in onActivityCreated; its item list is the source for every selection, play and
     * delete action in this fragment.
     */
    private FileInfoAdapter mAdapter;
    /**
     * Only created by the DIALOG_CREATE step, so the update and dismiss steps depend on that
     * having run first.
     */
    private ProgressDialog mDialog = null;

    /**
     * Built in onCreateView from the toolbar layout; initToolbar looks up all its buttons inside
     * this layout.
     */
    private ToolbarHelper mToolbar = null;
    private Button mButtonSort;
    private ImageButton mButtonOrder;
    /**
     * Visible whenever the shown list is null or empty, otherwise gone; found in
     * onActivityCreated, not in onCreateView.
     */
    private TextView mTextNotification;
    /**
     * Hidden the first time showFiles delivers a list and never shown again by this class.
     */
    private TextView mTextLoading = null;
    /**
     * Wraps the inflated fragment layout; its view type decides the options menu icon and whether
     * the file info context item appears.
     */
    private CombineView mCombineView;

    /**
     * From the "isPicker" argument or saved state. It switches both menus to their picker
     * versions, hides the main toolbar buttons, leaves checkboxes at their layout default, and
     * routes item clicks to mPickerHandler.
     */
    private boolean mIsPicker = false;
    /**
     * Set only when the host activity implements OnPickerHandler; if it stays null, clicks in
     * picker mode fall back to playing the item.
     */
    private OnPickerHandler mPickerHandler = null;

    /**
     * Asks for a playlist name in a dialog. An empty name closes the dialog and does nothing. A
     * name already in use triggers the caution dialog. Otherwise the presenter creates the
     * playlist with this category's media type and subtype, and the checked files are then added
     * to it by name.
     */
    private void addFilesToNewPlaylist() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText editText = new EditText(getContext());
        editText.setTextColor(Color.WHITE);
        builder.setTitle(getString(R.string.fe_addtonewplaylist))
                .setMessage(getString(R.string.fe_inputthenameofplaylist))
                .setView(editText)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String name = editText.getText().toString();
                        if (!name.isEmpty()) {
                            // The check uses the full playlist name list rather than the per-type
                            // list used by addToPlaylist. A name already taken by a playlist of
                            // another media type is therefore rejected as well.
                            List<String> playlistsName = new ArrayList<>(XmlPlaylistParser.readPlaylistsNameList());
                            if (playlistsName.contains(name)) {
                                reportError(0);
                            } else {
                                // The playlist must be created before addFilesToPlaylist refers to
                                // it by the same name in the next call.
                                mPresenter.addNewPlaylist(name,
                                                           mCurrentCategory.getMediaType(),
                                                           mCurrentCategory.getSubType(),
                                                          false);
                                addFilesToPlaylist(name);
                            }
                        }
                    }
                });
        AlertDialog dlg = builder.create();
        ViewUtils.setDialogTransparent(dlg);
        dlg.show();
    }

    /**
     * Collects items with mIsChecked == TYPE_CHECKED in adapter order; the list is empty when nothing is
     * checked.
     */
    private void addFilesToPlaylist(String nameOfPlaylist) {

        List<FileInfoItem> checkedItems = new ArrayList<>();
        for (int idx = 0; idx < mAdapter.getCount(); ++idx) {
            FileInfoItem item = mAdapter.getItem(idx);
            if (item.mIsChecked == FileInfoItem.TYPE_CHECKED) {
                checkedItems.add(item);
            }
        }
        // On the path from handleAddToPlaylist at least one item was checked, so the list handed
        // to the presenter is not empty there.
        mPresenter.addFilesToPlaylist(checkedItems, nameOfPlaylist);
    }

    /**
     * Lists only the playlists that match this category's media type and subtype. With none, it
     * goes straight to the new-playlist name dialog. Otherwise tapping a name adds the checked
     * files to that playlist, and the positive button opens the name dialog instead.
     */
    private void addToPlaylist() {

        final List<String> playlistsName = XmlPlaylistParser.readPlaylistsNameList(mCurrentCategory.getMediaType(),
                                                                                    mCurrentCategory.getSubType(),
                                                                                    false);

        if (playlistsName.size() == 0) {
            addFilesToNewPlaylist();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The array is captured by the click listener so the tapped index maps straight back
            // to a playlist name; for example, index 1 of [Road, Gym] adds to "Gym".
            final CharSequence[] items = playlistsName.toArray(new CharSequence[playlistsName.size()]);
            builder.setTitle(getString(R.string.addtoplaylist))
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            addFilesToPlaylist(items[item].toString());
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.fe_createplaylist), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addFilesToNewPlaylist();
                        }
                    });

            AlertDialog dlg = builder.create();
            ViewUtils.setDialogTransparent(dlg);
            dlg.show();
        }
    }

    /**
     * Deletes every item whose checkbox is set, in adapter order. It is reached through
     * handleDeleteFiles when the position passed in is outside the list.
     */
    private void deleteFiles() {

        List<FileInfoItem> checkedItems = new ArrayList<>();
        for (int idx = 0; idx < mAdapter.getCount(); ++idx) {
            FileInfoItem item = mAdapter.getItem(idx);
            if (item.mIsChecked == FileInfoItem.TYPE_CHECKED) {
                checkedItems.add(item);
            }
        }
        mPresenter.deleteFiles(checkedItems);
    }

    /**
     * Deletes only the item at pos, whatever its checked flag. The caller has already checked that
     * pos is inside the list.
     */
    private void deleteOneFile(int pos) {

        List<FileInfoItem> checkedItems = new ArrayList<>();
        FileInfoItem item = mAdapter.getItem(pos);
        checkedItems.add(item);
        mPresenter.deleteFiles(checkedItems);
    }

    /**
     * Stops the playlist dialogs from opening when nothing is checked and shows a short toast
     * instead.
     */
    private void handleAddToPlaylist() {
        if (mAdapter.hasSelectedItems()) {
            addToPlaylist();
        } else {
            Toast.makeText(getContext(), R.string.noselectedfiles_desc, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Confirms a delete. pos -1 comes from the options menu and means the checked items; a list
     * position comes from the context menu and means that one file. While the hide-message
     * preference is false, the dialog adds a details paragraph and a checkbox. The checkbox writes
     * the preference as soon as it is toggled, even if the dialog is then cancelled.
     */
    private void handleDeleteFiles(int pos) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getLayoutInflater();
        // getView() must not be null here, because the inflate root is looked up inside the
        // fragment's view.
        View layout = inflater.inflate(R.layout.dialog_helpinfo_with_checkbox,
                                       (ViewGroup) getView().findViewById(R.id.dlg_typeselector));

        CheckBox cb_hideinfo = layout.findViewById(R.id.cb_hideinfo);
        boolean hideInfo = PreferencesHandler.getBoolean(getContext(),
                                                         getString(R.string.pref_key_deletefiles_hidemessage),
                                                         false);
        cb_hideinfo.setText(R.string.hidemessage);

        TextView textView = layout.findViewById(R.id.text_message);
        if (hideInfo) {
            if (pos == -1) {
                textView.setText(R.string.deletefiles_msg);
            } else {
                textView.setText(R.string.deleteonefile_msg);
            }
            cb_hideinfo.setVisibility(View.GONE);
        } else {
            if (pos == -1) {
                textView.setText(getString(R.string.deletefiles_msg) + "\n\n" +
                                                 getString(R.string.deletefiles_details));
            } else {
                textView.setText(getString(R.string.deleteonefile_msg) + "\n\n" +
                                                 getString(R.string.deleteonefile_details));
            }
            cb_hideinfo.setVisibility(View.VISIBLE);
            cb_hideinfo.setChecked(hideInfo);
            cb_hideinfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PreferencesHandler.putBoolean(getContext(),
                                                  getString(R.string.pref_key_deletefiles_hidemessage),
                                                  isChecked);
                }
            });
        }

        builder.setTitle(R.string.deletefiles)
               .setView(layout)
               .setNegativeButton(R.string.cancel, null)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // Any out-of-range position, including -1, deletes the checked items. For
                       // example, pos 3 with 10 items deletes only item 3, while pos -1 deletes
                       // whatever is checked.
                       if (pos >= 0 && pos < mAdapter.getCount()) {
                           deleteOneFile(pos);
                       } else {
                           deleteFiles();
                       }
                   }
               });
        AlertDialog dlg = builder.create();
        ViewUtils.setDialogTransparent(dlg);
        dlg.show();
    }

    /**
     * Shows this category's playlists as a multi-choice list, pre-ticking those already in the
     * presenter's filter. Ticks are gathered in a working copy that starts from the whole current
     * filter. OK writes back and reloads only when the chosen set differs.
     */
    private void handleFileFilter() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final List<String> playlistsName = XmlPlaylistParser.readPlaylistsNameList(mCurrentCategory.getMediaType(),
                                                                                   mCurrentCategory.getSubType(),
                                                                                   false);
        boolean[] checkedItems = new boolean[playlistsName.size()];
        for (int i = 0; i < playlistsName.size(); ++i) {
            checkedItems[i] = mPresenter.getFilter().contains(playlistsName.get(i));
        }

        final List<String> selectedPlaylist = new ArrayList<>();
        selectedPlaylist.addAll(mPresenter.getFilter());
        CharSequence[] items = playlistsName.toArray(new CharSequence[playlistsName.size()]);

        builder.setTitle(getString(R.string.fe_filefilter_desc))
               .setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                       if (isChecked) {
                           selectedPlaylist.add(playlistsName.get(which));
                       } else {
                           selectedPlaylist.remove(playlistsName.get(which));
                       }
                   }
               })
               .setNegativeButton(getString(R.string.cancel), null)
               .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       List<String> filter = mPresenter.getFilter();
                       // With no duplicates, equal size plus containsAll means the same set. For
                       // example, a filter of [A, B] with B unticked leaves [A], the sizes differ,
                       // and the list is reloaded.
                       if (filter.size() != selectedPlaylist.size() ||
                           !filter.containsAll(selectedPlaylist)) {

                           // The presenter's filter list is changed in place and then also passed
                           // back through setFilter.
                           filter.clear();
                           filter.addAll(selectedPlaylist);
                           mPresenter.setFilter(filter);
                           refresh();
                       }
                   }
               });
        AlertDialog dlg = builder.create();
        ViewUtils.setDialogTransparent(dlg);
        dlg.show();
    }

    /**
     * Sends the item's file name, as returned by FileUtils.getFileName, together with the category
     * subtype to the remote playback helper.
     */
    private void handleRemotePlay(int pos) {
        FileInfoItem item = mAdapter.getItem(pos);
        String filename = FileUtils.getFileName(item.mFile);
        new RemotePlaybackHelper(getActivity(), filename, mCurrentCategory.getSubType()).start();
    }

    /**
     * Flips the shared "category.fileinfo.show" preference, which defaults to true, and redraws.
     * getView reads it for grid items of non-audio categories, and onCreateContextMenu reads it
     * for the item's title.
     */
    private void handleShowHideFileInfo() {

        boolean isShow = PreferencesHandler.getBoolean(getContext(), "category.fileinfo.show", true);
        PreferencesHandler.putBoolean(getContext(), "category.fileinfo.show", !isShow);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Wires every toolbar button. It must run after mToolbar exists and after mIsPicker is known,
     * which is why onActivityCreated calls it only after reading the arguments. Button handlers
     * read mAdapter at click time.
     */
    private void initToolbar() {

        // hide the main button group for picker
        if (mIsPicker) {
            LinearLayout buttongroup = mToolbar.getLayout().findViewById(R.id.layout_mainbuttongroup);
            buttongroup.setVisibility(View.INVISIBLE);
            mToolbar.getLayout().findViewById(R.id.divider_vertical).setVisibility(View.INVISIBLE);
        }

        ImageButton button = mToolbar.getLayout().findViewById(R.id.button_filter);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFileFilter();
            }
        });

        button = mToolbar.getLayout().findViewById(R.id.button_selectall);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.selectAll();
            }
        });
        button = mToolbar.getLayout().findViewById(R.id.button_deselectall);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.deselectAll(true);
            }
        });

        button = mToolbar.getLayout().findViewById(R.id.button_addto);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAddToPlaylist();
            }
        });

        button = mToolbar.getLayout().findViewById(R.id.button_playall);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the adapter's current list starting at index 0, in its current sort order.
                mPresenter.playItems(mAdapter.mItems, 0);
            }
        });

        mButtonSort = mToolbar.getLayout().findViewById(R.id.button_sort);
        mButtonOrder = mToolbar.getLayout().findViewById(R.id.button_order);

        mButtonSort.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

               // The popup offers the two sort types by display name. The chosen title is compared
               // with the button label, so picking the active type changes nothing.
               PopupMenu pm = new PopupMenu(getContext(), mButtonSort);
               Menu menu = pm.getMenu();
               menu.add(FilesSortingType.NAME.typeNameForDisplay(getContext()));
               menu.add(FilesSortingType.MODIFIED.typeNameForDisplay(getContext()));

               pm.setGravity(Gravity.END);
               pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                   @Override
                   public boolean onMenuItemClick(MenuItem menuItem) {

                       String from = menuItem.getTitle().toString();
                       if (!mButtonSort.getText().toString().equals(from)) {
                           FilesSortingType to;
                           // The title is mapped back by display text alone: anything other than
                           // the NAME label is taken as MODIFIED.
                           if (from.equals(FilesSortingType.NAME.typeNameForDisplay(getContext()))) {
                               to = FilesSortingType.NAME;
                           } else {
                               to = FilesSortingType.MODIFIED;
                           }
                           // The new type is stored first, because updateToolbar reads it back to
                           // relabel the button. The presenter then re-sorts the items already
                           // loaded instead of reading the files again.
                           FilesSortingType.Companion.setDefaultType(getContext(), to);
                           updateToolbar();
                           mPresenter.refreshWithSorting(mAdapter.mItems);
                       }
                       return true;
                   }
               });
               pm.show();
           }
        });

        mButtonOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles between INCREASE and DECREASE under the "files" key, the same key that
                // updateToolbar reads for the icon.
                if (SortingOrder.Companion.getDefaultType(getContext(), "files") == SortingOrder.INCREASE) {
                    SortingOrder.Companion.setDefaultType(getContext(), "files", SortingOrder.DECREASE);
                } else {
                    SortingOrder.Companion.setDefaultType(getContext(), "files", SortingOrder.INCREASE);
                }
                updateToolbar();
                mPresenter.refreshWithSorting(mAdapter.mItems);
            }
        });

        // Sets the initial sort label and order icon from the stored preferences.
        updateToolbar();
    }

    /**
     * Creates a fragment in normal mode, not picker mode.
     */
    public static CategoryFragment newInstance(MediaCategoryItem category) {
        return newInstance(category, false);
    }

    public static CategoryFragment newInstance(MediaCategoryItem category, boolean isPicker) {

        CategoryFragment argFragment = new CategoryFragment();

        Bundle args = new Bundle();
        args.putParcelable("category", category);
        // The flag is stored only when true; every reader defaults to false, so a missing key
        // means normal mode.
        if (isPicker) {
            args.putBoolean("isPicker", isPicker);
        }
        argFragment.setArguments(args);

        return argFragment;
    }

    /**
     * Always shows the playlist-name-exists caution whatever errorId is; the only caller passes 0.
     */
    private void reportError(int errorId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String msg = getString(R.string.playlistnameexistent);
        builder.setTitle(getString(R.string.caution))
                .setMessage(msg)
                .setPositiveButton(getString(R.string.ok), null);
        AlertDialog dlg = builder.create();
        ViewUtils.setDialogTransparent(dlg);
        dlg.show();
    }

    /**
     * With forceupdate, the given list replaces the adapter's items, and the empty notice follows
     * that list. Without it, the current items are kept: their checks are cleared and the same
     * list is handed back to the presenter to refresh.
     */
    private void showFilesInternal(List<FileInfoItem> files, boolean forceupdate) {

        if (forceupdate) {
            if (files != null && files.size() != 0) {
                mTextNotification.setVisibility(View.GONE);
            } else {
                mTextNotification.setVisibility(View.VISIBLE);
            }
            mAdapter.updateAdapter(files, mCurrentCategory.getMediaType());
        } else {
            if (mAdapter.mItems == null || mAdapter.mItems.size() == 0) {
                mTextNotification.setVisibility(View.VISIBLE);
            } else {
                mTextNotification.setVisibility(View.GONE);
            }
            // false skips notifyDataSetChanged, so the cleared checkboxes show only on the next
            // redraw.
            mAdapter.deselectAll(false);
            mPresenter.refresh(mAdapter.mItems);
        }
    }

    /**
     * mCurrentCategory must already be set, since it is passed straight to the presenter's read
     * request.
     */
    private void updateListView() {
        mPresenter.readFilesInCategoryByType(mCurrentCategory);
    }

    /**
     * mButtonSort and mButtonOrder must have been looked up by initToolbar before this runs.
     */
    private void updateToolbar() {

        mButtonSort.setText(FilesSortingType.Companion.getDefaultType(getContext()).typeNameForDisplay(getContext()));
        if (SortingOrder.Companion.getDefaultType(getContext(), "files") == SortingOrder.INCREASE) {
            mButtonOrder.setImageResource(R.drawable.ic_sorting_order_increase_grey);
        } else {
            mButtonOrder.setImageResource(R.drawable.ic_sorting_order_decrease_grey);
        }
    }

    /**
     * Responds to the disk-full error by playing the item at posInList; getItem gives null for a
     * position outside the list.
     */
    @Override
    public void handleDiskFullError(int posInList) {
        mPresenter.playItem(mAdapter.getItem(posInList));
    }

    /**
     * The order matters: the presenter must exist before setFilter, the category and picker flag
     * before initToolbar and the first load, and the adapter before the view gets it. A saved
     * state takes priority over the arguments, so a recreated fragment keeps its filter.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState){

        super.onActivityCreated(savedInstanceState);

        mTextNotification = getView().findViewById(R.id.text_notification);

        mCombineView.setOnItemClickListener(this);

        // Create the presenter
        new CategoryPresenter(Injection.provideMediaRepository(getActivity().getApplicationContext()), this, getContext());

        if (savedInstanceState != null) {
            mCurrentCategory = savedInstanceState.getParcelable("category");
            mIsPicker = savedInstanceState.getBoolean("isPicker", false);
            // Restores the filter saved in onSaveInstanceState; the key is missing only if that
            // method never ran.
            mPresenter.setFilter(savedInstanceState.getStringArrayList("fileFilter"));
        } else {
            Bundle args = getArguments();
            if (args != null) {
                mCurrentCategory = args.getParcelable("category");
                mIsPicker = args.getBoolean("isPicker", false);
            }
        }

        mAdapter = new FileInfoAdapter(getContext().getApplicationContext());
        mCombineView.setAdapter(mAdapter);

        initToolbar();
        mCombineView.registerForContextMenu(this);
        mCombineView.initViewType();

        updateListView();

        FragmentActivity host = getActivity();
        if (host instanceof OnPickerHandler) {
            mPickerHandler = (OnPickerHandler)host;
        }
    }

    /**
     * info.position is the long-pressed item's position in the adapter, and every action below
     * works on that position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        int id = item.getItemId();
        switch (id) {
            case R.id.action_delete:
                handleDeleteFiles(info.position);
                return true;
            case R.id.action_play:
                mPresenter.playItem(mAdapter.getItem(info.position));
                return true;
            case R.id.action_playall:
                // Plays the whole current list starting at the long-pressed item instead of at the
                // top.
                mPresenter.playItems(mAdapter.mItems, info.position);
                return true;
            case R.id.action_shareto:
                FileSharing.shareTo(getActivity(), mAdapter.getItem(info.position).mFile);
                return true;
            case R.id.action_remoteplay:
                handleRemotePlay(info.position);
                return true;
            case R.id.action_select:
                mAdapter.select(info.position);
                return true;
            case R.id.action_deselect:
                mAdapter.deselect(info.position);
                return true;
            case R.id.action_info:
                handleShowHideFileInfo();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Uses the picker context menu in picker mode. The file info toggle is shown only when the
     * combine view type is not 0 and the category is not audio, and its title reflects the current
     * preference.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        getActivity().getMenuInflater().inflate(mIsPicker ? R.menu.cm_category_picker  : R.menu.cm_category, menu);

        MenuItem item = menu.findItem(R.id.action_info);
        if (mCombineView.getViewType() != 0 && mCurrentCategory.getMediaType() != MediaType.AUDIO) {
            item.setVisible(true);
            if (PreferencesHandler.getBoolean(getContext(), "category.fileinfo.show", true)) {
                item.setTitle(R.string.hidefileinfo);
            } else {
                item.setTitle(R.string.showfileinfo);
            }
        } else {
            item.setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.clear();
        // The menu is cleared first so that only this fragment's picker or normal items remain.
        inflater.inflate(mIsPicker ? R.menu.mn_category_picker : R.menu.mn_category, menu);
    }

    /**
     * Builds the combine view, loading text and toolbar helper from one inflated layout. The empty
     * notice and click listener are wired later, in onActivityCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fm_category, container, false);

        mCombineView = new CombineView(view);
        mTextLoading = view.findViewById(R.id.text_loading);

        LinearLayout toolbarLayout = view.findViewById(R.id.layout_toolbar);
        mToolbar = new ToolbarHelper(toolbarLayout, "category");

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroy() {
        // Stops pending image loads and the metadata task before the presenter is stopped.
        mAdapter.stop();
        mPresenter.stop();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The picker path needs both the flag and a host handler; it passes only the file name,
        // not the item.
        if (mIsPicker && mPickerHandler != null) {
            mPickerHandler.onFileSelected(FileUtils.getFileName(mAdapter.getItem(position).getFile()));
        } else {
            mPresenter.playItem(mAdapter.getItem(position));
        }
    }

    /**
     * Returns true for every item id, including unknown ones, so no menu selection is passed on to
     * other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {

            case R.id.action_viewtype:
                // Moves to the next view type and updates this item's icon at once, using the same
                // icon choice as onPrepareOptionsMenu.
                mCombineView.nextViewType();
                if (mCombineView.getViewType() == 0) {
                    item.setIcon(R.drawable.ic_view_grid);
                } else {
                    item.setIcon(R.drawable.ic_view_list);
                }
                return true;

            case R.id.action_deletefiles:
                if (mAdapter.hasSelectedItems()) {
                    handleDeleteFiles(-1);
                } else {
                    Toast.makeText(getContext(), R.string.noselectedfiles_desc, Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.action_toolbar:
                mToolbar.nextState();
                // Invalidating the menu makes onPrepareOptionsMenu run again, so the toolbar
                // item's icon and title follow the new state.
                getActivity().invalidateOptionsMenu();
                break;
            default:
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        try {
            MenuItem item = menu.findItem(R.id.action_viewtype);
            if (mCombineView.getViewType() == 0) {
                item.setIcon(R.drawable.ic_view_grid);
            } else {
                item.setIcon(R.drawable.ic_view_list);
            }

            MenuItem toolbarItem = menu.findItem(R.id.action_toolbar);
            // The expand-less icon with the hide title means the toolbar is currently visible.
            if (mToolbar.isVisible()) {
                toolbarItem.setIcon(R.drawable.ic_expand_less);
                toolbarItem.setTitle(R.string.hidetoolbar);
            } else {
                toolbarItem.setIcon(R.drawable.ic_expand_more);
                toolbarItem.setTitle(R.string.showtoolbar);
            }
        } catch (Exception e) {
            // the menu item may be missing from the menu
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the presenter on every resume, not only the first time.
        mPresenter.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("category", mCurrentCategory);
        outState.putBoolean("isPicker", mIsPicker);
        // The filter is saved as a new ArrayList so that it can be stored as a string array list
        // in the bundle.
        outState.putStringArrayList("fileFilter", new ArrayList<>(mPresenter.getFilter()));
    }

    @Override
    public void refresh() {
        // Requests a fresh read of the category's files.
        updateListView();
    }

    @Override
    public void refreshFilelist() {
        // Redraws the rows with the current items and does not replace the list.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void setPresenter(@NonNull CategoryContract.Presenter presenter) {
        mPresenter = presenter;
    }

    /**
     * Can be called from any thread, because the work is posted to the UI thread. When the
     * fragment has no activity, the list is dropped.
     */
    @Override
    public void showFiles(final List<FileInfoItem> files, final boolean forceupdate) {

        Activity host = getActivity();
        if (host != null) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // hide the loading hint once the files are read
                    mTextLoading.setVisibility(View.GONE);
                    showFilesInternal(files, forceupdate);
                }
            });
        }
    }

    /**
     * Step 0 creates and shows the spinner, 1 appends the "(step/total)" progress text to the
     * message, and 2 dismisses it. Steps 1 and 2 use mDialog, so step 0 must come first. Any other step is
     * ignored.
     */
    @Override
    public void showWriteFilesToPlaylistProgressDialog(int step, String progressText) {
        switch (step) {
            case DIALOG_CREATE:
                mDialog = new ProgressDialog(getContext());
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setMessage(getString(R.string.creatingplaylist));
                mDialog.setCancelable(false);
                mDialog.setCancelable(false);
                mDialog.show();
                break;
            case DIALOG_UPDATE:
                mDialog.setMessage(getString(R.string.creatingplaylist) + progressText);
                break;
            case DIALOG_DISMISS:
                mDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * A shortfall reports both the requested and the deleted counts. A full delete uses the
     * single-file message when exactly one was asked for. For example, 5 requested with 3 deleted
     * gives the partial report, and 1 of 1 gives the one-file report.
     */
    @Override
    public void updateAfterDeleting(List<FileInfoItem> files, int deletedCount, int requestedCount) {

        if (deletedCount != requestedCount) {
            Toast.makeText(getContext(), String.format(getString(R.string.deletepartoffilesreport), requestedCount, deletedCount), Toast.LENGTH_LONG).show();
        } else {
            if (requestedCount == 1) {
                Toast.makeText(getContext(), String.format(getString(R.string.deleteonefilereport), requestedCount), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), String.format(getString(R.string.deleteallfilesreport), requestedCount), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Backs the combine view with the category's items. The list is swapped as a whole in
     * updateAdapter, checked state is kept on the items, and a background task fills in meta info
     * and triggers redraws.
     */
    private class FileInfoAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * After updateAdapter this holds the caller's list itself, so the toolbar and the
         * presenter work on the same list object.
         */
        private List<FileInfoItem> mItems;
        private PicassoHandler mPicassoHandler;

        FileInfoAdapter(Context context){
            mContext = context;
            mItems = new ArrayList<>();
            mPicassoHandler = PicassoHandler.newInstance(mContext);
        }

        /**
         * Cancels the image loads that getView started with this adapter as their tag.
         */
        private void cancelPicasso() {
            mPicassoHandler.cancel(this);
        }

        /**
         * Returns true at the first checked item it finds, scanning in adapter order.
         */
        private boolean hasSelectedItems() {

            for (int idx = 0; idx < getCount(); ++idx) {
                if (getItem(idx).mIsChecked == FileInfoItem.TYPE_CHECKED) {
                    return true;
                }
            }
            return false;
        }

        /**
         * List rows (view type 0) show the full info, and the tag is hidden when empty. Grid items
         * show the short info with the tag, or the tag alone in the description when there is no
         * info. An empty tag is replaced by the file length once the meta info is parsed. Duration
         * appears only when it is greater than zero.
         */
        private void updateItemView(FileInfoItem item, CategoryFragment.FileInfoAdapter.ViewHolder viewHolder) {

            viewHolder.textTitle.setText(item.getTitle());
            if (viewHolder.viewType == 0) {
                Spanned txt_desc = item.getSpannedInfo(mContext, true);
                if (txt_desc != null) {
                    viewHolder.textDesc.setText(txt_desc);
                    viewHolder.textDesc.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.textDesc.setText("");
                    viewHolder.textDesc.setVisibility(View.GONE);
                }

                viewHolder.textTag.setText(item.mTag);
                if (item.mTag.isEmpty()) {
                    viewHolder.textTag.setVisibility(View.GONE);
                } else {
                    viewHolder.textTag.setVisibility(View.VISIBLE);
                }

            } else {
                Spanned txt_desc = item.getSpannedInfo(mContext, false);
                if (txt_desc != null ) {
                    viewHolder.textDesc.setText(txt_desc);
                    String tag = item.mTag;
                    if (item.mTag.isEmpty() && item.mMetaInfo.isParsed()) {
                        tag = item.getFileLength(mContext);
                    }
                    viewHolder.textTag.setText(tag);
                } else {
                    String tag = item.mTag;
                    if (item.mTag.isEmpty() && item.mMetaInfo.isParsed()) {
                        tag = item.getFileLength(mContext);
                    }
                    viewHolder.textDesc.setText(tag);
                    viewHolder.textTag.setText("");
                }
                viewHolder.textDesc.setVisibility(View.VISIBLE);
                viewHolder.textTag.setVisibility(View.VISIBLE);
            }
            if (item.getDuration() > 0) {
                viewHolder.textDuration.setText(Utils.formatDuration(item.getDuration()));
                viewHolder.textDuration.setVisibility(View.VISIBLE);
            } else {
                viewHolder.textDuration.setText("0");
                viewHolder.textDuration.setVisibility(View.GONE);
            }
        }

        /**
         * No range check: a position outside the list makes getItem return null.
         */
        void deselect(int pos) {
            FileInfoItem item = getItem(pos);
            item.mIsChecked = FileInfoItem.TYPE_NOCHECKED;
            notifyDataSetChanged();
        }

        /**
         * Pass false when a redraw will follow anyway, as showFilesInternal does.
         */
        void deselectAll(boolean update) {
            for (FileInfoItem item : mItems) {
                item.mIsChecked = FileInfoItem.TYPE_NOCHECKED;
            }
            if (update) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public FileInfoItem getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            if (position >= 0 && position < mItems.size()) {
                return mItems.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Chooses the layout by parent type: a GridView gives view type 1, any other parent gives
         * 0. The holder keeps that type so that reused views are bound the same way. Each bind
         * starts a thumbnail load for the item's file.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            FileInfoAdapter.ViewHolder viewHolder;
            if (convertView == null) {

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                int viewType = (parent instanceof GridView ? 1 : 0);
                int layoutId;
                if (viewType == 0) {
                    layoutId = ThemeHelper.getThemeResForThumbnail(getContext(), ThemeHelper.theme_Thumbnailstyle_listviewitem);
                } else {
                    layoutId = ThemeHelper.getThemeRes(getContext(), ThemeHelper.theme_Style_GridViewItem);
                }
                convertView = inflater.inflate(layoutId, parent, false);

                viewHolder = new FileInfoAdapter.ViewHolder();
                viewHolder.viewType = viewType;
                viewHolder.textTitle = convertView.findViewById(R.id.text_title);
                viewHolder.textDesc = convertView.findViewById(R.id.text_desc);
                viewHolder.textDuration = convertView.findViewById(R.id.text_duration);
                viewHolder.textTag = convertView.findViewById(R.id.text_tag);
                viewHolder.imageView = convertView.findViewById(R.id.image_view);
                viewHolder.checkBox = convertView.findViewById(R.id.checkbox);
                // Outside picker mode the checkbox is made visible; in picker mode it keeps
                // whatever visibility the layout gives it.
                if (!mIsPicker) {
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                }
                if (viewType == 1) {
                    viewHolder.layoutInfo = convertView.findViewById(R.id.layout_info);
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FileInfoAdapter.ViewHolder) convertView.getTag();
            }
            // The listener is replaced before setChecked below, so the recycled checkbox writes
            // into this position's item and not the one it showed before.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        mItems.get(position).mIsChecked = FileInfoItem.TYPE_CHECKED;
                    } else {
                        mItems.get(position).mIsChecked = FileInfoItem.TYPE_NOCHECKED;
                    }
               }
            });

            FileInfoItem item = getItem(position);
            mPicassoHandler.loadTo(Uri.fromFile(item.mFile), viewHolder.imageView, this);
            if (item.mIsChecked == FileInfoItem.TYPE_CHECKED) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
            updateItemView(item, viewHolder);
            // The info block is toggled only for grid items of non-audio categories, following the
            // shared show-info preference.
            if (mCurrentCategory.getMediaType() != MediaType.AUDIO && viewHolder.viewType == 1 && viewHolder.layoutInfo != null) {
                if (PreferencesHandler.getBoolean(getContext(), "category.fileinfo.show", true)) {
                    viewHolder.layoutInfo.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.layoutInfo.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        void select(int pos) {
            FileInfoItem item = getItem(pos);
            item.mIsChecked = FileInfoItem.TYPE_CHECKED;
            notifyDataSetChanged();
        }

        /**
         * Only items for which FileUtils.isFile is true get checked; any others keep their current
         * flag.
         */
        void selectAll() {
            for (FileInfoItem item : mItems) {
                if (FileUtils.isFile(item.getFile())) {
                    item.mIsChecked = FileInfoItem.TYPE_CHECKED;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Caches one inflated item's views; layoutInfo is looked up only for grid items (view type
         * 1).
         */
        private class ViewHolder {
            ImageView imageView;
            TextView textTitle;
            TextView textDesc;
            TextView textDuration;
            TextView textTag;
            CheckBox checkBox;
            LinearLayout layoutInfo;

            int viewType;
        }

        /**
         * Cancels image loads and any running metadata task, and drops the task so that a later
         * stop does nothing more.
         */
        void stop() {
            cancelPicasso();
            if (mTask != null) {
                mTask.cancel(true);
                mTask = null;
            }
        }

        /**
         * At most one metadata task is kept; updateAdapter cancels the previous one before
         * starting a new one.
         */
        private LoadMetaTask mTask = null;
        /**
         * Cancels image loads, swaps in the new list and redraws at once, then restarts metadata
         * parsing for the new list.
         */
        void updateAdapter(List<FileInfoItem> items, MediaType mediaType) {
            cancelPicasso();
            mItems = items;
            notifyDataSetChanged();

            if (mTask != null) {
                mTask.cancel(true);
            }

            mTask = new LoadMetaTask();
            mTask.execute();
        }

       /**
        * Parses each item's meta info off the UI thread and publishes every fifth count plus the
        * last. For example, 12 items publish 5, 10 and 12. Cancellation is checked after each
        * item, so at most the current item finishes after cancel.
        */
       private class LoadMetaTask extends AsyncTask<Void, Integer, Void> {

            @Override
            protected Void doInBackground(Void... voids) {

                if (mItems != null && mItems.size() > 0) {

                    int totalCount = mItems.size();
                    int count = 0;
                    for (FileInfoItem item : mItems) {
                        item.mMetaInfo.parseMeta();

                        ++count;
                        if (count % 5 == 0 || count == totalCount) {
                            publishProgress(count);
                        }
                        if (isCancelled()) {
                            break;
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                // Runs on the UI thread, and the redraw lets updateItemView show lengths and info
                // for items parsed so far.
                notifyDataSetChanged();
            }
       }
    }

    /**
     * Implemented by a host activity to receive the file name of the item tapped in picker mode.
     */
    public interface OnPickerHandler {
        void onFileSelected(String filePath);
    }
}
