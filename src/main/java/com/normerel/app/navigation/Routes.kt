/*
 * Holds the navigation route patterns for the app's screens, plus top-level functions that build
 * concrete paths from them. Patterns without brace segments are navigated to as they are. Patterns
 * with them are reached through the matching builder.
 */
package com.normerel.app.navigation

import android.net.Uri

/**
 * Brace segments are navigation arguments. Each has a builder below that must fill them in
 * the same order.
 */
object Routes {
    const val Splash = "splash"
    const val LoginChoice = "login_choice"
    const val Login = "login"
    const val Home = "home"
    const val LiveBrowse = "live/browse"
    const val VodBrowse = "vod/browse"
    const val SeriesBrowse = "series/browse"
    const val SeriesDetail = "series/detail/{seriesId}"
    const val Epg = "epg/{streamId}"
    const val CatchupBrowse = "catchup/browse"
    const val CatchupWindows = "catchup/windows/{streamId}"
    const val Player = "player/{streamId}/{kind}/{ext}/{timeshiftStartMs}"
    const val Search = "search"
    const val Settings = "settings"
    const val Parental = "parental"
    const val Vpn = "vpn"
    const val CastStub = "cast"
    const val MultiViewStub = "multiview"
    const val Account = "account"
    const val AccountAdd = "account/add"
    const val AccountEdit = "account/edit/{profileId}"
}

/**
 * Encodes kind and ext so that a slash or other reserved character stays inside one path segment,
 * while the numeric ids need no encoding. Example: playerRoute(42, "live", "ts") gives
 * "player/42/live/ts/0".
 */
fun playerRoute(streamId: Int, kind: String, ext: String, timeshiftStartMs: Long = 0L): String =
    "player/$streamId/${Uri.encode(kind)}/${Uri.encode(ext)}/$timeshiftStartMs"

fun catchupWindowsRoute(streamId: Int): String = "catchup/windows/$streamId"

fun epgRoute(streamId: Int): String = "epg/$streamId"

fun seriesDetailRoute(seriesId: Int): String = "series/detail/$seriesId"

fun accountEditRoute(profileId: String): String = "account/edit/$profileId"
