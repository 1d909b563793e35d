package com.lanlevio.basevpn

import android.os.Binder
import android.os.IBinder

/**
 * The embedded VPN service's control interface (stand-in). The service runs in the app's own
 * process, so a plain local binder stands where the library has AIDL.
 */
interface IVPNService {
    fun registerCallback(listener: IConnectionStateListener?)
    fun unregisterCallback(listener: IConnectionStateListener?)
    fun startVPN()
    fun stopVPN()

    abstract class Stub : Binder(), IVPNService {
        companion object {
            /** The binder handed to onServiceConnected is the service's own Stub, so a cast does. */
            fun asInterface(binder: IBinder?): IVPNService? = binder as? IVPNService
        }
    }
}
