/*
 * Lists the saved accounts from AccountViewModel's profiles, activeId and message flows, with one
 * card per account. Each card has buttons to make the account active, to open it for editing or to
 * remove it. Removal goes through a confirmation dialog driven by pendingDelete: the remove button
 * only stores the account, and the dialog's confirm button calls deleteProfile with onAdminLogin.
 * The add button opens onAddProfile, and choosing an account calls useProfile with
 * onProfileSelected.
 */
package com.normerel.app.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

import com.normerel.app.R
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.ui.responsive.tvFocusable
import com.normerel.app.ui.theme.focusGold
import com.normerel.app.ui.theme.loungeTextMuted
import com.normerel.app.ui.theme.navySurface
import com.normerel.app.vm.AccountViewModel
import com.normerel.domain.model.SavedAccountProfile

/**
 * The saved accounts, the active one marked, each with use / edit / remove. Removing the last
 * account signs out, so it leads on through [onAdminLogin], the sign-in form.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccountScreen(
    onAddProfile: () -> Unit,
    onProfileSelected: () -> Unit,
    onEditProfile: (String) -> Unit,
    onAdminLogin: () -> Unit,
    vm: AccountViewModel = hiltViewModel(),
) {
    val profiles by vm.profiles.collectAsState()
    val activeId by vm.activeId.collectAsState()
    val message by vm.message.collectAsState()
    val profile = rememberWindowProfile()
    // The account awaiting confirmation, where null means no dialog. It uses plain remember, so an
    // open dialog is not kept across recreation of the activity.
    var pendingDelete by remember { mutableStateOf<SavedAccountProfile?>(null) }
    // One shape for the card buttons and the add button, so their focus outlines match.
    val shape = RoundedCornerShape(20.dp)
    // The view model outlives a visit to the edit screen: read the list again on each return.
    LaunchedEffect(Unit) { vm.refresh() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(profile.screenPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.accounts_title),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = profile.titleFont,
            fontWeight = FontWeight.Bold,
        )
        // Shown above the list whenever the view model holds a non-null message.
        message?.let { Text(text = it, color = MaterialTheme.colorScheme.onBackground, fontSize = profile.bodyFont) }
        // A plain loop inside the scrolling column rather than a lazy list, so every card is
        // composed at once.
        profiles.forEach { account ->
            Column(
                modifier = Modifier.fillMaxWidth().background(navySurface, RoundedCornerShape(16.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(text = account.displayName, color = Color.White, fontSize = profile.bodyFont)
                Text(
                    text = "${account.credentials.username} · ${account.credentials.serverUrl}",
                    color = loungeTextMuted,
                    fontSize = profile.labelFont,
                )
                // Only a card whose id equals activeId gets the marker; if activeId matches none
                // of them, no card is marked.
                if (account.id == activeId) {
                    Text(text = stringResource(R.string.active_account), color = focusGold, fontSize = profile.labelFont)
                }
                // Wraps: three buttons are wider than a phone. Gold, as the card is navy in both themes.
                val cardButton = ButtonDefaults.textButtonColors(contentColor = focusGold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // onProfileSelected is passed into useProfile rather than called here, so this
                    // click does not navigate by itself.
                    TextButton(onClick = { vm.useProfile(account.id, onProfileSelected) }, modifier = Modifier.tvFocusable(shape), colors = cardButton) {
                        Text(stringResource(R.string.use_this_account))
                    }
                    TextButton(onClick = { onEditProfile(account.id) }, modifier = Modifier.tvFocusable(shape), colors = cardButton) {
                        Text(stringResource(R.string.edit_account))
                    }
                    // Only stores the account; nothing is removed until the dialog's confirm
                    // button is pressed.
                    TextButton(onClick = { pendingDelete = account }, modifier = Modifier.tvFocusable(shape), colors = cardButton) {
                        Text(stringResource(R.string.remove_account))
                    }
                }
            }
        }
        // Placed after the loop, so it still shows when the list is empty.
        Button(onClick = onAddProfile, modifier = Modifier.fillMaxWidth().height(profile.ctaHeight).tvFocusable(shape)) {
            Text(stringResource(R.string.add_account))
        }
    }

    // With one saved account, profiles.size is 1 and the text warns that removing it signs out;
    // with two or more, the ordinary detail shows. Dismissing the dialog or pressing Cancel clears
    // pendingDelete. Confirm clears it first, so the dialog closes before deleteProfile runs.
    pendingDelete?.let { account ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text(stringResource(R.string.confirm_delete_account, account.displayName)) },
            // The last account is the one whose removal signs out, so it gets the stronger warning.
            text = {
                Text(
                    stringResource(
                        if (profiles.size == 1) R.string.confirm_delete_last_account else R.string.confirm_delete_account_detail,
                    ),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    vm.deleteProfile(account.id, onAdminLogin)
                }) { Text(stringResource(R.string.delete_action)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}
