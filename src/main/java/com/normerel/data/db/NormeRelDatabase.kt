/*
 * Declares the app's one Room database of eleven tables: the panel catalogue, the EPG caches,
 * saved accounts, favourites and watch progress. Each table is reached through its own DAO
 * accessor, which Room implements at build time.
 */
package com.normerel.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * This is version 1 and no schema is exported. DatabaseModule's builder sets no migrations and no
 * fallback, so changing an entity and raising the version needs one of them added there.
 */
@Database(
    entities = [
        LiveCategoryEntity::class, LiveStreamEntity::class, VodCategoryEntity::class,
        VodStreamEntity::class, SeriesCategoryEntity::class, SeriesSummaryEntity::class,
        ShortEpgCacheEntity::class, EpgProgramEntity::class, ProfileEntity::class,
        FavoriteEntity::class, WatchProgressEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class NormeRelDatabase : RoomDatabase() {
    abstract fun liveCategoryDao(): LiveCategoryDao
    abstract fun liveStreamDao(): LiveStreamDao
    abstract fun vodCategoryDao(): VodCategoryDao
    abstract fun vodStreamDao(): VodStreamDao
    abstract fun seriesCategoryDao(): SeriesCategoryDao
    abstract fun seriesSummaryDao(): SeriesSummaryDao
    abstract fun shortEpgCacheDao(): ShortEpgCacheDao
    abstract fun epgDao(): EpgDao
    abstract fun profileDao(): ProfileDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun watchProgressDao(): WatchProgressDao
}
