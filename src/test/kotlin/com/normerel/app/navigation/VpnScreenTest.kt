/*
 * Connects and disconnects through VpnScreen on a real VpnViewModel and OpenVpnTunnelEngine,
 * calling bindStandIn on the application first. The TsVpnRepository is an inline object with a
 * fixed config, and credentials come from fake.
 */
package com.normerel.app.navigation

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.normerel.app.vm.VpnViewModel
import com.normerel.domain.model.XtreamCredentials
import com.normerel.domain.repository.TsVpnRepository
import com.normerel.vpn.OpenVpnTunnelEngine
import com.normerel.vpn.bindStandIn
import com.normerel.vpn.fake
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpnScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun connectsAndDisconnects() {
        val app: Application = ApplicationProvider.getApplicationContext()
        bindStandIn(app)
        // getOvpn and cachedOvpn return the same config text, so a fetch and a cache read agree.
        // clearCachedOvpn does nothing.
        val profiles = object : TsVpnRepository {
            override suspend fun getOvpn(forceRefresh: Boolean) = Result.success("remote vpn.test 1194")
            override fun cachedOvpn() = "remote vpn.test 1194"
            override fun clearCachedOvpn() {}
        }
        val vm = VpnViewModel(app, OpenVpnTunnelEngine(app), profiles, fake { XtreamCredentials("http://panel.test", "demo", "demo") })
        rule.setContent { VpnScreen(onBack = {}, onOpenSettings = {}, vm = vm) }
        // There is no polling, so each state label must be present once the click has been
        // processed.
        rule.onNodeWithText("Connect with last profile").performClick()
        rule.onNodeWithText("Connected").assertExists()
        rule.onNodeWithText("Disconnect").performClick()
        rule.onNodeWithText("Not connected").assertExists()
    }
}
