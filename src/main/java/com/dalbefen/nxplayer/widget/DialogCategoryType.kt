/*
 * Builds a bottom-sheet dialog of radio buttons for choosing how one media type is grouped, with
 * its own layout for audio (5 buttons), video (2) and everything else (4). The current choice is
 * read from a per-media-type preference, mapped to a button index, clamped to the layout's button
 * count and checked. The change listener is attached only after that, so the initial check
 * triggers nothing. Each later check maps the button id back to a CategoryType, stores it under
 * the same key and reports it to the Callback. On show the sheet is forced to its expanded state.
 */
package com.dalbefen.nxplayer.widget

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.MediaType
import com.dalbefen.nxplayer.common.PreferencesHandler
import com.dalbefen.nxplayer.common.ThemeHelper
import com.dalbefen.nxplayer.common.ViewUtils
import com.dalbefen.nxplayer.sort.CategoryType

class DialogCategoryType(activity: Activity, callback: DialogCategoryType.Callback, mediaType: MediaType) {
    interface Callback {
        fun onCategoryTypeSelected(type: CategoryType)
    }

    val mDialog: BottomSheetDialog
    val mMediaType: MediaType
    /**
     * Number of radio buttons in the inflated layout. It is used to clamp the saved index so that
     * a type the layout lacks maps to its last button.
     */
    private var itemCount = 0

    init {
        val context = activity
        mDialog = BottomSheetDialog(context)
        mMediaType = mediaType
        // Every branch below overwrites this value.
        itemCount = 5

        val view: View = when (mMediaType) {
            MediaType.AUDIO -> {
                itemCount = 5
                LayoutInflater.from(context).inflate(R.layout.dialog_categorytype_audio, null)
            }
            MediaType.VIDEO -> {
                itemCount = 2
                LayoutInflater.from(context).inflate(R.layout.dialog_categorytype_video, null)
            }
            else -> {
                itemCount = 4
                LayoutInflater.from(context).inflate(R.layout.dialog_categorytype_image, null)
            }
        }

        // Resources.getColor(int) is deprecated from API 23, where the form taking a theme (null
        // here) is used instead. Either way the sheet takes the colour that the theme's
        // primary-colour resource resolves to.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            view.setBackgroundColor(activity.resources.getColor(ThemeHelper.getThemeRes(context, ThemeHelper.color_Style_primaryColor)))
        } else {
            view.setBackgroundColor(activity.resources.getColor(ThemeHelper.getThemeRes(context, ThemeHelper.color_Style_primaryColor), null))
        }

        val group: RadioGroup? = view.findViewById(R.id.radiogroup_type) as RadioGroup?

        val type: CategoryType = when (mMediaType) {
            // Each media type has its own key, so audio, video and image keep separate choices.
            // These keys must match the ones the listener writes below.
            MediaType.AUDIO -> CategoryType.getType(PreferencesHandler.getString(context, "classification.audio.categorytype", CategoryType.FOLDER.typeName()))
            MediaType.VIDEO -> CategoryType.getType(PreferencesHandler.getString(context, "classification.video.categorytype", CategoryType.FOLDER.typeName()))
            MediaType.IMAGE -> CategoryType.getType(PreferencesHandler.getString(context, "classification.image.categorytype", CategoryType.FOLDER.typeName()))
            else -> {
                CategoryType.FOLDER
            }
        }

        var i: Int = when (type) {
            CategoryType.FOLDER -> 0
            CategoryType.FILETYPE -> 1
            CategoryType.ARTIST -> 2
            CategoryType.ALBUM -> 3
            CategoryType.GENRE -> 4
        }
        if (i < 0) i = 0
        // Example: in the video layout itemCount is 2, so a saved ARTIST gives i = 2, which is
        // clamped to 1 and checks radio_type1 (FILETYPE). The stored preference stays ARTIST until
        // the user picks something.
        if (i >= itemCount) {
            i = itemCount - 1
        }

        var button: RadioButton? = null
        when (i) {
            0 -> button = view.findViewById(R.id.radio_type0) as RadioButton?
            1 -> button = view.findViewById(R.id.radio_type1) as RadioButton?
            2 -> button = view.findViewById(R.id.radio_type2) as RadioButton?
            3 -> button = view.findViewById(R.id.radio_type3) as RadioButton?
            4 -> button = view.findViewById(R.id.radio_type4) as RadioButton?
            else -> {
            }
        }
        // This runs before the listener is attached, so it neither calls the callback nor rewrites
        // the preference.
        if (button != null) button.isChecked = true

        if (group != null) {
            group.setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                    // An unknown id falls back to FOLDER.
                    val type: CategoryType = when (checkedId) {
                        R.id.radio_type0 -> CategoryType.FOLDER
                        R.id.radio_type1 -> CategoryType.FILETYPE
                        R.id.radio_type2 -> CategoryType.ARTIST
                        R.id.radio_type3 -> CategoryType.ALBUM
                        R.id.radio_type4 -> CategoryType.GENRE
                        else -> CategoryType.FOLDER
                    }
                    // The preference is written before the callback runs, so a callback that reads
                    // preferences sees the new value.
                    when (mMediaType) {
                        MediaType.AUDIO -> PreferencesHandler.putString(activity, "classification.audio.categorytype", type.typeName())
                        MediaType.VIDEO -> PreferencesHandler.putString(activity, "classification.video.categorytype", type.typeName())
                        MediaType.IMAGE -> PreferencesHandler.putString(activity, "classification.image.categorytype", type.typeName())
                        else -> {
                        }
                    }
                    // This class does not dismiss the dialog after a choice. Closing it is up to
                    // the callback or the user.
                    callback.onCategoryTypeSelected(type)
                }
            })
        }

        mDialog.setContentView(view)
        mDialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialog: DialogInterface?) {
                try {
                    // The content view's parent is the sheet container that carries the
                    // BottomSheetBehavior. If the cast or BottomSheetBehavior.from fails, the
                    // exception is swallowed and the sheet keeps its default state.
                    val parent: View = view.parent as View
                    val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(parent)
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                } catch (e: Exception) {
                }
            }
        })

        ViewUtils.setDialogTransparent(mDialog)
    }

    fun show() {
        mDialog.show()
    }
}
