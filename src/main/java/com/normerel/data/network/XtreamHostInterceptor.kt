/*
 * Rewrites each outgoing OkHttp request so that its scheme, host, port and user info come from the
 * holder's current host. When there is no current host, the request passes through unchanged.
 */
package com.normerel.data.network

import okhttp3.Interceptor
import okhttp3.Response

class XtreamHostInterceptor(private val holder: XtreamHostHolder) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val host = holder.current() ?: return chain.proceed(chain.request())
        val req = chain.request()
        // Only the URL's origin and credentials are replaced, so the path, query and fragment of
        // the request are kept.
        val newUrl = req.url.newBuilder()
            .scheme(host.scheme)
            .host(host.host)
            .port(host.port)
            .encodedUsername(host.username)
            .encodedPassword(host.password)
            .build()
        return chain.proceed(
            req.newBuilder().url(newUrl).build()
        )
    }
}
