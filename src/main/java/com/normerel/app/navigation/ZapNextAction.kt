/*
 * Delegates the zap to zapNext, giving it the player and parental-gate view models, the sibling
 * channel list and the three zap banner states, and then shows the controls again. The sibling
 * list is passed as State, so zapNext sees whatever list is current when the action runs, not when
 * it was built.
 */
package com.normerel.app.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.ui.PlayerView
import com.normerel.app.ui.parental.ParentalGateViewModel
import com.normerel.app.ui.responsive.WindowProfile
import com.normerel.app.vm.PlayerViewModel
import com.normerel.domain.model.LiveStream

class ZapNextAction(
    private val vm: PlayerViewModel,
    private val parental: ParentalGateViewModel,
    private val siblingChannels: State<List<LiveStream>>,
    private val zapBannerName: MutableState<String?>,
    private val zapBannerPosition: MutableState<String?>,
    private val zapBannerVisible: MutableState<Boolean>,
    private val profile: WindowProfile,
    private val controlsVisible: MutableState<Boolean>,
    private val lastInteractionMs: MutableState<Long>,
    private val playerView: MutableState<PlayerView?>,
    private val playPauseFocus: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // The zap runs before the controls are refreshed, so showControlsNow always comes after
        // zapNext has returned.
        zapNext(vm, parental, siblingChannels, zapBannerName, zapBannerPosition, zapBannerVisible)
        showControlsNow(profile, controlsVisible, lastInteractionMs, playerView, playPauseFocus)
    }
}
