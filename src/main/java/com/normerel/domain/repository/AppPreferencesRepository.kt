/*
 * Declares the persisted app settings as pairs: an observe method returning a Flow of the value
 * and a suspend setter taking the new value. The nullable pairs (last category ids, active
 * playlist name, Xtream expiry) accept null in their setters.
 */
package com.normerel.domain.repository

import kotlinx.coroutines.flow.Flow

interface AppPreferencesRepository {
    fun observeEpgTimeShiftMinutes(): Flow<Int>
    suspend fun setEpgTimeShiftMinutes(minutes: Int)

    fun observeUserAgent(): Flow<String>
    suspend fun setUserAgent(ua: String)

    fun observeThemeDark(): Flow<Boolean>
    suspend fun setThemeDark(dark: Boolean)

    /**
     * Each content type, live, VOD and series, remembers its own category id.
     */
    fun observeLastLiveCategoryId(): Flow<String?>
    suspend fun setLastLiveCategoryId(id: String?)

    fun observeLastVodCategoryId(): Flow<String?>
    suspend fun setLastVodCategoryId(id: String?)

    fun observeLastSeriesCategoryId(): Flow<String?>
    suspend fun setLastSeriesCategoryId(id: String?)

    /**
     * Player retry settings are a count and a delay in milliseconds, both plain Ints with no
     * declared bounds.
     */
    fun observePlayerRetryCount(): Flow<Int>
    suspend fun setPlayerRetryCount(value: Int)

    fun observePlayerRetryDelayMs(): Flow<Int>
    suspend fun setPlayerRetryDelayMs(value: Int)

    fun observeTvRemoteHintsShown(): Flow<Boolean>
    suspend fun setTvRemoteHintsShown(shown: Boolean)

    fun observeActivePlaylistName(): Flow<String?>
    suspend fun setActivePlaylistName(name: String?)

    fun observeXtreamExpDate(): Flow<String?>
    suspend fun setXtreamExpDate(expDate: String?)
}
