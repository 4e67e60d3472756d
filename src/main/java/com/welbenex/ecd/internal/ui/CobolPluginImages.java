/*
 * Builds image descriptors for the plug-in's icons, all resolved against an icons/ folder at the
 * bundle root, and hands out shared Images through a lazily created JFace ImageRegistry. The first
 * static block sets the base URL, and the second builds every public descriptor through create,
 * which turns any URL failure into the missing-image descriptor. Keyed descriptors made by
 * createManaged wait in a map until getImageRegistry first runs, which moves them into the
 * registry where get looks them up. setImageDescriptors applies one icon path to an action's
 * normal, hover and disabled states.
 */
package com.welbenex.ecd.internal.ui;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

public class CobolPluginImages {

	/**
	 * Prefix of registry keys such as IMG_OBJS_GHOST; createManaged strips exactly
	 * NAME_PREFIX_LENGTH characters of it to get the icon file name.
	 */
	private static final String NAME_PREFIX= "com.welbenex.ecd.ui.";
	private static final int NAME_PREFIX_LENGTH= NAME_PREFIX.length();

	/**
	 * Base for every icon URL; it stays null if the URL cannot be built, which makes
	 * makeIconFileURL throw so each descriptor falls back to the missing-image descriptor.
	 */
	private static URL fgIconBaseURL= null;

	static {
		// This block must stay above the descriptor block: static initializers run in text order,
		// and a base URL still null at that point would turn every DESC_ constant into the missing
		// image.
		try {
			URL installURL= CobolPlugin.getDefault().getBundle().getEntry("/");
			fgIconBaseURL= new URL(installURL, "icons/");
		} catch (MalformedURLException e) {
				// do nothing
		}			
	}

	private static ImageRegistry fgImageRegistry= null;
	/**
	 * Holds keyed descriptors made before the registry exists; getImageRegistry empties it into
	 * the registry on its first call and then sets it back to null.
	 */
	private static HashMap<String, ImageDescriptor> fgAvoidSWTErrorMap= null;


	public static final String IMG_OBJS_GHOST= NAME_PREFIX + "ghost.gif"; //$NON-NLS-1$


	public static final ImageDescriptor DESC_NEWCBLPRJ_WIZ;
	public static final ImageDescriptor DESC_NEWCBLPGM_WIZ;
	public static final ImageDescriptor DESC_NEWCBLCPF_WIZ;
	public static final ImageDescriptor DESC_NEWJCL_WIZ;
	
	public static final ImageDescriptor DESC_WIZBAN_COBOL_LAUNCH;
	public static final ImageDescriptor DESC_CBLEDITOR;
	public static final ImageDescriptor DESC_HCI_LOGO;

	public static final ImageDescriptor DESC_IMPORT_WIZ;
	public static final ImageDescriptor DESC_EXPORT_WIZ;
	
	
	public static final ImageDescriptor DESC_TOOL_GOTO_PREV_ERROR;
	public static final ImageDescriptor DESC_TOOL_GOTO_NEXT_ERROR;


	public static final ImageDescriptor DESC_OVR_WARNING;
	public static final ImageDescriptor DESC_OVR_ERROR;
	public static final ImageDescriptor DESC_NO_BUILD;
	
	public static final ImageDescriptor DESC_OUTLINE_PROG;
	public static final ImageDescriptor DESC_OUTLINE_PARA;
	public static final ImageDescriptor DESC_OUTLINE_SEC;
	public static final ImageDescriptor DESC_OUTLINE_ENT;
	public static final ImageDescriptor DESC_OUTLINE_COPY;
	
	/*
	 * Common reference search icons
	 */
	public static final ImageDescriptor DESC_REFERENCE_LINEMATCH;
	public static final ImageDescriptor DESC_REFERENCE_FILEMATCH;
	public static final ImageDescriptor DESC_REFERENCE_PROGMATCH;
	public static final ImageDescriptor DESC_REFERENCE_PROJMATCH;	
	
	public static final ImageDescriptor DESC_EBP_SORTASCEND;
	public static final ImageDescriptor DESC_EBP_SORTDESCEND;
	
	public static final ImageDescriptor ERROR_IMG;
	
