/*
 * Wraps a bottom-sheet dialog around any layout resource, paints the inflated view with the
 * theme's primary colour and makes the sheet open fully expanded. All setup runs in the
 * constructor, so callers only build it and call show().
 */
package com.dalbefen.nxplayer.widget

import android.content.Context
import android.os.Build
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.View

import com.dalbefen.nxplayer.common.ThemeHelper
import com.dalbefen.nxplayer.common.ViewUtils

class DialogHelper(context: Context,  layout_id: Int) {
    val mDialog = BottomSheetDialog(context)

    init {
        // Inflated without a parent, so layout params on the layout's root are dropped and the
        // dialog's own container decides the size.
        val view=LayoutInflater.from(context).inflate(layout_id,null)
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.M)
            view.setBackgroundColor(context.resources.getColor(
                ThemeHelper.getThemeRes(
                    context,
                    ThemeHelper.color_Style_primaryColor
                )))
        else
            view.setBackgroundColor(context.resources.getColor(
                ThemeHelper.getThemeRes(
                    context,
                    ThemeHelper.color_Style_primaryColor
                ),null))

        mDialog.setContentView(view)
        ViewUtils.setDialogTransparent(mDialog)
        // Once shown, the view's parent is the sheet container; forcing STATE_EXPANDED keeps tall
        // layouts from opening at peek height, and any exception just leaves the default state.
        mDialog.setOnShowListener { dialog ->
            try {
                val bottomSheet = view.parent as View
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
            catch (ex: Exception) {}
        }
    }

    fun show()
    {
        mDialog.show()
    }
}
