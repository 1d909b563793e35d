/*
 * Backs the account edit screen. It takes the profile id from saved navigation state, loads that
 * profile once on creation and saves edits through the profile repository. A failed save becomes a
 * user-facing message, which stays until clearMessage is called.
 */
package com.normerel.app.vm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.normerel.core.UserFacingError
import com.normerel.domain.model.SavedAccountProfile
import com.normerel.domain.model.XtreamCredentials
import com.normerel.domain.repository.ProfileRepository

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AccountEditViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val profileRepository: ProfileRepository,
) : ViewModel() {
    /**
     * Construction fails with IllegalStateException if the profileId argument is absent.
     */
    val profileId: String = checkNotNull(savedStateHandle.get<String>("profileId")) { "profileId required" }

    private val _loaded = MutableStateFlow<SavedAccountProfile?>(null)
    val loaded: StateFlow<SavedAccountProfile?> = _loaded.asStateFlow()

    /**
     * Tells the screen that loading has ended, since loaded stays null both before the lookup and
     * when no profile is found.
     */
    private val _loadFinished = MutableStateFlow(false)
    val loadFinished: StateFlow<Boolean> = _loadFinished.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    fun clearMessage() {
        _message.value = null
    }

    init {
        viewModelScope.launch {
            _loaded.value = profileRepository.getProfileById(profileId)
            _loadFinished.value = true
        }
    }

    fun save(displayName: String, server: String, user: String, pass: String, onDone: () -> Unit) {
        viewModelScope.launch {
            _message.value = null
            val r =
                runCatching {
                    // Server and user are trimmed, but the password is passed exactly as typed, so
                    // any spaces in it are kept.
                    profileRepository.updateProfile(
                        profileId,
                        displayName,
                        XtreamCredentials(server.trim(), user.trim(), pass),
                    )
                }
            // Only a successful update calls onDone.
            if (r.isSuccess) onDone()
            r.exceptionOrNull()?.let { e -> _message.value = UserFacingError.from(e) }
        }
    }
}
