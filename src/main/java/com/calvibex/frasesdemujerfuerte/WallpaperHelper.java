package com.calvibex.frasesdemujerfuerte;

import android.app.Activity;
import android.content.Intent;

/** How a picture becomes the wallpaper where the "set as" route is not the way. */
public final class WallpaperHelper {
  /** Whether systems older than Gingerbread take the "set as" chooser too; they set it directly. */
  public static boolean forceChooser() {
    return false;
  }

  /** Whether a fallback screen replaces a missing "set as" handler; this app sets it directly. */
  public static boolean hasFallbackHandler() {
    return false;
  }

  /** Opens the system's wallpaper picker. */
  public static void openFallbackHandler(Activity activity) {
    activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
  }
}
