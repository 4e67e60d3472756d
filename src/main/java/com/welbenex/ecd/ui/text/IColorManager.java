package com.welbenex.ecd.ui.text;

import org.eclipse.swt.graphics.Color;

/**
 * The colours of the COBOL editor's text by name ("cbl_default", "cbl_comment", "cbl_string",
 * "cbl_kywrds_&lt;keyword class index&gt;").
 */
public interface IColorManager
{
	/**
	 * Looks up the colour for one of the key names listed above.
	 */
	Color getColor(String key);
}
