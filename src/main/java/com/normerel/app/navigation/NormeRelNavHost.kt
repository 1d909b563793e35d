/*
 * Builds the app's whole navigation graph on the caller's NavHostController, mapping each string
 * route to a screen and turning that screen's callbacks into navigate or popBackStack calls.
 * Control starts at splash, passes through login choice and login to home, and from home reaches
 * the browse, search, account and settings routes. Every playback call shown here builds the same
 * four-segment player route. Several callbacks trim the back stack with popUpTo on the start
 * destination, so returning home or logging out leaves no stale screens beneath. The controller is
 * the only state shared, and every lambda captures it.
 */
package com.normerel.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

@Composable
fun NormeRelNavHost(navController: NavHostController) {
    // Because splash is the start destination, each graph.startDestinationId used below refers to
    // splash.
    NavHost(navController = navController, startDestination = "splash") {
        composable("splash") {
            // Neither callback pops splash, so it stays at the bottom of the stack under
            // login_choice or home.
            SplashScreen(
                onLoginChoice = { navController.navigate("login_choice") },
                onResumeHome = { navController.navigate("home") },
            )
        }
        composable("login_choice") {
            LoginChoiceScreen(
                onAccountChosen = { navController.navigate("login") },
                onVpnChosen = { navController.navigate("vpn") },
            )
        }
        composable("login") {
            // The sign-in screens are dropped, as after adding a profile: back from home reaches
            // the splash, which leaves the app, instead of the form that leads home again.
            LoginScreen(onSignedIn = { navController.navigate("home") { popUpTo("splash") } })
        }
        composable("home") {
            HomeScreen(
                onNavigate = { route ->
                    navController.navigate(route) {
                        // Keeps home and drops every entry above it before pushing the new route.
                        // From splash, home, vod/browse, choosing search gives splash, home,
                        // search.
                        popUpTo("home") {
                            inclusive = false
                        }
                        // Stops a second copy of the route from being pushed when it is already on
                        // top.
                        launchSingleTop = true
                    }
                },
                onContinueWatching = { streamId, kind, ext, positionMs ->
                    navController.navigate("player/$streamId/$kind/$ext/$positionMs")
                },
            )
        }
        // For stream 42, the route becomes player/42/<kind>/<ext>/-1, where -1 means start with no
        // resume position.
        composable("live/browse") {
            LiveBrowseScreen(groupId = null, onChannelClick = { id, kind, ext ->
                navController.navigate("player/$id/$kind/$ext/-1")
            })
        }
        composable("vod/browse") {
            VodBrowseScreen(onItemClick = { id, kind, ext ->
                navController.navigate("player/$id/$kind/$ext/-1")
            })
        }
        composable("series/browse") {
            // The screen gets the controller twice: directly, and wrapped in the action object
            // built from it.
            SeriesBrowseScreen(navController = navController, onAction = SeriesBrowseScreenAction(navController))
        }
        composable("catchup/browse") {
            CatchupBrowseScreen(
                navController = navController,
                onAction = CatchupBrowseScreenAction(navController),
            )
        }
        // Here streamId is declared as text, while the player route parses its own streamId as a
        // number. Each route's arguments are parsed separately.
        composable(
            "catchup/windows/{streamId}",
            arguments = listOf(navArgument("streamId") { type = NavType.StringType }),
        ) {
            // Going back pops this entry and returns to whichever screen pushed it.
            CatchupWindowsScreen(
                navController,
                onBack = { navController.popBackStack() },
            )
        }
        composable(
            "series/detail/{seriesId}",
            arguments = listOf(navArgument("seriesId") { type = NavType.StringType }),
        ) {
            SeriesDetailScreen(navController)
        }
        // Browse screens pass -1 for timeshiftStartMs, while continue-watching and cast pass a
        // position. The types are the ones PlayerViewModel reads: streamId as a number, and
        // timeshiftStartMs as text that it parses itself.
        composable(
            "player/{streamId}/{kind}/{ext}/{timeshiftStartMs}",
            arguments =
                listOf(
                    navArgument("streamId") { type = NavType.IntType },
                    navArgument("kind") { type = NavType.StringType },
                    navArgument("ext") { type = NavType.StringType },
                    navArgument("timeshiftStartMs") { type = NavType.StringType },
                ),
        ) {
            // Only the controller is passed in. The four path values are read from the back stack
            // entry, not passed as parameters.
            PlayerScreen(navController)
        }
        composable(
            "epg/{streamId}",
            arguments = listOf(navArgument("streamId") { type = NavType.StringType }),
        ) {
            EpgScreen(onBack = { navController.popBackStack() })
        }
        composable("search") {
            // Any route string from search goes straight to navigate with no popUpTo, so the
            // target stacks on top of search.
            SearchScreen(onBack = { navController.popBackStack() }, onNavigate = { navController.navigate(it) })
        }
        composable("account") {
            AccountScreen(
                onAddProfile = { navController.navigate("account/add") },
                onProfileSelected = {
                    navController.navigate("home") {
                        // Clears everything above splash before pushing home. From splash, home,
                        // settings, account the result is splash, home.
                        popUpTo(navController.graph.startDestinationId) { inclusive = false }
                    }
                },
                onEditProfile = { profileId ->
                    navController.navigate("account/edit/$profileId")
                },
                onAdminLogin = { navController.navigate("login") },
            )
        }
        composable("account/add") {
            AccountAddScreen(
                onSuccess = {
                    navController.navigate("home") {
                        // Same trimming as choosing a profile, so back from home after adding a
                        // profile reaches splash, not the add form.
                        popUpTo(navController.graph.startDestinationId) { inclusive = false }
                    }
                },
                onBack = { navController.popBackStack() },
            )
        }
        // StringType, as AccountEditViewModel reads it: profile ids are Strings everywhere.
        composable(
            "account/edit/{profileId}",
            arguments = listOf(navArgument("profileId") { type = NavType.StringType }),
        ) {
            // Editing reuses the add screen. On success it only pops back to the account list
            // instead of going home.
            AccountAddScreen(
                onSuccess = { navController.popBackStack() },
                onBack = { navController.popBackStack() },
            )
        }
        composable("settings") {
            SettingsScreen(
                onOpenVpn = { navController.navigate("vpn") },
                onOpenAccounts = { navController.navigate("account") },
                onBack = { navController.popBackStack() },
                onLogout = {
                    navController.navigate("login") {
                        // Inclusive removes splash as well, so login becomes the only entry and
                        // nothing is beneath it when going back.
                        popUpTo(navController.graph.startDestinationId) { inclusive = true }
                    }
                },
            )
        }
        composable("vpn") {
            VpnScreen(
                onBack = { navController.popBackStack() },
                onOpenSettings = {
                    navController.navigate("settings") {
                        // This also drops home: from splash, home, vpn the stack becomes splash,
                        // settings, so back from settings reaches splash.
                        popUpTo(navController.graph.startDestinationId) { inclusive = false }
                    }
                },
            )
        }
        composable("parental") {
            ParentalControlScreen(onBack = { navController.popBackStack() })
        }
        composable("multiview") {
            MultiviewScreen()
        }
        // Like continue-watching, cast passes a real position in place of -1.
        composable("cast") {
            CastScreen(
                onBack = { navController.popBackStack() },
                onPlayerClick = { streamId, kind, ext, positionMs ->
                    navController.navigate("player/$streamId/$kind/$ext/$positionMs")
                },
            )
        }
    }
}
