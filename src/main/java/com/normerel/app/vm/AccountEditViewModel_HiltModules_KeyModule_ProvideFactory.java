package com.normerel.app.vm;

import dagger.internal.Factory;

public final class AccountEditViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AccountEditViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AccountEditViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder gives one shared instance, created on first use; the factory keeps no state.
   */
  private static final class InstanceHolder {
    private static final AccountEditViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AccountEditViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
