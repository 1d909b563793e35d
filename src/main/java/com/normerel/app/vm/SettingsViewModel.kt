/*
 * Backs a settings screen. Preference values are passed straight from the repositories as flows,
 * and changes are written back in coroutines on viewModelScope. The EPG import and the panel ping
 * report their outcome through one shared status value, and clearStatus resets it. Logout clears
 * the profile and the remembered playlist and category selections.
 */
package com.normerel.app.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.normerel.core.UserFacingError
import com.normerel.data.prefs.DEFAULT_USER_AGENT
import com.normerel.domain.repository.AppPreferencesRepository
import com.normerel.domain.repository.ProfileRepository
import com.normerel.domain.repository.SpeedTestRepository
import com.normerel.domain.repository.TsVpnRepository
import com.normerel.domain.repository.XtreamRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
  private val profileRepository: ProfileRepository,
  private val xtreamRepository: XtreamRepository,
  private val speedTestRepository: SpeedTestRepository,
  private val appPreferencesRepository: AppPreferencesRepository,
  private val tsVpnRepository: TsVpnRepository,
) : ViewModel() {
  /**
   * Holds the latest message from importXmltv or runSpeedTest, and null means there is nothing to
   * show. Both actions write here, so whichever finishes last overwrites the other.
   */
  private val _status = MutableStateFlow<String?>(null)
  val status: StateFlow<String?> = _status.asStateFlow()
  /**
   * These stay cold flows rather than StateFlows, so no current value is held here and each
   * collector subscribes to the repository.
   */
  val playerRetryCount: Flow<Int> = appPreferencesRepository.observePlayerRetryCount()
  val playerRetryDelayMs: Flow<Int> = appPreferencesRepository.observePlayerRetryDelayMs()
  val epgShiftMinutes: Flow<Int> = appPreferencesRepository.observeEpgTimeShiftMinutes()
  val userAgent: Flow<String> = appPreferencesRepository.observeUserAgent()
  val themeDark: Flow<Boolean> = appPreferencesRepository.observeThemeDark()
  val killSwitch: Flow<Boolean> = profileRepository.observeKillSwitchOnVpnDrop()

  fun clearStatus() {
    _status.value = null
  }

  fun importXmltv() {
    viewModelScope.launch {
      // If no credentials are stored, the coroutine ends quietly and status is not changed.
      val c = profileRepository.getCredentials() ?: return@launch
      xtreamRepository.importXmltv(c)
        .onSuccess { _status.value = "EPG import finished" }
        .onFailure {
          _status.value =
            UserFacingError.from(it, "Could not update the TV guide. Please try again.")
        }
    }
  }

  fun runSpeedTest() {
    viewModelScope.launch {
      val c = profileRepository.getCredentials() ?: return@launch
      // Pings the stored server URL. A result of 120 is shown as "Ping ~ 120 ms (GET /)".
      speedTestRepository.pingPanel(c.serverUrl)
        .onSuccess { ms ->
          _status.value = "Ping ~ $ms ms (GET /)"
        }
        .onFailure {
          _status.value =
            UserFacingError.from(it, "Couldn’t connect. Check your internet and try again.")
        }
    }
  }

  /**
   * Each setter passes its value on without a range check and launches its own coroutine.
   */
  fun setEpgShift(minutes: Int) {
    viewModelScope.launch { appPreferencesRepository.setEpgTimeShiftMinutes(minutes) }
  }

  fun setUserAgent(ua: String) {
    viewModelScope.launch { appPreferencesRepository.setUserAgent(ua) }
  }

  fun setDarkTheme(dark: Boolean) {
    viewModelScope.launch { appPreferencesRepository.setThemeDark(dark) }
  }

  fun setKillSwitch(enabled: Boolean) {
    viewModelScope.launch { profileRepository.setKillSwitchOnVpnDrop(enabled) }
  }

  fun setPlayerRetryCount(value: Int) {
    viewModelScope.launch { appPreferencesRepository.setPlayerRetryCount(value) }
  }

  fun setPlayerRetryDelayMs(value: Int) {
    viewModelScope.launch { appPreferencesRepository.setPlayerRetryDelayMs(value) }
  }

  fun logout() {
    viewModelScope.launch {
      // These steps run in order in one coroutine. If the profile clear or any reset throws, the
      // steps after it are skipped.
      profileRepository.clear()
      appPreferencesRepository.setActivePlaylistName(null)
      appPreferencesRepository.setLastLiveCategoryId(null)
      appPreferencesRepository.setLastVodCategoryId(null)
      appPreferencesRepository.setLastSeriesCategoryId(null)
      // Failure to drop the cached VPN config must not abort logout.
      runCatching { tsVpnRepository.clearCachedOvpn() }
    }
  }

  /**
   * Exposes DEFAULT_USER_AGENT as a compile-time constant.
   */
  companion object { const val DEFAULT_UA = DEFAULT_USER_AGENT }
}
