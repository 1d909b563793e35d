/*
 * Shows the live TV browser: a category list, the channels of the selected category and a preview
 * pane, wired to LiveStreamsViewModel, CatalogViewModel and ParentalGateViewModel. On first entry
 * it syncs live categories, picks the requested or last category and may queue a remote hint. On
 * every entry it resumes the preview, and when it leaves composition it detaches the preview
 * surface. The selected category id decides which stream flow is observed; the favourites id
 * reuses the all-channels flow, filtered by the favourite ids. Focus on wide windows, or a tap the
 * parental gate lets through, sets the stream that LivePreview plays and lists the short EPG for.
 */
package com.normerel.app.navigation

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.media3.ui.PlayerView
import java.text.DateFormat
import java.util.Date

import com.normerel.app.R
import com.normerel.app.ui.parental.ParentalGateViewModel
import com.normerel.app.ui.parental.ParentalPinDialog
import com.normerel.app.ui.responsive.WindowProfile
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.ui.responsive.tvClickable
import com.normerel.app.ui.responsive.tvFocusable
import com.normerel.app.ui.theme.focusGold
import com.normerel.app.vm.CatalogViewModel
import com.normerel.app.vm.LiveStreamsViewModel
import com.normerel.player.PlaybackKind

/** The pseudo-category id of the favourites; stored as the last category like a real one. */
private const val FAVORITES = "favorites"

/**
 * Live TV: categories, the channels of the chosen one and a preview with its short EPG: of the
 * focused channel on wide windows, of the last one tapped on phones. [groupId] opens that
 * category instead of the last one.
 * [onChannelClick] gets (streamId, PlaybackKind name, extension) once the parental gate allows.
 * A long press (long OK on a remote) toggles the channel's favourite.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LiveBrowseScreen(
    groupId: String?,
    onChannelClick: (Int, String, String) -> Unit,
    vm: LiveStreamsViewModel = hiltViewModel(),
    catalog: CatalogViewModel = hiltViewModel(),
    gate: ParentalGateViewModel = hiltViewModel(),
) {
    val profile = rememberWindowProfile()
    // Saved, so coming back from the player neither syncs the categories again nor reselects.
    var started by rememberSaveable { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs again each time the screen re-enters composition, such as after
    // Back from the player. The started flag limits the sync and the category choice to the first
    // run.
    LaunchedEffect(Unit) {
        if (!started) {
            started = true
            // Called before a category is chosen; if it suspends, selection waits until it
            // returns.
            catalog.syncLiveCategories()
            // A groupId from the caller wins over the stored last category.
            if (groupId != null) vm.selectCategory(groupId) else vm.restoreLastCategory()
            vm.maybeQueueTvLiveHint(profile.preferTvRemote)
        }
        // Outside the guard, so every return to this screen restarts the preview.
        vm.resumePreview()
    }
    // Pairs with resumePreview above: each entry resumes the preview and each exit detaches its
    // surface.
    DisposableEffect(Unit) { onDispose { vm.detachPreviewSurface() } }

    val selected by vm.selectedCategoryId.collectAsState()
    // Without remember, every recomposition would build a new flow and restart its collection;
    // this one is built once.
    val categories by remember { vm.xtream.observeLiveCategories() }.collectAsState(initial = emptyList())
    val favoriteIds by vm.liveFavoriteIds.collectAsState(initial = emptySet())
    // Keyed on selected, so picking a category swaps in a new flow. Favourites pass null, the same
    // argument as the All channels entry whose id is null, and are filtered below.
    val streams by remember(selected) {
        vm.xtream.observeLiveStreams(if (selected == FAVORITES) null else selected)
    }.collectAsState(initial = emptyList())
    // Example: with favourites selected and favoriteIds = {3, 7}, only streams 3 and 7 of the full
    // list are shown. Any other selection shows its flow unchanged.
    val shown = if (selected == FAVORITES) streams.filter { it.streamId in favoriteIds } else streams
    val showHints by vm.pendingTvLiveHint.collectAsState()

    // Two fixed entries come first: All channels with a null id and favourites with the FAVORITES
    // id. The highlight compares each id with selected, so a null selection highlights All
    // channels.
    val entries = listOf(null to stringResource(R.string.all_channels), FAVORITES to stringResource(R.string.favorites)) +
        categories.map { it.categoryId to it.categoryName }
    val rowShape = RoundedCornerShape(12.dp)
    // Kept as composable lambdas so the same lists can be placed in either layout below, each time
    // with a different weight modifier.
    val categoryList = @Composable { modifier: Modifier ->
        LazyColumn(modifier) {
            // A tap or OK on an entry selects its id, which re-keys the stream flow above.
            items(entries) { (id, name) ->
                Text(
                    text = name,
                    modifier = Modifier.fillMaxWidth().tvClickable(rowShape, 2.dp, 1.02f) { vm.selectCategory(id) }.padding(10.dp),
                    color = if (id == selected) focusGold else MaterialTheme.colorScheme.onBackground,
                    fontSize = profile.bodyFont,
                )
            }
        }
    }
    val channelList = @Composable { modifier: Modifier ->
        LazyColumn(modifier) {
            // Keyed by stream id so rows keep their state when the list changes. onFocusChanged
            // sits before tvFocusable, so it sees the row gain focus and moves the preview there.
            items(shown, key = { it.streamId }) { stream ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { if (it.hasFocus) vm.selectPreviewOnFocus(stream) }
                        .tvFocusable(rowShape)
                        .clip(rowShape)
                        .combinedClickable(
                            onLongClick = { vm.toggleFavorite(stream) },
                            onClick = {
                                gate.request(stream) {
                                    // Runs only inside the gate's callback, so the preview changes
                                    // and the player opens only after the gate allows this stream.
                                    vm.selectPreview(stream)
                                    // The kind travels as the enum's name string.
                                    onChannelClick(stream.streamId, PlaybackKind.LIVE.name, stream.containerExtension)
                                }
                            },
                        )
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stream.name, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground, fontSize = profile.bodyFont)
                    // The star reuses the favourites label as its content description.
                    if (stream.streamId in favoriteIds) {
                        Icon(Icons.Filled.Star, stringResource(R.string.favorites), tint = focusGold)
                    }
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(profile.screenPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The hint is queued on first entry according to preferTvRemote and stays until the close
        // button dismisses it.
        if (showHints) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.tv_hint_live_ok) + " · " + stringResource(R.string.tv_hint_favorite_key),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = profile.labelFont,
                )
                TextButton(onClick = vm::dismissTvRemoteHints) { Text(stringResource(R.string.close)) }
            }
        }
        // Touch gives no focus to follow: phones preview the channel last tapped, which the
        // player leaves playing on Back.
        if (profile.isCompact()) {
            // The preview takes its natural height; the two lists share the rest in a one-to-two
            // split.
            LivePreview(vm, profile, Modifier)
            categoryList(Modifier.weight(1f))
            channelList(Modifier.weight(2f))
        } else {
            // Widths are split 0.3, 0.35 and 0.35 across categories, channels and preview.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                categoryList(Modifier.weight(0.3f))
                channelList(Modifier.weight(0.35f))
                LivePreview(vm, profile, Modifier.weight(0.35f))
            }
        }
    }
    // Composed outside the Column and given the same gate that channel taps go through.
    ParentalPinDialog(gate)
}

/**
 * Draws the preview pane from the view model's stream, URL and short EPG, plus the player returned
 * by previewPlayer.
 */
