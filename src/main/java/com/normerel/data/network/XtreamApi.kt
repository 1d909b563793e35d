package com.normerel.data.network

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The panel's endpoints. Bodies are returned raw because panels disagree on types (numbers as
 * strings, objects for arrays); XtreamJson reads them leniently. Null query values are left out.
 */
interface XtreamApi {
    @GET("player_api.php")
    suspend fun playerApi(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String?,
        @Query("category_id") categoryId: String? = null,
        @Query("series_id") seriesId: String? = null,
        @Query("stream_id") streamId: String? = null,
        @Query("limit") limit: String? = null,
        @Query("start") fromUtc: String? = null,
        @Query("end") toUtc: String? = null,
    ): ResponseBody

    @GET("xmltv.php")
    suspend fun xmltv(@Query("username") username: String, @Query("password") password: String): ResponseBody

    /** The account's .ovpn text; HTTP 404 when the panel has none. */
    @GET("ovpn.php")
    suspend fun ovpn(@Query("username") username: String, @Query("password") password: String): ResponseBody

    @GET("/")
    suspend fun speedTest(): ResponseBody
}
