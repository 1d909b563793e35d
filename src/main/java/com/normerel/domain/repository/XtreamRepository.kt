/*
 * Declares the Xtream data contract in two styles. Suspend sync and fetch calls take credentials
 * and report success or failure through Result. Flow observers take no credentials. Sync calls
 * return Result<Unit> and carry no data, while fetch calls return their data inside the Result.
 * Live, VOD and series content each have a category sync, an item sync, and matching observers.
 */
package com.normerel.domain.repository

import com.normerel.domain.model.CatchupWindow
import com.normerel.domain.model.EpgEntry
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
import kotlinx.coroutines.flow.Flow

interface XtreamRepository {
    /**
     * On success, the user info and server info are returned together as a pair.
     */
    suspend fun login(credentials: XtreamCredentials): Result<Pair<UserInfo, ServerInfo>>

    /**
     * Category sync takes no category id and returns only success or failure.
     */
    suspend fun syncLiveCategories(credentials: XtreamCredentials): Result<Unit>
    /**
     * Streams, VOD and series sync one category id at a time; a null id syncs (or observes) all.
     */
    suspend fun syncLiveStreams(credentials: XtreamCredentials, categoryId: String?): Result<Unit>
    fun observeLiveCategories(): Flow<List<LiveCategory>>
    fun observeLiveStreams(categoryId: String?): Flow<List<LiveStream>>

    suspend fun syncVodCategories(credentials: XtreamCredentials): Result<Unit>
    suspend fun syncVodStreams(credentials: XtreamCredentials, categoryId: String?): Result<Unit>
    fun observeVodCategories(): Flow<List<VodCategory>>
    fun observeVodStreams(categoryId: String?): Flow<List<VodStream>>

    suspend fun syncSeriesCategories(credentials: XtreamCredentials): Result<Unit>
    suspend fun syncSeries(credentials: XtreamCredentials, categoryId: String?): Result<Unit>
    fun observeSeriesCategories(): Flow<List<SeriesCategory>>
    fun observeSeries(categoryId: String?): Flow<List<SeriesSummary>>
    /**
     * Series detail is fetched per series id on demand, with no matching sync or observe method.
     */
    suspend fun fetchSeriesDetail(credentials: XtreamCredentials, seriesId: Int): Result<SeriesDetail>

    suspend fun fetchShortEpg(credentials: XtreamCredentials, streamId: Int, limit: Int): Result<List<EpgEntry>>
    /**
     * Observes EPG entries by stream id alone, without credentials.
     */
    fun observeEpgForStream(streamId: Int): Flow<List<EpgEntry>>

    /**
     * The interface fixes no unit for start and end. It only says they are Longs bounding the
     * requested range.
     */
    suspend fun fetchCatchupTable(
        credentials: XtreamCredentials,
        streamId: Int,
        start: Long,
        end: Long,
    ): Result<List<CatchupWindow>>

    /**
     * XMLTV import returns no data, only success or failure.
     */
    suspend fun importXmltv(credentials: XtreamCredentials): Result<Unit>
    /**
     * This is the only member that returns neither a Result nor a Flow, and it takes no
     * credentials.
     */
    suspend fun clearShortEpgCache()
}
