package com.normerel.app.vm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.normerel.domain.model.EpgEntry
import com.normerel.domain.repository.AppPreferencesRepository
import com.normerel.domain.repository.ProfileRepository
import com.normerel.domain.repository.XtreamRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** The imported guide of one channel (epg/{streamId}). */
@HiltViewModel
class EpgViewModel @Inject constructor(
    private val xtream: XtreamRepository,
    private val profileRepository: ProfileRepository,
    prefs: AppPreferencesRepository,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    /** The route declares it StringType. */
    private val streamId: Int = checkNotNull(savedStateHandle.get<String>("streamId")).toInt()

    /**
     * Start and end moved by the user's EPG time shift, for guides whose times are off by a
     * fixed offset; a changed shift applies at once.
     */
    val programmes: Flow<List<EpgEntry>> =
        combine(xtream.observeEpgForStream(streamId), prefs.observeEpgTimeShiftMinutes()) { list, minutes ->
            val shiftMs = minutes * 60_000L
            list.map { it.copy(startMs = it.startMs + shiftMs, endMs = it.endMs + shiftMs) }
        }

    /** The programmes list follows the database, so it shows the import when it lands. */
    fun importNow() {
        viewModelScope.launch {
            val creds = profileRepository.getCredentials() ?: return@launch
            xtream.importXmltv(creds)
        }
    }
}
