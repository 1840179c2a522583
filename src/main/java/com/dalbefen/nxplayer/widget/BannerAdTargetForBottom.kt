/*
 * Shows a bottom banner ad in the given activity, but only while FeatureLock reports
 * "billing.adfree" as locked. At creation, a start time saved in preferences sets a suppression
 * window of 300,000 ms. If part of that window remains, a Timer defers init until it ends. init
 * finds or builds the AdView and wires the click handlers, and initAd attaches an AdListener that
 * hides the banner and saves a new start time when a qualifying close happens. Timer callbacks use
 * runOnUiThread before touching views, and the host is expected to forward pause, resume, update
 * and destroy.
 */
package com.dalbefen.nxplayer.widget

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.PinkiePie
import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.FeatureLock
import com.dalbefen.nxplayer.common.PreferencesHandler
import com.dalbefen.nxplayer.common.ViewUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.util.Timer
import java.util.TimerTask

class BannerAdTargetForBottom(val activity: Activity) {
    internal var mAdView: AdView? = null
    private var mCloseButton: ImageButton? = null
    internal var mLayout: LinearLayout? = null
    private var mNotifyLayout: LinearLayout? = null
    /**
     * Set when the ad sends the user out of the app. While it is still 0, any close passes the
     * 6,000 ms check in onAdClosed.
     */
    private var mShowAdStartTime: Long = 0
    /**
     * Shared by delayToShow and delayToStart, and each one cancels the previous timer, so at most
     * one scheduled task is pending.
     */
    private var mTimer: Timer? = null

    private val DURATION_SECOND = 1000L
    private val DURATION_SECONDS = DURATION_SECOND * 6
    /**
     * Equals 300,000 ms. It is the suppression window used both for the saved start time and after
     * a qualifying close.
     */
    private val DURATION_HOUR = 300 * DURATION_SECOND
    internal val mActivity: Activity = activity

    init {
        // When the feature is unlocked nothing is set up and all views stay null, so pause, resume
        // and destroy test the lock again.
        if (FeatureLock.isLocked(mActivity, "billing.adfree")) {
            val no_ad_duration = noAdDuration
            if (no_ad_duration > 0) {
                delayToStart(no_ad_duration)
            } else {
                init()
            }
        }
    }

