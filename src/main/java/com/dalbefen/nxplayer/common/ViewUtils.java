/*
 * Small helpers for screen size, dialog and view transparency, and vertical slide animations.
 */
package com.dalbefen.nxplayer.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;

public class ViewUtils {
    /**
     * Returns the size in pixels of the default display as reported by Display.getSize.
     */
    public static Point getScreenSize(Activity activity){
        WindowManager wm=(WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Display display=wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    public static void setDialogTransparent(Dialog dialog) {
        setDialogTransparent(dialog, 0.85f);
    }

    /**
     * Sets the alpha of the whole dialog window. Any exception, such as one from a dialog without
     * a window, is caught, and the call then does nothing.
     */
    public static void setDialogTransparent(Dialog dialog, float value) {
        try {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.alpha = value;
            dialog.getWindow().setAttributes(lp);
        } catch (Exception e){

        }
    }

    public static void setViewTransparent(View view, float value) {
        try {
            view.setAlpha(value);
        } catch (Exception e){

        }
    }

    /**
     * Animates the view from one view-height above into place over 500 ms. getHeight is read at
     * call time, so a view that has not been laid out has height 0 and does not move.
     */
    public static void slideDown(View view) {
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -view.getHeight(), 0);
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);
        view.startAnimation(translateAnimation);
    }

    /**
     * Moves the view up by its own height. setFillAfter keeps it drawn there, but its layout
     * position is not changed.
     */
    public static void slideUp(View view) {
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -view.getHeight());
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);
        view.startAnimation(translateAnimation);
    }
}
