package com.normerel.domain.repository

import kotlinx.coroutines.flow.Flow

/**
 * The parental PIN and the categories and streams it guards. Locks only hold while a PIN is set,
 * so removing the PIN never leaves content behind a gate that cannot be opened.
 */
interface ParentalRepository {
    fun observeHasPin(): Flow<Boolean>
    suspend fun hasPin(): Boolean
    suspend fun setPin(pin: String)
    suspend fun verifyPin(pin: String): Boolean
    suspend fun clearPin()

    fun observeLockedCategories(): Flow<Set<String>>
    suspend fun setCategoryLocked(categoryId: String, locked: Boolean)
    fun observeLockedStreams(): Flow<Set<Int>>
    suspend fun setStreamLocked(streamId: Int, locked: Boolean)

    suspend fun isStreamLocked(streamId: Int): Boolean
    suspend fun isCategoryLocked(categoryId: String): Boolean
}
