/*
 * A scrolling page of grouped settings. Each stored preference flow of SettingsViewModel becomes,
 * through editable, a MutableState that the fields edit freely. A value reaches storage only
 * through a view model setter: the numbers when their save buttons are tapped, the account,
 * user-agent and kill-switch values inside their group functions. After a save the stored value
 * flows back into the field. Those three group functions are called with their arguments, and the
 * result is applied to the Column's scope. Refresh, speed test and XMLTV import are one-shot
 * calls; their outcome shows only through the view model's status or the local refresh flag.
 */
package com.normerel.app.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

import com.normerel.app.R
import com.normerel.app.ui.responsive.WindowProfile
import com.normerel.app.ui.responsive.dpadEscapeTextField
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.ui.responsive.tvFocusable
import com.normerel.app.ui.theme.focusGold
import com.normerel.app.vm.CatalogViewModel
import com.normerel.app.vm.SettingsViewModel

/**
 * Settings: the three first-commit groups (account, kill switch, user agent) and the sections
 * their strings name. [onOpenAccounts] is defaulted so NormeRelNavHost's other calls stay valid.
 */
@Composable
fun SettingsScreen(
    onOpenVpn: () -> Unit,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onOpenAccounts: () -> Unit = {},
    vm: SettingsViewModel = hiltViewModel(),
    catalog: CatalogViewModel = hiltViewModel(),
) {
    val profile = rememberWindowProfile()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Kept as a State object rather than delegated, so the account group receives it and reads the
    // current status itself.
    val status = vm.status.collectAsState()
    // Seeded true, as MainActivity's theme collection is, so the switch and the theme agree before
    // the first stored value arrives.
    val darkTheme = vm.themeDark.editable(true) { it }
    val killSwitch = vm.killSwitch.editable(false) { it }
    val ua = vm.userAgent.editable("") { it }
    // The numbers are shown as text, so a stored 3 appears as "3". The fields stay empty until the
    // first emission.
    val retryCount = vm.playerRetryCount.editable("") { "$it" }
    val retryDelay = vm.playerRetryDelayMs.editable("") { "$it" }
    val epgShift = vm.epgShiftMinutes.editable("") { "$it" }
    // Plain remember, so the refresh message disappears after a configuration change or when the
    // screen is left and reopened.
    var refreshStarted by remember { mutableStateOf(false) }
    // Shared by every full-width button, at the same ctaHeight as RowItem, so buttons and switch
    // rows line up.
    val buttonModifier = Modifier.fillMaxWidth().height(profile.ctaHeight).tvFocusable(RoundedCornerShape(20.dp))

    // The padding comes after verticalScroll, so it belongs to the scrolled content and is not a
    // fixed frame around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(profile.screenPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack, modifier = Modifier.tvFocusable(RoundedCornerShape(20.dp))) {
            Text(stringResource(R.string.close))
        }
        Text(
            text = stringResource(R.string.settings),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = profile.titleFont,
            fontWeight = FontWeight.Bold,
        )
        // The account group also shows the view model's status, so the EPG import and speed test
        // results appear there.
        SectionTitle(stringResource(R.string.settings_section_account), profile)
        // this is the Column's scope, so the group's content is laid out as direct children of
        // this column.
        SettingsAccountGroup(onOpenAccounts, profile, darkTheme, vm, status, onLogout)(this)

        SectionTitle(stringResource(R.string.settings_section_playback), profile)
        // Both retry fields change only screen state; nothing is stored until the save button
        // below is tapped.
        NumberField(stringResource(R.string.settings_player_retry_count), retryCount, profile)
        NumberField(stringResource(R.string.settings_player_retry_delay), retryDelay, profile)
        // The data source clamps both values; the stored value then comes back into the fields.
        Button(
            onClick = {
                retryCount.value.toIntOrNull()?.let(vm::setPlayerRetryCount)
                retryDelay.value.toIntOrNull()?.let(vm::setPlayerRetryDelayMs)
            },
            modifier = buttonModifier,
        ) { Text(stringResource(R.string.save_changes)) }

        SectionTitle(stringResource(R.string.settings_section_epg), profile)
        NumberField(stringResource(R.string.epg_time_shift_minutes), epgShift, profile)
        // toIntOrNull ignores blank or non-numeric text such as "12a" or "-" without any message,
        // while "-30" parses and is saved as -30.
        Button(onClick = { epgShift.value.toIntOrNull()?.let(vm::setEpgShift) }, modifier = buttonModifier) {
            Text(stringResource(R.string.save_epg_shift))
        }
        // A method reference, so the tap calls the view model directly and changes no screen state
        // here.
        OutlinedButton(onClick = vm::importXmltv, modifier = buttonModifier) {
            Text(stringResource(R.string.import_epg))
        }

        SectionTitle(stringResource(R.string.settings_section_network), profile)
        // Receives the focus manager and keyboard controller read above, along with the user-agent
        // state seeded from the stored value.
        SettingsUaGroup(profile, focusManager, keyboard, vm, ua)(this)
        OutlinedButton(onClick = vm::runSpeedTest, modifier = buttonModifier) {
            Text(stringResource(R.string.speed_test))
        }

        SectionTitle(stringResource(R.string.refresh_playlist), profile)
        // CatalogViewModel reports nothing back, so the screen only says that the refresh began.
        OutlinedButton(
            onClick = {
                catalog.refreshPlaylistCache()
                refreshStarted = true
            },
            modifier = buttonModifier,
        ) { Text(stringResource(R.string.refresh_playlist_label)) }
        // Once tapped, the line stays for as long as this composition lasts, however the refresh
        // ends.
        if (refreshStarted) {
            Text(stringResource(R.string.refresh_playlist_started), color = MaterialTheme.colorScheme.onBackground)
        }

        SectionTitle(stringResource(R.string.settings_section_vpn), profile)
        // The kill-switch state is seeded false until the stored value arrives.
        SettingsKillSwitchGroup(profile, killSwitch, vm)(this)
        OutlinedButton(onClick = onOpenVpn, modifier = buttonModifier) {
            Text(stringResource(R.string.connect_vpn))
        }
    }
}

