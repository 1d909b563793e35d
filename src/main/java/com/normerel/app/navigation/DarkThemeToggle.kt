/*
 * Sets the shared dark-theme state first, so the UI follows at once, then passes the same value to
 * the view model.
 */
package com.normerel.app.navigation

import androidx.compose.runtime.MutableState

import com.normerel.app.vm.SettingsViewModel

class DarkThemeToggle(private val vm: SettingsViewModel, private val darkTheme: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        darkTheme.value = checked
        vm.setDarkTheme(checked)
    }
}
