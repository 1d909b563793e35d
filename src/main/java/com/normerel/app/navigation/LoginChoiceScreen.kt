/*
 * Shows the first-run choice between Xtream sign-in and VPN setup as two equally sized buttons
 * under a title, with a muted note about M3U below. It keeps no state and passes each click
 * straight to its callback.
 */
package com.normerel.app.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.normerel.app.R
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.ui.responsive.tvFocusable
import com.normerel.app.ui.theme.loungeTextMuted

/** First run: sign in with an Xtream account, or set up the VPN first. */
@Composable
fun LoginChoiceScreen(onAccountChosen: () -> Unit, onVpnChosen: () -> Unit) {
    // Provides the padding, fonts and button height used below.
    val profile = rememberWindowProfile()
    // The 20 dp shape is given to tvFocusable on both buttons so their focus styling matches.
    val shape = RoundedCornerShape(20.dp)
    // spacedBy with CenterVertically keeps 12 dp between items and centres the whole group in the
    // screen's height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(profile.screenPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.choose_login_type),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = profile.titleFont,
            fontWeight = FontWeight.Bold,
        )
        // The buttons share one width, capped so they do not stretch across a TV.
        val buttonModifier = Modifier.widthIn(max = 420.dp).fillMaxWidth().height(profile.ctaHeight)
        // tvFocusable extends the shared chain into a new modifier, so each button gets its own
        // focus styling on the same width and height.
        Button(onClick = onAccountChosen, modifier = buttonModifier.tvFocusable(shape)) {
            Text(stringResource(R.string.login_xtream))
        }
        OutlinedButton(onClick = onVpnChosen, modifier = buttonModifier.tvFocusable(shape)) {
            Text(stringResource(R.string.connect_vpn))
        }
        // M3U playlists are announced, not offered: a note instead of a button.
        Text(
            text = stringResource(R.string.m3u_soon),
            color = loungeTextMuted,
            fontSize = profile.labelFont,
        )
    }
}
