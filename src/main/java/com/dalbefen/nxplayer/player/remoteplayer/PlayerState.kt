/*
 * Holds one snapshot of remote player state and converts it to and from a small XML document with
 * a playerstate root and one child element per field. writeToString produces the text that
 * full-state replies carry. On the receiving side, readFromString fills the fields back in,
 * matching elements by name so their order does not matter.
 */
package com.dalbefen.nxplayer.player.remoteplayer

import android.util.Xml
import com.dalbefen.nxplayer.common.MediaType
import java.io.StringReader
import java.io.StringWriter
import org.xmlpull.v1.XmlPullParser

class PlayerState {
    var mDuration: Long = 0
    var mIsPlaying: Boolean = false
    var mPosition: Long = 0
    var mPrevNextEnabled: Boolean = false
    var mTitle: String = ""
    var mType: MediaType = MediaType.ANY

    /**
     * Returns false on any exception, such as malformed XML or a non-numeric duration. Fields read
     * before the failure keep their new values, and the rest keep their old ones.
     */
    fun readFromString(data: String): Boolean {
        var success: Boolean
        try {
            val parser = Xml.newPullParser()

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            val r = StringReader(data)
            parser.setInput(r)
            // Moves to the first start tag, the playerstate root, which matches no case below and
            // is skipped.
            parser.nextTag()

            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    val name = parser.name
                    if (name != null) {
                        // nextText reads an element's text and leaves the parser on its end tag,
                        // so the next() below moves on to the following sibling; unknown element
                        // names are ignored.
                        when (name) {
                            "duration" -> mDuration = parser.nextText().toLong()
                            "position" -> mPosition = parser.nextText().toLong()
                            "title" -> mTitle = parser.nextText()
                            "isplaying" -> mIsPlaying = parser.nextText().toBoolean()
                            "type" -> mType = MediaType.getType(parser.nextText())
                            "prevnext" -> mPrevNextEnabled = parser.nextText().toBoolean()
                        }
                    }
                }
                event = parser.next()
            }
            r.close()
            success = true
        } catch (e: Exception) {
            success = false
        }

        return success
    }

    /**
     * Emits the fields in a fixed order. On any serializer exception the result is the empty
     * string, which readFromString rejects because the parser finds no tag.
     */
    fun writeToString(): String {
        var xml: String
        try {
            val serializer = Xml.newSerializer()
            val w = StringWriter()
            serializer.setOutput(w)
            serializer.let {
                it.startDocument("utf-8", true)
                it.startTag(null, "playerstate")

                it.startTag(null, "type")
                it.text(mType.typeName())
                it.endTag(null, "type")

                it.startTag(null, "title")
                it.text(mTitle)
                it.endTag(null, "title")

                it.startTag(null, "isplaying")
                it.text(mIsPlaying.toString())
                it.endTag(null, "isplaying")

                it.startTag(null, "prevnext")
                it.text(mPrevNextEnabled.toString())
                it.endTag(null, "prevnext")

                it.startTag(null, "position")
                it.text(mPosition.toString())
                it.endTag(null, "position")

                it.startTag(null, "duration")
                it.text(mDuration.toString())
                it.endTag(null, "duration")

                it.endTag(null, "playerstate")
                it.endDocument()
            }
            xml = w.toString()
        } catch (e: Exception) {
            xml = ""
        }

        return xml
    }
}
