package com.normerel.vpn

import android.app.Application
import android.content.Intent
import com.lanlevio.openvpn.service.OpenVPNService
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * Grants the VPN permission (Robolectric's default is "not asked yet") and makes bindService hand
 * the engine the binder of a created stand-in service.
 */
fun bindStandIn(app: Application) {
    ShadowVpnService.setPrepareResult(null)
    val intent = Intent().setClassName(app, "com.lanlevio.openvpn.service.OpenVPNService")
    val service = Robolectric.buildService(OpenVPNService::class.java, intent).create().get()
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
}

/** An interface whose calls (suspend ones too) answer by method name. */
inline fun <reified T> fake(crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T
