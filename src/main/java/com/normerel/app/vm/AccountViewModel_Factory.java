/*
 * Creates AccountViewModel objects for Dagger from four providers held in final fields: profile,
 * app preferences, TsVpn and Xtream repositories. get() reads each provider and forwards the four
 * results to newInstance, which calls the constructor. create() is the static route for building
 * the factory itself. The argument order here matches the AccountViewModel constructor: profile,
 * preferences, TsVpn, Xtream.
 */
package com.normerel.app.vm;

import com.normerel.domain.repository.AppPreferencesRepository;
import com.normerel.domain.repository.ProfileRepository;
import com.normerel.domain.repository.TsVpnRepository;
import com.normerel.domain.repository.XtreamRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountViewModel_Factory implements Factory<AccountViewModel> {
  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<AppPreferencesRepository> appPrefsProvider;

  private final Provider<TsVpnRepository> tsVpnRepositoryProvider;

  private final Provider<XtreamRepository> xtreamRepositoryProvider;

  public AccountViewModel_Factory(Provider<ProfileRepository> profileRepositoryProvider,
      Provider<AppPreferencesRepository> appPrefsProvider,
      Provider<TsVpnRepository> tsVpnRepositoryProvider,
      Provider<XtreamRepository> xtreamRepositoryProvider) {
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.appPrefsProvider = appPrefsProvider;
    this.tsVpnRepositoryProvider = tsVpnRepositoryProvider;
    this.xtreamRepositoryProvider = xtreamRepositoryProvider;
  }

  @Override
  public AccountViewModel get() {
    // Java evaluates these calls left to right, so a provider that throws stops the later
    // providers from being queried and no ViewModel is built. Each call to get() queries all four
    // providers again.
    return newInstance(profileRepositoryProvider.get(), appPrefsProvider.get(), tsVpnRepositoryProvider.get(), xtreamRepositoryProvider.get());
  }

  /**
   * Wraps the four providers without querying them, so nothing is resolved until get() runs.
   */
  public static AccountViewModel_Factory create(
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<AppPreferencesRepository> appPrefsProvider,
      Provider<TsVpnRepository> tsVpnRepositoryProvider,
      Provider<XtreamRepository> xtreamRepositoryProvider) {
    return new AccountViewModel_Factory(profileRepositoryProvider, appPrefsProvider, tsVpnRepositoryProvider, xtreamRepositoryProvider);
  }

  /**
   * Static, so callers that already hold all four repositories can build the ViewModel without a
   * factory or providers.
   */
  public static AccountViewModel newInstance(ProfileRepository profileRepository,
      AppPreferencesRepository appPrefs, TsVpnRepository tsVpnRepository,
      XtreamRepository xtreamRepository) {
    return new AccountViewModel(profileRepository, appPrefs, tsVpnRepository, xtreamRepository);
  }
}
