/*
 * Implements the parental lock on top of AppPreferencesDataSource. The PIN is stored and compared
 * as a hex SHA-256 digest, and locked category and stream ids are kept as sets that are read,
 * changed and written back whole. The isLocked checks consult hasPin first, so clearing the PIN
 * unlocks everything while the stored sets stay as they were.
 */
package com.normerel.data.repo

import com.normerel.data.prefs.AppPreferencesDataSource
import com.normerel.domain.repository.ParentalRepository
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Only the PIN's SHA-256 hash is stored, so the settings file never holds the PIN itself. */
@Singleton
class ParentalRepositoryImpl @Inject constructor(
    private val prefs: AppPreferencesDataSource,
) : ParentalRepository {

    override fun observeHasPin(): Flow<Boolean> = prefs.pinHash.map { it != null }

    override suspend fun hasPin(): Boolean = prefs.pinHash.first() != null

    override suspend fun setPin(pin: String) = prefs.setPinHash(sha256(pin))

    /**
     * Hashes the attempt and compares digests. With no PIN stored the left side is null and never
     * equals a hash, so every attempt then fails.
     */
    override suspend fun verifyPin(pin: String): Boolean = prefs.pinHash.first() == sha256(pin)

    override suspend fun clearPin() = prefs.setPinHash(null)

    override fun observeLockedCategories(): Flow<Set<String>> = prefs.lockedCategories

    override suspend fun setCategoryLocked(categoryId: String, locked: Boolean) {
        // Locking an id that is already locked, or unlocking one that is absent, writes back an
        // unchanged set, since Set plus and minus ignore duplicates and missing items.
        val ids = prefs.lockedCategories.first()
        prefs.setLockedCategories(if (locked) ids + categoryId else ids - categoryId)
    }

    override fun observeLockedStreams(): Flow<Set<Int>> = prefs.lockedStreams

    override suspend fun setStreamLocked(streamId: Int, locked: Boolean) {
        val ids = prefs.lockedStreams.first()
        prefs.setLockedStreams(if (locked) ids + streamId else ids - streamId)
    }

    /**
     * Short-circuits on hasPin: stream 7 in the locked set with no PIN stored returns false.
     */
    override suspend fun isStreamLocked(streamId: Int): Boolean =
        hasPin() && streamId in prefs.lockedStreams.first()

    override suspend fun isCategoryLocked(categoryId: String): Boolean =
        hasPin() && categoryId in prefs.lockedCategories.first()

    /**
     * Each digest byte becomes two lower-case hex digits, so the stored value is always 64
     * characters. toByteArray encodes the PIN as UTF-8.
     */
    private fun sha256(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
}
