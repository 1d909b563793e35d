package com.lanlevio.basevpn.state

/** The states the service reports; OpenVpnTunnelEngine maps each of them to a TunnelPhase. */
enum class ConnectionState {
    IDLE,
    READYFORCONNECT,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
    PERMISSION_NOT_GRANTED,
}
