/*
 * Draws the account form for both adding and editing. In edit mode the edit view model exposes the
 * stored profile and whether loading has finished. Once a profile arrives, its values are copied
 * into four saveable text states. The button passes those states either to
 * AccountViewModel.addProfile in add mode or to AccountEditViewModel.save in edit mode, each time
 * with onSuccess. The message shown comes from the edit view model when there is one, otherwise
 * from the account view model.
 */
package com.normerel.app.navigation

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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry

import com.normerel.app.R
import com.normerel.app.ui.responsive.dpadEscapeTextField
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.ui.responsive.tvFocusable
import com.normerel.app.vm.AccountEditViewModel
import com.normerel.app.vm.AccountViewModel

/**
 * One form for both account/add and account/edit/{profileId}. NormeRelNavHost calls it the same
 * way on both routes, so the mode comes from the back stack entry's profileId argument (the one
 * AccountEditViewModel reads); only the edit route gets an AccountEditViewModel, which cannot be
 * built without that argument.
 */
@Composable
fun AccountAddScreen(
    onSuccess: () -> Unit,
    onBack: () -> Unit,
    profileId: String? = (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.arguments?.getString("profileId"),
    vm: AccountViewModel = hiltViewModel(),
    editVm: AccountEditViewModel? = profileId?.let { hiltViewModel() },
) {
    val profile = rememberWindowProfile()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Null in add mode, and in edit mode until the stored profile has been found.
    val loaded = editVm?.loaded?.collectAsState()?.value
    // In add mode there is nothing to load.
    val loadFinished = editVm?.loadFinished?.collectAsState()?.value ?: true
    val message by (editVm?.message ?: vm.message).collectAsState()
    // rememberSaveable keeps typed text across configuration changes and recreation of the
    // activity.
    val name = rememberSaveable { mutableStateOf("") }
    val server = rememberSaveable { mutableStateOf("") }
    val user = rememberSaveable { mutableStateOf("") }
    val pass = rememberSaveable { mutableStateOf("") }
    // Keyed on loaded: each time it becomes a non-null profile, all four fields are overwritten
    // with its stored values, while a null value leaves them as they are.
    LaunchedEffect(loaded) {
        loaded?.let {
            name.value = it.displayName
            server.value = it.credentials.serverUrl
            user.value = it.credentials.username
            pass.value = it.credentials.password
        }
    }

    // The fields and the button share this modifier: full width on a phone, capped at 480 dp on a
    // wider window.
    val fieldModifier = Modifier.widthIn(max = 480.dp).fillMaxWidth()
    // A local helper that gives each of the four fields the same label, colours and D-pad
    // handling. The password field only masks what is drawn; its state still holds the plain text.
    @Composable
    fun field(state: MutableState<String>, label: Int, hidden: Boolean = false) = OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = fieldModifier.dpadEscapeTextField(focusManager, profile.preferTvRemote, state.value.isEmpty(), keyboard),
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        colors = loungeFieldColors(),
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(profile.screenPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(if (editVm == null) R.string.add_account else R.string.edit_account),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = profile.titleFont,
            fontWeight = FontWeight.Bold,
        )
        // There are three outcomes. While loadFinished is false, only the title, the message and
        // Cancel show. In edit mode, a finished load with no profile gives the not-found text.
        // Otherwise the form is drawn, which in add mode happens at once.
        if (loadFinished && editVm != null && loaded == null) {
            Text(stringResource(R.string.account_not_found), color = MaterialTheme.colorScheme.onBackground)
        } else if (loadFinished) {
            field(name, R.string.account_label_hint)
            field(server, R.string.server_url)
            field(user, R.string.username)
            field(pass, R.string.password, hidden = true)
            // The click checks editVm just as the title does, and both branches receive the same
            // four current values along with onSuccess.
            Button(
                onClick = {
                    if (editVm == null) vm.addProfile(name.value, server.value, user.value, pass.value, onSuccess)
                    else editVm.save(name.value, server.value, user.value, pass.value, onSuccess)
                },
                modifier = fieldModifier.height(profile.ctaHeight).tvFocusable(RoundedCornerShape(20.dp)),
            ) {
                Text(stringResource(if (editVm == null) R.string.save_account else R.string.save_changes))
            }
        }
        message?.let { Text(text = it, color = MaterialTheme.colorScheme.onBackground, fontSize = profile.bodyFont) }
        // Cancel sits outside the load check, so it can be reached while loading and when the
        // profile is not found.
        TextButton(onClick = onBack, modifier = Modifier.tvFocusable(RoundedCornerShape(20.dp))) {
            Text(stringResource(R.string.cancel))
        }
    }
}
