/*
 * Room DAOs for the catalogue tables, each keyed by a profile id. CatalogDao builds a
 * transactional replace from two steps that each table fills in: deleteProfile with its own query,
 * then insertAll. CategorizedDao does the same for one category of the stream and series tables.
 * Each observe query returns a Room Flow that emits again when its table changes, so screens see
 * whatever the last replace committed.
 */
package com.normerel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * Writes shared by the catalogue tables. A sync deletes and inserts in one transaction, so an
 * observer never sees a half-replaced list.
 */
abstract class CatalogDao<T> {
    /**
     * REPLACE overwrites a row whose primary key already exists: a second row with profileId 1 and
     * streamId 42 takes the place of the first instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAll(rows: List<T>)

    abstract suspend fun deleteProfile(profileId: Long)

    /**
     * Deleting first drops rows the panel no longer lists. Both steps share one transaction, so if
     * insertAll throws, the delete rolls back too. An empty list just empties the profile.
     */
    @Transaction
    open suspend fun replaceAll(profileId: Long, rows: List<T>) {
        deleteProfile(profileId)
        insertAll(rows)
    }
}

/** Stream-like tables can also be synced one category at a time. */
abstract class CategorizedDao<T> : CatalogDao<T>() {
    abstract suspend fun deleteCategory(profileId: Long, categoryId: String)

    /**
     * Only this category's rows are deleted. A row whose key already exists under another category
     * is overwritten by REPLACE, so it moves into this one.
     */
    @Transaction
    open suspend fun replaceCategory(profileId: Long, categoryId: String, rows: List<T>) {
        deleteCategory(profileId, categoryId)
        insertAll(rows)
    }
}

// In observe(profileId, categoryId) a null category id means every row of the profile.

@Dao
abstract class LiveCategoryDao : CatalogDao<LiveCategoryEntity>() {
    @Query("DELETE FROM live_category WHERE profileId = :profileId")
    abstract override suspend fun deleteProfile(profileId: Long)

    @Query("SELECT * FROM live_category WHERE profileId = :profileId ORDER BY sortOrder")
    abstract fun observe(profileId: Long): Flow<List<LiveCategoryEntity>>
}

@Dao
abstract class LiveStreamDao : CategorizedDao<LiveStreamEntity>() {
    @Query("DELETE FROM live_stream WHERE profileId = :profileId")
    abstract override suspend fun deleteProfile(profileId: Long)

    @Query("DELETE FROM live_stream WHERE profileId = :profileId AND categoryId = :categoryId")
    abstract override suspend fun deleteCategory(profileId: Long, categoryId: String)

    /**
     * A null categoryId makes the IS NULL test true for every row, so the whole profile is
     * returned. With "5", only rows whose categoryId is "5" match, and rows with a null categoryId
     * never do.
     */
    @Query(
        """
        SELECT * FROM live_stream
        WHERE profileId = :profileId AND (:categoryId IS NULL OR categoryId = :categoryId)
        ORDER BY position
        """
    )
    /**
     * Live streams sort by position, the column LiveStreamEntity uses for the panel's order.
     */
    abstract fun observe(profileId: Long, categoryId: String?): Flow<List<LiveStreamEntity>>

    /** The streams an XMLTV import can attach programmes to. */
    @Query("SELECT * FROM live_stream WHERE profileId = :profileId AND epgChannelId IS NOT NULL")
    abstract suspend fun withEpgChannel(profileId: Long): List<LiveStreamEntity>
}

@Dao
abstract class VodCategoryDao : CatalogDao<VodCategoryEntity>() {
    @Query("DELETE FROM vod_category WHERE profileId = :profileId")
    abstract override suspend fun deleteProfile(profileId: Long)

    @Query("SELECT * FROM vod_category WHERE profileId = :profileId ORDER BY sortOrder")
    abstract fun observe(profileId: Long): Flow<List<VodCategoryEntity>>
}

@Dao
abstract class VodStreamDao : CategorizedDao<VodStreamEntity>() {
    @Query("DELETE FROM vod_stream WHERE profileId = :profileId")
    abstract override suspend fun deleteProfile(profileId: Long)

    @Query("DELETE FROM vod_stream WHERE profileId = :profileId AND categoryId = :categoryId")
    abstract override suspend fun deleteCategory(profileId: Long, categoryId: String)

    @Query(
        """
        SELECT * FROM vod_stream
        WHERE profileId = :profileId AND (:categoryId IS NULL OR categoryId = :categoryId)
        ORDER BY sortOrder
        """
    )
    abstract fun observe(profileId: Long, categoryId: String?): Flow<List<VodStreamEntity>>
}

@Dao
abstract class SeriesCategoryDao : CatalogDao<SeriesCategoryEntity>() {
    @Query("DELETE FROM series_category WHERE profileId = :profileId")
    abstract override suspend fun deleteProfile(profileId: Long)

    @Query("SELECT * FROM series_category WHERE profileId = :profileId ORDER BY sortOrder")
    abstract fun observe(profileId: Long): Flow<List<SeriesCategoryEntity>>
}

@Dao
abstract class SeriesSummaryDao : CategorizedDao<SeriesSummaryEntity>() {
    @Query("DELETE FROM series_summary WHERE profileId = :profileId")
    abstract override suspend fun deleteProfile(profileId: Long)

    @Query("DELETE FROM series_summary WHERE profileId = :profileId AND categoryId = :categoryId")
    abstract override suspend fun deleteCategory(profileId: Long, categoryId: String)

    @Query(
        """
        SELECT * FROM series_summary
        WHERE profileId = :profileId AND (:categoryId IS NULL OR categoryId = :categoryId)
        ORDER BY sortOrder
        """
    )
    abstract fun observe(profileId: Long, categoryId: String?): Flow<List<SeriesSummaryEntity>>
}

@Dao
interface ShortEpgCacheDao {
    /**
     * `limit` is quoted because LIMIT is an SQL keyword. Matching it to maxItems means an answer
     * cached for 4 items is not reused when 10 are asked for.
     */
    @Query(
        "SELECT * FROM short_epg_cache WHERE profileId = :profileId AND streamId = :streamId AND `limit` = :maxItems"
    )
    /**
     * Null when no row matches all three keys.
     */
    suspend fun get(profileId: Long, streamId: Int, maxItems: Int): ShortEpgCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: ShortEpgCacheEntity)

    /**
     * Removes every cached row of one profile, whatever its stream or limit.
     */
    @Query("DELETE FROM short_epg_cache WHERE profileId = :profileId")
    suspend fun clearProfile(profileId: Long)
}
