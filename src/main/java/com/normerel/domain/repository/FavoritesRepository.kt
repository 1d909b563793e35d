package com.normerel.domain.repository

import kotlinx.coroutines.flow.Flow

/** Favourite ids per content type ("live", "vod", "series"). */
interface FavoritesRepository {
    fun observeFavoriteIds(type: String): Flow<Set<Int>>
    suspend fun toggleFavorite(type: String, id: Int)
}
