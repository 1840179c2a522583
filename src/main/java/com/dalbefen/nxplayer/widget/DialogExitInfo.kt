/*
 * Shows an exit notice in a bottom sheet that closes itself two seconds after show(), optionally
 * with a rating link. Any dismissal cancels the timer and calls onDismiss. A back key release
 * cancels the timer and calls onBackPressed, and the timer is created once per instance.
 */
package com.dalbefen.nxplayer.widget

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.support.design.widget.BottomSheetDialog
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.PreferencesHandler
import com.dalbefen.nxplayer.common.ThemeHelper
import java.util.Timer
import java.util.TimerTask

class DialogExitInfo(activity: Activity, callback: DialogExitInfo.Callback) {
    interface Callback {
        fun onRating()
        fun onBackPressed()
        fun onDismiss()
    }

    val mDialog: BottomSheetDialog
    /**
     * TimerTask.run executes on this Timer's own background thread, not on the UI thread.
     */
    val mTimer: Timer

    init {
        val context = activity
        mDialog = BottomSheetDialog(context)
        mTimer = Timer()
        val view = LayoutInflater.from(context).inflate(R.layout.layout_exit_notification, null)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            view.setBackgroundColor(activity.resources.getColor(ThemeHelper.getThemeRes(context, ThemeHelper.color_Style_primaryColor)))
        } else {
            view.setBackgroundColor(activity.resources.getColor(ThemeHelper.getThemeRes(context, ThemeHelper.color_Style_primaryColor), null))
        }

        val textRating : TextView = view.findViewById(R.id.text_rating) as TextView
        // Shown only when not yet rated and the run count is above 20. For example, 21 runs shows
        // the link and 20 hides it, and GONE makes it take no space.
        if (!PreferencesHandler.getBoolean(context, "review.rated", false) && PreferencesHandler.getInt(context, "review.runningtimes", 0) > 20) {
            textRating.visibility = View.VISIBLE

            textRating.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    callback.onRating()
                }

            })
        } else {
            textRating.visibility = View.GONE
        }

        mDialog.setContentView(view)

        mDialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                // Only the back key's ACTION_UP acts. Returning true consumes every key, so back
                // does not cancel the dialog by itself, and closing is left to the callback,
                // hide() or the timer.
                if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
                    mTimer.cancel()
                    callback.onBackPressed()
                }
                return true
            }
        })

        mDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                // Runs for hide(), for the timer's dismissal and for any other close. Cancelling
                // an already cancelled Timer has no effect, so running this after a back press
                // does no harm.
                mTimer.cancel()
                callback.onDismiss()
            }
        })
    }

    fun hide() {
        mDialog.dismiss()
    }

    fun show() {
        mDialog.show()

        // A java.util.Timer throws IllegalStateException when scheduled after cancel, so show()
        // must not run after a back press or after the dialog has been dismissed.
        mTimer.schedule(object : TimerTask() {
            // After 2000 ms the timer thread dismisses the dialog, which then runs the dismiss
            // listener above.
            override fun run() {
                mDialog.dismiss()
            }
        }, 2000)
    }
}
