package com.normerel.domain.repository

import com.normerel.domain.model.SavedAccountProfile
import com.normerel.domain.model.XtreamCredentials
import kotlinx.coroutines.flow.Flow

/**
 * Saved Xtream accounts, one of which is active. Adding or saving an account makes it the
 * active one; every catalogue call uses the active account's credentials.
 */
interface ProfileRepository {
    /** The active account's credentials, or null when no account is active (first run, logout). */
    suspend fun getCredentials(): XtreamCredentials?

    /**
     * After a successful sign-in: the account with the same server and user is updated, or a new
     * one named after the user is added; either way it becomes active.
     */
    suspend fun saveCredentials(credentials: XtreamCredentials)

    /** Returns the new account's id. */
    suspend fun addProfile(displayName: String, credentials: XtreamCredentials): String
    suspend fun renameProfile(profileId: String, displayName: String)
    suspend fun updateProfile(profileId: String, displayName: String, credentials: XtreamCredentials)

    /** Deleting the active account makes the first remaining one active (none if it was the last). */
    suspend fun deleteProfile(profileId: String)
    suspend fun setActiveProfile(profileId: String)
    suspend fun getActiveProfileId(): String?
    suspend fun getProfileById(profileId: String): SavedAccountProfile?

    /** In the order they were added. */
    suspend fun listSavedProfiles(): List<SavedAccountProfile>

    /** Logout: forgets every saved account and the active choice. */
    suspend fun clear()

    fun observeKillSwitchOnVpnDrop(): Flow<Boolean>
    suspend fun setKillSwitchOnVpnDrop(enabled: Boolean)
}
