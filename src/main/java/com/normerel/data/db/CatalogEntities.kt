package com.normerel.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import com.normerel.domain.model.EpgEntry
import com.normerel.domain.model.LiveCategory
import com.normerel.domain.model.LiveStream
import com.normerel.domain.model.SeriesCategory
import com.normerel.domain.model.SeriesSummary
import com.normerel.domain.model.VodCategory
import com.normerel.domain.model.VodStream

// Catalogue rows as synced from the panel. sortOrder / position keep the panel's order, and
// every row carries the profile id it was synced for.

@Entity(tableName = "live_category", primaryKeys = ["profileId", "categoryId"])
data class LiveCategoryEntity(
    val profileId: Long,
    val categoryId: String,
    val categoryName: String,
    val sortOrder: Int,
) {
    fun toDomain() = LiveCategory(categoryId, categoryName)
}

@Entity(tableName = "live_stream", primaryKeys = ["profileId", "streamId"])
data class LiveStreamEntity(
    val profileId: Long,
    val streamId: Int,
    val name: String,
    val iconUrl: String?,
    val categoryId: String?,
    val tvArchive: Int,
    val tvArchiveDuration: Int,
    val epgChannelId: String?,
    val containerExtension: String,
    val position: Int,
) {
    fun toDomain() = LiveStream(
        streamId, name, iconUrl, categoryId, tvArchive, tvArchiveDuration, epgChannelId, containerExtension,
    )
}

@Entity(tableName = "vod_category", primaryKeys = ["profileId", "categoryId"])
data class VodCategoryEntity(
    val profileId: Long,
    val categoryId: String,
    val categoryName: String,
    val sortOrder: Int,
) {
    fun toDomain() = VodCategory(categoryId, categoryName)
}

@Entity(tableName = "vod_stream", primaryKeys = ["profileId", "streamId"])
data class VodStreamEntity(
    val profileId: Long,
    val streamId: Int,
    val name: String,
    val iconUrl: String?,
    val categoryId: String?,
    val containerExtension: String,
    val sortOrder: Int,
) {
    fun toDomain() = VodStream(streamId, name, iconUrl, categoryId, containerExtension)
}

@Entity(tableName = "series_category", primaryKeys = ["profileId", "categoryId"])
data class SeriesCategoryEntity(
    val profileId: Long,
    val categoryId: String,
    val categoryName: String,
    val sortOrder: Int,
) {
    fun toDomain() = SeriesCategory(categoryId, categoryName)
}

@Entity(tableName = "series_summary", primaryKeys = ["profileId", "seriesId"])
data class SeriesSummaryEntity(
    val profileId: Long,
    val seriesId: Int,
    val name: String,
    val coverUrl: String?,
    val plot: String?,
    val categoryId: String?,
    val rating: String?,
    val sortOrder: Int,
) {
    fun toDomain() = SeriesSummary(seriesId, name, coverUrl, plot, categoryId, rating)
}

/** The raw get_short_epg body, so a cache hit goes through the same parser as a fresh answer. */
@Entity(tableName = "short_epg_cache", primaryKeys = ["profileId", "streamId", "limit"])
data class ShortEpgCacheEntity(
    val profileId: Long,
    val streamId: Int,
    val limit: Int,
    val fetchedAtMs: Long,
    val payloadJson: String,
)

/**
 * One XMLTV programme of one live stream. The parser fills the guide's channel id and its own
 * time names (mapped onto the columns EpgDao reads); the import then copies the programme to
 * every stream whose epgChannelId names that channel, so streamId is 0 only in between.
 */
@Entity(tableName = "epg_program", primaryKeys = ["profileId", "streamId", "startUtcMs"])
data class EpgProgramEntity(
    val profileId: Long,
    val xmltvChannelId: String,
    @ColumnInfo(name = "startUtcMs") val startTimeMs: Long,
    @ColumnInfo(name = "endUtcMs") val endTimeMs: Long,
    val title: String?,
    val description: String?,
    val streamId: Int = 0,
) {
    fun toDomain() = EpgEntry(null, title, description, startTimeMs, endTimeMs)
}
