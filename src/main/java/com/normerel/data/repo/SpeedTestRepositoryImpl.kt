package com.normerel.data.repo

import com.normerel.data.network.XtreamHostHolder
import com.normerel.domain.repository.SpeedTestRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Times one GET / with plain OkHttp rather than XtreamApi: any HTTP answer, a 404 included,
 * shows the panel is reachable, while Retrofit would turn it into an error.
 */
@Singleton
class SpeedTestRepositoryImpl @Inject constructor(
    private val client: OkHttpClient,
) : SpeedTestRepository {

    override suspend fun pingPanel(serverUrl: String): Result<Long> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(XtreamHostHolder.parse(serverUrl).resolve("/")!!).build()
            val start = System.nanoTime()
            client.newCall(request).execute().close()
            (System.nanoTime() - start) / 1_000_000L
        }
    }
}
