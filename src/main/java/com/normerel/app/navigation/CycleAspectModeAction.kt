/*
 * Advances the shared aspect index, applies the matching resize mode to whatever PlayerView is
 * current, and then shows the controls again through showControlsNow.
 */
package com.normerel.app.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.ui.PlayerView
import com.normerel.app.ui.responsive.WindowProfile

// Переключает режим масштабирования на следующий по кругу.
class CycleAspectModeAction(
    private val aspectIndex: MutableState<Int>,
    private val playerView: MutableState<PlayerView?>,
    private val profile: WindowProfile,
    private val controlsVisible: MutableState<Boolean>,
    private val lastInteractionMs: MutableState<Long>,
    private val playPauseFocus: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // The index wraps modulo the list size. With three modes, index 2 becomes (2 + 1) % 3 = 0,
        // back to the first mode.
        aspectIndex.value = (aspectIndex.value + 1) % aspectModes.size
        // With no view attached, the index still advances and only the resize is skipped.
        playerView.value?.resizeMode = aspectModes[aspectIndex.value].mode
        showControlsNow(profile, controlsVisible, lastInteractionMs, playerView, playPauseFocus)
    }
}
