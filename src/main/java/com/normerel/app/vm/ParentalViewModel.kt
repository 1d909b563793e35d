package com.normerel.app.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.normerel.app.R
import com.normerel.domain.model.LiveCategory
import com.normerel.domain.model.LiveStream
import com.normerel.domain.repository.ParentalRepository
import com.normerel.domain.repository.ProfileRepository
import com.normerel.domain.repository.XtreamRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The parental control screen's state: the PIN and the locked categories and channels.
 * [message] holds the string id of the last refusal (wrong PIN, lock without a PIN), or null.
 */
@HiltViewModel
class ParentalViewModel @Inject constructor(
    private val parental: ParentalRepository,
    private val xtream: XtreamRepository,
    private val profileRepository: ProfileRepository,
) : ViewModel() {

    val hasPin: Flow<Boolean> = parental.observeHasPin()
    val lockedCategories: Flow<Set<String>> = parental.observeLockedCategories()
    val lockedStreams: Flow<Set<Int>> = parental.observeLockedStreams()
    val categories: Flow<List<LiveCategory>> = xtream.observeLiveCategories()
    val channels: Flow<List<LiveStream>> = xtream.observeLiveStreams(null)

    private val _message = MutableStateFlow<Int?>(null)
    val message: StateFlow<Int?> = _message.asStateFlow()

    init {
        // The lock lists need every category and channel, not only those the live screen synced.
        viewModelScope.launch {
            val creds = profileRepository.getCredentials() ?: return@launch
            xtream.syncLiveCategories(creds)
            xtream.syncLiveStreams(creds, null)
        }
    }

    /** Sets the PIN, or changes it when one exists; [currentPin] is read only then. */
    fun savePin(currentPin: String, newPin: String) = withCurrentPin(currentPin) { parental.setPin(newPin) }

    fun removePin(currentPin: String) = withCurrentPin(currentPin) { parental.clearPin() }

    fun setCategoryLocked(categoryId: String, locked: Boolean) =
        withPin { parental.setCategoryLocked(categoryId, locked) }

    fun setStreamLocked(streamId: Int, locked: Boolean) = withPin { parental.setStreamLocked(streamId, locked) }

    // Changing or removing a PIN asks for the current one, or anyone at the screen could lift the locks.
    private fun withCurrentPin(currentPin: String, change: suspend () -> Unit) {
        viewModelScope.launch {
            if (parental.hasPin() && !parental.verifyPin(currentPin)) {
                _message.value = R.string.parental_pin_wrong
                return@launch
            }
            change()
            _message.value = null
        }
    }

    // Locks hold only while a PIN is set, so a lock taken without one is refused instead of
    // being stored to no effect.
    private fun withPin(change: suspend () -> Unit) {
        viewModelScope.launch {
            if (!parental.hasPin()) {
                _message.value = R.string.parental_locked_set_pin
                return@launch
            }
            change()
            _message.value = null
        }
    }
}
