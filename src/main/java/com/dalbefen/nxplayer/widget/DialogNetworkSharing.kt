/*
 * Builds a bottom-sheet dialog that shows how to reach this device's HTTP file server and controls
 * the HttpFileService behind it. The constructor checks the server preference, inflates and themes
 * the layout, fills in the address text and an optional trial notice, and wires two buttons.
 * show() then displays the sheet and starts the service together, or shows a network error toast
 * when no path prefix is available. The Close button stops the service, while the background
 * button only dismisses the sheet and leaves the service running.
 */
package com.dalbefen.nxplayer.widget

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.FeatureLock
import com.dalbefen.nxplayer.common.PreferencesHandler
import com.dalbefen.nxplayer.common.ThemeHelper
import com.dalbefen.nxplayer.common.ViewUtils
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils
import com.dalbefen.nxplayer.network.httpserver.HttpFileService

class DialogNetworkSharing(val mActivity: Activity, playlistName: String?)
{
    val mDialog = BottomSheetDialog(mActivity)

    private fun prepareServer()
    {
        // HttpFileServerUtils.getPort() is called only when the enable-server preference is off,
        // with false as its default.
        if(!PreferencesHandler.getBoolean(
                mActivity,
                mActivity.getString(R.string.pref_key_networksharing_enableserver),
                false
            )
        ){
            HttpFileServerUtils.getPort()
        }
    }

    private fun startServer()
    {
        try {
            // The intent carries ACTION_STARTSERVICE as its action; any exception from
            // startService is ignored, so the sheet stays open.
            var startIntent = Intent(mActivity, HttpFileService::class.java)
            startIntent.action = HttpFileService.ACTION_STARTSERVICE
            mActivity.startService(startIntent)
        }catch (ex: Exception){
        }
    }

    private fun stopServer(){
        try {
            val stopIntent = Intent(mActivity, HttpFileService::class.java)
            stopIntent.action = HttpFileService.ACTION_STOPSERVICE
            mActivity.stopService(stopIntent)
        }catch (ex: Exception){
        }
    }

    init {
        prepareServer()

        val view=LayoutInflater.from(mActivity).inflate(R.layout.dialog_httpshare,null)
        // Before API 23 only the single-argument getColor exists; from API 23 on, the theme-aware
        // overload is called with a null theme.
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.M)
            view.setBackgroundColor(mActivity.resources.getColor(ThemeHelper.getPrimaryColor(mActivity)))
        else
            view.setBackgroundColor(mActivity.resources.getColor(ThemeHelper.getPrimaryColor(mActivity),null))

        view.findViewById<Button>(R.id.button_close).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                stopServer()
                mDialog.dismiss()
            }

        })

        view.findViewById<Button>(R.id.button_background).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                mDialog.dismiss()
            }

        })

        val tvInfo = view.findViewById<TextView>(R.id.text_info)
        // With a playlist name, a second paragraph gives the playlist URI, built by appending the
        // name straight to the path prefix with no separator added here.
        if (playlistName!=null)
        {
            val msg1_str = String.format(mActivity.getString(R.string.networksharing_msg),
                HttpFileServerUtils.getNetworkPathPrefix(), HttpFileServerUtils.getNetworkAddress())+
                    "\n\n" + String.format(mActivity.getString(R.string.playlisturi),
                HttpFileServerUtils.getNetworkPathPrefix() + playlistName)
            tvInfo.text = msg1_str
        }
        else
        {
            val msg1_str = String.format(mActivity.getString(R.string.networksharing_msg),
                HttpFileServerUtils.getNetworkPathPrefix(), HttpFileServerUtils.getNetworkAddress())
            tvInfo.text = msg1_str
        }

        // The trial line stays hidden unless the sharing extension is unpaid; then it shows the
        // feature label followed by the remaining free-trial time in brackets.
        if (!FeatureLock.isPurchased(mActivity, "billing.castandsharingextension"))
        {
            val rtrialinfo = view.findViewById<TextView>(R.id.text_trailinfo)
            val trialdesc = mActivity.getString(R.string.advancedfeatures) +
                    " [" + mActivity.getString(R.string.freetrial) + ": " +
                    FeatureLock.getRemainedDurationDesc(
                        mActivity,
                        "billing.castandsharingextension"
                    ) + "]"
            rtrialinfo.text = trialdesc
            rtrialinfo.visibility = View.VISIBLE
        }

        mDialog.setContentView(view)
        mDialog.setTitle(R.string.networksharing)
        // Same forced expansion as on show in the other dialogs; an exception leaves the sheet at
        // its default state.
        mDialog.setOnShowListener { dialog ->
            try {
                val bottomSheet = view.parent as View
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
            catch (ex:Exception){}
        }

        ViewUtils.setDialogTransparent(mDialog)
    }

    fun show()
    {
        // One null check gates both the dialog and the service, so with no prefix nothing starts
        // and only the error toast appears.
        if (HttpFileServerUtils.getNetworkPathPrefix()!=null)
        {
            mDialog.show()
            startServer()
        }
        else
        {
            Toast.makeText(
                mActivity,
                R.string.networkerr,
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
