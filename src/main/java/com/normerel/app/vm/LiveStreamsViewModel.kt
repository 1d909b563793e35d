/*
 * Backs a live-channel screen. It tracks the selected category, fetches channel lists from the
 * Xtream repository either per category or all at once, and runs a preview that is delayed while
 * focus moves. The preview builds a live URL, plays it through the shared controller and loads a
 * short programme guide. The chosen category is saved and read back once, while sync progress is
 * kept only in memory. The three preview flows are reset together in selectPreview and filled only
 * while that same stream is still selected. Parental locks block focus previews through
 * isPlayable, and the player is released when the ViewModel is cleared.
 */
package com.normerel.app.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import com.normerel.domain.model.EpgEntry
import com.normerel.domain.model.LiveStream
import com.normerel.domain.repository.AppPreferencesRepository
import com.normerel.domain.repository.FavoritesRepository
import com.normerel.domain.repository.ParentalRepository
import com.normerel.domain.repository.ProfileRepository
import com.normerel.domain.repository.XtreamRepository
import com.normerel.player.PlaybackKind
import com.normerel.player.PlaybackRequest
import com.normerel.player.PlaybackUrlFactory
import com.normerel.player.NormeRelController
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class LiveStreamsViewModel @Inject constructor(
    val xtream: XtreamRepository,
    private val profileRepository: ProfileRepository,
    private val favoritesRepository: FavoritesRepository,
    private val parentalRepository: ParentalRepository,
    private val prefs: AppPreferencesRepository,
    private val playerController: NormeRelController,
) : ViewModel() {

    /**
     * toggleFavorite writes under the same "live" key, so its changes show up in this set.
     */
    val liveFavoriteIds: Flow<Set<Int>> = favoritesRepository.observeFavoriteIds("live")

    private val _selectedCategoryId = MutableStateFlow<String?>(null)
    val selectedCategoryId: StateFlow<String?> = _selectedCategoryId.asStateFlow()

    /**
     * Entries are added only when a sync succeeds, so a failed attempt, or one made without
     * credentials, is retried on the next selection. Once allSynced is true, per-category syncs
     * are skipped entirely.
     */
    private val syncedCategories = mutableSetOf<String>()
    private var allSynced = false
    /**
     * Ensures that only the first call to restoreLastCategory reads the saved category; later
     * calls do nothing.
     */
    private var restored = false

    private val _pendingTvLiveHint = MutableStateFlow(false)
    val pendingTvLiveHint: StateFlow<Boolean> = _pendingTvLiveHint.asStateFlow()

    /**
     * The preference is read once with first() and is not observed afterwards, so if it changes
     * later the hint is not withdrawn.
     */
    fun maybeQueueTvLiveHint(preferTvRemote: Boolean) {
        if (!preferTvRemote) return
        viewModelScope.launch {
            if (!prefs.observeTvRemoteHintsShown().first()) {
                _pendingTvLiveHint.value = true
            }
        }
    }

    /**
     * The hint stays pending until the preference has been written.
     */
    fun dismissTvRemoteHints() {
        viewModelScope.launch {
            prefs.setTvRemoteHintsShown(true)
            _pendingTvLiveHint.value = false
        }
    }

    fun restoreLastCategory() {
        if (restored) return
        restored = true
        viewModelScope.launch {
            val cached = prefs.observeLastLiveCategoryId().first()
            if (cached != null) {
                _selectedCategoryId.value = cached
                syncCategoryStreams(cached)
            } else {
                // "All channels" is already selected and reselecting it does not sync, so sync here.
                syncAllStreamsOnce()
            }
        }
    }

    /**
     * Reselecting the same id returns early, so nothing is saved or synced again. A null id means
     * all channels; it is saved as null, so restoreLastCategory takes the full-sync branch.
     */
    fun selectCategory(id: String?) {
        if (_selectedCategoryId.value == id) return
        _selectedCategoryId.value = id
        viewModelScope.launch { prefs.setLastLiveCategoryId(id) }
        if (id != null) syncCategoryStreams(id) else syncAllStreamsOnce()
    }

    private fun syncCategoryStreams(categoryId: String) {
        // A category syncs at most once after a success, or not at all once the full list has
        // synced.
        if (categoryId in syncedCategories || allSynced) return
        viewModelScope.launch {
            val creds = profileRepository.getCredentials() ?: return@launch
            xtream.syncLiveStreams(creds, categoryId).onSuccess {
                syncedCategories.add(categoryId)
            }
        }
    }

    private fun syncAllStreamsOnce() {
        if (allSynced) return
        viewModelScope.launch {
            val creds = profileRepository.getCredentials() ?: return@launch
            xtream.syncLiveStreams(creds, null).onSuccess {
                allSynced = true
            }
        }
    }

    /** Sign-in syncs only categories, so Search fetches every channel, movie and series. */
    fun syncCatalogue() {
        // The live sync runs in its own coroutine. The VOD and series syncs run one after the
        // other here, and their results are ignored.
        syncAllStreamsOnce()
        viewModelScope.launch {
            val creds = profileRepository.getCredentials() ?: return@launch
            xtream.syncVodStreams(creds, null)
            xtream.syncSeries(creds, null)
        }
    }

    private val _previewStream = MutableStateFlow<LiveStream?>(null)
    val previewStream: StateFlow<LiveStream?> = _previewStream.asStateFlow()

    private val _previewUrl = MutableStateFlow<String?>(null)
    val previewUrl: StateFlow<String?> = _previewUrl.asStateFlow()

    private val _shortEpg = MutableStateFlow<List<EpgEntry>>(emptyList())
    val shortEpg: StateFlow<List<EpgEntry>> = _shortEpg.asStateFlow()

    /**
     * Only one focus-triggered preview can be pending at a time; each new focus cancels the
     * previous one.
     */
    private var focusPreviewJob: Job? = null

    fun selectPreviewOnFocus(stream: LiveStream) {
        if (_previewStream.value?.streamId == stream.streamId) return
        focusPreviewJob?.cancel()
        // Example: if focus lands on A and then on B within 180 ms, A's job is cancelled before
        // its delay ends, so only B is previewed.
        focusPreviewJob = viewModelScope.launch {
            // Debounce focus changes before starting a preview.
            delay(180)
            // A click may have already selected this stream during the delay.
            if (_previewStream.value?.streamId == stream.streamId) return@launch
            // Focus asks no PIN, so a locked channel is not previewed; a click goes through the gate.
            if (isPlayable(stream)) selectPreview(stream)
        }
    }

    /**
     * Cancels any pending focus preview and clears the old URL and guide first, so the previous
     * channel's data is never shown beside the new stream.
     */
    fun selectPreview(stream: LiveStream) {
        focusPreviewJob?.cancel()
        if (_previewStream.value?.streamId == stream.streamId) return
        _previewStream.value = stream
        _previewUrl.value = null
        _shortEpg.value = emptyList()

        viewModelScope.launch {
            val creds = profileRepository.getCredentials() ?: return@launch
            val url = PlaybackUrlFactory.build(
                PlaybackRequest(
                    credentials = creds,
                    kind = PlaybackKind.LIVE,
                    streamId = stream.streamId,
                    extension = PlaybackUrlFactory.normalizeExtension(stream.containerExtension),
                ),
            )
            // The user may have switched streams while credentials were loading; in that case this
            // URL is neither published nor played.
            if (_previewStream.value?.streamId == stream.streamId) {
                _previewUrl.value = url
                playerController.playIfDifferent(url)
            }

            // The guide is fetched even if the stream has changed, but the result is dropped then.
            // On failure the list stays empty.
            xtream.fetchShortEpg(creds, stream.streamId, 8).onSuccess { entries ->
                if (_previewStream.value?.streamId == stream.streamId) {
                    _shortEpg.value = entries
                }
            }
        }
    }

    /**
     * Only the preview state is reset; the controller is not told to stop.
     */
    fun clearPreview() {
        focusPreviewJob?.cancel()
        _previewStream.value = null
        _previewUrl.value = null
        _shortEpg.value = emptyList()
    }

    fun previewPlayer(): Player = playerController.obtain()

    fun detachPreviewSurface() {
        playerController.detachSurface()
    }

    /**
     * Does nothing until selectPreview has built a URL.
     */
    fun resumePreview() {
        val url = _previewUrl.value ?: return
        playerController.playIfDifferent(url)
    }

    fun toggleFavorite(stream: LiveStream) {
        viewModelScope.launch {
            favoritesRepository.toggleFavorite("live", stream.streamId)
        }
    }

    /**
     * The stream lock is checked first. A stream without a category needs only that check.
     */
    suspend fun isPlayable(stream: LiveStream): Boolean {
        if (parentalRepository.isStreamLocked(stream.streamId)) return false
        val categoryId = stream.categoryId ?: return true
        return !parentalRepository.isCategoryLocked(categoryId)
    }

    override fun onCleared() {
        // Releases the controller's player, not just pausing it, because the ViewModel will not be
        // used again.
        playerController.stop(release = true)
        super.onCleared()
    }
}
