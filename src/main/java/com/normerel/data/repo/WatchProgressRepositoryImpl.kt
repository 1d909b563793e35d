/*
 * Passes watch progress straight to WatchProgressDao, both to save an item's position and for the
 * live list of recently watched items, newest first.
 */
package com.normerel.data.repo

import com.normerel.data.db.WatchProgressDao
import com.normerel.domain.model.WatchProgress
import com.normerel.domain.repository.WatchProgressRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class WatchProgressRepositoryImpl @Inject constructor(
    private val dao: WatchProgressDao,
) : WatchProgressRepository {

    /**
     * The domain object is handed to the DAO unconverted.
     */
    override suspend fun save(progress: WatchProgress) = dao.upsert(progress)

    override fun observeRecent(limit: Int): Flow<List<WatchProgress>> = dao.observeRecent(limit)
}
