/*
 * Plays one stream full screen through a Media3 player taken from PlayerViewModel, with Compose
 * controls drawn over a PlayerView. PlayerScreen keeps every piece of screen state in remembered
 * MutableStates. It hands those holders to showControlsNow, zapTo and the action objects, which
 * write to them, while LaunchedEffects keyed on the same holders hide the controls and the zap
 * banner after their timeouts. A Player.Listener copies play state, status and tracks into Compose
 * state, and keys pass through the root Box's preview handler before any focused control sees
 * them. Live streams route every channel change through the parental gate; movies and episodes
 * save their position when the screen is disposed.
 */
package com.normerel.app.navigation

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import com.normerel.app.R
import com.normerel.app.ui.parental.ParentalGateViewModel
import com.normerel.app.ui.parental.ParentalPinDialog
import com.normerel.app.ui.responsive.WindowProfile
import com.normerel.app.ui.responsive.rememberWindowProfile
import com.normerel.app.ui.responsive.tvFocusRingOnly
import com.normerel.app.ui.theme.loungeTextMuted
import com.normerel.app.vm.LibraryViewModel
import com.normerel.app.vm.PlayerViewModel
import com.normerel.domain.model.LiveStream
import com.normerel.domain.model.WatchProgress
import com.normerel.player.PlaybackKind
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/** How long the controls stay up after the last key or tap. */
private const val CONTROLS_HIDE_MS = 5_000L

/** How long the zap banner names the new channel. */
private const val ZAP_BANNER_MS = 3_000L

/**
 * Shared backdrop behind the status text, the zap banner and the controls bar, so their white text
 * is drawn over it rather than straight over the video.
 */
private val scrim = Color(0xB3000000)
/**
 * DateTimeFormatter is immutable, so this one instance formats every short EPG start time, in the
 * zone the device reported when this value was first initialised.
 */
private val epgTime = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

/** One resize mode of the PlayerView and the label the aspect button shows while it is on. */
class AspectMode(val mode: Int, @StringRes val label: Int)

/** The modes the aspect button cycles through, in order; playback starts with the first. */
val aspectModes: List<AspectMode> = listOf(
    AspectMode(AspectRatioFrameLayout.RESIZE_MODE_FIT, R.string.aspect_fit),
    AspectMode(AspectRatioFrameLayout.RESIZE_MODE_FILL, R.string.aspect_fill),
    AspectMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, R.string.aspect_zoom),
    AspectMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, R.string.aspect_fixed_width),
    AspectMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, R.string.aspect_fixed_height),
)

/**
 * Shows the controls and restarts their hide timer. On a TV the remote then lands on play/pause;
 * the PlayerView is an Android view that could otherwise keep the focus to itself.
 */
fun showControlsNow(
    profile: WindowProfile,
    controlsVisible: MutableState<Boolean>,
    lastInteractionMs: MutableState<Long>,
    playerView: MutableState<PlayerView?>,
    playPauseFocus: FocusRequester,
) {
    // Writing both values changes keys of the screen's hide-timer effect, so the countdown starts
    // over even when the controls were already showing.
    controlsVisible.value = true
    lastInteractionMs.value = System.currentTimeMillis()
    // Touch layouts stop here; only a remote-first profile needs the focus moved.
    if (!profile.preferTvRemote) return
    // Null until the AndroidView factory has run, in which case only the focus request below is
    // made.
    playerView.value?.clearFocus()
    // While the controls were hidden the button is not composed yet; the screen focuses it once
    // they appear.
    runCatching { playPauseFocus.requestFocus() }
}

/**
 * Plays whatever nextSiblingOrNull returns; a null result makes the call do nothing at all.
 */
fun zapNext(
    vm: PlayerViewModel,
    parental: ParentalGateViewModel,
    siblingChannels: State<List<LiveStream>>,
    zapBannerName: MutableState<String?>,
    zapBannerPosition: MutableState<String?>,
    zapBannerVisible: MutableState<Boolean>,
) = zapTo(vm.nextSiblingOrNull(), vm, parental, siblingChannels, zapBannerName, zapBannerPosition, zapBannerVisible)

/**
 * Mirror of zapNext, using previousSiblingOrNull.
 */
