/*
 * Turns a URLStatus into a query string and back: the URL travels as URL-safe Base64 and the
 * subtype as its type name.
 */
package com.dalbefen.nxplayer.network.httpserver.presenter

import android.net.Uri
import android.util.Base64
import com.dalbefen.nxplayer.common.FileUtils
import com.dalbefen.nxplayer.common.MediaType

// Query format:
// ?url=[BASE64(URL)]&type=[MEDIATYPE]

class URLStatusParser {
    companion object Factory {

        // The URL is Base64 encoded before being appended to the query
        fun getUrl(status: URLStatus) : String{
            // URL_SAFE and NO_WRAP keep the Base64 text free of +, / and line breaks, so it needs
            // no escaping in the query.
            return "?url=" + Base64.encodeToString(status.mURL.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) +
                    "&type=" + status.mSubtype.typeName()
        }

        fun parseUrl(url : String) : URLStatus {
            val uri = Uri.parse(url)
            val typeStr = uri.getQueryParameter("type")
            // With no url parameter the whole input is decoded as Base64, and with no type
            // parameter the subtype comes from the decoded URL.
            val encodedUrl = uri.getQueryParameter("url")?:url
            val decodedUrl = Base64.decode(encodedUrl.toByteArray(), Base64.URL_SAFE).toString(Charsets.UTF_8)
            val type = if (typeStr != null) MediaType.getType(typeStr) else FileUtils.getSubType(decodedUrl)
            return URLStatus(type, decodedUrl)
        }
    }
}
