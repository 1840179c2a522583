/*
 * Binds a bottom navigation toolbar to a listener and switches between two layouts saved under one
 * preference key. When the stored flag is true the toolbar's layout is shown and several
 * options-menu actions are hidden; when it is false the layout is gone and those actions are
 * visible. nextState() flips and saves the flag and updates the layout, while setupOptionsMenu()
 * applies the same flag to a menu and has to be called again by the caller for the menu to follow.
 */
package com.dalbefen.nxplayer.widget

import android.support.design.widget.BottomNavigationView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.PreferencesHandler

class ToolbarFileOperations(view:View){
    interface OnToolBarItemSelectedListener{
        fun onToolBarItemSelected(item:MenuItem):Boolean
    }

    val mToolBar = view.findViewById<BottomNavigationView>(R.id.toolbar)
    val mLayout = view.findViewById<LinearLayout>(R.id.layout_toolbar)
    var mListener: OnToolBarItemSelectedListener?=null
    private val ToolbarStatusKey = "toolbar.status"

    init {
        // Returning true lets the tapped item show as selected even when no listener is set.
        mToolBar.setOnNavigationItemSelectedListener (object:BottomNavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                if (mListener!=null)
                    mListener?.onToolBarItemSelected(item)
                return true
            }
        })
        // Reselection goes through the same callback, so tapping the current item again reaches
        // the listener as another selection.
        mToolBar.setOnNavigationItemReselectedListener (object:BottomNavigationView.OnNavigationItemReselectedListener{
            override fun onNavigationItemReselected(item: MenuItem) {
                if (mListener!=null)
                    mListener?.onToolBarItemSelected(item)
            }
        })

        setupToolBar()
    }

    /**
     * Reads the stored flag, writes its inverse, then reapplies layout visibility; starting from
     * the default false, the first call shows the layout.
     */
    fun nextState(){
        val status = PreferencesHandler.getBoolean(
            mToolBar.context, ToolbarStatusKey, false)
        PreferencesHandler.putBoolean(mToolBar.context,
            ToolbarStatusKey, !status)

        setupToolBar()
    }

    fun setListener(listener:OnToolBarItemSelectedListener){
        mListener = listener
    }

    /**
     * With the flag true, the expand action gets ic_expand_less and filter, select-all,
     * deselect-all, add-to-playlist and play-all are hidden; findItem yields null for items the
     * menu lacks, and the safe calls skip those.
     */
    fun setupOptionsMenu(menu: Menu)
    {
        var status = PreferencesHandler.getBoolean(
            mToolBar.context, ToolbarStatusKey, false)
        if (status) {
            val action_expand = menu.findItem(R.id.action_toolbar)
            action_expand?.setIcon(R.drawable.ic_expand_less)

            val action_sort = menu.findItem(R.id.action_filter)
            action_sort?.isVisible = false

            val action_selectall = menu.findItem(R.id.action_selectall)
            action_selectall?.isVisible = false

            val action_deselectall = menu.findItem(R.id.action_deselectall)
            action_deselectall?.isVisible = false

            val action_saveasplaylist = menu.findItem(R.id.action_addtoplaylist)
            action_saveasplaylist?.isVisible = false

            val action_playall = menu.findItem(R.id.action_playall)
            action_playall?.isVisible = false
        }
        else {
            val action_expand = menu.findItem(R.id.action_toolbar)
            action_expand?.setIcon(R.drawable.ic_expand_more)

            val action_sort = menu.findItem(R.id.action_filter)
            action_sort?.isVisible = true

            val action_selectall = menu.findItem(R.id.action_selectall)
            action_selectall?.isVisible = true

            val action_deselectall = menu.findItem(R.id.action_deselectall)
            action_deselectall?.isVisible = true

            val action_saveasplaylist = menu.findItem(R.id.action_addtoplaylist)
            action_saveasplaylist?.isVisible = true

            val action_playall = menu.findItem(R.id.action_playall)
            action_playall?.isVisible = true
        }
    }

    /**
     * A missing preference reads as false, so the layout starts hidden until nextState() is first
     * called.
     */
    fun setupToolBar(){
        val status = PreferencesHandler.getBoolean(
            mToolBar.context, ToolbarStatusKey, false)
        if (status) {
            mLayout.visibility = View.VISIBLE
        }
        else {
            mLayout.visibility = View.GONE
        }
    }
}
