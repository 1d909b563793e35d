/*
 * Creates SplashViewModel objects for Dagger from a profile repository provider and an app
 * preferences provider. get() reads both providers on each call and passes the results to
 * newInstance, which calls the constructor. create() builds the factory from the two providers.
 */
package com.normerel.app.vm;

import com.normerel.domain.repository.AppPreferencesRepository;
import com.normerel.domain.repository.ProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SplashViewModel_Factory implements Factory<SplashViewModel> {
  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<AppPreferencesRepository> appPrefsProvider;

  public SplashViewModel_Factory(Provider<ProfileRepository> profileRepositoryProvider,
      Provider<AppPreferencesRepository> appPrefsProvider) {
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.appPrefsProvider = appPrefsProvider;
  }

  @Override
  public SplashViewModel get() {
    // Profile is resolved before preferences. If the profile provider throws, the preferences
    // provider is not queried.
    return newInstance(profileRepositoryProvider.get(), appPrefsProvider.get());
  }

  public static SplashViewModel_Factory create(
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<AppPreferencesRepository> appPrefsProvider) {
    return new SplashViewModel_Factory(profileRepositoryProvider, appPrefsProvider);
  }

  /**
   * Static, so code already holding both repositories can create the ViewModel directly.
   */
  public static SplashViewModel newInstance(ProfileRepository profileRepository,
      AppPreferencesRepository appPrefs) {
    return new SplashViewModel(profileRepository, appPrefs);
  }
}
