/*
 * Drives the live-channel browser on TestGraph's stub panel, signed in as the test object is
 * built, with a real player controller that is stopped and released after each test. show places
 * LiveBrowseScreen with the shared vm, and only channel opens that reach the caller are recorded
 * in clicks as id/kind/ext. The tests cover a favourite set by long-press with the Favourites
 * filter, the last category stored and restored by a fresh view model, the focused-channel preview
 * on a wide window, and a locked category that opens only after the right PIN.
 */
package com.normerel.app.navigation

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import com.normerel.app.ui.parental.ParentalGateViewModel
import com.normerel.app.ui.parental.ParentalSession
import com.normerel.app.vm.CatalogViewModel
import com.normerel.app.vm.LiveStreamsViewModel
import com.normerel.player.NormeRelController
import com.normerel.testing.TestGraph
import com.normerel.testing.pollUntil
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Robolectric's 320 dp width: a wider window hangs a dialog holding a text field (robolectric#8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp") // tall enough for the phone preview above all four categories
class LiveBrowseScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Signed in before vm is built, since the view model reads the saved account.
     */
    private val g = TestGraph(context).apply { signIn() }
    private val controller = NormeRelController(context, g.appPrefs)
    /**
     * Every view model from here shares the one controller that close releases.
     */
    private fun liveVm() = LiveStreamsViewModel(g.xtream, g.profiles, g.favorites, g.parental, g.appPrefs, controller)
    private val vm = liveVm()
    private val clicks = mutableListOf<String>()

    @After fun close() {
        controller.stop(release = true)
        g.close()
    }

    private fun show() = rule.setContent {
        LiveBrowseScreen(
            groupId = null,
            onChannelClick = { id, kind, ext -> clicks += "$id/$kind/$ext" },
            vm = vm,
            catalog = CatalogViewModel(g.profiles, g.xtream),
            gate = ParentalGateViewModel(g.parental, ParentalSession()),
        )
    }

    /**
     * runBlocking lets a poll read a store's flow with first().
     */
    private fun waitFor(cond: suspend () -> Boolean) = rule.pollUntil { runBlocking { cond() } }
    private fun waitText(text: String) = waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun favouriteToggledCategoryChosenAndRestored() {
        show()
        waitText("Sports One")
        // A long-press toggles the favourite instead of opening the channel.
        rule.onNodeWithText("Sports One").performTouchInput { longClick() }
        // 201 is Sports One, the id later seen in clicks.
        waitFor { g.favorites.observeFavoriteIds("live").first() == setOf(201) }
        rule.onNodeWithText("Favourites").performClick()
        // News One gone means the list now shows favourites only.
        waitFor { rule.onAllNodesWithText("News One").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Sports One").assertExists()

        rule.onNodeWithText("Sports").performClick()
        // Choosing Sports stores category "2" as the last live category.
        waitFor { g.appPrefs.observeLastLiveCategoryId().first() == "2" }
        // A new view model restores the stored category on its own, without the screen.
        val again = liveVm().apply { restoreLastCategory() }
        waitFor { again.selectedCategoryId.value == "2" }
        rule.onNodeWithText("Sports One").performClick()
        waitFor { clicks.isNotEmpty() }
        assertEquals(listOf("201/LIVE/ts"), clicks)
        // Phones preview the channel tapped: after Back from the player its sound has a picture.
        waitText("Morning News")
        // The preview URL is for the tapped channel, 201.
        assertTrue(vm.previewUrl.value!!.endsWith("/201.ts"))
    }

    /**
     * Overrides the class's qualifiers for a wide window.
     */
    @Config(qualifiers = "w960dp-h540dp") // compact windows show no preview
    @Test fun focusedChannelPreviewedWithShortEpg() {
        show()
        waitText("News One")
        rule.onNodeWithText("Select a channel to preview").assertExists()
        rule.onNodeWithText("News One").requestFocus()
        // The preview waits out a 180 ms focus debounce on the paused main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        waitText("Morning News")
        // The focused channel, 101, is previewed under the demo account's path.
        assertTrue(vm.previewUrl.value!!.endsWith("/live/demo/demo/101.ts"))
    }

    @Test fun lockedChannelOpensOnlyWithTheRightPin() {
        runBlocking {
            g.parental.setPin("1234")
            // Category "2" holds Sports One, so opening it must pass the PIN gate.
            g.parental.setCategoryLocked("2", true)
        }
        show()
        waitText("Sports One")
        rule.onNodeWithText("Sports One").performClick()
        waitText("Unlock")
        // The only text field on screen is the PIN dialog's.
        rule.onNode(hasSetTextAction()).performTextInput("0000")
        rule.onNodeWithText("Continue").performClick()
        waitText("Wrong PIN")
        // A wrong PIN must not open the channel.
        assertTrue(clicks.isEmpty())
        rule.onNode(hasSetTextAction()).performTextReplacement("1234")
        rule.onNodeWithText("Continue").performClick()
        waitFor { clicks.isNotEmpty() }
        assertEquals(listOf("201/LIVE/ts"), clicks)
    }
}
