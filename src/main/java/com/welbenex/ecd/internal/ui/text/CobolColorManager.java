package com.welbenex.ecd.internal.ui.text;

import com.welbenex.ecd.ui.text.IColorManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Keeps the colours of the COBOL editor by name; put() changes one (the preference pages do when
 * the user picks another).
 */
public class CobolColorManager implements IColorManager
{
	private final Map<String, RGB> rgbs = new HashMap<String, RGB>();
	private final Map<String, Color> colors = new HashMap<String, Color>();

	public synchronized void put(String key, RGB rgb)
	{
		rgbs.put(key, rgb);
		// Dropping the cached Color makes the next getColor build one from the new RGB.
		colors.remove(key);
	}

	/** The colour of the name, black when none was put. */
	public synchronized Color getColor(String key)
	{
		Color c = colors.get(key);
		if (c == null)
		{
			RGB rgb = rgbs.get(key);
			c = new Color(Display.getDefault(), rgb == null ? new RGB(0, 0, 0) : rgb);
			// The same Color is returned for the key until put replaces its RGB.
			colors.put(key, c);
		}
		return c;
	}
}
