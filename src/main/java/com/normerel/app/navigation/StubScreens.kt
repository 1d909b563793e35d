package com.normerel.app.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

import com.normerel.app.R
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.ui.theme.loungeTextMuted
import com.normerel.app.vm.LibraryViewModel

/** Multiview is announced, not built: the screen says so. Back is the system's. */
@Composable
fun MultiviewScreen() {
    val profile = rememberWindowProfile()
    LoungeColumn(profile) {
        Text(stringResource(R.string.multiview_stub), color = MaterialTheme.colorScheme.onBackground, fontSize = profile.bodyFont)
    }
}

/**
 * Casting is not built yet, so the screen says so and offers to play here what it would cast:
 * Home's continue-watching items, each resumed through [onPlayerClick] (streamId, kind, ext,
 * positionMs).
 */
@Composable
fun CastScreen(
    onBack: () -> Unit,
    onPlayerClick: (Int, String, String, Long) -> Unit,
    vm: LibraryViewModel = hiltViewModel(),
) {
    val profile = rememberWindowProfile()
    val recent by vm.continueWatching.collectAsState(initial = emptyList())
    LoungeColumn(profile) {
        // Cast has no string id; its title is a literal as on Home's tile.
        BackTitle("Cast", profile, onBack)
        Text(stringResource(R.string.chromecast_stub), color = MaterialTheme.colorScheme.onBackground, fontSize = profile.bodyFont)
        if (recent.isNotEmpty()) {
            Text("Play on this device", color = loungeTextMuted, fontSize = profile.labelFont)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(recent, key = { "${it.kind}/${it.streamId}" }) { item ->
                LoungeRow(item.title, profile) { onPlayerClick(item.streamId, item.kind, item.ext, item.positionMs) }
            }
        }
    }
}
