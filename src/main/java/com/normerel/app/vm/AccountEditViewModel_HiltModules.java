/*
 * Registers AccountEditViewModel with Hilt's ViewModel maps through two nested Dagger modules.
 * BindsModule binds the ViewModel into a map keyed by its class. KeyModule puts an entry under the
 * same class key into the key set.
 */
package com.normerel.app.vm;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AccountEditViewModel_HiltModules {
  private AccountEditViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Has no body; Dagger binds the AccountEditViewModel parameter as the ViewModel value stored
     * under this class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AccountEditViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AccountEditViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AccountEditViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is constant; what this provider contributes is the class key entry itself.
      return true;
    }
  }
}
