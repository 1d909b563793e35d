/*
 * Before each test, signs in and syncs VOD and series categories, then renders the browse and
 * detail screens on real view models. Streams and series details are fetched by the view models
 * themselves once a category or series is chosen. until relies on the shared pollUntil helper, and
 * waitFor matches text by substring. The tests check the route a movie title produces, series
 * search and navigation with its back-stack arguments, and the error shown when the server is
 * down.
 */
package com.normerel.app.navigation

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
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
import com.normerel.app.vm.CatalogViewModel
import com.normerel.app.vm.SeriesBrowseViewModel
import com.normerel.app.vm.SeriesDetailViewModel
import com.normerel.app.vm.VodStreamsViewModel
import com.normerel.testing.TestGraph
import com.normerel.testing.pollUntil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Movies and series on the TestGraph panel: VOD "10" (1001, 1002 mkv), series 3001 (seasons 1, 2). */
@OptIn(ExperimentalTestApi::class) // effects on the main looper, as in CatchupEpgSearchTest
@RunWith(RobolectricTestRunner::class)
class VodSeriesScreensTest {
    /**
     * Effects run on the main dispatcher, so repository replies resume on the main looper that
     * pollUntil drives.
     */
    @get:Rule val rule = createComposeRule(Dispatchers.Main)
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val g = TestGraph(ctx)

    /**
     * Only categories are synced up front; the screens load titles when a category is selected.
     */
    @Before fun signIn() {
        g.signIn()
        runBlocking {
            g.xtream.syncVodCategories(g.creds)
            g.xtream.syncSeriesCategories(g.creds)
        }
    }

    @After fun close() = g.close()

    /**
     * seriesId is passed as the string "3001", in the same form the detail route carries its
     * argument.
     */
    private fun detailVm() = SeriesDetailViewModel(SavedStateHandle(mapOf("seriesId" to "3001")), g.profiles, g.xtream)

    private fun catalog() = CatalogViewModel(g.profiles, g.xtream)

    private fun until(done: () -> Boolean) = rule.pollUntil(done)

    private fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun categoryListsItsTitlesAndATitleOpensThePlayerAsMovie() {
        var route = ""
        val vm = VodStreamsViewModel(g.xtream, g.profiles, g.appPrefs)
        // The click callback joins its arguments into "id/kind/ext", so the assertion checks all
        // three at once.
        rule.setContent { VodBrowseScreen({ id, kind, ext -> route = "$id/$kind/$ext" }, vm, catalog()) }
        waitFor("Movies")
        // Requiring isSelectable picks the category entry rather than other text that reads
        // "Movies".
        rule.onNode(hasText("Movies") and isSelectable()).performClick()
        waitFor("Film B")
        rule.onNodeWithText("Film A").assertExists()
        rule.onNodeWithText("Film B").performClick()
        assertEquals("1002/MOVIE/mkv", route)
        // The chosen category is kept for the next visit.
        until { runBlocking { g.appPrefs.observeLastVodCategoryId().first() } == "10" }
    }

    @Test fun seriesListedSearchedAndOpenedWithSeasonsInOrderAndAnEpisodePlays() {
        lateinit var nav: NavHostController
        val browse = SeriesBrowseViewModel(g.xtream, g.profiles, g.appPrefs)
        val detail = detailVm()
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, Routes.SeriesBrowse) {
                // The Player route is an empty destination that only receives navigation, so its
                // back-stack arguments can be read.
                composable(Routes.SeriesBrowse) { SeriesBrowseScreen(nav, SeriesBrowseScreenAction(nav), browse, catalog()) }
                composable(Routes.SeriesDetail) { SeriesDetailScreen(nav, detail) }
                composable(Routes.Player) {}
            }
        }
        waitFor("Drama")
        rule.onNode(hasText("Drama") and isSelectable()).performClick()
        // The non-selectable node with the exact text "Drama" is the series entry, as distinct
        // from the selectable category.
        val show = hasText("Drama") and !isSelectable()
        until { rule.onAllNodes(show).fetchSemanticsNodes().isNotEmpty() }
        // "zzz" filters the series out. "DRA" brings it back, so the search ignores case.
        rule.onNode(hasSetTextAction()).performTextReplacement("zzz")
        rule.onNode(show).assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextReplacement("DRA")
        rule.onNode(show).performClick()
        rule.runOnIdle { assertEquals("3001", nav.currentBackStackEntry!!.arguments!!.getString("seriesId")) }
        waitFor("Season 2")
        rule.onNodeWithText("Cast: Ann, Bob").assertExists()
        rule.onNodeWithText("Director: Cy").assertExists()
        rule.onNodeWithText("Season 1 · 2 episodes").assertExists()
        // Exactly two nodes read "Episode", matching the two episodes of season 1.
        assertEquals(2, rule.onAllNodesWithText("Episode").fetchSemanticsNodes().size)
        val top = { s: String -> rule.onNodeWithText(s, substring = true).getUnclippedBoundsInRoot().top }
        // Comparing the top edges checks that seasons are laid out in ascending order.
        assertTrue(top("Season 1") < top("Season 2"))
        rule.onNodeWithText("S2E1").performClick()
        rule.runOnIdle {
            val args = nav.currentBackStackEntry!!.arguments!!
            // Episode S2E1 navigates with stream id 3021, kind SERIES and extension mp4, all read
            // back as strings.
            assertEquals(listOf("3021", "SERIES", "mp4"), listOf("streamId", "kind", "ext").map { args.getString(it) })
        }
    }

    @Test fun failedDetailRequestShowsAnError() {
        // The server is shut down before composition, so the detail request fails and the screen
        // shows the connection error.
        g.server.shutdown()
        rule.setContent { SeriesDetailScreen(rememberNavController(), detailVm()) }
        waitFor("reach the server")
    }
}
