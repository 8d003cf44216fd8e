package com.calvibex.frasesdemujerfuerte;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it is handed the screen's ad container
 * and shows no ad in it.
 */
public final class AdLoader {
  public static void loadBanner(Activity activity, LinearLayout container) {
  }
}
