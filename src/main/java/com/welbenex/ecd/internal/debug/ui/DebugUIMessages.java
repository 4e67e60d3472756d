/*
 * Looks up localized debug UI strings in a resource bundle that is loaded once, when the class
 * initializes. A missing key is returned wrapped in exclamation marks instead of throwing.
 */
package com.welbenex.ecd.internal.debug.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class DebugUIMessages {
	private static final String BUNDLE_NAME = "com.welbenex.ecd.internal.debug.ui.DebugUIMessages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private DebugUIMessages() {
		// prevent instantiation
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
