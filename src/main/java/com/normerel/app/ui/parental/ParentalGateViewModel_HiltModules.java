/*
 * Puts ParentalGateViewModel into Hilt's view-model multibindings, keyed by its class, so
 * hiltViewModel() can build it with its injected repository and session.
 */
package com.normerel.app.ui.parental;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ParentalGateViewModel_HiltModules {
  private ParentalGateViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ParentalGateViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ParentalGateViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ParentalGateViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key's presence in the key set matters; the true value is just a marker.
      return true;
    }
  }
}
