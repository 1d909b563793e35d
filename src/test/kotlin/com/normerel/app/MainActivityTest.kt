/*
 * Drives the real app under Robolectric: each test launches MainActivity on the application's own
 * Hilt graph and points the Xtream sign-in at a MockWebServer that answers through
 * TestGraph.panel. The tests go through the login choice and form, resume a profile written
 * straight into the database, and check that Back from home finishes the activity. Every step
 * waits through await for the next screen's text before acting, because panel replies reach the
 * screen only while the test idles the main looper. The last test asks the activity's default
 * factory for each listed view model, with the route arguments the nav host hands in.
 */
package com.normerel.app

import androidx.core.os.bundleOf
import androidx.lifecycle.SAVED_STATE_REGISTRY_OWNER_KEY
import androidx.lifecycle.VIEW_MODEL_STORE_OWNER_KEY
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.normerel.data.di.DatabaseModule
import com.normerel.data.network.XtreamHostHolder
import com.normerel.data.repo.ProfileRepositoryImpl
import com.normerel.domain.model.XtreamCredentials
import com.normerel.testing.TestGraph
import com.normerel.testing.pollUntil
import dagger.hilt.internal.GeneratedComponentManagerHolder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as it starts: NormeRelApp's Dagger graph, MainActivity and NormeRelNavHost. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The rule starts no activity of its own; the tests launch MainActivity through
     * ActivityScenario and the rule finds its Compose hierarchy.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<NormeRelApp>()
    /**
     * The server starts as the test object is built, so its URL exists before a test types it; a
     * new instance, and so a new server, serves each test and close shuts it down.
     */
    private val server = MockWebServer().apply { dispatcher = TestGraph.panel; start() }

    @After fun close() = server.shutdown()

    /**
     * Resolves the app's string resources, so label lookups match whatever text the screens show.
     */
    private fun text(id: Int) = app.getString(id)

    // waitUntil alone does not run the main looper under Robolectric; waitForIdle does.
    private fun await(label: String) {
        // Up to 100 rounds with a 50 ms sleep each, so roughly five seconds plus idle time before
        // giving up.
        repeat(100) {
            rule.waitForIdle()
            // Returns as soon as at least one node shows the label; several matches are fine here.
            if (rule.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(50)
        }
        // Reached only when the label never showed; assertExists then fails with Compose's own
        // message about the missing node.
        rule.onNodeWithText(label).assertExists()
    }

    private fun launch(): MainActivity {
        lateinit var activity: MainActivity
        // onActivity runs its block before launch returns, so the lateinit field is set when it is
        // read.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        return activity
    }

    // Back from home comes to the splash, which led on once already and leaves the app.
    private fun backFromHomeLeaves(activity: MainActivity) {
        // The dispatcher must be called on the UI thread.
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        // isFinishing is true only if Back found nothing left to pop and the activity closed.
        assertTrue(activity.isFinishing)
    }

    private fun signIn(): MainActivity {
        val activity = launch()
        await(text(R.string.choose_login_type))
        rule.onNodeWithText(text(R.string.login_xtream)).performClick()
        // server.url("/") carries the server's own port, so the form gets a base URL that reaches
        // it.
        rule.onNodeWithText(text(R.string.server_url)).performTextInput(server.url("/").toString())
        rule.onNodeWithText(text(R.string.username)).performTextInput("demo")
        rule.onNodeWithText(text(R.string.password)).performTextInput("demo")
        rule.onNodeWithText(text(R.string.login)).performClick()
        // Home's header shows the signed-in playlist and the sections.
        await(text(R.string.live_tv))
        return activity
    }

    @Test fun firstRunSignsInThroughLoginChoiceAndReachesHome() {
        val activity = signIn()
        // "demo" is the username typed in signIn; home shows it once the account is saved.
        await("demo")
        backFromHomeLeaves(activity) // the sign-in screens are gone
    }

    // The sign-in's own series sync ends with its screen; Series syncs the categories again.
    @Test fun seriesCategoriesShowAfterSignIn() {
        // A slow answer, so that the sign-in's screen is always gone before it comes.
        server.dispatcher = object : Dispatcher() {
            // Every request still gets the panel's answer; only one whose path contains
            // series_categories has its headers held back one second.
            override fun dispatch(request: RecordedRequest) = TestGraph.panel.dispatch(request).apply {
                if ("series_categories" in request.path!!) setHeadersDelay(1, TimeUnit.SECONDS)
            }
        }
        signIn()
        rule.onNodeWithText(text(R.string.series)).performClick()
        // Drama must appear as a selectable node, a category entry, and not merely as text
        // somewhere on screen.
        rule.pollUntil { rule.onAllNodes(hasText("Drama") and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun savedAccountResumesHome() {
        // The same database the app opens; it is closed before launch so the app opens it afresh
        // and finds the profile.
        val db = DatabaseModule.database(app)
        runBlocking {
            // Saves the account through the real repository with a fresh host holder, as the app's
            // account screens would.
            ProfileRepositoryImpl(app, db.profileDao(), XtreamHostHolder())
                .addProfile("Living room", XtreamCredentials(server.url("/").toString(), "demo", "demo"))
        }
        db.close()
        val activity = launch()
        await("Living room")
        await(text(R.string.live_tv))
        backFromHomeLeaves(activity)
    }

    @Test fun everyViewModelOfTheComponentIsCreatedByHilt() {
        val names = listOf(
            "vm.AccountEditViewModel", "vm.AccountViewModel", "vm.AuthViewModel", "vm.CatalogViewModel",
            "vm.CatchupWindowsViewModel", "vm.EpgViewModel", "vm.HomeChromeViewModel", "vm.LibraryViewModel",
            "vm.LiveStreamsViewModel", "ui.parental.ParentalGateViewModel", "vm.ParentalViewModel",
            "vm.PlayerViewModel", "vm.SeriesBrowseViewModel", "vm.SeriesDetailViewModel", "vm.SettingsViewModel",
            "vm.SplashViewModel", "vm.VodStreamsViewModel", "vm.VpnViewModel",
        )
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            assert(activity is GeneratedComponentManagerHolder)
            val created = names.map { name ->
                // The route arguments that each view model reads, typed as the nav host hands them
                // in: the player's streamId is a number, the catch-up and EPG routes' is text.
                val streamId: Any = if (name.contains("Catchup") || name.contains("Epg")) "101" else 101
                // The two owners let the factory build a SavedStateHandle; DEFAULT_ARGS_KEY
                // becomes that handle's initial content.
                val extras = MutableCreationExtras().apply {
                    set(SAVED_STATE_REGISTRY_OWNER_KEY, activity)
                    set(VIEW_MODEL_STORE_OWNER_KEY, activity)
                    set(DEFAULT_ARGS_KEY, bundleOf("streamId" to streamId, "kind" to "LIVE", "ext" to "ts",
                        "timeshiftStartMs" to "-1", "seriesId" to "3001", "profileId" to "1"))
                }
                // Each request uses a new ViewModelStore, so nothing is reused between names; a
                // factory or constructor failure throws and ends the test.
                ViewModelProvider.create(ViewModelStore(), activity.defaultViewModelProviderFactory, extras)[
                    Class.forName("com.normerel.app.$name") as Class<ViewModel>]
            }
            // As many distinct classes as names means each name produced a view model of its own
            // class.
            assertEquals(names.size, created.map { it::class }.toSet().size)
        }
    }
}
