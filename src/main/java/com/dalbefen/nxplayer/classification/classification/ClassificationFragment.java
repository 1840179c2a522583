/*
 * Shows the media categories of one media type in a list or grid, and acts as the view half of a
 * presenter contract. onActivityCreated builds the adapter and toolbar, then asks the presenter to
 * read categories; results come back through showCategories, which posts to the UI thread and
 * hands the list to CategoryAdapter. The toolbar popups store the chosen category type, sort type
 * and order as defaults, then reload or re-sort. Scans start from dialogs behind the options or
 * context menu, and their progress arrives in notifyScanningState, which forwards it to the
 * hosting activity and refreshes the scan icon.
 */
package com.dalbefen.nxplayer.classification.classification;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.base.BaseFragment;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PicassoHandler;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.RemotePlaybackHelper;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.dalbefen.nxplayer.common.ViewUtils;
import com.dalbefen.nxplayer.data.Injection;
import com.dalbefen.nxplayer.mainui.OnLoadFragmentHandler;
import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.sort.CategoriesSortingType;
import com.dalbefen.nxplayer.sort.CategoryType;
import com.dalbefen.nxplayer.sort.SortingOrder;
import com.dalbefen.nxplayer.widget.CombineView;
import com.dalbefen.nxplayer.widget.ToolbarHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays the media categories ({@link MediaCategoryItem}s) of one media type as a list or grid.
 */
