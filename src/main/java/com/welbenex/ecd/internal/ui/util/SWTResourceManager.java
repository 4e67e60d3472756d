package com.welbenex.ecd.internal.ui.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Caches the SWT fonts the dialogs use, so that one font per name/size/style is created once
 * and shared for the life of the display.
 */
public class SWTResourceManager
{
	private static final Map<String, Font> fontMap = new HashMap<String, Font>();

	/**
	 * Returns the font with the name, height (points) and style (SWT.NORMAL, SWT.BOLD, SWT.ITALIC).
	 */
	public static synchronized Font getFont(String name, int size, int style)
	{
		// For example, name "Arial", size 10 and style 0 give the key "Arial|10|0".
		String key = name + '|' + size + '|' + style;
		Font font = fontMap.get(key);
		// A cached font that has been disposed is created again and replaces the old entry.
		if (font == null || font.isDisposed())
		{
			// Display.getCurrent is set only on the UI thread, so callers must be on it.
			font = new Font(Display.getCurrent(), new FontData(name, size, style));
			fontMap.put(key, font);
		}
		return font;
	}

}
