package com.normerel.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.compose.rememberNavController
import com.normerel.app.navigation.NormeRelNavHost
import com.normerel.app.ui.theme.NormeRelTheme
import com.normerel.domain.repository.AppPreferencesRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The launcher activity (phone and TV): edge-to-edge Compose content in the app theme, whose dark
 * or light scheme follows the setting as it changes.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var prefs: AppPreferencesRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val dark by prefs.observeThemeDark().collectAsState(initial = true)
            NormeRelTheme(darkTheme = dark) {
                NormeRelNavHost(rememberNavController())
            }
        }
    }
}
