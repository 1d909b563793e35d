/*
 * Drives an embedded OpenVPN service through Android's started-and-bound service model and
 * publishes its progress as a StateFlow of TunnelState. connect checks VPN consent, turns raw
 * .ovpn text into an OpenVPNConfig, starts and binds the service with that config as an extra, and
 * arms a 30-second timeout. Once the bind completes, the connection callback registers a state
 * listener and calls startVPN. Service state changes arrive through that listener and are mapped
 * onto TunnelPhase values, while disconnect, the timeout and shutdown all tear down through
 * stopAndUnbindService. The volatile flags and vpnService are shared between caller threads,
 * binder callbacks and coroutines on the default dispatcher.
 */
package com.normerel.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import android.util.Log
import com.lanlevio.basevpn.IConnectionStateListener
import com.lanlevio.basevpn.IVPNService
import com.lanlevio.basevpn.state.ConnectionState
import com.lanlevio.openvpn.OpenVPNConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OpenVpnTunnelEngine(context: Context) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so a crashed timeout
     * does not stop later launches; the scope lives until shutdown cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Written from binder callbacks, caller threads and coroutines; update applies each change
     * atomically against the current value, so concurrent writers never lose a field, though the
     * last writer decides the phase.
     */
    private val _state = MutableStateFlow(TunnelState())
    val state: StateFlow<TunnelState> = _state.asStateFlow()

    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected or stopAndUnbindService;
     * while it is null, every remote call made through it is skipped by the safe call.
     */
    @Volatile private var vpnService: IVPNService? = null
    /**
     * isBound follows the live connection, isBindingService covers the gap between a successful
     * bindService and onServiceConnected, and bindRequested records that unbindService is owed,
     * which stays true even after the system reports a disconnect.
     */
    @Volatile private var isBound = false
    @Volatile private var isBindingService = false
    @Volatile private var bindRequested = false
    /**
     * Holds at most one pending timeout; startConnectTimeout cancels any earlier one before
     * replacing it.
     */
    private var connectTimeoutJob: Job? = null

    private val stateCallback = object : IConnectionStateListener.Stub() {
        // Runs on a binder thread in this process whenever the service reports a change; a null
        // status maps to UNKNOWN.
        override fun stateChanged(status: ConnectionState?) {
            // Cancel connect timeout as soon as connection is established
            if (status == ConnectionState.CONNECTED) {
                connectTimeoutJob?.cancel()
                connectTimeoutJob = null
            }
            val next = mapConnectionState(status)
            // Copies only the three mapped fields, so any other TunnelState fields keep their
            // current values.
            _state.update { it.copy(phase = next.phase, rawState = next.rawState, message = next.message) }
        }
    }

    private val serviceConnection = object : ServiceConnection {
        // The system calls this on the main thread once the bind made in startEmbeddedService
        // completes.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            vpnService = IVPNService.Stub.asInterface(service)
            isBindingService = false
            isBound = true
            try {
                // The listener is registered before startVPN so state changes caused by the start
                // are delivered; if either remote call throws, the bind stays in place and the
                // state moves to ERROR.
                vpnService?.registerCallback(stateCallback)
                vpnService?.startVPN()
            } catch (t: Throwable) {
                Log.e(LOG_TAG, "startVPN() failed", t)
                _state.update {
                    it.copy(
                        phase = TunnelPhase.ERROR,
                        rawState = "ERROR",
                        message = "Could not start the VPN. Please try again."
                    )
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Reached when the service process dies; bindRequested is left set, so a later
            // stopAndUnbindService still calls unbindService.
            vpnService = null
            isBindingService = false
            isBound = false
            _state.update {
                it.copy(
                    phase = TunnelPhase.DISCONNECTED,
                    rawState = "DISCONNECTED",
                    message = "VPN service disconnected"
                )
            }
        }
    }

    /** Returns an Intent to request VPN permission, or null if already granted. */
    fun needsVpnPermissionIntent(): Intent? = try {
        // prepare returns a consent Intent when the user has not yet approved this app as a VPN,
        // and null when approval exists; a thrown exception is logged and also reported as null,
        // so connect then goes ahead.
        VpnService.prepare(appContext)
    } catch (t: Throwable) {
        Log.e(LOG_TAG, "VpnService.prepare() failed", t)
        null
    }

    fun connect(
        profileName: String,
        username: String,
        password: String,
        rawConfig: String,
        preferredProtocol: ProtocolPreference = ProtocolPreference.AUTO
    ): TunnelActionResult {
        // Only checks consent; the caller must launch the Intent and call connect again after
        // approval.
        if (needsVpnPermissionIntent() != null) {
            return TunnelActionResult.Error("VPN permission is required before connecting")
        }
        return try {
            // The config is parsed before any state change, so a malformed profile goes straight
            // to ERROR without a CONNECTING phase.
            val config = buildOpenVpnConfig(profileName, username, password, rawConfig, preferredProtocol)
            _state.update { it.copy(phase = TunnelPhase.CONNECTING, rawState = "CONNECTING", message = "Starting VPN tunnel...") }
            startEmbeddedService(config)
            // Armed only after the bind succeeded, since startEmbeddedService throws on failure
            // and this line is then skipped.
            startConnectTimeout()
            TunnelActionResult.Success("VPN connection requested")
        } catch (t: Throwable) {
            val msg = "Could not start the VPN. Please try again."
            Log.e(LOG_TAG, "connect() failed: $msg", t)
            _state.update { it.copy(phase = TunnelPhase.ERROR, rawState = "ERROR", message = msg) }
            TunnelActionResult.Error(msg)
        }
    }

    fun disconnect(): TunnelActionResult {
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        // stopVPN is asked of the service before the bind is dropped, because stopAndUnbindService
        // clears vpnService.
        try { vpnService?.stopVPN() } catch (_: Throwable) { }
        stopAndUnbindService()
        _state.update {
            it.copy(
                phase = TunnelPhase.DISCONNECTED,
                rawState = "DISCONNECTED",
                message = "VPN disconnected"
            )
        }
        return TunnelActionResult.Success("Disconnected")
    }

    /** Fire-and-forget disconnect that does not block the calling thread. */
    fun disconnectAsync() {
        // The state becomes DISCONNECTED at once for observers; the blocking remote calls then run
        // in disconnect on the default dispatcher, which sets the same state again.
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        _state.update {
            it.copy(phase = TunnelPhase.DISCONNECTED, rawState = "DISCONNECTED", message = "VPN disconnected")
        }
        scope.launch { try { disconnect() } catch (_: Throwable) { } }
    }

    /**
     * After scope.cancel no new timeout or disconnectAsync coroutine can run, so the engine cannot
     * be reused; the state flow is left at its last value.
     */
    fun shutdown() {
        connectTimeoutJob?.cancel()
        stopAndUnbindService()
        scope.cancel()
    }

    /**
     * Example: connect at t=0 with no CONNECTED report by t=30 s leaves the phase at CONNECTING,
     * so the service is stopped and the phase becomes ERROR with rawState TIMEOUT. If the phase
     * has moved to anything else, including DISCONNECTED or RECONNECTING, the job ends without
     * action.
     */
    private fun startConnectTimeout() {
        connectTimeoutJob?.cancel()
        connectTimeoutJob = scope.launch {
            delay(VPN_CONNECT_TIMEOUT_MS)
            if (_state.value.phase == TunnelPhase.CONNECTING) {
                Log.e(LOG_TAG, "VPN connect timeout after ${VPN_CONNECT_TIMEOUT_MS}ms")
                try { vpnService?.stopVPN() } catch (_: Throwable) { }
                stopAndUnbindService()
                _state.update {
                    it.copy(
                        phase = TunnelPhase.ERROR,
                        rawState = "TIMEOUT",
                        message = "Connection timed out. The VPN server may be unreachable from this device."
                    )
                }
            }
        }
    }

    private fun startEmbeddedService(config: OpenVPNConfig) {
        // If we're already bound/connecting, force a full teardown first
        if (isBindingService || isBound || bindRequested) {
            try { vpnService?.stopVPN() } catch (_: Throwable) { }
            stopAndUnbindService()
        }

        val intent = createServiceIntent(config)
        try {
            // Starting the service before binding keeps it running after unbindService, until
            // stopService is called; a start failure is only logged and the bind is still tried.
            appContext.startService(intent)
        } catch (t: Throwable) {
            Log.e(LOG_TAG, "startService() failed", t)
        }

        val bindResult = try {
            appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        } catch (t: Throwable) {
            Log.e(LOG_TAG, "bindService() failed", t)
            false
        }
        if (!bindResult) {
            Log.e(LOG_TAG, "bindService returned false")
            // The exception reaches the catch in connect, which reports ERROR.
            throw IllegalStateException("Unable to bind VPN service. Please restart the app.")
        }
        bindRequested = true
        // Set only after bindService returned true, so a failed bind leaves the flags as the
        // teardown above cleared them.
        isBindingService = true
    }

    private fun stopAndUnbindService() {
        // The callback is unregistered first, while vpnService still points at the service.
        try { vpnService?.unregisterCallback(stateCallback) } catch (_: Throwable) { }
        if (bindRequested) {
            // unbindService throws IllegalArgumentException for a connection that is not bound,
            // which the flag check avoids in the normal case.
            try { appContext.unbindService(serviceConnection) } catch (_: Throwable) { }
            bindRequested = false
        }
        // Intent matching ignores extras, so an intent without a config reaches the same started
        // service.
        try { appContext.stopService(createServiceIntent()) } catch (_: Throwable) { }
        vpnService = null
        isBound = false
        isBindingService = false
    }

    private fun createServiceIntent(config: OpenVPNConfig? = null): Intent {
        // The class name is resolved within this app's own package.
        val intent = Intent().setClassName(appContext, OPENVPN_SERVICE_CLASS)
        if (config != null) intent.putExtra(CONFIG_EXTRA_KEY, config)
        return intent
    }

    private fun buildOpenVpnConfig(
        profileName: String,
        username: String,
        password: String,
        rawConfig: String,
        preferredProtocol: ProtocolPreference
    ): OpenVPNConfig {
        // Strips a byte-order mark and turns both real CR/LF pairs and literal two-character
        // escape sequences such as backslash-n into line feeds, so a profile pasted as an escaped
        // single-line string still splits into lines. The escaped CRLF form is replaced before the
        // lone backslash-n form; otherwise its backslash-r would be left behind.
        val normalized = rawConfig
            .replace("\uFEFF", "")
            .replace("\\r\\n", "\n")
            .replace("\\n", "\n")
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .trim()
        if (normalized.isBlank()) throw IllegalArgumentException("Empty .ovpn config")

        val lines = normalized.lines()
        // Collects indexes of lines inside inline certificate and key blocks; only these marked
        // indexes are used here, so base64 lines are never read as directives.
        val inlineBlockLines = mutableSetOf<Int>()

        extractBlock(lines, inlineBlockLines, "ca")
        extractBlock(lines, inlineBlockLines, "cert")
        extractBlock(lines, inlineBlockLines, "key")
        extractBlock(lines, inlineBlockLines, "tls-crypt")
        extractBlock(lines, inlineBlockLines, "tls-auth")

        val directives = lines.mapIndexedNotNull { index, raw ->
            if (index in inlineBlockLines) return@mapIndexedNotNull null
            // Everything from the first # or ; onward is dropped, then the first space splits key
            // from value; for 'remote srv 443 udp' the key is remote and the value is 'srv 443
            // udp'.
            val noComment = raw.substringBefore('#').substringBefore(';').trim()
            if (noComment.isBlank()) return@mapIndexedNotNull null
            val key = noComment.substringBefore(' ').lowercase()
            val value = noComment.substringAfter(' ', "").trim()
            ParsedDirective(key = key, value = value, line = noComment)
        }

        val remote = when (preferredProtocol) {
            ProtocolPreference.AUTO -> directives.firstOrNull { it.key == "remote" }
            ProtocolPreference.UDP -> directives.firstOrNull {
                // Token 3 of a remote line is its protocol; with UDP preferred, 'remote a 1194
                // tcp' is passed over for a later 'remote b 1194 udp', and when no remote names
                // udp the first remote is used.
                it.key == "remote" && Regex("\\s+").split(it.line).getOrNull(3)?.contains("udp", ignoreCase = true) == true
            } ?: directives.firstOrNull { it.key == "remote" }
            ProtocolPreference.TCP -> directives.firstOrNull {
                it.key == "remote" && Regex("\\s+").split(it.line).getOrNull(3)?.contains("tcp", ignoreCase = true) == true
            } ?: directives.firstOrNull { it.key == "remote" }
        } ?: throw IllegalStateException("No remote directive in .ovpn config")

        // For 'remote srv 443 tcp' the parts are remote, srv, 443 and tcp, giving host srv and
        // port 443.
        val remoteParts = Regex("\\s+").split(remote.line)
        val host = remoteParts.getOrNull(1)?.trim().orEmpty()
        if (host.isBlank()) throw IllegalArgumentException("Invalid remote host in .ovpn config")

        // Port comes from the remote line, then a port directive, then 1194; a non-numeric token
        // also falls through to the next source.
        val port = remoteParts.getOrNull(2)?.toIntOrNull()
            ?: directives.firstOrNull { it.key == "port" }?.value?.toIntOrNull()
            ?: 1194

        val remoteProtoHint = remoteParts.getOrNull(3) ?: directives.firstOrNull { it.key == "proto" }?.value
        // An explicit preference wins over the profile; in AUTO, a hint naming neither udp nor
        // tcp, or no hint at all, yields tcp-client. The hint is taken from the chosen remote line
        // before any proto directive.
        val profileProto = when (preferredProtocol) {
            ProtocolPreference.UDP -> "udp"
            ProtocolPreference.TCP -> "tcp-client"
            ProtocolPreference.AUTO -> when {
                remoteProtoHint.isNullOrBlank() -> "tcp-client"
                remoteProtoHint.contains("udp", ignoreCase = true) -> "udp"
                remoteProtoHint.contains("tcp", ignoreCase = true) -> "tcp-client"
                else -> "tcp-client"
            }
        }

        // An explicit cipher wins; otherwise the first non-blank entry of data-ciphers is used, so
        // 'AES-128-GCM:CHACHA20-POLY1305' gives AES-128-GCM, and AES-256-GCM applies when neither
        // directive is present.
        val cipher = directives.firstOrNull { it.key == "cipher" }?.value
            ?: directives.firstOrNull { it.key == "data-ciphers" }?.value?.split(':', ',', ';')?.firstOrNull { it.isNotBlank() }?.trim()
            ?: "AES-256-GCM"

        val auth = directives.firstOrNull { it.key == "auth" }?.value ?: "SHA256"

        // Credentials are embedded only when the profile asks for auth-user-pass and both fields
        // are non-blank; with the directive but missing credentials the bare directive is kept,
        // and without the directive nothing is added even if credentials were passed.
        val hasAuthUserPassDirective = directives.any { it.key == "auth-user-pass" }
        val authUserPassBlock = when {
            hasAuthUserPassDirective && username.isNotBlank() && password.isNotBlank() -> {
                // Embed the credentials as an inline <auth-user-pass> block.
                """
                auth-user-pass
                <auth-user-pass>
                $username
                $password
                </auth-user-pass>
                """.trimIndent()
            }
            hasAuthUserPassDirective -> "auth-user-pass"
            else -> null
        }

        // Only apply a conservative MSS clamp when the host profile hasn't already specified MTU tuning.
        val hasMtuTuning = directives.any {
            it.key == "mssfix" || it.key == "fragment" || it.key == "tun-mtu" || it.key == "link-mtu"
        }
        // Any of the four MTU directives suppresses the default mssfix 1360 line.
        val mssFixLine = if (hasMtuTuning) null else "mssfix $DEFAULT_MSSFIX"

        val embeddedProfileContent = buildEmbeddedOvpnBody(
            normalizedOvpn = normalized,
            authUserPassBlock = authUserPassBlock,
            mtuTuningBlock = mssFixLine
        )

        // A blank profile name becomes OVPN; host, port, proto, cipher and auth are passed
        // alongside the full embedded profile text.
        return OpenVPNConfig(
            profileName.ifBlank { "OVPN" },
            host,
            port,
            profileProto,
            cipher,
            auth,
            "",
            "",
            "",
            "",
            embeddedProfileContent
        )
    }

    private fun extractBlock(lines: List<String>, blockedLineIndexes: MutableSet<Int>, tagName: String): String? {
        val openTag = "<$tagName>"
        val closeTag = "</$tagName>"
        // Tags are matched case-insensitively on a trimmed line and only the first open tag is
        // used; a second block of the same name is left in the lines that are parsed as
        // directives.
        val startIndex = lines.indexOfFirst { it.trim().equals(openTag, ignoreCase = true) }
        if (startIndex < 0) return null

        var endIndex = -1
        for (index in startIndex until lines.size) {
            if (lines[index].trim().equals(closeTag, ignoreCase = true)) {
                endIndex = index
                break
            }
        }
        // Without a closing tag the block runs to the end of the file, so every following line is
        // excluded from directive parsing.
        if (endIndex < startIndex) endIndex = lines.lastIndex

        for (index in startIndex..endIndex) blockedLineIndexes.add(index)
        return lines.subList(startIndex, endIndex + 1).joinToString("\n").trim()
    }

    private fun buildEmbeddedOvpnBody(
        normalizedOvpn: String,
        authUserPassBlock: String?,
        mtuTuningBlock: String? = null
    ): String {
        // Prefix match, so longer directives that start with these words, such as
        // management-query-passwords, are removed too. The profile's auth-user-pass goes, as the
        // auth block stands for it; a later one would override the inline credentials.
        val cleanedBase = normalizedOvpn
            .lines()
            .filterNot { line ->
                val lower = line.trim().lowercase()
                // Lines are compared after trimming and lowercasing, so indented or upper-case
                // forms are removed too, while inline blocks and all other lines pass through
                // unchanged.
                lower.startsWith("management") ||
                    lower.startsWith("auth-user-pass") ||
                    lower.startsWith("machine-readable-output") ||
                    lower.startsWith("allow-recursive-routing") ||
                    lower.startsWith("ifconfig-nowarn") ||
                    lower.startsWith("redirect-gateway") ||
                    lower.startsWith("redirect-private") ||
                    lower.startsWith("route-gateway")
            }
            .joinToString("\n")
            .trim()

        // The order is fixed: mssfix first, then the credential block, then the cleaned profile;
        // blank or null parts are dropped, so no empty lines are joined in.
        val parts = listOfNotNull(
            mtuTuningBlock?.takeIf { it.isNotBlank() },
            authUserPassBlock?.takeIf { it.isNotBlank() },
            cleanedBase.takeIf { it.isNotBlank() }
        )
        return parts.joinToString("\n")
    }

    /**
     * The when covers every ConnectionState value plus null, so it must be extended whenever the
     * enum gains a value; DISCONNECTING is shown as RECONNECTING, and IDLE and READYFORCONNECT
     * count as DISCONNECTED.
     */
    private fun mapConnectionState(status: ConnectionState?): TunnelState {
        return when (status) {
            null -> TunnelState(phase = TunnelPhase.UNKNOWN, rawState = "UNKNOWN", message = "VPN state unknown")
            ConnectionState.CONNECTED -> TunnelState(phase = TunnelPhase.CONNECTED, rawState = status.name, message = "VPN connected")
            ConnectionState.CONNECTING -> TunnelState(phase = TunnelPhase.CONNECTING, rawState = status.name, message = "Connecting...")
            ConnectionState.DISCONNECTING -> TunnelState(phase = TunnelPhase.RECONNECTING, rawState = status.name, message = "Disconnecting...")
            ConnectionState.DISCONNECTED,
            ConnectionState.IDLE,
            ConnectionState.READYFORCONNECT -> TunnelState(phase = TunnelPhase.DISCONNECTED, rawState = status.name, message = "VPN disconnected")
            ConnectionState.PERMISSION_NOT_GRANTED -> TunnelState(phase = TunnelPhase.ERROR, rawState = status.name, message = "VPN permission not granted")
        }
    }

    /**
     * line keeps the comment-stripped text with its original spacing, which remote parsing splits
     * on runs of whitespace.
     */
    private data class ParsedDirective(val key: String, val value: String, val line: String)

    companion object {
        private const val LOG_TAG = "NormeRelVPN"
        private const val CONFIG_EXTRA_KEY = "CONFIG_EXTRA"
        private const val OPENVPN_SERVICE_CLASS = "com.lanlevio.openvpn.service.OpenVPNService"
        /**
         * Value written into the mssfix line when the profile has no MTU directive of its own.
         */
        private const val DEFAULT_MSSFIX = 1360

        // Time allowed for the tunnel to leave the CONNECTING phase before it is torn down.
        private const val VPN_CONNECT_TIMEOUT_MS = 30_000L
    }
}
