/*
 * Shows the device's local playlists, both generated and backed-up ones, in a CombineView that
 * switches between list and grid, and acts as the View half of a presenter contract. onCreateView
 * builds the CombineView, onActivityCreated wires the adapter and menus and creates the presenter,
 * onResume starts the presenter and onDestroy stops it. The presenter pushes data back through
 * showItems, reportExportPlaylistError and showBackupPlaylistProgressDialog. User actions go the
 * other way: a tap opens the editor through the host activity, and the context menu plays, backs
 * up, deletes, describes or remote-plays the chosen entry, all addressed by adapter position.
 */
package com.dalbefen.nxplayer.playlistmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.base.BaseFragment;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PicassoHandler;
import com.dalbefen.nxplayer.common.RemotePlaybackHelper;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.dalbefen.nxplayer.common.Utils;
import com.dalbefen.nxplayer.common.ViewUtils;
import com.dalbefen.nxplayer.common.XmlPlaylistParser;
import com.dalbefen.nxplayer.data.Injection;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;
import com.dalbefen.nxplayer.mainui.OnLoadFragmentHandler;
import com.dalbefen.nxplayer.model.PlaylistItem;
import com.dalbefen.nxplayer.player.PlayerIntent;
import com.dalbefen.nxplayer.widget.CombineView;
import com.dalbefen.nxplayer.widget.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * update() comes from BaseFragment and lets the host ask for a reload without knowing about the
 * presenter.
 */
public class PlaylistManagerFragment extends Fragment implements PlaylistManagerContract.View, AdapterView.OnItemClickListener, BaseFragment{
    private final static String TAG = "PlaylistManagerFragment";

    /**
     * Bundle key under which playPlaylist hands the playlist's absolute path to the player
     * activity started by PlayerIntent.
     */
    private static final String fileNameKey = "fileName";

    /**
     * Created in onCreateView and configured in onActivityCreated. Its view type 0 is paired with
     * the grid icon in both menu callbacks.
     */
    private CombineView mCombineView = null;
    private PlaylistAdapter mAdapter;
    private TextView mTextNotify;
    private PlaylistManagerContract.Presenter mPresenter;
    /**
     * Non-null only between a DIALOG_CREATE and a DIALOG_DISMISS prompt. UPDATE and DISMISS
     * dereference it, so the presenter must send CREATE first.
     */
    private ProgressDialog mDialog = null;

    /**
     * Set only when the host activity implements OnLoadFragmentHandler. While it stays null,
     * tapping a playlist does nothing.
     */
    private OnLoadFragmentHandler mHandler = null;

    public PlaylistManagerFragment() {
    }

    @Override
    public void update() {
        // Reloading is left to the presenter, which later delivers the result through showItems.
        mPresenter.refresh();
    }

    public static PlaylistManagerFragment newInstance() {
        return new PlaylistManagerFragment();
    }

    /**
     * get a unused playlist name with a given name.
     * @param playlistname: initial playlist name
     * @return a playlist name that is not in use yet
     */
    private String getUnusedPlaylistName(String playlistname) {
        // The name set is read again on every call, so the suggestion reflects the playlists
        // stored at that moment.
        HashSet<String> set = XmlPlaylistParser.readPlaylistsNameList();
        String newPlaylistName = playlistname + getString(R.string.backup_ext);

        // If the plain name plus the backup suffix is taken, numbered variants are tried in order.
        // For example, if "Mix"+suffix and "Mix"+suffix+"_1" both exist, the loop returns
        // "Mix"+suffix+"_2".
        if (set.contains(newPlaylistName)) {
            int count = 1;
            while (set.contains(newPlaylistName)) {
                newPlaylistName = playlistname + getString(R.string.backup_ext) + "_" + count;
                count+=1;
            }
        }
        return newPlaylistName;
    }

    private void handleHelp() {
        DialogHelper dialogHelper = new DialogHelper(getContext(), R.layout.dialog_help_playlistmanager);
        dialogHelper.show();
    }