	public static final ImageDescriptor SQLCONN_DEL;
	public static final ImageDescriptor SQLCONN_DELALL;
	public static final ImageDescriptor SQLCONN_SELECT;
	public static final ImageDescriptor SQLCONN_LOOKUP;
	public static final ImageDescriptor SQLCONN_ACTIVE;
	
	public static final ImageDescriptor ADD;
	public static final ImageDescriptor ADD_9X9;
	public static final ImageDescriptor DEL_9X9;
	public static final ImageDescriptor DEL_ALL_9X9;
	public static final ImageDescriptor HELP_9X9;
	
	public static final ImageDescriptor MOVEUP;
	public static final ImageDescriptor MOVEDOWN;
	
	
	static {
		// With a null prefix each name resolves directly under icons/, e.g. "newcblprj_wiz.gif"
		// becomes icons/newcblprj_wiz.gif; cblprog.gif backs both DESC_OUTLINE_PROG and
		// DESC_REFERENCE_PROGMATCH as two separate descriptors.
		DESC_NEWCBLPRJ_WIZ = create(null, "newcblprj_wiz.gif"); //$NON-NLS-1$
		DESC_NEWCBLPGM_WIZ = create(null, "createcbl_wiz.gif"); //$NON-NLS-1$
		DESC_NEWCBLCPF_WIZ = create(null, "createcpf_wiz.gif"); //$NON-NLS-1$
		DESC_NEWJCL_WIZ = create(null, "createjcl.gif"); //$NON-NLS-1$
		
		DESC_WIZBAN_COBOL_LAUNCH = create(null, "createcbl.gif"); //$NON-NLS-1$
		
		DESC_CBLEDITOR = create(null, "coboleditor.gif"); //$NON-NLS-1$
		DESC_HCI_LOGO = create(null, "logo.gif"); //$NON-NLS-1$
		
		DESC_IMPORT_WIZ = create(null, "import_wiz.gif"); //$NON-NLS-1$
		DESC_EXPORT_WIZ = create(null, "export_wiz.gif"); //$NON-NLS-1$
		
		
		DESC_TOOL_GOTO_PREV_ERROR = create(null, "prev_error_nav.gif"); //$NON-NLS-1$
		DESC_TOOL_GOTO_NEXT_ERROR = create(null, "next_error_nav.gif"); //$NON-NLS-1$
		
		DESC_OVR_WARNING = create(null, "warning_co.gif"); //$NON-NLS-1$
		DESC_OVR_ERROR = create(null, "error_co.gif"); //$NON-NLS-1$
		DESC_NO_BUILD= create(null, "cobol_nobuild.gif");
		
		DESC_OUTLINE_PROG = create(null, "cblprog.gif"); //$NON-NLS-1$
		DESC_OUTLINE_PARA = create(null, "para.gif"); //$NON-NLS-1$
		DESC_OUTLINE_SEC = create(null, "sec.gif"); //$NON-NLS-1$
		DESC_OUTLINE_ENT = create(null, "ent.gif"); //$NON-NLS-1$
		DESC_OUTLINE_COPY = create(null, "copy.gif"); //$NON-NLS-1$

		DESC_REFERENCE_LINEMATCH = create(null, "searchm_obj.gif"); //$NON-NLS-1$
		DESC_REFERENCE_FILEMATCH = create(null, "file_obj.gif"); //$NON-NLS-1$
		DESC_REFERENCE_PROGMATCH = create(null, "cblprog.gif"); //$NON-NLS-1$
		DESC_REFERENCE_PROJMATCH = create(null, "cblprj.gif"); //$NON-NLS-1$
		
		
		DESC_EBP_SORTASCEND = create(null, "sort_ascend.gif"); //$NON-NLS-1$
		DESC_EBP_SORTDESCEND = create(null, "sort_descend.gif"); //$NON-NLS-1$
		ERROR_IMG = create(null, "error_med.gif");
		
		SQLCONN_DEL = create(null, "del.gif");
		SQLCONN_DELALL = create(null, "delAll.gif");
		SQLCONN_SELECT = create(null, "select.gif");
		SQLCONN_LOOKUP = create(null, "lookup.gif");
		SQLCONN_ACTIVE = create(null, "makeactive.gif");
		
		ADD = create(null, "add.gif");
		ADD_9X9 = create(null, "add9x9.gif");
		DEL_9X9 = create(null, "del9x9.gif");
		DEL_ALL_9X9 = create(null, "delAll9x9.gif");
		HELP_9X9 = create(null, "help9x9.gif");

		MOVEUP = create(null, "moveup.gif");
		MOVEDOWN = create(null, "movedown.gif");
		
	}

