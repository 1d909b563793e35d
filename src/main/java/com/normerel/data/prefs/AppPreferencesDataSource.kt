/*
 * Keeps the app's user settings (EPG time shift, user agent, theme, PIN hash, parental locks,
 * last-opened categories, player retry tuning, TV hint flag, active playlist name and an Xtream
 * expiry string) in one Preferences DataStore. Each setting is read as a Flow mapped from the
 * store's data, with a default filled in when its key is absent. Writes go through suspend setters
 * that each run one atomic edit. Some setters remove the key for null, blank or empty input, so
 * readers see the default again.
 */
package com.normerel.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class AppPreferencesDataSource @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Every flow below maps this one store's data, so each re-emits whenever any key changes, even
     * if its own value stayed the same.
     */
    private val store: DataStore<Preferences> = context.getAppDataStore()

    /**
     * The strings are the persisted key names, so renaming one makes values already saved under
     * the old name unreadable.
     */
    private object Keys {
        val epgShift = intPreferencesKey("epg_shift_minutes")
        val userAgent = stringPreferencesKey("user_agent")
        val themeDark = booleanPreferencesKey("theme_dark")
        val pinHash = stringPreferencesKey("pin_hash")
        val lockedCats = stringPreferencesKey("locked_categories")
        val lockedStreams = stringPreferencesKey("locked_streams")
        val lastLiveCat = stringPreferencesKey("last_live_category")
        val lastVodCat = stringPreferencesKey("last_vod_category")
        val lastSeriesCat = stringPreferencesKey("last_series_category")
        val playerRetryCount = intPreferencesKey("player_retry_count")
        val playerRetryDelay = intPreferencesKey("player_retry_delay_ms")
        val tvRemoteHintsShown = booleanPreferencesKey("tv_remote_hints_shown")
        val activePlaylistName = stringPreferencesKey("active_playlist_name")
        val xtreamExpDate = stringPreferencesKey("xtream_exp_date")
    }

    /**
     * Defaults are applied only on read and are never written, so an untouched setting stays
     * absent from the store.
     */
    val epgShiftMinutes: Flow<Int> = store.data.map { it[Keys.epgShift] ?: 0 }
    val userAgent: Flow<String> = store.data.map { it[Keys.userAgent] ?: DEFAULT_USER_AGENT }
    val themeDark: Flow<Boolean> = store.data.map { it[Keys.themeDark] ?: true }
    /**
     * Null means no PIN is set, which is the state setPinHash(null) restores.
     */
    val pinHash: Flow<String?> = store.data.map { it[Keys.pinHash] }
    // Locked ids are stored as a single comma-separated string.
    val lockedCategories: Flow<Set<String>> = store.data.map { prefs ->
        prefs[Keys.lockedCats]?.split(",")?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
    }
    /**
     * Any piece that does not parse as an Int is silently dropped, so "12,ab,7" yields {12, 7}.
     */
    val lockedStreams: Flow<Set<Int>> = store.data.map { prefs ->
        prefs[Keys.lockedStreams]?.split(",")?.mapNotNull { it.toIntOrNull() }?.toSet()
            ?: emptySet()
    }
    val lastLiveCategoryId: Flow<String?> = store.data.map { it[Keys.lastLiveCat] }
    val lastVodCategoryId: Flow<String?> = store.data.map { it[Keys.lastVodCat] }
    val lastSeriesCategoryId: Flow<String?> = store.data.map { it[Keys.lastSeriesCat] }
    /**
     * The defaults 2 and 1500 lie inside the ranges the setters clamp to.
     */
    val playerRetryCount: Flow<Int> = store.data.map { it[Keys.playerRetryCount] ?: 2 }
    val playerRetryDelayMs: Flow<Int> = store.data.map { it[Keys.playerRetryDelay] ?: 1500 }
    val tvRemoteHintsShown: Flow<Boolean> = store.data.map { it[Keys.tvRemoteHintsShown] ?: false }
    val activePlaylistName: Flow<String?> = store.data.map { it[Keys.activePlaylistName] }
    val xtreamExpDate: Flow<String?> = store.data.map { it[Keys.xtreamExpDate] }

    /**
     * Passing null removes the key, so lastLiveCategoryId emits null again instead of a stale id.
     */
    suspend fun setLastLiveCategoryId(id: String?) {
        store.edit { prefs -> if (id == null) prefs.remove(Keys.lastLiveCat) else prefs[Keys.lastLiveCat] = id }
    }

    suspend fun setLastVodCategoryId(id: String?) {
        store.edit { prefs -> if (id == null) prefs.remove(Keys.lastVodCat) else prefs[Keys.lastVodCat] = id }
    }

    suspend fun setLastSeriesCategoryId(id: String?) {
        store.edit { prefs -> if (id == null) prefs.remove(Keys.lastSeriesCat) else prefs[Keys.lastSeriesCat] = id }
    }

    suspend fun setPlayerRetryCount(value: Int) {
        // Out-of-range input is clamped rather than rejected: 9 is stored as 5 and -1 as 0.
        store.edit { prefs -> prefs[Keys.playerRetryCount] = value.coerceIn(0, 5) }
    }

    suspend fun setPlayerRetryDelayMs(value: Int) {
        // Clamped to 500–5000 ms, so 200 is stored as 500 and 8000 as 5000.
        store.edit { prefs -> prefs[Keys.playerRetryDelay] = value.coerceIn(500, 5000) }
    }

    suspend fun setTvRemoteHintsShown(shown: Boolean) {
        store.edit { prefs -> prefs[Keys.tvRemoteHintsShown] = shown }
    }

    suspend fun setEpgShiftMinutes(minutes: Int) {
        store.edit { prefs -> prefs[Keys.epgShift] = minutes }
    }

    /**
     * A blank value removes the key, so the userAgent flow falls back to DEFAULT_USER_AGENT rather
     * than emitting an empty string.
     */
    suspend fun setUserAgent(ua: String) {
        store.edit { prefs ->
            if (ua.isBlank()) prefs.remove(Keys.userAgent) else prefs[Keys.userAgent] = ua
        }
    }

    suspend fun setThemeDark(dark: Boolean) {
        store.edit { prefs -> prefs[Keys.themeDark] = dark }
    }

    suspend fun setPinHash(hash: String?) {
        store.edit { prefs ->
            if (hash == null) prefs.remove(Keys.pinHash) else prefs[Keys.pinHash] = hash
        }
    }

    /**
     * An empty set removes the key, and the reader maps a missing key to emptySet(), so clearing
     * and reading back agree.
     */
    suspend fun setLockedCategories(ids: Set<String>) {
        store.edit { prefs ->
            if (ids.isEmpty()) prefs.remove(Keys.lockedCats)
            else prefs[Keys.lockedCats] = ids.joinToString(",")
        }
    }

    /**
     * Ints are joined as decimal text, so {3, 41} is stored as "3,41" and parsed back by
     * lockedStreams.
     */
    suspend fun setLockedStreams(ids: Set<Int>) {
        store.edit { prefs ->
            if (ids.isEmpty()) prefs.remove(Keys.lockedStreams)
            else prefs[Keys.lockedStreams] = ids.joinToString(",")
        }
    }

    suspend fun setActivePlaylistName(name: String?) {
        store.edit { prefs ->
            if (name == null) prefs.remove(Keys.activePlaylistName)
            else prefs[Keys.activePlaylistName] = name
        }
    }

    /**
     * The expiry is stored as the given string, with no parsing or validation.
     */
    suspend fun setXtreamExpDate(expDate: String?) {
        store.edit { prefs ->
            if (expDate == null) prefs.remove(Keys.xtreamExpDate)
            else prefs[Keys.xtreamExpDate] = expDate
        }
    }
}
