/*
 * Contract for request handlers: sniff claims a request, handle answers it.
 */
package com.dalbefen.nxplayer.network.httpserver.presenter

interface DataProvider {
    fun sniff(command: String): Boolean
    fun handle(command: String): String?
}
