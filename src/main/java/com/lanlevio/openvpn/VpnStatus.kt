/*
 * Sends debug logs under one fixed tag, appending any extra info after a slash.
 */
package com.lanlevio.openvpn

import android.util.Log

object VpnStatus {
    internal fun log(message: String?, additionalInfo: String? = null) {
        if (additionalInfo == null) {
            Log.d("VpnStatusLog", message.toString())
        } else {
            Log.d("VpnStatusLog", "$message / $additionalInfo")
        }
    }
}
