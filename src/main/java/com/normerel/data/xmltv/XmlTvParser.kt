/*
 * Streams an XMLTV document through a pull parser and turns each programme element into an
 * EpgProgramEntity tagged with the given profile id. parse keeps a single pending programme in
 * local variables. A programme start tag fills the channel and times from its attributes, and
 * title and desc children fill in text. The programme end tag emits the entry through
 * flushProgramme and resets the state. Times go through parseTime, which yields 0 for anything it
 * cannot read, so such programmes are dropped.
 */
package com.normerel.data.xmltv

import com.normerel.data.db.EpgProgramEntity
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import javax.inject.Singleton
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

@Singleton
class XmlTvParser @Inject constructor() {

    private val utc = TimeZone.getTimeZone("UTC")
    /**
     * This format expects 14 digits, a space, then a numeric zone such as +0100. The parsed
     * instant is absolute, so the UTC zone set here matters only for the bare format.
     */
    private val offsetFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = utc }
    /**
     * A timestamp without a zone is read as UTC wall-clock time.
     */
    private val bareFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = utc }

    fun parse(profileId: Long, input: InputStream): List<EpgProgramEntity> {
        val factory = XmlPullParserFactory.newInstance().apply { isNamespaceAware = false }
        val parser = factory.newPullParser()
        parser.setInput(input, null)
        // The capacity only avoids early regrowth and does not bound the result.
        val out = ArrayList<EpgProgramEntity>(4096)
        var event = parser.eventType
        var inProgramme = false
        var progChannel: String? = null
        var startMs = 0L
        var endMs = 0L
        var title: String? = null
        var desc: String? = null

        // Emits the pending programme if its time range is valid, then resets the pending state.
        fun flushProgramme() {
            val ch = progChannel ?: return
            // Zero marks a missing or unreadable time. This check also drops programmes whose stop
            // is not after their start, including zero-length ones.
            if (startMs > 0L && endMs > startMs) {
                out.add(
                    EpgProgramEntity(
                        profileId = profileId,
                        xmltvChannelId = ch,
                        startTimeMs = startMs,
                        endTimeMs = endMs,
                        title = title,
                        description = desc,
                    ),
                )
            }
            progChannel = null
            startMs = 0L
            endMs = 0L
            title = null
            desc = null
        }

        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    when (parser.name) {
                        "programme" -> {
                            inProgramme = true
                            // When the attribute is missing, the channel is null, and
                            // flushProgramme then drops the programme.
                            progChannel = parser.getAttributeValue(null, "channel")
                            startMs = parseTime(parser.getAttributeValue(null, "start"))
                            endMs = parseTime(parser.getAttributeValue(null, "stop"))
                        }
                        "title" -> if (inProgramme) title = readText(parser)
                        "desc" -> if (inProgramme) desc = readText(parser)
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "programme") {
                        flushProgramme()
                        inProgramme = false
                    }
                }
            }
            // After readText the parser sits on the child's end tag, so this call moves past it
            // rather than skipping a sibling.
            event = parser.next()
        }
        return out
    }

    private fun readText(parser: XmlPullParser): String {
        // A text event is consumed, and nextTag leaves the parser on the element's end tag. An
        // empty element such as a self-closed title yields an empty string and is already on its
        // end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            val t = parser.text?.trim().orEmpty()
            parser.nextTag()
            return t
        }
        return ""
    }

    private fun parseTime(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        val s = raw.trim()
        return try {
            // Exactly 14 characters means no zone part. Anything longer or shorter goes to the
            // offset format, and any parse failure becomes 0.
            if (s.length == 14) {
                bareFormat.parse(s)?.time ?: 0L
            } else {
                offsetFormat.parse(s)?.time ?: 0L
            }
        } catch (_: Exception) {
            0L
        }
    }
}
