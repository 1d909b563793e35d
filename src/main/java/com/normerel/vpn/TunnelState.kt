package com.normerel.vpn

/** Where the tunnel is, as screens and the player's kill switch see it. */
enum class TunnelPhase {
    UNKNOWN,
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    /** The service is tearing the tunnel down or bringing it back; neither up nor settled down. */
    RECONNECTING,
    ERROR,
}

/**
 * The tunnel's state: [phase] drives the UI, [rawState] is the service's own state name (or the
 * engine's, e.g. TIMEOUT) and [message] an English detail, shown for errors.
 */
data class TunnelState(
    val phase: TunnelPhase = TunnelPhase.DISCONNECTED,
    val rawState: String = "DISCONNECTED",
    val message: String? = null,
) {
    fun isConnected(): Boolean = phase == TunnelPhase.CONNECTED
}
