/*
 * Renders a rounded, translucent card with two labelled values, each with its own copy button,
 * followed by a status line. IdentityPanel builds the card and calls IdentityValueRow once for
 * each value, passing the same WindowProfile so both rows size their fonts and buttons alike. The
 * copy actions are caller-supplied callbacks passed straight through. Neither function holds
 * state.
 */
package com.normerel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.normerel.app.ui.responsive.tvFocusRingOnly
import com.normerel.app.ui.responsive.WindowProfile
import com.normerel.app.ui.theme.focusGold
import com.normerel.app.ui.theme.loungeTextMuted
import com.normerel.app.ui.theme.navyBg

@Composable
fun IdentityPanel(
    macLabel: String,
    macValue: String,
    keyLabel: String,
    keyValue: String,
    statusText: String,
    statusOk: Boolean,
    profile: WindowProfile,
    onCopyMac: () -> Unit,
    onCopyKey: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(navyBg.copy(alpha = 0.55f))
            .padding(
                when {
                    // The short-height check comes first, so it wins over width. A short but wide
                    // window gets 10.dp of padding, not 20.dp. Only a window that is neither short
                    // nor compact gets 20.dp.
                    profile.isShortHeight -> 10.dp
                    !profile.isCompact() -> 20.dp
                    else -> 14.dp
                },
            ),
        verticalArrangement = Arrangement.spacedBy(
            when {
                // Spacing between the rows and the status line follows the same precedence as the
                // padding: 8, 16 or 12 dp.
                profile.isShortHeight -> 8.dp
                !profile.isCompact() -> 16.dp
                else -> 12.dp
            },
        ),
    ) {
        IdentityValueRow(
            label = macLabel,
            value = macValue,
            profile = profile,
            onCopy = onCopyMac,
        )
        IdentityValueRow(
            label = keyLabel,
            value = keyValue,
            profile = profile,
            onCopy = onCopyKey,
        )
        // The status text turns gold only when statusOk is true and uses the muted label colour
        // otherwise, so callers signal success through the flag rather than the text.
        Text(
            text = statusText,
            color = if (statusOk) focusGold else loungeTextMuted,
            fontSize = profile.bodyFont,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun IdentityValueRow(
    label: String,
    value: String,
    profile: WindowProfile,
    onCopy: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width left after the button and the 8.dp gap, which
        // keeps the copy button pinned at the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = label,
                color = loungeTextMuted,
                fontSize = profile.labelFont,
            )
            // On short-height windows the value drops from titleFont to bodyFont, matching the
            // tighter padding chosen in IdentityPanel.
            Text(
                text = value,
                color = Color.White,
                fontSize = if (profile.isShortHeight) profile.bodyFont else profile.titleFont,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }
        // Only the button's touch size shrinks on short heights; the icon inside stays at 20.dp.
        val buttonSize = if (profile.isShortHeight) 36.dp else 40.dp
        IconButton(
            onClick = onCopy,
            modifier = Modifier
                .size(buttonSize)
                .tvFocusRingOnly(shape = RoundedCornerShape(20.dp)),
        ) {
            // Both rows use the same content description, "Copy", whichever value they copy.
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = "Copy",
                tint = Color.White,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
