package com.normerel.data.network

import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The panel host every XtreamApi request is sent to (XtreamHostInterceptor rewrites the
 * placeholder base URL). Null until a server URL is set.
 */
@Singleton
class XtreamHostHolder @Inject constructor() {

    /** username and password are the URL's user info, percent-encoded; usually empty. */
    data class Host(
        val scheme: String,
        val host: String,
        val port: Int,
        val username: String,
        val password: String,
    )

    @Volatile private var host: Host? = null

    fun current(): Host? = host

    /** Accepts "host:port" or "http(s)://host:port", with or without a trailing slash. */
    fun setFromUserInput(serverUrl: String) {
        val url = parse(serverUrl)
        host = Host(url.scheme, url.host, url.port, url.encodedUsername, url.encodedPassword)
    }

    companion object {
        /** Users often leave out the scheme; panels are plain HTTP unless told otherwise. */
        fun parse(serverUrl: String): HttpUrl {
            val s = serverUrl.trim()
            return (if ("://" in s) s else "http://$s").toHttpUrlOrNull()
                ?: throw IllegalArgumentException("Invalid server URL")
        }
    }
}
