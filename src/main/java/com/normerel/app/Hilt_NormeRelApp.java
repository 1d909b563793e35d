/*
 * Holds the application's singleton component and injects the application through it. The
 * ApplicationComponentManager receives a supplier and calls it to build the component, and
 * onCreate injects before running Application.onCreate.
 */
package com.normerel.app;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of NormeRelApp: it builds the singleton component once, on first use, and injects the
 * application before its own onCreate runs.
 */
public abstract class Hilt_NormeRelApp extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  /**
   * The supplier builds the component only when the manager asks for it, and gives the builder
   * this application as its context module.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerNormeRelApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_NormeRelApp.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection comes first, so injected fields are ready for super.onCreate and for any subclass
    // code that runs after it.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      // The flag is set before the call, so a second call, even one made during injection, does
      // nothing.
      injected = true;
      ((NormeRelApp_GeneratedInjector) generatedComponent()).injectNormeRelApp(UnsafeCasts.<NormeRelApp>unsafeCast(this));
    }
  }
}
