package com.lanlevio.openvpn

import java.io.Serializable

/**
 * One connection as the app hands it to [com.lanlevio.openvpn.service.OpenVPNService] in the start
 * intent. Serializable, so it travels as an intent extra with no parcel code. [content] is the
 * whole .ovpn text the tunnel would run; the other fields are what the engine read out of it.
 */
data class OpenVPNConfig(
    val profileName: String,
    val host: String,
    val port: Int,
    val protocol: String,
    val cipher: String,
    val auth: String,
    val username: String,
    val password: String,
    val caCert: String,
    val tlsKey: String,
    val content: String,
) : Serializable
