package com.normerel.app.navigation

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

import com.normerel.app.R
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.ui.theme.focusGold
import com.normerel.app.ui.theme.loungeTextMuted
import com.normerel.app.vm.SplashViewModel
import com.normerel.app.vm.SplashViewModel.BootState

/**
 * The brand while SplashViewModel checks for a saved account, then the way on: the login choice
 * on a first run, home when an account is saved. It leads on once: Back to it leaves the app.
 */
@Composable
fun SplashScreen(
    onLoginChoice: () -> Unit,
    onResumeHome: () -> Unit,
    vm: SplashViewModel = hiltViewModel(),
) {
    val boot by vm.boot.collectAsState()
    val profile = rememberWindowProfile()
    val activity = LocalContext.current as? Activity
    // Saved with the back stack entry, so coming back here finishes instead of leading on again.
    var ledOn by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(boot) {
        if (ledOn) activity?.finish() else when (boot) {
            BootState.FirstRun -> { ledOn = true; onLoginChoice() }
            BootState.ResumeHome -> { ledOn = true; onResumeHome() }
            BootState.Checking -> Unit
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.app_name),
            color = focusGold,
            fontSize = profile.titleFont,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = stringResource(R.string.splash_tagline),
            color = loungeTextMuted,
            fontSize = profile.bodyFont,
        )
    }
}
