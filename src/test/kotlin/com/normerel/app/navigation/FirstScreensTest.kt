/*
 * Renders the login and home screens in a bare ComponentActivity, with view models built by hand
 * on TestGraph's stub panel and stores. Nothing navigates: screen callbacks append to events, and
 * each test compares that list with what the screen should have asked for. The login tests cover a
 * refused then accepted sign-in and the skip straight to home when an account is saved; the home
 * test follows the expiry label as the stored expiry changes.
 */
package com.normerel.app.navigation

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.normerel.app.vm.AuthViewModel
import com.normerel.app.ui.theme.NormeRelTheme
import com.normerel.app.vm.HomeChromeViewModel
import com.normerel.app.vm.LibraryViewModel
import com.normerel.data.network.TsVpnRepositoryImpl
import com.normerel.domain.model.WatchProgress
import com.normerel.testing.TestGraph
import com.normerel.testing.pollUntil
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstScreensTest {
    /**
     * A plain host activity for setContent, not the app's MainActivity.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val g = TestGraph(context)
    /**
     * Records what the screens asked for, in order.
     */
    private val events = mutableListOf<String>()

    @After fun close() = g.close()

    private fun await(condition: () -> Boolean) = rule.pollUntil(condition)

    private fun waitForText(text: String) =
        await { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // View models are built outside setContent, so a recomposition does not make new ones.
    private fun login() {
        // Built on the graph's own API, host holder and profiles, so a sign-in here lands in the
        // same stores the assertions read.
        val tsVpn = TsVpnRepositoryImpl(context, g.api, g.hostHolder, g.profiles)
        val vm = AuthViewModel(g.profiles, g.xtream, g.appPrefs, tsVpn)
        rule.setContent { LoginScreen({ events += "home" }, vm) }
    }

    @Test fun signInRefusedThenAccepted() {
        login()
        rule.onNodeWithText("Server URL").performTextInput(g.creds.serverUrl)
        rule.onNodeWithText("Username").performTextInput("demo")
        rule.onNodeWithText("Password").performTextInput("nope")
        rule.onNodeWithText("Sign in").performClick()
        // A refused sign-in must not call the screen's home callback.
        waitForText("Invalid username or password")
        assertEquals(emptyList<String>(), events)

        // Replacement, because performTextInput would append to "nope".
        rule.onNodeWithText("Password").performTextReplacement("demo")
        rule.onNodeWithText("Sign in").performClick()
        waitForText("Welcome, demo")
        assertEquals(listOf("home"), events)
        // The accepted credentials are stored exactly as typed.
        assertEquals(g.creds, runBlocking { g.profiles.getCredentials() })
    }

    @Test fun loginSkipsTheFormWhenAnAccountIsSaved() {
        // Credentials are saved before the screen exists, so the form is never needed.
        g.signIn()
        login()
        await { events.isNotEmpty() }
        assertEquals(listOf("home"), events)
    }

    @Test fun homeShowsPlaylistExpiryAndLeadsToSections() {
        runBlocking {
            g.appPrefs.setActivePlaylistName("My list")
            // "0" is expected to show as Unlimited at the first wait below.
            g.appPrefs.setXtreamExpDate("0")
            // 65_000 is the saved position, passed through as the last part of the
            // continue-watching event.
            g.watchProgress.save(WatchProgress(1001, "MOVIE", "mp4", "Film A", 65_000, 1L))
        }
        val chrome = HomeChromeViewModel(g.appPrefs, g.profiles, g.xtream)
        val library = LibraryViewModel(g.watchProgress)
        // In the app's theme, so its fonts and colours load too.
        rule.setContent {
            NormeRelTheme(darkTheme = true) {
                HomeScreen(
                    onNavigate = { events += it },
                    onContinueWatching = { id, kind, ext, pos -> events += "$id/$kind/$ext/$pos" },
                    vm = chrome,
                    library = library,
                )
            }
        }
        waitForText("Unlimited")
        rule.onNodeWithText("My list").performClick()
        rule.onNodeWithText("Live TV").performClick()
        waitForText("Film A")
        rule.onNodeWithText("Film A").performClick()
        // The playlist name led to account, Live TV to live/browse, and the saved film to its id,
        // kind, extension and position.
        assertEquals(listOf("account", "live/browse", "1001/MOVIE/mp4/65000"), events)

        runBlocking { g.appPrefs.setXtreamExpDate("1") }
        waitForText("Expired")
        // The expiry is in Unix seconds; the expected text formats the same instant in
        // milliseconds (× 1000) as the default locale's medium date.
        runBlocking { g.appPrefs.setXtreamExpDate("4102444800") }
        waitForText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(4_102_444_800_000)))
    }
}
