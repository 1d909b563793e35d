/*
 * Renders the catch-up browse destination, giving the screen the stored controller both directly
 * and inside its action handler.
 */
package com.normerel.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Content of the catch-up browse destination: shows [CatchupBrowseScreen] for the
 * given [navController].
 */
class CatchupBrowseContent(
    private val navController: NavHostController,
) {

    /**
     * The operator form lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The action handler is constructed anew on every call of invoke.
        CatchupBrowseScreen(
            navController = navController,
            onAction = CatchupBrowseScreenAction(navController),
        )
    }
}
