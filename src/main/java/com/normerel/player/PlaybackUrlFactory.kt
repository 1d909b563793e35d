package com.normerel.player

/**
 * Builds the Xtream stream URLs. Credentials go into the path, as the panel expects them there
 * rather than in the query.
 */
object PlaybackUrlFactory {

    fun build(request: PlaybackRequest): String {
        val creds = request.credentials
        // A server URL saved with a trailing "/" would otherwise give "//live/...".
        fun path(section: String) = "${creds.serverUrl.trimEnd('/')}/$section/${creds.username}/${creds.password}"
        val tail = "${request.streamId}.${request.extension}"
        val start = request.timeshiftStart
        val minutes = request.timeshiftDurationMinutes
        return when (request.kind) {
            PlaybackKind.LIVE -> "${path("live")}/$tail"
            PlaybackKind.MOVIE -> "${path("movie")}/$tail"
            PlaybackKind.SERIES -> "${path("series")}/$tail"
            // Without a start or a window there is nothing to shift, so the channel plays live.
            PlaybackKind.TIMESHIFT -> if (start == null || minutes == null) {
                "${path("live")}/$tail"
            } else {
                "${path("timeshift")}/$minutes/$start/$tail"
            }
        }
    }

    /**
     * Panels send the container as "ts", ".TS", " mp4 " or nothing at all; URLs need the bare
     * lower-case name, and a missing one falls back to [fallback].
     */
    fun normalizeExtension(raw: String?, fallback: String = "ts"): String =
        raw?.trim()?.trimStart('.')?.lowercase()?.ifBlank { null } ?: fallback
}
