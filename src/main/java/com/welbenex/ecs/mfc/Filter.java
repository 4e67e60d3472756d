/*
 * Holds one prefix string that zDataRequest carries as its filter.
 */
package com.welbenex.ecs.mfc;

public class Filter {
	public Filter() {
	}

    public String prefix;
}
