package com.normerel.app.navigation

import androidx.navigation.NavHostController

/**
 * The player's back button: leaves the player the way the system Back key does, so whatever
 * opened it (a browse list, Home's continue watching) shows again.
 */
class BackButtonAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
