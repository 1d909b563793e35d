package com.normerel.app.navigation

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.normerel.app.R
import com.normerel.app.vm.LibraryViewModel
import com.normerel.domain.model.WatchProgress
import com.normerel.testing.TestGraph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Effects run on the main looper: a Room reply then reaches the screen on the main thread, as in
// the app, instead of writing Compose state from Room's thread, which sometimes never recomposed.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StubScreensTest {
    @get:Rule val rule = createComposeRule(Dispatchers.Main)
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val g = TestGraph(ctx)

    @After fun close() = g.close()

    @Test fun multiviewSaysNotYet() {
        rule.setContent { MultiviewScreen() }
        rule.onNodeWithText(ctx.getString(R.string.multiview_stub)).assertExists()
    }

    @Test fun castSaysNotYetGoesBackAndPlaysContinueWatchingHere() {
        runBlocking { g.watchProgress.save(WatchProgress(1002, "MOVIE", "mkv", "Film B", 42_000L, 1L)) }
        val calls = mutableListOf<Any>()
        rule.setContent {
            CastScreen(
                onBack = { calls.add("back") },
                onPlayerClick = { id, kind, ext, pos -> calls.add(listOf(id, kind, ext, pos)) },
                vm = LibraryViewModel(g.watchProgress),
            )
        }
        rule.onNodeWithText(ctx.getString(R.string.chromecast_stub)).assertExists()
        // The saved row arrives through Room and the main looper, which runs only while idled.
        for (i in 0 until 100) {
            rule.waitForIdle()
            if (rule.onAllNodesWithText("Film B").fetchSemanticsNodes().isNotEmpty()) break
            Thread.sleep(50)
        }
        rule.onNodeWithText("Film B").performClick()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.runOnIdle { assertEquals(listOf(listOf(1002, "MOVIE", "mkv", 42_000L), "back"), calls) }
    }
}
