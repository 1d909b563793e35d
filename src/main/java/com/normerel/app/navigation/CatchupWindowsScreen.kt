/*
 * Shows one channel's archive from CatchupWindowsViewModel: the channel gives the title and the
 * archive length, daysAgo gives the selected day, and windows gives that day's programmes. A chip
 * click calls selectDay. A programme click navigates to playerRoute with the stream id, the LIVE
 * kind, the container extension and the window's start time. timeRange formats each window's start
 * and end.
 */
package com.normerel.app.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import com.normerel.app.R
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.ui.responsive.tvFocusRingOnly
import com.normerel.app.ui.theme.loungeTextMuted
import com.normerel.app.vm.CatchupWindowsViewModel
import com.normerel.player.PlaybackKind

/**
 * One archived channel: a chip per day the archive covers, then that day's programmes. A
 * programme plays from its start as timeshift (a positive timeshiftStartMs makes the player
 * choose TIMESHIFT).
 */
@Composable
fun CatchupWindowsScreen(
    navController: NavController,
    onBack: () -> Unit,
    vm: CatchupWindowsViewModel = hiltViewModel(),
) {
    val profile = rememberWindowProfile()
    // Without a stream id the screen composes nothing at all, not even the back title.
    val streamId = vm.streamId ?: return
    val channel by vm.channel.collectAsState(initial = null)
    val daysAgo by vm.daysAgo.collectAsState()
    val windows by vm.windows.collectAsState()
    // Day and month names come from the default locale.
    val dayFormat = DateTimeFormatter.ofPattern("EEE d MMM")
    LoungeColumn(profile) {
        BackTitle(channel?.name ?: stringResource(R.string.catch_up), profile, onBack)
        Text(stringResource(R.string.catchup_select_day), color = loungeTextMuted, fontSize = profile.labelFont)
        // The range is inclusive, so an archive duration of 3 gives four chips, for offsets 0 to
        // 3. Before the channel loads, the duration counts as 0, which leaves a single chip for
        // today. Each label is LocalDate.now() minus the offset.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Today first, back to the oldest day the panel keeps.
            items((0..(channel?.tvArchiveDuration ?: 0)).toList()) { day ->
                FilterChip(
                    selected = day == daysAgo,
                    onClick = { vm.selectDay(day) },
                    label = { Text(LocalDate.now().minusDays(day.toLong()).format(dayFormat)) },
                    modifier = Modifier.tvFocusRingOnly(RoundedCornerShape(8.dp)),
                )
            }
        }
        val list = windows
        // Null windows means the guide is still being prepared, and an empty list means the day
        // has no programmes. In both cases orEmpty leaves the list below without rows.
        val message = when {
            list == null -> R.string.catchup_preparing_epg
            list.isEmpty() -> R.string.catchup_no_programs
            else -> R.string.catch_up_programs
        }
        Text(stringResource(message), color = MaterialTheme.colorScheme.onBackground, fontSize = profile.bodyFont)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(list.orEmpty()) { window ->
                LoungeRow("${timeRange(window.startMs, window.endMs)}  ${window.title.orEmpty()}", profile) {
                    // Falls back to "ts" when the channel or its extension is null.
                    val ext = channel?.containerExtension ?: "ts"
                    navController.navigate(playerRoute(streamId, PlaybackKind.LIVE.name, ext, window.startMs))
                }
            }
        }
    }
}

/** "HH:mm – HH:mm" in the device's zone; read on each call, so a zone change applies. */
internal fun timeRange(startMs: Long, endMs: Long): String {
    // For example, a window from 20:00 to 21:00 local time gives "20:00 – 21:00".
    val format = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
    return "${format.format(Instant.ofEpochMilli(startMs))} – ${format.format(Instant.ofEpochMilli(endMs))}"
}
