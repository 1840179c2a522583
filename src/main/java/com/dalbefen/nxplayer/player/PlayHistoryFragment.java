/*
 * Shows the saved play history as a list or grid and lets the user replay, share or delete
 * entries. The entries live in the fragment's mHistoryList, which the inner HistoryAdapter
 * creates, fills from XmlHistoryParser and edits. play() reads positions from that same list.
 * Replaying builds an intent through PlayerIntent.create and passes the entry's location, with any
 * saved position added to it, under the "fileName" extra. Each delete writes the whole remaining
 * list back through XmlHistoryParser and then refreshes the view. The adapter and CombineView are
 * built in onCreateView, and the menu and lifecycle callbacks use them afterwards.
 */
package com.dalbefen.nxplayer.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.base.BaseFragment;
import com.dalbefen.nxplayer.common.FileSharing;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.HistoryItem;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PicassoHandler;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.dalbefen.nxplayer.common.URLParameters;
import com.dalbefen.nxplayer.common.URLParser;
import com.dalbefen.nxplayer.common.XmlHistoryParser;
import com.dalbefen.nxplayer.widget.CombineView;
import com.dalbefen.nxplayer.widget.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayHistoryFragment extends Fragment
        implements
        BaseFragment,
        AdapterView.OnItemClickListener
{
    private static final String TAG = "PlayHistory";

    /**
     * Created and replaced only by HistoryAdapter, but read directly by play(), so a click
     * position indexes the same list the adapter is showing.
     */
    private List<HistoryItem> mHistoryList;
    private HistoryAdapter mAdapter;
    /**
     * Wraps the inflated layout and switches it between list and grid presentation; the view-type
     * checks below treat type 0 as the list.
     */
    private CombineView mCombineView = null;


    private void handleHelp()
    {
        DialogHelper dialogHelper = new DialogHelper(getContext(), R.layout.dialog_help_history);

        dialogHelper.show();
    }


    public static PlayHistoryFragment newInstance()
    {
        return new PlayHistoryFragment();
    }


    /**
     * The index is an adapter position from a click or a context menu, so it refers to
     * mHistoryList as currently displayed.
     */
    private void play(int index)
    {
        HistoryItem historyItem = mHistoryList.get(index);

        MediaType mediaType = FileUtils.getSubType(historyItem.getLocation());

        // An image entry is sent to the video player rather than to ImagePlayerActivity.
        if(mediaType == MediaType.IMAGE)
            mediaType = MediaType.VIDEO;

        Intent intent = PlayerIntent.create(getActivity(), mediaType);

        String location = historyItem.getLocation();

        // The resume point is added to the location string itself, and only when both duration and
        // position are positive. An entry with no known duration therefore restarts from the
        // beginning. The cast truncates the long position to an int.
        if(historyItem.getDuration() > 0 && historyItem.getPosition() > 0)
        {
            location = URLParser.getFileNameWithExtensionPosition(location, 0, (int)historyItem.getPosition(), null);
        }

        Bundle bundle = new Bundle();

        try
        {
            // "fileName" is the same extra key PlayerIntent.playLast uses, so the player
            // activities read both launches the same way.
            bundle.putString("fileName", location);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        intent.putExtras(bundle);

        startActivity(intent);
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // position is the adapter index of the long-pressed entry and is used directly against the
        // adapter's list.
        AdapterView.AdapterContextMenuInfo contextMenuInfo =
                (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

        switch (menuItem.getItemId())
        {
            case R.id.action_play:
                play(contextMenuInfo.position);
                return true;

            case R.id.action_shareto:
                // onCreateContextMenu hides this item when the location is not a file, so this
                // branch is only reached for file entries.
                FileSharing.shareTo(getActivity(),
                        new File(mAdapter.getItem(contextMenuInfo.position).getLocation()));
                return true;

            case R.id.action_delete:
                mAdapter.deleteItem(contextMenuInfo.position);
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();

        inflater.inflate(R.menu.cm_playhistory, menu);

        AdapterView.AdapterContextMenuInfo contextMenuInfo =
                (AdapterView.AdapterContextMenuInfo)menuInfo;

        // Share is offered only when FileUtils.isFile accepts the entry's location; otherwise the
        // item stays in the menu but is hidden.
        File file = new File(mAdapter.getItem(contextMenuInfo.position).getLocation());

        if(!FileUtils.isFile(file))
        {
            MenuItem menuShareTo = menu.findItem(R.id.action_shareto);

            menuShareTo.setVisible(false);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first drops any items already in the menu, so re-inflating does not duplicate
        // them.
        menu.clear();
        inflater.inflate(R.menu.mn_playhistory, menu);
    }


    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fm_playhistory, container, false);

        mCombineView = new CombineView(view);

        mAdapter = new HistoryAdapter(getContext());
        // The adapter's constructor reads the history, so the list is filled before the view first
        // asks for items.
        mCombineView.setAdapter(mAdapter);

        mCombineView.setOnItemClickListener(this);

        mCombineView.registerForContextMenu(this);

        mCombineView.initViewType();

        // Without this flag the options-menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);

        return view;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
    {
        play(index);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_viewtype:
            {
                // The icon shows the layout the next tap will switch to: in list mode (0) it shows
                // the grid icon, and the other way round.
                mCombineView.nextViewType();
                // 0: list view
                if (mCombineView.getViewType() == 0)
                {
                    item.setIcon(R.drawable.ic_view_grid);
                } else
                {
                    item.setIcon(R.drawable.ic_view_list);
                }
                break;
            }

            case R.id.action_clearall:
                // Empties the list and writes the empty history to storage, so this cannot be
                // undone from the screen.
                mAdapter.deleteAll();
                break;

            case R.id.action_help:
                handleHelp();
                break;

            default:
                break;
        }

        // Returns true for every item, including unknown ids, so they are consumed here rather
        // than passed on.
        return true;
    }


    @Override
    public void onPermissionGranted()
    {

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Uses the same icon rule as onOptionsItemSelected. If the item is missing, findItem
        // returns null and the resulting exception is ignored, leaving the menu unchanged.
        try
        {
            MenuItem menuItem = menu.findItem(R.id.action_viewtype);
            if (mCombineView.getViewType() == 0)
            {
                menuItem.setIcon(R.drawable.ic_view_grid);
            } else
            {
                menuItem.setIcon(R.drawable.ic_view_list);
            }
        }
        catch (Exception e)
        {

        }
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Rereads the history from storage on every resume, so entries saved while another screen
        // was in front appear here.
        mAdapter.update();
    }


    @Override
    public void onStop()
    {
        super.onStop();

        // Cancels the thumbnail loads tagged with this adapter so they do not finish against views
        // that are no longer shown.
        mAdapter.cancelPicasso();
    }


    @Override
    public void update()
    {
    }


    /**
     * Owns loading, deleting and persisting the entries in the enclosing mHistoryList. It chooses
     * list or grid item layouts depending on the parent view.
     */
    private class HistoryAdapter extends BaseAdapter
    {
        private Context mContext;
        private PicassoHandler mPicassoHandler;

        class ViewHolder
        {
            int viewType;

            TextView textTitle;
            TextView textDesc;
            ImageView imageView;
        }

        HistoryAdapter(Context context)
        {
            // Replaces the fragment's list, so the adapter must exist before play() or the context
            // menu touch mHistoryList.
            mHistoryList = new ArrayList<>();

            mContext = context;

            // The adapter itself is passed as the tag on each load, which lets cancelPicasso stop
            // them all at once.
            mPicassoHandler = PicassoHandler.newInstance(mContext);

            loadHistory();
        }


        private void loadHistory()
        {
            mHistoryList.addAll(XmlHistoryParser.readHistoryList(mContext));
        }


        void cancelPicasso()
        {
            mPicassoHandler.cancel(this);
        }


        void deleteAll()
        {
            mHistoryList.clear();

            XmlHistoryParser.writeHistoryList(mContext, mHistoryList);

            notifyDataSetChanged();
        }


        void deleteItem(int index)
        {
            // Out-of-range indexes are ignored silently. A valid delete rewrites the entire
            // history file, not just the one entry.
            if(index >= 0 && index < getCount())
            {
                mHistoryList.remove(index);

                XmlHistoryParser.writeHistoryList(mContext, mHistoryList);

                notifyDataSetChanged();
            }
        }


        @Override
        public int getCount()
        {
            return mHistoryList.size();
        }


        @Override
        public HistoryItem getItem(int i)
        {
            // Has no bounds check, so an invalid index throws IndexOutOfBoundsException.
            return mHistoryList.get(i);
        }


        @Override
        public long getItemId(int i)
        {
            // The id is just the position, so it changes when earlier entries are deleted.
            return i;
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // 0: list item, 1: grid item
            int viewType = 0;

            ViewHolder holder = null;

            if (view == null)
            {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

                // A GridView parent gets the grid layout; any other parent gets the themed list
                // item.
                if(viewGroup instanceof GridView)
                {
                    viewType = 1;
                }

                view = inflater.inflate(viewType == 0 ?
                                ThemeHelper.getThemeResForThumbnail(
                                        getContext(), ThemeHelper.theme_Thumbnailstyle_listviewitem) :
                                ThemeHelper.getThemeRes(
                                        getContext(), ThemeHelper.theme_Style_GridViewItem),
                        viewGroup,
                        false);

                holder = new ViewHolder();
                holder.viewType = viewType;
                holder.textTitle = view.findViewById(R.id.text_title);
                holder.textDesc = view.findViewById(R.id.text_desc);
                holder.imageView = view.findViewById(R.id.image_view);

                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }

            HistoryItem item = getItem(i);

            Uri uri = Uri.parse(item.getLocation());
            URLParameters params = new URLParameters();
            URLParser.parseURL(item.getLocation(), params);

            // A non-empty title parameter parsed from the location takes priority; otherwise the
            // last path segment of the URI is shown.
            if (params.mTitle != null && !params.mTitle.isEmpty())
            {
                holder.textTitle.setText(params.mTitle);
            }
            else
            {
                holder.textTitle.setText(uri.getLastPathSegment());
            }

            String desc = item.getHistoryInfo();

            holder.textDesc.setText(desc);

            // An empty description is hidden only in the list layout; grid cells always keep the
            // description view visible.
            if(holder.viewType == 0)
            {
                if(desc.isEmpty())
                    holder.textDesc.setVisibility(View.GONE);
                else
                    holder.textDesc.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.textDesc.setVisibility(View.VISIBLE);
            }

            // The thumbnail source is the filename part parsed from the location, not the full
            // location with its parameters.
            mPicassoHandler.loadTo(Uri.parse(params.mFilename),
                    holder.imageView, this);

            return view;
        }


        void update()
        {
            mHistoryList.clear();

            // Assigns the freshly read list instead of filling the old one; the clear() above
            // affects only the previous list object.
            mHistoryList = XmlHistoryParser.readHistoryList(mContext);

            notifyDataSetChanged();
        }
    }

}
