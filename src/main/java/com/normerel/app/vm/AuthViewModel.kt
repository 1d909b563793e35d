/*
 * Drives the sign-in screen: it checks for saved credentials to skip the form, performs a manual
 * sign-in, and signs out. Manual sign-in calls the Xtream repository, and on success stores the
 * credentials, resets remembered category choices and the cached OVPN data, syncs live categories,
 * then signals navigation through navigateHome. Auto-navigation instead receives a callback and
 * calls it before signing in again. User-facing text goes through message, which the screen
 * dismisses with clearMessage.
 */
package com.normerel.app.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.normerel.core.UserFacingError
import com.normerel.domain.model.XtreamCredentials
import com.normerel.domain.repository.AppPreferencesRepository
import com.normerel.domain.repository.ProfileRepository
import com.normerel.domain.repository.TsVpnRepository
import com.normerel.domain.repository.XtreamRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel @Inject constructor(
    private val profileRepository: ProfileRepository,
    private val xtreamRepository: XtreamRepository,
    private val appPrefs: AppPreferencesRepository,
    private val tsVpnRepository: TsVpnRepository,
) : ViewModel() {

    /**
     * Holds the latest text to show, or null when there is nothing; login resets it to null before
     * each attempt.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** Emitted after a successful manual login. */
    private val _navigateHome = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * With one extra buffer slot, tryEmit succeeds without suspending while a collector is
     * subscribed; with no collector, the event is not kept.
     */
    val navigateHome: SharedFlow<Unit> = _navigateHome.asSharedFlow()

    fun clearMessage() {
        _message.value = null
    }

    /**
     * Does nothing when no credentials are saved. The label prefers the active profile's display
     * name and falls back to the username when there is no active id or no matching profile.
     */
    fun maybeAutoNavigate(onNavigate: () -> Unit) {
        viewModelScope.launch {
            val creds = profileRepository.getCredentials() ?: return@launch
            val activeId = profileRepository.getActiveProfileId()
            val displayLabel = if (activeId == null) {
                creds.username
            } else {
                profileRepository.getProfileById(activeId)?.displayName ?: creds.username
            }
            appPrefs.setActivePlaylistName(displayLabel)
            onNavigate()
            // Runs after onNavigate, so the screen leaves without waiting; the login result is
            // discarded here.
            xtreamRepository.login(creds)
        }
    }

    fun login(serverUrl: String, username: String, password: String) {
        viewModelScope.launch {
            _message.value = null
            // The server URL and username are trimmed, but the password is used exactly as typed.
            val creds = XtreamCredentials(
                serverUrl = serverUrl.trim(),
                username = username.trim(),
                password = password,
            )
            // On failure, UserFacingError turns the exception into text, using the fallback
            // sentence when it yields none.
            val result = xtreamRepository.login(creds)
            result.fold(
                onSuccess = { (user, _) ->
                    profileRepository.saveCredentials(creds)
                    appPrefs.setActivePlaylistName(user.username)
                    appPrefs.setLastLiveCategoryId(null)
                    appPrefs.setLastVodCategoryId(null)
                    appPrefs.setLastSeriesCategoryId(null)
                    runCatching { tsVpnRepository.clearCachedOvpn() }
                    xtreamRepository.syncLiveCategories(creds)
                    launch {
                        // VOD and series categories sync in a child coroutine, so navigation waits
                        // only for live categories; leaving the sign-in screen may cancel it, so
                        // Movies and Series sync their own categories when they open.
                        xtreamRepository.syncVodCategories(creds)
                        xtreamRepository.syncSeriesCategories(creds)
                    }
                    _navigateHome.tryEmit(Unit)
                    _message.value = "Welcome, ${user.username}"
                },
                onFailure = { e ->
                    _message.value = UserFacingError.from(
                        e,
                        fallback = "Could not sign in. Check your details and try again.",
                    )
                },
            )
        }
    }

    /**
     * Only clears stored state; it neither emits navigateHome nor changes message, so the caller
     * must handle moving away.
     */
    fun logout() {
        viewModelScope.launch {
            profileRepository.clear()
            appPrefs.setActivePlaylistName(null)
            appPrefs.setLastLiveCategoryId(null)
            appPrefs.setLastVodCategoryId(null)
            appPrefs.setLastSeriesCategoryId(null)
            runCatching { tsVpnRepository.clearCachedOvpn() }
        }
    }
}
