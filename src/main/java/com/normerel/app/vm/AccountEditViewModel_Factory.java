/*
 * Builds AccountEditViewModel objects for Dagger. The constructor stores two providers, and each
 * get() call asks both providers for a value and passes the two results to newInstance, which
 * calls the ViewModel constructor. create() is the static way to build the factory from its
 * providers. newInstance can also be called directly by code that already holds a SavedStateHandle
 * and a ProfileRepository.
 */
package com.normerel.app.vm;

import androidx.lifecycle.SavedStateHandle;

import com.normerel.domain.repository.ProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountEditViewModel_Factory implements Factory<AccountEditViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  public AccountEditViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ProfileRepository> profileRepositoryProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
  }

  @Override
  public AccountEditViewModel get() {
    // The providers are queried on every call rather than once at construction, so each ViewModel
    // receives whatever the providers yield at that moment.
    return newInstance(savedStateHandleProvider.get(), profileRepositoryProvider.get());
  }

  public static AccountEditViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ProfileRepository> profileRepositoryProvider) {
    return new AccountEditViewModel_Factory(savedStateHandleProvider, profileRepositoryProvider);
  }

  public static AccountEditViewModel newInstance(SavedStateHandle savedStateHandle,
      ProfileRepository profileRepository) {
    return new AccountEditViewModel(savedStateHandle, profileRepository);
  }
}
