/*
 * Lets the user manage the parental PIN and lock single categories and channels, all through
 * ParentalViewModel. The PIN fields are local saveable state, cleared right after each save or
 * removal request. PIN presence, messages, lists and lock sets come from the view model's flows.
 * Both tabs share one search query and are turned into (label, locked, toggle) rows, so one
 * LazyColumn and one LockRow serve both. Removing the PIN goes through a confirmation dialog that
 * sends the current PIN typed above.
 */
package com.normerel.app.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

import com.normerel.app.R
import com.normerel.app.ui.responsive.WindowProfile
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.ui.responsive.tvFocusable
import com.normerel.app.vm.ParentalViewModel

/**
 * Parental control: set, change or remove the PIN, then lock categories and channels (two tabs
 * with a search field). Changing or removing the PIN asks for the current one.
 */
@Composable
fun ParentalControlScreen(onBack: () -> Unit, vm: ParentalViewModel = hiltViewModel()) {
    val profile = rememberWindowProfile()
    // Starting false means the screen first offers Set PIN without a current-PIN field, until
    // hasPin emits.
    val hasPin by vm.hasPin.collectAsState(initial = false)
    val message by vm.message.collectAsState()
    val categories by vm.categories.collectAsState(initial = emptyList())
    val channels by vm.channels.collectAsState(initial = emptyList())
    val lockedCategories by vm.lockedCategories.collectAsState(initial = emptySet())
    val lockedStreams by vm.lockedStreams.collectAsState(initial = emptySet())
    // Saved state, so typed PINs, the open dialog, the tab and the query survive rotation.
    var currentPin by rememberSaveable { mutableStateOf("") }
    var newPin by rememberSaveable { mutableStateOf("") }
    var confirmRemove by rememberSaveable { mutableStateOf(false) }
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var query by rememberSaveable { mutableStateOf("") }
    val buttonShape = RoundedCornerShape(20.dp)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(profile.screenPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.close), tint = MaterialTheme.colorScheme.onBackground)
            }
            Text(stringResource(R.string.parental), color = MaterialTheme.colorScheme.onBackground, fontSize = profile.titleFont)
        }
        // Side by side, so the lock lists keep most of a TV's height.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The current-PIN field exists only once a PIN is set. When it is absent, weight(1f)
            // lets the new-PIN field take the full row.
            if (hasPin) PinField(currentPin, R.string.parental_pin_hint, Modifier.weight(1f)) { currentPin = it }
            PinField(newPin, R.string.new_pin, Modifier.weight(1f)) { newPin = it }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both fields are cleared in the same click, whatever savePin reports; without a PIN,
            // the empty currentPin is passed. The button stays disabled while the new PIN is blank
            // or whitespace.
            Button(
                onClick = { vm.savePin(currentPin, newPin); currentPin = ""; newPin = "" },
                enabled = newPin.isNotBlank(),
                modifier = Modifier.tvFocusable(buttonShape),
            ) {
                Text(stringResource(if (hasPin) R.string.parental_change_pin else R.string.parental_set_pin))
            }
            if (hasPin) {
                TextButton(onClick = { confirmRemove = true }, modifier = Modifier.tvFocusable(buttonShape)) {
                    Text(stringResource(R.string.parental_remove_pin))
                }
            }
        }
        // message is a string resource id, resolved here and shown in the error colour.
        message?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error, fontSize = profile.bodyFont) }

        // Index 0 is categories and 1 is channels. The query is not reset on a switch, so the same
        // filter applies to the other tab.
        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text(stringResource(R.string.parental_tab_categories)) })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text(stringResource(R.string.parental_tab_channels)) })
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.parental_search)) },
            singleLine = true,
            colors = loungeFieldColors(),
        )
        // Each row is (label, locked, toggle), so both tabs share one list.
        val rows: List<Triple<String, Boolean, (Boolean) -> Unit>> = if (tab == 0) {
            // contains with an empty query matches every name, so all rows show until something is
            // typed; the query "news" would keep "World NEWS".
            categories.filter { it.categoryName.contains(query, ignoreCase = true) }.map { c ->
                Triple(c.categoryName, c.categoryId in lockedCategories) { on: Boolean -> vm.setCategoryLocked(c.categoryId, on) }
            }
        } else {
            // Same filter on channel names; the lock state is looked up in lockedStreams by stream
            // id.
            channels.filter { it.name.contains(query, ignoreCase = true) }.map { s ->
                Triple(s.name, s.streamId in lockedStreams) { on: Boolean -> vm.setStreamLocked(s.streamId, on) }
            }
        }
        // Shown both before the lists load and when the search matches nothing, since either
        // leaves rows empty.
        if (rows.isEmpty()) {
            val empty = if (tab == 0) R.string.parental_no_categories else R.string.parental_no_channels
            Text(stringResource(empty), color = MaterialTheme.colorScheme.onBackground, fontSize = profile.bodyFont)
        }
        // weight(1f) gives the list the height left under the form.
        LazyColumn(Modifier.weight(1f)) {
            items(rows) { (label, locked, toggle) -> LockRow(label, locked, profile, toggle) }
        }
    }

    // confirmRemove is saveable, so an open dialog comes back after rotation.
    if (confirmRemove) {
        // Confirming sends whatever current PIN is typed in the field above, even an empty one,
        // then clears it and closes. Dismissing only closes.
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text(stringResource(R.string.parental_remove_pin_title)) },
            text = { Text(stringResource(R.string.parental_remove_pin_message)) },
            confirmButton = {
                TextButton(onClick = { vm.removePin(currentPin); currentPin = ""; confirmRemove = false }) {
                    Text(stringResource(R.string.parental_remove_pin))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/**
 * Masked entry with a numeric password keyboard, shared by the current-PIN and new-PIN fields.
 */
@Composable
private fun PinField(value: String, label: Int, modifier: Modifier, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        colors = loungeFieldColors(),
    )
}

// The whole row toggles, so a D-pad OK or a tap anywhere on it flips the lock.
@Composable
private fun LockRow(label: String, locked: Boolean, profile: WindowProfile, onChange: (Boolean) -> Unit) {
    // padding comes after toggleable, so the padded margin is part of the area that flips the
    // lock.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusable(RoundedCornerShape(12.dp))
            .toggleable(value = locked, onValueChange = onChange)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground, fontSize = profile.bodyFont)
        // onCheckedChange = null makes the switch display-only, so the row's toggleable handles
        // every tap and OK.
        Switch(checked = locked, onCheckedChange = null)
    }
}
