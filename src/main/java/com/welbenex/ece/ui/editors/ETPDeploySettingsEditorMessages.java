package com.welbenex.ece.ui.editors;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the deploy settings editor (ETPDeploySettingsEditorMessages.properties).
 */
class ETPDeploySettingsEditorMessages
{
	/**
	 * Loaded once when the class initialises. A missing properties file throws here, so the class
	 * cannot load at all.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(ETPDeploySettingsEditorMessages.class.getName());

	private ETPDeploySettingsEditorMessages()
	{
	}

	/** The text of the key, or "!key!" when the bundle has none. */
	static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}
}
