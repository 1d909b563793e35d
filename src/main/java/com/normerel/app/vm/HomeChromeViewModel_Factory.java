/*
 * Creates HomeChromeViewModel objects for Dagger from three providers: app preferences, profile
 * and Xtream repositories. get() reads each provider once per call and passes the results to
 * newInstance, which calls the constructor. create() builds the factory from its providers. The
 * preferences provider comes first, unlike most sibling factories, to match this constructor's
 * parameter order.
 */
package com.normerel.app.vm;

import com.normerel.domain.repository.AppPreferencesRepository;
import com.normerel.domain.repository.ProfileRepository;
import com.normerel.domain.repository.XtreamRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeChromeViewModel_Factory implements Factory<HomeChromeViewModel> {
  private final Provider<AppPreferencesRepository> prefsProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<XtreamRepository> xtreamRepositoryProvider;

  public HomeChromeViewModel_Factory(Provider<AppPreferencesRepository> prefsProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<XtreamRepository> xtreamRepositoryProvider) {
    this.prefsProvider = prefsProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.xtreamRepositoryProvider = xtreamRepositoryProvider;
  }

  @Override
  public HomeChromeViewModel get() {
    // The three providers are evaluated left to right. A provider that throws prevents the later
    // ones from running, and no ViewModel is created.
    return newInstance(prefsProvider.get(), profileRepositoryProvider.get(), xtreamRepositoryProvider.get());
  }

  /**
   * Stores the providers only; nothing is resolved until get() runs.
   */
  public static HomeChromeViewModel_Factory create(
      Provider<AppPreferencesRepository> prefsProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<XtreamRepository> xtreamRepositoryProvider) {
    return new HomeChromeViewModel_Factory(prefsProvider, profileRepositoryProvider, xtreamRepositoryProvider);
  }

  /**
   * Static, so the ViewModel can be built directly from ready repositories, passed as preferences,
   * profile, Xtream.
   */
  public static HomeChromeViewModel newInstance(AppPreferencesRepository prefs,
      ProfileRepository profileRepository, XtreamRepository xtreamRepository) {
    return new HomeChromeViewModel(prefs, profileRepository, xtreamRepository);
  }
}
