package com.welbenex.ecd.internal.debug.ui;

import org.eclipse.jdt.internal.debug.ui.JavaDebugImages;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The overlay images of COBOL breakpoints and stack frames. A COBOL breakpoint is a Java
 * breakpoint underneath, so it is drawn with the Java debugger's overlays.
 */
public class CobolDebugImages {
	/**
	 * Each descriptor is looked up once, when this class is first loaded, and is the Java
	 * debugger's own overlay image.
	 */
	public static final ImageDescriptor DESC_OVR_IS_OUT_OF_SYNCH = JavaDebugImages.getImageDescriptor(JavaDebugImages.IMG_OVR_OUT_OF_SYNCH);
	public static final ImageDescriptor DESC_OVR_MAY_BE_OUT_OF_SYNCH = JavaDebugImages.getImageDescriptor(JavaDebugImages.IMG_OVR_MAY_BE_OUT_OF_SYNCH);
	public static final ImageDescriptor DESC_OBJS_BREAKPOINT_INSTALLED = JavaDebugImages.getImageDescriptor(JavaDebugImages.IMG_OVR_BREAKPOINT_INSTALLED);
	public static final ImageDescriptor DESC_OBJS_BREAKPOINT_INSTALLED_DISABLED = JavaDebugImages.getImageDescriptor(JavaDebugImages.IMG_OVR_BREAKPOINT_INSTALLED_DISABLED);
	public static final ImageDescriptor DESC_OBJS_CONDITIONAL_BREAKPOINT = JavaDebugImages.getImageDescriptor(JavaDebugImages.IMG_OVR_CONDITIONAL_BREAKPOINT);
	public static final ImageDescriptor DESC_OBJS_CONDITIONAL_BREAKPOINT_DISABLED = JavaDebugImages.getImageDescriptor(JavaDebugImages.IMG_OVR_CONDITIONAL_BREAKPOINT_DISABLED);
}
