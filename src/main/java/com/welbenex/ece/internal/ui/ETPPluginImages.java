package com.welbenex.ece.internal.ui;

import com.welbenex.ece.ui.UIPlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The wizard banner images of the ETP plug-in, from the bundle's icons/ folder (the
 * missing-image descriptor when an icon is absent).
 */
public class ETPPluginImages {
	public static final ImageDescriptor DESC_NEWETPPRJ_WIZ = create("newetpprj_wiz.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_EXPORT_WIZ = create("export_wiz.gif"); //$NON-NLS-1$

	/**
	 * Resolves the name against the bundle's icons/ folder. A malformed URL or any runtime failure
	 * gives the missing-image descriptor, so initializing these static constants does not throw.
	 */
	private static ImageDescriptor create(String name) {
		try {
			URL base = new URL(UIPlugin.getDefault().getBundle().getEntry("/"), "icons/"); //$NON-NLS-1$ //$NON-NLS-2$
			return ImageDescriptor.createFromURL(new URL(base, name));
		} catch (MalformedURLException | RuntimeException e) {
			return ImageDescriptor.getMissingImageDescriptor();
		}
	}
}
