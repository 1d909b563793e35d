/*
 * Holds the saved-account list, the active account id and an error message as StateFlows for the
 * UI, and reloads them from ProfileRepository at creation and after each successful change. Each
 * action runs in viewModelScope and wraps the repository write in runCatching, so a failure
 * becomes a user-facing message instead of a crash. Add, switch and delete clear the old message
 * first, and rename does not. When the active account changes, the stored playlist name is updated
 * and clearBrowseAndVpnCache resets the remembered categories and the cached OVPN config. Caller
 * callbacks run only on success.
 */
package com.normerel.app.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.normerel.core.UserFacingError
import com.normerel.domain.model.SavedAccountProfile
import com.normerel.domain.model.XtreamCredentials
import com.normerel.domain.repository.AppPreferencesRepository
import com.normerel.domain.repository.ProfileRepository
import com.normerel.domain.repository.TsVpnRepository
import com.normerel.domain.repository.XtreamRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Multi-profile account switcher: list saved Xtream accounts, add, rename, switch active, delete.
 */
class AccountViewModel @Inject constructor(
    private val profileRepository: ProfileRepository,
    private val appPrefs: AppPreferencesRepository,
    private val tsVpnRepository: TsVpnRepository,
    private val xtreamRepository: XtreamRepository,
) : ViewModel() {

    private val _profiles = MutableStateFlow<List<SavedAccountProfile>>(emptyList())
    val profiles: StateFlow<List<SavedAccountProfile>> = _profiles.asStateFlow()

    private val _activeId = MutableStateFlow<String?>(null)
    val activeId: StateFlow<String?> = _activeId.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    init {
        refresh()
    }

    /**
     * Launches its own coroutine, so a caller that invokes it returns before the flows change.
     */
    fun refresh() {
        viewModelScope.launch {
            // Result is not used; only the call itself matters here.
            profileRepository.getCredentials()
            _profiles.value = profileRepository.listSavedProfiles()
            _activeId.value = profileRepository.getActiveProfileId()
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    fun useProfile(profileId: String, onDone: () -> Unit) {
        viewModelScope.launch {
            _message.value = null
            // Read before switching so that reselecting the current profile can be detected.
            val previous = profileRepository.getActiveProfileId()
            runCatching {
                profileRepository.setActiveProfile(profileId)
            }.onSuccess {
                appPrefs.setActivePlaylistName(profileRepository.getProfileById(profileId)?.displayName)
                // Reselecting the already active profile keeps the remembered categories and VPN
                // cache.
                if (previous != profileId) {
                    clearBrowseAndVpnCache()
                }
                refresh()
                onDone()
            }.onFailure { t ->
                _message.value = UserFacingError.from(t)
            }
        }
    }

    fun deleteProfile(profileId: String, onRemovedAllAccounts: () -> Unit) {
        viewModelScope.launch {
            _message.value = null
            val wasActive = profileRepository.getActiveProfileId()
            // Counted before the delete because the list changes afterwards.
            val hadMultiple = profileRepository.listSavedProfiles().size > 1
            runCatching {
                profileRepository.deleteProfile(profileId)
            }.onSuccess {
                refresh()
                // refresh() only launches a coroutine, so _profiles may still show the old list
                // here, and hadMultiple is the dependable check. For example, with one saved
                // profile hadMultiple is false, and the remaining saved data is cleared even if
                // _profiles still lists that profile.
                if (!hadMultiple || _profiles.value.isEmpty()) {
                    // A failure to clear is ignored so the name reset, cache reset and callback
                    // still happen.
                    runCatching { profileRepository.clear() }
                    appPrefs.setActivePlaylistName(null)
                    clearBrowseAndVpnCache()
                    onRemovedAllAccounts()
                    return@onSuccess
                }
                // Deleting an inactive profile leaves the playlist name and caches untouched.
                if (wasActive == profileId) {
                    // Read from the repository: refresh() has not updated _activeId yet.
                    val nextId = profileRepository.getActiveProfileId()
                    // If no profile became active, the name is null and the stored name is
                    // cleared.
                    val name = nextId?.let { id ->
                        profileRepository.getProfileById(id)?.displayName
                    }
                    appPrefs.setActivePlaylistName(name)
                    clearBrowseAndVpnCache()
                }
            }.onFailure { t ->
                _message.value = UserFacingError.from(t)
            }
        }
    }

    fun addProfile(
        displayName: String,
        server: String,
        user: String,
        pass: String,
        onDone: () -> Unit,
    ) {
        viewModelScope.launch {
            _message.value = null
            // Server and user are trimmed, but the password is kept exactly as typed.
            val creds = XtreamCredentials(
                server.trim(),
                user.trim(),
                pass,
            )
            runCatching {
                // A blank display name falls back to the user argument as passed, not its trimmed
                // form.
                profileRepository.addProfile(displayName.ifBlank { user }, creds)
            }.onSuccess {
                appPrefs.setActivePlaylistName(displayName.ifBlank { user })
                clearBrowseAndVpnCache()
                refresh()
                onDone()
            }.onFailure { t ->
                _message.value = UserFacingError.from(t)
            }
        }
    }

    fun renameProfile(profileId: String, displayName: String) {
        viewModelScope.launch {
            runCatching {
                profileRepository.renameProfile(profileId, displayName)
            }.onSuccess {
                refresh()
            }.onFailure { t ->
                _message.value = UserFacingError.from(t)
            }
        }
    }

    private suspend fun clearBrowseAndVpnCache() {
        appPrefs.setLastLiveCategoryId(null)
        appPrefs.setLastVodCategoryId(null)
        appPrefs.setLastSeriesCategoryId(null)
        // A failed OVPN cache clear is swallowed, so the category resets above still stand.
        runCatching { tsVpnRepository.clearCachedOvpn() }
    }
}