	/**
	 * Resolves prefix/name under icons/, e.g. prefix "obj16" and name "add.gif" give
	 * icons/obj16/add.gif; a bad or missing base URL yields the missing-image descriptor instead
	 * of an exception.
	 */
	public static ImageDescriptor create(String prefix, String name) {
		try {
			return ImageDescriptor.createFromURL(makeIconFileURL(prefix, name));
		} catch (MalformedURLException e) {
			return ImageDescriptor.getMissingImageDescriptor();
		}
	}

	/**
	 * Creates the registry on the first call only, so every descriptor registered through
	 * createManaged before then lands in it; any made afterwards go into a fresh map that is never
	 * copied.
	 */
	static ImageRegistry getImageRegistry() {
		if (fgImageRegistry == null) {
			fgImageRegistry= new ImageRegistry();
			// managed descriptors are held back until the registry is first needed
			if (fgAvoidSWTErrorMap != null) {
				Set<String> keys = fgAvoidSWTErrorMap.keySet();
				for (String key : keys)
					fgImageRegistry.put(key, fgAvoidSWTErrorMap.get(key));
			}

			// With the map gone, a later createManaged starts a new one rather than re-adding keys
			// already in the registry.
			fgAvoidSWTErrorMap = null;
		}
		return fgImageRegistry;
	}

	private static ImageDescriptor createManaged(String prefix, String name) {
		try {
			// The key keeps NAME_PREFIX but the file name drops it, e.g.
			// "com.welbenex.ecd.ui.ghost.gif" loads "ghost.gif"; a key shorter than the
			// prefix makes substring throw.
			ImageDescriptor result= ImageDescriptor.createFromURL(makeIconFileURL(prefix, name.substring(NAME_PREFIX_LENGTH)));

			if (fgAvoidSWTErrorMap == null)
				fgAvoidSWTErrorMap= new HashMap<String, ImageDescriptor>();
			
			// place in the map instead of the image registry
			fgAvoidSWTErrorMap.put(name, result);

			// The descriptor is still returned to the caller, but get cannot find it by its key
			// because the registry was filled earlier.
			if (fgImageRegistry != null)
				CobolPlugin.log("Image registry already defined");

			return result;
		} catch (MalformedURLException e) {
			return ImageDescriptor.getMissingImageDescriptor();
		}
	}
	
	/**
	 * Returns the shared Image for a registry key, or null when the key was never registered; the
	 * registry owns the Image, so callers must not dispose it.
	 */
	public static Image get(String key) {
		return getImageRegistry().get(key);
	}

	/**
	 * Throws when the base URL is missing, so callers handle a missing icons folder the same way
	 * as a malformed name.
	 */
	private static URL makeIconFileURL(String prefix, String name) throws MalformedURLException {
		if (fgIconBaseURL == null)
			throw new MalformedURLException();
		
		if (prefix != null){
			StringBuffer buffer= new StringBuffer(prefix);
			buffer.append('/');
			buffer.append(name);
			return new URL(fgIconBaseURL, buffer.toString());
		}
		else{
			return new URL(fgIconBaseURL, name);
		}
	}
	/*
	 * Sets the disabled, hover and enabled image descriptors of the
	 * action from the icon at the given path.
	 */
	public static void setImageDescriptors(IAction action, String type,
			String relPath) {

		// Each state gets its own descriptor for the same relPath; a URL failure skips only that
		// state, while the normal image is always set and falls back to the missing-image
		// descriptor through create.
		try {
			ImageDescriptor id = ImageDescriptor
					.createFromURL(makeIconFileURL(null, relPath));
			if (id != null)
				action.setDisabledImageDescriptor(id);
		} catch (MalformedURLException e) {
			; // nothing to do
		}

		try {
			ImageDescriptor id = ImageDescriptor
					.createFromURL(makeIconFileURL(null, relPath));
			if (id != null)
				action.setHoverImageDescriptor(id);
		} catch (MalformedURLException e) {
			;
		}
		action.setImageDescriptor(create(null, relPath));

	}

}
