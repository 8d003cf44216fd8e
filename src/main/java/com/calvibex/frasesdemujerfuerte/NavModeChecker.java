package com.calvibex.frasesdemujerfuerte;

/** Decides where a screen's up arrow leads. */
public class NavModeChecker {

  /** True when one of the screen's parent screens exists and is not the screen itself. */
  public boolean canReachParent(AndromoActivity activity, String navMode) {
    return getParentClass(activity) != null;
  }

  /** The first of the activity's parent screens that exists and is not the activity itself. */
  static Class<?> getParentClass(AndromoActivity activity) {
    for (String className : activity.getParentClassNamesArray()) {
      try {
        Class<?> parent = Class.forName(className);
        if (parent != activity.getClass())
          return parent;
      } catch (ClassNotFoundException e) {
      }
    }
    return null;
  }
}
