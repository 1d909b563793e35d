/*
 * Exercises OpenVpnTunnelEngine's reading of .ovpn text and its connect and disconnect flow.
 * bindStandIn makes the VPN permission count as granted and makes binding to OpenVPNService return
 * a created service's binder. The connect helper calls the engine, idles the main looper so the
 * bind and start complete, then reads back the OpenVPNConfig serialized into the started service
 * intent. That lets the tests assert the chosen host, port and protocol and the rewritten content.
 * The last test wires a PlayerViewModel to the engine to check that a dropped tunnel holds back
 * playback until the tunnel returns.
 */
package com.normerel.vpn

import android.app.Application
import android.os.Looper
import androidx.core.content.IntentCompat
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.lanlevio.openvpn.OpenVPNConfig
import com.lanlevio.openvpn.service.OpenVPNService
import com.normerel.app.vm.PlayerViewModel
import com.normerel.domain.model.LiveStream
import com.normerel.domain.model.XtreamCredentials
import com.normerel.domain.repository.AppPreferencesRepository
import com.normerel.player.NormeRelController
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenVpnTunnelEngineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val engine = OpenVpnTunnelEngine(app)

    @Before
    fun setUp() = bindStandIn(app)

    /**
     * Runs the tasks that are already due on the main looper, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Connects through the stand-in and returns the config it was started with. */
    private fun connect(ovpn: String, pref: ProtocolPreference = ProtocolPreference.AUTO): OpenVPNConfig {
        assertTrue(engine.connect("Demo", "alice", "pw", ovpn, pref) is TunnelActionResult.Success)
        idle()
        // The started-services list keeps every intent so far, so last() is the one from this
        // connect even when a test connects several times.
        val intent = shadowOf(app).allStartedServices.last()
        return IntentCompat.getSerializableExtra(intent, OpenVPNService.CONFIG_EXTRA, OpenVPNConfig::class.java)!!
    }

    @Test
    fun remoteAndProtocolFollowThePreference() {
        val ovpn = "client\nremote a.test 443 tcp\nremote b.test 1195 udp\n"
        // AUTO takes the first remote, and its "tcp" becomes "tcp-client".
        with(connect(ovpn)) { assertEquals(listOf("a.test", 443, "tcp-client"), listOf(host, port, protocol)) }
        assertEquals(TunnelPhase.CONNECTED, engine.state.value.phase)
        // UDP skips to the first udp remote, b.test on 1195.
        with(connect(ovpn, ProtocolPreference.UDP)) { assertEquals(listOf("b.test", 1195, "udp"), listOf(host, port, protocol)) }
        // No tcp remote besides the first: it is used, and TCP is forced on it.
        with(connect("remote u.test 1194 udp", ProtocolPreference.TCP)) { assertEquals("u.test tcp-client", "$host $protocol") }
    }

    @Test
    fun credentialsAndMssfixAreEmbedded() {
        val withAuth = connect("remote a.test 1194\nauth-user-pass").content
        // Because the profile asks for auth-user-pass, "mssfix 1360" and an inline block holding
        // the username and password are put first.
        assertTrue(withAuth.startsWith("mssfix 1360\nauth-user-pass\n<auth-user-pass>\nalice\npw\n</auth-user-pass>"))
        // The bare auth-user-pass directive must stay exactly once, not be duplicated.
        assertEquals(1, withAuth.lines().count { it == "auth-user-pass" })
        val plain = connect("remote a.test 1194\ntun-mtu 1400").content
        // This profile has no auth-user-pass and has its own tun-mtu, and it gets neither the
        // credentials block nor mssfix.
        assertFalse("<auth-user-pass>" in plain || "mssfix" in plain)
    }

    @Test
    fun commentsInlineBlocksAndEscapedNewlinesAreSkipped() {
        // The literal backslash-n pairs must split lines too, or the whole text would be one #
        // comment. After the split, the # and ; lines, the remote inside <ca> and the trailing # 4
        // are ignored. That leaves real.test, and its port comes from the port directive, 8443.
        val ovpn = "# remote c1.test 1\\n; remote c2.test 2\\n<ca>\\nremote ca.test 3\\n</ca>\\nremote real.test # 4\\nport 8443"
        with(connect(ovpn)) { assertEquals("real.test 8443", "$host $port") }
    }

    @Test
    fun emptyConfigIsAnError() {
        // Text that is only whitespace fails at once with an Error result.
        assertTrue(engine.connect("Demo", "a", "b", " \n ") is TunnelActionResult.Error)
        assertEquals(TunnelPhase.ERROR, engine.state.value.phase)
    }

    @Test
    fun killSwitchStopsPlaybackWhenTheTunnelDrops() {
        // The tunnel is up before the view model is built.
        connect("remote a.test 1194")
        val credentials = XtreamCredentials("http://panel.test", "alice", "pw")
        val prefs = fake<AppPreferencesRepository> {
            // The preference proxy answers by method name: user agent "test", zero retries, zero
            // delay, and null for anything else.
            when (it) { "observeUserAgent" -> flowOf("test"); "observePlayerRetryCount", "observePlayerRetryDelayMs" -> flowOf(0); else -> null }
        }
        val controller = NormeRelController(app, prefs)
        // Gives the player's current URI as text, or "null" when it holds no item.
        val playing = { controller.obtain().currentMediaItem?.localConfiguration?.uri.toString() }
        // The credentials proxy returns the account for getCredentials and flowOf(true) for every
        // other call. The SavedStateHandle opens the view model on movie 1001.
        val vm = PlayerViewModel(
            fake { if (it == "getCredentials") credentials else flowOf(true) },
            controller,
            fake { emptyList<Any>() }, // fetchShortEpg: a suspend Result comes back unboxed
            prefs,
            engine,
            SavedStateHandle(mapOf("streamId" to 1001, "kind" to "MOVIE")),
        )
        idle()
        // Disconnecting makes the engine report the drop, and the view model turns that into
        // vpnDropped.
        engine.disconnect()
        idle()
        assertTrue(vm.vpnDropped.value)
        // A zap while the kill switch holds plays nothing; the reconnect plays the new channel.
        vm.playLiveStream(LiveStream(7, "Seven", null, null, 0, 0, null, "ts"))
        idle()
        // The view model records the zapped URL, but the player must not hold it while the kill
        // switch is on.
        assertNotEquals(vm.url.value, playing())
        // Connecting again clears vpnDropped, and the player then holds the URL zapped to while
        // the tunnel was down.
        connect("remote a.test 1194")
        idle()
        assertFalse(vm.vpnDropped.value)
        assertEquals(vm.url.value, playing())
    }
}
