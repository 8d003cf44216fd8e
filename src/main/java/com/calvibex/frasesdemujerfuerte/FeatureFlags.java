package com.calvibex.frasesdemujerfuerte;

/** The app's feature switches. */
public final class FeatureFlags {
  /** The set-as-wallpaper option is on in this app. */
  public static boolean isWallpaperDisabled() {
    return false;
  }
}
