package com.normerel.app.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.normerel.domain.model.XtreamCredentials
import com.normerel.domain.repository.ProfileRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch

/**
 * Movies and series browse alike: categories (synced by the screen) as (id, name), and the items of
 * the chosen category, a null id meaning all. Choosing a category syncs its items and keeps it as
 * the last one; the list itself is observed from Room, so a failed sync leaves what it holds.
 */
@OptIn(ExperimentalCoroutinesApi::class)
abstract class CategoryBrowseViewModel<T>(
    private val profileRepository: ProfileRepository,
    val categories: Flow<List<Pair<String, String>>>,
    lastCategoryId: Flow<String?>,
    private val saveLastCategoryId: suspend (String?) -> Unit,
    private val syncItems: suspend (XtreamCredentials, String?) -> Result<Unit>,
    observeItems: (String?) -> Flow<List<T>>,
) : ViewModel() {

    private val _selectedCategoryId = MutableStateFlow<String?>(null)
    val selectedCategoryId: StateFlow<String?> = _selectedCategoryId.asStateFlow()

    val items: Flow<List<T>> = _selectedCategoryId.flatMapLatest(observeItems)

    private var picked = false

    init {
        // The last category comes back when the section opens again, unless the user has picked
        // one while it was being read.
        viewModelScope.launch {
            val last = lastCategoryId.first()
            if (picked) return@launch
            _selectedCategoryId.value = last
            sync(last)
        }
    }

    fun selectCategory(id: String?) {
        picked = true
        if (_selectedCategoryId.value == id) return
        _selectedCategoryId.value = id
        // Two launches: the sync need not wait for the preference file to be written.
        viewModelScope.launch { saveLastCategoryId(id) }
        viewModelScope.launch { sync(id) }
    }

    private suspend fun sync(categoryId: String?) {
        val creds = profileRepository.getCredentials() ?: return
        syncItems(creds, categoryId)
    }
}
