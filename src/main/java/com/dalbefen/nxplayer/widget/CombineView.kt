/*
 * Keeps a ListView and a GridView from the parent layout in step and shows one at a time, chosen
 * by a view type read from preferences. Both views get the same adapter and listeners, so
 * switching needs no rewiring. initViewType registers this object as a global layout listener on
 * the grid and applies visibility, and onGlobalLayout reapplies it until the grid has a width,
 * then unregisters. nextViewType saves the first visible index, flips and stores the type, reruns
 * initViewType and then restores that index in the other view.
 */
package com.dalbefen.nxplayer.widget

import android.os.Build
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import com.dalbefen.nxplayer.R
import com.dalbefen.nxplayer.common.PreferencesHandler
import com.dalbefen.nxplayer.common.ThemeHelper

// View type 0 shows the list, 1 shows the grid.
class CombineView(parentView: View) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Scroll position as the adapter index of the first visible child and its top offset in
     * pixels. getViewPosition fills it and setViewPosition applies it.
     */
    class ViewPosition(index: Int, top: Int) {
        internal var mIndex = 0
        internal var mTop = 0

        init {
            mIndex = index
            mTop = top
        }
    }

    val mGridView = parentView.findViewById<GridView>(R.id.grid_view)

    val mListView = parentView.findViewById<ListView>(R.id.list_view)
    val mParentView: View = parentView
    /**
     * Defaults to 1 when nothing is stored, and init clamps larger values to 1. A negative value
     * is kept, and it acts as the grid because every branch tests only for 0.
     */
    private var mViewType = PreferencesHandler.getInt(parentView.context, parentView.context.getString(R.string.pref_key_general_viewtype), 1)

    init {
        if(mViewType > 1) {
            mViewType =  1
        }

        mGridView.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // When a grid item becomes selected, for example by D-pad navigation, its title
                // and its visible description are marked selected too. This lets their
                // selected-state behaviour, such as marquee scrolling, apply.
                if (view != null && view.isSelected()) {
                    val textTitle: TextView? = view.findViewById(R.id.text_title) as TextView?
                    if (textTitle != null) {
                        textTitle.isSelected = true
                    }
                    val textDesc: TextView? = view.findViewById(R.id.text_desc) as TextView?
                    if (textDesc != null && textDesc.visibility == View.VISIBLE) {
                        textDesc.isSelected = true
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })

        // View.setNestedScrollingEnabled exists only from API 21. It lets both views pass scrolls
        // to a nested-scrolling parent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mListView.setNestedScrollingEnabled(true)
            mGridView.setNestedScrollingEnabled(true)
        }
    }

    /**
     * Returns false only when the grid is shown and still has no width, so the column count just
     * computed may not fit yet. onGlobalLayout keeps retrying on that result, and the list branch
     * always returns true.
     */
    private fun updateViewType(): Boolean {
        if (mViewType == 0) {
            mListView.visibility = View.VISIBLE
            mGridView.visibility = View.INVISIBLE
        } else {
            mListView.visibility = View.INVISIBLE
            mGridView.visibility = View.VISIBLE

            // The column count is recomputed every time the grid is shown.
            mGridView.numColumns = ThemeHelper.calculateGridColumnCount(mGridView)
            if (mGridView.width <= 0) {
                return false
            }
        }
        return true
    }

    val viewType: Int get() = mViewType

    fun getSelectedItemPosition(): Int {
        return if (mViewType == 0) mListView.selectedItemPosition else mGridView.selectedItemPosition
    }

    /**
     * With no child laid out, mTop is 0. For example, a first child at top -30 with paddingTop 8
     * gives mTop -38, and setSelectionFromTop later uses that to restore the item partly scrolled
     * off.
     */
    fun getViewPosition(): ViewPosition {
        val position = ViewPosition(0, 0)
        if (mViewType == 0) {
            position.mIndex = mListView.firstVisiblePosition
            val v: View? = mListView.getChildAt(0)
            position.mTop = if (v == null) 0 else (v.top - mListView.paddingTop)
        } else {
            position.mIndex = mGridView.firstVisiblePosition
            val v: View? = mGridView.getChildAt(0)
            position.mTop = if (v == null) 0 else (v.top - mGridView.paddingTop)
        }
        return position
    }

    /**
     * The listener is added before updateViewType runs, so a grid with no width yet is finished on
     * a later layout pass. If the first attempt already succeeds, the next onGlobalLayout still
     * runs once and removes the listener.
     */
    fun initViewType() {
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(this)
        updateViewType()
    }

    fun nextViewType() {
        val pos: ViewPosition = getViewPosition()
        // Only the index carries over, because a pixel offset measured on one view's rows does not
        // match the other view's row heights.
        pos.mTop = 0

        if (mViewType == 0) {
            mViewType = 1
        } else {
            mViewType = 0
        }
        // Stored at once, so a CombineView built later starts in the same mode.
        PreferencesHandler.putInt(mParentView.context, mParentView.context.getString(R.string.pref_key_general_viewtype), mViewType)

        initViewType()
        setViewPosition(pos)
    }

    override fun onGlobalLayout() {
        // Runs on every layout pass of the tree until updateViewType succeeds.
        if (updateViewType()) {
            mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
        }
    }

    fun registerForContextMenu(fragment: Fragment) {
        fragment.registerForContextMenu(mListView)
        fragment.registerForContextMenu(mGridView)
    }

    /**
     * One adapter serves both views, so an index taken from one view points at the same item in
     * the other.
     */
    fun setAdapter(adapter: ListAdapter) {
        mListView.setAdapter(adapter)
        mGridView.setAdapter(adapter)
    }

    fun setOnItemClickListener(listener: AdapterView.OnItemClickListener) {
        mListView.setOnItemClickListener(listener)
        mGridView.setOnItemClickListener(listener)
    }

    fun setOnItemLongClickListener(listener: AdapterView.OnItemLongClickListener) {
        mListView.setOnItemLongClickListener(listener)
        mGridView.setOnItemLongClickListener(listener)
    }

    fun setOnKeyListener(listener: View.OnKeyListener) {
        mListView.setOnKeyListener(listener)
        mGridView.setOnKeyListener(listener)
    }

    /**
     * GridView.setSelectionFromTop only exists from API 21. Below that, only the index is restored
     * and the offset is dropped.
     */
    fun setViewPosition(position: ViewPosition) {
        if (mViewType == 0) {
            mListView.setSelectionFromTop(position.mIndex, position.mTop)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mGridView.setSelectionFromTop(position.mIndex, position.mTop)
            } else {
                mGridView.setSelection(position.mIndex)
            }

        }
    }
}
