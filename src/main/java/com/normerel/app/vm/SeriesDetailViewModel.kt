package com.normerel.app.vm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.normerel.domain.model.SeriesDetail
import com.normerel.domain.repository.ProfileRepository
import com.normerel.domain.repository.XtreamRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** One series of series/detail/{seriesId}, fetched from the panel when the screen opens. */
@HiltViewModel
class SeriesDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val profileRepository: ProfileRepository,
    private val xtream: XtreamRepository,
) : ViewModel() {

    /** The route declares seriesId StringType. */
    private val seriesId: Int = savedStateHandle.get<String>("seriesId")!!.toInt()

    /** Null while the request runs; then the detail, or the failure the screen explains. */
    private val _detail = MutableStateFlow<Result<SeriesDetail>?>(null)
    val detail: StateFlow<Result<SeriesDetail>?> = _detail.asStateFlow()

    init {
        viewModelScope.launch {
            _detail.value = profileRepository.getCredentials()?.let { xtream.fetchSeriesDetail(it, seriesId) }
                ?: Result.failure(IllegalStateException("No account is signed in."))
        }
    }
}
