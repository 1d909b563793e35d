package com.normerel.domain.repository

import com.normerel.domain.model.WatchProgress
import kotlinx.coroutines.flow.Flow

interface WatchProgressRepository {
    /** One row per item (kind + streamId): saving again replaces its position and time. */
    suspend fun save(progress: WatchProgress)

    /** Most recently watched first. */
    fun observeRecent(limit: Int = 20): Flow<List<WatchProgress>>
}
