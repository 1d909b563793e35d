/*
 * Syncs an Xtream-style player API into local Room tables and reads those tables back as domain
 * models. The suspend methods switch to Dispatchers.IO and, except clearShortEpgCache, wrap their
 * work in runCatching so that failures come back as a Result. Sync methods take the loosely typed
 * JSON body, turn each usable row into an entity and hand the list to a DAO. The observe methods
 * map DAO flows to domain types. Every read and write is scoped to one fixed profile id. Only
 * login sets the host holder from a user-entered server URL.
 */
package com.normerel.data.repo

import android.util.Base64
import com.normerel.data.db.EpgDao
import com.normerel.data.db.LiveCategoryDao
import com.normerel.data.db.LiveCategoryEntity
import com.normerel.data.db.LiveStreamDao
import com.normerel.data.db.LiveStreamEntity
import com.normerel.data.db.SeriesCategoryDao
import com.normerel.data.db.SeriesCategoryEntity
import com.normerel.data.db.SeriesSummaryDao
import com.normerel.data.db.SeriesSummaryEntity
import com.normerel.data.db.ShortEpgCacheDao
import com.normerel.data.db.ShortEpgCacheEntity
import com.normerel.data.db.VodCategoryDao
import com.normerel.data.db.VodCategoryEntity
import com.normerel.data.db.VodStreamDao
import com.normerel.data.db.VodStreamEntity
import com.normerel.data.network.XtreamApi
import com.normerel.data.network.XtreamHostHolder
import com.normerel.data.network.XtreamJson
import com.normerel.data.prefs.AppPreferencesDataSource
import com.normerel.data.xmltv.XmlTvParser
import com.normerel.domain.model.CatchupWindow
import com.normerel.domain.model.EpgEntry
import com.normerel.domain.model.Episode
import com.normerel.domain.model.LiveCategory
import com.normerel.domain.model.LiveStream
import com.normerel.domain.model.SeriesCategory
import com.normerel.domain.model.SeriesDetail
import com.normerel.domain.model.SeriesSummary
import com.normerel.domain.model.ServerInfo
import com.normerel.domain.model.UserInfo
import com.normerel.domain.model.VodCategory
import com.normerel.domain.model.VodStream
import com.normerel.domain.model.XtreamCredentials
import com.normerel.domain.repository.XtreamRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Repository over the player API, the XMLTV endpoint and the per-profile DAOs. The private
 * JsonObject helpers at the bottom tolerate fields that arrive as either numbers or strings.
 */