public class ClassificationFragment extends Fragment implements AdapterView.OnItemClickListener,
        BaseFragment, ClassificationContract.View {

    private static final String TAG = "ClassificationFragment";

    /**
     * Read from the fragment arguments in onCreate. ANY means no category list is requested and
     * the list stays empty (see updateViewWithCategories).
     */
    private MediaType mMediaType = MediaType.ANY;
    /**
     * Loaded in onCreate from the stored default for mMediaType. It is written back only when the
     * category popup picks a different type.
     */
    private CategoryType mCategoryType = CategoryType.FOLDER;

    /**
     * Assigned only in setPresenter and null until then, which is why several callbacks check it
     * before use.
     */
    private ClassificationContract.Presenter mPresenter;
    private CombineView mCombineView;
    private TextView mTextNotification = null;
    private ToolbarHelper mToolbar;
    private CategoryAdapter mAdapter;

    private Button mButtonCategory;
    private Button mButtonSort;
    private ImageButton mButtonOrder;

    /**
     * Sent to the activity with each scanning status. It is set true when a scan comes from a
     * permission grant, a database upgrade or reopening progress from the options menu. It is set
     * false when the user starts a scan from a dialog or the chained full scan runs.
     */
    private boolean mShowDialog = false;
    /**
     * Set when a permission grant starts a MediaStore sync, so that the next SCANNING_FINISHED
     * chains a full scan. It is cleared as soon as that chained scan is scheduled.
     */
    private boolean mSuspendedScanning = false;
    /**
     * Read from the isPicker argument. When true, onCreateContextMenu inflates the picker context
     * menu instead of the normal one.
     */
    private boolean mIsPicker = false;

    /**
     * Set in onActivityCreated only when the hosting activity implements OnLoadFragmentHandler.
     * While it is null, opening a category and sending scan status to the host do nothing.
     */
    private OnLoadFragmentHandler mHandler = null;

    /**
     * Serves both the list and grid modes of CombineView. The item layout is chosen from the
     * parent type when a row is first inflated, and later binds reuse the ViewHolder stored in the
     * view's tag.
     */
    private class CategoryAdapter extends BaseAdapter {

        private Context mContext;
        private List<MediaCategoryItem> mCategories;
        /**
         * Each thumbnail load is tagged with this adapter, so cancelPicasso can cancel them
         * together.
         */
        private PicassoHandler mPicassoHandler;

        CategoryAdapter(Context context) {
            mContext = context;
            mCategories = new ArrayList<>();
            mPicassoHandler = PicassoHandler.newInstance(mContext);
        }

        /**
         * Cancels pending thumbnail loads tagged with this adapter. It is called before the list
         * is replaced and in onDestroy.
         */
        void cancelPicasso() {
            mPicassoHandler.cancel(this);
        }

        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public MediaCategoryItem getItem(int i) {
            return mCategories.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids change whenever updateAdapter swaps the list.
            return i;
        }

        /**
         * A row is inflated only when convertView is null. A GridView parent gets the themed grid
         * item style and any other parent gets the themed list thumbnail style; recycled views get
         * their holder back from getTag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                int viewType = 0;   // 0 : list view, 1 : grid view

                int resource;
                if (parent instanceof GridView) {
                    viewType = 1;
                }

                if (viewType == 0) {
                    resource = ThemeHelper.getThemeResForThumbnail(getContext(),
                            ThemeHelper.theme_Thumbnailstyle_listviewitem);
                } else {
                    resource = ThemeHelper.getThemeRes(getContext(),
                            ThemeHelper.theme_Style_GridViewItem);
                }
                convertView = inflater.inflate(resource, parent, false);

                holder = new ViewHolder();
                holder.viewType = viewType;
                holder.textView = convertView.findViewById(R.id.text_title);
                holder.textTag = convertView.findViewById(R.id.text_desc);
                holder.imageView = convertView.findViewById(R.id.image_view);
                holder.buttonFav = convertView.findViewById(R.id.button_type);

                // View type - 0: Under list view / 1: Grid view
                if (viewType == 0) {
                    // List rows get a themed background behind the thumbnail and show the shadow
                    // image. The shadow view may be missing from the chosen layout, hence the null
                    // check.
                    holder.imageView.setBackgroundColor(getResources().getColor(ThemeHelper.getThemeRes(
                            getContext(), ThemeHelper.color_Style_ListViewBack)));

                    ImageView imageShadow = convertView.findViewById(R.id.image_shadow);
                    if (imageShadow != null) {
                        imageShadow.setVisibility(View.VISIBLE);
                    }
                }

                // The count tag is made visible on each newly inflated row, whatever the layout's
                // default visibility.
                holder.textTag.setVisibility(View.VISIBLE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MediaCategoryItem mi = getItem(position);
            holder.textView.setText(mi.getTitle(mContext));

            // Example: a category holding 3 items shows "[3 ", then the media type's name as
            // returned for a count of 3, then "]".
            String tag = "[" + mi.getCount() + " " + mi.getMediaType().typeNameForCount(mContext, mi.getCount()) + "]";
            holder.textTag.setText(tag);

            // Use Picasso to display an image on a background thread.
            File f = new File(mi.getSampleName());
            // The sample name is used as a file path. The thumbnail is loaded from its file URI
            // into the row's image view, tagged with this adapter for cancelling.
            mPicassoHandler.loadTo(Uri.fromFile(f), holder.imageView, this);

            // The icon is hidden when the item is not a favorite, so a recycled row bound earlier
            // to a favorite does not keep showing it.
            if (mi.mIsFav) {
                holder.buttonFav.setImageResource(R.drawable.ic_favorite_accent);
                holder.buttonFav.setVisibility(View.VISIBLE);
            } else {
                holder.buttonFav.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Pending loads are cancelled first so that images requested for the old list are not
         * delivered into rows now bound to new items. The list is kept by reference, and the
         * toolbar and refresh paths pass this same list to the presenter for re-sorting.
         */
        void updateAdapter(List<MediaCategoryItem> categories) {
            cancelPicasso();

            mCategories = categories;
            notifyDataSetChanged();
        }

        private class ViewHolder {
            TextView textView;
            TextView textTag;
            ImageView imageView;
            ImageButton buttonFav;

            int viewType;
        }
    }

    /**
     * Fragments need a public no-argument constructor to be recreated. Arguments are supplied
     * through newInstance instead.
     */
    public ClassificationFragment() {
        // Requires empty public constructor
    }

    @SuppressWarnings("unused")
    public static ClassificationFragment newInstance(MediaType mediaType) {
        return newInstance(mediaType, false);
    }

    /**
     * The media type is stored by its type name and read back in onCreate through
     * MediaType.Companion.getType. isPicker is stored only when true, and onCreate reads it with a
     * default of false.
     */
    public static ClassificationFragment newInstance(MediaType mediaType, boolean isPicker) {
        ClassificationFragment fm = new ClassificationFragment();

        Bundle bundle = new Bundle();
        bundle.putString("mediaType", mediaType.typeName());
        if (isPicker) {
            bundle.putBoolean("isPicker", isPicker);
        }
        fm.setArguments(bundle);

        return fm;
    }


    /**
     * The positive button opens the store listing for this app's package and sets review.rated,
     * after which updateEnterCount stops counting. The negative button only dismisses the dialog.
     */
    private void askForRating() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.enjoyingapp)
                .setMessage(R.string.askforrating)
                .setPositiveButton(R.string.oksure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + getActivity().getPackageName()));
                        startActivity(intent);

                        PreferencesHandler.putBoolean(getContext(), "review.rated", true);
                    }
                })
                .setNegativeButton(R.string.nothanks, null);

        AlertDialog dialog = builder.create();

        ViewUtils.setDialogTransparent(dialog);

        dialog.show();
    }

    /*
     * Remote play category.
     */
    private void handleRemotePlay(int position) {
        // The presenter maps the item to a category name for remote playback. A null result means
        // there is nothing to play, and no playback starts.
        MediaCategoryItem item = mAdapter.getItem(position);
        String category = mPresenter.getCategoryNameForRemotePlay(item);

        if (category != null) {
            new RemotePlaybackHelper(getActivity(), category, item.getSubType()).start();
        }
    }

    /**
     * SCANNING_START starts a scan and SCANNING_FINISHED ends one. Other states only reach the handler in
     * notifyScanningState.
     */
    private void handleScanningState(int state, String info) {
        // Both start and finish only invalidate the options menu. onPrepareOptionsMenu then
        // redraws the scan icon from mPresenter.isScanning().
        switch (state) {
            case SCANNING_START:
                onSearchStart();
                break;

            case SCANNING_FINISHED:
                onSearchEnd();

                // Set by onPermissionGranted, so the MediaStore sync it started is followed by a
                // full scan of all storages. The flag is cleared first so this runs only once.
                if (mSuspendedScanning) {
                    mSuspendedScanning = false;

                    // A one-shot Timer runs the follow-up scan after 500 ms on its own thread and
                    // cancels itself inside run so that thread ends. The scan is skipped if
                    // another scan is already running or the fragment has no context, and any
                    // exception is swallowed.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            if (!mPresenter.isScanning() && getContext() != null) {
                                try {
                                    mShowDialog = false;

                                    // Scans all storages for every media type. Fast scan is then
                                    // enabled, so handleScanMedia offers it from then on.
                                    mPresenter.scanMediaFiles(getString(R.string.allstorages), MediaType.ANY);

                                    PreferencesHandler.putBoolean(getContext(),
                                            getString(R.string.pref_key_general_enablefastscan), true);
                                } catch (Exception e) {
                                    // Ignore exception
                                }
                            }
                        }
                    }, 500);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds the choices in a fixed order: read MediaStore; fast scan, only if an earlier full
     * scan enabled it; all storages, only when more than one storage exists; then each storage
     * path. Example: with fast scan enabled and two storages, there are five items and the
     * MediaStore entry is preselected.
     */
    private void handleScanMedia() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        List<CharSequence> list = new ArrayList<>();

        list.add(getString(R.string.readmediastore));
        if (PreferencesHandler.getBoolean(getContext(),
                getString(R.string.pref_key_general_enablefastscan), false)) {
            list.add(getString(R.string.fastscan));
        }

        List<String> storages = FileUtils.getAllStorages(getContext());

        if (storages.size() > 1) {
            list.add(getString(R.string.allstorages));
        }

        list.addAll(storages);

        final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
        // Holds the chosen index in a one-element list because the anonymous listeners need a
        // final reference. It starts at 0 to match the preselected first item.
        final List<Integer> selected = new ArrayList<>();

        selected.add(0);
        builder.setTitle(getString(R.string.scanmedia))
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected.clear();
                        selected.add(which);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.start), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Read MediaStore
                        if (items[selected.get(0)].equals(getString(R.string.readmediastore))) {
                            mShowDialog = false;
                            mPresenter.syncMediaStore();
                        } else if (items[selected.get(0)].equals(getString(R.string.fastscan))) {
                            mShowDialog = false;
                            mPresenter.fastScan();
                        } else {
                            handleSearchWithType(items[selected.get(0)].toString());
                        }
                    }
                });

        AlertDialog dialog = builder.create();

        ViewUtils.setDialogTransparent(dialog);

        dialog.show();
    }

    private void handleSearchFiles() {
        if (mHandler != null) {
            mHandler.onRequestLoadingSearchFile();
        }
    }

    /**
     * Asks which media type to scan on the given storage, then starts the scan on OK. The
     * hidden-files checkbox writes its preference on each click, whether the dialog is then
     * confirmed or cancelled.
     */
    private void handleSearchWithType(final String storage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_searchmedia_typeselector, (ViewGroup) getView().findViewById(R.id.dlg_typeselector));
        final RadioButton rb_alltypes = view.findViewById(R.id.rb_alltypes);
        final RadioButton rb_audio = view.findViewById(R.id.rb_audio);
        final RadioButton rb_video = view.findViewById(R.id.rb_video);
        final RadioButton rb_image = view.findViewById(R.id.rb_image);
        final CheckBox cb_hidden = view.findViewById(R.id.cb_searchhidden);

        rb_alltypes.setChecked(true);

        // Set default value
        cb_hidden.setChecked(PreferencesHandler.getBoolean(getActivity(),
                getString(R.string.pref_key_general_ignorenomediatag), true));

        cb_hidden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesHandler.putBoolean(getActivity(),
                        getString(R.string.pref_key_general_ignorenomediatag), cb_hidden.isChecked());
            }
        });

        builder.setTitle(getString(R.string.selectmediatype))
                .setView(view)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ANY stays the result if no radio button is checked; "all types" is
                        // checked when the dialog opens.
                        MediaType mt = MediaType.ANY;

                        if (rb_alltypes.isChecked()) {
                            mt = MediaType.ANY;
                        } else if (rb_audio.isChecked()) {
                            mt = MediaType.AUDIO;
                        } else if (rb_video.isChecked()) {
                            mt = MediaType.VIDEO;
                        } else if (rb_image.isChecked()) {
                            mt = MediaType.IMAGE;
                        }

                        mShowDialog = false;
                        mPresenter.scanMediaFiles(storage, mt);

                        // Finishing this dialog enables fast scan for later scan dialogs, the same
                        // as the chained full scan does.
                        PreferencesHandler.putBoolean(getContext(),
                                getString(R.string.pref_key_general_enablefastscan), true);
                    }
                });

        AlertDialog ad = builder.create();

        ViewUtils.setDialogTransparent(ad);

        ad.show();
    }

    /**
     * Needs mToolbar, which onCreateView creates. It wires the three toolbar buttons, then syncs
     * their labels and icon with the stored defaults.
     */
    private void initToolbar() {
        mButtonCategory = (Button) mToolbar.getLayout().findViewById(R.id.button_category);
        mButtonSort = (Button) mToolbar.getLayout().findViewById(R.id.button_sort);
        mButtonOrder = (ImageButton) mToolbar.getLayout().findViewById(R.id.button_order);

        // Show a popup menu when click category
        mButtonCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getContext(), mButtonCategory);
                Menu menu = popupMenu.getMenu();

                // Folder and file type are offered for every media type. Audio adds artist, album
                // and genre, image adds artist and album, and video and ANY add nothing.
                menu.add(CategoryType.FOLDER.typeNameForDisplay(getContext()));
                menu.add(CategoryType.FILETYPE.typeNameForDisplay(getContext()));

                switch (mMediaType) {
                    case ANY:
                        break;

                    case AUDIO:
                        menu.add(CategoryType.ARTIST.typeNameForDisplay(getContext()));
                        menu.add(CategoryType.ALBUM.typeNameForDisplay(getContext()));
                        menu.add(CategoryType.GENRE.typeNameForDisplay(getContext()));
                        break;

                    case VIDEO:
                        break;

                    case IMAGE:
                        menu.add(CategoryType.ARTIST.typeNameForDisplay(getContext()));
                        menu.add(CategoryType.ALBUM.typeNameForDisplay(getContext()));
                        break;
                };

                popupMenu.setGravity(Gravity.END);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The popup items have no ids, so the pick is recovered by comparing the
                        // item title with each display name. An unmatched title keeps the current
                        // type.
                        String strType = item.getTitle().toString();
                        CategoryType type = mCategoryType;

                        if (strType.equals(CategoryType.FOLDER.typeNameForDisplay(getContext()))) {
                            type = CategoryType.FOLDER;
                        } else if (strType.equals(CategoryType.FILETYPE.typeNameForDisplay(getContext()))) {
                            type = CategoryType.FILETYPE;
                        } else if (strType.equals(CategoryType.ARTIST.typeNameForDisplay(getContext()))) {
                            type = CategoryType.ARTIST;
                        } else if (strType.equals(CategoryType.ALBUM.typeNameForDisplay(getContext()))) {
                            type = CategoryType.ALBUM;
                        } else if (strType.equals(CategoryType.GENRE.typeNameForDisplay(getContext()))) {
                            type = CategoryType.GENRE;
                        }

                        // Only an actual change stores the new default for this media type,
                        // relabels the toolbar and reloads the categories.
                        if (mCategoryType != type) {
                            mCategoryType = type;
                            CategoryType.Companion.setDefaultType(getContext(), mMediaType, mCategoryType);

                            updateToolbar();
                            updateViewWithCategories();
                        }
                        return true;
                    }
                });

                popupMenu.show();
            }
        });

        // Show a popup menu when click sort type
        mButtonSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getContext(), mButtonSort);
                Menu menu = popupMenu.getMenu();

                menu.add(CategoriesSortingType.NAME.typeNameForDisplay(getContext()));
                menu.add(CategoriesSortingType.COUNT.typeNameForDisplay(getContext()));

                popupMenu.setGravity(Gravity.END);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String strType = item.getTitle().toString();

                        // Picking the label already shown does nothing. Choosing name resets the
                        // order to increasing, and choosing count resets it to decreasing; both
                        // are stored under the "categories" key.
                        if (!mButtonSort.getText().toString().equals(strType)) {
                            if (strType.equals(CategoriesSortingType.NAME.typeNameForDisplay(getContext()))) {
                                CategoriesSortingType.Companion.setDefaultType(getContext(), CategoriesSortingType.NAME);
                                SortingOrder.Companion.setDefaultType(getContext(), "categories", SortingOrder.INCREASE);
                            } else {
                                CategoriesSortingType.Companion.setDefaultType(getContext(), CategoriesSortingType.COUNT);
                                SortingOrder.Companion.setDefaultType(getContext(), "categories", SortingOrder.DECREASE);
                            }

                            updateToolbar();
                            // Re-sorts the list the adapter already holds instead of reading the
                            // categories again.
                            mPresenter.refreshWithSorting(mAdapter.mCategories);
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
                // Flips the stored order for "categories", then relabels the toolbar and re-sorts
                // the current list.
                if (SortingOrder.Companion.getDefaultType(getContext(), "categories") == SortingOrder.INCREASE) {
                    SortingOrder.Companion.setDefaultType(getContext(), "categories", SortingOrder.DECREASE);
                } else {
                    SortingOrder.Companion.setDefaultType(getContext(), "categories", SortingOrder.INCREASE);
                }

                updateToolbar();
                mPresenter.refreshWithSorting(mAdapter.mCategories);
            }
        });

        updateToolbar();
    }

    private void launchEditor(int position) {
        // Hands the tapped category to the host activity to open. Nothing happens when the host is
        // not a handler.
        if (mHandler != null) {
            mHandler.onRequestLoadingCategory(mAdapter.getItem(position));
        }
    }

    private void onSearchEnd() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    private void onSearchStart() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    private void showCategoriesInternal(List<MediaCategoryItem> categories) {
        // An empty or null list shows the notification text. Null is replaced by an empty list, so
        // the adapter never holds null.
        if (categories == null || categories.size() == 0) {
            mTextNotification.setVisibility(View.VISIBLE);
        } else {
            mTextNotification.setVisibility(View.GONE);
        }

        mAdapter.updateAdapter(categories != null ? categories : new ArrayList<MediaCategoryItem>());
    }

    /**
     * Counts runs only while review.rated is unset, and stops counting at 45. Trace: stored 44
     * becomes 45, which is saved and returns true; stored 45 becomes 46, which is not saved and
     * returns false. So the prompt is asked for at most once from this counter.
     */
    private boolean updateEnterCount() {
        boolean shouldAsk = false;

        if (!PreferencesHandler.getBoolean(getContext(), "review.rated", false)) {
            int count = PreferencesHandler.getInt(getContext(), "review.runningtimes", 0);
            count++;

            if (count < 46) {
                PreferencesHandler.putInt(getContext(), "review.runningtimes", count);

                if (count == 45) {
                    shouldAsk = true;
                }
            }
        }

        return shouldAsk;
    }

    /**
     * The sort type and order are read from the stored defaults each time rather than from fields,
     * so the labels match the last saved choice.
     */
    private void updateToolbar() {
        mButtonCategory.setText(mCategoryType.typeNameForDisplay(getContext()));
        mButtonSort.setText(CategoriesSortingType.Companion.getDefaultType(getContext()).typeNameForDisplay(getContext()));

        if (SortingOrder.Companion.getDefaultType(getContext(), "categories") == SortingOrder.INCREASE) {
            mButtonOrder.setImageResource(R.drawable.ic_sorting_order_increase_grey);
        } else {
            mButtonOrder.setImageResource(R.drawable.ic_sorting_order_decrease_grey);
        }
    }

    private void updateViewWithCategories() {
        // ANY has no categories to read, so the list is cleared and the empty notice shows. Other
        // types ask the presenter, and the result arrives through showCategories.
        if (mMediaType == MediaType.ANY) {
            showCategoriesInternal(new ArrayList<MediaCategoryItem>());
        } else {
            mPresenter.readCategoriesByType(mMediaType, mCategoryType, false);
        }
    }

    public MediaType getMediaType() {
        return mMediaType;
    }

    @Override
    public void notifyScanningState(int state, String info) {
        // Status goes to the activity first, together with the current mShowDialog value, and is
        // then handled here. Any exception ends the call silently.
        try {
            if (mHandler != null) {
                mHandler.onRequestScanningStatus(state, info, mShowDialog);
            }

            handleScanningState(state, info);
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // updateViewWithCategories runs last, after the adapter exists and mHandler is known. It
        // uses mPresenter, which only setPresenter assigns. The ClassificationPresenter built here
        // receives this view and is not kept in a field.
        super.onActivityCreated(savedInstanceState);

        mCombineView.setOnItemClickListener(this);

        new ClassificationPresenter(Injection.provideMediaRepository(getActivity().getApplicationContext()),
                this, getContext());

        // The adapter and its thumbnail loader get the application context rather than the
        // activity.
        mAdapter = new CategoryAdapter(getContext().getApplicationContext());
        mCombineView.setAdapter(mAdapter);
        mCombineView.registerForContextMenu(this);

        mCombineView.initViewType();

        initToolbar();

        FragmentActivity activity = getActivity();
        // A host that is not an OnLoadFragmentHandler leaves mHandler null, so taps and opens do
        // nothing there.
        if (activity instanceof OnLoadFragmentHandler) {
            mHandler = (OnLoadFragmentHandler) activity;
        }

        updateViewWithCategories();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position indexes mAdapter, because the context menu is registered on CombineView's
        // adapter view.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch(item.getItemId()) {
            case R.id.action_fav:
                MediaCategoryItem mci = mAdapter.getItem(info.position);
                // The favorite flag is flipped on the item object itself and then passed to the
                // presenter. The row's icon changes on its next bind.
                mci.mIsFav = !mci.mIsFav;
                mPresenter.updateFavorites(mci);
                return true;

            case R.id.action_open:
                launchEditor(info.position);
                return true;

            case R.id.action_remoteplay:
                handleRemotePlay(info.position);
                return true;

            case R.id.action_scanmedia:
                // Only folder categories can be scanned, and their name is used as the folder
                // path. Other category types do nothing, and onCreateContextMenu hides this item
                // for them.
                if (mCategoryType == CategoryType.FOLDER) {
                    MediaCategoryItem itm = mAdapter.getItem(info.position);
                    String path = itm.getName();
                    MediaType mt = itm.getMediaType();

                    mPresenter.scanMediaFilesInFolder(path, mt);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments fall back to ANY. The default category type is then read for that
        // media type, so the media type must be set first.
        String strMt = (getArguments() != null) ? getArguments().getString("mediaType") : null;
        mMediaType = (getArguments() != null)
                ? MediaType.Companion.getType(strMt)
                : MediaType.ANY;

        mCategoryType = CategoryType.Companion.getDefaultType(getActivity(), mMediaType);
        mIsPicker = getArguments() != null && getArguments().getBoolean("isPicker", false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Both menus must contain action_fav and action_scanmedia, because the items looked up
        // below are used without null checks.
        getActivity().getMenuInflater().inflate(
                mIsPicker ? R.menu.cm_classification_picker : R.menu.cm_classification,
                menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        MediaCategoryItem mi = mAdapter.getItem(info.position);

        MenuItem item = menu.findItem(R.id.action_fav);
        if (mi.mIsFav) {
            item.setTitle(R.string.removefromfavorites);
        } else {
            item.setTitle(R.string.addtofavorites);
        }

        MenuItem menuItem = menu.findItem(R.id.action_scanmedia);

        // Scanning a category is offered only when categories are folders.
        menuItem.setVisible(mCategoryType == CategoryType.FOLDER);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clearing first replaces whatever the menu held before this inflation.
        menu.clear();
        inflater.inflate(R.menu.mn_classification, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_classification, container, false);

        // CombineView wraps the inflated layout; its adapter, click listener and context menu are
        // set up later in onActivityCreated.
        mCombineView = new CombineView(view);

        mTextNotification = view.findViewById(R.id.text_notification);

        LinearLayout layout = view.findViewById(R.id.layout_toolbar);
        // The toolbar's shown or hidden state is toggled from the options menu through nextState
        // and read back in onPrepareOptionsMenu.
        mToolbar = new ToolbarHelper(layout, "classification");

        // This is needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this
        // fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDestroy() {
        // The presenter may be null if setPresenter never ran. mAdapter has no null check, so
        // onActivityCreated must have run before destroy.
        if (mPresenter != null) {
            mPresenter.stop();
        }

        mAdapter.cancelPicasso();

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // A tap either shows the rating prompt or opens the category, never both. The tap that
        // triggers the prompt opens nothing.
        if (updateEnterCount()) {
            askForRating();
        } else {
            launchEditor(position);
        }
    }

    @Override
    public void onNoSearchResult() {
        // If the database.upgraded flag is set, an empty result starts an upgrade with the
        // progress flag on; the flag is cleared first so this happens once. Otherwise a short
        // toast is posted through runOnUiThread, which also works when called from a background
        // thread.
        if (PreferencesHandler.getBoolean(getContext(), "database.upgraded", false)) {
            PreferencesHandler.putBoolean(getContext(), "database.upgraded", false);

            if (mPresenter != null) {
                mShowDialog = true;
                mPresenter.upgradeDatabase();
            }
        } else {
            Activity activity = getActivity();

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(),
                                getString(R.string.nosearchresult_desc),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_scanmedia:
                // While a scan runs, the button reopens the progress status instead of starting
                // another scan. That only happens when there is a host handler.
                if (mPresenter != null && mPresenter.isScanning()) {
                    if (mHandler != null) {
                        // Open window for scanning progress
                        mShowDialog = true;

                        mHandler.onRequestScanningStatus(SCANNING_START, null, mShowDialog);
                    }
                } else {
                    handleScanMedia();
                }
                break;

            case R.id.action_toolbar:
                // Invalidating the menu makes onPrepareOptionsMenu swap the toolbar item's icon
                // and title.
                mToolbar.nextState();
                getActivity().invalidateOptionsMenu();
                break;

            case R.id.action_viewtype:
                mCombineView.nextViewType();
                // View type 0 is the list, so the icon offers the grid, and any other value offers
                // the list.
                if (mCombineView.getViewType() == 0) {
                    item.setIcon(R.drawable.ic_view_grid);
                } else {
                    item.setIcon(R.drawable.ic_view_list);
                }
                break;

            default:
                break;
        }

        // Every item is reported as handled, including unknown ids.
        return true;
    }

    @Override
    public void onPermissionGranted() {
        // Syncs MediaStore first and flags a follow-up full scan for when that sync finishes (see
        // handleScanningState). Nothing happens without a presenter.
        if (mPresenter != null) {
            mShowDialog = true;
            mPresenter.syncMediaStore();
            mSuspendedScanning = true;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Any exception is swallowed, so a missing menu item leaves that item and the ones after
        // it unchanged.
        try {
            // Scan button
            MenuItem item = menu.findItem(R.id.action_scanmedia);

            if (item != null) {
                if (mPresenter != null && mPresenter.isScanning()) {
                    // Lollipop and later get the animated scan icon, started if the drawable is
                    // Animatable. Older versions show a static timer icon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        item.setIcon(R.drawable.animation_scan);

                        Drawable dw = item.getIcon();
                        if (dw instanceof Animatable) {
                            ((Animatable) dw).start();
                        }
                    } else {
                        item.setIcon(R.drawable.ic_menu_timer);
                    }
                } else {
                    item.setIcon(R.drawable.ic_menu_scan);
                }
            }

            // Change view style button
            item = menu.findItem(R.id.action_viewtype);
            // Same mapping as in onOptionsItemSelected: list mode offers the grid icon, grid mode
            // offers the list icon.
            if (mCombineView.getViewType() == 0) {
                item.setIcon(R.drawable.ic_view_grid);
            } else {
                item.setIcon(R.drawable.ic_view_list);
            }

            // Toolbar button
            item = menu.findItem(R.id.action_toolbar);
            if (mToolbar.isVisible()) {
                item.setIcon(R.drawable.ic_expand_less);
                item.setTitle(R.string.hidetoolbar);
            } else {
                item.setIcon(R.drawable.ic_expand_more);
                item.setTitle(R.string.showtoolbar);
            }
        } catch (Exception ex) {
            // Ignore exception
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void refresh(boolean reloadFromDB) {
        // true reloads from the presenter for the current media and category type. false only
        // re-sorts the list already shown.
        if (reloadFromDB) {
            updateViewWithCategories();
        } else {
            mPresenter.refreshWithSorting(mAdapter.mCategories);
        }
    }

    @Override
    public void setPresenter(@NonNull ClassificationContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showCategories(final List<MediaCategoryItem> categories) {
        // This may be called off the UI thread, so the update is posted to it. The update is
        // dropped when the fragment has no activity.
        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCategoriesInternal(categories);
                }
            });
        }
    }

    @Override
    public void update() {
    }
}
