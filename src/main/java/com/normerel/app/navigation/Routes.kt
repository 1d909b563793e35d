package com.normerel.app.navigation

/**
 * Brace segments are navigation arguments. Each has a builder in RoutesKt that must fill them in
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
    /**
     * Keep these four segments in step with playerRoute.
     */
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
