/*
 * Shows the Xtream sign-in form and hands control to home through onSignedIn. On entry,
 * maybeAutoNavigate receives the callback, then the screen collects navigateHome events. Each
 * event shows the current message as a toast and calls onSignedIn. The three fields keep their
 * text in saveable state, and the button passes it to login; any message is shown under the form.
 */
package com.normerel.app.navigation

import android.widget.Toast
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

import com.normerel.app.R
import com.normerel.app.ui.responsive.dpadEscapeTextField
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.ui.responsive.tvFocusable
import com.normerel.app.vm.AuthViewModel

/**
 * Xtream sign-in. [onSignedIn] leads on to home, after a successful sign-in or at once when an
 * account is already saved.
 */
@Composable
fun LoginScreen(onSignedIn: () -> Unit, vm: AuthViewModel = hiltViewModel()) {
    val profile = rememberWindowProfile()
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val message by vm.message.collectAsState()
    // rememberSaveable keeps the typed values across configuration changes such as rotation.
    var server by rememberSaveable { mutableStateOf("") }
    var user by rememberSaveable { mutableStateOf("") }
    var pass by rememberSaveable { mutableStateOf("") }

    // maybeAutoNavigate runs before collection starts. collect then keeps this coroutine running
    // until the flow ends or the screen leaves composition and cancels it.
    LaunchedEffect(Unit) {
        vm.maybeAutoNavigate(onSignedIn)
        vm.navigateHome.collect {
            // login() sets "Welcome, …" right after this event without suspending in between, so
            // the text is there by the time this collector runs. A toast outlives this screen, so
            // the greeting is seen on home.
            vm.message.value?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
            // Called once per navigateHome event, after the toast has been queued.
            onSignedIn()
        }
    }

    // The three fields and the button share this capped width, so they line up on wide screens.
    val fieldModifier = Modifier.widthIn(max = 480.dp).fillMaxWidth()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(profile.screenPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.login_xtream),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = profile.titleFont,
        )
        // The empty flag passed to dpadEscapeTextField is recomputed on each recomposition as the
        // text changes; the Uri keyboard suits typing a server address.
        OutlinedTextField(
            value = server,
            onValueChange = { server = it },
            modifier = fieldModifier.dpadEscapeTextField(focusManager, profile.preferTvRemote, server.isEmpty(), keyboard),
            label = { Text(stringResource(R.string.server_url)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            colors = loungeFieldColors(),
        )
        OutlinedTextField(
            value = user,
            onValueChange = { user = it },
            modifier = fieldModifier.dpadEscapeTextField(focusManager, profile.preferTvRemote, user.isEmpty(), keyboard),
            label = { Text(stringResource(R.string.username)) },
            singleLine = true,
            colors = loungeFieldColors(),
        )
        // Masked, and given a password keyboard.
        OutlinedTextField(
            value = pass,
            onValueChange = { pass = it },
            modifier = fieldModifier.dpadEscapeTextField(focusManager, profile.preferTvRemote, pass.isEmpty(), keyboard),
            label = { Text(stringResource(R.string.password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            colors = loungeFieldColors(),
        )
        // The raw field values go to login; nothing is trimmed or checked here.
        Button(
            onClick = { vm.login(server, user, pass) },
            modifier = fieldModifier.height(profile.ctaHeight).tvFocusable(RoundedCornerShape(20.dp)),
        ) {
            Text(stringResource(R.string.login))
        }
        // The view model's text: the greeting, or why the sign-in failed.
        message?.let {
            Text(text = it, color = MaterialTheme.colorScheme.onBackground, fontSize = profile.bodyFont)
        }
    }
}
