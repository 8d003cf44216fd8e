package com.calvibex.frasesdemujerfuerte;

import android.content.Context;
import android.preference.PreferenceManager;

/** The list layout mode kept in the app's preferences; 1, the grid, until one is stored. */
public final class LayoutModeStore {
  public static int getLayoutMode(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getInt("layout_mode", 1);
  }
}
