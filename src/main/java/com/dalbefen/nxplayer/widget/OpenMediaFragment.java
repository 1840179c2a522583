/*
 * Builds the open-media dialog and sends a trimmed path to the host activity, along with a flag
 * that says whether to play it as a stream or open it as a playlist. onAttach grabs the host as
 * the listener. onCreateDialog inflates the themed layout and fills a history list from the stored
 * open-media history; tapping a row copies its location into the text field. The Play and Playlist
 * buttons both call open, which differ only in the flag they pass. Cancel just closes the dialog.
 */
package com.dalbefen.nxplayer.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.HistoryItem;
import com.dalbefen.nxplayer.common.ThemeHelper;
import com.dalbefen.nxplayer.common.ViewUtils;
import com.dalbefen.nxplayer.common.XmlHistoryParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The open-media dialog: a URL or path, typed or picked from the open-media history, goes to the
 * hosting activity to be played as a stream or opened as a playlist.
 */
public class OpenMediaFragment extends DialogFragment {
    public interface NoticeOpenMediaDialogListener {
        void onPlayStream(String path, boolean openAsPlaylist);
    }

    private NoticeOpenMediaDialogListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement NoticeOpenMediaDialogListener, or this cast throws
        // ClassCastException. open later relies on this field having been set.
        mListener = (NoticeOpenMediaDialogListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout resource is looked up through a theme attribute, so the dialog's layout
        // follows the current theme.
        View view = LayoutInflater.from(getActivity()).inflate(
                ThemeHelper.getThemeRes(getActivity(), ThemeHelper.theme_Style_DialogOpenMedia), null);
        final EditText editPath = view.findViewById(R.id.edit_path);

        // The list is read once, when the dialog is built. Its indexes line up with the adapter's
        // positions, which is how onItemClick maps a tapped row back to a location.
        final List<String> history = new ArrayList<>();
        for (HistoryItem item : XmlHistoryParser.readOpenMediaHistoryList(getContext()))
            history.add(item.getLocation());
        ListView listView = view.findViewById(R.id.list_history);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, history));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A tap only fills the field; nothing plays until the user presses Play or
                // Playlist.
                editPath.setText(history.get(position));
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.openmedia).setView(view)
                .setPositiveButton(R.string.openmedia_play, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding whitespace is trimmed; an empty field is passed on as an
                        // empty string.
                        open(editPath.getText().toString().trim(), false);
                    }
                })
                .setNeutralButton(R.string.openmedia_playlist, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        open(editPath.getText().toString().trim(), true);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        ViewUtils.setDialogTransparent(dialog);
        return dialog;
    }

    private void open(String path, boolean openAsPlaylist) {
        // The dialog closes on its own after any button press, so this only hands the path on.
        mListener.onPlayStream(path, openAsPlaylist);
    }
}
