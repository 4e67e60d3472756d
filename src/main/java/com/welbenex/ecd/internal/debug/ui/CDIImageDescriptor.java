package com.welbenex.ecd.internal.debug.ui;

import org.eclipse.jdt.internal.debug.ui.JavaDebugImages;
import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * Breakpoint image description which can render these overlays on a base image:
 * <ul>
 * <li>out of synch overlays</li>
 * <li>breakpoint installed overlay</li>
 * <li>conditional breakpoint overlay</li>
 * <li>trigger point overlays</li>
 * </ul>
 * <p>
 * This class may be instantiated.
 * </p>
 */
public class CDIImageDescriptor extends CompositeImageDescriptor {
	/*
	 * Flags used to describe the kind of adornments to render for a breakpoint
	 */
	/** The "is out of sync" flag **/
	public static final int IS_OUT_OF_SYNCH = 0x0001;

	/** The "may be out of sync" flag **/
	public static final int MAY_BE_OUT_OF_SYNCH = 0x0002;

	/** The "installed" flag **/
	public static final int INSTALLED = 0x0004;

	/** The "entry" flag **/
	public static final int ENTRY = 0x0008;

	/** The "exit" flag **/
	public static final int EXIT = 0x0010;

	/** The "enabled" flag **/
	public static final int ENABLED = 0x0020;

	/** The "conditional" flag **/
	public static final int CONDITIONAL = 0x0040;

	/** The "caught" flag **/
	public static final int CAUGHT = 0x0080;

	/** The "uncaught" flag **/
	public static final int UNCAUGHT = 0x0100;

	/** The "scoped" flag **/
	public static final int SCOPED = 0x0200;

	/** The "trigger point" flag */
	public static final int IS_TRIGGER = 0x10000;

	/** The "suppressed trigger point" flag */
	public static final int SUPPRESSED_TRIGGER = 0x20000;

	/**
	 * The base image
	 */
	private ImageDescriptor fBaseImage;

	/**
	 * The flags that discribe which overlays to render
	 */
	private int fFlags;

	/**
	 * The size of the entire image
	 */
	private Point fSize;

	/**
	 * Constructs a new image descriptor with the specified base image and flags.
	 *
	 * @param baseImage an image descriptor used as the base image
	 * @param flags describing which adornments should be applied to the image
	 */
	public CDIImageDescriptor(ImageDescriptor baseImage, int flags) {
		setBaseImage(baseImage);
		setFlags(flags);
	}

