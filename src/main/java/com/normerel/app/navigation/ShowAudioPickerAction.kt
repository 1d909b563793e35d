/*
 * Opens the audio picker by raising its visibility flag, then shows the player controls again
 * through showControlsNow with the shared controls state and the play/pause focus requester.
 */
package com.normerel.app.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.ui.PlayerView
import com.normerel.app.ui.responsive.WindowProfile

class ShowAudioPickerAction(
    private val showAudioPicker: MutableState<Boolean>,
    private val profile: WindowProfile,
    private val controlsVisible: MutableState<Boolean>,
    private val lastInteractionMs: MutableState<Long>,
    private val playerView: MutableState<PlayerView?>,
    private val playPauseFocus: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // Setting the flag when it is already true changes nothing, but the controls are still
        // refreshed below.
        showAudioPicker.value = true
        showControlsNow(profile, controlsVisible, lastInteractionMs, playerView, playPauseFocus)
    }
}
