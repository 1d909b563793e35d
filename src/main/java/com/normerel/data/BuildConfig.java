package com.normerel.data;

/** The data layer's build flags; release builds set DEBUG to false. */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
