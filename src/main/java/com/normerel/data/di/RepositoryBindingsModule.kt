/*
 * Binds each domain repository interface to its data-layer implementation in Hilt's
 * application-wide singleton component. Injecting an interface such as ProfileRepository therefore
 * yields the matching Impl class. Each binding is scoped @Singleton, so all consumers share one
 * instance per interface for the life of the application. The @Binds methods have no bodies.
 * Dagger builds each implementation through its own injectable constructor, so each Impl class
 * must be constructible by Dagger for the graph to compile.
 */
package com.normerel.data.di

import com.normerel.data.network.TsVpnRepositoryImpl
import com.normerel.data.repo.AppPreferencesRepositoryImpl
import com.normerel.data.repo.FavoritesRepositoryImpl
import com.normerel.data.repo.ParentalRepositoryImpl
import com.normerel.data.repo.ProfileRepositoryImpl
import com.normerel.data.repo.SpeedTestRepositoryImpl
import com.normerel.data.repo.WatchProgressRepositoryImpl
import com.normerel.data.repo.XtreamRepositoryImpl
import com.normerel.domain.repository.AppPreferencesRepository
import com.normerel.domain.repository.FavoritesRepository
import com.normerel.domain.repository.ParentalRepository
import com.normerel.domain.repository.ProfileRepository
import com.normerel.domain.repository.SpeedTestRepository
import com.normerel.domain.repository.TsVpnRepository
import com.normerel.domain.repository.WatchProgressRepository
import com.normerel.domain.repository.XtreamRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryBindingsModule {
    /**
     * This is the instance that receives the playlist name SplashViewModel writes at startup.
     */
    @Binds
    @Singleton
    abstract fun appPreferencesRepository(impl: AppPreferencesRepositoryImpl): AppPreferencesRepository

    @Binds
    @Singleton
    abstract fun parentalRepository(impl: ParentalRepositoryImpl): ParentalRepository

    @Binds
    @Singleton
    abstract fun speedTestRepository(impl: SpeedTestRepositoryImpl): SpeedTestRepository

    @Binds
    @Singleton
    abstract fun watchProgressRepository(impl: WatchProgressRepositoryImpl): WatchProgressRepository

    /**
     * SplashViewModel receives this binding for its credential, active-profile and profile lookups
     * during boot.
     */
    @Binds
    @Singleton
    abstract fun profileRepository(impl: ProfileRepositoryImpl): ProfileRepository

    @Binds
    @Singleton
    abstract fun favoritesRepository(impl: FavoritesRepositoryImpl): FavoritesRepository

    @Binds
    @Singleton
    abstract fun xtreamRepository(impl: XtreamRepositoryImpl): XtreamRepository

    /**
     * Unlike the other implementations, this one lives in the network package, yet it is bound and
     * scoped the same way.
     */
    @Binds
    @Singleton
    abstract fun tsVpnRepository(impl: TsVpnRepositoryImpl): TsVpnRepository
}
