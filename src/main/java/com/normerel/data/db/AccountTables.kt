package com.normerel.data.db

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.normerel.domain.model.SavedAccountProfile
import com.normerel.domain.model.WatchProgress
import com.normerel.domain.model.XtreamCredentials
import kotlinx.coroutines.flow.Flow

// The user's own data: saved accounts, favourites and watch progress.

@Entity(tableName = "saved_profile")
data class ProfileEntity(
    @PrimaryKey val id: String,
    val displayName: String,
    val serverUrl: String,
    val username: String,
    val password: String,
) {
    fun toDomain() = SavedAccountProfile(id, displayName, XtreamCredentials(serverUrl, username, password))
}

/** rowid keeps the accounts in the order they were added: an update keeps its row's rowid. */
@Dao
interface ProfileDao {
    @Query("SELECT * FROM saved_profile ORDER BY rowid")
    suspend fun all(): List<ProfileEntity>

    @Query("SELECT * FROM saved_profile WHERE id = :id")
    suspend fun get(id: String): ProfileEntity?

    @Insert
    suspend fun insert(row: ProfileEntity)

    @Update
    suspend fun update(row: ProfileEntity)

    @Query("DELETE FROM saved_profile WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM saved_profile")
    suspend fun clear()
}

/** type is the content kind ("live", "vod", "series"); itemId its stream or series id. */
@Entity(tableName = "favorite", primaryKeys = ["type", "itemId"])
data class FavoriteEntity(val type: String, val itemId: Int)

@Dao
abstract class FavoriteDao {
    @Query("SELECT itemId FROM favorite WHERE type = :type")
    abstract fun observeIds(type: String): Flow<List<Int>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(row: FavoriteEntity)

    @Query("DELETE FROM favorite WHERE type = :type AND itemId = :itemId")
    abstract suspend fun delete(type: String, itemId: Int): Int

    /** Removes the favourite if it was there, else adds it. */
    @Transaction
    open suspend fun toggle(type: String, itemId: Int) {
        if (delete(type, itemId) == 0) insert(FavoriteEntity(type, itemId))
    }
}

/** The table behind WatchProgress; its DAO reads and writes the domain class directly. */
@Entity(tableName = "watch_progress", primaryKeys = ["kind", "streamId"])
data class WatchProgressEntity(
    val streamId: Int,
    val kind: String,
    val ext: String,
    val title: String,
    val positionMs: Long,
    val updatedAt: Long,
)

@Dao
interface WatchProgressDao {
    @Insert(entity = WatchProgressEntity::class, onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(progress: WatchProgress)

    @Query("SELECT * FROM watch_progress ORDER BY updatedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<WatchProgress>>
}
