/*
 * Lets hiltViewModel() create HomeChromeViewModel, whose init starts a login, by mapping its class
 * to the injected instance and adding the class to the key set.
 */
package com.normerel.app.vm;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class HomeChromeViewModel_HiltModules {
  private HomeChromeViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(HomeChromeViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(HomeChromeViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * A constant true: the key set needs the entry's key, not its value.
     */
    @Provides
    @IntoMap
    @LazyClassKey(HomeChromeViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
