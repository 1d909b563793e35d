/*
 * Turns showControlsNow into a no-argument callback by holding its five arguments, so a click
 * handler can show the controls again without passing the shared state itself.
 */
package com.normerel.app.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.ui.PlayerView
import com.normerel.app.ui.responsive.WindowProfile

class ShowControlsAction(
    private val profile: WindowProfile,
    private val controlsVisible: MutableState<Boolean>,
    private val lastInteractionMs: MutableState<Long>,
    private val playerView: MutableState<PlayerView?>,
    private val playPauseFocus: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        showControlsNow(profile, controlsVisible, lastInteractionMs, playerView, playPauseFocus)
    }
}
