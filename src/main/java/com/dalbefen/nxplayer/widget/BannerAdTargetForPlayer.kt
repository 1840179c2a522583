/*
 * Adds an AdMob banner as the first child of the player's ad_layout when the adfree feature is
 * locked; otherwise it creates nothing. setCloseState shows or hides the layout. The owner
 * forwards pause, resume and destroy so the AdView follows the activity's lifecycle. The close
 * button, when shown, only opens a dialog about removing ads.
 */
package com.dalbefen.nxplayer.widget

import android.app.Activity
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.PinkiePie
import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.FeatureLock
import com.dalbefen.nxplayer.common.ViewUtils
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * The players' banner in their ad_layout, set up only while the adfree feature is locked. It is
 * closed (hidden) while playback runs and shown again when playback pauses or ends.
 */
class BannerAdTargetForPlayer(activity: Activity, showCloseButton: Boolean, closed: Boolean) {
    private val mActivity: Activity = activity
    /**
     * Both stay null when ads are unlocked or the layout is missing, so every later call on them
     * does nothing through the ?. operator.
     */
    private var mLayout: LinearLayout? = null
    private var mAdView: AdView? = null

    init {
        if (FeatureLock.isLocked(mActivity, "billing.adfree")) {
            mLayout = mActivity.findViewById<View>(R.id.ad_layout) as LinearLayout?
            if (mLayout != null) {
                mAdView = AdView(mActivity)
                // The standard 320x50 banner size.
                mAdView?.setAdSize(AdSize(320, 50))
                mAdView?.setAdUnitId(mActivity.getString(R.string.banner_ad_unit_id_player))
                // Index 0 puts the banner before any other child of the layout.
                mLayout?.addView(mAdView, 0)
                PinkiePie.DianePie()
            }
            // Looked up even when the layout is missing; a missing button is skipped by the ?.
            // calls.
            val closeButton = mActivity.findViewById<View>(R.id.ad_closebutton) as ImageButton?
            closeButton?.visibility = if (showCloseButton) View.VISIBLE else View.GONE
            closeButton?.setOnClickListener { showMessage() }
            setCloseState(closed)
        }
    }

    private fun showMessage() {
        val dialog = AlertDialog.Builder(mActivity)
                .setTitle(R.string.removead)
                .setMessage(R.string.removead_msg)
                .setPositiveButton(R.string.ok, null)
                .create()
        ViewUtils.setDialogTransparent(dialog)
        dialog.show()
    }

    fun setCloseState(closed: Boolean) {
        // The lock is checked again on every call, so once ads are unlocked the layout hides even
        // when closed is false.
        if (FeatureLock.isLocked(mActivity, "billing.adfree")) {
            mLayout?.visibility = if (closed) View.GONE else View.VISIBLE
        } else {
            mLayout?.visibility = View.GONE
        }
    }

    fun destroy() {
        mAdView?.destroy()
    }

    fun pause() {
        mAdView?.pause()
    }

    fun resume() {
        // The lock is checked again on resume, so after ads are unlocked the banner is hidden
        // instead of resumed.
        if (FeatureLock.isLocked(mActivity, "billing.adfree")) {
            mAdView?.resume()
        } else {
            mLayout?.visibility = View.GONE
        }
    }
}