    /**
     * Uses the same rules as the context-menu filter: already backed-up playlists are refused with
     * code 4 and stream playlists with code 6, both before any dialog appears.
     */
    private void handleBackupPlaylist(final int position) {
        final PlaylistItem item = mAdapter.getItem(position);

        if (item.isBackuped()) {
            reportExportPlaylistError(4);
            return;
        }

        if (item.getMediaType() == MediaType.STREAM) {
            reportExportPlaylistError(6);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The fragment's own layout is passed as the root only so the inflated view gets layout
        // parameters from it; the result is then set as the dialog body.
        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.dialog_exportplaylist, (ViewGroup) getView().findViewById(R.id.dlg_exportplaylist));
        final EditText textName = v.findViewById(R.id.dlg_ep_textName);
        final EditText textAlbum = v.findViewById(R.id.dlg_ep_textAlbum);

        // The name field starts with a free backup name and the album field with the source
        // playlist's name; the user may edit both.
        textName.setText(getUnusedPlaylistName(item.getName()));
        textAlbum.setText(item.getName());

        builder.setTitle(getString(R.string.exportplaylist))
            .setView(v)
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                // The name is checked only when OK is pressed. An empty name gives code 5, and a
                // name that already exists gives code 1, so a clash is caught even if the user
                // typed over the suggested name.
                String newPlayListName = textName.getText().toString();

                if (newPlayListName.equals("")) {
                  reportExportPlaylistError(5);
                  return;
                }

                if (XmlPlaylistParser.readPlaylistsNameList().contains(newPlayListName)) {
                  reportExportPlaylistError(1);
                  return;
                }

                dialog.cancel();
                // The source name is read from the adapter at click time using the position
                // captured when the dialog opened, and the backup itself is handed to the
                // presenter.
                mPresenter.backupPlaylist(mAdapter.getItem(position).getName(), newPlayListName, textAlbum.getText().toString());
              }
            }
        );

        AlertDialog alertDialog = builder.create();
        ViewUtils.setDialogTransparent(alertDialog);
        alertDialog.show();
    }

    /**
     * Returns the localized label for the playlist's media type. Any type other than image, video
     * or audio, not only STREAM, falls back to the stream label.
     */
    private String getPlaylistTypeName(PlaylistItem item) {
        switch (item.getMediaType()) {
            case IMAGE:
                return getString(R.string.image);
            case VIDEO:
                return getString(R.string.video);
            case AUDIO:
                return getString(R.string.audio);
            case STREAM:
                return getString(R.string.stream);
            default:
                return getString(R.string.stream);
        }
    }

    /**
     * Builds a small HTML block with type, item count, the file's last-modified time shown as
     * creation time, backup status and path, and shows it in a dialog with only an OK button.
     */
    private void handlePlaylistDetails(final int position) {
        final PlaylistItem item = mAdapter.getItem(position);

        String titleDesc = getString(R.string.details) + " - " + item.getName();

        String msgDesc = "";
        File file = new File(item.getAbsoluteName());

        msgDesc += "<b>" + getString(R.string.playlisttype) + ": </b>" + getPlaylistTypeName(item) +  "<br><div>";
        msgDesc += "<b>" + getString(R.string.itemcount) + ": </b>" + item.getCount() +  "<br><div>";
        // The time comes from the file at getAbsoluteName. File.lastModified returns 0 when the
        // file does not exist.
        msgDesc += "<b>" + getString(R.string.creationtime) + ": </b>" + Utils.getDateDesc(file.lastModified()) +  "<br><div>";

        if (item.isBackuped()) {
            msgDesc += "<b>" + getString(R.string.backupstatus) + ": </b>" + getString(R.string.yes) + "<br><div>";
            msgDesc += "<b>" + getString(R.string.location) + ": </b>" + item.getAbsoluteName();
        } else {
            msgDesc += "<b>" + getString(R.string.backupstatus) + ": </b>" + getString(R.string.no) + "<br><div>";
            msgDesc += "<b>" + getString(R.string.location) + ": </b>" + item.getAbsoluteName();
        }

        Spanned text;
        // From API 24 on, fromHtml needs a mode flag. FROM_HTML_MODE_LEGACY keeps the older
        // behaviour that the one-argument overload gives on earlier releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(msgDesc, Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(msgDesc);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleDesc).setMessage(text).setPositiveButton(getString(R.string.ok), null);
        AlertDialog alertDialog = builder.create();
        ViewUtils.setDialogTransparent(alertDialog);
        alertDialog.show();
    }

    /**
     * Asks for confirmation before deleting. The message differs for backed-up playlists and
     * generated ones, and the presenter receives only the playlist name.
     */
    private void handleDeletePlayList(final int position) {
        final PlaylistItem item = mAdapter.getItem(position);

        String desc = item.getName();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.deleteplaylist) + " " + desc + "?")
                .setMessage(getString(item.isBackuped() ? R.string.deleteplaylistdesc_backup : R.string.deleteplaylistdesc_general))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    mPresenter.deletePlaylist(item.getName());
                  }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    //Do nothing
                  }
        });

        AlertDialog alertDialog = builder.create();
        ViewUtils.setDialogTransparent(alertDialog);
        alertDialog.show();
    }

    /**
     * The presenter decides which playlist name to send. A null result means nothing is started.
     */
    private void handleRemotePlay(final int position) {
        PlaylistItem item = mAdapter.getItem(position);

        String newPlaylistName = mPresenter.getPlaylistNameForRemotePlay(item);
        if (newPlaylistName != null) {
            // The item's sub type is passed along with the name so the helper knows what kind of
            // media it is sending.
            RemotePlaybackHelper handler = new RemotePlaybackHelper(getActivity(), newPlaylistName, item.getSubType());
            handler.start();
        }
    }

    private void editPlaylist(int position) {
        if (mHandler != null) {
            // Hands the whole PlaylistItem to the host activity, which loads the playlist editor
            // fragment.
            mHandler.onRequestLoadingPlaylistEditor(mAdapter.getItem(position));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_playlistmanager, container, false);
        mCombineView = new CombineView(view);
        mTextNotify = view.findViewById(R.id.text_notification);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter gets the application context, so the Picasso handler and player intents it
        // creates do not hold on to the activity.
        mAdapter = new PlaylistAdapter(getContext().getApplicationContext());
        mCombineView.setAdapter(mAdapter);
        mCombineView.setOnItemClickListener(this);
        // Registering the context menu makes long presses route to onCreateContextMenu and then to
        // onContextItemSelected with AdapterContextMenuInfo.
        mCombineView.registerForContextMenu(this);
        mCombineView.initViewType();
        setHasOptionsMenu(true);

        // The presenter is not stored here. mPresenter is only assigned through setPresenter, so
        // every later call on mPresenter depends on that assignment having happened during this
        // construction.
        new PlaylistManagerPresenter(Injection.provideMediaRepository(getActivity().getApplicationContext()), this);

        FragmentActivity activity = getActivity();
        if (activity instanceof  OnLoadFragmentHandler) {
            mHandler = (OnLoadFragmentHandler)activity;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View vw, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, vw, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.cm_playlistmanager, menu);
        // Backup is hidden for playlists that are already backed up and for any media type other
        // than audio, video or image. This matches the checks in handleBackupPlaylist.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        MediaType mediatype = mAdapter.getItem(info.position).getMediaType();

        if (mAdapter.getItem(info.position).isBackuped() || (mediatype != MediaType.AUDIO && mediatype != MediaType.VIDEO && mediatype != MediaType.IMAGE)) {
          menu.findItem(R.id.action_backup).setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating, so only this fragment's items appear while it is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.mn_playlistmanager, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Sets the view-type icon with the same rule as onOptionsItemSelected. Any exception is
        // swallowed, so a missing menu item or view only leaves the icon unchanged.
        try {
            MenuItem viewType = menu.findItem(R.id.action_viewtype);
            if (mCombineView.getViewType() == 0) {
                viewType.setIcon(R.drawable.ic_view_grid);
            } else {
                viewType.setIcon(R.drawable.ic_view_list);
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each action receives the adapter position of the long-pressed row. The remote-play
        // branch has no return, so after handleRemotePlay the method goes on to the superclass
        // call.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.action_play:
                mAdapter.playPlaylist(info.position);
                return true;
            case R.id.action_backup:
                handleBackupPlaylist(info.position);
                return true;
            case R.id.action_delete:
                handleDeletePlayList(info.position);
                return true;
            case R.id.action_info:
                handlePlaylistDetails(info.position);
                return true;
          case R.id.action_remoteplay:
              handleRemotePlay(info.position);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_viewtype:
                // The view type is advanced first, and the icon is then chosen from the new type
                // so it stays consistent with onPrepareOptionsMenu.
                mCombineView.nextViewType();
                if (mCombineView.getViewType() == 0) {
                    item.setIcon(R.drawable.ic_view_grid);
                } else {
                    item.setIcon(R.drawable.ic_view_list);
                }
                break;
            case R.id.action_help:
                handleHelp();
                break;
        }
        // Returns true for every item, including ids that neither case handles.
        return true;
    }

    @Override
    public void onPermissionGranted() {
        //called when permission granted.
        mPresenter.loadPlaylists(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // start() runs on every resume, not only the first one.
        mPresenter.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        editPlaylist(position);
    }

    @Override
    public void onDestroy() {
        // The presenter is stopped before the superclass tears down the fragment.
        mPresenter.stop();
        super.onDestroy();
    }

    // Implement the View Interface.
    @Override
    public void setPresenter(@NonNull PlaylistManagerContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showItems(final List<PlaylistItem> lists) {
        // The presenter may call this from any thread, so the update is posted to the UI thread.
        // When the fragment is not attached, getActivity is null and the list is dropped.
        final Activity activity = this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPlaylistsInternal(lists);
                }
            });
            //Activity.runOnUiThread can execute Runnable immediately if the current thread is the UI Thread.
        }
    }

    @Override
    public void showNoPlaylistsToast() {

    }

    private void showPlaylistsInternal(final List<PlaylistItem> lists) {
        // The "no playlists" notification is shown for a null or empty list and hidden otherwise,
        // before the adapter gets the new data.
        if (lists != null && lists.size() != 0) {
            mTextNotify.setVisibility(View.GONE);
        } else {
            mTextNotify.setVisibility(View.VISIBLE);
        }

        mAdapter.updateAdapter(lists);
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void reportExportPlaylistError(int errorCode) {
        // Code 0 means success, so no dialog is shown. Codes 1 to 6 map to a name clash, no space,
        // a failed copy, an already backed-up playlist, an empty name and a stream playlist. Any
        // other code shows the caution dialog with an empty message.
        if (errorCode == 0) {
             return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String desc = "";

        switch (errorCode) {
            case 1:
                desc = getString(R.string.playlistnameexistent);
                break;
            case 4:
                desc = getString(R.string.playlistisbackedup);
                break;
            case 2:
                desc = getString(R.string.nospace);
                break;
            case 3:
                desc = getString(R.string.copyfailed);
                break;
            case 5:
                desc = getString(R.string.playlistnamenull);
                break;
            case 6:
                desc = getString(R.string.playlistcannotbackupstreamplaylist);
                break;
        }

        builder.setTitle(getString(R.string.caution)).setMessage(desc)
                .setPositiveButton(getString(R.string.ok), null);

        AlertDialog alertDialog = builder.create();
        ViewUtils. setDialogTransparent(alertDialog);
        alertDialog.show();
    }


    @SuppressLint("StringFormatInvalid")
    @Override
    public void showBackupPlaylistProgressDialog(int prompt, String playlistName) {
        // CREATE builds a spinner dialog that cannot be cancelled and shows it. UPDATE appends the
        // current playlist name in parentheses to the base message. DISMISS closes the dialog and
        // clears the reference so a later CREATE starts fresh.
        switch (prompt) {
            case PlaylistManagerContract.View.DIALOG_CREATE:
                mDialog  = new ProgressDialog(getContext());
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setMessage(getString(R.string.backupplaylist));
                mDialog.setCancelable(false);
                mDialog.show();
                break;
            case PlaylistManagerContract.View.DIALOG_UPDATE:
                mDialog.setMessage(getString(R.string.backupplaylist) + "(" + playlistName + ")");
                break;
            case PlaylistManagerContract.View.DIALOG_DISMISS:
                mDialog.dismiss();
                mDialog = null;
                break;
        }
    }

    /**
     * Keeps its own copy of the playlist list and binds each row to a thumbnail, name, count
     * description and type icon. The same adapter serves both the list and the grid form of the
     * CombineView.
     */
    private class PlaylistAdapter extends BaseAdapter {
        private Context mContext;

        private List<PlaylistItem> mLists;
        private PicassoHandler mPicassoHandler;

        PlaylistAdapter(Context context) {
            mContext = context;
            mLists = new ArrayList<PlaylistItem>();
            mPicassoHandler = PicassoHandler.newInstance(mContext);
        }

        class ViewHolder {
            ImageView imageView;
            TextView textViewName;
            TextView textViewDesc;
            ImageButton buttonStyle;
        }

        /**
         * PlayerIntent chooses the player activity from the media type, and the playlist path
         * travels under fileNameKey. startActivity belongs to the enclosing fragment.
         */
        private void playPlaylist(int position) {
            PlaylistItem item = getItem(position);

            Intent intent = PlayerIntent.create(mContext, item.getMediaType());
            Bundle bundle = new Bundle();
            try {
                bundle.putString(fileNameKey, item.getAbsoluteName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            intent.putExtras(bundle);
            startActivity(intent);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public PlaylistItem getItem(int position) {
            return mLists.get(position);
        }

        @Override
        public int getCount() {
            return mLists.size();
        }

        /**
         * The entries are copied into the adapter's own list, so later changes to the caller's
         * list do not affect rows until the next update.
         */
        void updateAdapter(List<PlaylistItem> lists) {
            mLists.clear();
            mLists.addAll(lists);
            this.notifyDataSetChanged();
        }

        /**
         * Uses a ViewHolder to reuse rows. The row layout is chosen from the parent: a GridView
         * gets the themed grid item, and any other parent gets the themed list thumbnail item.
         * Only list rows get a background color and a visible shadow image.
         */
        @Override
        public View getView(int position, View vw, ViewGroup parent) {
            ViewHolder holder;
            if (vw == null) {
                boolean isGrid = false;
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (parent instanceof GridView) {
                    isGrid = true;
                }
                vw = inflater.inflate(
                        isGrid ? ThemeHelper.getThemeRes(getContext(), ThemeHelper.theme_Style_GridViewItem) : ThemeHelper.getThemeResForThumbnail(getContext(), ThemeHelper.theme_Thumbnailstyle_listviewitem),
                        parent, false);
                holder = new ViewHolder();
                holder.imageView = vw.findViewById(R.id.image_view);
                holder.textViewName = vw.findViewById(R.id.text_title);
                holder.textViewDesc = vw.findViewById(R.id.text_desc);
                holder.buttonStyle = vw.findViewById(R.id.button_type);
                // The type button is hidden by default in the shared layouts. It is shown here
                // because it displays the playlist's media-type icon.
                holder.buttonStyle.setVisibility(View.VISIBLE);
                if (!isGrid) {
                    holder.imageView.setBackgroundColor(getResources().getColor(ThemeHelper.getThemeRes(getContext(), ThemeHelper.color_Style_ListViewBack)));
                    ImageView imageView = vw.findViewById(R.id.image_shadow);
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
                vw.setTag(holder);
            } else {
                holder = (ViewHolder) vw.getTag();
            }

            PlaylistItem item = getItem(position);

            // Builds the row's description. For example, 12 audio items give "[12 " plus the audio
            // type name for a count of 12 plus "]", and a backed-up playlist gets a "[backed up]"
            // tag appended.
            String desc = "[" + item.getCount() + " " + item.getMediaType().typeNameForCount(getContext(), item.getCount()) + "]";
            if (item.isBackuped()) {
                desc += "[" + getString(R.string.backedup) +"]";
            }

            // The placeholder and type icon depend on the media type. Audio uses the audio
            // placeholder, video and image keep the generic one, and every other type gets the
            // stream icon and stream placeholder.
            int errorThumbnail = R.drawable.placeholder;
            if (item.getMediaType() == MediaType.AUDIO) {
                holder.buttonStyle.setImageResource(R.drawable.ic_menu_audioplaylist_grey);
                errorThumbnail = R.drawable.placeholderaudio;
            } else if (item.getMediaType() == MediaType.VIDEO) {
                holder.buttonStyle.setImageResource(R.drawable.ic_menu_videoplaylist_grey);
            } else if (item.getMediaType() == MediaType.IMAGE) {
                holder.buttonStyle.setImageResource(R.drawable.ic_menu_imageplaylist_grey);
            } else {
                holder.buttonStyle.setImageResource(R.drawable.ic_menu_streamplaylist);
                errorThumbnail = R.drawable.placeholderstreaming;
            }
            // Thumbnail of the playlist's first item, with a per-type placeholder
            mPicassoHandler.loadTo(M3uPlaylistParser.getFirstItemThumbnailUriInPlaylist(item.getName(), item.isBackuped()), holder.imageView, Integer.valueOf(errorThumbnail));
            holder.textViewName.setText(item.getName());
            holder.textViewDesc.setText(desc);
            return vw;
        }
    }
}
