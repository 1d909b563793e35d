package com.normerel.app;

import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * SingletonC implements this interface, which is how Hilt_NormeRelApp injects the application.
 */
@GeneratedEntryPoint
@InstallIn(SingletonComponent.class)
public interface NormeRelApp_GeneratedInjector {
  void injectNormeRelApp(NormeRelApp normeRelApp);
}
