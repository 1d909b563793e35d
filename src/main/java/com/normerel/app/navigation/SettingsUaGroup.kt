/*
 * Lets the user reset, edit and save the User-Agent string in the caller's column. The text field
 * changes only the shared ua state; the view model gets a value only when one of the two buttons
 * is pressed. Reset puts DEFAULT_UA into the state and passes it to the view model at once, while
 * save sends whatever the field holds at that moment.
 */
package com.normerel.app.navigation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.normerel.app.ui.responsive.dpadEscapeTextField
import com.normerel.app.ui.responsive.tvFocusable
import com.normerel.app.ui.responsive.WindowProfile
import com.normerel.app.vm.SettingsViewModel

// ── Categoría: User-Agent ────────────────────────────────────────────────────

class SettingsUaGroup(private val profile: WindowProfile, private val focusManager: FocusManager, private val keyboard: SoftwareKeyboardController?, private val vm: SettingsViewModel, private val ua: MutableState<String>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The field shows DEFAULT_UA too, so a later save keeps the reset.
        Button(
            onClick = { ua.value = SettingsViewModel.DEFAULT_UA; vm.setUserAgent(ua.value) },
            modifier = Modifier.fillMaxWidth().height(profile.ctaHeight).tvFocusable(shape = RoundedCornerShape(20.dp)),
            content = { Text("Restablecer User-Agent") }
        )
        // dpadEscapeTextField gets the focus manager, the TV-remote preference, whether the field
        // is empty and the keyboard controller, which may be null.
        OutlinedTextField(
            value = ua.value,
            onValueChange = { ua.value = it },
            modifier = Modifier.fillMaxWidth().dpadEscapeTextField(focusManager, profile.preferTvRemote, ua.value.isEmpty(), keyboard),
            label = { Text("User-Agent") },
            singleLine = true,
            colors = loungeFieldColors()
        )
        // Sends the current text as typed, with no trimming and no check for an empty value.
        Button(
            onClick = { vm.setUserAgent(ua.value) },
            modifier = Modifier.fillMaxWidth().height(profile.ctaHeight).tvFocusable(shape = RoundedCornerShape(20.dp)),
            content = { Text("Guardar User-Agent") }
        )
    }
}
