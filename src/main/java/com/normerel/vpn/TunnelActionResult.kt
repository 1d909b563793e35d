package com.normerel.vpn

/** The outcome of asking the engine to connect or disconnect; the tunnel itself reports later. */
sealed class TunnelActionResult {
    abstract val message: String

    data class Success(override val message: String) : TunnelActionResult()
    data class Error(override val message: String) : TunnelActionResult()
}
