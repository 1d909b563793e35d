/*
 * Shows the guide from EpgViewModel's programmes flow as rows that cannot be clicked, each with
 * its time range and title. An empty list adds the no-programme text and a button that calls
 * importNow.
 */
package com.normerel.app.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

import com.normerel.app.R
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.ui.responsive.tvFocusable
import com.normerel.app.ui.theme.focusGold
import com.normerel.app.vm.EpgViewModel

/**
 * One channel's imported guide, times already shifted; the programme on air is drawn in gold.
 * Without an import it offers one.
 */
@Composable
fun EpgScreen(onBack: () -> Unit, vm: EpgViewModel = hiltViewModel()) {
    val profile = rememberWindowProfile()
    // Null until the database answers, so "nothing found" does not flash before the guide.
    val programmes by vm.programmes.collectAsState(initial = null)
    // Read once when the screen enters composition, so the gold row marks what was on air at that
    // moment and does not move on while the screen stays open.
    val now = remember { System.currentTimeMillis() }
    LoungeColumn(profile) {
        BackTitle(stringResource(R.string.epg), profile, onBack)
        // Until the first list arrives, only the back title shows.
        val list = programmes ?: return@LoungeColumn
        // The empty case still composes the LazyColumn below, just with no rows.
        if (list.isEmpty()) {
            Text(stringResource(R.string.no_program_found), color = MaterialTheme.colorScheme.onBackground)
            Button(onClick = vm::importNow, modifier = Modifier.tvFocusable(RoundedCornerShape(20.dp))) {
                Text(stringResource(R.string.epg_import_now))
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(list) { p ->
                val onAir = now >= p.startMs && now < p.endMs
                // onAir is a half-open interval. For a programme from 20:00 to 21:00, a now of
                // exactly 21:00 is not on air, so at a boundary only the next programme is gold.
                LoungeRow(
                    text = "${timeRange(p.startMs, p.endMs)}  ${p.title.orEmpty()}",
                    profile = profile,
                    color = if (onAir) focusGold else Color.White,
                    onClick = null,
                )
            }
        }
    }
}
