package com.normerel.player

import com.normerel.domain.model.XtreamCredentials

/**
 * Everything PlaybackUrlFactory needs for one stream. For SERIES the stream id is the episode id.
 * The timeshift fields are read only for TIMESHIFT: the start as the panel expects it
 * (yyyy-MM-dd:HH-mm, UTC) and the window length in minutes.
 */
data class PlaybackRequest(
    val credentials: XtreamCredentials,
    val kind: PlaybackKind,
    val streamId: Int,
    val extension: String,
    val timeshiftStart: String? = null,
    val timeshiftDurationMinutes: Int? = null,
)
