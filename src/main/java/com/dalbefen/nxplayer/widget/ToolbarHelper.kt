/*
 * Shows or hides a layout according to a boolean preference keyed by the given prefix, and toggles
 * both together on request.
 */
package com.dalbefen.nxplayer.widget

import android.view.View
import android.widget.LinearLayout

import com.dalbefen.nxplayer.common.PreferencesHandler

class ToolbarHelper(val layout: LinearLayout, prefix:String){
    /**
     * For example, prefix "files" gives "files.toolbar.display"; a missing key defaults to
     * visible.
     */
    val key=prefix + ".toolbar.display"

    init {
        val display = PreferencesHandler.getBoolean(layout.context, key, true)
        if (display)
            layout.visibility = View.VISIBLE
        else
            layout.visibility = View.GONE
    }

    fun isVisible() = layout.visibility == View.VISIBLE

    fun nextState(){
        // Toggles from the current visibility rather than the stored value, so INVISIBLE counts as
        // hidden and becomes VISIBLE.
        if (layout.visibility == View.VISIBLE) {
            PreferencesHandler.putBoolean(layout.context, key, false)
            layout.visibility = View.GONE
        }
        else{
            PreferencesHandler.putBoolean(layout.context, key, true)
            layout.visibility = View.VISIBLE
        }
    }
}
