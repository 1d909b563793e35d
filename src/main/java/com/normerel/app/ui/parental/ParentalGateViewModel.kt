package com.normerel.app.ui.parental

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.normerel.domain.model.LiveStream
import com.normerel.domain.repository.ParentalRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The channels and categories opened with the PIN since the app started. It is a singleton
 * rather than view model state, so a channel unlocked in the live list stays open when the player
 * screen (its own gate) zaps to it.
 */
@Singleton
class ParentalSession @Inject constructor() {
    val streamIds = mutableSetOf<Int>()
    val categoryIds = mutableSetOf<String>()
}

/**
 * A channel waiting for the PIN and the action the right PIN runs. [wrongPin] is set after a
 * wrong try, so the prompt can say so.
 */
data class PendingUnlock(
    val stream: LiveStream,
    val onAllowed: () -> Unit,
    val wrongPin: Boolean = false,
)

/**
 * The PIN gate in front of locked channels, shared by the live list and the player's zapping.
 * A screen holds one (`gate: ParentalGateViewModel = hiltViewModel()`), routes every play of a
 * channel through [request] and shows [ParentalPinDialog] (`ParentalPinDialog(gate)`), which
 * appears while [pending] holds a request.
 *
 * API:
 * - `suspend fun isAllowed(stream: LiveStream): Boolean`: false while the stream or its category
 *   is locked (locks hold only while a PIN is set) and not unlocked in this session.
 * - `val pending: StateFlow<PendingUnlock?>`: the request waiting for the PIN, or null.
 * - `fun request(stream: LiveStream, onAllowed: () -> Unit)`: runs [onAllowed] (on the main
 *   thread) at once when allowed, else opens the prompt.
 * - `fun submitPin(pin: String)`: the right PIN unlocks the stream and its category for the
 *   session, closes the prompt and runs the action; a wrong one leaves the prompt open with
 *   `wrongPin = true` (shown as parental_pin_wrong) and runs nothing.
 * - `fun cancel()`: closes the prompt; the action is dropped.
 */
@HiltViewModel
class ParentalGateViewModel @Inject constructor(
    private val parental: ParentalRepository,
    private val session: ParentalSession,
) : ViewModel() {

    private val _pending = MutableStateFlow<PendingUnlock?>(null)
    val pending: StateFlow<PendingUnlock?> = _pending.asStateFlow()

    suspend fun isAllowed(stream: LiveStream): Boolean {
        val streamOpen = stream.streamId in session.streamIds || !parental.isStreamLocked(stream.streamId)
        val categoryId = stream.categoryId ?: return streamOpen
        return streamOpen && (categoryId in session.categoryIds || !parental.isCategoryLocked(categoryId))
    }

    fun request(stream: LiveStream, onAllowed: () -> Unit) {
        viewModelScope.launch {
            if (isAllowed(stream)) onAllowed() else _pending.value = PendingUnlock(stream, onAllowed)
        }
    }

    fun submitPin(pin: String) {
        val waiting = _pending.value ?: return
        viewModelScope.launch {
            if (!parental.verifyPin(pin)) {
                _pending.value = waiting.copy(wrongPin = true)
                return@launch
            }
            // The category is opened too, so its other channels do not ask again this session.
            session.streamIds += waiting.stream.streamId
            waiting.stream.categoryId?.let { session.categoryIds += it }
            _pending.value = null
            waiting.onAllowed()
        }
    }

    fun cancel() {
        _pending.value = null
    }
}