/**
 * Screen state seeded and kept in step with a stored preference, for the groups that take a
 * MutableState. Only changed values are applied, because each preference flow re-emits on a change
 * to any key, which would otherwise wipe text being typed in another field.
 */
@Composable
private fun <T, R> Flow<T>.editable(initial: R, show: (T) -> R): MutableState<R> {
    // Remembered without a key, so the seed applies only to the first composition; later values
    // come only from the flow.
    val state = remember { mutableStateOf(initial) }
    // distinctUntilChanged compares the raw preference values before show is applied. Say the
    // stored retry count is 3 and the user types "5" without saving. Saving the delay makes the
    // count's flow send 3 again, which is dropped here, so "5" stays in the field.
    LaunchedEffect(this) { distinctUntilChanged().collect { state.value = show(it) } }
    // Callers read and write the same state; a write stays on screen only until the preference
    // sends a different value.
    return state
}

/**
 * A gold label in labelFont that opens each group of the page.
 */
@Composable
private fun SectionTitle(text: String, profile: WindowProfile) {
    Text(text = text, color = focusGold, fontSize = profile.labelFont, fontWeight = FontWeight.SemiBold)
}

/** A whole number as text; the plain keyboard lets the EPG shift be negative. */
@Composable
private fun NumberField(label: String, value: MutableState<String>, profile: WindowProfile) {
    // The field takes any text; it becomes a number only when a save button runs toIntOrNull on
    // it.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        modifier = Modifier.fillMaxWidth().dpadEscapeTextField(
            LocalFocusManager.current, profile.preferTvRemote, value.value.isEmpty(), LocalSoftwareKeyboardController.current,
        ),
        label = { Text(label) },
        singleLine = true,
        colors = loungeFieldColors(),
    )
}
