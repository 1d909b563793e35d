/*
 * Renders SettingsScreen, AccountAddScreen and AccountScreen on real view models and repositories
 * from TestGraph, plus a TsVpnRepositoryImpl built on the graph's api and host holder. The
 * screens' navigation callbacks append tags to events, so tests can check which callbacks fired
 * and in what order. until idles the main looper on each poll, and shown, stored, click and type
 * are built on top of it. Stored settings are checked by polling the first emission of the
 * matching flow.
 */
package com.normerel.app.navigation

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.normerel.app.vm.AccountEditViewModel
import com.normerel.app.vm.AccountViewModel
import com.normerel.app.vm.CatalogViewModel
import com.normerel.app.vm.SettingsViewModel
import com.normerel.data.network.TsVpnRepositoryImpl
import com.normerel.testing.TestGraph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Settings, accounts and the account form on the real view models and repositories. */
@OptIn(ExperimentalTestApi::class) // effects on the main looper, as in CatchupEpgSearchTest
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    /**
     * Effects run on the main dispatcher, so DataStore and network replies come back through the
     * Robolectric main looper that until idles.
     */
    @get:Rule val rule = createComposeRule(Dispatchers.Main)
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val g = TestGraph(app)
    private val p = g.profiles
    /**
     * The same vpn repository is shared by the settings and account view models.
     */
    private val vpn = TsVpnRepositoryImpl(app, g.api, g.hostHolder, p)
    private val vm = SettingsViewModel(p, g.xtream, g.speedTest, g.appPrefs, vpn)
    private val accounts = AccountViewModel(p, g.appPrefs, vpn, g.xtream)
    private val events = mutableListOf<String>()

    @After fun close() = g.close()

    // View model writes go through DataStore, which resumes on the main looper; waitUntil alone
    // only sleeps, so the looper is run on each poll.
    private fun until(done: () -> Boolean) = rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    private fun shown(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Each poll blocks on the flow's first value and compares it by equality, so the test keeps
     * waiting until the write has actually been stored.
     */
    private fun <T> stored(flow: Flow<T>, value: T) = until { runBlocking { flow.first() } == value }
    /**
     * It scrolls before clicking, so entries lower in the settings column still receive the click.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Replacement overwrites the whole field, so earlier text never gets mixed with the new value.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    /**
     * Returns the saved profiles' display names in the order the repository lists them.
     */
    private fun saved() = runBlocking { p.listSavedProfiles().map { it.displayName } }
    /**
     * Three callbacks record "vpn", "logout" and "accounts"; statusesRefreshNavigationAndLogout
     * depends on those tags.
     */
    private fun settings() = rule.setContent {
        SettingsScreen({ events += "vpn" }, {}, { events += "logout" }, { events += "accounts" }, vm, CatalogViewModel(p, g.xtream))
    }

    @Test fun themeKillSwitchUserAgentAndRetriesStoredAndShownAgain() {
        // It starts from a light theme with the kill switch on. The assertions below therefore
        // show that toggleable 0 is the theme and toggleable 1 is the kill switch.
        runBlocking { g.appPrefs.setThemeDark(false); p.setKillSwitchOnVpnDrop(true) }
        settings()
        val switches = rule.onAllNodes(isToggleable())
        // The assertions are retried until the stored values reach the switches, because the first
        // composition may still show defaults.
        until { runCatching { switches[0].assertIsOff(); switches[1].assertIsOn() }.isSuccess }
        click("Dark theme") // the label toggles too
        switches[1].performScrollTo().performClick()
        stored(g.appPrefs.observeThemeDark(), true)
        stored(p.observeKillSwitchOnVpnDrop(), false)

        shown(SettingsViewModel.DEFAULT_UA)
        type("User-Agent", "MyAgent/1")
        click("Guardar User-Agent")
        stored(g.appPrefs.observeUserAgent(), "MyAgent/1")
        click("Restablecer User-Agent")
        stored(g.appPrefs.observeUserAgent(), "NormeRel/0.1 (Android)")
        shown(SettingsViewModel.DEFAULT_UA)
        // Reset also puts the default in the field, so a later save keeps it.
        type("User-Agent", "Typed/2")
        click("Restablecer User-Agent")
        shown(SettingsViewModel.DEFAULT_UA)

        // The data source clamps retries to 0..5 and the delay to 500..5000 ms; the fields follow.
        type("Playback retries", "9")
        type("Retry delay (ms)", "100")
        click("Save changes")
        stored(g.appPrefs.observePlayerRetryCount(), 5)
        stored(g.appPrefs.observePlayerRetryDelayMs(), 500)
        shown("500")
        // A negative shift is stored unchanged; it is not clamped as retries and delay are.
        type("EPG time shift (minutes)", "-60")
        click("Save time shift")
        stored(g.appPrefs.observeEpgTimeShiftMinutes(), -60)
    }

    /**
     * The first half runs with the server up. The second half shuts it down and checks that each
     * action reports the connection error.
     */
    @Test fun statusesRefreshNavigationAndLogout() {
        g.signIn()
        settings()
        click("Import EPG")
        shown("EPG import finished")
        click("Speed test")
        until { vm.status.value.orEmpty().startsWith("Ping ~") }
        click("Reload channels, movies and series")
        shown("Refreshing playlist…")
        // The refresh re-syncs live categories, and the panel has two of them.
        until { runBlocking { g.xtream.observeLiveCategories().first().size } == 2 }

        g.server.shutdown()
        val down = "Can’t reach the server. Check your connection and the server address."
        click("Import EPG")
        shown(down)
        // Clearing the status first means shown(down) cannot pass on the message left by the EPG
        // import.
        vm.clearStatus()
        click("Speed test")
        shown(down)

        // Clicked in this order, the entries record accounts, vpn and logout.
        listOf("Cuentas", "Connect VPN", "Cerrar sesión").forEach(::click)
        // Logging out leaves the profiles with no credentials.
        until { runBlocking { p.getCredentials() } == null }
        assertEquals(listOf("accounts", "vpn", "logout"), events)
    }

    @Test fun addThenEditOrNotFound() {
        // A null id puts the form in add mode. Setting an id later makes remember(id) create a
        // fresh AccountEditViewModel.
        var id by mutableStateOf<String?>(null)
        rule.setContent {
            val edit = remember(id) { id?.let { AccountEditViewModel(SavedStateHandle(mapOf("profileId" to it)), p) } }
            AccountAddScreen({ events += "done" }, {}, id, accounts, edit)
        }
        type("Account name", "Bob's")
        // The URL is padded with spaces, and the assertion below shows that the stored server URL
        // has them trimmed.
        type("Server URL", " ${g.creds.serverUrl} ")
        type("Username", "bob")
        type("Password", "pw")
        click("Save account")
        until { events == listOf("done") }
        assertEquals(g.creds.serverUrl, runBlocking { p.getCredentials()!!.serverUrl })

        // Pointing the form at the active profile loads its saved name into the fields.
        id = runBlocking { p.getActiveProfileId() }
        shown("Bob's")
        type("Account name", "Bob")
        click("Save changes")
        until { saved() == listOf("Bob") }
        // An id with no saved profile makes the form show "Account not found".
        id = "nope"
        shown("Account not found")
    }

    // Native graphics measure text as a phone does.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun switchRenameEditAndDeleteToTheLast() {
        g.signIn()
        val demo = runBlocking { p.getActiveProfileId()!! }
        // Adding a profile makes it the active one, as DataLayerTest shows, so the first "Use this
        // account" button belongs to the original profile.
        runBlocking { p.addProfile("Second", g.creds.copy(username = "bob")) }
        rule.setContent {
            AccountScreen({ events += "add" }, { events += "home" }, { events += "edit $it" }, { events += "login" }, accounts)
        }
        shown("Second")
        rule.onAllNodesWithText("Use this account")[0].performClick()
        until { "home" in events }
        assertEquals(demo, runBlocking { p.getActiveProfileId() })
        rule.onNodeWithText("Active account").assertExists()
        // The rename goes straight through the view model; the screen only has to show the new
        // name.
        accounts.renameProfile(demo, "Home")
        shown("Home")
        // The first Edit account entry records "edit" with the original profile's id, and Add
        // account then records "add".
        rule.onAllNodesWithText("Edit account")[0].performClick()
        click("Add account")

        // On the 320 dp window the buttons wrap instead of squeezing the last one.
        rule.onAllNodesWithText("Remove account")[0].assertWidthIsAtLeast(100.dp).performClick()
        // The confirmation names the profile being removed.
        rule.onNodeWithText("Remove Home?").assertExists()
        rule.onNodeWithText("Delete").performClick()
        until { saved() == listOf("Second") }
        // After the active profile is deleted, the remaining one becomes active and its name is
        // stored as the active playlist name.
        stored(g.appPrefs.observeActivePlaylistName(), "Second")
        rule.onAllNodesWithText("Remove account")[0].performClick()
        // Removing the only account shows a warning, and confirming it sends the user to login
        // with the credentials cleared.
        shown("This is your only account. Removing it will sign you out.")
        rule.onNodeWithText("Delete").performClick()
        until { "login" in events }
        // "home" appears only once, from the switch, and the last removal adds only "login".
        assertEquals(listOf("home", "edit $demo", "add", "login"), events)
        assertEquals(null, runBlocking { p.getCredentials() })
    }
}
