package com.normerel.app.di

import android.content.Context
import com.normerel.vpn.OpenVpnTunnelEngine
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * One engine for the app: it holds the binding to the VPN service and the tunnel state every
     * screen observes.
     */
    @Provides
    @Singleton
    fun openVpnTunnelEngine(@ApplicationContext context: Context): OpenVpnTunnelEngine =
        OpenVpnTunnelEngine(context)
}
