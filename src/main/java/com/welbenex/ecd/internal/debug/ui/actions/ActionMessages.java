/*
 * Supplies localized strings for the actions package from one resource bundle loaded at class
 * initialization. A missing key comes back as !key!, and the bundle itself is also exposed for
 * callers that need it directly.
 */
package com.welbenex.ecd.internal.debug.ui.actions;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ActionMessages {
  private static final String BUNDLE_NAME =
      "com.welbenex.ecd.internal.debug.ui.actions.ActionMessages"; //$NON-NLS-1$

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private ActionMessages() {}

  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }

  /** Returns the bundle. */
  public static ResourceBundle getResourceBundle() {
    return RESOURCE_BUNDLE;
  }
}
