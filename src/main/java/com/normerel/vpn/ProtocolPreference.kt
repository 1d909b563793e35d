package com.normerel.vpn

/** Which of the profile's remotes to use: AUTO takes the first, UDP/TCP force that protocol. */
enum class ProtocolPreference {
    AUTO,
    UDP,
    TCP,
}
