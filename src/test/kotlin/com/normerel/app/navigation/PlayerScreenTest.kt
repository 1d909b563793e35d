/*
 * Drives the player screen inside a real NavHost against TestGraph's backend, and treats the
 * NormeRelController's current media item as the record of what is playing. Every test first calls
 * open. It signs in, syncs live streams, builds a PlayerViewModel from a SavedStateHandle, mounts
 * a two-route graph and navigates into the player route. waitFor then idles the main looper until
 * the controller reports the expected URI. The tests cover zapping within a category, a PIN-locked
 * sibling, the overlay controls and saving a movie's position on leaving. close releases the
 * controller before closing the graph.
 */
package com.normerel.app.navigation

import android.content.Context
import android.os.Looper
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.normerel.app.ui.parental.ParentalGateViewModel
import com.normerel.app.ui.parental.ParentalSession
import com.normerel.app.vm.LibraryViewModel
import com.normerel.app.vm.PlayerViewModel
import com.normerel.player.NormeRelController
import com.normerel.testing.TestGraph
import com.normerel.vpn.OpenVpnTunnelEngine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    /**
     * Built without a dispatcher, so Compose does not run the main looper on its own; waitFor
     * makes up for that.
     */
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val g = TestGraph(context)
    /**
     * The controller reads the same appPrefs store as the graph, so player settings written
     * through the graph reach playback.
     */
    private val controller = NormeRelController(context, g.appPrefs)
    /**
     * Both vm and nav are assigned only in open, so a test must call open before touching either
     * one.
     */
    private lateinit var vm: PlayerViewModel
    private lateinit var nav: NavHostController

    @After fun close() {
        controller.stop(release = true)
        g.close()
    }

    /** Opens the player route as the app does, with the arguments the mended route hands over. */
    private fun open(id: Int, kind: String, ext: String) {
        // Credentials must exist before the sync, which runs with g.creds. The null category syncs
        // every live stream, so sibling channels are in the database before the view model looks
        // for them.
        g.signIn()
        runBlocking { g.xtream.syncLiveStreams(g.creds, null) }
        // The view model receives the same keys that the route template declares, with "-1" as a
        // string in the timeshift slot.
        vm = PlayerViewModel(
            g.profiles, controller, g.xtream, g.appPrefs, OpenVpnTunnelEngine(context),
            SavedStateHandle(mapOf("streamId" to id, "kind" to kind, "ext" to ext, "timeshiftStartMs" to "-1")),
        )
        val gate = ParentalGateViewModel(g.parental, ParentalSession())
        val library = LibraryViewModel(g.watchProgress)
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "home") {
                composable("home") { Text("Home") }
                composable("player/{streamId}/{kind}/{ext}/{timeshiftStartMs}") { PlayerScreen(nav, vm, gate, library) }
            }
        }
        // Navigation runs on idle, after the first composition has assigned nav.
        rule.runOnIdle { nav.navigate("player/$id/$kind/$ext/-1") }
        // For example, open(101, "LIVE", "ts") waits until the URI ends with "/101.ts".
        waitFor { playing().endsWith("/$id.$ext") }
    }

    /**
     * Repository replies resume on the main looper, which compose's waitUntil does not run under
     * Robolectric; this idles it between tries.
     */
    private fun waitFor(condition: () -> Boolean) {
        // There are 500 tries, each with at least a 10 ms sleep plus idling, before the test
        // fails.
        repeat(500) {
            if (condition()) return
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * When there is no media item, the null URI turns into the string "null", so endsWith checks
     * simply keep polling.
     */
    private fun playing() = controller.obtain().currentMediaItem?.localConfiguration?.uri.toString()

    private fun click(description: String) = rule.onNodeWithContentDescription(description).performClick()

    /**
     * Each zap must change the played URI and show both the channel name and its position label,
     * written as "index / total".
     */
    private fun zapTo(button: String, id: Int, name: String, position: String) {
        click(button)
        waitFor { playing().endsWith("/$id.ts") }
        rule.onNodeWithText(name).assertExists()
        rule.onNodeWithText(position).assertExists()
    }

    /**
     * Trace: 101 goes Next to 102 ("2 / 2"), Next from the last wraps to 101 ("1 / 2"), and
     * Previous from the first wraps back to 102.
     */
    @Test fun liveChannelPlaysAndZapsAroundItsCategory() {
        open(101, "LIVE", "ts")
        // The expected URL joins serverUrl directly to "live/", so serverUrl has to end with a
        // slash.
        assertEquals("${g.creds.serverUrl}live/demo/demo/101.ts", playing())
        waitFor { vm.siblingChannels.value.size == 2 }
        zapTo("Next channel", 102, "News HD", "2 / 2")
        zapTo("Next channel", 101, "News One", "1 / 2")
        zapTo("Previous channel", 102, "News HD", "2 / 2")
    }

    /**
     * The PIN is set first; DataLayerTest shows that without a PIN nothing counts as locked.
     */
    @Test fun lockedSiblingNeedsThePin() {
        runBlocking {
            g.parental.setPin("1234")
            g.parental.setStreamLocked(102, true)
        }
        open(101, "LIVE", "ts")
        waitFor { vm.siblingChannels.value.size == 2 }
        click("Next channel")
        // The click on the locked sibling raises the Unlock prompt, and the next assertion checks
        // that playback stays on 101.
        waitFor { rule.onAllNodesWithText("Unlock").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(true, playing().endsWith("/101.ts"))
    }

    /**
     * Advancing the clock 6 s hides the controls, and tapping the root shows them again. Five
     * Aspect ratio clicks visit Fill, Zoom, Fixed width, Fixed height and then Fit, in that order.
     * The test stream has no tracks, so both pickers say so.
     */
    @Test fun controlsHideAndComeBackAspectCyclesPickersSayTheStreamHasNoTracks() {
        open(101, "LIVE", "ts")
        rule.mainClock.advanceTimeBy(6_000)
        rule.onNodeWithContentDescription("Aspect ratio").assertDoesNotExist()
        rule.onRoot().performClick()
        for (label in listOf("Fill", "Zoom", "Fixed width", "Fixed height", "Fit")) {
            click("Aspect ratio")
            rule.onNodeWithText(label).assertExists()
        }
        click("Audio")
        rule.onNodeWithText("No audio tracks").assertExists()
        // The audio dialog is closed before the Subtitles button is clicked.
        rule.onNodeWithText("Close").performClick()
        click("Subtitles")
        rule.onNodeWithText("No subtitles").assertExists()
    }

    @Test fun movieSavesItsPositionOnLeaving() {
        open(1001, "MOVIE", "mp4")
        // Seeking and popping happen in the same idle block, so the screen leaves while the
        // position is 5000 ms.
        rule.runOnIdle {
            controller.obtain().seekTo(5_000)
            nav.popBackStack()
        }
        rule.onNodeWithText("Home").assertExists()
        waitFor { runBlocking { g.watchProgress.observeRecent().first() }.isNotEmpty() }
        val saved = runBlocking { g.watchProgress.observeRecent().first() }.single()
        // Both values are compared as Longs, so an Int stream id still matches 1001L.
        assertEquals(listOf(1001L, 5_000L), listOf(saved.streamId.toLong(), saved.positionMs))
        assertEquals("MOVIE/mp4", "${saved.kind}/${saved.ext}")
    }
}
