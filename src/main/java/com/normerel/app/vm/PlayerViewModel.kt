/*
 * Drives one player screen. It reads the stream id, kind, extension and start offset from the
 * navigation arguments, builds a playback URL from the profile credentials and hands it to the
 * shared controller. Coroutines launched from init load retry settings, watch the VPN tunnel, and
 * for live playback load same-category channels and a short EPG. _url holds the last built URL,
 * which both the reconnect path and resumePlayback replay. _currentLiveStreamId tracks the channel
 * the user has zapped to, so sibling navigation and late EPG replies refer to that channel.
 */
package com.normerel.app.vm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import com.normerel.domain.model.EpgEntry
import com.normerel.domain.model.LiveStream
import com.normerel.domain.repository.AppPreferencesRepository
import com.normerel.domain.repository.ProfileRepository
import com.normerel.domain.repository.XtreamRepository
import com.normerel.player.PlaybackKind
import com.normerel.player.PlaybackRequest
import com.normerel.player.PlaybackUrlFactory
import com.normerel.player.NormeRelController
import com.normerel.vpn.OpenVpnTunnelEngine
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class PlayerViewModel @Inject constructor(
    private val profileRepository: ProfileRepository,
    private val playerController: NormeRelController,
    private val xtreamRepository: XtreamRepository,
    private val prefs: AppPreferencesRepository,
    private val vpnEngine: OpenVpnTunnelEngine,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    /**
     * The stream id is required, and checkNotNull throws if it is missing. It is read as a Number
     * and converted, so either integer argument type is accepted.
     */
    private val streamId: Int = checkNotNull(savedStateHandle.get<Number>("streamId")).toInt()
    private val kindName: String = checkNotNull(savedStateHandle.get<String>("kind"))
    /**
     * The extension defaults to "ts" when the argument is absent.
     */
    private val ext: String = savedStateHandle["ext"] ?: "ts"
    /**
     * The offset arrives as a string. An absent or non-numeric value gives 0, which turns off both
     * timeshift and resume seeking.
     */
    private val timeshiftStartMs: Long = savedStateHandle.get<String>("timeshiftStartMs")?.toLongOrNull() ?: 0L

    private val _url = MutableStateFlow<String?>(null)
    val url = _url.asStateFlow()

    private val _siblingChannels = MutableStateFlow<List<LiveStream>>(emptyList())
    val siblingChannels = _siblingChannels.asStateFlow()

    private val _currentLiveStreamId = MutableStateFlow(streamId)
    val currentLiveStreamId = _currentLiveStreamId.asStateFlow()

    private val _shortEpg = MutableStateFlow<List<EpgEntry>>(emptyList())
    val shortEpg = _shortEpg.asStateFlow()

    private val _pendingTvPlayerHint = MutableStateFlow(false)
    val pendingTvPlayerHint = _pendingTvPlayerHint.asStateFlow()

    private val _vpnDropped = MutableStateFlow(false)
    val vpnDropped = _vpnDropped.asStateFlow()

    /**
     * A positive timeshift start turns a LIVE channel into TIMESHIFT; for a movie or an episode the
     * same route slot carries the continue-watching position. An unknown kind name falls back to
     * LIVE.
     */
    val playbackKind: PlaybackKind = if (timeshiftStartMs > 0L && kindName == PlaybackKind.LIVE.name) PlaybackKind.TIMESHIFT else {
        runCatching { PlaybackKind.valueOf(kindName) }.getOrDefault(PlaybackKind.LIVE)
    }

    init {
        // Each retry setting takes only the first value its preference flow emits, so later
        // changes are not applied to this screen.
        viewModelScope.launch {
            playerController.updateRetryConfig(
                retryCount = prefs.observePlayerRetryCount().first(),
                retryDelayMs = prefs.observePlayerRetryDelayMs().first(),
            )
        }
        viewModelScope.launch {
            // Without stored credentials nothing is built and url stays null. In that case
            // resumePlayback and the reconnect path both do nothing.
            val credentials = profileRepository.getCredentials() ?: return@launch
            val tsStart = if (playbackKind == PlaybackKind.TIMESHIFT) formatTimeshiftStart(timeshiftStartMs) else null
            // Timeshift requests get a 240-minute window from the formatted UTC start. Other kinds
            // send no timeshift fields.
            val built = PlaybackUrlFactory.build(
                PlaybackRequest(
                    credentials = credentials,
                    kind = playbackKind,
                    streamId = streamId,
                    extension = PlaybackUrlFactory.normalizeExtension(ext, "ts"),
                    timeshiftStart = tsStart,
                    timeshiftDurationMinutes = if (tsStart != null) 240 else null,
                ),
            )
            _url.value = built
            playerController.playIfDifferent(built)
            // Resumes a movie or an episode where continue watching left it.
            if (timeshiftStartMs > 0L && tsStart == null) playerController.obtain().seekTo(timeshiftStartMs)
        }
        // Stop playback when the VPN drops with the kill switch on; resume once it reconnects.
        viewModelScope.launch {
            // Starting from the current tunnel state means the screen is not blocked when it opens
            // without a tunnel. Only a connected-to-disconnected transition triggers the stop. For
            // example, with the kill switch on, a drop sets vpnDropped, and the next connected
            // state clears it and replays the URL.
            var wasConnected = vpnEngine.state.value.isConnected()
            combine(profileRepository.observeKillSwitchOnVpnDrop(), vpnEngine.state) { killSwitch, tunnel ->
                killSwitch to tunnel.isConnected()
            }.collect { (killSwitch, isConnected) ->
                if (isConnected) {
                    val wasDropped = _vpnDropped.value
                    _vpnDropped.value = false
                    // The URL is replayed only when a drop set the flag, so repeated connected
                    // emissions do not restart playback.
                    if (wasDropped) _url.value?.let { playerController.playIfDifferent(it) }
                } else if (killSwitch && wasConnected) {
                    _vpnDropped.value = true
                    // The view model's own _url is kept so that the reconnect branch can play it
                    // again.
                    playerController.stop(clearUrl = false)
                }
                // This is updated on every emission, including while the kill switch is off. As a
                // result, turning the switch on while already disconnected does not stop playback.
                wasConnected = isConnected
            }
        }
        if (playbackKind == PlaybackKind.LIVE) {
            viewModelScope.launch {
                // The full live list is read once to find the current channel's category. If the
                // channel is absent, siblings stay empty and zapping does nothing.
                val all = xtreamRepository.observeLiveStreams(null).first()
                val current = all.firstOrNull { it.streamId == streamId } ?: return@launch
                val cat = current.categoryId
                // A channel without a category uses the full list as its siblings.
                val sib = if (cat == null) {
                    xtreamRepository.observeLiveStreams(null).first()
                } else {
                    xtreamRepository.observeLiveStreams(cat).first()
                }
                _siblingChannels.value = sib
            }
            // The EPG is fetched only for LIVE playback, not for TIMESHIFT.
            refreshShortEpg(streamId)
        }
    }

    fun maybeQueueTvPlayerHint(preferTvRemote: Boolean, isLive: Boolean) {
        if (!preferTvRemote || !isLive) return
        viewModelScope.launch {
            // The hint is queued only if the preference says it has not been shown yet.
            val shown = prefs.observeTvRemoteHintsShown().first()
            if (!shown) _pendingTvPlayerHint.value = true
        }
    }

    fun dismissTvRemoteHints() {
        viewModelScope.launch {
            // The preference is persisted before the pending flag is cleared.
            prefs.setTvRemoteHintsShown(true)
            _pendingTvPlayerHint.value = false
        }
    }

    private fun refreshShortEpg(forStreamId: Int) {
        viewModelScope.launch {
            val creds = profileRepository.getCredentials() ?: return@launch
            xtreamRepository.fetchShortEpg(creds, forStreamId, 12).onSuccess { entries ->
                if (_currentLiveStreamId.value == forStreamId) {
                    _shortEpg.value = entries
                }
            }
        }
    }

    fun attachPlayer(): Player = playerController.obtain()

    fun resumePlayback() {
        val u = _url.value ?: return
        // While the kill switch holds, resuming is refused and the reconnect handler restarts
        // playback instead.
        if (_vpnDropped.value) return
        playerController.playIfDifferent(u)
    }

    fun nextSiblingOrNull(): LiveStream? {
        val list = siblingChannels.value
        if (list.isEmpty()) return null
        val idx = list.indexOfFirst { it.streamId == _currentLiveStreamId.value }
        // Navigation wraps around: with 5 channels and the current one at index 4, next is (4+1)%5
        // = 0. A current channel that is not in the list starts from the first entry.
        return if (idx < 0) list.firstOrNull() else list[(idx + 1) % list.size]
    }

    fun previousSiblingOrNull(): LiveStream? {
        val list = siblingChannels.value
        if (list.isEmpty()) return null
        val idx = list.indexOfFirst { it.streamId == _currentLiveStreamId.value }
        // Adding the size keeps the index non-negative: at index 0 of 5, (0-1+5)%5 = 4.
        return if (idx < 0) list.lastOrNull() else list[(idx - 1 + list.size) % list.size]
    }

    fun playLiveStream(stream: LiveStream) {
        viewModelScope.launch {
            val credentials = profileRepository.getCredentials() ?: return@launch
            // The channel's own container extension is normalized, falling back to the screen's
            // extension, or "ts" if that is blank.
            val resolvedExt = PlaybackUrlFactory.normalizeExtension(stream.containerExtension, ext.ifBlank { "ts" })
            val built = PlaybackUrlFactory.build(
                PlaybackRequest(
                    credentials = credentials,
                    kind = PlaybackKind.LIVE,
                    streamId = stream.streamId,
                    extension = resolvedExt,
                ),
            )
            _url.value = built
            _currentLiveStreamId.value = stream.streamId
            // The previous channel's programme list is cleared so it is not shown against the new
            // channel.
            _shortEpg.value = emptyList()
            // While the kill switch holds, the reconnect plays the new URL instead.
            if (!_vpnDropped.value) playerController.playUrl(built)
            refreshShortEpg(stream.streamId)
        }
    }

    fun playNextSibling() {
        val list = siblingChannels.value
        if (list.isEmpty()) return
        val idx = list.indexOfFirst { it.streamId == _currentLiveStreamId.value }
        // This uses the same wrap-around rule as nextSiblingOrNull.
        val next = if (idx < 0) list.firstOrNull() else list[(idx + 1) % list.size]
        next?.let { playLiveStream(it) }
    }

    fun playPreviousSibling() {
        val list = siblingChannels.value
        if (list.isEmpty()) return
        val idx = list.indexOfFirst { it.streamId == _currentLiveStreamId.value }
        val prev = if (idx < 0) list.lastOrNull() else list[(idx - 1 + list.size) % list.size]
        prev?.let { playLiveStream(it) }
    }

    override fun onCleared() {
        // Live playback keeps running after the view model is cleared, while other kinds stop and
        // clear the controller URL.
        if (playbackKind != PlaybackKind.LIVE) playerController.stop(clearUrl = true)
        super.onCleared()
    }

    companion object {
        /**
         * The start is formatted in UTC as date, colon, hour-minute. For example, epoch 0 becomes
         * 1970-01-01:00-00.
         */
        private val timeshiftFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneOffset.UTC)
        private fun formatTimeshiftStart(epochMs: Long): String = timeshiftFormatter.format(Instant.ofEpochMilli(epochMs))
    }
}
