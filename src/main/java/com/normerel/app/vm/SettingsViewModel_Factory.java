/*
 * Creates SettingsViewModel objects for Dagger from five providers: profile, Xtream, speed test,
 * app preferences and TsVpn repositories. The constructor stores them, and each get() call queries
 * all five and passes the results to newInstance, which invokes the SettingsViewModel constructor.
 * create() builds the factory without touching the providers. The parameter order, with profile
 * first and TsVpn last, mirrors the ViewModel constructor and is repeated in every method here.
 * Adding a dependency means changing all four places together.
 */
package com.normerel.app.vm;

import com.normerel.domain.repository.AppPreferencesRepository;
import com.normerel.domain.repository.ProfileRepository;
import com.normerel.domain.repository.SpeedTestRepository;
import com.normerel.domain.repository.TsVpnRepository;
import com.normerel.domain.repository.XtreamRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<XtreamRepository> xtreamRepositoryProvider;

  private final Provider<SpeedTestRepository> speedTestRepositoryProvider;

  private final Provider<AppPreferencesRepository> appPreferencesRepositoryProvider;

  private final Provider<TsVpnRepository> tsVpnRepositoryProvider;

  public SettingsViewModel_Factory(Provider<ProfileRepository> profileRepositoryProvider,
      Provider<XtreamRepository> xtreamRepositoryProvider,
      Provider<SpeedTestRepository> speedTestRepositoryProvider,
      Provider<AppPreferencesRepository> appPreferencesRepositoryProvider,
      Provider<TsVpnRepository> tsVpnRepositoryProvider) {
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.xtreamRepositoryProvider = xtreamRepositoryProvider;
    this.speedTestRepositoryProvider = speedTestRepositoryProvider;
    this.appPreferencesRepositoryProvider = appPreferencesRepositoryProvider;
    this.tsVpnRepositoryProvider = tsVpnRepositoryProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Evaluated left to right on every call: profile, Xtream, speed test, preferences, then TsVpn.
    // If any provider throws, the ones after it are skipped and no ViewModel results. Nothing is
    // cached between calls, so each ViewModel gets whatever the providers return at that moment.
    return newInstance(profileRepositoryProvider.get(), xtreamRepositoryProvider.get(), speedTestRepositoryProvider.get(), appPreferencesRepositoryProvider.get(), tsVpnRepositoryProvider.get());
  }

  /**
   * Wraps the five providers in a new factory without querying them.
   */
  public static SettingsViewModel_Factory create(
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<XtreamRepository> xtreamRepositoryProvider,
      Provider<SpeedTestRepository> speedTestRepositoryProvider,
      Provider<AppPreferencesRepository> appPreferencesRepositoryProvider,
      Provider<TsVpnRepository> tsVpnRepositoryProvider) {
    return new SettingsViewModel_Factory(profileRepositoryProvider, xtreamRepositoryProvider, speedTestRepositoryProvider, appPreferencesRepositoryProvider, tsVpnRepositoryProvider);
  }

  /**
   * Static, so a caller holding all five repositories can create the ViewModel without Dagger,
   * using the same argument order as the constructor.
   */
  public static SettingsViewModel newInstance(ProfileRepository profileRepository,
      XtreamRepository xtreamRepository, SpeedTestRepository speedTestRepository,
      AppPreferencesRepository appPreferencesRepository, TsVpnRepository tsVpnRepository) {
    return new SettingsViewModel(profileRepository, xtreamRepository, speedTestRepository, appPreferencesRepository, tsVpnRepository);
  }
}
