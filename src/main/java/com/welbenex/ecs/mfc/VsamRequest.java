/*
 * Fields sent as JSON with each call; CBIndexedFile fills cmd, handle and session, plus dsn, mode,
 * key, count, formats or locate option per command.
 */
package com.welbenex.ecs.mfc;

public class VsamRequest {
	public VsamRequest() {
	}

    public String cmd;

    public String dsn;
    public String mode;
    public String key;
    public int count;
    public String recfmt;
    public String copyb;
    public String datatype;
    public String keyfmt;
    public String locopt;


	public int session;
    public int fh;

}
