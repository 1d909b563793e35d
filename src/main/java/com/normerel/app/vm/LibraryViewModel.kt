package com.normerel.app.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.normerel.domain.model.WatchProgress
import com.normerel.domain.repository.WatchProgressRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * What Home lists from the user's own library: the positions the player saved when it left a
 * movie or an episode, most recent first.
 */
@HiltViewModel
class LibraryViewModel @Inject constructor(
    private val watchProgressRepository: WatchProgressRepository,
) : ViewModel() {
    val continueWatching = watchProgressRepository.observeRecent()

    /**
     * Called by the player as its screen goes, when this view model's scope may already be
     * cancelled with it; NonCancellable lets the write finish.
     */
    fun save(progress: WatchProgress) {
        viewModelScope.launch(NonCancellable) { watchProgressRepository.save(progress) }
    }
}