fun zapPrevious(
    vm: PlayerViewModel,
    parental: ParentalGateViewModel,
    siblingChannels: State<List<LiveStream>>,
    zapBannerName: MutableState<String?>,
    zapBannerPosition: MutableState<String?>,
    zapBannerVisible: MutableState<Boolean>,
) = zapTo(vm.previousSiblingOrNull(), vm, parental, siblingChannels, zapBannerName, zapBannerPosition, zapBannerVisible)

/**
 * Plays [stream] once the parental gate allows it (at once, or after the PIN) and names it in the
 * zap banner. A locked channel without the PIN leaves the current one playing.
 */
private fun zapTo(
    stream: LiveStream?,
    vm: PlayerViewModel,
    parental: ParentalGateViewModel,
    siblingChannels: State<List<LiveStream>>,
    zapBannerName: MutableState<String?>,
    zapBannerPosition: MutableState<String?>,
    zapBannerVisible: MutableState<Boolean>,
) {
    // A missing neighbour means no gate request and no change to the banner.
    if (stream == null) return
    // Everything below runs inside the gate's callback, so the player and the banner change
    // together and only once access is granted.
    parental.request(stream) {
        vm.playLiveStream(stream)
        // Read when access is granted, not when the zap began, so the position reflects the list
        // at that moment.
        val list = siblingChannels.value
        zapBannerName.value = stream.name
        // The zap actions pass no Context, so this repeats player_channel_number's "%1$d / %2$d".
        zapBannerPosition.value = "${list.indexOf(stream) + 1} / ${list.size}"
        // Name and position are keys of the banner timer too, so a second zap while the banner is
        // up still restarts its countdown.
        zapBannerVisible.value = true
    }
}

/**
 * The player: the video full screen, and controls that come with any key or tap and go after
 * [CONTROLS_HIDE_MS] without one. Live channels add zapping through the parental gate, the
 * channel list and the short EPG; movies and episodes a seek row, and their position is saved for
 * Home's continue watching when the screen goes.
 */
