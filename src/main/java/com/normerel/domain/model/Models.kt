package com.normerel.domain.model

/**
 * What the user typed to sign in. serverUrl is kept as typed ("host:port" or a full URL);
 * XtreamHostHolder turns it into a host.
 */
data class XtreamCredentials(val serverUrl: String, val username: String, val password: String)

/** The panel's user_info. Numbers stay text as the panel sends them; expDate is Unix seconds. */
data class UserInfo(
    val username: String,
    val status: String?,
    val expDate: String?,
    val maxConnections: String?,
    val activeConnections: String?,
    val allowedOutputFormats: List<String>,
)

/** The panel's server_info. */
data class ServerInfo(
    val url: String,
    val port: String,
    val httpsPort: String?,
    val protocol: String?,
    val timezone: String?,
    val timestampNow: Long?,
)

data class LiveCategory(val categoryId: String, val categoryName: String)

/** tvArchive is 1 when the panel keeps catch-up for this channel, for tvArchiveDuration days. */
data class LiveStream(
    val streamId: Int,
    val name: String,
    val iconUrl: String?,
    val categoryId: String?,
    val tvArchive: Int,
    val tvArchiveDuration: Int,
    val epgChannelId: String?,
    val containerExtension: String,
)

data class VodCategory(val categoryId: String, val categoryName: String)

data class VodStream(
    val streamId: Int,
    val name: String,
    val iconUrl: String?,
    val categoryId: String?,
    val containerExtension: String,
)

data class SeriesCategory(val categoryId: String, val categoryName: String)

data class SeriesSummary(
    val seriesId: Int,
    val name: String,
    val coverUrl: String?,
    val plot: String?,
    val categoryId: String?,
    val rating: String?,
)

/** episodesBySeason keeps the seasons in play order (keys as the panel names them, e.g. "1"). */
data class SeriesDetail(
    val seriesId: Int,
    val name: String,
    val coverUrl: String?,
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val releaseDate: String?,
    val rating: String?,
    val episodeRunTime: String?,
    val episodesBySeason: Map<String, List<Episode>>,
    val categoryId: String?,
)

/** episodeId is the id the SERIES stream URL plays. */
data class Episode(
    val episodeId: Int,
    val title: String?,
    val containerExtension: String?,
    val season: String,
    val episodeNum: String?,
)

/** One programme; times in UTC epoch milliseconds. epgId is the panel's id (short EPG only). */
data class EpgEntry(
    val epgId: String?,
    val title: String?,
    val description: String?,
    val startMs: Long,
    val endMs: Long,
)

/** A catch-up slot that can be played as TIMESHIFT from startMs; times in UTC epoch milliseconds. */
data class CatchupWindow(val startMs: Long, val endMs: Long, val title: String?)

/** A saved Xtream account; the id is generated when it is first saved and never changes. */
data class SavedAccountProfile(
    val id: String,
    val displayName: String,
    val credentials: XtreamCredentials,
)

/**
 * Where playback of an item stopped, for "continue watching". kind is a PlaybackKind name and ext
 * the container extension, so the player route can be rebuilt from this row alone.
 */
data class WatchProgress(
    val streamId: Int,
    val kind: String,
    val ext: String,
    val title: String,
    val positionMs: Long,
    val updatedAt: Long,
)
