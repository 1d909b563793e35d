/*
 * Decides at app start whether to show first-run onboarding or resume Home, and publishes the
 * decision through a StateFlow that starts at Checking. The init coroutine reads the stored
 * credentials. A missing read, or one that throws, means first run. Otherwise it stores a playlist
 * name, taken from the active profile's display name or else the credential username, and only
 * then switches to ResumeHome.
 */
package com.normerel.app.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.normerel.domain.repository.AppPreferencesRepository
import com.normerel.domain.repository.ProfileRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Splash “app open”: resolves whether we show onboarding (first run) or go straight to Home.
 * Aligns playlist name in settings with the active profile / credentials.
 */
@HiltViewModel
class SplashViewModel @Inject constructor(
    private val profileRepository: ProfileRepository,
    private val appPrefs: AppPreferencesRepository,
) : ViewModel() {

    sealed interface BootState {
        data object Checking : BootState
        data object FirstRun : BootState
        data object ResumeHome : BootState
    }

    private val _boot = MutableStateFlow<BootState>(BootState.Checking)
    val boot: StateFlow<BootState> = _boot.asStateFlow()

    init {
        viewModelScope.launch {
            val creds = runCatching { profileRepository.getCredentials() }.getOrNull()
            if (creds == null) {
                _boot.value = BootState.FirstRun
                return@launch
            }
            val activeId = profileRepository.getActiveProfileId()
            // The username fallback covers both a null active id and an id whose profile lookup
            // returns null or has a null display name.
            val name = activeId
                ?.let { id -> profileRepository.getProfileById(id)?.displayName }
                ?: creds.username
            // Storing the name before emitting ResumeHome means any observer that reacts to
            // ResumeHome finds the name already saved.
            appPrefs.setActivePlaylistName(name)
            _boot.value = BootState.ResumeHome
        }
    }
}
