package com.normerel.app.vm

import androidx.lifecycle.ViewModel
import com.normerel.domain.repository.WatchProgressRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * What Home lists from the user's own library: the positions the player saved when it left a
 * movie or an episode, most recent first.
 */
@HiltViewModel
class LibraryViewModel @Inject constructor(
    watchProgressRepository: WatchProgressRepository,
) : ViewModel() {
    val continueWatching = watchProgressRepository.observeRecent()
}
