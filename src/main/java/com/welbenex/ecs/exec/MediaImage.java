package com.welbenex.ecs.exec;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

/**
 * Images of the screens and printers, read from files or from the class path, fully loaded
 * before they are returned.
 */
public final class MediaImage {
    private MediaImage() {
    }

    public static Image getImage(String filename) {
        // MediaTracker needs a component; this empty one serves only as the observer.
        return getImage(filename, new Component() {
            private static final long serialVersionUID = 1L;
        });
    }

    /** The image of the file (or class path resource), loaded with the component as observer. */
    public static Image getImage(String filename, Component observer) {
        // A class path resource of that name wins over a file with the same name.
        java.net.URL url = MediaImage.class.getClassLoader().getResource(filename);
        Image image = url != null ? Toolkit.getDefaultToolkit().getImage(url)
                : Toolkit.getDefaultToolkit().getImage(filename);
        MediaTracker tracker = new MediaTracker(observer);
        tracker.addImage(image, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
            // The interrupt flag is restored. The image may then be returned before it is fully
            // loaded.
            Thread.currentThread().interrupt();
        }
        return tracker.isErrorID(0) ? null : image;
    }

    /** Maps an ARGB pixel of an icon: fully transparent pixels stay transparent, others opaque. */
    public static int remapColor(int argb) {
        // For example, 0x00123456 stays 0x00123456, while 0x80123456 becomes 0xFF123456.
        return (argb >>> 24) == 0 ? argb : argb | 0xFF000000;
    }
}
