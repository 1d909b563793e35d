package com.normerel.app.vm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.normerel.domain.model.CatchupWindow
import com.normerel.domain.model.LiveStream
import com.normerel.domain.repository.ProfileRepository
import com.normerel.domain.repository.XtreamRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import java.time.ZoneId
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The catch-up section: the channels with an archive and, on catchup/windows/{streamId}, the
 * programmes of one archived day. The component lists no view model for catchup/browse, so
 * that screen uses this one too (without a streamId), and the channel list is written once.
 */
@HiltViewModel
class CatchupWindowsViewModel @Inject constructor(
    private val profileRepository: ProfileRepository,
    private val xtream: XtreamRepository,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    /** The route declares it StringType; null on catchup/browse, which has no argument. */
    val streamId: Int? = savedStateHandle.get<String>("streamId")?.toInt()

    /** Live channels the panel keeps an archive for (tvArchive 1). */
    val channels: Flow<List<LiveStream>> =
        xtream.observeLiveStreams(null).map { streams -> streams.filter { it.tvArchive == 1 } }

    /** This route's channel, for its archive length and container; null until it is synced. */
    val channel: Flow<LiveStream?> = channels.map { list -> list.firstOrNull { it.streamId == streamId } }

    /** 0 is today, 1 yesterday, and so on back to the channel's tvArchiveDuration. */
    private val _daysAgo = MutableStateFlow(0)
    val daysAgo: StateFlow<Int> = _daysAgo.asStateFlow()

    /** The chosen day's programmes; null while they load. */
    private val _windows = MutableStateFlow<List<CatchupWindow>?>(null)
    val windows: StateFlow<List<CatchupWindow>?> = _windows.asStateFlow()

    private var loadJob: Job? = null

    init {
        if (streamId != null) {
            selectDay(0)
        } else {
            // Live TV syncs one category at a time, so channels of categories never opened would
            // be missing here: the browse list syncs them all.
            viewModelScope.launch {
                val creds = profileRepository.getCredentials() ?: return@launch
                xtream.syncLiveStreams(creds, null)
            }
        }
    }

    fun selectDay(daysAgo: Int) {
        val id = streamId ?: return
        _daysAgo.value = daysAgo
        _windows.value = null
        // A quicker pick of another day must not be overwritten by this day's late answer.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val day = LocalDate.now().minusDays(daysAgo.toLong())
            val zone = ZoneId.systemDefault()
            val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
            val end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            val creds = profileRepository.getCredentials()
            _windows.value = creds?.let { xtream.fetchCatchupTable(it, id, start, end).getOrNull() }.orEmpty()
        }
    }
}
