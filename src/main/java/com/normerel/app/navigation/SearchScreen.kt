package com.normerel.app.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.flow.combine

import com.normerel.app.R
import com.normerel.app.ui.parental.ParentalGateViewModel
import com.normerel.app.ui.parental.ParentalPinDialog
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.vm.LiveStreamsViewModel
import com.normerel.domain.model.LiveStream
import com.normerel.player.PlaybackKind

/** A search result: its name, its section, the route it opens and a channel for the PIN gate. */
private class SearchHit(val name: String, val section: String, val route: String, val channel: LiveStream? = null)

/**
 * Finds channels, movies and series by name among what has been synced. The component lists no
 * search view model; LiveStreamsViewModel hands out its repository, which observes all three.
 * A channel or movie opens the player, a series its detail, through [onNavigate] (a route); a
 * channel only once [gate] allows it. Opening the screen syncs the whole catalogue.
 */
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    vm: LiveStreamsViewModel = hiltViewModel(),
    gate: ParentalGateViewModel = hiltViewModel(),
) {
    LaunchedEffect(vm) { vm.syncCatalogue() }
    val profile = rememberWindowProfile()
    var query by rememberSaveable { mutableStateOf("") }
    val live = stringResource(R.string.live_tv)
    val movies = stringResource(R.string.movies)
    val series = stringResource(R.string.series)
    val catalogue by remember(vm) {
        combine(
            vm.xtream.observeLiveStreams(null),
            vm.xtream.observeVodStreams(null),
            vm.xtream.observeSeries(null),
        ) { channels, vod, shows ->
            channels.map { SearchHit(it.name, live, playerRoute(it.streamId, PlaybackKind.LIVE.name, it.containerExtension), it) } +
                vod.map { SearchHit(it.name, movies, playerRoute(it.streamId, PlaybackKind.MOVIE.name, it.containerExtension)) } +
                shows.map { SearchHit(it.name, series, seriesDetailRoute(it.seriesId)) }
        }
    }.collectAsState(initial = emptyList())
    val text = query.trim()
    val hits = if (text.isEmpty()) emptyList() else catalogue.filter { it.name.contains(text, ignoreCase = true) }
    LoungeColumn(profile) {
        BackTitle(stringResource(R.string.search), profile, onBack)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text(stringResource(R.string.search_streams)) },
            singleLine = true,
            colors = loungeFieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(hits) { hit ->
                LoungeRow("${hit.name} · ${hit.section}", profile) {
                    hit.channel?.let { gate.request(it) { onNavigate(hit.route) } } ?: onNavigate(hit.route)
                }
            }
        }
    }
    ParentalPinDialog(gate)
}
