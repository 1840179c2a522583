/*
 * Lets the user pick an m3u playlist through a system chooser and passes the chosen file's path to
 * a caller-supplied handler. start() launches an ACTION_GET_CONTENT chooser for a result under
 * REQUEST_SELECT_FILE. The hosting activity must forward its onActivityResult to the static
 * handleActivityResult, which turns the returned URI into a file path, checks that the file exists
 * and is a playlist, and reports problems with toasts. An info dialog with a "hide message"
 * checkbox stored in preferences can open the same chooser from its start button.
 */
package com.dalbefen.nxplayer.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbefen.nxplayer.R;

import java.io.File;

public class ImportPlaylistHelper {
	/**
	 * Request code shared by selectPlaylistFile and handleActivityResult; results carrying any
	 * other code are ignored.
	 */
	private static int REQUEST_SELECT_FILE = 1001;
	
	/**
	 * Activity that launches the chooser; it also receives the result and must forward it to
	 * handleActivityResult.
	 */
	private Activity mActivity;

	/**
	 * Receives the absolute path of a chosen file only after it exists, passes the playlist check
	 * and is not refused.
	 */
	public interface Handler{
		void readPlaylist(String filePath);
	}

	public ImportPlaylistHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Works without a helper instance, and all feedback goes through toasts on the given activity;
	 * a cancelled pick (result other than RESULT_OK) does nothing.
	 */
	public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data, Handler handler) {
		if (requestCode == REQUEST_SELECT_FILE) {
			if(resultCode == Activity.RESULT_OK){				
				//The URI of selected file
				Uri uri = data.getData();

				if (uri != null) {
					//Get the File path from the Uri
					String path = uri.getPath();
					
					//Keep only the part after the last ':'
					if(path.contains(":")){
						// Example: "/document/primary:Music/list.m3u" becomes "Music/list.m3u", a path
						// relative to the external storage.
						path = path.substring(path.lastIndexOf(":")+1);
						// A suffix that already starts with "/" is kept as an absolute path;
						// otherwise it is resolved against external storage, so "Music/list.m3u"
						// becomes "<external storage>/Music/list.m3u".
						if (!path.startsWith("/"))
							path = new File(Environment.getExternalStorageDirectory(), path).getPath();
					}
					
					//Parse the file
					File file = new File(path);

					// Any exception from the file checks or from the handler itself ends in the
					// "cannot open" toast.
					try{
						// A file that does not exist gets no toast and the handler is not called.
						if (FileUtils.fileExists(file)) {
							if(!FileUtils.isValidPlaylist(Uri.fromFile(file))){
								Toast.makeText(activity, R.string.importplaylist_notplaylist, Toast.LENGTH_LONG).show();
							}else{
								// A path containing both "dalbefen" and "nxplayer" is refused, so
								// the handler is not called.
								if(path.contains("dalbefen") && path.contains("nxplayer")){
									Toast.makeText(activity, R.string.importplaylist_internalfile, Toast.LENGTH_LONG).show();
								}else{
									if (handler != null) {
										handler.readPlaylist(path);
									}
								}								
							}
						}
					} catch (Exception ex) {
						Toast.makeText(activity, R.string.importplaylist_cannotopen, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	private void handleImportPlaylist() {
		selectPlaylistFile();
	}

	private static void readPlaylist(Activity activity, String filePath){
	}

	private void selectPlaylistFile() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("m3u");
		intent.setType(mimeType);
		// CATEGORY_OPENABLE limits the chooser to content that can be opened as a stream.
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			// The pick comes back through the activity's onActivityResult with
			// REQUEST_SELECT_FILE.
			mActivity.startActivityForResult(
					Intent.createChooser(intent, mActivity.getString(R.string.importplaylist_selectfile_msg)),
					REQUEST_SELECT_FILE);
		} catch (android.content.ActivityNotFoundException ex) {
			// Shown when no app on the device can handle the chooser intent.
			Toast.makeText(mActivity, R.string.importplaylist_nofilemanager, Toast.LENGTH_LONG).show();
		}
	}

	private void showImportPlaylistMessage() {
		AlertDialog.Builder builderS = new AlertDialog.Builder(mActivity);

		LayoutInflater layoutInflater = mActivity.getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.dialog_helpinfo_with_checkbox, (ViewGroup) mActivity.findViewById(R.id.dlg_typeselector));
		final CheckBox cb_hideInfo = view.findViewById(R.id.cb_hideinfo);
		cb_hideInfo.setText(R.string.hidemessage);
		TextView textview = view.findViewById(R.id.text_message);
		textview.setText(R.string.importplaylist_func_desc);

		// The checkbox starts from the stored preference (default false), and each toggle is
		// written at once by the listener below.
		boolean checked = PreferencesHandler.getBoolean(mActivity, mActivity.getString(R.string.pref_key_importplaylist_hidemessage), false);
		cb_hideInfo.setChecked(checked);
		cb_hideInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				PreferencesHandler.putBoolean(mActivity, mActivity.getString(R.string.pref_key_importplaylist_hidemessage), isChecked);
			}
		});

		builderS.setTitle(R.string.importplaylist)
		.setView(view)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The start button opens the same chooser as start(); cancel only dismisses the
				// dialog.
				selectPlaylistFile();	
			}
		});

		AlertDialog dialogS = builderS.create();
		ViewUtils.setDialogTransparent(dialogS);
		dialogS.show();
	}

	public void start() {
		handleImportPlaylist();
	}
}
