/*
 * Keeps saved Xtream accounts as Room rows, and keeps the active account's id and the VPN
 * kill-switch flag in the shared DataStore. Reading credentials resolves the active id to a row
 * and also points XtreamHostHolder at that row's server, so the panel host follows whichever
 * account is active. Writes go through existing(), which throws for an unknown id, and row(),
 * which parses the server URL first, so a missing account or a bad URL fails before anything is
 * stored.
 */
package com.normerel.data.repo

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.normerel.data.db.ProfileDao
import com.normerel.data.db.ProfileEntity
import com.normerel.data.network.XtreamHostHolder
import com.normerel.data.prefs.getAppDataStore
import com.normerel.domain.model.SavedAccountProfile
import com.normerel.domain.model.XtreamCredentials
import com.normerel.domain.repository.ProfileRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Accounts live in Room; the active account's id and the kill switch are single values, so they
 * sit in the app's DataStore next to the other settings.
 */
@Singleton
class ProfileRepositoryImpl @Inject constructor(
    @ApplicationContext context: Context,
    private val dao: ProfileDao,
    private val hostHolder: XtreamHostHolder,
) : ProfileRepository {

    /**
     * This is the same process-wide DataStore instance the other settings use, because
     * getAppDataStore hands out one instance per file.
     */
    private val store = context.getAppDataStore()

    /**
     * These key names are what is persisted; renaming one loses the value saved under the old
     * name.
     */
    private object Keys {
        val activeId = stringPreferencesKey("active_profile_id")
        val killSwitch = booleanPreferencesKey("kill_switch_on_vpn_drop")
    }

    override suspend fun getCredentials(): XtreamCredentials? {
        // Any broken link gives null: no active id, or an active id whose row has since been
        // deleted.
        val creds = getActiveProfileId()?.let { dao.get(it) }?.toDomain()?.credentials ?: return null
        // XtreamRepositoryImpl sets the panel host only at login. After a restart or an account
        // switch the next panel call must reach the active account's server, and every such call
        // starts by reading the credentials here.
        hostHolder.setFromUserInput(creds.serverUrl)
        return creds
    }

    override suspend fun saveCredentials(credentials: XtreamCredentials) {
        val same = dao.all().firstOrNull {
            it.serverUrl == credentials.serverUrl && it.username == credentials.username
        }
        // A new account is named after its username. An existing one keeps its display name and
        // takes the new password.
        if (same == null) {
            addProfile(credentials.username, credentials)
        } else {
            updateProfile(same.id, same.displayName, credentials)
            setActiveProfile(same.id)
        }
    }

    override suspend fun addProfile(displayName: String, credentials: XtreamCredentials): String {
        // The row is inserted before the active id moves, so the existence check in
        // setActiveProfile finds it.
        val id = UUID.randomUUID().toString()
        dao.insert(row(id, displayName, credentials))
        setActiveProfile(id)
        return id
    }

    override suspend fun renameProfile(profileId: String, displayName: String) {
        // Throws through existing() for an unknown id; only the display name changes.
        dao.update(existing(profileId).copy(displayName = displayName))
    }

    override suspend fun updateProfile(profileId: String, displayName: String, credentials: XtreamCredentials) {
        // Called only for its exception, so updating a deleted account fails before row() is built
        // or written.
        existing(profileId)
        dao.update(row(profileId, displayName, credentials))
    }

    /**
     * Deletes first, then, only if the deleted account was active, makes the first remaining row
     * active. When no row is left the key is removed, so getCredentials returns null.
     */
    override suspend fun deleteProfile(profileId: String) {
        dao.delete(profileId)
        if (getActiveProfileId() == profileId) {
            val next = dao.all().firstOrNull()?.id
            store.edit { if (next == null) it.remove(Keys.activeId) else it[Keys.activeId] = next }
        }
    }

    override suspend fun setActiveProfile(profileId: String) {
        // Refuses unknown ids, so the stored active id names a row that existed when it was set.
        existing(profileId)
        store.edit { it[Keys.activeId] = profileId }
    }

    override suspend fun getActiveProfileId(): String? = store.data.first()[Keys.activeId]

    override suspend fun getProfileById(profileId: String): SavedAccountProfile? = dao.get(profileId)?.toDomain()

    override suspend fun listSavedProfiles(): List<SavedAccountProfile> = dao.all().map { it.toDomain() }

    override suspend fun clear() {
        // Forgets the accounts and the active id but keeps the kill-switch setting.
        dao.clear()
        store.edit { it.remove(Keys.activeId) }
    }

    /**
     * Reads as off when it has never been set.
     */
    override fun observeKillSwitchOnVpnDrop(): Flow<Boolean> = store.data.map { it[Keys.killSwitch] ?: false }

    override suspend fun setKillSwitchOnVpnDrop(enabled: Boolean) {
        store.edit { it[Keys.killSwitch] = enabled }
    }

    private suspend fun existing(id: String): ProfileEntity =
        dao.get(id) ?: throw IllegalArgumentException("This account no longer exists.")

    /** The server URL is checked before saving, so no account is kept that could never connect. */
    private fun row(id: String, displayName: String, c: XtreamCredentials): ProfileEntity {
        // Called only for its exception: an unparseable URL throws IllegalArgumentException before
        // any row exists.
        XtreamHostHolder.parse(c.serverUrl)
        return ProfileEntity(id, displayName, c.serverUrl, c.username, c.password)
    }
}
