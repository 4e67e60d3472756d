package com.welbenex.ecd.internal.debug.ui.launcher;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the COBOL application launcher, from the bundle
 * com/welbenex/ecd/internal/debug/ui/launcher/LauncherMessages.properties.
 */
public class LauncherMessages {
	private static final String BUNDLE_NAME = "com.welbenex.ecd.internal.debug.ui.launcher.LauncherMessages"; //$NON-NLS-1$

	/**
	 * Loaded once when the class initializes; a missing bundle makes class initialization fail
	 * instead of producing the !key! fallback below.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private LauncherMessages() {
		// prevent instantiation
	}

	/**
	 * The message of the key; a missing key comes back as !key!.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
