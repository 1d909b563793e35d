package com.normerel.app.vm

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.normerel.app.R
import com.normerel.core.UserFacingError
import com.normerel.domain.model.XtreamCredentials
import com.normerel.domain.repository.ProfileRepository
import com.normerel.domain.repository.TsVpnRepository
import com.normerel.vpn.OpenVpnTunnelEngine
import com.normerel.vpn.TunnelActionResult
import com.normerel.vpn.TunnelState
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class VpnViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val engine: OpenVpnTunnelEngine,
    private val vpnRepository: TsVpnRepository,
    private val profileRepository: ProfileRepository,
) : ViewModel() {

    val tunnel: StateFlow<TunnelState> = engine.state

    /** The active account, shown beside the tunnel state; null before any sign-in. */
    private val _account = MutableStateFlow<XtreamCredentials?>(null)
    val account: StateFlow<XtreamCredentials?> = _account.asStateFlow()

    private val _hasProfile = MutableStateFlow(vpnRepository.cachedOvpn() != null)
    val hasProfile: StateFlow<Boolean> = _hasProfile.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    init {
        viewModelScope.launch { _account.value = profileRepository.getCredentials() }
    }

    /** The system's VPN consent screen to show first, or null when the app may already connect. */
    fun permissionIntent(): Intent? = engine.needsVpnPermissionIntent()

    /** The explicit permission button: says so when there is nothing to ask. */
    fun askPermission(): Intent? = permissionIntent().also {
        _message.value = context.getString(if (it == null) R.string.vpn_already_granted else R.string.vpn_permission_toast)
    }

    fun onPermissionResult(granted: Boolean) {
        _message.value = if (granted) null else context.getString(R.string.vpn_permission_denied)
    }

    fun fetchProfile() {
        viewModelScope.launch {
            vpnRepository.getOvpn(forceRefresh = true)
                .onSuccess { _message.value = context.getString(R.string.vpn_profile_ready) }
                .onFailure { _message.value = UserFacingError.from(it) }
            _hasProfile.value = vpnRepository.cachedOvpn() != null
        }
    }

    /** Connects with the cached profile, fetching it first when there is none yet. */
    fun connect() {
        viewModelScope.launch {
            val ovpn = vpnRepository.getOvpn().getOrElse {
                _message.value = UserFacingError.from(it)
                return@launch
            }
            _hasProfile.value = true
            // The panel's VPN takes the account's own user and password (auth-user-pass).
            val credentials = profileRepository.getCredentials()
            val result = engine.connect(
                profileName = credentials?.username.orEmpty(),
                username = credentials?.username.orEmpty(),
                password = credentials?.password.orEmpty(),
                rawConfig = ovpn,
            )
            // Success needs no words: the tunnel state line follows the service.
            _message.value = (result as? TunnelActionResult.Error)?.message
        }
    }

    fun disconnect() {
        engine.disconnect()
        _message.value = null
    }
}
