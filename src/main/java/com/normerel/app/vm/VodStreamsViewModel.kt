package com.normerel.app.vm

import com.normerel.domain.model.VodStream
import com.normerel.domain.repository.AppPreferencesRepository
import com.normerel.domain.repository.ProfileRepository
import com.normerel.domain.repository.XtreamRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.map

/** Movies: VOD categories and their titles. */
@HiltViewModel
class VodStreamsViewModel @Inject constructor(
    xtream: XtreamRepository,
    profileRepository: ProfileRepository,
    prefs: AppPreferencesRepository,
) : CategoryBrowseViewModel<VodStream>(
    profileRepository,
    xtream.observeVodCategories().map { list -> list.map { it.categoryId to it.categoryName } },
    prefs.observeLastVodCategoryId(),
    prefs::setLastVodCategoryId,
    xtream::syncVodStreams,
    xtream::observeVodStreams,
)
