/*
 * Builds and customizes a bottom navigation bar whose first four buttons are chosen by the user
 * and stored as integer preferences, with a More button always appended after them. updateMenu
 * rebuilds any BottomNavigationView from those stored slots. configMenu shows a dialog whose four
 * spinners edit the slots and refresh a preview bar as they change. setupMainPopupMenu hides from
 * a popup menu whatever the bar already shows. Each slot stores a menu type number, which addMenu
 * and getId turn into an item id, title and icon.
 */
package com.dalbefen.nxplayer.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.dalbefen.nxplayer.common.ViewUtils;

import java.util.Arrays;
import java.util.List;

/**
 * This class configures the BottomNavigationView object.
 */

public class BottomNavigationViewHelper {
    /**
     * Prefix of the four preference keys: slot i is stored under this prefix followed by the digit
     * i. The same string is set as each spinner's tag, so its shared listener can find the key.
     */
    private static final String MenuItemTypeKey = "menu.type.item";
    /**
     * Menu type numbers 0 to 8. A spinner's selected position is saved and later read back as a
     * type, so these numbers must match the positions in the spinner title array.
     */
    private static final int MENU_TYPE_AUDIO = 0;
    private static final int MENU_TYPE_VIDEO = 1;
    private static final int MENU_TYPE_IMAGE = 2;
    private static final int MENU_TYPE_PLAYLIST = 3;
    private static final int MENU_TYPE_FILE = 4;
    private static final int MENU_TYPE_RECENT = 5;
    private static final int MENU_TYPE_REMOTE = 6;
    private static final int MENU_TYPE_IPTV = 7;
    private static final int MENU_TYPE_MORE = 8;
    private static final int MENU_TYPE_MAX = MENU_TYPE_MORE;

    /**
     * Number of user-chosen slots. More is added after them, so the bar holds five items.
     */
    private static final int MENU_COUNT_MAX = 4;
    /**
     * Default type per slot, indexed by slot number. With nothing saved, the bar reads Audio,
     * Video, Image, Files, More. The loops read only indexes 0 to 3.
     */
    private static int[] items_def = { MENU_TYPE_AUDIO, MENU_TYPE_VIDEO, MENU_TYPE_IMAGE, MENU_TYPE_FILE, MENU_TYPE_MORE };

    /**
     * Appends one item with its grey icon. A value outside 0 to 8, such as an unexpected stored
     * preference, adds nothing, so that slot is missing from the bar.
     */
    private static void addMenu(Menu menu, int type) {
        if (type < MENU_TYPE_AUDIO || type > MENU_TYPE_MAX)
            return; // bad argument.
        switch (type) {
            case MENU_TYPE_AUDIO:
                menu.add(Menu.NONE, R.id.action_audio, Menu.NONE, R.string.title_audios)
                        .setIcon(R.drawable.ic_menu_audioplaylist_grey);
                break;
            case MENU_TYPE_VIDEO:
                menu.add(Menu.NONE, R.id.action_video, Menu.NONE, R.string.title_videos)
                        .setIcon(R.drawable.ic_menu_videoplaylist_grey);
                break;
            case MENU_TYPE_IMAGE:
                menu.add(Menu.NONE, R.id.action_image, Menu.NONE, R.string.title_images)
                        .setIcon(R.drawable.ic_menu_imageplaylist_grey);
                break;
            case MENU_TYPE_PLAYLIST:
                menu.add(Menu.NONE, R.id.action_playlist, Menu.NONE, R.string.title_playlists)
                        .setIcon(R.drawable.ic_playlist_grey);
                break;
            case MENU_TYPE_FILE:
                menu.add(Menu.NONE, R.id.action_file, Menu.NONE, R.string.title_files)
                        .setIcon(R.drawable.ic_openfolder_grey);
                break;
            case MENU_TYPE_RECENT:
                menu.add(Menu.NONE, R.id.action_recent, Menu.NONE, R.string.title_recent)
                        .setIcon(R.drawable.ic_menu_history_grey);
                break;
            case MENU_TYPE_REMOTE:
                menu.add(Menu.NONE, R.id.action_remote, Menu.NONE, R.string.remote)
                        .setIcon(R.drawable.ic_menu_remote_grey);
                break;
            case MENU_TYPE_IPTV:
                menu.add(Menu.NONE, R.id.action_iptv, Menu.NONE, R.string.iptv)
                        .setIcon(R.drawable.ic_menu_live_tv_grey);
                break;
            case MENU_TYPE_MORE:
                menu.add(Menu.NONE, R.id.action_more, Menu.NONE, R.string.more)
                        .setIcon(R.drawable.ic_more_horiz_grey);
                break;
        }
    }