@Composable
fun PlayerScreen(
    navController: NavHostController,
    vm: PlayerViewModel = hiltViewModel(),
    parental: ParentalGateViewModel = hiltViewModel(),
    // Saving goes through Home's own view model, the one that already holds WatchProgressRepository,
    // so PlayerViewModel keeps the constructor the component gives it.
    library: LibraryViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val profile = rememberWindowProfile()
    // Live and seekable are checked separately; a kind that is neither gets no zapping, no seek
    // row and no progress save.
    val isLive = vm.playbackKind == PlaybackKind.LIVE
    val seekable = vm.playbackKind == PlaybackKind.MOVIE || vm.playbackKind == PlaybackKind.SERIES
    // remember calls attachPlayer only on the first composition; that one player then feeds the
    // listener, the PlayerView, the seek row and the track pickers.
    val exo = remember { vm.attachPlayer() }
    // Kept as State rather than unwrapped, so the dispose callback and the external-player action
    // read the URL current when they run.
    val url = vm.url.collectAsState()
    // Also left as State because zapTo reads its value only when the gate grants access.
    val siblingChannels = vm.siblingChannels.collectAsState()
    val shortEpg by vm.shortEpg.collectAsState()
    val vpnDropped by vm.vpnDropped.collectAsState()
    val tvHint by vm.pendingTvPlayerHint.collectAsState()

    // Set by the AndroidView factory; null before the view exists, so every reader uses a safe
    // call.
    val playerView = remember { mutableStateOf<PlayerView?>(null) }
    // Controls start visible, so the hide timer already runs on the first frame.
    val controlsVisible = remember { mutableStateOf(true) }
    val lastInteractionMs = remember { mutableStateOf(System.currentTimeMillis()) }
    // Written from the slider's focus changes; while true the hide timer does not start.
    val seekRowFocused = remember { mutableStateOf(false) }
    // Index into aspectModes; 0 is RESIZE_MODE_FIT, the mode the PlayerView is created with.
    val aspectIndex = remember { mutableStateOf(0) }
    val zapBannerName = remember { mutableStateOf<String?>(null) }
    val zapBannerPosition = remember { mutableStateOf<String?>(null) }
    val zapBannerVisible = remember { mutableStateOf(false) }
    val showAudioPicker = remember { mutableStateOf(false) }
    val showSubtitlePicker = remember { mutableStateOf(false) }
    val showChannelList = remember { mutableStateOf(false) }
    val showShortEpg = remember { mutableStateOf(false) }
    // Play/pause takes the focus on a TV while the controls are up, the root box takes it
    // otherwise.
    val playPauseFocus = remember { FocusRequester() }
    val backButtonFocus = remember { FocusRequester() }
    val rootFocus = remember { FocusRequester() }

    // What the controls show of the player, refreshed by its own events.
    var playWhenReady by remember { mutableStateOf(exo.playWhenReady) }
    // Null while playback is normal; otherwise the string resource of the status text shown in the
    // middle.
    var playerStatus by remember { mutableStateOf<Int?>(null) }
    var tracks by remember { mutableStateOf(exo.currentTracks) }
    // Keyed on exo, so the listener follows the player instance; onEvents arrives once per batch
    // of changes and refreshes all three values together.
    DisposableEffect(exo) {
        val listener = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                playWhenReady = player.playWhenReady
                playerStatus = when {
                    // An error is checked before buffering, so a failed stream shows the error
                    // even if its state also reads as buffering.
                    player.playerError != null -> R.string.player_error_generic
                    player.playbackState == Player.STATE_BUFFERING -> R.string.player_buffering
                    else -> null
                }
                // Replaced on every event batch so the track pickers list what the player
                // currently offers.
                tracks = player.currentTracks
            }
        }
        exo.addListener(listener)
        // Removing the listener on dispose stops the player from writing into state of a
        // composition that has left.
        onDispose { exo.removeListener(listener) }
    }
    DisposableEffect(Unit) { PlayerViewDisposable(playerView) }
    // Runs on every resume, the first one included; nothing is undone on pause.
    LifecycleResumeEffect(Unit) {
        vm.resumePlayback()
        onPauseOrDispose { }
    }
    // The progress-saving effect exists only for movies and episodes, so live channels are never
    // saved.
    if (seekable) {
        DisposableEffect(Unit) {
            onDispose {
                // The URL ends in "{streamId}.{ext}", the only place the screen can read the extension.
                val ext = url.value?.substringAfterLast('.') ?: return@onDispose
                val id = vm.currentLiveStreamId.value
                // The route carries no title; Home then shows the kind and the id.
                val title = exo.mediaMetadata.title?.toString() ?: "${vm.playbackKind.name.lowercase()} $id"
                // The position is read from the player as the screen is disposed and stamped with
                // the current wall-clock time.
                library.save(
                    WatchProgress(id, vm.playbackKind.name, ext, title, exo.currentPosition, System.currentTimeMillis()),
                )
            }
        }
    }
    // Runs once per entry; the view model gets the remote preference and whether the stream is
    // live.
    LaunchedEffect(Unit) { vm.maybeQueueTvPlayerHint(profile.preferTvRemote, isLive) }
    // The seek row keeps the controls up while it has focus, so a long D-pad seek is not cut off.
    LaunchedEffect(controlsVisible.value, lastInteractionMs.value, seekRowFocused.value) {
        if (controlsVisible.value && !seekRowFocused.value) {
            // Any change to a key cancels this delay and starts a fresh one, so the controls hide
            // five seconds after the latest interaction.
            delay(CONTROLS_HIDE_MS)
            controlsVisible.value = false
        }
    }
    // Keys reach the screen only through a focused node: play/pause on a TV while the controls
    // are up, the screen itself otherwise.
    LaunchedEffect(controlsVisible.value) {
        // requestFocus throws when its node is not attached yet, so a failure here is dropped
        // instead of crashing the effect.
        runCatching {
            if (controlsVisible.value && profile.preferTvRemote) playPauseFocus.requestFocus() else rootFocus.requestFocus()
        }
    }
    // Keyed on the name and position as well, so a new zap restarts the three seconds.
    LaunchedEffect(zapBannerVisible.value, zapBannerName.value, zapBannerPosition.value) {
        if (zapBannerVisible.value) {
            delay(ZAP_BANNER_MS)
            zapBannerVisible.value = false
        }
    }

    // Takes the same five values as showControlsNow; it is rebuilt on each recomposition around
    // the same remembered holders.
    val showControls = ShowControlsAction(profile, controlsVisible, lastInteractionMs, playerView, playPauseFocus)
    // The zap actions get both the banner state and the show-controls state.
    val zapNextAction = ZapNextAction(
        vm, parental, siblingChannels, zapBannerName, zapBannerPosition, zapBannerVisible,
        profile, controlsVisible, lastInteractionMs, playerView, playPauseFocus,
    )
    val zapPreviousAction = ZapPreviousAction(
        vm, parental, siblingChannels, zapBannerName, zapBannerPosition, zapBannerVisible,
        profile, controlsVisible, lastInteractionMs, playerView, playPauseFocus,
    )
    val onKey: (KeyEvent) -> Boolean = onKey@{ event ->
        if (event.type != KeyEventType.KeyDown || event.key == Key.Back) return@onKey false
        // Any key press while the hint is shown asks the view model to dismiss the hints.
        if (tvHint) vm.dismissTvRemoteHints()
        val hidden = !controlsVisible.value
        when {
            // Up and down zap only while the controls are hidden; shown, they move the focus.
            isLive && (event.key == Key.ChannelUp || hidden && event.key == Key.DirectionUp) -> zapNextAction()
            isLive && (event.key == Key.ChannelDown || hidden && event.key == Key.DirectionDown) -> zapPreviousAction()
            // A hidden control cannot take the key, so the first press only brings them back.
            hidden -> showControls()
            else -> {
                // Returning false leaves the key to the focused control, while the fresh timestamp
                // restarts the hide timer.
                lastInteractionMs.value = System.currentTimeMillis()
                return@onKey false
            }
        }
        // Keys handled by a branch above are consumed and reach no child.
        true
    }

    // onPreviewKeyEvent sees keys before the focused children do, which is why onKey must return
    // false for keys it leaves to them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent(onKey)
            .focusRequester(rootFocus)
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = showControls),
    ) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The controls are Compose's own, so the D-pad moves in one tree only.
                    useController = false
                    // Not focusable either, so D-pad focus never enters the Android view.
                    isFocusable = false
                    // Read only when the view is created; later aspect changes go through
                    // CycleAspectModeAction, which is handed the view holder.
                    resizeMode = aspectModes[aspectIndex.value].mode
                    player = exo
                    // Publishing the view is what lets showControlsNow and the aspect action reach
                    // it.
                    playerView.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // A dropped VPN replaces whatever the player reports, even a null status.
        val status = if (vpnDropped) R.string.vpn_dropped_playback_stopped else playerStatus
        if (status != null) {
            Text(
                stringResource(status),
                color = Color.White,
                fontSize = profile.bodyFont,
                modifier = Modifier.align(Alignment.Center).background(scrim, RoundedCornerShape(8.dp)).padding(12.dp),
            )
        }
        Column(Modifier.align(Alignment.TopStart).padding(profile.screenPadding)) {
            if (zapBannerVisible.value) {
                Column(Modifier.background(scrim, RoundedCornerShape(8.dp)).padding(12.dp)) {
                    Text(zapBannerName.value.orEmpty(), color = Color.White, fontSize = profile.titleFont, fontWeight = FontWeight.Bold)
                    Text(zapBannerPosition.value.orEmpty(), color = loungeTextMuted, fontSize = profile.labelFont)
                }
            }
            if (tvHint) Text(stringResource(R.string.tv_hint_player_zap), color = Color.White, fontSize = profile.labelFont)
        }
        // White over the scrim whatever the theme; the given back button takes its colour from here.
        if (controlsVisible.value) CompositionLocalProvider(LocalContentColor provides Color.White) {
            // Compact windows get 40 dp buttons, all others 48 dp.
            val controlSize = if (profile.isCompact()) 40.dp else 48.dp
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(scrim).padding(profile.screenPadding),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The seek row reports its focus into seekRowFocused, which holds off the hide
                // timer.
                if (seekable) SeekRow(exo, lastInteractionMs, SeekRowFocusChange(seekRowFocused))
                // Scrolls sideways so narrow windows can still reach every button.
                Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    // PlayerScreenBackButtonContent returns a composable, which is invoked at once
                    // here.
                    PlayerScreenBackButtonContent(controlSize, backButtonFocus, profile, navController)()
                    if (isLive) ControlButton(Icons.Filled.SkipPrevious, R.string.player_prev_channel, controlSize, onClick = zapPreviousAction)
                    ControlButton(
                        if (playWhenReady) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        if (playWhenReady) R.string.player_pause else R.string.player_play,
                        controlSize,
                        Modifier.focusRequester(playPauseFocus),
                    ) {
                        // A stopped or failed stream starts again; a paused one just goes on.
                        if (!exo.playWhenReady) vm.resumePlayback()
                        // Flips the player's own flag; the listener then updates playWhenReady and
                        // with it the icon and label.
                        exo.playWhenReady = !exo.playWhenReady
                        // Counts the press as interaction, restarting the hide timer.
                        showControls()
                    }
                    if (isLive) ControlButton(Icons.Filled.SkipNext, R.string.player_next_channel, controlSize, onClick = zapNextAction)
                    TextButton(
                        onClick = CycleAspectModeAction(aspectIndex, playerView, profile, controlsVisible, lastInteractionMs, playPauseFocus),
                        modifier = Modifier.tvFocusRingOnly(RoundedCornerShape(50)),
                    ) {
                        // A TextButton paints its content in its own colour, not the white above.
                        Icon(Icons.Filled.AspectRatio, contentDescription = stringResource(R.string.aspect_ratio), tint = Color.White)
                        // Shows the mode now in use; index 2, for example, shows the aspect_zoom
                        // text.
                        Text(stringResource(aspectModes[aspectIndex.value].label), color = Color.White, modifier = Modifier.padding(start = 6.dp))
                    }
                    ControlButton(
                        Icons.Filled.Audiotrack, R.string.player_audio, controlSize,
                        onClick = ShowAudioPickerAction(showAudioPicker, profile, controlsVisible, lastInteractionMs, playerView, playPauseFocus),
                    )
                    ControlButton(
                        Icons.Filled.Subtitles, R.string.player_subtitles, controlSize,
                        onClick = ShowSubtitlePickerAction(showSubtitlePicker, profile, controlsVisible, lastInteractionMs, playerView, playPauseFocus),
                    )
                    if (isLive) {
                        ControlButton(
                            Icons.AutoMirrored.Filled.List, R.string.player_channels, controlSize,
                            onClick = ShowChannelListAction(showChannelList, profile, controlsVisible, lastInteractionMs, playerView, playPauseFocus),
                        )
                        ControlButton(
                            Icons.Filled.DateRange, R.string.player_short_epg, controlSize,
                            onClick = ShowShortEpgAction(showShortEpg, profile, controlsVisible, lastInteractionMs, playerView, playPauseFocus),
                        )
                    }
                    ControlButton(Icons.AutoMirrored.Filled.OpenInNew, R.string.player_external, controlSize, onClick = OpenExternalPlayerAction(context, url))
                    IconButton(onClick = EnterPipAction(context), modifier = Modifier.size(controlSize).tvFocusRingOnly(CircleShape)) {
                        Icon(Icons.Filled.PictureInPicture, contentDescription = "Picture in picture")
                    }
                }
            }
        }
    }

    // The dialogs sit outside the Box, so they cover the whole screen; each closes by clearing its
    // own flag.
    if (showAudioPicker.value) {
        TrackPicker(R.string.player_audio_track, R.string.player_no_audio_tracks, tracks, C.TRACK_TYPE_AUDIO, exo, { showAudioPicker.value = false })
    }
    if (showSubtitlePicker.value) {
        TrackPicker(R.string.player_subtitle_track, R.string.player_no_subtitles, tracks, C.TRACK_TYPE_TEXT, exo, { showSubtitlePicker.value = false })
    }
    if (showChannelList.value) {
        PickerDialog(R.string.player_channels, onDismiss = { showChannelList.value = false }) {
            siblingChannels.value.forEach { stream ->
                PickerRow(stream.name) {
                    // The list closes first, whether or not the gate later lets the channel play.
                    showChannelList.value = false
                    // Going through zapTo gives a picked channel the same gate and banner as a
                    // zap.
                    zapTo(stream, vm, parental, siblingChannels, zapBannerName, zapBannerPosition, zapBannerVisible)
                }
            }
        }
    }
    if (showShortEpg.value) {
        PickerDialog(R.string.player_short_epg, onDismiss = { showShortEpg.value = false }) {
            // Reading the guide counts as interaction, so the controls behind it stay.
            val keepControls = ShortEpgInteractionReset(lastInteractionMs)
            // An entry starting at 20:15 local time with the title News reads "20:15  News"; a
            // null title leaves only the time.
            shortEpg.forEach { entry ->
                PickerRow("${epgTime.format(Instant.ofEpochMilli(entry.startMs))}  ${entry.title.orEmpty()}", onClick = keepControls)
            }
            // The whole imported guide of the channel playing, with the EPG time shift.
            PickerRow(stringResource(R.string.epg)) { navController.navigate(epgRoute(vm.currentLiveStreamId.value)) }
        }
    }
    // Shows the PIN prompt for the gate requests made by zapTo on this screen.
    ParentalPinDialog(parental)
}

