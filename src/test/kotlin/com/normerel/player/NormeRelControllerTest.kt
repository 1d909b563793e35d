/*
 * Drives the real playback controller against the MockWebServer panel from TestGraph under
 * Robolectric. It checks retries and the User-Agent header, same-stream detection, what stop
 * keeps, and the toast shown when no external player exists. The panel answers stream paths with
 * JSON, so every load fails, and the tests watch requests and player state rather than decoded
 * media. pump moves the main looper along so the callbacks the player posts there are delivered.
 * tearDown releases the player before it closes the graph.
 */
package com.normerel.player

import android.content.Context
import android.os.Looper
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.normerel.app.R
import com.normerel.app.player.openExternalPlayer
import com.normerel.testing.TestGraph
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Runs the main looper (and its clock) while the player, Room and the web server work on their
 * own threads, until [until] holds or [ms] of real time pass.
 */
fun pump(ms: Long, until: () -> Boolean = { false }) {
    // The deadline is in real time, not looper time. The loop ends as soon as until holds or the
    // time runs out, and it never throws, so callers assert afterwards.
    val end = System.currentTimeMillis() + ms
    while (!until() && System.currentTimeMillis() < end) {
        // Each pass advances the main looper's clock 50 ms and sleeps 10 ms of real time, so
        // background threads can make progress between passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class NormeRelControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    // The test panel answers stream paths with JSON, which no extractor knows: every load fails.
    private val graph = TestGraph(context)
    private val server = graph.server
    private val controller = NormeRelController(context, graph.appPrefs)
    private val a = server.url("/live/u/p/1.ts").toString()
    private val b = server.url("/live/u/p/2.ts").toString()

    @After fun tearDown() {
        controller.stop(release = true)
        graph.close()
    }

    @Test fun errorsAreRetriedAsConfiguredWithTheStoredUserAgent() {
        runBlocking { graph.appPrefs.setUserAgent("TestAgent/1") }
        // With retryCount 2, one first load plus two retries must give exactly 3 requests.
        controller.updateRetryConfig(retryCount = 2, retryDelayMs = 100)
        controller.playUrl(a)
        pump(10_000) { server.requestCount >= 3 && controller.obtain().playerError != null }
        // An extra second of pumping after the error is reported shows that no fourth request
        // follows.
        pump(1_000)
        assertEquals(3, server.requestCount)
        // takeRequest returns the earliest recorded request, so the stored agent must already be
        // on the first attempt, not only on retries.
        assertEquals("TestAgent/1", server.takeRequest().getHeader("User-Agent"))
    }

    @Test fun playIfDifferentLeavesTheSameStreamAlone() {
        controller.playUrl(a)
        val player = controller.obtain()
        // Pausing marks the player. Replaying the same URL through playIfDifferent must leave that
        // flag alone, while a different URL must replace the item and start it.
        player.playWhenReady = false
        controller.playIfDifferent(a)
        assertFalse(player.playWhenReady)
        controller.playIfDifferent(b)
        assertTrue(player.playWhenReady)
        assertEquals(b, player.currentMediaItem?.localConfiguration?.uri.toString())
    }

    @Test fun stopKeepsOrClearsTheStream() {
        controller.playUrl(a)
        val player = controller.obtain()
        controller.stop()
        // stop without clearUrl leaves the player idle but keeps its single media item.
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertEquals(1, player.mediaItemCount)
        // A stopped stream is not "the same stream playing", so it starts again.
        controller.playIfDifferent(a)
        // Buffering shows the same URL was prepared again after the stop.
        assertEquals(Player.STATE_BUFFERING, player.playbackState)
        controller.stop(clearUrl = true)
        // clearUrl also removes the media item.
        assertEquals(0, player.mediaItemCount)
    }

    @Test fun externalPlayerSaysSoWhenNoAppCanPlay() {
        // Nothing in the test environment handles the view intent, so the helper must show the "no
        // player" toast.
        openExternalPlayer(context, a)
        assertEquals(context.getString(R.string.player_external_none), ShadowToast.getTextOfLatestToast())
    }
}