    /**
     * Opens a dialog that edits the four slots. Each spinner change is saved at once and redraws
     * the preview bar. The bar passed in is rebuilt, with currId reselected, only when OK is
     * pressed and all four saved types differ.
     */
    public static void configMenu(Activity activity, BottomNavigationView navigationView, int currId) {
        LayoutInflater inflater =  activity.getLayoutInflater();
        View prefView = inflater.inflate(R.layout.dialog_config_mainui, (ViewGroup) activity.findViewById(R.id.layout_container));
        final BottomNavigationView navViewGuide = prefView.findViewById(R.id.bottom_navview);
        // The preview starts from the saved slots. Passing -1 means no item is reselected.
        updateMenu(activity, navViewGuide, -1);

        Resources res = activity.getResources();
        String[] entries = res.getStringArray(R.array.pref_mainui_buttomnav_menu_type_list_titles);
        List<String> spinnerArray = Arrays.asList(entries);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                activity, R.layout.wg_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(ThemeHelper.getThemeRes(activity, ThemeHelper.theme_Style_SpinnerDropdownItem));

        // Slot i is bound to spinner i. All four spinners share one adapter over the same title
        // list.
        for (int i = 0; i < MENU_COUNT_MAX; i++) {
            int spinnerId = R.id.spinner_item1;
            switch (i) {
                case 1:
                    spinnerId = R.id.spinner_item2;
                    break;
                case 2:
                    spinnerId = R.id.spinner_item3;
                    break;
                case 3:
                    spinnerId = R.id.spinner_item4;
                    break;
            }
            Spinner spinner = prefView.findViewById(spinnerId);
            spinner.setAdapter(spinnerArrayAdapter);

            String sTag = MenuItemTypeKey + i;
            spinner.setTag(sTag);
            // Shows the saved type for this slot, or the slot's default when nothing is stored
            // yet.
            spinner.setSelection(PreferencesHandler.getInt(activity, sTag, items_def[i]));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String tag = parent.getTag().toString();
                    // Reading with -1 as the default means the first callback for an unsaved slot
                    // always stores its position. An unchanged position writes nothing and skips
                    // the preview rebuild.
                    int old = PreferencesHandler.getInt(activity, tag, -1);
                    if (old != position) {
                        PreferencesHandler.putInt(activity, tag, position);
                        updateMenu(activity, navViewGuide, -1);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The OK button gets a null listener here and its real listener in onShow. A listener set
        // directly on the shown button replaces the dialog's automatic dismiss, so a duplicate
        // choice can keep the dialog open.
        builder.setTitle(R.string.custombottomnav).setView(prefView).setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        // With cancel disabled, the dialog closes only on an OK press that passes the duplicate
        // check.
        dialog.setCancelable(false);
        ViewUtils.setDialogTransparent(dialog);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The dialog's buttons are fetched once it is shown, which is why this wiring
                // happens in onShow.
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int type0 = PreferencesHandler.getInt(activity, MenuItemTypeKey + "0", items_def[0]);
                        int type1 = PreferencesHandler.getInt(activity, MenuItemTypeKey + "1", items_def[1]);
                        int type2 = PreferencesHandler.getInt(activity, MenuItemTypeKey + "2", items_def[2]);
                        int type3 = PreferencesHandler.getInt(activity, MenuItemTypeKey + "3", items_def[3]);
                        // All six pairs of the four slots are compared. For example, types 0, 1,
                        // 0, 4 match in slots 0 and 2, so the toast is shown and the bar passed in
                        // is left as it was. The spinners have already stored these values in
                        // either case.
                        if (type0 == type1 || type0 == type2 || type0 == type3
                                || type1 == type2 || type1 == type3
                                || type2 == type3)
                            Toast.makeText(activity, R.string.custombottomnav_err, Toast.LENGTH_LONG).show();
                        else {
                            updateMenu(activity, navigationView, currId);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Maps a menu item id to the accent form of its icon. Ids without an accent icon, including
     * More, give -1.
     */
    private static int getIconAccentId(int itemId) {
        int id;
        switch (itemId) {
            case R.id.action_audio:
                id = R.drawable.ic_menu_audioplaylist_accent;
                break;
            case R.id.action_video:
                id = R.drawable.ic_menu_videoplaylist_accent;
                break;
            case R.id.action_image:
                id = R.drawable.ic_menu_imageplaylist_accent;
                break;
            case R.id.action_file:
                id = R.drawable.ic_openfolder_accent;
                break;
            case R.id.action_playlist:
                id = R.drawable.ic_playlist_accent;
                break;
            case R.id.action_search:
                id = R.drawable.ic_menu_search_accent;
                break;
            case R.id.action_recent:
                id = R.drawable.ic_menu_history_accent;
                break;
            case R.id.action_iptv:
                id = R.drawable.ic_menu_live_tv_accent;
                break;
            case R.id.action_remote:
                id = R.drawable.ic_menu_remote_accent;
                break;
            default:
                id = -1;
                break;
        }
        return id;
    }

    /**
     * Turns a stored menu type into the same item id that addMenu assigns, or -1 for a value
     * outside 0 to 8.
     */
    private static int getId(int menuType) {
        switch (menuType) {
            case MENU_TYPE_AUDIO:
                return R.id.action_audio;
            case MENU_TYPE_VIDEO:
                return R.id.action_video;
            case MENU_TYPE_IMAGE:
                return R.id.action_image;
            case MENU_TYPE_PLAYLIST:
                return R.id.action_playlist;
            case MENU_TYPE_FILE:
                return R.id.action_file;
            case MENU_TYPE_RECENT:
                return R.id.action_recent;
            case MENU_TYPE_REMOTE:
                return R.id.action_remote;
            case MENU_TYPE_IPTV:
                return R.id.action_iptv;
            case MENU_TYPE_MORE:
                return R.id.action_more;
            default:
                return -1;
        }
    }
    /**
     * Shows the popup's menu_fragments group, then hides each item whose type sits in one of the
     * four bar slots, so the popup offers only screens the bar lacks. For example, with the
     * default slots the Audio, Video, Image and Files items are hidden. Items not found in the
     * popup are skipped. The item for itemId then gets its accent icon.
     */
    public static void setupMainPopupMenu(Context context, Menu menu, int itemId) {
        menu.setGroupVisible(R.id.menu_fragments, true);
        int id;
        for (int i = 0; i < MENU_COUNT_MAX; i++) {
            id = getId(PreferencesHandler.getInt(context, MenuItemTypeKey + i, items_def[i]));
            if (id != -1) {
                MenuItem menuItem = menu.findItem(id);
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
            }
        }

        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem != null) {
            id = getIconAccentId(itemId);
            // Only a real drawable id is applied. A -1 from the lookup leaves the icon unchanged.
            if (id > 0)
                menuItem.setIcon(id);
        }
    }

    /**
     * Clears and refills the menu from the four saved slots plus More, so repeated calls never
     * duplicate items.
     */
    public static void updateMenu(Context context, BottomNavigationView navigationView, int currId) {
        Menu menu = navigationView.getMenu();
        menu.clear();
        int val;
        for (int i = 0; i < MENU_COUNT_MAX; i++) {
            val = PreferencesHandler.getInt(context, MenuItemTypeKey + i, items_def[i]);
            addMenu(menu, val);
        }
        addMenu(menu, MENU_TYPE_MORE);
        // Only a positive id is selected, so the -1 used for the preview leaves the selection
        // alone.
        if (currId > 0)
            navigationView.setSelectedItemId(currId);
    }
}
