package com.lanlevio.openvpn.service

// STAND-IN: this service tunnels nothing. It opens no tun interface and runs no OpenVPN; traffic
// keeps going out directly. It only plays the embedded library's part towards the app (config in
// the start intent, state reports to the listeners, a notification) so the app builds and its VPN
// screens and kill switch can be exercised without the library.

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import androidx.core.content.IntentCompat
import com.lanlevio.basevpn.IConnectionStateListener
import com.lanlevio.basevpn.IVPNService
import com.lanlevio.basevpn.state.ConnectionState
import com.lanlevio.notification.R
import com.lanlevio.openvpn.OpenVPNConfig
import com.lanlevio.openvpn.VpnStatus
import java.util.concurrent.CopyOnWriteArrayList

class OpenVPNService : VpnService() {
    // The engine may stop the tunnel from a background thread while the main thread registers.
    private val listeners = CopyOnWriteArrayList<IConnectionStateListener>()
    @Volatile private var config: OpenVPNConfig? = null
    private val notifications get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private val binder = object : IVPNService.Stub() {
        override fun registerCallback(listener: IConnectionStateListener?) {
            if (listener != null) listeners.addIfAbsent(listener)
        }

        override fun unregisterCallback(listener: IConnectionStateListener?) {
            listeners.remove(listener)
        }

        override fun startVPN() {
            VpnStatus.log("startVPN", config?.let { "${it.profileName} ${it.host}:${it.port} ${it.protocol}" })
            report(ConnectionState.CONNECTING)
            showNotification()
            report(ConnectionState.CONNECTED)
        }

        override fun stopVPN() {
            VpnStatus.log("stopVPN")
            notifications.cancel(NOTIFICATION_ID)
            report(ConnectionState.DISCONNECTED)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        readConfig(intent)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        // The system binds with SERVICE_INTERFACE (to revoke the VPN); that is VpnService's own binder.
        if (intent?.action == SERVICE_INTERFACE) return super.onBind(intent)
        readConfig(intent)
        return binder
    }

    private fun readConfig(intent: Intent?) {
        intent?.let { IntentCompat.getSerializableExtra(it, CONFIG_EXTRA, OpenVPNConfig::class.java) }
            ?.let { config = it }
    }

    private fun report(state: ConnectionState) {
        listeners.forEach { it.stateChanged(state) }
    }

    private fun showNotification() {
        notifications.createNotificationChannel(NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_key)
            .setContentTitle(config?.profileName ?: "VPN")
            .setContentText("Connected")
            .setOngoing(true)
            .build()
        // Without the notification permission (Android 13+) this shows nothing, which is harmless.
        notifications.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        /** The extra OpenVpnTunnelEngine puts the [OpenVPNConfig] under. */
        const val CONFIG_EXTRA = "CONFIG_EXTRA"
        private const val CHANNEL_ID = "openvpn_status"
        private const val NOTIFICATION_ID = 1194
    }
}
