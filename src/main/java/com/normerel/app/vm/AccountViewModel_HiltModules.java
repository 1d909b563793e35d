/*
 * Registers AccountViewModel with Hilt's ViewModel maps through two nested Dagger modules.
 * BindsModule maps the class key to the ViewModel binding. KeyModule adds the same class key to
 * the key set.
 */
package com.normerel.app.vm;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AccountViewModel_HiltModules {
  private AccountViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Has no body; Dagger uses the AccountViewModel parameter as the ViewModel value bound under
     * this class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AccountViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AccountViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AccountViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The returned value is fixed; only the key this entry is stored under varies between
      // ViewModels.
      return true;
    }
  }
}
