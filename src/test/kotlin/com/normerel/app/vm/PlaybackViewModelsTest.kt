/*
 * Builds PlayerViewModels whose route arguments sit directly in a SavedStateHandle, waits with
 * pump until each one publishes a URL, and compares that URL with the NormeRelController's current
 * media item. The graph signs in during construction, so every view model starts with credentials.
 */
package com.normerel.app.vm

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.normerel.player.NormeRelController
import com.normerel.player.pump
import com.normerel.testing.TestGraph
import com.normerel.vpn.OpenVpnTunnelEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackViewModelsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val graph = TestGraph(context).apply { signIn() }
    private val controller = NormeRelController(context, graph.appPrefs)
    /**
     * The trailing slash is trimmed, so each "$base/..." below has exactly one slash.
     */
    private val base = graph.creds.serverUrl.trimEnd('/')

    @After fun tearDown() {
        controller.stop(release = true)
        graph.close()
    }

    /**
     * Here a missing media item gives null rather than the string "null".
     */
    private fun playing() = controller.obtain().currentMediaItem?.localConfiguration?.uri?.toString()

    private fun player(vararg args: Pair<String, Any>) = PlayerViewModel(
        graph.profiles, controller, graph.xtream, graph.appPrefs, OpenVpnTunnelEngine(context),
        SavedStateHandle(mapOf(*args)),
    )

    @Test fun playerPlaysMovieAndTimeshiftUrls() {
        // Continue watching hands the saved position in the timeshift slot: a movie resumes there.
        val movie = player("streamId" to 1002, "kind" to "MOVIE", "ext" to "MKV", "timeshiftStartMs" to "120000")
        pump(5_000) { movie.url.value != null }
        assertEquals("$base/movie/demo/demo/1002.mkv", movie.url.value)
        assertEquals(movie.url.value, playing())
        assertEquals(120_000L, controller.obtain().currentPosition)

        // 1700000000 s is 2023-11-14 22:13:20 UTC; the window is always 240 minutes.
        val shift = player("streamId" to 101, "kind" to "LIVE", "timeshiftStartMs" to "1700000000000")
        pump(5_000) { shift.url.value != null }
        // The URL shape is timeshift, user, password, window minutes, start, then stream id with
        // the extension.
        assertEquals("$base/timeshift/demo/demo/240/2023-11-14:22-13/101.ts", shift.url.value)
        assertEquals(shift.url.value, playing())
    }
}
