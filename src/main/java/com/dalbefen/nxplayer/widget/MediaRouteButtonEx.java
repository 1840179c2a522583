/*
 * Wraps the media-route button so that, on every click, an optional listener hears of it first,
 * before the superclass handles the click as usual.
 */
package com.dalbefen.nxplayer.widget;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;

/**
 * A MediaRouteButton that also tells a listener when it is clicked.
 */
public class MediaRouteButtonEx extends MediaRouteButton {
    public interface Listener {
        void onClicked();
    }

    /**
     * Null until setListener is called, and may be reset to null; a click with no listener set
     * skips the callback.
     */
    private Listener mListener;

    public MediaRouteButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        if (mListener != null) {
            mListener.onClicked();
        }
        // The superclass's result is returned unchanged, so the listener can only observe the
        // click and can never cancel or replace it.
        return super.performClick();
    }
}