@Composable
private fun LivePreview(vm: LiveStreamsViewModel, profile: WindowProfile, modifier: Modifier) {
    val stream by vm.previewStream.collectAsState()
    val url by vm.previewUrl.collectAsState()
    val epg by vm.shortEpg.collectAsState()
    // remember builds the formatter once instead of on every recomposition.
    val timeFormat = remember { DateFormat.getTimeInstance(DateFormat.SHORT) }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The video surface appears only while a URL is set; the text below is shown either way.
        if (url != null) {
            // useController = false hides the playback controls, leaving a bare picture.
            AndroidView(
                factory = { context -> PlayerView(context).apply { useController = false } },
                // Bound on every update, so a player rebuilt after a release is picked up.
                update = { it.player = vm.previewPlayer() },
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            )
        }
        // A local copy lets the null check smart-cast, which a delegated property does not allow.
        val current = stream
        if (current == null) {
            Text(stringResource(R.string.preview_select_channel), color = muted, fontSize = profile.bodyFont)
            // Leaves the Column lambda early, so neither the name nor the EPG is drawn.
            return@Column
        }
        Text(current.name, color = MaterialTheme.colorScheme.onBackground, fontSize = profile.titleFont)
        // An empty EPG shows one notice; the forEach below then draws nothing.
        if (epg.isEmpty()) Text(stringResource(R.string.no_program_found), color = muted, fontSize = profile.bodyFont)
        // Each line is the start time in the short time style followed by the title; a null title
        // leaves only the time.
        epg.forEach { entry ->
            Text(
                text = timeFormat.format(Date(entry.startMs)) + "  " + entry.title.orEmpty(),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = profile.bodyFont,
            )
        }
    }
}
