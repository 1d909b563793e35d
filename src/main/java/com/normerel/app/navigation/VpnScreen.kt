package com.normerel.app.navigation

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

import com.normerel.app.R
import com.normerel.app.ui.components.IdentityPanel
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.ui.responsive.tvFocusable
import com.normerel.app.ui.theme.loungeTextMuted
import com.normerel.app.ui.theme.navyBg
import com.normerel.app.vm.VpnViewModel
import com.normerel.vpn.TunnelPhase

/** The VPN: the account's profile, the system permission, connect and disconnect. */
@Composable
fun VpnScreen(onBack: () -> Unit, onOpenSettings: () -> Unit, vm: VpnViewModel = hiltViewModel()) {
    val tunnel by vm.tunnel.collectAsState()
    val account by vm.account.collectAsState()
    val hasProfile by vm.hasProfile.collectAsState()
    val message by vm.message.collectAsState()
    val profile = rememberWindowProfile()
    val clipboard = LocalClipboardManager.current
    // Set when Connect had to ask for the permission first, so a grant goes on to connect.
    var connectAfterGrant by remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val granted = it.resultCode == Activity.RESULT_OK
        vm.onPermissionResult(granted)
        if (granted && connectAfterGrant) vm.connect()
        connectAfterGrant = false
    }
    val stateText = stringResource(
        when (tunnel.phase) {
            TunnelPhase.CONNECTED -> R.string.vpn_state_connected
            TunnelPhase.CONNECTING -> R.string.vpn_state_connecting
            TunnelPhase.RECONNECTING -> R.string.vpn_state_busy
            TunnelPhase.DISCONNECTED -> R.string.vpn_state_not_connected
            TunnelPhase.ERROR -> R.string.vpn_state_error
            TunnelPhase.UNKNOWN -> R.string.vpn_state_unknown
        },
    )
    val shape = RoundedCornerShape(20.dp)
    val buttonModifier = Modifier.widthIn(max = 420.dp).fillMaxWidth().height(profile.ctaHeight).tvFocusable(shape)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(profile.screenPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.vpn_status_title),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = profile.titleFont,
            fontWeight = FontWeight.Bold,
        )
        // The panel's gold-when-ok status line is the tunnel state; its two copyable values are the
        // account the profile belongs to and that account's server.
        IdentityPanel(
            macLabel = stringResource(R.string.username),
            macValue = account?.username ?: "-",
            keyLabel = stringResource(R.string.server_url),
            keyValue = account?.serverUrl ?: "-",
            statusText = stateText,
            statusOk = tunnel.isConnected(),
            profile = profile,
            onCopyMac = { account?.let { clipboard.setText(AnnotatedString(it.username)) } },
            onCopyKey = { account?.let { clipboard.setText(AnnotatedString(it.serverUrl)) } },
            // The panel's translucent fill is meant for the navy lounge: give it navy in the light theme too.
            modifier = Modifier.background(navyBg, RoundedCornerShape(18.dp)),
        )
        // The engine's own reason (a timeout, say) is shown when nothing newer was said.
        (message ?: tunnel.message.takeIf { tunnel.phase == TunnelPhase.ERROR })?.let {
            Text(text = it, color = loungeTextMuted, fontSize = profile.bodyFont)
        }
        Button(
            onClick = {
                vm.permissionIntent()?.let {
                    connectAfterGrant = true
                    permissionLauncher.launch(it)
                } ?: vm.connect()
            },
            modifier = buttonModifier,
        ) {
            Text(stringResource(if (hasProfile) R.string.vpn_connect_last else R.string.vpn_connect))
        }
        OutlinedButton(onClick = vm::disconnect, modifier = buttonModifier) {
            Text(stringResource(R.string.vpn_disconnect))
        }
        OutlinedButton(onClick = vm::fetchProfile, modifier = buttonModifier) {
            Text(stringResource(if (hasProfile) R.string.vpn_update_profile else R.string.fetch_vpn_profile))
        }
        OutlinedButton(onClick = { vm.askPermission()?.let(permissionLauncher::launch) }, modifier = buttonModifier) {
            Text(stringResource(R.string.regrant_permissions))
        }
        TextButton(onClick = onOpenSettings, modifier = buttonModifier) {
            Text(stringResource(R.string.settings))
        }
        TextButton(onClick = onBack, modifier = buttonModifier) {
            Text(stringResource(R.string.close))
        }
    }
}
