package com.brisato.airdefence;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
