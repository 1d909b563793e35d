/*
 * Walks the parental-control screen through setting a PIN, locking a category and a channel,
 * changing the PIN after one wrong attempt, and removing it. Each step is also checked in the
 * parental store p, not only on screen. The steps share one test because each needs the one
 * before: locks need a PIN, and changing or removing it needs the current one.
 */
package com.normerel.app.navigation

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.normerel.app.vm.ParentalViewModel
import com.normerel.testing.TestGraph
import com.normerel.testing.pollUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentalControlScreenTest {
    @get:Rule val rule = createComposeRule()
    private val g = TestGraph(ApplicationProvider.getApplicationContext()).apply { signIn() }
    private val p = g.parental

    @After fun close() = g.close()

    private fun waitFor(cond: suspend () -> Boolean) = rule.pollUntil { runBlocking { cond() } }
    private fun waitText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Test fun pinSetChangedRemovedAndLocksStored() {
        rule.setContent { ParentalControlScreen(onBack = {}, vm = ParentalViewModel(p, g.xtream, g.profiles)) }
        waitText("News")
        // With no PIN yet, choosing a category only shows the hint and locks nothing.
        click("News")
        waitText("Set a PIN first to lock content.")
        type("New PIN", "1234")
        click("Set PIN")
        waitText("Change PIN")

        // Now that a PIN exists, the same click locks category "1", checked below.
        click("News")
        click("Channels")
        // The search narrows the channel list, so News One must disappear.
        type("Search", "sports")
        waitText("Sports One")
        rule.onNodeWithText("News One").assertDoesNotExist()
        click("Sports One")
        waitFor { p.observeLockedStreams().first() == setOf(201) }
        assertEquals(setOf("1"), runBlocking { p.observeLockedCategories().first() })

        type("PIN", "0000")
        type("New PIN", "5678")
        click("Change PIN")
        // The old PIN was wrong, so the PIN must not change.
        waitText("Wrong PIN")
        type("PIN", "1234")
        type("New PIN", "5678")
        click("Change PIN")
        // verifyPin checks the store, not the screen.
        waitFor { p.verifyPin("5678") }

        type("PIN", "5678")
        click("Remove PIN")
        // The second "Remove PIN" text is the confirmation's button; onLast picks it.
        rule.onAllNodesWithText("Remove PIN").onLast().performClick()
        waitFor { !p.hasPin() }
        // With the PIN gone the screen offers to set one again.
        waitText("Set PIN")
    }
}
