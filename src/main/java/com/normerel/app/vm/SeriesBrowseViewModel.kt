package com.normerel.app.vm

import com.normerel.domain.model.SeriesSummary
import com.normerel.domain.repository.AppPreferencesRepository
import com.normerel.domain.repository.ProfileRepository
import com.normerel.domain.repository.XtreamRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.map

/** Series: series categories and their series. */
@HiltViewModel
class SeriesBrowseViewModel @Inject constructor(
    xtream: XtreamRepository,
    profileRepository: ProfileRepository,
    prefs: AppPreferencesRepository,
) : CategoryBrowseViewModel<SeriesSummary>(
    profileRepository,
    xtream.observeSeriesCategories().map { list -> list.map { it.categoryId to it.categoryName } },
    prefs.observeLastSeriesCategoryId(),
    prefs::setLastSeriesCategoryId,
    xtream::syncSeries,
    xtream::observeSeries,
)
