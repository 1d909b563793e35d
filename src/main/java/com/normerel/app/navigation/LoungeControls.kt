package com.normerel.app.navigation

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.normerel.app.ui.responsive.WindowProfile
import com.normerel.app.ui.responsive.tvFocusRingOnly
import com.normerel.app.ui.theme.focusGold
import com.normerel.app.ui.theme.loungeTextMuted

/**
 * A settings row: the label takes the free width and the switch sits at the end. The row is as
 * tall as a call-to-action button, so switches and buttons line up in the Settings groups. The
 * whole row toggles, label included; the scheme's checked colours keep the thumb apart from the track.
 */
@Composable
fun RowItem(label: String, checked: Boolean, profile: WindowProfile, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = profile.ctaHeight)
            .tvFocusRingOnly(shape = RoundedCornerShape(16.dp))
            .toggleable(value = checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = profile.bodyFont,
        )
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** Outlined text field colours of the lounge: gold when focused, muted when not. */
@Composable
fun loungeFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = focusGold,
    unfocusedBorderColor = loungeTextMuted,
    focusedLabelColor = focusGold,
    unfocusedLabelColor = loungeTextMuted,
    cursorColor = focusGold,
)
