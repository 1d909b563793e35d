package com.normerel.data.network

import android.content.Context
import com.normerel.app.R
import com.normerel.domain.repository.ProfileRepository
import com.normerel.domain.repository.TsVpnRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

@Singleton
class TsVpnRepositoryImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: XtreamApi,
    private val hostHolder: XtreamHostHolder,
    private val profileRepository: ProfileRepository,
) : TsVpnRepository {

    // Kept in memory only: after a restart the panel is asked again, and no old account's profile
    // can outlive an account change that happened while the app was closed.
    @Volatile private var cached: String? = null

    override suspend fun getOvpn(forceRefresh: Boolean): Result<String> {
        if (!forceRefresh) cached?.let { return Result.success(it) }
        val missing = Result.failure<String>(IllegalStateException(context.getString(R.string.vpn_profile_missing)))
        val credentials = profileRepository.getCredentials() ?: return missing
        return withContext(Dispatchers.IO) {
            runCatching {
                // The host may not be set yet when the VPN screen is the first thing opened.
                hostHolder.setFromUserInput(credentials.serverUrl)
                api.ovpn(credentials.username, credentials.password).string()
            }.fold(
                onSuccess = { text ->
                    if (text.isBlank()) missing else Result.success(text).also { cached = text }
                },
                // The panel answers 404 for an account without a profile.
                onFailure = { e -> if (e is HttpException && e.code() == 404) missing else Result.failure(e) },
            )
        }
    }

    override fun cachedOvpn(): String? = cached

    override fun clearCachedOvpn() {
        cached = null
    }
}
