/*
 * Room access to per-profile EPG programme rows: bulk upsert, a live per-stream query ordered by
 * start time, and deletion of a whole profile's rows or just its ended ones.
 */
package com.normerel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface EpgDao {
    /**
     * REPLACE deletes and reinserts any row that conflicts on its key, so re-fetched programmes
     * overwrite earlier copies instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<EpgProgramEntity>)

    @Query(
        """
        SELECT * FROM epg_program
        WHERE profileId = :profileId AND streamId = :streamId
        ORDER BY startUtcMs
        """
    )
    fun observeForStream(
        profileId: Long,
        streamId: Int,
    ): Flow<List<EpgProgramEntity>>

    @Query("DELETE FROM epg_program WHERE profileId = :profileId")
    suspend fun clear(profileId: Long)

    /**
     * The comparison is strict, so a programme ending exactly at beforeMs is kept.
     */
    @Query("DELETE FROM epg_program WHERE profileId = :profileId AND endUtcMs < :beforeMs")
    suspend fun deleteOlderThan(profileId: Long, beforeMs: Long)
}
