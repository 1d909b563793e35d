/*
 * Serves as the result of a DisposableEffect, so leaving the composition detaches the player from
 * whichever PlayerView the state holds at that moment.
 */
package com.normerel.app.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.ui.PlayerView

/**
 * Отвязывает плеер от PlayerView при освобождении эффекта.
 */
class PlayerViewDisposable(
    private val playerView: MutableState<PlayerView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing when no view has been set.
        playerView.value?.player = null
    }
}
