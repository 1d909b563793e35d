package com.lanlevio.basevpn

import android.os.Binder
import com.lanlevio.basevpn.state.ConnectionState

/** Told of every change of the tunnel's state (stand-in; a local binder like [IVPNService]). */
interface IConnectionStateListener {
    fun stateChanged(status: ConnectionState?)

    abstract class Stub : Binder(), IConnectionStateListener
}
