/*
 * Lists the series of the chosen category, narrowed by the text typed into the search field, and
 * passes a tapped series' id to onAction. SeriesBrowseScreenAction turns that id into a forward
 * navigation to the series detail, so the screen only reports ids and never navigates by itself.
 * On its first composition in a back stack entry the screen asks CatalogViewModel to sync series
 * categories. The rows come from SeriesBrowseViewModel.items, and the text filter is applied in
 * the composable on each recomposition, not in the view model.
 */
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController

import com.normerel.app.R
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.vm.CatalogViewModel
import com.normerel.app.vm.SeriesBrowseViewModel

/** Opens the chosen series' detail. */
class SeriesBrowseScreenAction(private val navController: NavController) : (Int) -> Unit {
    /**
     * Pushes the detail screen above this one, so popping the detail screen returns here with the
     * query and list intact.
     */
    override fun invoke(seriesId: Int) {
        navController.navigate(seriesDetailRoute(seriesId))
    }
}

/**
 * Series: the chosen category's series, narrowed by the search field's text. Both NormeRelNavHost
 * and SeriesBrowseContent call it with [navController] (for back) and [onAction] (a series
 * id, normally a [SeriesBrowseScreenAction]).
 */
@Composable
fun SeriesBrowseScreen(
    navController: NavController,
    onAction: (Int) -> Unit,
    vm: SeriesBrowseViewModel = hiltViewModel(),
    catalog: CatalogViewModel = hiltViewModel(),
) {
    val profile = rememberWindowProfile()
    // Once per visit, as Movies does.
    var synced by rememberSaveable { mutableStateOf(false) }
    // The flag is set before the call and is saved with the back stack entry, so returning from a
    // series detail or a configuration change does not start a second sync.
    LaunchedEffect(Unit) { if (!synced) { synced = true; catalog.syncSeriesCategories() } }
    // Starts as an empty list until the view model's first emission, so the list area is blank
    // rather than showing a loading text.
    val series by vm.items.collectAsState(initial = emptyList())
    // Saveable, so the typed text is still there when the user comes back from a series detail.
    var query by rememberSaveable { mutableStateOf("") }
    LoungeColumn(profile) {
        BackTitle(stringResource(R.string.series), profile) { navController.popBackStack() }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text(stringResource(R.string.search_series)) },
            singleLine = true,
            colors = loungeFieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )
        // Sits between the search field and the list, and takes the same view model whose items
        // fill the list below.
        CategoryChips(stringResource(R.string.all_series), vm)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A blank query trims to "", and every name contains "", so all series show. For
            // example, " lost " trims to "lost" and matches "The Lost Room", ignoring case. Keying
            // by seriesId keeps each row's identity while the filter changes.
            items(series.filter { it.name.contains(query.trim(), ignoreCase = true) }, key = { it.seriesId }) { show ->
                LoungeRow(show.name, profile) { onAction(show.seriesId) }
            }
        }
    }
}
