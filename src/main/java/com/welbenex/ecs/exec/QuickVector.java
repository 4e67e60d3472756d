package com.welbenex.ecs.exec;

import java.util.ArrayList;

/**
 * A small unsynchronized list of the items notified when a parameter's storage changes.
 */
public class QuickVector extends ArrayList<Object> {
    /**
     * Fixed so serialized instances keep the same stream class identity.
     */
    private static final long serialVersionUID = 1L;
}
