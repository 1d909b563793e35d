/*
 * Thin bridge from the favourites contract to FavoriteDao: ids stream out per content type as a
 * set, and toggling is left wholly to the DAO.
 */
package com.normerel.data.repo

import com.normerel.data.db.FavoriteDao
import com.normerel.domain.repository.FavoritesRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class FavoritesRepositoryImpl @Inject constructor(
    private val dao: FavoriteDao,
) : FavoritesRepository {

    /**
     * Turning the list into a Set collapses duplicate ids and gives callers constant-time
     * membership checks.
     */
    override fun observeFavoriteIds(type: String): Flow<Set<Int>> = dao.observeIds(type).map { it.toSet() }

    override suspend fun toggleFavorite(type: String, id: Int) = dao.toggle(type, id)
}
