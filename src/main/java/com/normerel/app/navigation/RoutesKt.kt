@file:JvmName("RoutesKt")

package com.normerel.app.navigation

import android.net.Uri

/**
 * kind and ext are URI-encoded so a slash or space in them cannot split the route into extra
 * segments.
 */
fun playerRoute(streamId: Int, kind: String, ext: String, timeshiftStartMs: Long = 0L): String =
    "player/$streamId/${Uri.encode(kind)}/${Uri.encode(ext)}/$timeshiftStartMs"

fun catchupWindowsRoute(streamId: Int): String = "catchup/windows/$streamId"

fun epgRoute(streamId: Int): String = "epg/$streamId"

fun seriesDetailRoute(seriesId: Int): String = "series/detail/$seriesId"

fun accountEditRoute(profileId: String): String = "account/edit/$profileId"
