package com.normerel.app.navigation

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.normerel.app.R
import com.normerel.app.vm.CatchupWindowsViewModel
import com.normerel.app.vm.EpgViewModel
import com.normerel.app.vm.LiveStreamsViewModel
import com.normerel.player.NormeRelController
import com.normerel.testing.TestGraph
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Catch-up, EPG and search on the TestGraph panel (101 is the only channel with an archive). */
@RunWith(RobolectricTestRunner::class)
class CatchupEpgSearchTest {
    @get:Rule val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val g = TestGraph(ctx)

    @Before fun signIn() {
        g.signIn()
        runBlocking { g.xtream.syncLiveStreams(g.creds, null) }
    }

    @After fun close() = g.close()

    private fun route(id: Int) = SavedStateHandle(mapOf("streamId" to id.toString()))

    /** HH:mm of a time in Unix seconds, in the device's zone as the screens show it. */
    private fun hm(s: Long) = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(s))

    // Replies resume on the main looper, which runs only while the test idles it.
    private fun waitFor(text: String) {
        for (i in 0 until 100) {
            rule.waitForIdle()
            if (rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting")
    }

    @Test fun archivedChannelOpensItsDayAndAProgrammePlaysAsTimeshift() {
        lateinit var nav: NavHostController
        val browse = CatchupWindowsViewModel(g.profiles, g.xtream, SavedStateHandle())
        val windows = CatchupWindowsViewModel(g.profiles, g.xtream, route(101))
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, Routes.CatchupBrowse) {
                composable(Routes.CatchupBrowse) { CatchupBrowseScreen(nav, CatchupBrowseScreenAction(nav), browse) }
                composable(Routes.CatchupWindows) { CatchupWindowsScreen(nav, {}, windows) }
                composable(Routes.Player) {}
            }
        }
        waitFor("News One")
        rule.onNodeWithText("News HD").assertDoesNotExist()
        rule.onNodeWithText("News One").performClick()
        rule.runOnIdle { assertEquals("101", nav.currentBackStackEntry!!.arguments!!.getString("streamId")) }
        // Rows by time: the fixture sends the table's titles Base64-encoded, the panel stub plain.
        waitFor("${hm(1700000000)} – ${hm(1700003600)}")
        rule.onNodeWithText(ctx.getString(R.string.catchup_select_day)).assertExists()
        rule.onNodeWithText("${hm(1700003600)} – ${hm(1700007200)}", substring = true).assertExists()
        rule.onNodeWithText("${hm(1700000000)} – ${hm(1700003600)}", substring = true).performClick()
        rule.runOnIdle {
            val args = nav.currentBackStackEntry!!.arguments!!
            assertEquals(Routes.Player, nav.currentDestination!!.route)
            assertEquals("LIVE", args.getString("kind"))
            assertEquals("1700000000000", args.getString("timeshiftStartMs"))
        }
    }

    @Test fun epgAfterImportShiftedBySixtyMinutes() {
        runBlocking { g.appPrefs.setEpgTimeShiftMinutes(60) }
        rule.setContent { EpgScreen({}, EpgViewModel(g.xtream, g.profiles, g.appPrefs, route(101))) }
        waitFor(ctx.getString(R.string.no_program_found))
        rule.onNodeWithText(ctx.getString(R.string.epg_import_now)).performClick()
        // XMLTV has news.one at 20:00 (1699992000) and 21:00 UTC; shown an hour later.
        waitFor("${hm(1699995600)} – ${hm(1699999200)}  news.one 20")
        rule.onNodeWithText("${hm(1699999200)} – ${hm(1700002800)}  news.one 21").assertExists()
    }

    @Test fun searchFindsChannelMovieAndSeriesButNotAnUnknownWord() {
        runBlocking {
            g.xtream.syncVodStreams(g.creds, null)
            g.xtream.syncSeries(g.creds, null)
        }
        val vm = LiveStreamsViewModel(
            g.xtream, g.profiles, g.favorites, g.parental, g.appPrefs, NormeRelController(ctx, g.appPrefs),
        )
        var opened = ""
        rule.setContent { SearchScreen({}, { opened = it }, vm) }
        val field = rule.onNode(hasSetTextAction())
        for ((word, name, route) in listOf(
            Triple("news o", "News One", "player/101/LIVE/"),
            Triple("FILM b", "Film B", "player/1002/MOVIE/mkv/"),
            Triple("dram", "Drama", "series/detail/3001"),
        )) {
            field.performTextReplacement(word)
            waitFor("$name · ")
            rule.onNodeWithText("$name · ", substring = true).performClick()
            assertTrue(opened, opened.startsWith(route))
        }
        field.performTextReplacement("zzz")
        rule.waitForIdle()
        assertEquals(0, rule.onAllNodesWithText(" · ", substring = true).fetchSemanticsNodes().size)
    }
}
