/*
 * Sets the shared kill-switch state first, so the switch follows at once, then passes the same
 * value to the view model.
 */
package com.normerel.app.navigation

import androidx.compose.runtime.MutableState

import com.normerel.app.vm.SettingsViewModel

class KillSwitchToggle(private val vm: SettingsViewModel, private val killSwitch: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        killSwitch.value = checked
        vm.setKillSwitch(checked)
    }
}
