/*
 * Drives a single spinner ProgressDialog through create, update and dismiss requests, keeping the
 * last non-empty message between calls so that updates can omit it.
 */
package com.dalbefen.nxplayer.widget

import android.app.ProgressDialog
import android.content.Context

class DialogSearchStatus(val mContext: Context)
{
    companion object Factory{
        const val DIALOG_CREATE = 0
        const val DIALOG_UPDATE = 1
        const val DIALOG_DISMISS = 2
    }

    var mMessage:String=""
    var mDialog: ProgressDialog? = null

    /**
     * Builds and shows a dialog only if none exists, so repeated create calls don't stack dialogs;
     * the dismiss listener clears the reference when the user closes it.
     */
    private fun checkAndCreateProgressDialog()
    {
        if (mDialog == null) {
            mDialog = ProgressDialog (mContext)
            mDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            mDialog?.setMessage(mMessage)

            mDialog?.setOnDismissListener {
                mDialog = null
            }

            mDialog?.show()
        }
    }

    fun showSearchMediaProgressDialog(dialog_flag: Int, message:String?, autoShow: Boolean)
    {
        if (message !=null && message.isNotEmpty())
            mMessage = message
        // With autoShow false, a create call only stores the message, and later updates then do
        // nothing because no dialog exists.
        if (dialog_flag== DIALOG_CREATE)
        {
            if (autoShow)
                checkAndCreateProgressDialog()
        }
        else if (dialog_flag== DIALOG_UPDATE)
        {
            if (mDialog!=null)
                mDialog?.setMessage(mMessage)
        }
        else if (dialog_flag== DIALOG_DISMISS)
        {
            if (mDialog!=null){
                mDialog?.dismiss()
                mDialog = null
            }
            mMessage=""
        }
    }
}
