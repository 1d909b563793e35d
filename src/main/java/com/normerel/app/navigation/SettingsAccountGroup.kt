/*
 * Draws the account section of settings into the caller's column: a button that opens accounts, a
 * dark-theme switch, an optional status line and a logout button. The switch and logout handlers
 * come from DarkThemeToggle and LogoutAction, built anew on each recomposition around the same
 * view model and state. The dark-theme state belongs to the caller, so a change made here shows
 * wherever else that state is read.
 */
package com.normerel.app.navigation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.normerel.app.R
import com.normerel.app.ui.responsive.tvFocusable
import com.normerel.app.ui.responsive.WindowProfile
import com.normerel.app.vm.SettingsViewModel

// ── Categoría: Cuenta ────────────────────────────────────────────────────────

class SettingsAccountGroup(private val onOpenAccounts: () -> Unit, private val profile: WindowProfile, private val darkTheme: MutableState<Boolean>, private val vm: SettingsViewModel, private val status: State<String?>, private val onLogout: () -> Unit) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        TextButton(
            onClick = onOpenAccounts,
            modifier = Modifier.fillMaxWidth().tvFocusable(shape = RoundedCornerShape(20.dp)),
            content = { Text("Cuentas") }
        )
        RowItem(
            label = stringResource(R.string.dark_theme),
            checked = darkTheme.value,
            profile = profile,
            onChange = DarkThemeToggle(vm, darkTheme)
        )
        // The status line shows only while status holds non-null text; null leaves no row at all.
        status.value?.let {
            Text(text = it, color = Color.White, fontSize = profile.bodyFont)
        }
        // The session is cleared in the view model before onLogout runs, in the order LogoutAction
        // keeps.
        Button(
            onClick = LogoutAction(vm, onLogout),
            modifier = Modifier.fillMaxWidth().height(profile.ctaHeight).tvFocusable(shape = RoundedCornerShape(20.dp)),
            content = { Text("Cerrar sesión") }
        )
    }
}
