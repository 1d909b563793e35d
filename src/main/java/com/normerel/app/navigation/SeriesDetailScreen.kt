/*
 * Draws one series from SeriesDetailViewModel.detail, a nullable Result. Null means loading, a
 * failure shows its error text, and a success fills the cover, the info lines and the seasons. The
 * optional fields are built into text lines, leaving out any that are absent. Cover fetches and
 * decodes the image on the IO dispatcher, apart from the list. Each episode row navigates to the
 * player route, and the back arrow pops this entry.
 */
package com.normerel.app.navigation

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import com.normerel.app.R
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.ui.theme.loungeTextMuted
import com.normerel.app.vm.SeriesDetailViewModel
import com.normerel.core.UserFacingError
import com.normerel.player.PlaybackKind

/**
 * One series: cover, plot, cast, director, genre and rating, then each season with its episodes.
 * An episode opens the player as SERIES with its own id and container.
 */
@Composable
fun SeriesDetailScreen(navController: NavController, vm: SeriesDetailViewModel = hiltViewModel()) {
    val profile = rememberWindowProfile()
    // Collected without an initial value, so the flow is read for its current value at once; null
    // there stands for not loaded yet.
    val result by vm.detail.collectAsState()
    // This is null both while loading and after a failure, so every section keyed on detail below
    // stays hidden in both cases.
    val detail = result?.getOrNull()
    val untitled = stringResource(R.string.series_default_episode_title)
    // Absent fields are left out rather than shown as empty labels.
    val lines = detail?.run {
        // On the last line, genre "Drama" with rating "8.1" gives "Drama · ★ 8.1". When both are
        // absent, the join gives "", which ifEmpty turns into null, so listOfNotNull drops the
        // line.
        listOfNotNull(
            plot,
            cast?.let { "${stringResource(R.string.series_cast)}: $it" },
            director?.let { "${stringResource(R.string.series_director)}: $it" },
            listOfNotNull(genre, rating?.let { "★ $it" }).joinToString(" · ").ifEmpty { null },
        )
    }.orEmpty()
    LoungeColumn(profile) {
        // The title stays empty until the detail has loaded.
        BackTitle(detail?.name.orEmpty(), profile) { navController.popBackStack() }
        val failure = result?.exceptionOrNull()
        // The error text sits above the empty list, and the back arrow stays usable.
        if (failure != null) Text(UserFacingError.from(failure), color = MaterialTheme.colorScheme.error)
        // Shown only while the result is null, so it is not shown alongside the error after a
        // failure.
        if (result == null) Text(stringResource(R.string.loading), color = loungeTextMuted)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The cover item is added only when the detail carries a URL.
            detail?.coverUrl?.let { url -> item { Cover(url) } }
            items(lines) { Text(it, color = loungeTextMuted, fontSize = profile.bodyFont) }
            // The repository keeps the seasons in play order.
            detail?.episodesBySeason?.forEach { (season, episodes) ->
                item {
                    // Each season gets one heading: the season label formatted with the season
                    // key, then the number of its episodes.
                    Text(
                        stringResource(R.string.series_season_label, season) + " · " +
                            stringResource(R.string.series_episode_count, episodes.size),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = profile.titleFont,
                    )
                }
                // All seasons share one LazyColumn, so episodeId must be unique across the whole
                // series, not just within a season. With number 3 and title "Pilot" the row reads
                // "3. Pilot". A missing number leaves only the title, and a missing title falls
                // back to the untitled string.
                items(episodes, key = { it.episodeId }) { ep ->
                    LoungeRow(listOfNotNull(ep.episodeNum, ep.title ?: untitled).joinToString(". "), profile) {
                        // Panels often omit an episode's container; mp4 is their usual one.
                        navController.navigate(
                            playerRoute(ep.episodeId, PlaybackKind.SERIES.name, ep.containerExtension ?: "mp4"),
                        )
                    }
                }
            }
        }
    }
}

/** The cover, read off the main thread; nothing is drawn until (or unless) it decodes. */
@Composable
private fun Cover(url: String) {
    // A change of url restarts the load, and leaving composition cancels the coroutine. The state
    // starts at null, so the cover takes up no space until it is ready.
    val bitmap by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            // An exception from the URL, the network or the stream and a null result from
            // decodeStream all end as null, so a broken cover simply does not appear; use closes
            // the stream either way.
            runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() } }.getOrNull()
        }
    }
    // Only the height is fixed at 200dp.
    bitmap?.let { Image(it, contentDescription = null, modifier = Modifier.height(200.dp)) }
}
