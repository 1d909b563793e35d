/*
 * Draws the VPN kill-switch section as one switch row in the caller's column. The row reads the
 * shared killSwitch state for its checked value, and KillSwitchToggle writes each change to that
 * state first and then to the view model.
 */
package com.normerel.app.navigation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.normerel.app.R
import com.normerel.app.ui.responsive.WindowProfile
import com.normerel.app.vm.SettingsViewModel

// ── Categoría: VPN Kill Switch ───────────────────────────────────────────────

class SettingsKillSwitchGroup(private val profile: WindowProfile, private val killSwitch: MutableState<Boolean>, private val vm: SettingsViewModel) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        RowItem(
            label = stringResource(R.string.kill_switch_vpn),
            checked = killSwitch.value,
            profile = profile,
            onChange = KillSwitchToggle(vm, killSwitch)
        )
    }
}
