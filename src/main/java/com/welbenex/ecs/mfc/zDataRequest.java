/*
 * Request body with source and input text, plus a Filter created empty.
 */
package com.welbenex.ecs.mfc;

public class zDataRequest {
	public zDataRequest() {
		filter = new Filter();
	}

    public String source;
    public String in;

	public Filter filter;
}
