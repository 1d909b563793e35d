/*
 * Runs the view model's logout before the caller's onLogout callback, in that order, on each call.
 */
package com.normerel.app.navigation

import com.normerel.app.vm.SettingsViewModel

class LogoutAction(private val vm: SettingsViewModel, private val onLogout: () -> Unit) : () -> Unit {
    override fun invoke() {
        vm.logout()
        onLogout()
    }
}