    private fun delayToShow(duration: Long) {
        mTimer?.cancel()
        mTimer = Timer()
        mTimer?.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on a background thread, so the view and ad changes are posted to
                // the UI thread.
                mActivity.runOnUiThread(Runnable {
                    mLayout?.visibility = View.VISIBLE
                    updateButton()
                    mAdView?.resume()
                })
            }
        }, duration)
    }

    private fun delayToStart(delay: Long) {
        mTimer?.cancel()
        mTimer = Timer()
        mTimer?.schedule(object : TimerTask() {
            override fun run() {
                mActivity.runOnUiThread(Runnable { init() })
            }
        }, delay)
    }

    private
    /**
     * The width is in dp. For example, 800 gives 800x90, 500 gives 500x60 and 400 gives 400x50. A
     * width of 0, meaning the layout has not been measured, falls back to 320x50.
     */
    fun getAdSize(w: Int): AdSize {
        if (w >= 720) {
            return AdSize(w, 90)
        } else if (w >= 468) {
            return AdSize(w, 60)
        } else if (w == 0) {
            return AdSize(320, 50)
        }
        return AdSize(w, 50)
    }

    private
    val noAdDuration: Long
        get() {
            // With the default "0" the elapsed time is huge, so the result is clamped to 0. If the
            // time was saved 100,000 ms ago, 300,000 - 100,000 = 200,000 ms remain. toLong throws
            // on a non-numeric value.
            val start_time = PreferencesHandler.getString(mActivity, "noad.start_time", "0").toLong()
            val cur_time = System.currentTimeMillis()
            val duration = DURATION_HOUR - (cur_time - start_time)
            return if (duration > 0) duration else 0
        }


    /**
     * Uses an AdView from the layout if there is one. Otherwise it waits for a layout pass so the
     * container width is known before sizing a new AdView.
     */
    internal fun init() {
        mLayout = mActivity.findViewById<View>(R.id.ad_layout) as LinearLayout?
        mNotifyLayout = mActivity.findViewById<View>(R.id.ad_notify_layout) as LinearLayout?

        mAdView = mActivity.findViewById<View>(R.id.ad_view) as AdView?
        if (mAdView != null) {
            initAd()
        } else {
            val layout = mActivity.findViewById<View>(R.id.layout_main_frame_container) as LinearLayout?
            if (layout != null) {
                val observer = layout!!.viewTreeObserver
                if (observer != null) {
                    observer!!.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // The listener is never removed and runs on every layout pass, so this
                            // null check makes sure the AdView is created only once.
                            if (mAdView == null) {
                                mAdView = AdView(mActivity)
                                // Converts the pixel width to dp. For example, 1080 px at density
                                // 3.0 gives 360 dp, and so an AdSize of 360x50.
                                val w = covertPixToDP(layout!!.getWidth().toFloat(), mActivity).toInt()
                                mAdView?.setAdSize(getAdSize(w))
                                mAdView?.setAdUnitId(mActivity.getString(R.string.banner_ad_unit_id_main_land))
                                // The new view goes into mLayout, not the measured container. If
                                // mLayout is null, the ad is never attached.
                                mLayout?.addView(mAdView)
                                initAd()
                            }
                        }
                    })
                }
            }
        }

        // The close button and the info text both open the same dialog.
        mCloseButton = mActivity.findViewById<View>(R.id.ad_closebutton) as ImageButton?
        mCloseButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(param: View) {
                showMessage()
            }
        })
        val title = mActivity.findViewById<View>(R.id.ad_textinfo) as TextView?
        title?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(param: View) {
                showMessage()
            }
        })

    }

    private fun initAd() {
        AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("54AE5F7DDEFBB3978F8E20B078287D1D")
                .addTestDevice("705E6078D4EDC1ED30C006B75C397E8A")
                .addTestDevice("579CA50C87F36B6358540FB3DA031635")
                .build()
        if (mAdView != null) {
            PinkiePie.DianePie()
        }
        mAdView?.setAdListener(object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                val cur_time = System.currentTimeMillis()
                // Only a close more than 6,000 ms after leaving the app counts. Leaving at time t
                // and closing at t+10,000 hides the banner for 300,000 ms.
                if (cur_time - mShowAdStartTime > DURATION_SECONDS) {
                    PreferencesHandler.putString(mActivity, "noad.start_time", cur_time.toString() + "")

                    mLayout?.visibility = View.GONE
                    mAdView?.pause()
                    delayToShow(DURATION_HOUR)
                }
            }

            override fun onAdLeftApplication() {
                super.onAdLeftApplication()
                mShowAdStartTime = System.currentTimeMillis()
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                // Each load makes the banner visible again and refreshes the notice from the saved
                // preference.
                mLayout?.visibility = View.VISIBLE
                updateButton()
            }
        });
    }

    private fun showMessage() {
        val builder = AlertDialog.Builder(mActivity)
        builder.setTitle(R.string.removead)
                .setMessage(R.string.removead_msg)
                .setPositiveButton(R.string.ok,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                // The saved flag makes updateButton keep the notice hidden on
                                // later loads and updates.
                                PreferencesHandler.putBoolean(mActivity, mActivity.getString(R.string.pref_key_noad_hidemessage), true)
                                mNotifyLayout?.visibility = View.GONE
                            }
                        })
        val dialog = builder.create()
        ViewUtils.setDialogTransparent(dialog)
        dialog.show()
    }

    internal fun updateButton() {
        if (PreferencesHandler.getBoolean(mActivity, mActivity.getString(R.string.pref_key_noad_hidemessage), false)) {
            mNotifyLayout?.visibility = View.GONE
        } else {
            mNotifyLayout?.visibility = View.VISIBLE
        }

    }

    private
    /**
     * If the saved window is still active, the banner is hidden and paused, and delayToShow brings
     * it back when the window ends.
     */
    fun updateView() {
        val no_ad_duration = noAdDuration
        if (no_ad_duration > 0) {
            mLayout?.visibility = View.GONE
            mAdView?.pause()
            delayToShow(no_ad_duration)
        }
    }

    fun covertPixToDP(px: Float, context: Context): Float {
        val scale = context.resources.displayMetrics.density
        return px / scale
    }

    fun destroy() {
        if (FeatureLock.isLocked(mActivity, "billing.adfree")) {
            // Destroys the AdView and drops the timer so no pending task touches the destroyed
            // view.
            if (mAdView != null) {
                mAdView?.destroy()
                mTimer?.cancel()
                mTimer = null
            }
        }
    }

    fun pause() {
        if (FeatureLock.isLocked(mActivity, "billing.adfree")) {
            mAdView?.pause()
        }
    }

    fun resume() {
        if (FeatureLock.isLocked(mActivity, "billing.adfree")) {
            mAdView?.resume()
        } else {
            // When the feature is unlocked, the banner area is kept hidden.
            mLayout?.visibility = View.GONE
        }
    }

    fun update() {
        // Refreshes the notice first, then re-applies any active suppression window.
        updateButton()
        updateView()
    }

}
