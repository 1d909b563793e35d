package com.normerel.domain.repository

/**
 * The active account's .ovpn profile, served by its panel. It is kept once fetched, so the VPN can
 * be started again without the panel, until [clearCachedOvpn] drops it on an account change.
 */
interface TsVpnRepository {
    /**
     * The cached profile, or the panel's when none is cached or [forceRefresh] is set. Fails with
     * the vpn_profile_missing text when there is no account or the panel has no profile for it.
     */
    suspend fun getOvpn(forceRefresh: Boolean = false): Result<String>

    /** The profile kept from the last fetch, without asking the panel. */
    fun cachedOvpn(): String?

    fun clearCachedOvpn()
}
