/*
 * Checks that the VPN profile repository keeps the fetched .ovpn text until it is cleared, and
 * that it reports a missing profile with one fixed message. Each dependency is a proxy built by
 * fake. Its answers come from the mutable fields, so a test changes the backend by reassigning
 * them before it calls getOvpn.
 */
package com.normerel.data.network

import androidx.test.core.app.ApplicationProvider
import com.normerel.domain.model.XtreamCredentials
import com.normerel.vpn.fake
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class TsVpnRepositoryImplTest {
    /**
     * Counts the calls that reached the network proxy. The caching test reads it.
     */
    private var calls = 0
    /**
     * Every call on the network proxy returns this body. A test can swap in a lambda that throws.
     */
    private var answer: () -> ResponseBody = { "client\nremote vpn.test 1194\n".toResponseBody() }
    /**
     * Every call on the credentials proxy returns this value. Null means the repository sees no
     * signed-in account.
     */
    private var credentials: XtreamCredentials? = XtreamCredentials("http://panel.test:8080", "demo", "demo")
    private val repo = TsVpnRepositoryImpl(
        ApplicationProvider.getApplicationContext(),
        fake { calls++; answer() },
        XtreamHostHolder(),
        fake { credentials },
    )

    @Test
    fun profileIsKeptUntilCleared() = runBlocking {
        // The first call fetches, so calls becomes 1. The second call must be answered from the
        // cache, so calls stays 1.
        assertEquals("client\nremote vpn.test 1194\n", repo.getOvpn().getOrThrow())
        repo.getOvpn()
        assertEquals(1, calls)
        // Clearing empties the cache, so the next getOvpn goes to the network again and calls
        // reaches 2.
        repo.clearCachedOvpn()
        assertNull(repo.cachedOvpn())
        repo.getOvpn()
        assertEquals(2, calls)
    }

    @Test
    fun missingProfileSaysSo() = runBlocking {
        // A 404 from the panel must give the same message as having no account at all, which is
        // checked next by nulling credentials.
        answer = { throw HttpException(Response.error<Any>(404, "".toResponseBody())) }
        assertEquals("No VPN profile for this account", repo.getOvpn().exceptionOrNull()?.message)
        credentials = null
        assertEquals("No VPN profile for this account", repo.getOvpn().exceptionOrNull()?.message)
    }
}
