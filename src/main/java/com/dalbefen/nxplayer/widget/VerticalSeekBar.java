/*
 * A SeekBar turned on its side by swapping width and height in measure and size callbacks and
 * rotating the canvas before drawing. Because the superclass still thinks in horizontal terms,
 * touch input is handled here. The vertical touch position becomes a progress value, and the
 * stored listener gets start, change and stop callbacks itself. setProgress and
 * setProgressInternal both repeat the size pass so the superclass lays out its track and thumb
 * again.
 */
package com.dalbefen.nxplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged bottom to top.
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * A copy of the listener set through setOnSeekBarChangeListener, kept because onTouchEvent and
     * setProgressInternal have to call it directly.
     */
    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass is given height as width, so it lays out its horizontal track along this
        // view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Measuring is done with the specs swapped, then the result is swapped back, so a bar
        // measured as 200×30 is reported as 30×200.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90);
        // After the quarter turn counter-clockwise, shifting by the view height brings the rotated
        // drawing back inside the view, so the track's start sits at the bottom.
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The size pass is re-run so the superclass places the thumb for the new progress; the
        // zero old sizes do not matter to that pass.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar returns false, so touches pass through and progress does not change.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN has no break, so it falls through into the move handling and sets
                // progress from the first touch point too.
                if (mListener != null) mListener.onStartTrackingTouch(this);
            case MotionEvent.ACTION_MOVE:
                // y is measured from the bottom of the padded content and clamped to [0, height].
                // Example: view height 220, padding 10 at top and bottom gives height 200; a touch
                // at event y 60 gives y = 150, and with max 100 the progress is 75.
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                float y = Math.max(0, Math.min(height, getHeight() - getPaddingBottom() - event.getY()));
                // With no content height left after padding, progress is set to 0 so there is no
                // division by zero.
                setProgressInternal(height > 0 ? (int) (getMax() * y / height) : 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) mListener.onStopTrackingTouch(this);
                break;
        }
        // Every event is consumed while the bar is enabled, so a drag keeps arriving here.
        return true;
    }

    private void setProgressInternal(int progress) {
        if (progress != getProgress()) {
            // The listener is detached so that super.setProgress does not report the change as not
            // from the user; the call below reports it once with fromUser true.
            super.setOnSeekBarChangeListener(null);
            super.setProgress(progress);
            super.setOnSeekBarChangeListener(mListener);
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            if (mListener != null) mListener.onProgressChanged(this, progress, true);
        }
    }
}
