/*
 * Exposes fire-and-forget actions that read stored credentials and hand them to the Xtream
 * repository to sync categories, or the items within one category. Each public method launches its
 * own coroutine in viewModelScope and returns at once with no result, so that work is cancelled
 * when the view model is cleared. Every method does nothing when getCredentials returns null.
 */
package com.normerel.app.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.normerel.domain.repository.ProfileRepository
import com.normerel.domain.repository.XtreamRepository
import javax.inject.Inject
import kotlinx.coroutines.launch

class CatalogViewModel @Inject constructor(
    private val profileRepository: ProfileRepository,
    private val xtreamRepository: XtreamRepository
) : ViewModel() {

    fun syncLiveCategories() {
        viewModelScope.launch {
            // Credentials are read inside each coroutine rather than cached, so the next call uses
            // whatever profile is currently stored.
            val creds = profileRepository.getCredentials() ?: return@launch
            xtreamRepository.syncLiveCategories(creds)
        }
    }

    fun syncVodCategories() {
        viewModelScope.launch {
            val creds = profileRepository.getCredentials() ?: return@launch
            xtreamRepository.syncVodCategories(creds)
        }
    }

    fun syncSeriesCategories() {
        viewModelScope.launch {
            val creds = profileRepository.getCredentials() ?: return@launch
            xtreamRepository.syncSeriesCategories(creds)
        }
    }

    fun refreshPlaylistCache() {
        viewModelScope.launch {
            val creds = profileRepository.getCredentials() ?: return@launch
            // Returning early on null credentials means the EPG cache is left intact; otherwise it
            // is cleared, then live, VOD and series categories sync in that order.
            xtreamRepository.clearShortEpgCache()
            xtreamRepository.syncLiveCategories(creds)
            xtreamRepository.syncVodCategories(creds)
            xtreamRepository.syncSeriesCategories(creds)
        }
    }

    /**
     * The categoryId is passed through unchecked.
     */
    fun syncLiveStreams(categoryId: String) {
        viewModelScope.launch {
            val creds = profileRepository.getCredentials() ?: return@launch
            xtreamRepository.syncLiveStreams(creds, categoryId)
        }
    }

    fun syncVodStreams(categoryId: String) {
        viewModelScope.launch {
            val creds = profileRepository.getCredentials() ?: return@launch
            xtreamRepository.syncVodStreams(creds, categoryId)
        }
    }

    fun syncSeries(categoryId: String) {
        viewModelScope.launch {
            val creds = profileRepository.getCredentials() ?: return@launch
            xtreamRepository.syncSeries(creds, categoryId)
        }
    }
}
