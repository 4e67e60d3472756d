package com.welbenex.ecd.internal.ui;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * 
 * <b>ECD Class: </b> This manages the images contained in ecd.
 *
 */
@SuppressWarnings("unused")
public class CobolPluginImages {
	/**
	 * Prefix of the image names in the image registry.
	 * (built from the plugin name).
	 */
	private static final String NAME_PREFIX = "com.welbenex.ecd.ui."; //$NON-NLS-1$

	/** Length of the name prefix. */
	private static final int NAME_PREFIX_LENGTH = NAME_PREFIX.length();

	/** The base image location. */
	private static URL fgIconBaseURL = null;

	/** Images */
	public static final HashMap<ImageDescriptor, Image> imageStash = new HashMap<ImageDescriptor, Image>();

	/** Images resources. */
	private static ImageRegistry fgImageRegistry = null;
	/**
	 * Holds descriptors made by createManaged until getImageRegistry first runs, when they are
	 * copied into the registry and this map is set back to null.
	 */
	private static HashMap<String, ImageDescriptor> fgAvoidSWTErrorMap = null;

	/**
	 * Ensures that the base url is properly built.
	 */
	static {
		try {
			// Runs before the descriptor constants below, because static initializers run in
			// textual order; if this fails the base stays null and every create call falls back to
			// the missing-image descriptor.
			fgIconBaseURL = new URL(CobolPlugin.getDefault().getBundle().getEntry("/"), "icons/"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			// do nothing
		}
	}

	// For global use
	public static final String IMG_OBJS_GHOST = NAME_PREFIX + "ghost.gif"; //$NON-NLS-1$

	/**
	 * Each create call builds an SWT Image at once and keeps it in imageStash, so class loading
	 * needs a Display and the plugin to be started.
	 */
	public static final ImageDescriptor DESC_NEWCBLPRJ_WIZ = create(null, "newcblprj_wiz.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_NEWCBLPGM_WIZ = create(null, "createcbl_wiz.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_NEWCBLCPF_WIZ = create(null, "createcpf_wiz.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_NEWJCL_WIZ = create(null, "createjcl.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_WIZBAN_COBOL_LAUNCH = create(null, "createcbl.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_CBLEDITOR = create(null, "coboleditor.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_IMPORT_WIZ = create(null, "import_wiz.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_EXPORT_WIZ = create(null, "export_wiz.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_TOOL_GOTO_PREV_ERROR = create(null, "prev_error_nav.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_TOOL_GOTO_NEXT_ERROR = create(null, "next_error_nav.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_OVR_WARNING = create(null, "warning_co.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_OVR_ERROR = create(null, "error_co.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_NO_BUILD = create(null, "cobol_nobuild.gif"); //$NON-NLS-1$

	public static final ImageDescriptor DESC_OUTLINE_PROG = create(null, "cblprog.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_OUTLINE_PARA = create(null, "para.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_OUTLINE_SEC = create(null, "sec.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_OUTLINE_ENT = create(null, "ent.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_OUTLINE_COPY = create(null, "copy.gif"); //$NON-NLS-1$

	public static final ImageDescriptor DESC_REFERENCE_LINEMATCH = create(null, "searchm_obj.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_REFERENCE_FILEMATCH = create(null, "file_obj.gif"); //$NON-NLS-1$
	/**
	 * Same file as DESC_OUTLINE_PROG but a separate descriptor; being equal by URL, it shares that
	 * stash entry and Image.
	 */
	public static final ImageDescriptor DESC_REFERENCE_PROGMATCH = create(null, "cblprog.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_REFERENCE_PROJMATCH = create(null, "cblprj.gif"); //$NON-NLS-1$
	
	// for the EBP
	public static final ImageDescriptor DESC_EBP_SORTASCEND = create(null, "sort_ascend.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_EBP_SORTDESCEND = create(null, "sort_descend.gif"); //$NON-NLS-1$

	// error dialog
	public static final ImageDescriptor ERROR_IMG = create(null, "error_med.gif");
	
	// sql connections
	public static final ImageDescriptor SQLCONN_DEL = create(null, "del.gif");
	public static final ImageDescriptor SQLCONN_DELALL = create(null, "delAll.gif");
	public static final ImageDescriptor SQLCONN_SELECT = create(null, "select.gif");
	public static final ImageDescriptor SQLCONN_LOOKUP = create(null, "lookup.gif");
	public static final ImageDescriptor SQLCONN_ACTIVE = create(null, "makeactive.gif");

	public static final ImageDescriptor ADD = create(null, "add.gif");
	public static final ImageDescriptor ADD_9X9 = create(null, "add9x9.gif");
	public static final ImageDescriptor DEL_9X9 = create(null, "del9x9.gif");
	public static final ImageDescriptor DEL_ALL_9X9 = create(null, "delAll9x9.gif");
	public static final ImageDescriptor HELP_9X9 = create(null, "help9x9.gif");
	public static final ImageDescriptor MOVEUP = create(null, "moveup.gif");
	public static final ImageDescriptor MOVEDOWN = create(null, "movedown.gif");

	/**
	 * Create <code>ImageDescriptor</code> for the given <code>fileName</code> in the given
	 * <code>pathPrefix</code>.
	 * 
	 * @param pathPrefix the prefix for the path of the image
	 * @param fileName   the name of the file to create the image descriptor for
	 * @return the created <code>ImageDescriptor</code>
	 */
	public static ImageDescriptor create(String pathPrefix, String fileName) {
		try {
			ImageDescriptor id = ImageDescriptor.createFromURL(makeIconFileURL(pathPrefix, fileName));
			// Keyed by descriptor: getImage only finds this Image when passed the same descriptor
			// instance, or one equal to it by URL.
			if (!CobolPluginImages.imageStash.containsKey(id)) {
				CobolPluginImages.imageStash.put(id, id.createImage());
			}
			return id;
		} catch (MalformedURLException e) {
			// The missing-image descriptor is shared, so a later failure reuses its stashed
			// Image.
			ImageDescriptor id = ImageDescriptor.getMissingImageDescriptor();
			if (!CobolPluginImages.imageStash.containsKey(id)) {
				CobolPluginImages.imageStash.put(id, id.createImage());
			}
			return id;
		}
	}

	/**
	 * Gets the image registry for the plugin.
	 * 
	 * In the registry, each element will maintain a single image.
	 */
	static ImageRegistry getImageRegistry() {
		if (fgImageRegistry == null) {
			fgImageRegistry = new ImageRegistry();
			// Descriptors from createManaged become registry entries only once, here, on the first
			// registry access.
			if (fgAvoidSWTErrorMap != null) {
				for (String key : fgAvoidSWTErrorMap.keySet()) {
					fgImageRegistry.put(key, fgAvoidSWTErrorMap.get(key));
				}
			}
			// After this point createManaged no longer adds to the registry; it only logs.
			fgAvoidSWTErrorMap = null;
		}
		return fgImageRegistry;
	}

	/**
	 * Create image from the key. This is a "private" method : if the key is not valid, the method will
	 * crumble.
	 * 
	 * @param pathPrefix the prefix for the path of the image
	 * @param key        Key to add to the array: the key must start with NAME_PREFIX.
	 * @return The image descriptor
	 */
	private static ImageDescriptor createManaged(String pathPrefix, String key) {
		try {
			// The key must begin with NAME_PREFIX; for example
			// "com.welbenex.ecd.ui.ghost.gif" becomes the file "ghost.gif". A shorter key
			// throws StringIndexOutOfBoundsException.
			ImageDescriptor result = ImageDescriptor.createFromURL(makeIconFileURL(pathPrefix, key.substring(NAME_PREFIX_LENGTH)));
			if (fgAvoidSWTErrorMap == null) {
				fgAvoidSWTErrorMap = new HashMap<String, ImageDescriptor>();
			}
			fgAvoidSWTErrorMap.put(key, result);
			// The descriptor is still kept in the map, but the registry has already been built, so
			// get(key) will not see it.
			if (fgImageRegistry != null) {
				CobolPlugin.log("Image registry already defined");
			}
			return result;
		} catch (MalformedURLException e) {
			return ImageDescriptor.getMissingImageDescriptor();
		}

	}

	/**
	 * Get the image of a key from the image registry.
	 * 
	 * @param key the key to get the image for
	 * @return the image
	 */
	public static Image get(String key) {
		// Builds the registry on first use; gives null for keys that were never registered.
		return getImageRegistry().get(key);
	}

	public static Image getImage(ImageDescriptor imageDesc) {
		// Gives null for descriptors not made by create.
		return imageStash.get(imageDesc);
	}

	/**
	 * Creates and return the URL for the given file, located in the sub directory <code>iconDirectory</code>
	 * .
	 * 
	 * @param iconDirectory the sub directory of the icon
	 * @param iconName      The name of the image
	 */
	private static URL makeIconFileURL(String iconDirectory, String iconName) throws MalformedURLException {
		if (CobolPluginImages.fgIconBaseURL == null) {
			// A missing base URL is reported as malformed so callers take their missing-image
			// path.
			throw new MalformedURLException();
		}
		if (iconDirectory != null) {
			StringBuffer buffer = new StringBuffer(iconDirectory);
			buffer.append('/');
			buffer.append(iconName);
			// For example a prefix "obj" and name "a.gif" resolve to icons/obj/a.gif under the
			// plugin root.
			return new URL(CobolPluginImages.fgIconBaseURL, buffer.toString());
		}
		return new URL(CobolPluginImages.fgIconBaseURL, iconName);
	}

	/**
	 * Sets the image descriptors on an action. Note that it sets also disabled and hovering ones
	 * 
	 * @param action    the action to be built
	 * @param enableID  not used
	 * @param imageName Name of the image, looked up in the "icons" folder of the plugin.
	 */
	public static void setImageDescriptors(IAction action, String enableID, String imageName) {
		try {
			// The disabled and hover descriptors point to the same file as the normal one, so all
			// three states show the same icon.
			ImageDescriptor disabledDescriptor = ImageDescriptor
					.createFromURL(makeIconFileURL(null, imageName));
			if (disabledDescriptor != null) {
				action.setDisabledImageDescriptor(disabledDescriptor);
			}
		} catch (MalformedURLException e) {
		}
		try {
			ImageDescriptor hoverDescriptor = ImageDescriptor
					.createFromURL(makeIconFileURL(null, imageName));
			if (hoverDescriptor != null) {
				action.setHoverImageDescriptor(hoverDescriptor);
			}
		} catch (MalformedURLException e) {
		}
		// Unlike the two above, this goes through create, so the image is also kept in imageStash.
		ImageDescriptor imageDescriptor = CobolPluginImages.create(null, imageName);
		action.setImageDescriptor(imageDescriptor);
	}

}
