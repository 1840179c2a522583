/*
 * Holds three mutable Int ids describing one menu entry.
 */
package com.dalbefen.nxplayer.model

class MenuItemInfo(var mActionId: Int, var mTextId: Int, var mResId: Int)
