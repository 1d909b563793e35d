package com.normerel.app.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.normerel.domain.repository.AppPreferencesRepository
import com.normerel.domain.repository.ProfileRepository
import com.normerel.domain.repository.XtreamRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Home's header: the active playlist name and the account's expiry date, both kept in settings.
 */
@HiltViewModel
class HomeChromeViewModel @Inject constructor(
    prefs: AppPreferencesRepository,
    private val profileRepository: ProfileRepository,
    private val xtreamRepository: XtreamRepository,
) : ViewModel() {

    val playlistName = prefs.observeActivePlaylistName()

    /** Unix seconds as the panel sends them; login stores the value. */
    val expDate = prefs.observeXtreamExpDate()

    init {
        viewModelScope.launch {
            // A resumed start (splash → home) skips the login screen, so this login points the
            // panel host at the saved server for every later call and refreshes the expiry date.
            // A failure leaves the stored values, and the screens show their own errors.
            val creds = profileRepository.getCredentials() ?: return@launch
            xtreamRepository.login(creds)
        }
    }
}
