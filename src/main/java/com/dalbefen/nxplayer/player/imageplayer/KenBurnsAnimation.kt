/*
 * Ken Burns style slide effect for the image slider. Each time a slide appears, it picks a random
 * pivot, zoom scale and horizontal shift. It then starts a scale animation and, depending on the
 * mode, a translate on the slide's image view. calculateParams must run before the animate
 * methods, which read mScale, mPivotX, mPivotY and mMoveX. In the move-and-back mode, the move's
 * end listener starts a reverse move combined with a zoom-out. Settings changed through the
 * setters apply from the next slide, and pause stops the running animation and blocks new ones
 * until play.
 */
package com.dalbefen.nxplayer.player.imageplayer

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import com.dalbefen.nxplayer.R
import com.daimajia.slider.library.Animations.BaseAnimationInterface
import java.util.Random

class KenBurnsAnimation : BaseAnimationInterface {
    /**
     * Pivot bounds are fractions of the view's width and height; with X in 0.3 to 0.7, the derived
     * mMoveX stays within -0.4 to 0.4 before clamping.
     */
    private val MIN_PIVOTX_FACTOR = 0.3f
    private val MAX_PIVOTX_FACTOR = 0.7f
    private val MIN_PIVOTY_FACTOR = 0.2f
    private val MAX_PIVOTY_FACTOR = 0.5f
    /**
     * Scale ranges per ZoomFactor; calculateParams draws mScale uniformly from the selected pair.
     */
    private val MIN_SCALE_FACTOR_SMALL = 1.2f
    private val MAX_SCALE_FACTOR_SMALL = 1.5f
    private val MIN_SCALE_FACTOR_NORMAL = 1.4f
    private val MAX_SCALE_FACTOR_NORMAL = 2.0f
    private val MIN_SCALE_FACTOR_LARGE = 1.5f
    private val MAX_SCALE_FACTOR_LARGE = 2.5f

    /**
     * Total length in milliseconds of one slide's animation, split between phases according to the
     * mode.
     */
    private var mDuration = 4000L
    private var mMode = KenBurnsAnimation.Mode.ZOOMONLY
    private var mZoomFactor = KenBurnsAnimation.ZoomFactor.SMALL
    private var mPivotX = 0.5f
    private var mPivotY = 0.5f
    private var mScale = 2.0f
    /**
     * Horizontal shift as a fraction of view width; translate targets are view.width * mMoveX
     * pixels.
     */
    private var mMoveX = 0.0f
    private var mIsPlaying = true
    private var mCurrentView: View? = null

    enum class Mode {
        NONE,
        ZOOMONLY,
        ZOOMANDMOV,
        ZOOMMOVEANDBACK
    }

    enum class ZoomFactor {
        SMALL,
        NORAML,
        LARGE
    }

