/*
 * Creates AuthViewModel objects for Dagger from four providers: profile, Xtream, app preferences
 * and TsVpn repositories. get() pulls one value from each provider and hands them to newInstance,
 * which calls the constructor. create() builds the factory from the providers. The order here
 * differs from the account factory, with Xtream second and TsVpn last, so any edits must follow
 * this constructor's order.
 */
package com.normerel.app.vm;

import com.normerel.domain.repository.AppPreferencesRepository;
import com.normerel.domain.repository.ProfileRepository;
import com.normerel.domain.repository.TsVpnRepository;
import com.normerel.domain.repository.XtreamRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<XtreamRepository> xtreamRepositoryProvider;

  private final Provider<AppPreferencesRepository> appPrefsProvider;

  private final Provider<TsVpnRepository> tsVpnRepositoryProvider;

  public AuthViewModel_Factory(Provider<ProfileRepository> profileRepositoryProvider,
      Provider<XtreamRepository> xtreamRepositoryProvider,
      Provider<AppPreferencesRepository> appPrefsProvider,
      Provider<TsVpnRepository> tsVpnRepositoryProvider) {
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.xtreamRepositoryProvider = xtreamRepositoryProvider;
    this.appPrefsProvider = appPrefsProvider;
    this.tsVpnRepositoryProvider = tsVpnRepositoryProvider;
  }

  @Override
  public AuthViewModel get() {
    // Providers are evaluated left to right on every call. If one throws, the providers after it
    // are not queried and no ViewModel is built.
    return newInstance(profileRepositoryProvider.get(), xtreamRepositoryProvider.get(), appPrefsProvider.get(), tsVpnRepositoryProvider.get());
  }

  /**
   * Only stores the providers; none of them is queried until get() is called.
   */
  public static AuthViewModel_Factory create(
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<XtreamRepository> xtreamRepositoryProvider,
      Provider<AppPreferencesRepository> appPrefsProvider,
      Provider<TsVpnRepository> tsVpnRepositoryProvider) {
    return new AuthViewModel_Factory(profileRepositoryProvider, xtreamRepositoryProvider, appPrefsProvider, tsVpnRepositoryProvider);
  }

  /**
   * Static, so a caller holding the four repositories can construct the ViewModel directly in
   * constructor order, without going through Dagger.
   */
  public static AuthViewModel newInstance(ProfileRepository profileRepository,
      XtreamRepository xtreamRepository, AppPreferencesRepository appPrefs,
      TsVpnRepository tsVpnRepository) {
    return new AuthViewModel(profileRepository, xtreamRepository, appPrefs, tsVpnRepository);
  }
}
