package com.normerel.app.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController

import com.normerel.app.R
import com.normerel.app.ui.parental.ParentalGateViewModel
import com.normerel.app.ui.parental.ParentalPinDialog
import com.normerel.app.ui.responsive.WindowProfile
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.ui.responsive.tvClickable
import com.normerel.app.ui.responsive.tvFocusRingOnly
import com.normerel.app.ui.responsive.tvFocusable
import com.normerel.app.ui.theme.navySurface
import com.normerel.app.vm.CatchupWindowsViewModel

/** Opens the catch-up days of the chosen channel. */
class CatchupBrowseScreenAction(private val navController: NavController) : (Int) -> Unit {
    override fun invoke(streamId: Int) {
        navController.navigate(catchupWindowsRoute(streamId))
    }
}

/**
 * The live channels that have an archive. Both NormeRelNavHost and CatchupBrowseContent call
 * it with [navController] (for back) and [onAction] (a channel's stream id, normally a
 * [CatchupBrowseScreenAction]) once [gate] allows the channel.
 */
@Composable
fun CatchupBrowseScreen(
    navController: NavController,
    onAction: (Int) -> Unit,
    vm: CatchupWindowsViewModel = hiltViewModel(),
    gate: ParentalGateViewModel = hiltViewModel(),
) {
    val profile = rememberWindowProfile()
    val channels by vm.channels.collectAsState(initial = emptyList())
    LoungeColumn(profile) {
        BackTitle(stringResource(R.string.all_catchup), profile) { navController.popBackStack() }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(channels, key = { it.streamId }) { channel ->
                LoungeRow(channel.name, profile) { gate.request(channel) { onAction(channel.streamId) } }
            }
        }
    }
    ParentalPinDialog(gate)
}

/** The page every screen of this section sits on: lounge background and padding. */
@Composable
internal fun LoungeColumn(profile: WindowProfile, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(profile.screenPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) { content() }
}

/** A back arrow (focusable, for remotes without a Back key) and the screen's title. */
@Composable
internal fun BackTitle(title: String, profile: WindowProfile, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, modifier = Modifier.tvFocusRingOnly(CircleShape)) {
            // A literal, as the Settings groups use where no string id fits.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = MaterialTheme.colorScheme.onBackground,
            )
        }
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = profile.titleFont,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * One line of a list (channel, programme, result), as Home draws its tiles. Without [onClick] it
 * still takes D-pad focus, so a remote can scroll the list.
 */
@Composable
internal fun LoungeRow(
    text: String,
    profile: WindowProfile,
    color: Color = Color.White,
    onClick: (() -> Unit)?,
) {
    val shape = RoundedCornerShape(12.dp)
    Text(
        text = text,
        color = color,
        fontSize = profile.bodyFont,
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) Modifier.tvClickable(shape, 2.dp, 1.02f, onClick)
                else Modifier.tvFocusable(shape).focusable(),
            )
            .background(navySurface, shape)
            .padding(12.dp),
    )
}