	/**
	 * @see CompositeImageDescriptor#getSize()
	 */
	@Override
	protected Point getSize() {
		// Size is computed lazily from the base image on first use and then cached; setSize can
		// preset it so the base image data is never read for sizing.
		if (fSize == null) {
			ImageData data = getBaseImage().getImageData();
			setSize(new Point(data.width, data.height));
		}
		return fSize;
	}

	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof CDIImageDescriptor)) {
			return false;
		}

		CDIImageDescriptor other = (CDIImageDescriptor) object;
		// Two descriptors are equal only when both base image and the full flag word match, so
		// descriptors with the same flags but different bases stay distinct in image caches.
		return getBaseImage().equals(other.getBaseImage()) && getFlags() == other.getFlags();
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// OR-ing the flags into the base hash keeps equal descriptors with equal hashes; different
		// flag sets may collide, which equals then separates.
		return getBaseImage().hashCode() | getFlags();
	}

	/**
	 * @see CompositeImageDescriptor#drawCompositeImage(int, int)
	 */
	@Override
	protected void drawCompositeImage(int width, int height) {
		ImageData bg = getBaseImage().getImageData();
		if (bg == null) {
			// A base image whose data is null falls back to the default image data so drawing
			// still produces an image of some kind.
			bg = DEFAULT_IMAGE_DATA;
		}
		drawImage(bg, 0, 0);
		// Overlays are drawn after the base so they paint on top of it.
		drawOverlays();
	}

	/**
	 * Draw the appropriate adornments for the receiver.
	 */
	protected void drawOverlays() {
		int flags = getFlags();
		ImageData data = null;
		int x = 0;
		int y = 0;

		// Out-of-sync states win over everything else: when either sync flag is set, no installed,
		// conditional or trigger overlay is drawn.
		if ((flags & IS_OUT_OF_SYNCH) != 0) {
			//draw the is out of synch overlay in the top right
			data = CobolDebugImages.DESC_OVR_IS_OUT_OF_SYNCH.getImageData();
			// Right-aligned at the top, e.g. a 16-pixel-wide base and a 7-pixel overlay give x =
			// 9.
			x = getSize().x - data.width;
			y = 0;
			drawImage(data, x, y);
		} else if ((flags & MAY_BE_OUT_OF_SYNCH) != 0) {
			//draw the may be out of synch overlay in the top right
			data = CobolDebugImages.DESC_OVR_MAY_BE_OUT_OF_SYNCH.getImageData();
			x = getSize().x - data.width;
			y = 0;
			drawImage(data, x, y);
		} else {
			// Installed and conditional overlays are independent and can both be drawn; the
			// enabled flag only picks which image variant is used.
			if ((flags & INSTALLED) != 0) {
				// draw installed overlay in bottom left
				if ((flags & ENABLED) != 0) {
					data = CobolDebugImages.DESC_OBJS_BREAKPOINT_INSTALLED.getImageData();
				} else {
					data = CobolDebugImages.DESC_OBJS_BREAKPOINT_INSTALLED_DISABLED.getImageData();
				}
				x = 0;
				// Bottom-aligned, e.g. a 16-pixel-high base and an 8-pixel overlay give y = 8.
				y = getSize().y - data.height;
				drawImage(data, x, y);

			}
			if ((flags & CONDITIONAL) != 0) {
				// draw the conditional overlay in top right
				if ((flags & ENABLED) != 0) {
					data = CobolDebugImages.DESC_OBJS_CONDITIONAL_BREAKPOINT.getImageData();
				} else {
					data = CobolDebugImages.DESC_OBJS_CONDITIONAL_BREAKPOINT_DISABLED.getImageData();
				}
				x = getSize().x - data.width;
				y = 0;
				drawImage(data, x, y);
			}
			// Trigger takes priority over suppressed trigger; only one of the two is ever drawn,
			// anchored to the bottom right corner.
			if ((flags & IS_TRIGGER) != 0) {
				// Painting the trigger point overlay in the bottom right
				x = getSize().x;
				y = getSize().y;
				data = getImageDescriptor("IMG_OVR_IN_TRIGGER_POINT").getImageData();
				x -= data.width;
				y -= data.height;
				drawImage(data, x, y);
			} else if ((flags & SUPPRESSED_TRIGGER) != 0) {
				// Painting the suppressed trigger point overlay in the bottom right
				x = getSize().x;
				y = getSize().y;
				data = getImageDescriptor("IMG_OVR_TRIGGER_SUPPRESSED").getImageData();
				x -= data.width;
				y -= data.height;
				drawImage(data, x, y);
			}
		}
	}

	/**
	 * Trigger overlay images come from the JDT debug image registry by key, not from
	 * CobolDebugImages.
	 */
	private ImageDescriptor getImageDescriptor(String key) {
		return JavaDebugImages.getImageDescriptor(key);
	}

	/**
	 * Returns the image data for the base image.
	 *
	 * @return image data
	 */
	protected ImageDescriptor getBaseImage() {
		return fBaseImage;
	}

	/**
	 * Sets the base image for this image descriptor.
	 *
	 * @param baseImage image descriptor
	 */
	protected void setBaseImage(ImageDescriptor baseImage) {
		fBaseImage = baseImage;
	}

	/**
	 * Returns the flags for this image descriptor.
	 *
	 * @return flags
	 */
	protected int getFlags() {
		return fFlags;
	}

	/**
	 * Sets the flags for this image descriptor.
	 *
	 * @param flags flags
	 */
	protected void setFlags(int flags) {
		fFlags = flags;
	}

	/**
	 * Sets the total size of the image.
	 *
	 * @param size size
	 */
	protected void setSize(Point size) {
		fSize = size;
	}
}
