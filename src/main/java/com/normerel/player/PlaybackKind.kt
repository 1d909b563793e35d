package com.normerel.player

/**
 * What a stream is, which picks its Xtream path. Routes carry the enum name as {kind}.
 */
enum class PlaybackKind {
    LIVE,
    MOVIE,
    SERIES,
    TIMESHIFT,
}
