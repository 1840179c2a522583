/*
 * Pairs a read-only title string with a read-only href string.
 */
package com.dalbefen.nxplayer.network

class ListItem (val mTitle: String, val mHref: String)