    private fun animateMove(view: View, duration: Long, quickResume: Boolean): Animation {
        val anim = TranslateAnimation(0.0f, view.width * mMoveX, 0.0f, 0.0f)
        // With quickResume the move ends 200 ms early and a 100 ms move-back follows, e.g. 4000 ms
        // becomes a 3800 ms move and then a 100 ms return.
        anim.duration = if(quickResume) duration - 200 else duration
        anim.fillAfter = true
        anim.isFillEnabled = true
        if (quickResume) {
            // Add a listener to move back once this move ends
            anim.setAnimationListener(object:Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    animateMoveBack(view, 200 / 2)
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
        }
        return anim
    }

    private fun animateMoveBack(view: View, duration: Long) {
        // false lets each child keep its own interpolator; the zoom-out and reverse shift share
        // one duration and return the image to scale 1 and offset 0.
        val set = AnimationSet(false)
        // animateZoomOut clears the view's current animation first, so the previous set's held end
        // state is replaced by this set, which starts from that same scale and shift.
        set.addAnimation(animateZoomOut(view, duration))
        val anim = TranslateAnimation(view.width * mMoveX, 0.0f, 0.0f, 0.0f)
        anim.duration = duration
        anim.fillAfter = true
        anim.isFillEnabled = true
        set.addAnimation(anim)
        view.startAnimation(set)
    }

    private fun animateMoveWithTrigger(view: View, moveDuration: Long, moveBackDuration: Long) : Animation {
        val anim = TranslateAnimation(0.0f, view.width * mMoveX, 0.0f, 0.0f)
        anim.duration = moveDuration
        anim.fillAfter = true
        anim.isFillEnabled = true
        anim.setAnimationListener(object:Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                animateMoveBack(view, moveBackDuration)
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        return anim
    }

    private fun calculateParams() {
        // Calculate pivot point
        mPivotX = pickRandom(MIN_PIVOTX_FACTOR, MAX_PIVOTX_FACTOR)
        mPivotY = pickRandom(MIN_PIVOTY_FACTOR, MAX_PIVOTY_FACTOR)

        when(mZoomFactor){
            KenBurnsAnimation.ZoomFactor.SMALL -> {
                mScale = pickRandom(MIN_SCALE_FACTOR_SMALL, MAX_SCALE_FACTOR_SMALL)
            }
            KenBurnsAnimation.ZoomFactor.NORAML -> {
                mScale = pickRandom(MIN_SCALE_FACTOR_NORMAL, MAX_SCALE_FACTOR_NORMAL)
            }
            KenBurnsAnimation.ZoomFactor.LARGE -> {
                mScale = pickRandom(MIN_SCALE_FACTOR_LARGE, MAX_SCALE_FACTOR_LARGE)
            }
        }
        when (mMode) {
            Mode.ZOOMANDMOV -> {
                // Don't exceed the image width
                mMoveX = 2*mPivotX - 1.0f // -1.0 ~ 1.0
            }
            Mode.ZOOMMOVEANDBACK -> {
                mMoveX = 2*mPivotX - 1.0f // -1.0 ~ 1.0
            }
            else -> mMoveX = 0.0f
        }
        // Caps the shift at the zoomed image's overhang on the far side: moving left by more than
        // (1 - pivotX)(scale - 1) widths would uncover the right edge. Example: pivotX 0.3 and
        // scale 1.2 give moveX -0.4, capped to -0.14.
        if (mPivotX <= 0.5) {
            // -moveX < (1 - pivotX) * (scale - 1)
            // Let -moveX = (1 - pivotX) * (scale - 1)
            val maxShift = (mScale - 1.0f) * (1.0f - mPivotX)
            if (-mMoveX > maxShift) mMoveX = -maxShift
        } else {
            // pivotX*(scale - 1)
            val maxShift = (mScale - 1.0f) * mPivotX
            if (mMoveX > maxShift) mMoveX = maxShift
        }
    }

    private fun pickRandom(min: Float, max: Float): Float {
        // Uniform in [min, max), using a new Random on each call.
        return Random().nextFloat() * (max - min) + min
    }

    fun animateZoomIn(view: View, duration: Long, quickResume: Boolean): Animation {
        // The pivot is converted to pixels, so the view must already be laid out; a width of 0
        // would put the pivot and any shift at 0.
        val anim = ScaleAnimation(1f, mScale, 1f, mScale, view.width * mPivotX, view.height * mPivotY)
        anim.duration = if(quickResume) duration - 200 else duration
        anim.fillAfter = true
        anim.isFillEnabled = true
        return anim
    }

    fun animateZoomOut(view: View, duration: Long): Animation {
        view.clearAnimation()
        val anim = ScaleAnimation(mScale, 1f, mScale, 1f, view.width * mPivotX, view.height * mPivotY)
        anim.duration = duration
        anim.fillAfter = true
        anim.isFillEnabled = true
        return anim

    }

    override fun onPrepareNextItemShowInScreen(next: View?) {

    }

    override fun onCurrentItemDisappear(view: View?) {
    }

    override fun onNextItemAppear(view: View?) {
        // While paused, or in NONE mode, slides appear without any effect and the previous
        // parameters are kept.
        if (!mIsPlaying || view == null)
            return
        if (mMode == Mode.NONE)
            return
        // The effect targets the slider library's image view inside the slide, not the slide
        // itself, and keeps it for pause.
        val imageView = view.findViewById<ImageView>(R.id.daimajia_slider_image)
        mCurrentView = imageView
        calculateParams()
        when (mMode) {
            Mode.ZOOMONLY -> {
                imageView.startAnimation(animateZoomIn(imageView, mDuration, false))
            }
            Mode.ZOOMANDMOV -> {
                // The zoom finishes at half the duration while the move spans the full duration,
                // e.g. 2000 ms and 4000 ms.
                val zoomInTime = mDuration / 2
                val moveTime = zoomInTime
                val set = AnimationSet(false)
                set.addAnimation(animateZoomIn(imageView, zoomInTime, false))
                set.addAnimation(animateMove(imageView, moveTime * 2, false))
                set.fillAfter = true
                set.isFillEnabled = true
                imageView.startAnimation(set)
            }
            Mode.ZOOMMOVEANDBACK -> {
                // Zoom and move together, then move back when the move ends
                val zoomInTime = mDuration / 3
                val set = AnimationSet(false)
                set.addAnimation(animateZoomIn(imageView, zoomInTime, false))
                set.addAnimation(animateMoveWithTrigger(imageView, zoomInTime * 2, zoomInTime))
                imageView.startAnimation(set)
            }
            else -> {

            }
        }
    }

    override fun onPrepareCurrentItemLeaveScreen(current: View?) {
    }

    fun pause() {
        mIsPlaying = false
        // Cancels and clears the running animation, so the image snaps back to its unscaled,
        // unshifted position.
        if (mCurrentView != null && mCurrentView!!.animation != null) {
            mCurrentView!!.animation.cancel()
            mCurrentView!!.clearAnimation()
        }
    }

    fun play() {
        // Does not restart the current slide; the effect resumes with the next item that appears.
        mIsPlaying = true
    }

    fun setDuration(duration: Long) {
        mDuration = duration
    }

    fun setMode(mode: KenBurnsAnimation.Mode) {
        mMode = mode
    }

    fun setZoomFactor(factor: KenBurnsAnimation.ZoomFactor) {
        mZoomFactor = factor
    }
}
