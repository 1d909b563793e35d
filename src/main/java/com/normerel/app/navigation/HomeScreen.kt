/*
 * Builds the home screen from three flows: the playlist name and expiry date of
 * HomeChromeViewModel, and the continue-watching list of LibraryViewModel. expiryChipFromXtream
 * turns the expiry date into a (label, ok) chip, which goes to LoungeHeader along with the
 * navigation callbacks. The header stays above a scrolling column. That column holds the seven
 * section tiles in rows of two or four, then a horizontal row of resume cards when the list is not
 * empty. Sections and header actions leave through onNavigate with a route, a card leaves through
 * onContinueWatching, and the exit action finishes the Activity.
 */
package com.normerel.app.navigation

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import java.text.DateFormat
import java.util.Date

import com.normerel.app.R
import com.normerel.app.ui.components.LoungeHeader
import com.normerel.app.ui.components.expiryChipFromXtream
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.ui.responsive.tvClickable
import com.normerel.app.ui.theme.loungeTextMuted
import com.normerel.app.ui.theme.navySurface
import com.normerel.app.vm.HomeChromeViewModel
import com.normerel.app.vm.LibraryViewModel

/**
 * The lounge: header, one tile per section, then the movies and episodes left part-way.
 * [onContinueWatching] gets (streamId, kind, ext, positionMs) of the item to resume.
 */
@Composable
fun HomeScreen(
    onNavigate: (String) -> Unit,
    onContinueWatching: (Int, String, String, Long) -> Unit,
    vm: HomeChromeViewModel = hiltViewModel(),
    library: LibraryViewModel = hiltViewModel(),
) {
    // Every padding, font size, button height and compact check below comes from this profile.
    val profile = rememberWindowProfile()
    // as? gives null when the composition's context is not an Activity; onExit then does nothing
    // instead of throwing.
    val activity = LocalContext.current as? Activity
    // Both header values start as null, so the name and the expiry chip are absent until the flows
    // first emit.
    val playlistName by vm.playlistName.collectAsState(initial = null)
    val expDate by vm.expDate.collectAsState(initial = null)
    // Starting empty keeps the Continue watching section hidden until the library emits its first
    // list.
    val recent by library.continueWatching.collectAsState(initial = emptyList())
    // The result is read as a nullable pair: first is the label, second the expiryOk flag. The
    // date formatter receives epoch milliseconds and prints them in the device's medium date
    // style.
    val chip = expiryChipFromXtream(
        expDate,
        forever = stringResource(R.string.exp_forever),
        expired = stringResource(R.string.exp_expired),
        formatDate = { ms -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(ms)) },
    )
    // Multiview and Cast have no string ids; their labels are literals as in the Settings groups.
    val sections = listOf(
        stringResource(R.string.live_tv) to Routes.LiveBrowse,
        stringResource(R.string.movies) to Routes.VodBrowse,
        stringResource(R.string.series) to Routes.SeriesBrowse,
        stringResource(R.string.catch_up) to Routes.CatchupBrowse,
        stringResource(R.string.parental) to Routes.Parental,
        "Multiview" to Routes.MultiViewStub,
        "Cast" to Routes.CastStub,
    )
    // One shape for both section tiles and resume cards, passed to tvClickable so their focus
    // styling matches.
    val tileShape = RoundedCornerShape(16.dp)

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Sits outside the scrolling column, so the header stays put while tiles and cards scroll.
        LoungeHeader(
            profile = profile,
            playlistName = playlistName,
            expiryLabel = chip?.first,
            expiryOk = chip?.second ?: true,
            onSearch = { onNavigate(Routes.Search) },
            onVpn = { onNavigate(Routes.Vpn) },
            onSettings = { onNavigate(Routes.Settings) },
            onExit = { activity?.finish() },
            onSwitchPlaylist = { onNavigate(Routes.Account) },
        )
        // verticalScroll comes before padding, so the screen padding belongs to the scrolled
        // content and moves with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(profile.screenPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Rows of equal tiles: two on a phone, four on wider windows and TVs.
            val perRow = if (profile.isCompact()) 2 else 4
            // With seven sections, a phone gets rows of 2, 2, 2 and 1 tiles, and a wider window
            // gets rows of 4 and 3.
            sections.chunked(perRow).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each pair splits into the visible label and the route handed to onNavigate
                    // on a tap or D-pad OK.
                    row.forEach { (label, route) ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(profile.ctaHeight * 1.6f)
                                .tvClickable(tileShape, 2.dp, 1.04f) { onNavigate(route) }
                                .background(navySurface),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(label, color = Color.White, fontSize = profile.bodyFont, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    // Keeps the last row's tiles as wide as the others.
                    repeat(perRow - row.size) {
                        // Worked through: on a wide window the second row has 3 tiles. One empty
                        // weighted Box fills the fourth slot, so each tile stays at a quarter of
                        // the width. On a phone the last row gets one filler.
                        Box(Modifier.weight(1f))
                    }
                }
            }
            // Title and row appear together, and only when there is something to resume; the title
            // is a literal, not a string resource.
            if (recent.isNotEmpty()) {
                Text(
                    text = "Continue watching",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = profile.titleFont,
                    fontWeight = FontWeight.Bold,
                )
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The key joins kind and stream id, so a movie and an episode that share a
                    // stream id remain separate items.
                    items(recent, key = { "${it.kind}/${it.streamId}" }) { item ->
                        Column(
                            modifier = Modifier
                                .width(180.dp)
                                .tvClickable(tileShape, 2.dp, 1.04f) {
                                    // Hands over the stored position so playback can pick up where
                                    // it stopped.
                                    onContinueWatching(item.streamId, item.kind, item.ext, item.positionMs)
                                }
                                .background(navySurface)
                                .padding(12.dp),
                        ) {
                            Text(
                                text = item.title,
                                color = Color.White,
                                fontSize = profile.bodyFont,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                text = formatPosition(item.positionMs),
                                color = loungeTextMuted,
                                fontSize = profile.labelFont,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** h:mm:ss, or m:ss under an hour: where playback will resume. */
private fun formatPosition(ms: Long): String {
    // Integer division drops the sub-second part, so 65,999 ms shows as 1:05.
    val s = ms / 1000
    // Example: 3,725,000 ms is 3725 s, which is at least 3600. That gives 3725 / 3600 = 1, 3725 /
    // 60 % 60 = 2 and 3725 % 60 = 5, so "1:02:05". 65,000 ms gives 65 s and "1:05".
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}
