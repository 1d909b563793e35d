/*
 * Exercises catch-up, EPG and search screens against TestGraph's stub panel and Room data, with
 * view models built by hand and either placed in a small NavHost or set as content. Each test
 * signs in first, syncs or imports only what it needs, then clicks through and checks the route
 * reached or the text shown. Times are compared through hm, which formats Unix seconds in the
 * device's zone as the screens do, so the assertions hold in any zone. One ParentalGateViewModel,
 * gate, serves the screens, so PIN prompts read the same parental store that a test locks.
 */
package com.normerel.app.navigation

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.normerel.app.R
import com.normerel.app.ui.parental.ParentalGateViewModel
import com.normerel.app.ui.parental.ParentalSession
import com.normerel.app.vm.CatchupWindowsViewModel
import com.normerel.app.vm.EpgViewModel
import com.normerel.app.vm.LibraryViewModel
import com.normerel.app.vm.LiveStreamsViewModel
import com.normerel.app.vm.PlayerViewModel
import com.normerel.player.NormeRelController
import com.normerel.testing.TestGraph
import com.normerel.testing.pollUntil
import com.normerel.vpn.OpenVpnTunnelEngine
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Catch-up, EPG and search on the TestGraph panel (101 is the only channel with an archive). */
// Effects run on the main looper: a Room reply then reaches the screen on the main thread, as in
// the app, instead of writing Compose state from Room's thread, which sometimes never recomposed.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CatchupEpgSearchTest {
    @get:Rule val rule = createComposeRule(Dispatchers.Main)
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Holds the stub panel and the stores; close releases it after each test.
     */
    private val g = TestGraph(ctx)
    /**
     * JUnit builds a new instance per test, so each test starts with a new ParentalSession.
     */
    private val gate = ParentalGateViewModel(g.parental, ParentalSession())

    // Sign-in syncs only categories; EPG import and search sync what they need themselves.
    @Before fun signIn() = g.signIn()

    @After fun close() = g.close()

    /**
     * The catch-up windows route carries streamId as text: 101 becomes "101".
     */
    private fun route(id: Int) = SavedStateHandle(mapOf("streamId" to id.toString()))

    /** HH:mm of a time in Unix seconds, in the device's zone as the screens show it. */
    private fun hm(s: Long) = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(s))

    /**
     * Polls until done returns true.
     */
    private fun until(done: () -> Boolean) = rule.pollUntil(done)

    /**
     * A substring match, so a row whose text has more around the wanted part still counts.
     */
    private fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun enterPin(pin: String) {
        // onLast picks the newest text field, the PIN dialog's, when the screen beneath also has
        // one.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(pin)
        rule.onNodeWithText("Continue").performClick()
    }

    @Test fun archivedChannelOpensItsDayAndAProgrammePlaysAsTimeshift() {
        // Sign-in syncs only categories, so the live streams the browse list shows are fetched
        // here.
        runBlocking { g.xtream.syncLiveStreams(g.creds, null) }
        lateinit var nav: NavHostController
        // browse gets an empty handle, with no streamId; windows gets channel 101's route
        // arguments.
        val browse = CatchupWindowsViewModel(g.profiles, g.xtream, SavedStateHandle())
        val windows = CatchupWindowsViewModel(g.profiles, g.xtream, route(101))
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, Routes.CatchupBrowse) {
                composable(Routes.CatchupBrowse) { CatchupBrowseScreen(nav, CatchupBrowseScreenAction(nav), browse, gate) }
                composable(Routes.CatchupWindows) { CatchupWindowsScreen(nav, {}, windows) }
                // An empty destination: the test only inspects the route and arguments that reach
                // it.
                composable(Routes.Player) {}
            }
        }
        waitFor("News One")
        // Only 101 has an archive, so another channel such as News HD is not listed.
        rule.onNodeWithText("News HD").assertDoesNotExist()
        rule.onNodeWithText("News One").performClick()
        // The click goes through the PIN gate first; the wait ends once CatchupWindows is on top
        // with streamId "101".
        until { nav.currentBackStackEntry!!.arguments?.getString("streamId") == "101" } // after the PIN gate
        // Rows by time: the fixture sends the table's titles Base64-encoded, the panel stub plain.
        waitFor("${hm(1700000000)} – ${hm(1700003600)}")
        rule.onNodeWithText(ctx.getString(R.string.catchup_select_day)).assertExists()
        rule.onNodeWithText("${hm(1700003600)} – ${hm(1700007200)}", substring = true).assertExists()
        // Opens the first hour's programme.
        rule.onNodeWithText("${hm(1700000000)} – ${hm(1700003600)}", substring = true).performClick()
        rule.runOnIdle {
            val args = nav.currentBackStackEntry!!.arguments!!
            assertEquals(Routes.Player, nav.currentDestination!!.route)
            assertEquals("LIVE", args.getString("kind"))
            // The programme start in milliseconds: 1700000000 s × 1000 gives "1700000000000",
            // while kind stays LIVE.
            assertEquals("1700000000000", args.getString("timeshiftStartMs"))
        }
    }

    @Test fun epgImportedAfterSignInOpensFromThePlayersGuideShiftedBySixtyMinutes() {
        runBlocking {
            // The shift is stored before the import and before any screen reads it.
            g.appPrefs.setEpgTimeShiftMinutes(60)
            // getOrThrow makes a failed import end the test here instead of as a missing row
            // later.
            g.xtream.importXmltv(g.creds).getOrThrow()
        }
        // A real controller, stopped and released at the end of the test.
        val controller = NormeRelController(ctx, g.appPrefs)
        // The player route's streamId is the number 101, unlike the text in the catch-up and EPG
        // routes.
        val player = PlayerViewModel(g.profiles, controller, g.xtream, g.appPrefs, OpenVpnTunnelEngine(ctx),
            SavedStateHandle(mapOf("streamId" to 101, "kind" to "LIVE", "ext" to "ts", "timeshiftStartMs" to "-1")))
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "home") {
                composable("home") {}
                composable(Routes.Player) { PlayerScreen(nav, player, gate, LibraryViewModel(g.watchProgress)) }
                // viewModel scopes EpgViewModel to the Epg back-stack entry, and
                // createSavedStateHandle fills its handle from that entry's arguments.
                composable(Routes.Epg) { EpgScreen({}, viewModel { EpgViewModel(g.xtream, g.profiles, g.appPrefs, createSavedStateHandle()) }) }
            }
        }
        // The same arguments as the handle given to PlayerViewModel above.
        rule.runOnIdle { nav.navigate("player/101/LIVE/ts/-1") }
        // Scrolled to first, as the button may lie outside the visible area.
        rule.onNodeWithContentDescription(ctx.getString(R.string.player_short_epg)).performScrollTo().performClick()
        rule.onNodeWithText(ctx.getString(R.string.epg)).performClick()
        // XMLTV has news.one at 20:00 (1699992000) and 21:00 UTC; shown an hour later.
        waitFor("${hm(1699995600)} – ${hm(1699999200)}  news.one 20")
        rule.onNodeWithText("${hm(1699999200)} – ${hm(1700002800)}  news.one 21").assertExists()
        // The player screen goes before its player is released, so nothing obtains a new one.
        rule.runOnIdle { nav.popBackStack("home", false) }
        // release = true frees the player itself, not just playback.
        rule.runOnIdle { controller.stop(release = true) }
    }

    @Test fun searchFindsChannelMovieAndSeriesButNotAnUnknownWordAndALockedChannelAsksThePin() {
        runBlocking {
            // Category "1" is locked, so among the three searches only the News One hit asks for
            // the PIN.
            g.parental.setPin("1234")
            g.parental.setCategoryLocked("1", true)
        }
        val vm = LiveStreamsViewModel(
            g.xtream, g.profiles, g.favorites, g.parental, g.appPrefs, NormeRelController(ctx, g.appPrefs),
        )
        // Receives the route SearchScreen hands out; it stays empty until a result is opened.
        var opened = ""
        rule.setContent { SearchScreen({}, { opened = it }, vm, gate) }
        // onNode needs exactly one text field, the search box, before any dialog is open.
        val field = rule.onNode(hasSetTextAction())
        // Each query is partial and in any case, and the route is a prefix, since the full route
        // carries more segments.
        for ((word, name, route) in listOf(
            Triple("news o", "News One", "player/101/LIVE/"),
            Triple("FILM b", "Film B", "player/1002/MOVIE/mkv/"),
            Triple("dram", "Drama", "series/detail/3001"),
        )) {
            field.performTextReplacement(word)
            // Result rows show the name followed by " · ".
            waitFor("$name · ")
            rule.onNodeWithText("$name · ", substring = true).performClick()
            if (name == "News One") {
                waitFor("Unlock")
                enterPin("0000")
                waitFor("Wrong PIN")
                // A wrong PIN must not open the channel.
                assertEquals("", opened)
                enterPin("1234")
            }
            until { opened.startsWith(route) }
        }
        field.performTextReplacement("zzz")
        rule.waitForIdle()
        // No " · " anywhere means no result rows for an unknown word.
        assertEquals(0, rule.onAllNodesWithText(" · ", substring = true).fetchSemanticsNodes().size)
    }
}
