package com.normerel.testing

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.room.Room
import com.normerel.data.db.NormeRelDatabase
import com.normerel.data.di.NetworkModule
import com.normerel.data.network.XtreamHostHolder
import com.normerel.data.prefs.AppPreferencesDataSource
import com.normerel.data.repo.AppPreferencesRepositoryImpl
import com.normerel.data.repo.FavoritesRepositoryImpl
import com.normerel.data.repo.ParentalRepositoryImpl
import com.normerel.data.repo.ProfileRepositoryImpl
import com.normerel.data.repo.SpeedTestRepositoryImpl
import com.normerel.data.repo.WatchProgressRepositoryImpl
import com.normerel.data.repo.XtreamRepositoryImpl
import com.normerel.data.xmltv.XmlTvParser
import com.normerel.domain.model.XtreamCredentials
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Polls [done] for up to 5 s, idling the rule between tries: repository replies resume on the main
 * looper, which Robolectric runs only while the test idles it (waitUntil alone does not).
 */
fun ComposeTestRule.pollUntil(done: () -> Boolean) {
    repeat(100) {
        waitForIdle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out waiting")
}

/**
 * The real data layer for a Robolectric test: Room in memory, the real DataStore, every
 * repository, and XtreamApi from NetworkModule aimed at [server], a MockWebServer answered by
 * [panel]. [signIn] saves [creds] as the active account. Call [close] in @After.
 *
 * Panel: "demo"/"demo" (else auth 0, "Invalid username or password"); live categories "1" News,
 * "2" Sports; streams 101 (epg "news.one", tv_archive 1), 102 ("news.one"), 201 ("sports.one");
 * VOD "10": 1001, 1002; series "20": 3001 with seasons 1 (2 episodes) and 2 (1); short EPG and
 * catch-up: "Morning News", "Noon News" from 1700000000 s; xmltv: 2 programmes on news.one
 * ("news.one 20", "news.one 21"), 1 on sports.one.
 */
class TestGraph(context: Context) {
    val server = MockWebServer().apply { dispatcher = panel; start() }
    val creds = XtreamCredentials(server.url("/").toString(), "demo", "demo")
    val db = Room.inMemoryDatabaseBuilder(context, NormeRelDatabase::class.java).allowMainThreadQueries().build()
    val prefs = AppPreferencesDataSource(context)
    val appPrefs = AppPreferencesRepositoryImpl(prefs)
    val hostHolder = XtreamHostHolder().apply { setFromUserInput(creds.serverUrl) }
    val client = NetworkModule.okHttpClient(hostHolder)
    val api = NetworkModule.xtreamApi(NetworkModule.retrofit(client))
    val xtream = XtreamRepositoryImpl(
        api, hostHolder, db.liveCategoryDao(), db.liveStreamDao(), db.vodCategoryDao(), db.vodStreamDao(),
        db.seriesCategoryDao(), db.seriesSummaryDao(), db.epgDao(), db.shortEpgCacheDao(), XmlTvParser(), prefs,
    )
    val profiles = ProfileRepositoryImpl(context, db.profileDao(), hostHolder)
    val favorites = FavoritesRepositoryImpl(db.favoriteDao())
    val parental = ParentalRepositoryImpl(prefs)
    val speedTest = SpeedTestRepositoryImpl(client)
    val watchProgress = WatchProgressRepositoryImpl(db.watchProgressDao())

    fun signIn() = runBlocking { profiles.saveCredentials(creds) }

    fun close() {
        db.close()
        server.shutdown()
    }

    companion object {
        private const val EPG = """{"epg_listings":[
            {"title":"TW9ybmluZyBOZXdz","start_timestamp":"1700000000","end_timestamp":"1700003600"},
            {"title":"Tm9vbiBOZXdz","start_timestamp":"1700003600","end_timestamp":"1700007200"}]}"""

        /** Rows as (category id, JSON); a category_id query keeps that category's rows. */
        private val catalogue = mapOf(
            "get_live_categories" to listOf("" to """{"category_id":"1","category_name":"News"}""",
                "" to """{"category_id":2,"category_name":"Sports"}"""),
            "get_live_streams" to listOf(
                "1" to """{"stream_id":101,"name":"News One","category_id":"1","epg_channel_id":"news.one","tv_archive":1}""",
                "1" to """{"stream_id":"102","name":"News HD","category_id":"1","epg_channel_id":"news.one"}""",
                "2" to """{"stream_id":201,"name":"Sports One","category_id":"2","epg_channel_id":"sports.one"}"""),
            "get_vod_categories" to listOf("" to """{"category_id":"10","category_name":"Movies"}"""),
            "get_vod_streams" to listOf("10" to """{"stream_id":1001,"name":"Film A","category_id":"10"}""",
                "10" to """{"stream_id":1002,"name":"Film B","category_id":"10","container_extension":"mkv"}"""),
            "get_series_categories" to listOf("" to """{"category_id":"20","category_name":"Drama"}"""),
            "get_series" to listOf("20" to """{"series_id":3001,"name":"Drama","category_id":"20"}"""),
        )

        private val answers = mapOf(
            null to """{"user_info":{"username":"demo","auth":1,"exp_date":"1999999999"},"server_info":{}}""",
            "get_series_info" to """{"info":{"name":"Drama","cast":"Ann, Bob","director":"Cy"},"episodes":{
                "2":[{"id":"3021","title":"S2E1","season":2}],"1":[{"id":"3011","season":1},{"id":"3012","season":1}]}}""",
            "get_short_epg" to EPG,
            "get_catchup_table" to EPG,
        )

        /** A programme of channel ch from hour h to h + 1 on 2023-11-14 UTC, titled "ch h". */
        private fun prog(ch: String, h: Int) = """<programme start="20231114${h}0000 +0000" """ +
            """stop="20231114${h + 1}0000 +0000" channel="$ch"><title>$ch $h</title></programme>"""

        private val xmltv = "<tv>${prog("news.one", 20)}${prog("news.one", 21)}${prog("sports.one", 20)}${prog("x", 20)}</tv>"

        /** Answers from the request's path and query, as a panel does. GET / is the speed test. */
        val panel = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val q = url::queryParameter
                val body = when {
                    url.encodedPath == "/" -> "ok"
                    q("username") != "demo" || q("password") != "demo" ->
                        """{"user_info":{"auth":0,"message":"Invalid username or password"}}"""
                    url.encodedPath == "/xmltv.php" -> xmltv
                    else -> catalogue[q("action")]?.filter { q("category_id") in setOf(null, it.first) }
                        ?.joinToString(",", "[", "]") { it.second } ?: answers.getValue(q("action"))
                }
                return MockResponse().setBody(body)
            }
        }
    }
}