@Singleton
class XtreamRepositoryImpl @Inject constructor(
    private val api: XtreamApi,
    private val hostHolder: XtreamHostHolder,
    private val liveCategoryDao: LiveCategoryDao,
    private val liveStreamDao: LiveStreamDao,
    private val vodCategoryDao: VodCategoryDao,
    private val vodStreamDao: VodStreamDao,
    private val seriesCategoryDao: SeriesCategoryDao,
    private val seriesSummaryDao: SeriesSummaryDao,
    private val epgDao: EpgDao,
    private val shortEpgCacheDao: ShortEpgCacheDao,
    private val xmlTvParser: XmlTvParser,
    private val appPrefs: AppPreferencesDataSource,
) : XtreamRepository {

    /**
     * Always ACTIVE_PROFILE (1). It is passed to every DAO call, so data written here is visible
     * only through the same id.
     */
    private val profileId = ACTIVE_PROFILE

    /**
     * Authenticates by calling the player API with no action and reading the user_info and
     * server_info objects from the reply.
     */
    override suspend fun login(
        credentials: XtreamCredentials,
    ): Result<Pair<UserInfo, ServerInfo>> = withContext(Dispatchers.IO) {
        runCatching {
            // The holder is updated before the request, and nothing resets it if the login then
            // fails.
            hostHolder.setFromUserInput(credentials.serverUrl)
            val body = api.playerApi(
                username = credentials.username,
                password = credentials.password,
                action = null,
            ).string()
            // .jsonObject throws when the root is not an object, so an array or primitive reply
            // becomes a failed Result.
            val root = XtreamJson.parseRoot(body).jsonObject
            val user = root["user_info"]?.jsonObject ?: error("Invalid response: missing user_info")
            val auth = user["auth"]?.jsonPrimitive?.contentOrNull
            // Only "0" or "false" count as a rejection. A missing auth field or any other value,
            // such as "1", lets the login continue to server_info.
            if (auth == "0" || auth == "false") {
                error(user["message"]?.jsonPrimitive?.contentOrNull ?: "Authentication failed")
            }
            val server = root["server_info"]?.jsonObject ?: error("Invalid response: missing server_info")
            // Fields come through the string helper, so numeric JSON values such as
            // max_connections 2 arrive as "2".
            val userInfo = UserInfo(
                username = user.string("username") ?: credentials.username,
                status = user.string("status"),
                expDate = user.string("exp_date"),
                maxConnections = user.string("max_connections"),
                activeConnections = user.string("active_cons"),
                allowedOutputFormats = user.arrayOfStrings("allowed_output_formats"),
            )
            // url falls back to the entered server URL and port to "80". A non-numeric
            // timestamp_now becomes null rather than an error.
            val info = ServerInfo(
                url = server.string("url") ?: credentials.serverUrl,
                port = server.string("port") ?: "80",
                httpsPort = server.string("https_port"),
                protocol = server.string("server_protocol"),
                timezone = server.string("timezone"),
                timestampNow = server.string("timestamp_now")?.toLongOrNull(),
            )
            // Storing the expiry date is best effort; a failure here does not fail the login.
            runCatching { appPrefs.setXtreamExpDate(userInfo.expDate) }
            userInfo to info
        }
    }

    /**
     * The index from mapIndexedNotNull is the position in the raw array, so skipped rows leave
     * gaps. Rows [valid, no id, valid] get sortOrder 0 and 2.
     */
    override suspend fun syncLiveCategories(credentials: XtreamCredentials): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val rows = fetchActionArray(credentials, action = "get_live_categories")
                val entities = rows.mapIndexedNotNull { index, el ->
                    val o = el as? JsonObject ?: return@mapIndexedNotNull null
                    val id = o.categoryIdString("category_id") ?: return@mapIndexedNotNull null
                    LiveCategoryEntity(
                        profileId = profileId,
                        categoryId = id,
                        categoryName = o.string("category_name").orEmpty(),
                        sortOrder = index,
                    )
                }
                // Runs only after every row has parsed. A fetch or parse failure throws before
                // this, so the DAO is not touched.
                liveCategoryDao.replaceAll(profileId, entities)
            }
        }

    /**
     * With a categoryId only that category is requested and written through replaceCategory. With
     * null the whole list goes through replaceAll.
     */
    override suspend fun syncLiveStreams(
        credentials: XtreamCredentials,
        categoryId: String?,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val rows = fetchActionArray(
                credentials,
                action = "get_live_streams",
                categoryId = categoryId,
            )
            // Rows without an object shape or a readable stream_id are dropped by parseLiveStream
            // returning null.
            val entities = rows.mapIndexedNotNull { index, el ->
                parseLiveStream(el, index)
            }
            if (categoryId != null) {
                liveStreamDao.replaceCategory(profileId, categoryId, entities)
            } else {
                liveStreamDao.replaceAll(profileId, entities)
            }
        }
    }

    override suspend fun syncVodCategories(credentials: XtreamCredentials): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val rows = fetchActionArray(credentials, action = "get_vod_categories")
                val entities = rows.mapIndexedNotNull { index, el ->
                    val o = el as? JsonObject ?: return@mapIndexedNotNull null
                    val id = o.categoryIdString("category_id") ?: return@mapIndexedNotNull null
                    VodCategoryEntity(
                        profileId = profileId,
                        categoryId = id,
                        categoryName = o.string("category_name").orEmpty(),
                        sortOrder = index,
                    )
                }
                vodCategoryDao.replaceAll(profileId, entities)
            }
        }

    /**
     * Same flow as syncLiveStreams for movies. A missing or blank container_extension becomes
     * "mp4".
     */
    override suspend fun syncVodStreams(
        credentials: XtreamCredentials,
        categoryId: String?,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val rows = fetchActionArray(
                credentials,
                action = "get_vod_streams",
                categoryId = categoryId,
            )
            val entities = rows.mapIndexedNotNull { index, el ->
                val o = el as? JsonObject ?: return@mapIndexedNotNull null
                // stream_id may be a JSON number or a numeric string. Anything else, such as
                // "12a", drops the row.
                val streamId = o.int("stream_id") ?: return@mapIndexedNotNull null
                VodStreamEntity(
                    profileId = profileId,
                    streamId = streamId,
                    name = o.string("name").orEmpty(),
                    iconUrl = o.string("stream_icon"),
                    categoryId = o.categoryIdString("category_id"),
                    containerExtension = o.string("container_extension").orEmpty().ifBlank { "mp4" },
                    sortOrder = index,
                )
            }
            if (categoryId != null) {
                vodStreamDao.replaceCategory(profileId, categoryId, entities)
            } else {
                vodStreamDao.replaceAll(profileId, entities)
            }
        }
    }

    /**
     * Same pattern as the live and VOD category syncs, written to the series category table.
     */
    override suspend fun syncSeriesCategories(credentials: XtreamCredentials): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val rows = fetchActionArray(credentials, action = "get_series_categories")
                val entities = rows.mapIndexedNotNull { index, el ->
                    val o = el as? JsonObject ?: return@mapIndexedNotNull null
                    val id = o.categoryIdString("category_id") ?: return@mapIndexedNotNull null
                    SeriesCategoryEntity(
                        profileId = profileId,
                        categoryId = id,
                        categoryName = o.string("category_name").orEmpty(),
                        sortOrder = index,
                    )
                }
                seriesCategoryDao.replaceAll(profileId, entities)
            }
        }

    /**
     * Series summaries keyed by series_id. The category argument chooses between replaceCategory
     * and replaceAll, as with streams.
     */
    override suspend fun syncSeries(
        credentials: XtreamCredentials,
        categoryId: String?,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val rows = fetchActionArray(
                credentials,
                action = "get_series",
                categoryId = categoryId,
            )
            val entities = rows.mapIndexedNotNull { index, el ->
                val o = el as? JsonObject ?: return@mapIndexedNotNull null
                val seriesId = o.int("series_id") ?: return@mapIndexedNotNull null
                SeriesSummaryEntity(
                    profileId = profileId,
                    seriesId = seriesId,
                    name = o.string("name").orEmpty(),
                    coverUrl = o.string("cover"),
                    plot = o.string("plot"),
                    categoryId = o.categoryIdString("category_id"),
                    rating = o.string("rating"),
                    sortOrder = index,
                )
            }
            if (categoryId != null) {
                seriesSummaryDao.replaceCategory(profileId, categoryId, entities)
            } else {
                seriesSummaryDao.replaceAll(profileId, entities)
            }
        }
    }

    /**
     * Builds a SeriesDetail from get_series_info. It accepts episodes either grouped by season in
     * an object or as one flat array, and returns seasons in numeric order.
     */
    override suspend fun fetchSeriesDetail(
        credentials: XtreamCredentials,
        seriesId: Int,
    ): Result<SeriesDetail> = withContext(Dispatchers.IO) {
        runCatching {
            val body = api.playerApi(
                username = credentials.username,
                password = credentials.password,
                action = "get_series_info",
                seriesId = seriesId.toString(),
            ).string()
            // A root that is not an object throws here and fails the Result. A missing info object
            // only leaves the optional fields null.
            val root = XtreamJson.parseRoot(body).jsonObject
            val info = root["info"]?.jsonObject
            // The name is looked up in info, then at the root, and finally falls back to "Series".
            val name = info?.string("name") ?: root.string("name") ?: "Series"
            val cover = info?.string("cover")
            val plot = info?.string("plot")?.takeIf { it.isNotBlank() }
            val cast = info?.string("cast")?.takeIf { it.isNotBlank() }
            val director = info?.string("director")?.takeIf { it.isNotBlank() }
            val genre = info?.string("genre")?.takeIf { it.isNotBlank() }
            // The three key spellings are tried in order, and the first one present wins even if
            // it is blank. A blank value is then turned into null.
            val releaseDate = (info?.string("releaseDate")
                ?: info?.string("releasedate")
                ?: info?.string("release_date"))?.takeIf { it.isNotBlank() }
            // A rating of "0" is treated as absent, the same as a blank one.
            val rating = info?.string("rating")?.takeIf { it.isNotBlank() && it != "0" }
            val episodeRunTime = info?.string("episode_run_time")?.takeIf { it.isNotBlank() }
            // Season keys are strings mapped to episode lists. Seeding from the seasons array only
            // adds empty lists, and these are dropped later unless an episode lands in them.
            val bySeason = linkedMapOf<String, MutableList<Episode>>()
            root["seasons"]?.let { seasonsEl ->
                (seasonsEl as? JsonArray)?.forEach { el ->
                    val o = el as? JsonObject ?: return@forEach
                    // Tries season_number as a string, then as an int, then number. The string
                    // helper already returns numeric content as text, so a plain 3 is caught by
                    // the first lookup.
                    val seasonKey = o.string("season_number")
                        ?: o.int("season_number")?.toString()
                        ?: o.int("number")?.toString()
                        ?: o.string("number")
                        ?: return@forEach
                    bySeason.getOrPut(seasonKey) { mutableListOf() }
                }
            }
            val episodesEl = root["episodes"]
            // Object shape: each key is a season and each value is an array or object of episodes.
            // The key is only a fallback, because addEpisode prefers the episode's own season
            // field.
            if (episodesEl is JsonObject) {
                episodesEl.forEach { (seasonKeyFromBody, value) ->
                    when (value) {
                        is JsonArray -> value.forEach { epEl ->
                            (epEl as? JsonObject)?.let { ep ->
                                addEpisode(bySeason, ep, seasonKeyFromBody)
                            }
                        }
                        is JsonObject -> value.forEach { (_, epEl) ->
                            (epEl as? JsonObject)?.let { ep ->
                                addEpisode(bySeason, ep, seasonKeyFromBody)
                            }
                        }
                        else -> Unit
                    }
                }
            } else if (episodesEl is JsonArray) {
                // Flat array shape: the season comes from the episode and defaults to "1".
                // addEpisode reads the season again, so this key matters only when the field is
                // absent.
                episodesEl.forEach { epEl ->
                    (epEl as? JsonObject)?.let { ep ->
                        val seasonKey = ep.string("season")
                            ?: ep.int("season")?.toString()
                            ?: "1"
                        addEpisode(bySeason, ep, seasonKey)
                    }
                }
            }
            // Empty seasons are removed and the rest are sorted by seasonSortKey, then by the raw
            // key. "2", "10" and "Specials" sort as 2, 10, then last. "01" and "1" tie on 1 and
            // are ordered by string.
            val episodesBySeason = LinkedHashMap<String, List<Episode>>()
            bySeason.filter { it.value.isNotEmpty() }
                .entries
                .sortedWith(
                    compareBy<Map.Entry<String, List<Episode>>> { entry ->
                        seasonSortKey(entry.key)
                    }.thenBy { it.key },
                )
                .forEach { entry -> episodesBySeason[entry.key] = entry.value }
            SeriesDetail(
                seriesId = seriesId,
                name = name,
                coverUrl = cover,
                plot = plot,
                cast = cast,
                director = director,
                genre = genre,
                releaseDate = releaseDate,
                rating = rating,
                episodeRunTime = episodeRunTime,
                episodesBySeason = episodesBySeason,
                categoryId = info?.categoryIdString("category_id"),
            )
        }
    }

    /**
     * Removes every cached short-EPG payload for this profile, so the next fetchShortEpg goes to
     * the network.
     */
    override suspend fun clearShortEpgCache() {
        withContext(Dispatchers.IO) {
            shortEpgCacheDao.clearProfile(profileId)
        }
    }

    /**
     * The cache is keyed by profile, stream and limit. A cached payload younger than
     * SHORT_EPG_CACHE_TTL_MS is parsed again instead of fetched, and the raw body is stored rather
     * than parsed entries.
     */
    override suspend fun fetchShortEpg(
        credentials: XtreamCredentials,
        streamId: Int,
        limit: Int,
    ): Result<List<EpgEntry>> = withContext(Dispatchers.IO) {
        runCatching {
            val now = System.currentTimeMillis()
            val cached = shortEpgCacheDao.get(profileId, streamId, limit)
            // A payload fetched 4 minutes ago is reused, while one 5 minutes or older is
            // refetched. A fetchedAtMs later than now gives a negative age, which also counts as
            // fresh.
            if (cached != null && now - cached.fetchedAtMs < SHORT_EPG_CACHE_TTL_MS) {
                return@runCatching parseShortEpgPayload(cached.payloadJson)
            }
            val body = api.playerApi(
                username = credentials.username,
                password = credentials.password,
                action = "get_short_epg",
                streamId = streamId.toString(),
                limit = limit.toString(),
            ).string()
            // Parsing runs before the upsert, so a body that fails to parse throws and is never
            // cached.
            val entries = parseShortEpgPayload(body)
            shortEpgCacheDao.upsert(
                ShortEpgCacheEntity(
                    profileId = profileId,
                    streamId = streamId,
                    limit = limit,
                    fetchedAtMs = now,
                    payloadJson = body,
                ),
            )
            entries
        }
    }

    /**
     * Requests archived programme windows between two epoch-millisecond bounds. The bounds are
     * sent as whole seconds, so 12_999 ms becomes "12".
     */
    override suspend fun fetchCatchupTable(
        credentials: XtreamCredentials,
        streamId: Int,
        start: Long,
        end: Long,
    ): Result<List<CatchupWindow>> = withContext(Dispatchers.IO) {
        runCatching {
            // A failed request yields an empty table rather than an error.
            val body = runCatching {
                api.playerApi(
                    username = credentials.username,
                    password = credentials.password,
                    action = "get_catchup_table",
                    streamId = streamId.toString(),
                    fromUtc = (start / 1000L).toString(),
                    toUtc = (end / 1000L).toString(),
                ).string()
            }.getOrNull() ?: return@runCatching emptyList()
            // The inner runCatching covers only the request. A body that fails to parse still
            // throws here and fails the outer Result.
            val root = XtreamJson.parseRoot(body)
            // The first array found anywhere in the reply is used, even if it is nested inside
            // objects.
            val items = findFirstJsonArray(root) ?: return@runCatching emptyList()
            items.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // The start key is tried before start_timestamp, and stop before end and
                // end_timestamp. Values must be whole-number strings of seconds, so "1.5" skips
                // that key.
                val startTs = o.longFromFields("start", "start_timestamp") ?: return@mapNotNull null
                val endTs = o.longFromFields("stop", "end", "end_timestamp") ?: return@mapNotNull null
                // Seconds are scaled to milliseconds, so start 100 becomes startMs 100000.
                CatchupWindow(
                    startMs = startTs * 1000L,
                    endMs = endTs * 1000L,
                    title = o.string("title"),
                )
            }
        }
    }

    override fun observeLiveCategories(): Flow<List<LiveCategory>> =
        liveCategoryDao.observe(profileId).map { rows -> rows.map { it.toDomain() } }

    override fun observeLiveStreams(categoryId: String?): Flow<List<LiveStream>> =
        liveStreamDao.observe(profileId, categoryId).map { rows -> rows.map { it.toDomain() } }

    override fun observeVodCategories(): Flow<List<VodCategory>> =
        vodCategoryDao.observe(profileId).map { rows -> rows.map { it.toDomain() } }

    override fun observeVodStreams(categoryId: String?): Flow<List<VodStream>> =
        vodStreamDao.observe(profileId, categoryId).map { rows -> rows.map { it.toDomain() } }

    override fun observeSeriesCategories(): Flow<List<SeriesCategory>> =
        seriesCategoryDao.observe(profileId).map { rows -> rows.map { it.toDomain() } }

    override fun observeSeries(categoryId: String?): Flow<List<SeriesSummary>> =
        seriesSummaryDao.observe(profileId, categoryId).map { rows -> rows.map { it.toDomain() } }

    /**
     * Downloads the full XMLTV guide and replaces this profile's EPG rows, matching programmes to
     * streams by channel id.
     */
    override suspend fun importXmltv(credentials: XtreamCredentials): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Programmes reach only the channels already stored, so all of them are synced first.
                syncLiveStreams(credentials, null).getOrThrow()
                // The stream is opened only after the live sync has succeeded, because getOrThrow
                // ends the block on failure.
                val stream = api.xmltv(credentials.username, credentials.password).byteStream()
                // A guide names channels, not streams: each programme is copied to every live
                // stream whose epg_channel_id is that channel.
                val streamIds = liveStreamDao.withEpgChannel(profileId)
                    .groupBy({ it.epgChannelId }, { it.streamId })
                // A programme whose channel id matches no stream is dropped. One matching two
                // streams yields two copies with different streamIds.
                val programs = xmlTvParser.parse(profileId, stream)
                    .flatMap { p -> streamIds[p.xmltvChannelId].orEmpty().map { p.copy(streamId = it) } }
                // Clearing happens after parsing, so a parse failure keeps the old guide. A
                // failure during the upserts leaves only the batches already written.
                epgDao.clear(profileId)
                // Writes in batches of 2000, so 4500 programmes go in as 2000, 2000 and 500.
                programs.chunked(2000).forEach { batch ->
                    epgDao.upsertAll(batch)
                }
            }
        }

    override fun observeEpgForStream(streamId: Int): Flow<List<EpgEntry>> =
        epgDao.observeForStream(profileId, streamId).map { rows -> rows.map { it.toDomain() } }

    /**
     * Shared fetch for the list actions. It returns the root array, or the first array-valued
     * top-level field of a root object, and an empty list for anything else.
     */
    private suspend fun fetchActionArray(
        credentials: XtreamCredentials,
        action: String,
        categoryId: String? = null,
    ): List<JsonElement> {
        val body = api.playerApi(
            username = credentials.username,
            password = credentials.password,
            action = action,
            categoryId = categoryId,
        ).string()
        return when (val root = XtreamJson.parseRoot(body)) {
            is JsonArray -> root.toList()
            is JsonObject -> {
                // Only top-level values are searched here, unlike findFirstJsonArray, which also
                // descends into nested objects.
                val arr = root.values.firstOrNull { it is JsonArray } as? JsonArray
                arr?.toList().orEmpty()
            }
            else -> emptyList()
        }
    }

    /**
     * position is stored as given. tv_archive and tv_archive_duration default to 0, and a blank
     * container extension defaults to "ts".
     */
    private fun parseLiveStream(el: JsonElement, position: Int = 0): LiveStreamEntity? {
        val o = el as? JsonObject ?: return null
        val streamId = o.int("stream_id") ?: return null
        return LiveStreamEntity(
            profileId = profileId,
            streamId = streamId,
            name = o.string("name").orEmpty(),
            iconUrl = o.string("stream_icon"),
            categoryId = o.categoryIdString("category_id"),
            tvArchive = o.int("tv_archive") ?: 0,
            tvArchiveDuration = o.int("tv_archive_duration") ?: 0,
            epgChannelId = o.string("epg_channel_id"),
            containerExtension = o.string("container_extension").orEmpty().ifBlank { "ts" },
            position = position,
        )
    }

    /**
     * Appends one episode to its season list. The id comes from id, then episode_id, then
     * stream_id, and an object with none of these is skipped.
     */
    private fun addEpisode(
        bySeason: LinkedHashMap<String, MutableList<Episode>>,
        o: JsonObject,
        fallbackSeason: String,
    ) {
        val id = o.int("id") ?: o.int("episode_id") ?: o.int("stream_id") ?: return
        // The episode's own season field overrides fallbackSeason, so an episode listed under key
        // "1" with season "2" is filed under "2".
        val season = o.string("season")
            ?: o.int("season")?.toString()
            ?: fallbackSeason
        bySeason.getOrPut(season) { mutableListOf() }.add(
            Episode(
                episodeId = id,
                title = o.string("title"),
                containerExtension = o.string("container_extension"),
                season = season,
                episodeNum = o.string("episode_num") ?: o.int("episode_num")?.toString(),
            ),
        )
    }

    /**
     * Returns the content of any primitive, so 5 becomes "5". JSON null, objects and arrays give
     * null.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Accepts string ids as they are and numeric ids as integer text, so 12 and 12.0 both give
     * "12". A value of 12.5, a boolean or JSON null gives null.
     */
    private fun JsonObject.categoryIdString(key: String = "category_id"): String? {
        val el = this[key] ?: return null
        if (el is JsonPrimitive) {
            // A string id is returned as it is, so " 7" keeps its space and is not normalised to
            // "7".
            if (el.isString) return el.content
            el.longOrNull?.let { return it.toString() }
            el.intOrNull?.let { return it.toString() }
            // Only whole-number doubles are accepted as ids.
            el.doubleOrNull?.let { d ->
                val l = d.toLong()
                if (abs(d - l) < 1e-9) return l.toString()
            }
        }
        return null
    }

    /**
     * Uses the whole key as a number if it is one. Otherwise it uses the first run of digits, so
     * "Season 3" gives 3, and a key with no digits gives Int.MAX_VALUE so it sorts last.
     */
    private fun seasonSortKey(seasonKey: String): Int {
        seasonKey.toIntOrNull()?.let { return it }
        return Regex("\\d+").find(seasonKey)?.value?.toIntOrNull() ?: Int.MAX_VALUE
    }

    /**
     * Reads an int from a JSON number or a numeric string. "7.0", or a value beyond the Int range,
     * gives null.
     */
    private fun JsonObject.int(key: String): Int? =
        (this[key] as? JsonPrimitive)?.intOrNull
            ?: (this[key] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()

    /**
     * jsonArray throws when the field exists but is not an array. In login this fails the whole
     * Result, while a missing field gives an empty list.
     */
    private fun JsonObject.arrayOfStrings(key: String): List<String> =
        this[key]?.jsonArray?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()

    /**
     * Returns the first key whose value parses as a Long. A present but unparseable key falls
     * through to the next one.
     */
    private fun JsonObject.longFromFields(vararg keys: String): Long? {
        for (k in keys) {
            val p = this[k] as? JsonPrimitive ?: continue
            val s = p.contentOrNull ?: continue
            s.toLongOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Parses a short-EPG reply into entries, reading the first array found anywhere in the body.
     * It is used both for fresh bodies and for cached payloads.
     */
    private fun parseShortEpgPayload(body: String): List<EpgEntry> {
        val root = XtreamJson.parseRoot(body)
        val items = findFirstJsonArray(root) ?: return emptyList()
        return items.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // An entry with no usable start time is dropped. A missing stop time defaults to one
            // hour after the start.
            val startMs = o.epochMillis("start_timestamp", "time", "start") ?: return@mapNotNull null
            val stopMs = o.epochMillis("stop_timestamp", "end_timestamp", "end_time", "end")
                ?: (startMs + 3600_000L)
            // Title and description pass through decodeMaybeBase64, so plain text and encoded text
            // both come out readable.
            EpgEntry(
                epgId = o.string("id"),
                title = decodeMaybeBase64(o.string("title") ?: o.string("name")),
                description = decodeMaybeBase64(o.string("description")),
                startMs = startMs,
                endMs = stopMs,
            )
        }
    }

    // Values below 10^10 are treated as seconds and converted to milliseconds.
    private fun JsonObject.epochMillis(vararg keys: String): Long? {
        // Blank or non-integer values skip to the next key. The first key that parses wins, even
        // when a later key also has a value.
        for (k in keys) {
            val raw = (this[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                ?: continue
            val v = raw.toLongOrNull() ?: continue
            // 1_234_567_890 is below the threshold and becomes 1_234_567_890_000, while
            // 12_345_678_901 is kept as milliseconds.
            return if (v < 10_000_000_000L) v * 1000L else v
        }
        return null
    }

    // Some providers send Base64-encoded text; decode it only when the result looks like readable text.
    private fun decodeMaybeBase64(value: String?): String? {
        // Null, empty or blank input is returned unchanged.
        if (value.isNullOrBlank()) return value
        val compact = value.replace("\\s+".toRegex(), "")
        // Short strings such as "News" are left as they are, even when they happen to be valid
        // Base64.
        if (compact.length < 8) return value
        if (compact.length % 4 != 0) return value
        // Only standard-alphabet Base64 with up to two trailing "=" passes. URL-safe "-" or "_"
        // leaves the value undecoded.
        if (!compact.matches(Regex("^[A-Za-z0-9+/]+={0,2}$"))) return value
        return runCatching {
            // Android Base64.decode throws on bad input. runCatching turns that into the original
            // value.
            val decoded = String(Base64.decode(compact, Base64.DEFAULT), Charsets.UTF_8)
            if (decoded.isNotBlank() && decoded.looksLikePrintable()) decoded else value
        }.getOrDefault(value)
    }

    // Rejects the replacement character and control characters other than tab, line feed and carriage return.
    private fun String.looksLikePrintable(): Boolean =
        all { ch ->
            val code = ch.code
            // Allows tab (9), line feed (10), carriage return (13) and every code from 32 upward.
            // The replacement character 0xFFFD appears when the UTF-8 decoding hit invalid bytes.
            code != 0xFFFD && code !in 0..8 && code != 11 && code != 12 && code !in 14..31
        }

    /**
     * Depth-first in field order. For {"a":{"b":[1]},"c":[2]} it returns [1], because a's nested
     * array is found before c is checked.
     */
    private fun findFirstJsonArray(root: JsonElement): JsonArray? =
        when (root) {
            is JsonArray -> root
            is JsonObject -> {
                root.values.firstNotNullOfOrNull { v ->
                    when (v) {
                        is JsonArray -> v
                        is JsonObject -> findFirstJsonArray(v)
                        else -> null
                    }
                }
            }
            else -> null
        }

    /**
     * The profile id and cache lifetime are shared by all instances.
     */
    companion object {
        private const val ACTIVE_PROFILE = 1L
        /**
         * Five minutes in milliseconds, compared against the age of a cached short-EPG payload.
         */
        private const val SHORT_EPG_CACHE_TTL_MS = 5 * 60 * 1000L
    }
}
