/*
 * Implements the preferences repository by forwarding each observe call to the matching flow on
 * the data source, and each set call to the matching suspend setter. It adds no caching,
 * validation or mapping, so all values live in the data source.
 */
package com.normerel.data.repo

import com.normerel.data.prefs.AppPreferencesDataSource
import com.normerel.domain.repository.AppPreferencesRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/**
 * There is one shared instance per injection scope, and it holds no state of its own beyond the
 * data source reference.
 */
@Singleton
class AppPreferencesRepositoryImpl @Inject constructor(
    private val prefs: AppPreferencesDataSource,
) : AppPreferencesRepository {

    /**
     * The flows are returned as-is, so any emission rules of the data source (initial value,
     * duplicate suppression) reach collectors unchanged.
     */
    override fun observeEpgTimeShiftMinutes(): Flow<Int> = prefs.epgShiftMinutes

    /**
     * The expression body returns whatever the setter returns, and no range check happens here, so
     * any Int shift is forwarded.
     */
    override suspend fun setEpgTimeShiftMinutes(minutes: Int) = prefs.setEpgShiftMinutes(minutes)

    override fun observeUserAgent(): Flow<String> = prefs.userAgent

    override suspend fun setUserAgent(ua: String) = prefs.setUserAgent(ua)

    override fun observeThemeDark(): Flow<Boolean> = prefs.themeDark

    override suspend fun setThemeDark(dark: Boolean) = prefs.setThemeDark(dark)

    /**
     * Null is passed straight to the setter, so how a cleared category id is stored depends on the
     * data source.
     */
    override fun observeLastLiveCategoryId(): Flow<String?> = prefs.lastLiveCategoryId

    override suspend fun setLastLiveCategoryId(id: String?) = prefs.setLastLiveCategoryId(id)

    override fun observeLastVodCategoryId(): Flow<String?> = prefs.lastVodCategoryId

    override suspend fun setLastVodCategoryId(id: String?) = prefs.setLastVodCategoryId(id)

    override fun observeLastSeriesCategoryId(): Flow<String?> = prefs.lastSeriesCategoryId

    override suspend fun setLastSeriesCategoryId(id: String?) = prefs.setLastSeriesCategoryId(id)

    override fun observePlayerRetryCount(): Flow<Int> = prefs.playerRetryCount

    /**
     * Retry count and delay are forwarded unchecked, so zero or negative values reach the data
     * source as given.
     */
    override suspend fun setPlayerRetryCount(value: Int) = prefs.setPlayerRetryCount(value)

    override fun observePlayerRetryDelayMs(): Flow<Int> = prefs.playerRetryDelayMs

    override suspend fun setPlayerRetryDelayMs(value: Int) = prefs.setPlayerRetryDelayMs(value)

    override fun observeTvRemoteHintsShown(): Flow<Boolean> = prefs.tvRemoteHintsShown

    override suspend fun setTvRemoteHintsShown(shown: Boolean) = prefs.setTvRemoteHintsShown(shown)

    override fun observeActivePlaylistName(): Flow<String?> = prefs.activePlaylistName

    override suspend fun setActivePlaylistName(name: String?) = prefs.setActivePlaylistName(name)

    /**
     * The expiry stays a raw nullable string, with no parsing or format applied here.
     */
    override fun observeXtreamExpDate(): Flow<String?> = prefs.xtreamExpDate

    override suspend fun setXtreamExpDate(expDate: String?) = prefs.setXtreamExpDate(expDate)
}
