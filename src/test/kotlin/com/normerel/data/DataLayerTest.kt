/*
 * Exercises the data layer directly against TestGraph's panel. It syncs the catalogue and then
 * observes it per category or for all, fetches short EPG, catch-up and XMLTV, and manages saved
 * profiles, favourites, the parental PIN and the speed test. Each test uses its own graph, which
 * close releases.
 */
package com.normerel.data

import androidx.test.core.app.ApplicationProvider
import com.normerel.testing.TestGraph
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val g = TestGraph(ApplicationProvider.getApplicationContext())
    private val x = g.xtream
    private val c = g.creds

    @After fun close() = g.close()

    /**
     * Category "1" holds 101 and 102. Syncing with null loads all three streams, and only the
     * first has a tv archive flag.
     */
    @Test fun catalogueSyncedAndObservedByCategoryOrAll() = runBlocking {
        x.syncLiveCategories(c)
        assertEquals(listOf("1", "2"), x.observeLiveCategories().first().map { it.categoryId })
        x.syncLiveStreams(c, "1")
        assertEquals(listOf(101, 102), x.observeLiveStreams("1").first().map { it.streamId })
        x.syncLiveStreams(c, null)
        assertEquals(listOf(1, 0, 0), x.observeLiveStreams(null).first().map { it.tvArchive })
        x.syncVodCategories(c)
        x.syncVodStreams(c, "10")
        assertEquals("10", x.observeVodCategories().first().single().categoryId)
        // The null category observes all VOD streams, in the order mp4 then mkv.
        assertEquals(listOf("mp4", "mkv"), x.observeVodStreams(null).first().map { it.containerExtension })
        x.syncSeriesCategories(c)
        x.syncSeries(c, null)
        assertEquals("Drama", x.observeSeriesCategories().first().single().categoryName)
        assertEquals(3001, x.observeSeries("20").first().single().seriesId)
        val d = x.fetchSeriesDetail(c, 3001).getOrThrow()
        // Episodes are grouped by season key as a string, and season "1" holds 3011 and 3012.
        assertEquals(listOf(3011, 3012), d.episodesBySeason.getValue("1").map { it.episodeId })
    }

    @Test fun shortEpgCachedCatchupAndXmltv() = runBlocking {
        val epg = x.fetchShortEpg(c, 101, 4).getOrThrow()
        // The request count is recorded before the repeat call, so an unchanged count proves no
        // new request was made.
        val calls = g.server.requestCount
        assertEquals(epg, x.fetchShortEpg(c, 101, 4).getOrThrow())
        assertEquals(calls, g.server.requestCount) // within five minutes: from the cache
        assertEquals(listOf("Morning News", "Noon News"), epg.map { it.title })
        val w = x.fetchCatchupTable(c, 101, 1_700_000_000_000L, 1_700_007_200_000L).getOrThrow()
        // The catch-up window spans two hours and returns two programmes whose starts are
        // 3_600_000 ms apart.
        assertEquals(listOf(1_700_000_000_000L, 1_700_003_600_000L), w.map { it.startMs })

        // Streams must be synced before the XMLTV import so that programmes can be matched to
        // streams.
        x.syncLiveStreams(c, null)
        x.importXmltv(c).getOrThrow()
        val news = x.observeEpgForStream(102).first()
        assertEquals(listOf("news.one 20", "news.one 21"), news.map { it.title })
        // Streams 101 and 102 get the same listing, and 201 has a single programme.
        assertEquals(news, x.observeEpgForStream(101).first())
        assertEquals(1, x.observeEpgForStream(201).first().size)
    }

    @Test fun accounts() = runBlocking {
        val p = g.profiles
        assertNull(p.getCredentials())
        g.signIn()
        val first = p.getActiveProfileId()!!
        // Adding a profile makes it active, which is why the credentials now carry username "bob".
        val second = p.addProfile("Second", c.copy(username = "bob"))
        assertEquals("bob", p.getCredentials()!!.username)
        p.setActiveProfile(first)
        p.renameProfile(first, "Home")
        p.updateProfile(second, "Second", c.copy(password = "x"))
        assertEquals(listOf("Home", "Second"), p.listSavedProfiles().map { it.displayName })
        assertEquals("x", p.getProfileById(second)!!.credentials.password)
        // Deleting the active profile makes the remaining one active, and clear then removes the
        // credentials.
        p.deleteProfile(first)
        assertEquals(second, p.getActiveProfileId())
        p.clear()
        assertNull(p.getCredentials())
    }

    @Test fun favouritesParentalAndSpeedTest() = runBlocking {
        // Toggling 101 twice removes it again, so only 102 remains a favourite.
        listOf(101, 102, 101).forEach { g.favorites.toggleFavorite("live", it) }
        assertEquals(setOf(102), g.favorites.observeFavoriteIds("live").first())
        val pin = g.parental
        pin.setCategoryLocked("1", true)
        pin.setStreamLocked(201, true)
        assertEquals(false, pin.isStreamLocked(201)) // no PIN yet, so nothing is locked
        pin.setPin("1234")
        // The stored hash is 64 characters long, not the four-digit PIN as entered.
        assertEquals(64, g.prefs.pinHash.first()!!.length)
        assertEquals(listOf(true, false), listOf(pin.verifyPin("1234"), pin.verifyPin("0000")))
        // Once a PIN exists, the earlier locks on stream 201 and category "1" take effect, and the
        // unlocked category "2" stays open.
        assertEquals(listOf(true, true, false), listOf(pin.isStreamLocked(201), pin.isCategoryLocked("1"), pin.isCategoryLocked("2")))
        // A reachable panel gives a ping of zero or more.
        assertTrue(g.speedTest.pingPanel(c.serverUrl).getOrThrow() >= 0)
    }
}
