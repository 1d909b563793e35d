/*
 * Checks the URLs PlaybackUrlFactory.build produces for each PlaybackKind and how it normalizes
 * container extensions. The server URL here ends in a slash, so the expected URLs also show the
 * factory joining paths without doubling it.
 */
package com.normerel.player

import com.normerel.domain.model.XtreamCredentials
import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackUrlFactoryTest {
    private val creds = XtreamCredentials("http://panel.test:8080/", "u", "p")

    /**
     * Fixes stream id 42 and extension "ts". Only timeshift passes a start and a duration in
     * minutes.
     */
    private fun url(kind: PlaybackKind, start: String? = null, minutes: Int? = null) =
        PlaybackUrlFactory.build(PlaybackRequest(creds, kind, 42, "ts", start, minutes))

    @Test fun eachKindHasItsPath() {
        assertEquals("http://panel.test:8080/live/u/p/42.ts", url(PlaybackKind.LIVE))
        assertEquals("http://panel.test:8080/movie/u/p/42.ts", url(PlaybackKind.MOVIE))
        assertEquals("http://panel.test:8080/series/u/p/42.ts", url(PlaybackKind.SERIES))
        assertEquals(
            "http://panel.test:8080/timeshift/u/p/240/2024-05-01:20-30/42.ts",
            url(PlaybackKind.TIMESHIFT, "2024-05-01:20-30", 240),
        )
    }

    @Test fun extensionIsNormalizedOrFallsBack() {
        // " .MP4 " is trimmed, loses its dot and is lowercased to "mp4". Null falls back to "ts",
        // and an empty value falls back to the fallback given.
        assertEquals("mp4", PlaybackUrlFactory.normalizeExtension(" .MP4 "))
        assertEquals("ts", PlaybackUrlFactory.normalizeExtension(null))
        assertEquals("mkv", PlaybackUrlFactory.normalizeExtension("", "mkv"))
    }
}