@Composable
private fun ControlButton(
    icon: ImageVector,
    @StringRes label: Int,
    size: Dp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Every icon control gets the same size and a circular TV focus ring; the label doubles as the
    // content description.
    IconButton(onClick = onClick, modifier = modifier.size(size).tvFocusRingOnly(CircleShape)) {
        Icon(icon, contentDescription = stringResource(label))
    }
}

/** Position, a slider to seek and the duration; the player reports no ticks, so this polls it. */
@Composable
private fun SeekRow(player: Player, lastInteractionMs: MutableState<Long>, onFocusChange: (Boolean) -> Unit) {
    var position by remember { mutableLongStateOf(player.currentPosition) }
    var duration by remember { mutableLongStateOf(0L) }
    // Keyed on player; the endless loop ends only when the row leaves composition, which cancels
    // the coroutine at its delay.
    LaunchedEffect(player) {
        while (true) {
            position = player.currentPosition
            // C.TIME_UNSET (negative) until the stream's length is known.
            duration = player.duration.coerceAtLeast(0L)
            // Polling every 500 ms updates the clock about twice a second.
            delay(500)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(formatTime(position))
        // onValueChange seeks on every step of a drag, not only when the drag ends.
        Slider(
            value = position.toFloat(),
            onValueChange = {
                position = it.toLong()
                player.seekTo(position)
                lastInteractionMs.value = System.currentTimeMillis()
            },
            valueRange = 0f..duration.coerceAtLeast(1L).toFloat(),
            modifier = Modifier.weight(1f).onFocusChanged { onFocusChange(it.hasFocus) },
        )
        Text(formatTime(duration))
    }
}

/**
 * 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05"; hours appear only from 3600 seconds on.
 */
private fun formatTime(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/**
 * The stream's tracks of [type], the chosen one marked; picking one overrides the player's choice.
 * Subtitles also offer "off".
 */
@Composable
private fun TrackPicker(
    @StringRes title: Int,
    @StringRes none: Int,
    tracks: Tracks,
    type: Int,
    player: Player,
    onDismiss: () -> Unit,
) {
    // Each group is expanded into one row per track, so a group of three tracks gives three rows
    // that share it.
    val rows = tracks.groups.filter { it.type == type }.flatMap { g -> (0 until g.length).map { g to it } }
    PickerDialog(title, onDismiss) {
        if (rows.isEmpty()) Text(stringResource(none))
        // "Off" is offered only when there is at least one subtitle track.
        if (rows.isNotEmpty() && type == C.TRACK_TYPE_TEXT) {
            PickerRow(stringResource(R.string.player_subtitles_off)) {
                // Disables the text track type in the player's selection parameters, which stops
                // subtitles without removing any track.
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                onDismiss()
            }
        }
        rows.forEachIndexed { n, (group, index) ->
            val format = group.getTrackFormat(index)
            // Falls back to the language, then to the 1-based row number across all groups, such
            // as "3" for the third row.
            val label = format.label ?: format.language ?: "${n + 1}"
            PickerRow(if (group.isTrackSelected(index)) "✓ $label" else label) {
                // Re-enables the type first, so a subtitle picked after "off" is shown;
                // setOverrideForType replaces any earlier override of that type.
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(type, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
                    .build()
                onDismiss()
            }
        }
    }
}

@Composable
private fun PickerDialog(@StringRes title: Int, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Tapping outside, pressing back and the Close button all call the same onDismiss; the body
    // scrolls for long lists.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
        title = { Text(stringResource(title)) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), content = content) },
    )
}

@Composable
private fun PickerRow(label: String, onClick: () -> Unit) {
    // Full width on both the button and the text, so the whole row is a target and labels start at
    // the left edge.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.fillMaxWidth())
    }
}
