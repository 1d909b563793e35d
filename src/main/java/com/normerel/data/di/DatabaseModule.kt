/*
 * Hilt wiring that builds the Room database once per app process, as the file "normerel.db" under
 * the application context, and hands out each of its DAOs as a singleton. Repositories get their
 * DAOs by injection and never hold the database itself.
 */
package com.normerel.data.di

import android.content.Context
import androidx.room.Room
import com.normerel.data.db.NormeRelDatabase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Because the module is installed in SingletonComponent, the database and every DAO live as long
 * as the application, and all repositories share the same instances.
 */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /** The catalogue is re-synced from the panel, so there is no migration to keep yet. */
    @Provides
    @Singleton
    fun database(@ApplicationContext context: Context): NormeRelDatabase =
        Room.databaseBuilder(context, NormeRelDatabase::class.java, "normerel.db").build()

    /**
     * Each provider forwards to the database's accessor with no declared return type. The bound
     * type is inferred from the accessor, so changing an accessor's return type changes what Hilt
     * injects.
     */
    @Provides @Singleton fun liveCategoryDao(db: NormeRelDatabase) = db.liveCategoryDao()
    @Provides @Singleton fun liveStreamDao(db: NormeRelDatabase) = db.liveStreamDao()
    @Provides @Singleton fun vodCategoryDao(db: NormeRelDatabase) = db.vodCategoryDao()
    @Provides @Singleton fun vodStreamDao(db: NormeRelDatabase) = db.vodStreamDao()
    @Provides @Singleton fun seriesCategoryDao(db: NormeRelDatabase) = db.seriesCategoryDao()
    @Provides @Singleton fun seriesSummaryDao(db: NormeRelDatabase) = db.seriesSummaryDao()
    @Provides @Singleton fun shortEpgCacheDao(db: NormeRelDatabase) = db.shortEpgCacheDao()
    @Provides @Singleton fun epgDao(db: NormeRelDatabase) = db.epgDao()
    @Provides @Singleton fun profileDao(db: NormeRelDatabase) = db.profileDao()
    @Provides @Singleton fun favoriteDao(db: NormeRelDatabase) = db.favoriteDao()
    @Provides @Singleton fun watchProgressDao(db: NormeRelDatabase) = db.watchProgressDao()
}
